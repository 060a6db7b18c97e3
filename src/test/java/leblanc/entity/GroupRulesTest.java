/*
 * Checks the group rules under Robolectric, which gives the tests file access. It covers the fault
 * codes of DecorConf.checkDecorConf, the CRC-16 a Group computes, the choice of the configuration
 * most modules hold, the XML file round trip through two readers, rename and delete, and the
 * unsigned reading of bytes from 0x80 up. Each test builds fresh objects from conf(), group() and
 * module().
 */
package leblanc.entity;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import leblanc.tools.CRC16Modbus;
import leblanc.tools.Conversion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the group jobs rest on: schedule checks, the group's CRC and best configuration, its XML file. */
@RunWith(RobolectricTestRunner.class)
public class GroupRulesTest
{
	/** 1 Dec - 10 Jan, on 17h00 - 09h00, off 00h00 - 05h00, no lights 24-25 Dec and 31 Dec - 1 Jan */
	private static DecorConf conf()
	{
		return new DecorConf();
	}

	@Test
	public void scheduleCheckMarksTheFaultyTimesAndExceptions()
	{
		assertEquals(0, conf().checkDecorConf());

		DecorConf day = conf(); // on 08h00 - 20h00
		// Times count quarter hours, as the comments show: 32 is 08h00, 80 is 20h00, and off 48 to
		// 52 (12h00 to 13h00) lies inside the on-hours.
		day.tsOnStart = 32;
		day.tsOnEnd = 80;
		day.tsOffStart = 48;
		day.tsOffEnd = 52;
		assertEquals(0, day.checkDecorConf());
		day.tsOffStart = 84;
		day.tsOffEnd = 88;
		// Off-hours of 21h00 to 22h00 fall outside the on-hours of 08h00 to 20h00, and the check
		// returns 1.
		assertEquals(1, day.checkDecorConf());

		DecorConf night = conf(); // on 17h00 - 09h00
		night.tsOffStart = 92; // off 23h00 - 02h00, across midnight
		night.tsOffEnd = 8;
		assertEquals(0, night.checkDecorConf());
		night.tsOffStart = 40; // off 10h00 - 12h00, when it is not on
		night.tsOffEnd = 48;
		// Off-hours outside an on range that wraps past midnight give 2, not the 1 of the day
		// case.
		assertEquals(2, night.checkDecorConf());
	}

	@Test
	public void scheduleCheckKeepsExceptionsInsideTheYearlyPeriod()
	{
		DecorConf winter = conf(); // 1 Dec - 10 Jan, across the new year
		winter.ncd3Start_m = 1;
		winter.ncd3Start_d = 5;
		winter.ncd3End_m = 1;
		winter.ncd3End_d = 6;
		assertEquals(0, winter.checkDecorConf());
		winter.ncd3End_d = 12;
		// An exception ending 12 Jan, past the period's end of 10 Jan, must set bits 14 and 9
		// together.
		assertEquals((1 << 14) | (1 << 9), winter.checkDecorConf());
		winter.ncd3End_m = 0;
		winter.ncd3End_d = 0;
		// A set start with an end of 0/0 is faulty too, and sets bits 14 and 10 this time.
		assertEquals((1 << 14) | (1 << 10), winter.checkDecorConf());

		DecorConf summer = conf(); // 1 Mar - 30 Sep
		summer.periodOnStart_m = 3;
		summer.periodOnEnd_m = 9;
		summer.periodOnEnd_d = 30;
		summer.ncd1Start_m = summer.ncd1End_m = 5;
		// The default second exception, 31 Dec to 1 Jan, would lie outside a March to September
		// period, so it is zeroed. The first exception becomes 24 to 25 May.
		summer.ncd2Start_m = summer.ncd2End_m = 0;
		summer.ncd2Start_d = summer.ncd2End_d = 0;
		assertEquals(0, summer.checkDecorConf());
		summer.ncd1End_m = 10;
		// Moving the first exception's end to 25 Oct, past 30 Sep, sets bits 12 and 8.
		assertEquals((1 << 12) | (1 << 8), summer.checkDecorConf());
	}

	@Test
	public void crcCoversPasswordIdScheduleAndNameInTheModulesOrder()
	{
		Group g = group();
		List<Byte> bytes = new ArrayList<>();
		// The CRC input is the password's ASCII bytes, then the id 0x1A2B as four little-endian
		// bytes (2B 1A 00 00), then the 24 schedule bytes, then the name zero-padded to 25 bytes.
		// get_Crc16Conf holds the CRC low byte first.
		for (byte b : "1234".getBytes(StandardCharsets.US_ASCII)) bytes.add(b);
		bytes.addAll(Arrays.asList((byte) 0x2B, (byte) 0x1A, (byte) 0, (byte) 0));
		for (byte b : new byte[] {12, 1, 1, 10, 68, 36, 0, 20, 12, 24, 12, 25, 12, 31, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0}) bytes.add(b);
		byte[] name = Arrays.copyOf("Sapin".getBytes(StandardCharsets.US_ASCII), 25);
		for (byte b : name) bytes.add(b);
		int crc = CRC16Modbus.getCrc16(bytes);
		assertArrayEquals(new byte[] {(byte) crc, (byte) (crc >> 8)}, g.get_Crc16Conf());
	}

