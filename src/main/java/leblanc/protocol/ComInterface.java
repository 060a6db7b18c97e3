/*
 * Reassembles protocol frames from raw byte chunks and turns each frame that passes its checksum
 * into a FrameObject. receive pushes every byte through a start, length, data and checksum state
 * machine. Its buffer, index and state survive between calls, so a frame may arrive split across
 * several chunks. A complete frame goes to interpret, which matches its id against
 * FrameObject.framesList and decodes the header; for a response it lets the frame's handler parse
 * it, then posts it to the Handler when the frame list reports a change. The frame list it
 * consults is static, so every instance shares it.
 */
package leblanc.protocol;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import leblanc.entity.DataInfo;
import leblanc.entity.Globals;
import leblanc.entity.ListFrames;
import leblanc.tools.Conversion;

public class ComInterface
{	
	private static final boolean D = false;
	private static final String TAG = "ComInterface";
	/**
	 * Shared by all instances; interpret only posts a response to the handler when Updated returns
	 * true for it.
	 */
	private static ListFrames _listFrames = new ListFrames();
	
	/**
	 * True from a frame's start byte until that frame is completed, rejected or fails its
	 * checksum; while false, every incoming byte is tested as a start byte.
	 */
	private boolean isRxPending = false;
	/**
	 * Time the current frame's start byte was seen; bytes arriving more than 5000 ms later restart
	 * the search for a start byte.
	 */
	private long RxPendingBeginTime; 
	/**
	 * Holds one frame at a time and is reused for each frame; its 90 bytes cap a frame at DLC 87.
	 * Bytes past the current frame still hold leftovers of earlier frames.
	 */
	private byte[] mRxRawFrame = new byte[90];
	private receiveStatesList mRxState = receiveStatesList.RX_STATE_SOF;
	/**
	 * Next write position in mRxRawFrame; it also serves as the checksum length, since the
	 * checksum byte is stored at this index.
	 */
	private byte mRxRawFrameIndex = 0;
	final byte FRAME_LENGTH_MIN = 10;
	
	public Handler mHandler = null;

	/**
	 * States advance in declaration order, and the machine returns to RX_STATE_SOF after the
	 * checksum byte or on any error.
	 */
	enum receiveStatesList {
		RX_STATE_SOF,
    RX_STATE_LENGTH,
    RX_STATE_DATAS,
    RX_STATE_CRC,
	}
	
	public ComInterface()
	{
		mHandler = null;
	}
	
	/**
	 * Responses that interpret accepts, and that change the shared frame list, are posted to this
	 * handler.
	 */
	public ComInterface(Context ctx, Handler handler)
	{
		mHandler = handler;
	}
	
