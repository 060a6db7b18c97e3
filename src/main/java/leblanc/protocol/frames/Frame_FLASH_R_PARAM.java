/*
 * Reads a variable-length parameter reply. handleResp accepts any response whose DLC byte is at
 * least responseDLCmin, then splits the body into an id byte, a length byte and that many value
 * bytes. build returns an all-zero payload of requestDLC - FrameObject.ReqDataOffset bytes. The
 * handle methods return 0 on success and 1 otherwise.
 */
package leblanc.protocol.frames;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import leblanc.entity.DataInfo;
import leblanc.protocol.FrameInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.Conversion;

public class Frame_FLASH_R_PARAM implements FrameInterface {

    private static final String TAG = Frame_FLASH_R_PARAM.class.getSimpleName();

    private final int requestDLC = 16;

    private final int responseDLCmin = 28;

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

        // This is a lower bound rather than an exact match, because the value length varies. The
        // DLC byte is signed, so a value above 127 reads as negative and fails the test.
        if (response[FrameObject.frameFieldsOffset.FIELD_DLC.offset] >= responseDLCmin) {
            byte paramLen = 0;
            frame.listDataInfo.add(new DataInfo("paramId", Conversion.ExtractPartOfByteList(frame.args, FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset + 0, 1)));
            frame.listDataInfo.add(new DataInfo("paramLen", Conversion.ExtractPartOfByteList(frame.args, FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset + 1, 1)));
            // The length byte is read again so that it can size the next extraction. For example,
            // a paramLen of 3 takes the value bytes at FIELD_DATA_RESP + 2 through + 4.
            paramLen = Conversion.ExtractPartOfByteList(frame.args, FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset + 1, 1).get(0);
            frame.listDataInfo.add(new DataInfo("paramValue", Conversion.ExtractPartOfByteList(frame.args, FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset + 2, paramLen)));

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

        // Logs an error whenever the payload size is nonzero; the zero-filled buffer is returned
        // either way.
        if (0 != (requestDLC - FrameObject.ReqDataOffset))
            Log.e(TAG, "Err build 0 != " + (requestDLC - FrameObject.ReqDataOffset));

        return output;
    }
}
