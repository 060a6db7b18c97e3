/*
 * Encodes and checks the configuration-write frame. The two handle methods compare the DLC byte
 * with fixed request and response lengths, and a matching response adds four fields sliced from
 * frame.args to frame.listDataInfo. build expects a Group and writes its password bytes, then 24
 * schedule bytes from its DecorConf, then one zero byte. It logs an error when the total differs
 * from the payload length.
 */
package leblanc.protocol.frames;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import leblanc.entity.DataInfo;
import leblanc.entity.Globals;
import leblanc.entity.Group;
import leblanc.protocol.FrameInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.Conversion;

public class Frame_WRITE_CONF implements FrameInterface
{
	private static final String TAG = Frame_WRITE_CONF.class.getSimpleName();

	private final int responseDLC;
	private final int requestDLC;

	public Frame_WRITE_CONF()
	{
		this.responseDLC=72;
		this.requestDLC=43;
	}

	// returns 0 when the response DLC matches, 1 otherwise
	public  int handleResp(FrameObject frame, byte[] response)
	{
		int res=1;
		/***********************
		 * Get frame data
		 ***********************/
		if (response[FrameObject.frameFieldsOffset.FIELD_DLC.offset] == responseDLC)
		{
						// Response fields sit back to back from the data offset: groupId at 0 to
						// 3, crc16 at 4 and 5, groupName at 6 to 30, and swRev from 31 for
						// Globals.SW_REV_LEN bytes.
						frame.listDataInfo.add(new DataInfo("groupId", Conversion.ExtractPartOfByteList(frame.args,FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset+0,4)));
						frame.listDataInfo.add(new DataInfo("crc16", Conversion.ExtractPartOfByteList(frame.args,FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset+4,2)));
						frame.listDataInfo.add(new DataInfo("groupName", Conversion.ExtractPartOfByteList(frame.args,FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset+6,25)));
						frame.listDataInfo.add(new DataInfo("swRev", Conversion.ExtractPartOfByteList(frame.args,FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset+31,Globals.SW_REV_LEN)));
						res=0;
		}
		return res;
	}

	// returns 0 when the request DLC matches, 1 otherwise
	public  int handleReq(FrameObject frame, byte[] request)
	{
		int res=1;

		if (request[FrameObject.frameFieldsOffset.FIELD_DLC.offset] == requestDLC)
						res=0;
		return res;
	}

	public List<DataInfo>  getArgs(FrameObject frame)
	{
		return new ArrayList<DataInfo>();
	}

	public <T> byte[] build(T data)
	{
		int index ;

		// Payload length is requestDLC minus FrameObject.ReqDataOffset; Java fills the array with
		// zeros, so any byte left unwritten goes out as 0.
		byte[] request = new byte[ (requestDLC-FrameObject.ReqDataOffset) ];
		
		// A data argument that is not a Group throws ClassCastException here.
		Group _pass = (Group) data;

		byte[] byteArray = _pass.get_GroupPwdTabByte();
		// index is declared outside the loop because the DecorConf bytes continue from where the
		// password copy stops; a password longer than the payload throws
		// ArrayIndexOutOfBoundsException.
		for (index = 0; index < byteArray.length;index++)
			request[index] = byteArray[index];

		request[index++]=_pass.get_DecorConf().periodOnStart_m;
		request[index++]=_pass.get_DecorConf().periodOnStart_d;
		request[index++]=_pass.get_DecorConf().periodOnEnd_m;
		request[index++]=_pass.get_DecorConf().periodOnEnd_d;
		request[index++]=_pass.get_DecorConf().tsOnStart;
		request[index++]=_pass.get_DecorConf().tsOnEnd;
		request[index++]=_pass.get_DecorConf().tsOffStart;
		request[index++]=_pass.get_DecorConf().tsOffEnd;
		request[index++]=_pass.get_DecorConf().ncd1Start_m;
		request[index++]=_pass.get_DecorConf().ncd1Start_d;
		request[index++]=_pass.get_DecorConf().ncd1End_m;
		request[index++]=_pass.get_DecorConf().ncd1End_d;
		request[index++]=_pass.get_DecorConf().ncd2Start_m;
		request[index++]=_pass.get_DecorConf().ncd2Start_d;
		request[index++]=_pass.get_DecorConf().ncd2End_m;
		request[index++]=_pass.get_DecorConf().ncd2End_d;
		request[index++]=_pass.get_DecorConf().ncd3Start_m;
		request[index++]=_pass.get_DecorConf().ncd3Start_d;
		request[index++]=_pass.get_DecorConf().ncd3End_m;
		request[index++]=_pass.get_DecorConf().ncd3End_d;
		request[index++]=_pass.get_DecorConf().ncd4Start_m;
		request[index++]=_pass.get_DecorConf().ncd4Start_d;
		request[index++]=_pass.get_DecorConf().ncd4End_m;
		request[index++]=_pass.get_DecorConf().ncd4End_d;
		request[index++]=0;
		
		// For this check to pass, the password must be exactly 25 bytes shorter than the payload,
		// since the 24 DecorConf bytes and the trailing zero follow it.
		if (index != (requestDLC-FrameObject.ReqDataOffset))
			Log.e(TAG, "Err build " + index +" != "+(requestDLC-FrameObject.ReqDataOffset));
		return request;
	}
}
