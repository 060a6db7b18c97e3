/*
 * Models one protocol frame and its wire layout. framesList ties each one-byte command id to the
 * FrameInterface that builds and parses its payload, and frameFieldsOffset gives the byte
 * positions of the header. An outgoing frame comes from the generic constructor, which takes a
 * sequence number from Globals and has the frame's handler build the payload; getMessage then
 * serializes it with getCrc. ComInterface rebuilds incoming frames through the full-field
 * constructor. The Is* tests classify a frame as unicast, group or broadcast by its addresses, and
 * getInfo uses them to describe the frame for display.
 */
package leblanc.protocol;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import leblanc.Maestrio.R;
import leblanc.controller.AssocierdecorsActivity;
import leblanc.controller.EnleverdecorsActivity;
import leblanc.controller.InaugurationActivity;
import leblanc.controller.ListeGroupActivity;
import leblanc.controller.MarcheForceGroupActivity;
import leblanc.entity.BfCommut;
import leblanc.entity.DataInfo;
import leblanc.entity.Globals;
import leblanc.protocol.frames.Frame_ADD_TO_GROUP;
import leblanc.protocol.frames.Frame_AR7678_CMD;
import leblanc.protocol.frames.Frame_CHANGE_GROUP_NAME;
import leblanc.protocol.frames.Frame_CREATE_PWD;
import leblanc.protocol.frames.Frame_DEL_GROUP;
import leblanc.protocol.frames.Frame_FLASH_R_PARAM;
import leblanc.protocol.frames.Frame_FLASH_W_PARAM;
import leblanc.protocol.frames.Frame_GET_BATT_INFO;
import leblanc.protocol.frames.Frame_GET_REV;
import leblanc.protocol.frames.Frame_INFO_BF_PASS;
import leblanc.protocol.frames.Frame_READ_CONF;
import leblanc.protocol.frames.Frame_RESET_CONF;
import leblanc.protocol.frames.Frame_SEARCH;
import leblanc.protocol.frames.Frame_SET_OUT_STATUS;
import leblanc.protocol.frames.Frame_TEST_OUT;
import leblanc.protocol.frames.Frame_TEST_RF_PING_PONG;
import leblanc.protocol.frames.Frame_TEST_RF_RX;
import leblanc.protocol.frames.Frame_TEST_RF_TX;
import leblanc.protocol.frames.Frame_WRITE_CONF;
import leblanc.tools.Conversion;

public class FrameObject
{
	private static final String TAG = "FrameObject";	
	private static final boolean D = false;
	
	private framesList _Frame; 
	public framesList get_Frame()
	{
		return _Frame;
	}
	
	
	/**
	 * Set from the id's low bit on receive, and always false for frames built to send.
	 */
	public boolean isResponse;
	public byte sequence;
	/**
	 * Local time in seconds, stored little-endian at offset 4.
	 */
	public int timestamp;
	public int source;
	/**
	 * dest and destGroup are compared with Globals.AddrBraodCast to pick unicast, group or
	 * broadcast addressing.
	 */
	public int dest;
	public int destGroup;
	
	/**
	 * Null for requests and for frames built to send. For received responses it is filled by
	 * ComInterface.interpret, and it stays empty when the handler reports an error.
	 */
	public List<DataInfo> listDataInfo;
	
	/**
	 * Payload bytes that follow the 20-byte header, without the checksum.
	 */
	public List<Byte> args;
	
	public List<DataInfo> get_ListDataInfo()
	{
		return listDataInfo;
	}
	
	
	/**
	 * Start-of-frame marker at offset 0; receive scans for it to find where a frame begins.
	 */
	public static final byte FRAME_SOF_VALUE = (byte)0xFF;
	/**
	 * Offset and length of each field: the header takes bytes 0 to 19, the payload starts at 20,
	 * and the checksum follows the last payload byte. Multi-byte fields are little-endian.
	 */
	public enum frameFieldsOffset
	{
			FIELD_SOF(0,1),
			/**
			 * Counts the bytes after itself up to the checksum, so DLC equals 18 plus the payload
			 * length.
			 */
			FIELD_DLC(1,1),
			FIELD_FRAME_ID(2,1),
			FIELD_SEQUENCE(3,1),
			FIELD_TIMESTAMP(4,4),
			FIELD_SENDER(8,4),
			FIELD_RECIPIENT(12,4),
			FIELD_RECIPIENT_GROUP(16,4),
			FIELD_DATA(20,60),
			FIELD_DATA_RESP(8,52);
		
	
		public final int offset;
		public final int len;
		
