/*
 * Handles a command whose reply carries a length-prefixed data block. handleReq accepts every
 * request and returns 0. handleResp accepts a reply only when its DLC byte equals responseDLC_MIN
 * plus the length byte in frame.args, then adds command, length and data entries to
 * frame.listDataInfo. build returns the same two-byte payload whatever its argument.
 */
package leblanc.protocol.frames;

import java.util.ArrayList;
import java.util.List;

import leblanc.entity.DataInfo;
import leblanc.protocol.FrameInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.Conversion;

public class Frame_AR7678_CMD implements FrameInterface {
    private static final String TAG = Frame_AR7678_CMD.class.getSimpleName();

    private final byte responseDLC_MIN = 28;

    @Override
    public int handleReq(FrameObject frame, byte[] request) {
        return 0;
    }

    @Override
    public int handleResp(FrameObject frame, byte[] response) {
        int e = 1;

        // The length byte sits at FIELD_DATA_RESP + 1; for example, a length of 5 requires a DLC
        // of 33 (28 + 5). It is read before the DLC check, so a frame.args too short to reach it
        // throws IndexOutOfBoundsException.
        int AR7678DataLen = frame.args.get(FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset + 1);

        if (response[FrameObject.frameFieldsOffset.FIELD_DLC.offset] == responseDLC_MIN + AR7678DataLen) {
            frame.listDataInfo.add(new DataInfo("ar7678Cmd", Conversion.ExtractPartOfByteList(frame.args, FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset, 1)));
            DataInfo ar7678Len = new DataInfo("ar7678Len", Conversion.ExtractPartOfByteList(frame.args, FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset + 1, 1));
            frame.listDataInfo.add(ar7678Len);
            // The data is ar7678Len bytes starting right after the length byte, at FIELD_DATA_RESP
            // + 2.
            frame.listDataInfo.add(new DataInfo("ar7678Data", Conversion.ExtractPartOfByteList(frame.args, FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset + 2, ar7678Len.get_Value().get(0))));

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
        byte[] output = new byte[]{(byte) 0x04,(byte) 0x00};
        return output;
    }
}
