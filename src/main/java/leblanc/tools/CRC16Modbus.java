package leblanc.tools;

import java.util.List;

/**
 * CRC-16/MODBUS : start 0xFFFF, reflected polynomial 0xA001, no final xor.
 */
public class CRC16Modbus
{
	public static int getCrc16(List<Byte> data)
	{
		int crc = 0xFFFF;
		for (Byte b : data)
		{
			crc ^= (b & 0xFF);
			for (int i = 0; i < 8; i++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		}
		return crc;
	}

	/**
	 * CRC of the string's bytes, as a hexadecimal string
	 */
	public static String getCr16(String str)
	{
		return String.format("%04X", getCrc16(java.util.Arrays.asList(Conversion.byte2ByteArray(str.getBytes()))));
	}
}