	/**
	 * Returns the last frame in rcv that passed its checksum and was interpreted, or null; a frame
	 * still incomplete at the end of rcv stays buffered for the next call.
	 */
	public FrameObject receive(byte [] rcv)
	{
		FrameObject fres = null;
		
		for (int rcvIt = 0; rcvIt < rcv.length; rcvIt++)
		{
			// Outside a frame the machine is forced back to start-byte search, so stray bytes
			// between frames are skipped.
			if (!isRxPending)
			{
				mRxState = receiveStatesList.RX_STATE_SOF;
			}
			else if((System.currentTimeMillis() - RxPendingBeginTime) > 5000)
			{
				// After 5 s without finishing, the partial frame is dropped and the current byte
				// is retried as a start byte; the start time is only refreshed when a new start
				// byte arrives, so until then every byte is retried this way.
				isRxPending  = true;
				mRxState = receiveStatesList.RX_STATE_SOF;
				Log.i(TAG, "BT Timeout");
			}
			
			switch(mRxState)
			{
				case RX_STATE_SOF:
					if (rcv[rcvIt] == FrameObject.FRAME_SOF_VALUE)
					{
						// A start byte always restarts the frame at index 0, even in the middle of
						// a search.
						mRxRawFrameIndex = 0;
						mRxRawFrame[mRxRawFrameIndex] = rcv[rcvIt];
						mRxRawFrameIndex++;
						mRxState = receiveStatesList.RX_STATE_LENGTH;
						isRxPending  = true;
						RxPendingBeginTime = System.currentTimeMillis();
					}
					break;
				case RX_STATE_LENGTH:
					// The length counts the bytes between the length byte and the checksum, so a
					// frame occupies DLC+3 bytes; DLC 87 fills all 90 bytes and is the largest
					// accepted, and length bytes above 127 read as negative and are rejected too.
					if (rcv[rcvIt] < 0 || rcv[rcvIt] + 3 > mRxRawFrame.length)
					{
						Log.i(TAG, mRxState + " invalid DLC " + rcv[rcvIt]);
						isRxPending  = false;
						mRxState = receiveStatesList.RX_STATE_SOF;
						break;
					}
					mRxRawFrame[mRxRawFrameIndex] = rcv[rcvIt];
					mRxRawFrameIndex++;					
					mRxState = receiveStatesList.RX_STATE_DATAS;
					break;
				case RX_STATE_DATAS:
					mRxRawFrame[mRxRawFrameIndex] = rcv[rcvIt];
					mRxRawFrameIndex++;
					
					// Data ends once the index reaches DLC+2: with DLC 20, bytes are written up to
					// index 21 and the next byte, at index 22, is the checksum. Because the test
					// follows the store, this state always takes at least one byte.
					if(mRxRawFrameIndex >= mRxRawFrame[FrameObject.frameFieldsOffset.FIELD_DLC.offset]+2)
					{
						mRxState = receiveStatesList.RX_STATE_CRC;
					}
					break;
				case RX_STATE_CRC:
					mRxRawFrame[mRxRawFrameIndex] = rcv[rcvIt];
					
					// The checksum covers every byte before it, that is, mRxRawFrameIndex bytes.
					if (rcv[rcvIt] == FrameObject.getCrc(mRxRawFrame, mRxRawFrameIndex))
					{
						// Each valid frame overwrites fres, so a chunk holding several frames
						// yields only the last one, and an unknown id yields null.
						fres = interpret(mRxRawFrame);
					}
					else
						Log.i(TAG, mRxState + " CRC ERRROR " + Conversion.byteArrayToString(mRxRawFrame, '-'));
						
					// Reached on both a match and a mismatch; either way the next byte starts a
					// new search.
					isRxPending  = false;
					mRxState = receiveStatesList.RX_STATE_SOF;
					break;
					
				default :
					isRxPending  = false;
					mRxState = receiveStatesList.RX_STATE_SOF;
					Log.i(TAG, mRxState + " state not threated ");
					break;							
			}
		}

		return fres;
	}	
	

