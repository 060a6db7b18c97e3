package leblanc.protocol.frames;

/**
 * Status frame of the BF Pass itself (0xF0): its response carries the same
 * battery fields (bfPassStatus and the Ds2782 values) as FRAME_GET_BATT_INFO.
 */
public class Frame_INFO_BF_PASS extends Frame_GET_BATT_INFO {
}
