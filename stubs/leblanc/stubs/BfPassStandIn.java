/*
 * Test stand-in for the BF Pass Bluetooth SPP dongle and the BF Commut modules behind it. Not app
 * code: it lives in the test source root stubs/.
 *
 * install(..) pairs a Robolectric BluetoothDevice and serves the RFCOMM socket that Robolectric
 * shares between every device and UUID in a test: ONE long-lived daemon thread reads the bytes the
 * app writes (ShadowBluetoothSocket.getOutputStreamSink), checks each frame's SOF, length and
 * checksum, applies it to the modules it addresses and writes one answer per answering module
 * (ShadowBluetoothSocket.getInputStreamFeeder). Java pipes remember their last reader and writer
 * thread, so every device-side read and write happens on that thread.
 * The dongle itself answers AR7678_CMD, GET_BATT_INFO and INFO_BF_PASS, and reports its battery
 * (GET_BATT_INFO answer) when the link comes up and every 30 s while it stays up.
 * It also plays the radio for discovery: see playRadio() and ShadowDiscoveringBluetoothAdapter.
 */
package leblanc.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import leblanc.protocol.FrameObject;

public class BfPassStandIn
{
	private static final String TAG = "BfPassStandIn";

	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// request frame ids (the answer is id | 1)
	static final int TEST_RF_PING_PONG = 0x0C;
	static final int GET_BATT_INFO = 0x30;
	static final int AR7678_CMD = 0x60;
	static final int SEARCH = 0x80;
	static final int SET_OUT_STATUS = 0x82;
	static final int READ_CONF = 0x84;
	static final int ADD_TO_GROUP = 0x86;
	static final int DEL_GROUP = 0x88;
	static final int RESET_CONF = 0x8A;
	static final int WRITE_CONF = 0x8C;
	static final int CREATE_PWD = 0x90;
	static final int CHANGE_GROUP_NAME = 0x92;
	static final int INFO_BF_PASS = 0xF0;

	static final int DONGLE_TX_POWER = 6;
	static final int AR7678_READ_RSSI = 0x04;

	private static final int HEADER = 20;   // SOF, DLC, id, sequence, timestamp 4, sender 4, recipient 4, group 4
	private static final int MAX_FRAME = 90; // the radio frame buffer, as on the app's side

	/** request data length per frame id; -1 = any */
	private static final Map<Integer, Integer> REQUEST_LEN = new HashMap<>();
	static
	{
		REQUEST_LEN.put(SEARCH, 1);
		REQUEST_LEN.put(SET_OUT_STATUS, 2);
		REQUEST_LEN.put(READ_CONF, 5);
		REQUEST_LEN.put(ADD_TO_GROUP, 34);
		REQUEST_LEN.put(DEL_GROUP, 5);
		REQUEST_LEN.put(RESET_CONF, 5);
		REQUEST_LEN.put(WRITE_CONF, 29);
		REQUEST_LEN.put(CREATE_PWD, 5);
		REQUEST_LEN.put(CHANGE_GROUP_NAME, 34);
		REQUEST_LEN.put(TEST_RF_PING_PONG, 5);
		REQUEST_LEN.put(AR7678_CMD, -1);
		REQUEST_LEN.put(GET_BATT_INFO, -1);
		REQUEST_LEN.put(INFO_BF_PASS, -1);
	}

	/**
	 * Last sequence number each sender (module id, 0 = dongle) used. Every answer takes the next
	 * one, so the app's ListFrames (static, keyed by sender) always sees it as newer. Kept static
	 * because that list outlives a test too.
	 */
	private static final Map<Integer, Integer> lastSequence = new HashMap<>();

	private static volatile BfPassStandIn current;

	private final Context ctx;
	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final String name;
	private final String mac;
	private final BluetoothSocket socket;
	private final PipedOutputStream toApp;
	private final PipedInputStream fromApp;
	private final Thread thread;
	private volatile boolean running = true;

	private final Map<Integer, BfCommutStandIn> modules = new LinkedHashMap<>();
	private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

	private volatile int batteryRarc = 80;
	private volatile boolean charging = false;
	private volatile int btRssi = -52;
	private volatile long heartbeatMs = 30000;
	private volatile boolean inRange = true;
	private final List<BluetoothDevice> othersInRange = new ArrayList<>();

