/*
 * Encodes and checks the RF transmit test frame. handleReq and handleResp accept a frame only when
 * the byte at the DLC field offset equals the fixed request or response length. A matching
 * response also appends the software revision, read from frame.args, to frame.listDataInfo. build
 * ignores its argument and returns a zero-filled payload sized from the request length.
 */
package leblanc.protocol.frames;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import leblanc.entity.DataInfo;
import leblanc.entity.Globals;
import leblanc.protocol.FrameInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.Conversion;

public class Frame_TEST_RF_TX implements FrameInterface
{
	private static final String TAG = Frame_TEST_RF_TX.class.getSimpleName();

	private final int responseDLC;
	private final int requestDLC;

	public Frame_TEST_RF_TX()
	{
		this.responseDLC=49;
		this.requestDLC=39;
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
						// The revision starts at the first byte of the response data field and
						// spans Globals.SW_REV_LEN bytes; a shorter args list yields a shorter
						// value rather than an exception.
						frame.listDataInfo.add(new DataInfo("swRev", Conversion.ExtractPartOfByteList(frame.args,FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset+0,Globals.SW_REV_LEN)));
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
		byte[] request = new byte[ (requestDLC - FrameObject.ReqDataOffset) ];
		
		if ( (requestDLC - FrameObject.ReqDataOffset) != 0)
			Log.e(TAG, "Err build 0 != "+(requestDLC - FrameObject.ReqDataOffset));
		return request;
	}
}
