/*
 * Builds a fixed five-byte test command and decodes the reply's frame counters and signal values
 * into named fields. build ignores its argument and always writes the same bytes. handleResp
 * checks the DLC byte in raw against 46. It then reads twelve fields from frameObject.args and
 * appends them in wire order to frameObject.listDataInfo. The first six fields carry no suffix;
 * the last six mirror their widths with a Repondant suffix. handleReq checks a request's DLC byte
 * against 19.
 */
package leblanc.protocol.frames;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import leblanc.entity.DataInfo;
import leblanc.protocol.FrameInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.Conversion;

public class Frame_TEST_RF_PING_PONG implements FrameInterface {

    private static final String TAG = Frame_TEST_RF_PING_PONG.class.getSimpleName();

    private final int responseDLC = 46;
    private final int requestDLC = 19;

    /**
     * The argument is never read. The payload starts with the bytes 1, 6, 1, 0, 0 in that order,
     * and any slots beyond the fifth stay zero.
     */
    @Override
    public <T> byte[] build(T data) {

        byte[] args = new byte[requestDLC - FrameObject.ReqDataOffset];
        int ind = 0;

        byte cmd = (byte) 1;
        args[ind++] = cmd;

        cmd = (byte) 6;
        args[ind++] = cmd;

        cmd = (byte) 1;
        args[ind++] = cmd;

        cmd = (byte) 0;
        args[ind++] = cmd;

        cmd = (byte) 0;
        args[ind++] = cmd;

        // ind is 5 here. If the payload size requestDLC - ReqDataOffset differs from 5, the
        // mismatch is logged and the array is still returned.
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

        // Offsets are relative to FIELD_DATA_RESP. nbFrameLost takes 0-1, nbFrameRx 2-3,
        // nbFrameTot 4-5, lastNumRx 6-7, lastRssi 8 and txPower 9. Six more fields with the same
        // widths in the same order fill 10-19, ending with rssiRepondant at 18 and
        // txPowerRepondant at 19, for 20 bytes in all.
        if (raw[FrameObject.frameFieldsOffset.FIELD_DLC.offset] == responseDLC) {
            int ind = FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset + 0;
            int nbOct = 2;
            frameObject.listDataInfo.add(new DataInfo("nbFrameLost", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 2;
            frameObject.listDataInfo.add(new DataInfo("nbFrameRx", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 2;
            frameObject.listDataInfo.add(new DataInfo("nbFrameTot", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 2;
            frameObject.listDataInfo.add(new DataInfo("lastNumRx", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("lastRssi", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("txPower", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 2;
            frameObject.listDataInfo.add(new DataInfo("nbFrameLostRepondant", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 2;
            frameObject.listDataInfo.add(new DataInfo("nbFrameRxRepondant", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 2;
            frameObject.listDataInfo.add(new DataInfo("nbFrameTotRepondant", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 2;
            frameObject.listDataInfo.add(new DataInfo("lastNumRxRepondant", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("rssiRepondant", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("txPowerRepondant", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
        } else {
            // listDataInfo is left unchanged when the DLC byte does not match.
            ret_code = 1;
        }
        return ret_code;
    }

    /**
     * Accepts a request only when its DLC byte equals requestDLC, returning 0, otherwise 1.
     */
    @Override
    public int handleReq(FrameObject frameObject, byte[] raw) {
        int ret_code = 0;

        if (raw[FrameObject.frameFieldsOffset.FIELD_DLC.offset] != requestDLC)
            ret_code = 1;

        return ret_code;
    }

}