	private final List<byte[]> received = new ArrayList<>();

	// device-thread state
	private final byte[] rx = new byte[4096];
	private int rxLen;
	private long lastRxTime;
	private boolean linkUp;
	private long lastBatteryReport;

	// ------------------------------------------------------------------ set-up

	/**
	 * Enables the adapter, pairs a device named {@code name} at {@code mac} and starts serving the
	 * shared RFCOMM socket. A stand-in installed before (an earlier test) is stopped first.
	 */
	public static BfPassStandIn install(Context ctx, String name, String mac)
	{
		BfPassStandIn old = current;
		if (old != null)
			old.stop();
		BfPassStandIn dongle = new BfPassStandIn(ctx.getApplicationContext(), name, mac);
		current = dongle;
		dongle.thread.start();
		return dongle;
	}

	/** the installed stand-in, or null */
	public static BfPassStandIn current()
	{
		return current;
	}

	private BfPassStandIn(Context ctx, String name, String mac)
	{
		this.ctx = ctx;
		this.name = name;
		this.mac = mac;
		adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
		shadowAdapter.setEnabled(true);
		device = adapter.getRemoteDevice(mac);
		ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
		shadowDevice.setName(name);
		shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(device);
		shadowAdapter.setBondedDevices(bonded);
		try {
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
		toApp = shadowSocket.getInputStreamFeeder();
		fromApp = shadowSocket.getOutputStreamSink();
		thread = new Thread(this::serve, "BfPassStandIn " + name);
		thread.setDaemon(true);
	}

	/**
	 * Switches the dongle off: the device thread closes its end of the link and ends, so the app's
	 * reader sees the end of the stream and drops the link. Waits (up to 0.5 s) until the app has
	 * closed the socket, so that the next test starts with the app's link down. Call it in @After.
	 */
	public void stop()
	{
		running = false;
		thread.interrupt();
		try {
			thread.join(1000);
			long end = System.currentTimeMillis() + 500;
			while (socket.isConnected() && System.currentTimeMillis() < end)
				Thread.sleep(5);
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (current == this)
			current = null;
	}

	/** false for a stand-in left over from an earlier test (another Application) */
	boolean belongsTo(Context app)
	{
		return running && ctx == app.getApplicationContext();
	}

	public String name() { return name; }
	public String mac() { return mac; }
	public BluetoothDevice device() { return device; }

	// ------------------------------------------------------------------ modules

	/** a factory-state module (no group) with this id, in range */
	public synchronized BfCommutStandIn addModule(int id)
	{
		BfCommutStandIn m = new BfCommutStandIn(id);
		modules.put(id, m);
		return m;
	}

	/** a module already in a group */
	public BfCommutStandIn addModule(int id, int groupId, String groupName, String password)
	{
		return addModule(id).joinGroup(groupId, groupName, password);
	}

	public synchronized void removeModule(int id)
	{
		modules.remove(id);
	}

	public synchronized List<BfCommutStandIn> modules()
	{
		return new ArrayList<>(modules.values());
	}

	public synchronized BfCommutStandIn module(int id)
	{
		return modules.get(id);
	}

	// ------------------------------------------------------------------ dongle settings

	// ------------------------------------------------------------------ radio (discovery)

	/** whether discovery finds this BF Pass (default true) */
	public BfPassStandIn setInRange(boolean inRange)
	{
		this.inRange = inRange;
		return this;
	}

	/** another BF Pass that discovery finds (not paired, nothing answers on it) */
	public synchronized BfPassStandIn inRange(String otherName, String otherMac)
	{
		BluetoothDevice d = adapter.getRemoteDevice(otherMac);
		ShadowBluetoothDevice sd = Shadow.extract(d);
		sd.setName(otherName);
		othersInRange.add(d);
		return this;
	}

	/**
	 * What the radio does after startDiscovery(): posts on the main looper one ACTION_FOUND per
	 * BF Pass in range, then ends the discovery with ACTION_DISCOVERY_FINISHED.
	 * ShadowDiscoveringBluetoothAdapter calls it.
	 */
	public void playRadio()
	{
		List<BluetoothDevice> found = new ArrayList<>();
		if (inRange)
			found.add(device);
		synchronized (this) {
			found.addAll(othersInRange);
		}
		postDiscovery(ctx, adapter, found);
	}

	static void postDiscovery(final Context ctx, final BluetoothAdapter adapter, final List<BluetoothDevice> found)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run()
			{
				for (BluetoothDevice d : found) {
					Intent i = new Intent(BluetoothDevice.ACTION_FOUND);
					i.putExtra(BluetoothDevice.EXTRA_DEVICE, d);
					i.putExtra(BluetoothDevice.EXTRA_NAME, d.getName());
					ctx.sendBroadcast(i);
				}
				adapter.cancelDiscovery();
				ctx.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			}
		});
	}

	// ------------------------------------------------------------------ what the app sent

	/** number of well-formed frames received with this frame id (e.g. 0x80 for SEARCH) */
	public synchronized int receivedCount(int frameId)
	{
		int n = 0;
		for (byte[] f : received)
			if ((f[2] & 0xFF) == (frameId & 0xFF))
				n++;
		return n;
	}

	// ------------------------------------------------------------------ device thread

	private void serve()
	{
		byte[] buf = new byte[1024];
		while (running) {
			try {
				Runnable task;
				while ((task = tasks.poll()) != null)
					task.run();

				boolean connected = socket.isConnected();
				if (connected && !linkUp) {
					linkUp = true;
					reportBatteryIfLinked();
				} else if (!connected && linkUp) {
					linkUp = false;
				}
				if (linkUp && heartbeatMs > 0 && System.currentTimeMillis() - lastBatteryReport >= heartbeatMs)
					reportBatteryIfLinked();

				// available() never blocks nor checks the writer thread, unlike read() on an empty pipe
				int n = fromApp.available();
				if (n > 0) {
					n = fromApp.read(buf, 0, Math.min(n, Math.min(buf.length, rx.length - rxLen)));
					System.arraycopy(buf, 0, rx, rxLen, n);
					rxLen += n;
					lastRxTime = System.currentTimeMillis();
					parse();
				} else {
					if (rxLen > 0 && System.currentTimeMillis() - lastRxTime > 300) {
						// a partial frame that never completes: drop its first byte and look again
						dropBytes(1);
						parse();
					}
					Thread.sleep(1);
				}
			} catch (InterruptedException e) {
				break;
			} catch (IOException e) {
				Log.w(TAG, "link: " + e.getMessage());
				try {
					Thread.sleep(5);
				} catch (InterruptedException ie) {
					break;
				}
			} catch (RuntimeException e) {
				Log.e(TAG, "stand-in error", e);
			}
		}
		try {
			toApp.close(); // the app's reader gets end of stream
		} catch (IOException e) {
			// already broken
		}
	}

	/** cuts complete frames out of the received bytes; resynchronises on the next SOF after a bad one */
	private void parse()
	{
		int i = 0;
		while (true) {
			while (i < rxLen && rx[i] != FrameObject.FRAME_SOF_VALUE)
				i++;
			if (rxLen - i < 2)
				break;
			int dlc = rx[i + 1] & 0xFF;
			int total = dlc + 3;
			if (dlc < HEADER - 2 || total > MAX_FRAME) {
				i++;
				continue;
			}
			if (rxLen - i < total)
				break;
			byte[] f = Arrays.copyOfRange(rx, i, i + total);
			if (f[total - 1] != FrameObject.getCrc(f, (byte) (total - 1))) {
				Log.w(TAG, "bad checksum, dropped");
				i++;
				continue;
			}
			i += total;
			onFrame(f);
		}
		dropBytes(i);
	}

	private void dropBytes(int n)
	{
		System.arraycopy(rx, n, rx, 0, rxLen - n);
		rxLen -= n;
	}

	private void onFrame(byte[] f)
	{
		int id = f[2] & 0xFF;
		int recipient = BfCommutStandIn.leInt(f, 12);
		int group = BfCommutStandIn.leInt(f, 16);
		byte[] args = Arrays.copyOfRange(f, HEADER, f.length - 1);
		Integer want = REQUEST_LEN.get(id);
		try {
			if ((id & 1) != 0 || want == null) {
				Log.i(TAG, String.format("frame 0x%02X not handled", id));
				return;
			}
			if (want >= 0 && args.length != want) {
				Log.w(TAG, String.format("frame 0x%02X: %d data bytes, expected %d: dropped", id, args.length, want));
				return;
			}
			int now = nowSeconds();
			switch (id) {
			case AR7678_CMD:
				answer(id | 1, 0, 0, ar7678(args), now);
				break;
			case GET_BATT_INFO:
			case INFO_BF_PASS:
				answer(id | 1, 0, 0, battery(), now);
				break;
			default:
				for (BfCommutStandIn m : modules()) {
					if (id == TEST_RF_PING_PONG && recipient == m.id())
						m.countPingSent();
					if (!m.addressedBy(recipient, group))
						continue;
					byte[] data = m.handle(id, args, now);
					if (data != null)
						answer(id | 1, m.id(), m.groupId(), data, now);
				}
				break;
			}
		} finally {
			synchronized (this) {
				received.add(f);
			}
		}
	}

	/** AR7678 radio chip command; 0x04 reads the link RSSI, answered as text */
	private byte[] ar7678(byte[] args)
	{
		int cmd = args.length > 0 ? args[0] & 0xFF : 0;
		byte[] text = cmd == AR7678_READ_RSSI ? Integer.toString(btRssi).getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
		BfCommutStandIn.ByteBuilder b = new BfCommutStandIn.ByteBuilder();
		b.add(new byte[7]);          // no error
		b.add(bfPassStatus());
		b.add((byte) cmd);
		b.add((byte) text.length);
		b.add(text);
		return b.bytes();
	}

	private void reportBatteryIfLinked()
	{
		if (!linkUp)
			return;
		answer(GET_BATT_INFO | 1, 0, 0, battery(), nowSeconds());
		lastBatteryReport = System.currentTimeMillis();
	}

	/** no error (7 bytes), bfPassStatus, DS2782 status, RARC, current (mA, LE), voltage (mV, LE): DLC 32 */
	private byte[] battery()
	{
		int rarc = batteryRarc;
		BfCommutStandIn.ByteBuilder b = new BfCommutStandIn.ByteBuilder();
		b.add(new byte[7]);
		b.add(bfPassStatus());
		b.add((byte) 0);
		b.add((byte) rarc);
		b.add(BfCommutStandIn.le(charging ? 500 : -80, 2));
		b.add(BfCommutStandIn.le(3300 + rarc * 9, 2));
		return b.bytes();
	}

	/** bit 7 radio up, bit 6 Bluetooth link up, bits 3-5 charge status, bits 0-2 level (0 %, 25 %, .. 100 %) */
	private byte bfPassStatus()
	{
		int level = Math.round(batteryRarc / 25f);
		int charge = charging ? 1 : 3; // CHARGING : NO_CHARG
		return (byte) (0x80 | (linkUp ? 0x40 : 0) | (charge << 3) | level);
	}

	/** one answer frame: id, next sequence of this sender, now, sender, recipient 0, sender's group, data, checksum */
	private void answer(int id, int sender, int group, byte[] data, int now)
	{
		byte[] f = new byte[HEADER + data.length + 1];
		f[0] = FrameObject.FRAME_SOF_VALUE;
		f[1] = (byte) (HEADER - 2 + data.length);
		f[2] = (byte) id;
		f[3] = nextSequence(sender);
		System.arraycopy(BfCommutStandIn.le(now, 4), 0, f, 4, 4);
		System.arraycopy(BfCommutStandIn.le(sender, 4), 0, f, 8, 4);
		System.arraycopy(BfCommutStandIn.le(group, 4), 0, f, 16, 4);
		System.arraycopy(data, 0, f, HEADER, data.length);
		f[f.length - 1] = FrameObject.getCrc(f, (byte) (f.length - 1));
		try {
			toApp.write(f);
			toApp.flush();
		} catch (IOException e) {
			Log.w(TAG, "answer lost: " + e.getMessage());
		}
	}

	private static byte nextSequence(int sender)
	{
		synchronized (lastSequence) {
			Integer last = lastSequence.get(sender);
			int next = last == null ? 1 : (last + 1) & 0xFF;
			lastSequence.put(sender, next);
			return (byte) next;
		}
	}

	/** local time in seconds, as the app stamps its frames */
	static int nowSeconds()
	{
		long ms = System.currentTimeMillis();
		return (int) ((ms + new GregorianCalendar().getTimeZone().getOffset(ms)) / 1000);
	}
}
