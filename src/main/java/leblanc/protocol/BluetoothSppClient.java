/*
 * Android service holding one RFCOMM serial link to a BF Pass and a queue of frames to send over
 * it. start takes an address, either the bound one or else the saved session preference, and
 * launches LinkThread. LinkThread connects, moves the state through CONNECTING, CONNECTED and
 * READING, and hands each chunk it reads to the current ComInterface. Frames given to
 * pushFrameToSend wait until the link is READING. Each one is then written, retried and timed by
 * TICK on the main looper, and ends when checkResponseReceived matches a reply or when its time
 * runs out. State changes, progress and results go to the handler of whichever ComInterface was
 * set last.
 */
package leblanc.protocol;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

import leblanc.Maestrio.R;
import leblanc.entity.BfPass;
import leblanc.entity.Globals;
import leblanc.tools.Pluglightools;

/**
 * Serial (SPP) link to the BF Pass, shared by the whole process: the bound service and any
 * instance built by a screen use the same socket, state, reader thread and frame queue.
 * Frames are sent one at a time; their timeouts run on the main looper.
 */
public class BluetoothSppClient extends Service
{
	private static final String TAG = "BluetoothSppClient";

	/**
	 * This is the standard Serial Port Profile UUID, used to open the RFCOMM socket.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Progress of the frame in flight is reported about every 200 ms, or sooner when less of its
	 * timeout remains.
	 */
	private static final long TICK_MS = 200;

	public enum Enum_BT_Status
	{
		STATE_NONE(0),
		STATE_LISTEN(1),
		STATE_CONNECTING(2),
		STATE_CONNECTED(3),
		STATE_READING(4);

		public final int id;

		Enum_BT_Status(int id)
		{
			this.id = id;
		}
	}

	// one link per process
	private static volatile Enum_BT_Status sState = Enum_BT_Status.STATE_NONE;
	/**
	 * Whichever screen binds or builds an instance last replaces sCom. The reader thread and the
	 * timer copy it into a local first, so a swap between check and use cannot null it.
	 */
	private static volatile ComInterface sCom;
	private static LinkThread sLinkThread;
	private static BluetoothSocket sSocket;
	private static OutputStream sOutStream;

	// frames waiting, and the one waiting for its reply (main thread only)
	private static final ArrayDeque<PendingFrame> sQueue = new ArrayDeque<PendingFrame>();
	/**
	 * Non-null exactly while a frame awaits its reply or timeout; sendNext starts no other frame
	 * until endFrame clears it.
	 */
	private static PendingFrame sInFlight;
	private static final Handler sTimer = new Handler(Looper.getMainLooper());

	private Context mContext;
	private String mAddress;
	private final IBinder mBinder = new BluetoothSppClientBinder();

	public class BluetoothSppClientBinder extends Binder
	{
		public BluetoothSppClient getService()
		{
			return BluetoothSppClient.this;
		}

		public Enum_BT_Status getStateService()
		{
			return sState;
		}

		public void setStateService(Enum_BT_Status state)
		{
			setState(state);
		}

		public void setService(ComInterface com, String address)
		{
			// The handler is process-wide, so binding a new screen redirects every later state,
			// progress and result message to that screen.
			sCom = com;
			mAddress = address;
		}
	}

	public BluetoothSppClient()
	{
	}

	public BluetoothSppClient(Context ctx, ComInterface com)
	{
		mContext = ctx;
		sCom = com;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// the screens start and bind it again themselves
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		Log.i(TAG, "onDestroy");
		// the service is started by every screen: it only ends when it is really stopped
		synchronized (BluetoothSppClient.class)
		{
			// Clearing sLinkThread first makes the running LinkThread fail its identity checks.
			// Its later linkDown then returns without setting state or posting a toast, even when
			// closing the socket ends its read.
			sLinkThread = null;
			closeSocket();
			sState = Enum_BT_Status.STATE_NONE;
		}
		// Queued and in-flight frames are dropped without any result message to the screen.
		sTimer.removeCallbacksAndMessages(null);
		sQueue.clear();
		sInFlight = null;
		super.onDestroy();
	}

	private Context getCtx()
	{
		return (mContext != null) ? mContext : this;
	}

	public Enum_BT_Status getState()
	{
		return sState;
	}

