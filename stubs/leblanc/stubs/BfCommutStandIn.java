/*
 * Test stand-in for one BF Commut radio switch module (the lighting output module reached through
 * the BF Pass dongle). Not app code: it lives in the test source root stubs/.
 *
 * It keeps the module's own state (id, group, group name, password, stored schedule, output mode
 * and relay, software revision, last error, radio test counters) and applies the app's request
 * frames to it. handle(..) returns the data part of the answer (everything after the 20-byte
 * frame header), laid out as the app's Frame_*.handleResp reads it, or null when the module stays
 * silent. BfPassStandIn wraps it into a frame.
 */
package leblanc.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import leblanc.tools.CRC16Modbus;

public class BfCommutStandIn
{
	public static final int MODE_AUTO = 0;
	public static final int MODE_FORCED_OFF = 1;
	public static final int MODE_FORCED_ON = 2;

	/** lastError the module reports when a request carries the wrong group password */
	public static final int ERR_BAD_PASSWORD = 2400;

	static final int NAME_LEN = 25;
	static final int PWD_LEN = 4;
	static final int CONF_LEN = 24;
	static final int SW_REV_LEN = 15;

	/**
	 * Factory schedule (what the app expects back after RESET_CONF, cf. its DecorConf(true)): the
	 * period and the first exception both run 31 Feb -> 30 Feb, so in AUTO the output never lights.
	 */
	static final byte[] FACTORY_CONF = {2, 31, 2, 30, 0, 0, 0, 0, 2, 31, 2, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	private final int id;
	private int groupId;
	private final byte[] groupName = new byte[NAME_LEN];
	private final byte[] pwd = new byte[PWD_LEN];
	private final byte[] conf = new byte[CONF_LEN];
	private int mode = MODE_AUTO;
	private String swRev = "V3.5.0";
	private int lastError;
	private int tsLastError;
	private int rssiDbm = -60;
	private int txPower = 6;
	private boolean inRange = true;

	// radio test counters: pings the dongle sent to this module, pings the module heard, pongs the
	// dongle heard back, and the number of the last ping heard on each side
	private int pingsSent, pingsHeard, lastPingHeard, pongsHeard, lastPongHeard;

	BfCommutStandIn(int id)
	{
		if (id == 0)
			throw new IllegalArgumentException("id 0 is the broadcast address");
		this.id = id;
		factoryReset();
	}

	// ------------------------------------------------------------------ state for tests

	public int id() { return id; }
	public synchronized int groupId() { return groupId; }
	public synchronized String groupName() { return text(groupName); }
	public synchronized String password() { return text(pwd); }
	public synchronized byte[] decorConf() { return conf.clone(); }
	public synchronized int mode() { return mode; }
	public synchronized int rssi() { return rssiDbm; }
	public synchronized boolean inRange() { return inRange; }
	public synchronized int pingsHeard() { return pingsHeard; }
	public synchronized int pingsSent() { return pingsSent; }

	/** relay state now: forced modes decide, AUTO follows the stored schedule and the local clock */
	public synchronized boolean relay()
	{
		if (mode == MODE_FORCED_ON) return true;
		if (mode == MODE_FORCED_OFF) return false;
		return scheduleOn(Calendar.getInstance());
	}

	/** CRC-16/MODBUS of pwd, group id (LE), schedule, group name: the app's Group.get_Crc16Conf order */
	public synchronized int crc16()
	{
		List<Byte> l = new ArrayList<>();
		for (byte b : pwd) l.add(b);
		for (byte b : le(groupId, 4)) l.add(b);
		for (byte b : conf) l.add(b);
		for (byte b : groupName) l.add(b);
		return CRC16Modbus.getCrc16(l);
	}

	/** puts the module in a group, as an earlier installation would have left it */
	public synchronized BfCommutStandIn joinGroup(int groupId, String name, String password)
	{
		this.groupId = groupId;
		put(groupName, name.getBytes(StandardCharsets.ISO_8859_1));
		put(pwd, password.getBytes(StandardCharsets.ISO_8859_1));
		return this;
	}

	/** stored schedule, 24 bytes in WRITE_CONF / READ_CONF order */
	public synchronized BfCommutStandIn setDecorConf(byte[] conf24)
	{
		put(conf, conf24);
		return this;
	}

	public synchronized BfCommutStandIn setMode(int mode) { this.mode = mode; return this; }
	public synchronized BfCommutStandIn setSwRev(String rev) { this.swRev = rev; return this; }
	/** out of range: the module hears nothing and answers nothing */
	public synchronized BfCommutStandIn setInRange(boolean inRange) { this.inRange = inRange; return this; }

	/** back to the factory state: no group, no name, no password, factory schedule */
	public synchronized void factoryReset()
	{
		groupId = 0;
		Arrays.fill(groupName, (byte) 0);
		Arrays.fill(pwd, (byte) 0);
		System.arraycopy(FACTORY_CONF, 0, conf, 0, CONF_LEN);
	}

	// ------------------------------------------------------------------ radio side

	/** unicast to its id; multicast (recipient 0) to its group; broadcast (both 0) to all */
	synchronized boolean addressedBy(int recipient, int recipientGroup)
	{
		if (!inRange) return false;
		if (recipient != 0) return recipient == id;
		return recipientGroup == 0 || recipientGroup == groupId;
	}

	/** the dongle counts a ping it sends; the module may or may not hear it */
	synchronized void countPingSent()
	{
		pingsSent++;
	}

	/**
	 * Applies one request and returns the answer's data (after the 20-byte header), or null for
	 * no answer. args = the request's data bytes, now = local time in seconds.
	 */
	synchronized byte[] handle(int frameId, byte[] args, int now)
	{
		switch (frameId)
		{
		case BfPassStandIn.SEARCH:
			return status(now);

		case BfPassStandIn.SET_OUT_STATUS:
		{
			int m = args[1] & 0x03; // bit 7 of the request (used to make a group blink) keeps no state
			if (m <= MODE_FORCED_ON) mode = m;
			return status(now);
		}

		case BfPassStandIn.READ_CONF:
		{
			boolean ok = checkPwd(args, 0, now);
			ByteBuilder b = common(now);
			b.add(le(groupId, 4));
			b.add(ok ? conf : new byte[CONF_LEN]); // the schedule is not disclosed without the password
			b.add(groupName);
			return b.bytes();
		}

		case BfPassStandIn.WRITE_CONF:
			if (checkPwd(args, 0, now))
				System.arraycopy(args, PWD_LEN, conf, 0, CONF_LEN);
			return status(now);

		case BfPassStandIn.ADD_TO_GROUP:
			if (checkPwd(args, 0, now))
			{
				System.arraycopy(args, 0, pwd, 0, PWD_LEN);
				groupId = leInt(args, PWD_LEN);
				System.arraycopy(args, PWD_LEN + 4, groupName, 0, NAME_LEN);
			}
			return status(now);

		case BfPassStandIn.CHANGE_GROUP_NAME:
			if (checkPwd(args, 0, now) && groupId != 0)
				System.arraycopy(args, PWD_LEN + 4, groupName, 0, NAME_LEN);
			return status(now);

		case BfPassStandIn.DEL_GROUP: // leaves the group, keeps its schedule
			if (checkPwd(args, 0, now))
			{
				groupId = 0;
				Arrays.fill(groupName, (byte) 0);
				Arrays.fill(pwd, (byte) 0);
			}
			return status(now);

		case BfPassStandIn.RESET_CONF: // unknown to software 3.4 and older
			if (swRevNumber() > 0 && swRevNumber() <= 3.4)
				return null;
			if (checkPwd(args, 0, now))
				factoryReset();
			return status(now);

		case BfPassStandIn.CREATE_PWD:
		{
			// code A: the phone's code, sent back; code B: derived from A and the group password,
			// the same on every module of the group
			byte[] a = {args[0], args[1]};
			List<Byte> l = new ArrayList<>();
			l.add(a[0]);
			l.add(a[1]);
			for (byte x : pwd) l.add(x);
			ByteBuilder b = common(now);
			b.add(a);
			b.add(le(CRC16Modbus.getCrc16(l), 2));
			return b.bytes();
		}

		case BfPassStandIn.TEST_RF_PING_PONG:
		{
			pingsHeard++;
			lastPingHeard = pingsSent;
			pongsHeard++; // the pong goes back over the same link
			lastPongHeard = pingsSent;
			ByteBuilder b = common(now);
			// dongle side: pongs heard from this module
			b.add(le(pingsSent - pongsHeard, 2));
			b.add(le(pongsHeard, 2));
			b.add(le(pingsSent, 2));
			b.add(le(lastPongHeard, 2));
			b.add(rssiByte(rssiDbm));
			b.add((byte) BfPassStandIn.DONGLE_TX_POWER);
			// responder side: pings heard by this module
			b.add(le(pingsSent - pingsHeard, 2));
			b.add(le(pingsHeard, 2));
			b.add(le(pingsSent, 2));
			b.add(le(lastPingHeard, 2));
			b.add(rssiByte(rssiDbm));
			b.add((byte) txPower);
			return b.bytes();
		}

		default:
			return null;
		}
	}

	/** groupId 4, crc16 2, groupName 25, swRev 15 after the common part: DLC 72 */
	private byte[] status(int now)
	{
		ByteBuilder b = common(now);
		b.add(le(groupId, 4));
		b.add(le(crc16(), 2));
		b.add(groupName);
		byte[] rev = new byte[SW_REV_LEN];
		put(rev, swRev.getBytes(StandardCharsets.ISO_8859_1));
		b.add(rev);
		return b.bytes();
	}

	/** tsLastError 4, lastError 2, one reserved byte, outStatus (bits 0-1 mode, bit 6 relay) */
	private ByteBuilder common(int now)
	{
		ByteBuilder b = new ByteBuilder();
		b.add(le(tsLastError, 4));
		b.add(le(lastError, 2));
		b.add((byte) 0);
		b.add((byte) ((mode & 0x03) | (relay() ? 0x40 : 0)));
		return b;
	}

	/** a module in a group obeys only its group's password; a free module has none to check */
	private boolean checkPwd(byte[] args, int off, int now)
	{
		if (groupId == 0 || Arrays.equals(Arrays.copyOfRange(args, off, off + PWD_LEN), pwd))
			return true;
		lastError = ERR_BAD_PASSWORD;
		tsLastError = now;
		return false;
	}

	/** 0 when the revision is not of the "Vx.y..." form */
	double swRevNumber()
	{
		try {
			if (swRev.startsWith("V") && swRev.length() > 4)
				return Double.parseDouble(swRev.substring(1, 4));
		} catch (NumberFormatException e) {
			// not a number
		}
		return 0;
	}

	/** AUTO mode: inside the yearly period, outside the exceptions, inside the on-hours and not in the off-hours */
	private boolean scheduleOn(Calendar now)
	{
		int day = ((now.get(Calendar.MONTH) + 1) << 8) + now.get(Calendar.DAY_OF_MONTH);
		int quarter = now.get(Calendar.HOUR_OF_DAY) * 4 + now.get(Calendar.MINUTE) / 15;
		if (!inDates(day, date(0), date(2)))
			return false;
		for (int i = 8; i < CONF_LEN; i += 4)
			if (date(i) != 0 && date(i + 2) != 0 && inDates(day, date(i), date(i + 2)))
				return false;
		return inQuarters(quarter, conf[4], conf[5]) && !inQuarters(quarter, conf[6], conf[7]);
	}

	private int date(int i)
	{
		return ((conf[i] & 0xFF) << 8) + (conf[i + 1] & 0xFF);
	}

	private static boolean inDates(int day, int start, int end)
	{
		return start <= end ? (start <= day && day <= end) : (day >= start || day <= end);
	}

	private static boolean inQuarters(int q, int start, int end)
	{
		return start <= end ? (start <= q && q < end) : (q >= start || q < end);
	}

	// ------------------------------------------------------------------ bytes

	static byte rssiByte(int dBm)
	{
		return (byte) Math.max(0, Math.min(255, (dBm + 120) * 2 + 20));
	}

	static byte[] le(int v, int n)
	{
		byte[] r = new byte[n];
		for (int i = 0; i < n; i++)
			r[i] = (byte) (v >> (8 * i));
		return r;
	}

	static int leInt(byte[] b, int off)
	{
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

	private static void put(byte[] dst, byte[] src)
	{
		Arrays.fill(dst, (byte) 0);
		System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
	}

	private static String text(byte[] b)
	{
		int n = 0;
		while (n < b.length && b[n] != 0) n++;
		return new String(b, 0, n, StandardCharsets.ISO_8859_1);
	}

	static class ByteBuilder
	{
		private final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		void add(byte b) { out.write(b); }
		void add(byte[] b) { out.write(b, 0, b.length); }
		byte[] bytes() { return out.toByteArray(); }
	}

	@Override
	public synchronized String toString()
	{
		return "BfCommut " + id + " group " + Integer.toHexString(groupId) + " '" + groupName() + "' mode " + mode
				+ (relay() ? " ON" : " OFF") + " " + swRev;
	}
}