		frameFieldsOffset(int offset, int len)
		{
			this.offset = offset;
			this.len = len;
		}
	}
	public static int ReqDataOffset = 14;
	
	/**
	 * Each id is even because the receiver uses the low bit as the response flag and masks it off
	 * before matching; each entry holds one handler instance shared by all frames of that type.
	 */
	public enum framesList
	{
		FRAME_TEST_RF_TX((byte)0x02, new Frame_TEST_RF_TX()),
		FRAME_TEST_RF_RX((byte)0x04, new Frame_TEST_RF_RX()),
		FRAME_TEST_OUT((byte)0x06, new Frame_TEST_OUT()),
		FRAME_GET_REV((byte)0x08, new Frame_GET_REV()),
		FRAME_FLASH_R_PARAM((byte)0x42, new Frame_FLASH_R_PARAM()),
		FRAME_FLASH_W_PARAM((byte)0x44, new Frame_FLASH_W_PARAM()),
		FRAME_SEARCH((byte)0x80, new Frame_SEARCH()),
		FRAME_SET_OUT_STATUS((byte)0x82, new Frame_SET_OUT_STATUS()),
		FRAME_READ_CONF((byte)0x84, new Frame_READ_CONF()),
		FRAME_ADD_TO_GROUP((byte)0x86, new Frame_ADD_TO_GROUP()),
		FRAME_DEL_GROUP((byte)0x88, new Frame_DEL_GROUP()),
		FRAME_RESET_CONF((byte)0x8A, new Frame_RESET_CONF()),
		FRAME_WRITE_CONF((byte)0x8C, new Frame_WRITE_CONF()),
		FRAME_CREATE_PWD((byte)0x90, new Frame_CREATE_PWD()),
		FRAME_CHANGE_GROUP_NAME((byte)0x92, new Frame_CHANGE_GROUP_NAME()),
		FRAME_INFO_BF_PASS((byte)0xF0, new Frame_INFO_BF_PASS()),
		FRAME_TEST_RF_PING_PONG((byte)0x0C, new Frame_TEST_RF_PING_PONG()),
		FRAME_AR7678_CMD((byte)0x60, new Frame_AR7678_CMD()),
		FRAME_GET_BATT_INFO((byte)0x30, new Frame_GET_BATT_INFO());
		
		private byte id;
		private FrameInterface frameItf;
		