	@Test
	public void bestConfigurationIsTheOneMostModulesHold()
	{
		Group g = group();
		g.UpdateListBfCommut(module(11, 0x1111, "Sapin"));
		g.UpdateListBfCommut(module(12, 0x2222, "Sapin du parc"));
		g.UpdateListBfCommut(module(13, 0x2222, "Sapin du parc"));
		// Modules 12 and 13 share CRC 0x2222, so two distinct CRCs are listed and the best one is
		// the CRC two of the three modules hold. Id 12 is the one returned.
		assertEquals(2, g.get_ListCrc16().size());
		assertEquals(12, g.GetBfCommutIdWithBestConf());
		g.Set_BestDecorConfName();
		// assertSame proves the group takes module 12's own DecorConf object, not a copy, together
		// with its name.
		assertSame(g.GetBfCommutById(12).get_DecorConf(), g.get_DecorConf());
		assertEquals("Sapin du parc", g.get_GroupName());
	}

	@Test
	public void xmlFileIsReadBackAsWrittenThenRenamedThenDeleted()
	{
		Activity a = Robolectric.setupActivity(Activity.class);
		Group g = group();
		// 95 is the last quarter hour of the day and 31 Dec the last day of the year, so these
		// edge values must survive the file.
		g.get_DecorConf().tsOnStart = 95;
		g.get_DecorConf().ncd4Start_m = 12;
		g.get_DecorConf().ncd4Start_d = 31;
		g.get_DecorConf().ncd4End_m = 12;
		g.get_DecorConf().ncd4End_d = 31;
		Group.createConfXmlfile(g, a);
		File file = new File(a.getFilesDir(), "1A2B.xml");
		assertTrue(file.exists());
		// Both readers must give the same result. Comparing CRCs checks the password, id, schedule
		// and name at once.
		for (Group read : new Group[] {Group.ReadGroup_from_Conf_File("1A2B.xml", a), readXml(a)}) {
			assertEquals(0x1A2B, read.get_Id());
			assertEquals("Sapin", read.get_GroupName());
			assertEquals("1234", read.get_GroupPwd());
			assertArrayEquals(g.get_Crc16Conf(), read.get_Crc16Conf());
		}

		g.set_GroupName("Sapin du parc");
		// The new name changes the CRC, so a matching CRC shows that the file was rewritten with
		// the new name.
		assertTrue(Group.ModifyXMLFile(g, a));
		assertArrayEquals(g.get_Crc16Conf(), readXml(a).get_Crc16Conf());
		assertTrue(Group.deleteConfigXml("1A2B", a, false));
		assertFalse(file.exists());
	}

	@Test
	public void xmlFileKeepsAScheduleByteOf0x80OrMore()
	{
		Activity a = Robolectric.setupActivity(Activity.class);
		Group g = group();
		// 0xFF is -1 as a Java byte, and both readers must bring it back as that same byte.
		g.get_DecorConf().ncd4End_d = (byte) 0xFF; // a module's unset (erased) byte, saved as FF
		Group.createConfXmlfile(g, a);
		for (Group read : new Group[] {Group.ReadGroup_from_Conf_File("1A2B.xml", a), readXml(a)})
			assertEquals((byte) 0xFF, read.get_DecorConf().ncd4End_d);
	}

	@Test
	public void aGroupBuiltWithItsModulesKeepsThem()
	{
		List<BfCommut> modules = Arrays.asList(module(11, 0x1111, "Sapin"), module(12, 0x2222, "Sapin"), module(13, 0x2222, "Sapin"));
		// The constructor taking an int id and the one taking a hex-string id must both keep the
		// module list.
		for (Group g : new Group[] {new Group(0x1A2B, "Sapin", modules), new Group("1A2B", "Sapin", modules)})
			assertEquals(12, g.GetBfCommutIdWithBestConf());
	}

	@Test
	public void aFreshErrorCodeIsReadUnsigned()
	{
		List<DataInfo> info = new ArrayList<>();
		info.add(new DataInfo("tsNow", Arrays.asList(Conversion.intToByteArrayLE(1000))));
		info.add(new DataInfo("tsLastError", Arrays.asList(Conversion.intToByteArrayLE(999))));
		info.add(new DataInfo("lastError", Arrays.asList((byte) 0x80, (byte) 0x09)));
		// The two lastError bytes are little endian, so 0x80 then 0x09 give 0x0980; a
		// sign-extended low byte would make the value negative. tsLastError 999 against tsNow 1000
		// makes the error one second old.
		assertEquals(0x0980, new BfCommut(11, info).check_Error());
	}

	private static Group readXml(Activity a)
	{
		try {
			return Group.readConfig_Xml("1A2B.xml", a);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static Group group()
	{
		Group g = new Group(0x1A2B, "Sapin", null);
		g.set_GroupPwd("1234");
		g.set_DecorConf(conf());
		return g;
	}

	private static BfCommut module(int id, int crc, String name)
	{
		List<DataInfo> info = new ArrayList<>();
		// The fields a module reports: the group id as four little-endian bytes, the CRC low byte
		// first, and the name zero-padded to 25 bytes.
		info.add(new DataInfo("groupId", Arrays.asList(Conversion.intToByteArrayLE(0x1A2B))));
		info.add(new DataInfo("crc16", Arrays.asList((byte) crc, (byte) (crc >> 8))));
		info.add(new DataInfo("groupName", Arrays.asList(Conversion.byte2ByteArray(Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 25)))));
		return new BfCommut(id, info);
	}
}
