/*
 * Packs a Group's password, little-endian id and name, followed by a trailing zero, into a request
 * payload, and parses a fixed-size group record from the reply. Both handle methods only test the
 * DLC byte against a fixed length, returning 0 on a match and 1 otherwise. On a match, handleResp
 * adds groupId, crc16, groupName and swRev from frame.args to frame.listDataInfo. The byte layout
 * is the same as in Frame_ADD_TO_GROUP.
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

public class Frame_CHANGE_GROUP_NAME implements FrameInterface {

        private static final String TAG = Frame_CHANGE_GROUP_NAME.class.getSimpleName();

        /**
         * Serves both as the exact request DLC checked by handleReq and as the basis of build's
         * buffer size.
         */
        private final int requestDLC = 48;

        private final int responseDLC = 72;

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
                // Offsets count from FIELD_DATA_RESP in frame.args: groupId takes bytes 0–3, crc16
                // 4–5, groupName 6–30, and swRev starts at 31 with Globals.SW_REV_LEN bytes.
                frame.listDataInfo.add(new DataInfo("groupId", Conversion.ExtractPartOfByteList(frame.args, FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset + 0, 4)));
                frame.listDataInfo.add(new DataInfo("crc16", Conversion.ExtractPartOfByteList(frame.args, FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset + 4, 2)));
                frame.listDataInfo.add(new DataInfo("groupName", Conversion.ExtractPartOfByteList(frame.args, FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset + 6, 25)));
                frame.listDataInfo.add(new DataInfo("swRev", Conversion.ExtractPartOfByteList(frame.args, FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset + 31, Globals.SW_REV_LEN)));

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

        // A non-Group argument fails at this cast.
        byte[] GroupPwdTab = ((Group) o).get_GroupPwdTabByte();
        for (byte b : GroupPwdTab) {
            output[i++] = b;
        }

        Byte[] bytesId = Conversion.intToByteArrayLE(((Group) o).get_Id());
        for (byte b : bytesId) {
            output[i++] = b;
        }

        // The name bytes are copied as they are; the null terminator is added separately below.
        byte[] groupName = ((Group) o).get_GroupNameTabByte();
        for (byte b : groupName) {
            output[i++] = b;
        }

        output[i++] = 0;// After GroupName there is an empty byte for null char

        // Overflow already threw in the loops above, so reaching here with a mismatch means the
        // payload came out short. It is logged and returned with zero padding.
        if (i != (requestDLC - FrameObject.ReqDataOffset))
            Log.e(TAG, "Err build " + i + " != " + (requestDLC - FrameObject.ReqDataOffset));

        return output;
    }
}