		framesList(byte id, FrameInterface frameItf)
		{
			this.id = id;
			this.frameItf = frameItf;
		}
		public byte get_Id()
		{
			return id;
		}
		public FrameInterface get_FrameItf()
		{
			return frameItf;
		}
	}

/**
 * Used by ComInterface.interpret to rebuild a received frame from its decoded header fields.
 */
public FrameObject(framesList frame, boolean isResponse, int timestamp, byte sequence,
		int source, int dest, int destGroup, List<Byte> args, List<DataInfo> listDataInfo)
{
		this._Frame = frame;
		this.isResponse = isResponse;
		this.sequence = sequence;
		this.timestamp = timestamp;
		this.source = source;
		this.dest = dest;
		this.destGroup = destGroup;
		this.args = args;
		this.listDataInfo = listDataInfo;
}

	
	
/**
 * Builds a request to send: takes and advances the global sequence number, stamps the current
 * local time, uses the broadcast address as source, and has the frame type's build turn args into
 * payload bytes.
 */
public <T> FrameObject(framesList frame, int destBfCommmut, int destGroup, T args)
{
  this._Frame = frame;
  this.isResponse = false;
  this.sequence = Globals.SEQUENCE;
  Globals.SEQUENCE++;
  // local time in seconds
  this.timestamp = (int)((System.currentTimeMillis() +  (new GregorianCalendar()).getTimeZone().getOffset(System.currentTimeMillis()))/ 1000);
  this.source = Globals.AddrBraodCast;
  this.dest = destBfCommmut;
  this.destGroup = destGroup;
  // Arrays.asList gives a fixed-size list, so the args of a built frame cannot grow or shrink.
  this.args = Arrays.asList(Conversion.byte2ByteArray(_Frame.get_FrameItf().build(args)));
  this.listDataInfo = null;
}

/**
 * Returns a localized description for display; frame types missing from the switch return an empty
 * string. Group names come from Globals.myGroup, not from destGroup.
 */
public String getInfo(Context context)
{
    String str = "";
    switch (_Frame)
    {
      // Only the unicast case is described; a group or broadcast add returns an empty string.
      case FRAME_ADD_TO_GROUP:
	      {
	        if(IsUnicast())
	        	str += String.format(context.getString(R.string.add_bf_commut_to_group), this.dest, Globals.myGroup.get_GroupName());
	      }
      	break;
	    case FRAME_CHANGE_GROUP_NAME:
	      {
	        if(IsUnicast())
	        	str += String.format(context.getString(R.string.change_group_name_bf_commut), this.dest, Globals.myGroup.get_GroupName());
	        else if(IsMulticast())
	        	str += String.format(context.getString(R.string.change_group_name_group), Globals.myGroup.get_GroupName());
	      }
      	break;
	    case FRAME_CREATE_PWD:
	      {
	        if(IsUnicast())
	        	str += String.format(context.getString(R.string.create_pwd_bf_commut), this.dest, Globals.myGroup.get_GroupName());
	        else if(IsMulticast())
	        	str += String.format(context.getString(R.string.create_pwd_group), Globals.myGroup.get_GroupName());
	      }
      	break;
	    case FRAME_DEL_GROUP:
	      {
	        if(IsUnicast())
	        	str += String.format(context.getString(R.string.del_from_group_bf_commut), this.dest, Globals.myGroup.get_GroupName());
	        else if(IsMulticast())
	        	str += String.format(context.getString(R.string.del_from_group), Globals.myGroup.get_GroupName());
	      }
	    	break;
	    case FRAME_READ_CONF:
	      {
	        if(IsUnicast())
	        	str += String.format(context.getString(R.string.read_conf_bf_commut), this.dest);
	        else if(IsMulticast())
	        	str += String.format(context.getString(R.string.read_conf_group), Globals.myGroup.get_GroupName());
	      }
	    	break;
	    case FRAME_RESET_CONF:
	      {
	        if(IsUnicast())
	        	str += String.format(context.getString(R.string.reset_conf_bf_commut), this.dest);
	        else if(IsMulticast())
	        	str += String.format(context.getString(R.string.reset_conf_group), Globals.myGroup.get_GroupName());
	      }
	    		break;
	    // This is the only case with its own text for broadcast, describing a search of nearby
	    // devices.
	    case FRAME_SEARCH:
	      {
	        if(IsUnicast())
	        	str += String.format(context.getString(R.string.search_bf_commut), this.dest);
	        else if(IsMulticast())
	        	str += String.format(context.getString(R.string.search_group), Globals.myGroup.get_GroupName());
	        else
	        	str += context.getString(R.string.search_bf_commut_nearby);
        }
	    	break;
	    case FRAME_SET_OUT_STATUS:
        {
          // Falls back to the second payload byte printed as a signed decimal when no MODE matches
          // its low four bits; for example, 0x21 is matched on 1.
          String mode = (args.get(1)) + "";
          for (BfCommut.MODE modeEnum : BfCommut.MODE.values())
          {
              if((args.get(1) & 0x0F) == modeEnum.get_Mode())
              {
                switch (modeEnum)
                {
                  case AUTO:
                    mode = context.getString(R.string.auto);
                    break;
                  case FORCED_OFF:
                    // The wording depends on which activity asks, so the same frame reads
                    // differently on each screen.
                    if (context instanceof InaugurationActivity)
                    {
                      mode = context.getString(R.string.switch_off);
                    }
                    else if (context instanceof EnleverdecorsActivity)
                    {
                      mode = context.getString(R.string.off);
                    }
                    else if (context instanceof ListeGroupActivity)
                    {
                    	mode = context.getString(R.string.force_off)+" mode";
                    }
                    else if (context instanceof AssocierdecorsActivity)
                    {
                    	mode = context.getString(R.string.off)+" mode";
                    }
                    else if (context instanceof MarcheForceGroupActivity)
                    {
                    	mode = context.getString(R.string.off)+" mode";
                    }
                    else
                    {
                    	mode = context.getString(R.string.force_off);
                    }
                    break;
                  case FORCED_ON:
                    if (context instanceof InaugurationActivity)
                    {
                      mode = context.getString(R.string.switch_on);
                    }
                    else if (context instanceof EnleverdecorsActivity)
                    {
                      mode = context.getString(R.string.on);
                    }
                    else if (context instanceof ListeGroupActivity)
                    {
                    	mode = context.getString(R.string.force_on)+" mode";
                    }
                    else if (context instanceof AssocierdecorsActivity)
                    {
                      mode = context.getString(R.string.on)+" mode";
                    }
                    else if(context instanceof MarcheForceGroupActivity)
                    {
                    	mode = context.getString(R.string.on)+" mode";
                    }
                    else
                    {
                    	mode = context.getString(R.string.force_on);
                    }
                    break;
                  default:
                    Log.e(TAG, "Error of mode " + modeEnum + " for frame " + _Frame);
                    break;
                }
                // Stops at the first matching mode.
                break;
              }
          }

          if (IsUnicast())
          {
              str += String.format(context.getString(R.string.switch_bf_commut), this.dest, mode);
          }
          else if (IsMulticast())
          {
              str += String.format(context.getString(R.string.switch_group), Globals.myGroup.get_GroupName(), mode);
          }
          else
          {
        	  // Reached when dest and destGroup are both the broadcast address.
        	  str += String.format(context.getString(R.string.switch_all), mode);
          }
        }
        break;

	    case FRAME_WRITE_CONF:
	      {
	        if(IsUnicast())
	        	str += String.format(context.getString(R.string.write_conf_bf_commut), this.dest);
	        else if(IsMulticast())
	        	str += String.format(context.getString(R.string.write_conf_group), Globals.myGroup.get_GroupName());
	      }
    			break;
    	// Other frame types yield an empty string.
    	default:
    		break;
       
    }

		return str;    
}


/**
 * Serializes the frame as header, payload and checksum; three payload bytes, for example, give a
 * 24-byte array with DLC 21 and the checksum at index 23, computed over bytes 0 to 22.
 */
public byte[] getMessage()
{
  byte[] res = null;
	
	res = new byte[frameFieldsOffset.FIELD_DATA.offset + args.size()+1];
	res[frameFieldsOffset.FIELD_SOF.offset] = FRAME_SOF_VALUE;
	// DLC excludes the start, length and checksum bytes; ComInterface.receive accepts DLC up to
	// 87, which is 69 payload bytes.
	res[frameFieldsOffset.FIELD_DLC.offset] = (byte)(frameFieldsOffset.FIELD_DATA.offset-2+args.size());
	res[frameFieldsOffset.FIELD_FRAME_ID.offset] = _Frame.get_Id();
	res[frameFieldsOffset.FIELD_SEQUENCE.offset] = sequence;
	//Set timestamp
	res[frameFieldsOffset.FIELD_TIMESTAMP.offset] = (byte)timestamp;
	// Each field is written low byte first, matching the little-endian reads in
	// ComInterface.interpret.
	res[frameFieldsOffset.FIELD_TIMESTAMP.offset + 1] = (byte)(timestamp>>8);
	res[frameFieldsOffset.FIELD_TIMESTAMP.offset + 2] = (byte)(timestamp>>16);
	res[frameFieldsOffset.FIELD_TIMESTAMP.offset + 3] = (byte)(timestamp>>24);	
	//Set Sender
	res[frameFieldsOffset.FIELD_SENDER.offset] = (byte)source;
	res[frameFieldsOffset.FIELD_SENDER.offset + 1] = (byte)(source>>8);
	res[frameFieldsOffset.FIELD_SENDER.offset + 2] = (byte)(source>>16);
	res[frameFieldsOffset.FIELD_SENDER.offset + 3] = (byte)(source>>24);
	//Set destId
	res[frameFieldsOffset.FIELD_RECIPIENT.offset] = (byte)dest;
	res[frameFieldsOffset.FIELD_RECIPIENT.offset + 1] = (byte)(dest>>8);
	res[frameFieldsOffset.FIELD_RECIPIENT.offset + 2] = (byte)(dest>>16);
	res[frameFieldsOffset.FIELD_RECIPIENT.offset + 3] = (byte)(dest>>24);
	//Set destGroup
	res[frameFieldsOffset.FIELD_RECIPIENT_GROUP.offset] = (byte)destGroup;
	res[frameFieldsOffset.FIELD_RECIPIENT_GROUP.offset + 1] = (byte)(destGroup >> 8);
	res[frameFieldsOffset.FIELD_RECIPIENT_GROUP.offset + 2] = (byte)(destGroup >> 16);
	res[frameFieldsOffset.FIELD_RECIPIENT_GROUP.offset + 3] = (byte)(destGroup >> 24);
	
	for (int it = 0; it < args.size(); it++)
	{
		res[frameFieldsOffset.FIELD_DATA.offset + it] = args.get(it);
	}
	
	//Set CRC
	res[frameFieldsOffset.FIELD_DATA.offset+args.size()] = getCrc(res, (byte)(frameFieldsOffset.FIELD_DATA.offset+args.size()));
  Log.i(TAG, "TX " + _Frame +" destId : " + this.dest + " destGroup : " + this.destGroup + " DLC : " + res[frameFieldsOffset.FIELD_DLC.offset]);
  Log.i(TAG, "message " + Conversion.byteArrayToString(res, '-'));  
	return res;
}

// checksum: byte sum of the first bytes plus one, inverted
public static byte getCrc(byte[] frame, byte length)
{
	// The byte sum wraps modulo 256, and since inverting s+1 gives -s-2, the covered bytes plus
	// the checksum always sum to 0xFE. For example, bytes 0xFF and 0x12 sum to 0x11, which gives
	// 0x12 and then 0xED. Because length is a byte, at most 127 bytes are covered.
	byte cs =0;
	
	for (byte it = 0; it < length; it++)
	{
		cs += frame[it];
	}
	cs += 1;
	cs = (byte)(cs ^ 0xFF);
	return cs; 
}

@Override
public String toString()
{
	// Sequence and group print in hex, and the timestamp through Conversion's formatter.
	return (_Frame + "("+ String.format("%X", sequence)+") srcId : " + source + " Group : " + String.format("%X", destGroup) + " ts : " + Conversion.IntUnix32bTimestamp_toString(timestamp));
}

/**
 * Any specific dest counts as unicast whatever destGroup holds, so the three tests put every frame
 * in exactly one class.
 */
public boolean IsUnicast()
{
	return (this.dest != Globals.AddrBraodCast);
}

public boolean IsMulticast()
{
	// Group addressing: dest is the broadcast address but destGroup names a group.
	return (this.dest == Globals.AddrBraodCast && this.destGroup != Globals.AddrBraodCast);
}

public boolean IsBroadcast()
{
	return (this.dest == Globals.AddrBraodCast && this.destGroup == Globals.AddrBraodCast);
}


}
