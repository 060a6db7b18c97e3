/*
 * Builds the request that reads a group's stored configuration and decodes the reply into named
 * fields. build casts its argument to Group and copies that group's password bytes into the
 * payload, followed by one zero byte. handleResp first checks the DLC byte in raw. If it matches,
 * it walks frameObject.args from the start of the response data and appends 26 DataInfo entries to
 * frameObject.listDataInfo in wire order: a 4-byte groupId, 24 single-byte schedule fields and a
 * 25-byte groupName. handleReq only checks a request's DLC byte. getArgs supplies no arguments.
 */
package leblanc.protocol.frames;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import leblanc.entity.DataInfo;
import leblanc.entity.Group;
import leblanc.protocol.FrameInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.Conversion;

public class Frame_READ_CONF implements FrameInterface {

    private static final String TAG = Frame_READ_CONF.class.getSimpleName();

    /**
     * A reply is decoded only when its DLC byte equals this value exactly. Any other value makes
     * handleResp return 1.
     */
    private final int responseDLC = 79;
    /**
     * The payload size in build is requestDLC minus FrameObject.ReqDataOffset. handleReq compares
     * incoming requests against this same value.
     */
    private final int requestDLC = 19;

    /**
     * Expects a Group. Any other argument type makes the cast below throw ClassCastException. The
     * payload is the group password followed by a single zero byte.
     */
    @Override
    public <T> byte[] build(T infoGroup) {

        // Java zero-fills new arrays, so any slot the loop below does not reach stays 0.
        byte[] args = new byte[requestDLC - FrameObject.ReqDataOffset];
        int ind = 0;

        byte[] grp_pwd = ((Group) infoGroup).get_GroupPwdTabByte();

        // A password that leaves no room for the trailing byte throws
        // ArrayIndexOutOfBoundsException, either here or at the terminator write. Such a password
        // is never truncated.
        for (byte b : grp_pwd) {
            args[ind++] = b;
        }

        // The trailing zero counts toward the expected length. A payload of N bytes therefore
        // passes the check below only with a password of exactly N - 1 bytes.
        args[ind++] = 0;

        // A size mismatch is only logged. The array is still returned as built.
        if (ind != (requestDLC - FrameObject.ReqDataOffset))
            Log.e(TAG, "Err build " + ind + " != " + (requestDLC - FrameObject.ReqDataOffset));

        return args;
    }

    /**
     * A new empty list is returned on each call.
     */
    @Override
    public List<DataInfo> getArgs(FrameObject frameObject) {
        return new ArrayList<>();
    }

    /**
     * Matches the DLC byte of raw, but takes every field from frameObject.args. Reading starts at
     * FIELD_DATA_RESP and advances by each field's width. Entries are appended after whatever
     * listDataInfo already holds.
     */
    @Override
    public int handleResp(FrameObject frameObject, byte[] raw) {
        // 0 = OK, 1 = unexpected DLC
        int ret_code = 0;

        if (raw[FrameObject.frameFieldsOffset.FIELD_DLC.offset] == responseDLC) {
            // Offsets below are relative to this start: groupId 0-3, the four periodOn bytes 4-7,
            // the four ts bytes 8-11, and ncd1 through ncd4 at four bytes each over 12-27.
            int ind = FrameObject.frameFieldsOffset.FIELD_DATA_RESP.offset + 0;
            int nbOct = 4;
            frameObject.listDataInfo.add(new DataInfo("groupId", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("periodOnStart_m", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("periodOnStart_d", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("periodOnEnd_m", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("periodOnEnd_d", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("tsOnStart", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("tsOnEnd", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("tsOffStart", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("tsOffEnd", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("ncd1Start_m", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("ncd1Start_d", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("ncd1End_m", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("ncd1End_d", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("ncd2Start_m", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("ncd2Start_d", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("ncd2End_m", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("ncd2End_d", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("ncd3Start_m", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("ncd3Start_d", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("ncd3End_m", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("ncd3End_d", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("ncd4Start_m", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("ncd4Start_d", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("ncd4End_m", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            nbOct = 1;
            frameObject.listDataInfo.add(new DataInfo("ncd4End_d", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
            ind += nbOct;
            // groupName comes after 4 bytes plus 24 single-byte fields. It starts at relative
            // offset 28 and covers 28-52, so this reply's data spans 53 bytes in all.
            nbOct = 25;
            frameObject.listDataInfo.add(new DataInfo("groupName", Conversion.ExtractPartOfByteList(frameObject.args, ind, nbOct)));
        } else {
            // On a DLC mismatch nothing is appended to listDataInfo.
            ret_code = 1;
        }
        return ret_code;
    }

    /**
     * Validates a request by its DLC byte alone. frameObject is not read and no fields are
     * decoded.
     */
    @Override
    public int handleReq(FrameObject frameObject, byte[] raw) {
        int ret_code = 0;

        if (raw[FrameObject.frameFieldsOffset.FIELD_DLC.offset] != requestDLC)
            ret_code = 1;

        return ret_code;
    }

}
