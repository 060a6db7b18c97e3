/*
 * Builds a one-byte search request and decodes the reply into group id, CRC field, group name and
 * software revision. build writes a single zero byte and ignores its argument. handleResp accepts
 * a reply whose DLC byte is 72 and appends the four fields to frameObject.listDataInfo. handleReq
 * checks a request's DLC byte against 15.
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

public class Frame_SEARCH implements FrameInterface {

    private static final String TAG = Frame_SEARCH.class.getSimpleName();

    private final int responseDLC = 72;
    private final int requestDLC = 15;

    /**
     * The argument is never read. The payload starts with a zero byte, and any further slots stay
     * zero because Java zero-fills new arrays.
     */
    @Override
    public <T> byte[] build(T data) {

        byte[] args = new byte[requestDLC - FrameObject.ReqDataOffset];
        int ind = 0;

        byte Search_Card = (byte) 0;
        args[ind++] = Search_Card;

        // Only logged on mismatch; the array is returned either way.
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

        // Relative to FIELD_DATA_RESP, the reply holds groupId at 0-3, crc16 at 4-5, groupName at
        // 6-30 and swRev from 31 for Globals.SW_REV_LEN bytes. All are copied out of
        // frameObject.args.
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
            // Nothing is decoded on a DLC mismatch, so listDataInfo keeps only what it held
            // before.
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
