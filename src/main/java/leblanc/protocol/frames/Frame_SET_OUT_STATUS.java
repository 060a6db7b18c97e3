/*
 * Builds a request that sets an output status byte and decodes the reply into group id, CRC field,
 * group name and software revision. build writes a leading zero byte taken from a big-endian int,
 * then the status byte passed in. handleResp accepts a reply whose DLC byte is 72 and appends four
 * entries to frameObject.listDataInfo. handleReq accepts a request whose DLC byte is 16.
 */
package leblanc.protocol.frames;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import leblanc.entity.DataInfo;
import leblanc.entity.Globals;
import leblanc.protocol.FrameInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.Conversion;

public class Frame_SET_OUT_STATUS implements FrameInterface {

    private static final String TAG = Frame_SET_OUT_STATUS.class.getSimpleName();

    private final int responseDLC = 72;
    private final int requestDLC = 16;

    /**
     * Expects a Byte holding the status. A non-Byte argument throws ClassCastException, and a null
     * one throws NullPointerException on unboxing. Both are caught below, so the status falls back
     * to 0 and a request is still built.
     */
    @Override
    public <T> byte[] build(T outputStatus) {

        byte[] args = new byte[requestDLC - FrameObject.ReqDataOffset];
        int ind = 0;
        byte out_status = 0;

        try {
            out_status = (Byte) outputStatus;
        } catch (Exception e) {
            e.printStackTrace();
        }

        int nbOct = 1;
        // Encodes an int big-endian into four bytes and keeps only the last nbOct, the low-order
        // ones. For putInt(0x01020304) the array is {1,2,3,4}, and nbOct = 1 keeps 4. Here the int
        // is 0, so the first payload byte is always 0.
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.BIG_ENDIAN);
        b.putInt(0);
        byte[] byteArray = b.array();

        for (int i = 0; i < nbOct; i++) {
            args[ind++] = byteArray[byteArray.length - nbOct + i];
        }

        // The status lands in the second payload byte, leaving ind at 2 for the length check.
        args[ind++] = out_status;

        // A mismatch is logged, but the array is still returned.
        if (ind != (requestDLC - FrameObject.ReqDataOffset))
            Log.e(TAG, "Err build " + ind + " != " + (requestDLC - FrameObject.ReqDataOffset));

        return args;
    }

    @Override
    public List<DataInfo> getArgs(FrameObject frameObject) {
        return new ArrayList<>();
    }

    @Override
    public int handleResp(FrameObject frameObject, byte[] raw) {
        // 0 = OK, 1 = unexpected DLC
        int ret_code = 0;

        // Relative to FIELD_DATA_RESP, fields come from frameObject.args: groupId 0-3, crc16 4-5,
        // groupName 6-30, then swRev from 31. Any other DLC returns 1 with nothing appended.
        if (raw[FrameObject.frameFieldsOffset.FIELD_DLC.offset] == responseDLC) {
            int ind = FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset + 0;
            int nbOct = 4;
            frameObject.listDataInfo.add(new DataInfo("groupId", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 2;
            frameObject.listDataInfo.add(new DataInfo("crc16", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 25;
            frameObject.listDataInfo.add(new DataInfo("groupName", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = Globals.SW_REV_LEN;
            frameObject.listDataInfo.add(new DataInfo("swRev", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
        } else {
            ret_code = 1;
        }
        return ret_code;
    }

    @Override
    public int handleReq(FrameObject frameObject, byte[] raw) {
        int ret_code = 0;

        if (raw[FrameObject.frameFieldsOffset.FIELD_DLC.offset] != requestDLC)
            ret_code = 1;

        return ret_code;
    }

}
