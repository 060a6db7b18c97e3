/*
 * Groups the ids of BfCommut objects that share one CRC16 configuration value, taken from the
 * first commut given; AddBfCommut appends ids without duplicates, so get_NbOcc counts distinct
 * commuts.
 */
package leblanc.entity;

import java.util.ArrayList;
import java.util.List;

public class Crc16Conf {
    private byte[] Crc16 = null;
    private List<Integer> _ListBfCommutId = null;

    public Crc16Conf(BfCommut commut)
    {
        this.Crc16 = commut.get_Crc16Conf();
        _ListBfCommutId = new ArrayList<Integer>();
        _ListBfCommutId.add(commut.get_Id());
    }

    public void AddBfCommut(BfCommut commut)
    {
        if(!_ListBfCommutId.contains(commut.get_Id()))
            _ListBfCommutId.add(commut.get_Id());
    }

    public int get_NbOcc()
    {
        return _ListBfCommutId.size();
    }

    public byte[] get_Crc16()
    {
        return Crc16;
    }

    /**
     * Index 0 always holds the constructor's commut, because the list starts non-empty and is only
     * appended to.
     */
    public int get_FirstBf_CommutId()
    {
        return _ListBfCommutId.get(0);
    }

}
