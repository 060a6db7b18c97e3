/*
 * Writes five request bytes: the first two bytes of the shared group's parameter A, then three
 * zeros. It then reads two 2-byte values from a reply whose DLC byte must equal responseDLC.
 * handleReq and handleResp return 0 on an exact DLC match and 1 otherwise.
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

public class Frame_CREATE_PWD implements FrameInterface {

    private static final String TAG = Frame_CREATE_PWD.class.getSimpleName();

    private final int requestDLC = 19;

    private final int responseDLC = 30;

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

        if (response[FrameObject.frameFieldsOffset.FIELD_DLC.offset] == responseDLC) {
            // paramPwdA is the 2 bytes at FIELD_DATA_RESP + 0 and paramPwdB the 2 bytes at + 2,
            // both taken from frame.args.
            frame.listDataInfo.add(new DataInfo("paramPwdA", Conversion.ExtractPartOfByteList(frame.args, FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset + 0, 2)));
            frame.listDataInfo.add(new DataInfo("paramPwdB", Conversion.ExtractPartOfByteList(frame.args, FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset + 2, 2)));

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
        int i = 0;
        output = new byte[requestDLC - FrameObject.ReqDataOffset];

        // The values come from the global Globals.myGroup rather than from o. get_ParamA() must
        // return at least two bytes, or indexing throws.
        output[i++] = Globals.myGroup.get_ParamA()[0];
        output[i++] = Globals.myGroup.get_ParamA()[1];
        // Three zero bytes follow, bringing the count to five. The check below logs if the payload
        // size differs from that count.
        output[i++] = 0;
        output[i++] = 0;
        output[i++] = 0;

        if (i != (requestDLC - FrameObject.ReqDataOffset))
            Log.e(TAG, "Err build " + i + " != " + (requestDLC - FrameObject.ReqDataOffset));

        return output;
    }
}
