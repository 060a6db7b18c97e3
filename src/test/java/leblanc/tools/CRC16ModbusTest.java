/*
 * Checks CRC16Modbus against the standard CRC-16/MODBUS check value 0x4B37 for "123456789", and
 * checks that Conversion reads the hex string from getCr16 back as two little-endian bytes.
 */
package leblanc.tools;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class CRC16ModbusTest {

	private static List<Byte> bytes(String s) {
		return Arrays.asList(Conversion.byte2ByteArray(s.getBytes()));
	}

	@Test
	public void crc16IsModbus() {
		assertEquals(0x4B37, CRC16Modbus.getCrc16(bytes("123456789")));
		// Empty input returns the initial value 0xFFFF.
		assertEquals(0xFFFF, CRC16Modbus.getCrc16(new ArrayList<Byte>()));
		// bytes above 0x7F are taken unsigned
		assertEquals(0x00FF, CRC16Modbus.getCrc16(Arrays.asList((byte) 0xFF)));
	}

	@Test
	public void cr16OfAStringIsItsCrcInHexThatPwdRequestParses() {
		String hex = CRC16Modbus.getCr16("123456789");
		assertEquals("4B37", hex);
		byte[] paramA = Conversion.HexString_toLittleEndianTabByte(hex.trim(), 2);
		assertEquals((byte) 0x37, paramA[0]);
		assertEquals((byte) 0x4B, paramA[1]);
	}
}