	public void start()
	{
		final Context ctx = getCtx();
		String name = Globals.BfPassConnected.getName();
		String address = mAddress;

		synchronized (BluetoothSppClient.class)
		{
			// A link that is already reading is only re-announced, and a link that is connecting
			// or connected is left alone. Only STATE_NONE or STATE_LISTEN goes on to open a new
			// link.
			if (sState == Enum_BT_Status.STATE_READING)
			{
				Log.i(TAG, "start: already reading");
				post(Globals.MESSAGE_STATE_CHANGE, sState.id);
				post(Globals.BT_READING, 0);
				return;
			}
			if (sState == Enum_BT_Status.STATE_CONNECTING || sState == Enum_BT_Status.STATE_CONNECTED)
			{
				Log.i(TAG, "start: connection under way");
				return;
			}

			if (address == null)
			{
				String[] pref = Pluglightools.getSessionPref(ctx);
				// pref[0] is the name and pref[1] the address. The two refused values count as no
				// saved pass, which leaves address null.
				if (!pref[1].equals("adress") && !pref[1].equals("00:00:00:00:00:00"))
				{
					name = pref[0];
					address = pref[1];
				}
			}
			if (address == null)
			{
				Log.i(TAG, "start: no BF Pass address");
				// The alert is posted through sTimer so that it is shown from the main looper.
				sTimer.post(new Runnable() {
					public void run()
					{
						Pluglightools.showAlert_forBtCnx(ctx.getString(R.string.err_no_bf_pass_connected), ctx);
					}
				});
				return;
			}

			Log.i(TAG, "start: connect to " + name + " " + address);
			// The globals are set before the connection succeeds, so they name the pass being
			// tried, even if the attempt fails.
			Globals.BfPassConnected = new BfPass(name, address);
			Globals.EXTRA_DEVICE_NAME = name;
			Globals.PREFS_CFG_MAC_ADDR = address;

			sLinkThread = new LinkThread(ctx, address);
			// The state becomes CONNECTING inside the lock before the thread starts, so a second
			// start call in between returns early.
			setState(Enum_BT_Status.STATE_CONNECTING);
			sLinkThread.start();
		}
	}

	public void write(byte[] out)
	{
		// When the link is not READING, the bytes are dropped with only a log line; write errors
		// are logged and not reported to the screen.
		if (sState != Enum_BT_Status.STATE_READING)
		{
			Log.i(TAG, "write: not reading " + sState);
			return;
		}
		try
		{
			sOutStream.write(out);
		}
		catch (IOException e)
		{
			Log.e(TAG, "write failed", e);
		}
	}

	public void pushFrameToSend(FrameObject frame, long timeout, boolean oneReply)
	{
		// The queue is FIFO. sendNext starts a frame at once only when none is in flight and the
		// link is READING. Otherwise the frame waits for an endFrame, or for the SEND_NEXT posted
		// after the link connects.
		sQueue.add(new PendingFrame(frame, timeout, oneReply));
		sendNext();
	}

	public void checkResponseReceived(FrameObject resp)
	{
		// A reply closes the in-flight frame only when that frame expects one, get_Frame() matches
		// by !=, and for a unicast frame the reply's source equals the frame's dest. Any other
		// reply leaves the timer running.
		PendingFrame p = sInFlight;
		if (p == null || !p.oneReply || resp.get_Frame() != p.frame.get_Frame())
			return;
		if (p.frame.IsUnicast() && resp.source != p.frame.dest)
			return;
		endFrame(Globals.MESSAGE_SENDED);
	}

	public static void MessageToast_Received(Handler handler, Context ctx, String text)
	{
		if (ctx != null && text != null)
			Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
	}

	//-------------------------------------------------------------------------------------------
	// frame queue: one frame in flight, timed on the main looper

	private static class PendingFrame
	{
		final FrameObject frame;
		final long timeout;
		final boolean oneReply;
		int sends;
		long sentAt;

		PendingFrame(FrameObject frame, long timeout, boolean oneReply)
		{
			this.frame = frame;
			this.timeout = timeout;
			this.oneReply = oneReply;
		}
	}

	private static final Runnable SEND_NEXT = new Runnable() {
		public void run()
		{
			sendNext();
		}
	};

	/**
	 * Example with timeout 1000 and Nb_Tx_Repeat 3: ticks near 200, 400 … 1000 ms report 20 … 100
	 * %. At 1000 ms an unanswered frame is resent (sends 2), then again (sends 3). After its third
	 * timeout it ends with MESSAGE_RX_NOT_RECEIVED. A frame that expects no reply ends as
	 * MESSAGE_SENDED once its time is up.
	 */
	private static final Runnable TICK = new Runnable() {
		public void run()
		{
			PendingFrame p = sInFlight;
			if (p == null)
				return;
			long elapsed = SystemClock.uptimeMillis() - p.sentAt;
			Handler h = screenHandler();
			if (h != null)
				h.obtainMessage(Globals.MESSAGE_SENDING, 0, (int) Math.min(100, elapsed * 100 / p.timeout), p.frame).sendToTarget();

			if (elapsed < p.timeout)
				sTimer.postDelayed(this, Math.min(TICK_MS, p.timeout - elapsed));
			else if (!p.oneReply)
				endFrame(Globals.MESSAGE_SENDED);
			else if (p.sends < Globals.Nb_Tx_Repeat)
				send(p);
			else
				endFrame(Globals.MESSAGE_RX_NOT_RECEIVED);
		}
	};

	private static void sendNext()
	{
		// Called after each push, after each endFrame and once the link reaches READING, so the
		// queue drains one frame at a time.
		if (sInFlight != null || sQueue.isEmpty() || sState != Enum_BT_Status.STATE_READING)
			return;
		sInFlight = sQueue.poll();
		send(sInFlight);
	}