	/**
	 * Builds a FrameObject from a complete frame, or returns null when no framesList entry has the
	 * frame's id.
	 */
	public FrameObject interpret(byte[] frameToInterpret)
	{
	  FrameObject frameObj = null;
	  List<Byte> args = new ArrayList<Byte>();
	  for (FrameObject.framesList frame : FrameObject.framesList.values())
    {
      // The id and response bit are read from the receive buffer and the other fields from the
      // argument; receive passes that same buffer. Masking the low bit lets a response id 0x85
      // match the entry 0x84.
      if (frame.get_Id() == (byte)(mRxRawFrame[FrameObject.frameFieldsOffset.FIELD_FRAME_ID.offset] & 0xFE))
      {
      	// the lowest bit of the frame id marks a response
      	boolean isResponse = (mRxRawFrame[FrameObject.frameFieldsOffset.FIELD_FRAME_ID.offset] & 0x01) == 0x01;
      	byte sequence = frameToInterpret[FrameObject.frameFieldsOffset.FIELD_SEQUENCE.offset];
      	// Multi-byte header fields are little-endian, as getMessage writes them.
      	int timestamp = Conversion.byteArrayLEToInt(Conversion.ExtractPartOfByteArray(frameToInterpret, FrameObject.frameFieldsOffset.FIELD_TIMESTAMP.offset, FrameObject.frameFieldsOffset.FIELD_TIMESTAMP.len));
      	int src = Conversion.byteArrayLEToInt(Conversion.ExtractPartOfByteArray(frameToInterpret, FrameObject.frameFieldsOffset.FIELD_SENDER.offset, FrameObject.frameFieldsOffset.FIELD_SENDER.len));
      	int dest = Conversion.byteArrayLEToInt(Conversion.ExtractPartOfByteArray(frameToInterpret, FrameObject.frameFieldsOffset.FIELD_RECIPIENT.offset, FrameObject.frameFieldsOffset.FIELD_RECIPIENT.len));
				int destGroup = Conversion.byteArrayLEToInt(Conversion.ExtractPartOfByteArray(frameToInterpret, FrameObject.frameFieldsOffset.FIELD_RECIPIENT_GROUP.offset, FrameObject.frameFieldsOffset.FIELD_RECIPIENT_GROUP.len));

	      // Copies the data bytes from offset 20 up to, but not including, the checksum at DLC+2;
	      // for example, DLC 22 gives the four bytes at offsets 20 to 23.
	      for (int it = FrameObject.frameFieldsOffset.FIELD_DATA.offset; it < frameToInterpret[FrameObject.frameFieldsOffset.FIELD_DLC.offset] + 2; it++)
	      {
	      	args.add(frameToInterpret[it]);
	      }
	      

	  		
	  		frameObj = 	new FrameObject(frame, isResponse, timestamp, sequence, src, dest, destGroup, args, null);

	      // Requests are returned as decoded, with listDataInfo null and no handler message.
	      if(frameObj.isResponse)
      	{
	        frameObj.listDataInfo = new ArrayList<DataInfo>();
	        // handleResp runs outside the try, so its exceptions reach the caller; a non-zero
	        // result means the response is only logged.
	        int err = frame.get_FrameItf().handleResp(frameObj, frameToInterpret);
	        try {
	      		if(err == 0)
	          {
            	// Fixed response layout in the data bytes: four bytes at 0, two at 4 and one at 7,
            	// with byte 6 not read here. tsNow repeats the header timestamp.
            	DataInfo tsLastError = new DataInfo("tsLastError", Conversion.ExtractPartOfByteList(frameObj.args, 0, 4));
            	DataInfo lastError = new DataInfo("lastError", Conversion.ExtractPartOfByteList(frameObj.args, 4, 2));
            	DataInfo outStatus = new DataInfo("outStatus", Conversion.ExtractPartOfByteList(frameObj.args, 7, 1));
            	DataInfo tsNow = new DataInfo("tsNow", Conversion.ExtractPartOfByteList(Arrays.<Byte>asList(Conversion.byte2ByteArray(frameToInterpret)), FrameObject.frameFieldsOffset.FIELD_TIMESTAMP.offset, FrameObject.frameFieldsOffset.FIELD_TIMESTAMP.len));
            	
            	frameObj.listDataInfo.add(tsLastError);
            	frameObj.listDataInfo.add(lastError);
            	frameObj.listDataInfo.add(outStatus);
            	frameObj.listDataInfo.add(tsNow);
          
            	if(_listFrames.Updated(frameObj))
            	{
            		// notify the handler of the received response
            		Message msg = mHandler.obtainMessage(Globals.MESSAGE_INTERPRET, 1, -1, frameObj);
                msg.sendToTarget();
            	}
	          }
	          else 
	          {
	            Log.i(TAG, "MSG_WHAT_COM_FRAME_RESP_ERROR: " );
	          }
	        } catch(Exception e) {
	          // Any exception raised while building these entries or posting is logged here, and
	          // the frame is still returned.
	          Log.e(TAG, "ERROR while interpret message {1}", e);
	        }
	      }
			}
		}
	  if (frameObj == null){
	  	Log.e(TAG, "Error frameObj unknown " + String.format("%X",mRxRawFrame[FrameObject.frameFieldsOffset.FIELD_FRAME_ID.offset] & 0xFE));
	  }
		
		return frameObj;
	}
}
