/*
 * Handles a request with an all-zero payload; a reply whose DLC byte equals responseDLC yields one
 * swRev field of Globals.SW_REV_LEN bytes, read from frame.args at FIELD_DATA_RESP. handleReq and
 * handleResp return 0 on a DLC match and 1 otherwise, and getArgs returns a new empty list on each
 * call.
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

public class Frame_GET_REV implements FrameInterface {

    private static final String TAG = Frame_GET_REV.class.getSimpleName();

    private final int requestDLC = 14;

    private final int responseDLC = 28;

    @Override
    public int handleReq(FrameObject frame, byte[] request) {
        int e = 1;
        if (request[FrameObject.frameFieldsOffset.FIELD_DLC.offset] == requestDLC)
            e = 0;
        return e;
    }

    @Override
    public int handleResp(FrameObject frame, byte[] response) {
        int e = 1;

        // Only the DLC byte of response is checked; the swRev bytes themselves come from
        // frame.args.
        if (response[FrameObject.frameFieldsOffset.FIELD_DLC.offset] == responseDLC) {
            frame.listDataInfo.add(new DataInfo("swRev", Conversion.ExtractPartOfByteList(frame.args, FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset + 0, Globals.SW_REV_LEN)));

            e = 0;
        }

        return e;
    }

    @Override
    public List<DataInfo> getArgs(FrameObject frame) {

        List<DataInfo> args = new ArrayList<>();

        return args;
    }

    @Override
    public <T> byte[] build(T o) {
        byte[] output;
        output = new byte[requestDLC - FrameObject.ReqDataOffset];

        if (0 != (requestDLC - FrameObject.ReqDataOffset))
            Log.e(TAG, "Err build 0 != " + (requestDLC - FrameObject.ReqDataOffset));

        return output;
    }
}
