/*
 * Parses a fixed-size reply holding five battery fields and builds a request whose payload is all
 * zeros. handleReq and handleResp return 0 when the DLC byte equals requestDLC or responseDLC, and
 * 1 otherwise.
 */
package leblanc.protocol.frames;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import leblanc.entity.DataInfo;
import leblanc.protocol.FrameInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.Conversion;

public class Frame_GET_BATT_INFO implements FrameInterface {

    private static final String TAG = Frame_GET_BATT_INFO.class.getSimpleName();

    private final int requestDLC = 14;

    private final int responseDLC = 32;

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
            // Unlike the other handlers, these offsets are absolute indices into frame.args, not
            // offsets from FIELD_DATA_RESP. Status is at 7, bfPassDs2782_Status at 8, RARC at 9,
            // Current at 10–11 and VOLT at 12–13. Each field starts where the previous one ends.
            frame.listDataInfo.add(new DataInfo("bfPassStatus", Conversion.ExtractPartOfByteList(frame.args, 7, 1)));
            frame.listDataInfo.add(new DataInfo("bfPassDs2782_Status", Conversion.ExtractPartOfByteList(frame.args, 8, 1)));
            frame.listDataInfo.add(new DataInfo("bfPassDs2782_RARC", Conversion.ExtractPartOfByteList(frame.args, 9, 1)));
            frame.listDataInfo.add(new DataInfo("bfPassDs2782_Current", Conversion.ExtractPartOfByteList(frame.args, 10, 2)));
            frame.listDataInfo.add(new DataInfo("bfPassDs2782_VOLT", Conversion.ExtractPartOfByteList(frame.args, 12, 2)));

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
        // The buffer is left all zero. Nothing advances i, so the check below compares the payload
        // size with 0 and logs whenever it is nonzero.
        output = new byte[requestDLC - FrameObject.ReqDataOffset];

        if (i != (requestDLC - FrameObject.ReqDataOffset))
            Log.e(TAG, "Err build " + i + " != " + (requestDLC - FrameObject.ReqDataOffset));

        return output;
    }
}
