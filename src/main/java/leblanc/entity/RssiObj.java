/*
 * Converts a raw unsigned RSSI byte to dBm as (value − 20) / 2 − 120.
 */
package leblanc.entity;

public class RssiObj {

    private byte _ByteValue;
    private float _FloatValue;

    public byte get_ByteValue() {
        return _ByteValue;
    }

    public float get_FloatValue() {
        return this._FloatValue;
    }

    /**
     * For example, byte 0xC8 (200) gives (200 − 20) / 2 − 120 = −30 dBm.
     */
    public void set_Value(byte value) {
        this._ByteValue = value;
        this._FloatValue = this._ByteValue & 0xFF;
        this._FloatValue -= 20;
        this._FloatValue /= 2;
        this._FloatValue -= 120;
    }

    public RssiObj() {
    }

    public String toString() {
        return this._FloatValue + " dBm";
    }
}