	private static void send(PendingFrame p)
	{
		p.sends++;
		p.sentAt = SystemClock.uptimeMillis();
		Log.i(TAG, "send " + p.frame + " try " + p.sends);
		// If the link has dropped, the frame is not written but its timer still runs, so it still
		// ends through its retries and timeout.
		if (sState == Enum_BT_Status.STATE_READING)
		{
			try
			{
				sOutStream.write(p.frame.getMessage());
			}
			catch (IOException e)
			{
				Log.e(TAG, "write failed", e);
			}
		}
		sTimer.postDelayed(TICK, Math.min(TICK_MS, p.timeout));
	}

	private static void endFrame(int what)
	{
		PendingFrame p = sInFlight;
		sInFlight = null;
		// Removing the pending TICK keeps an old tick from measuring the next frame, since all
		// frames share this one Runnable.
		sTimer.removeCallbacks(TICK);
		Log.i(TAG, "end " + p.frame + " " + what);
		Handler h = screenHandler();
		if (h != null)
			h.obtainMessage(what, p.frame.get_Frame().get_Id(), 0, p.frame).sendToTarget();
		sendNext();
	}

	//-------------------------------------------------------------------------------------------
	// link state and messages to the current screen

	private static Handler screenHandler()
	{
		ComInterface com = sCom;
		return (com != null) ? com.mHandler : null;
	}

	private static void post(int what, int arg1)
	{
		Handler h = screenHandler();
		if (h != null)
			h.obtainMessage(what, arg1, -1).sendToTarget();
	}

	private static void setState(Enum_BT_Status state)
	{
		Log.i(TAG, "state " + sState + " -> " + state);
		sState = state;
		post(Globals.MESSAGE_STATE_CHANGE, state.id);
	}

	private static void closeSocket()
	{
		if (sSocket == null)
			return;
		try
		{
			sSocket.close();
		}
		catch (IOException e)
		{
			Log.e(TAG, "close failed", e);
		}
		sSocket = null;
	}

	private static void linkDown(LinkThread link, String text)
	{
		synchronized (BluetoothSppClient.class)
		{
			// Only the current LinkThread may tear the link down. A replaced thread, or one
			// cleared by onDestroy, returns here without touching state or showing a toast.
			if (sLinkThread != link)
				return;
			sLinkThread = null;
			closeSocket();
			setState(Enum_BT_Status.STATE_NONE);
		}
		Handler h = screenHandler();
		if (h != null)
		{
			Message msg = h.obtainMessage(Globals.MESSAGE_TOAST);
			Bundle bundle = new Bundle();
			bundle.putString(Globals.TOAST, text);
			msg.setData(bundle);
			h.sendMessage(msg);
		}
	}

	// connects, then reads until the link is lost
	private static class LinkThread extends Thread
	{
		private final Context ctx;
		private final String address;

		LinkThread(Context ctx, String address)
		{
			super("BluetoothSppClient-" + address);
			this.ctx = ctx;
			this.address = address;
		}

		@Override
		public void run()
		{
			InputStream in;
			try
			{
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
				// The socket is published before connect, so closeSocket from onDestroy can close
				// it and end a blocking connect.
				synchronized (BluetoothSppClient.class)
				{
					if (sLinkThread != this)
						return;
					sSocket = socket;
				}
				// Discovery is cancelled before connecting because a running scan slows Bluetooth
				// connections.
				adapter.cancelDiscovery();
				socket.connect();
				synchronized (BluetoothSppClient.class)
				{
					if (sLinkThread != this)
						return;
					setState(Enum_BT_Status.STATE_CONNECTED);
					in = socket.getInputStream();
					sOutStream = socket.getOutputStream();
					setState(Enum_BT_Status.STATE_READING);
					post(Globals.BT_READING, 0);
				}
				// Frames queued while the link was connecting start once the main looper runs
				// SEND_NEXT.
				sTimer.post(SEND_NEXT);
			}
			catch (Exception e)
			{
				Log.i(TAG, "connection failed " + address + " " + e);
				linkDown(this, ctx.getString(R.string.err_bf_pass_not_detected));
				return;
			}

			byte[] buffer = new byte[1024];
			try
			{
				int n;
				// read returns -1 at end of stream, which ends the loop. Each chunk is copied
				// because the next read reuses buffer.
				while ((n = in.read(buffer)) >= 0)
				{
					ComInterface com = sCom;
					if (n > 0 && com != null)
						com.receive(Arrays.copyOf(buffer, n));
				}
			}
			catch (IOException e)
			{
				Log.i(TAG, "read failed " + e);
			}
			Log.i(TAG, "connection lost " + address);
			// Both end of stream and a read error reach linkDown, which sets STATE_NONE and sends
			// the disconnection toast text.
			linkDown(this, ctx.getString(R.string.err_bf_pass_deconnected));
		}
	}
}
