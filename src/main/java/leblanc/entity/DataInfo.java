/*
 * Pairs a field name with its raw byte list; DecorConf's list constructor matches the name against
 * its own field names and uses the first byte.
 */
package leblanc.entity;

import java.util.List;

public class DataInfo {
    public String _Name;
    public List<Byte> _Value;

    public String get_Name() {
        return _Name;
    }

    void set_Name(String _Name) {
        this._Name = _Name;
    }

    public List<Byte> get_Value() {
        return _Value;
    }

    void set_Value(List<Byte> _Value) {
        this._Value = _Value;
    }


    public DataInfo(String n, List<Byte> v){
        this._Name = n;
        this._Value = v;
    }
}
