package leblanc.protocol;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import leblanc.entity.BfPass;
import leblanc.entity.Globals;
import leblanc.stubs.BfPassStandIn;
import leblanc.tools.Pluglightools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules of the link (job 3): one frame at a time, repeats, 23 / 24, responses, damaged frames. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSppClientTest
{
	private static final byte SEARCH = FrameObject.framesList.FRAME_SEARCH.get_Id();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Message> messages = new ArrayList<>();
	private BfPassStandIn pass;
	private BluetoothSppClient client;

	@Before
	public void connect()
	{
		Globals.BfPassConnected = new BfPass();
		pass = BfPassStandIn.install(app, "Maestrio_Pass_07", "00:11:22:33:44:07");
		pass.addModule(2);
		pass.addModule(3);
		Pluglightools.setSessionPref(pass.name(), pass.mac(), app);
		Handler screen = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg)
			{
				// A copy is kept because the looper recycles a message once it has been handled.
				Message copy = Message.obtain(msg);
				messages.add(copy);
				if (msg.what == 7)
					client.checkResponseReceived((FrameObject) msg.obj);
			}
		};
		client = new BluetoothSppClient(app, new ComInterface(app, screen));
		client.start();
		// No test starts until the first message 21 has come.
		waitFor(21, 1);
	}

	@After
	public void disconnect()
	{
		Robolectric.buildService(BluetoothSppClient.class).create().destroy();
		pass.stop();
	}

	private int count(int what)
	{
		int n = 0;
		for (Message m : messages)
			if (m.what == what)
				n++;
		return n;
	}

	/** runs the main looper, without moving its clock, until n messages `what` have come */
	private void waitFor(int what, int n)
	{
		waitUntil(() -> count(what) >= n, "no message " + what);
	}

	private void waitUntil(BooleanSupplier done, String failure)
	{
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end)
				fail(failure);
			Thread.yield();
		}
	}

	private void idleFor(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private FrameObject search(int dest)
	{
		return new FrameObject(FrameObject.framesList.FRAME_SEARCH, dest, Globals.AddrBraodCast, null);
	}

	@Test
	public void aSilentModuleGetsTheFrameNbTxRepeatTimesThenOne24()
	{
		// No module 0x77 exists, so nothing answers this frame.
		FrameObject frame = search(0x77);
		client.pushFrameToSend(frame, 1000, true);
		// Ten steps of 1000 ms let the 1000 ms timeouts of the repeats fire one after another.
		for (int i = 0; i < 10; i++)
			idleFor(1000);
		// the stand-in reads the sends on its own thread, in real time
		waitUntil(() -> pass.receivedCount(SEARCH) >= Globals.Nb_Tx_Repeat, "sends not read");
		assertEquals(Globals.Nb_Tx_Repeat, pass.receivedCount(SEARCH));
		assertEquals(1, count(24));
		assertEquals(0, count(23));
		Message m = messages.get(messages.size() - 1);
		assertEquals(24, m.what);
		assertTrue(m.obj == frame);
	}

	@Test
	public void aBroadcastEndsWith23AfterItsTimeoutWithEveryAnswerBeforeIt()
	{
		client.pushFrameToSend(search(0), 2000, false);
		// Both modules answer the broadcast (dest 0), yet the frame ends only when its 2000 ms run
		// out: there is no 23 at 1900 ms, one at 2100 ms, and its arg1 is the frame id.
		waitFor(7, 2);
		idleFor(1900);
		assertEquals(0, count(23));
		idleFor(200);
		assertEquals(1, count(23));
		assertEquals(0, count(24));
		assertEquals(23, messages.get(messages.size() - 1).what);
		assertEquals((int) SEARCH, messages.get(messages.size() - 1).arg1);
		assertTrue(count(22) > 0);
	}

	@Test
	public void framesGoOneAtATimeAndTheAnswerEndsOnlyItsOwnFrame()
	{
		FrameObject first = search(2);
		client.pushFrameToSend(first, 2000, true);
		client.pushFrameToSend(search(3), 2000, true);
		waitFor(23, 1);
		assertTrue(messages.stream().filter(m -> m.what == 23).findFirst().get().obj == first);
		waitFor(23, 2);
		assertEquals(2, pass.receivedCount(SEARCH));
		idleFor(10000);
		assertEquals(2, count(23));
		assertEquals(0, count(24));

		// a response of another type, or from another module, leaves the frame in flight
		FrameObject toSilent = search(0x77);
		client.pushFrameToSend(toSilent, 2000, true);
		// A SEARCH answer from module 2 and a READ_CONF answer from 0x77 each fail to match either
		// the source or the type, so no 23 follows.
		client.checkResponseReceived(new FrameObject(FrameObject.framesList.FRAME_SEARCH, true, 0, (byte) 0, 2, 0, 0, null, null));
		client.checkResponseReceived(new FrameObject(FrameObject.framesList.FRAME_READ_CONF, true, 0, (byte) 0, 0x77, 0, 0, null, null));
		idleFor(100);
		assertEquals(2, count(23));
		client.checkResponseReceived(new FrameObject(FrameObject.framesList.FRAME_SEARCH, true, 0, (byte) 0, 0x77, 0, 0, null, null));
		// The matching answer ends the frame through the looper rather than at once, so the 23
		// comes only after idling.
		assertEquals(2, count(23));
		idleFor(100);
		assertEquals(3, count(23));
		idleFor(10000);
		assertEquals(3, count(23));
		assertEquals(0, count(24));
	}

	@Test
	public void receiveDropsAFrameWithABadChecksumOrLength()
	{
		ComInterface com = new ComInterface(app, new Handler(Looper.getMainLooper()));
		byte[] good = search(2).getMessage();
		assertNotNull(com.receive(good));

		byte[] badSum = good.clone();
		// Raising the last byte spoils the checksum.
		badSum[badSum.length - 1]++;
		assertNull(com.receive(badSum));

		byte[] badLength = good.clone();
		// A DLC of 0x80 disagrees with the frame's real length.
		badLength[FrameObject.frameFieldsOffset.FIELD_DLC.offset] = (byte) 0x80;
		assertNull(com.receive(badLength));
		// After the two dropped frames, the next good frame must still be parsed.
		FrameObject next = com.receive(search(3).getMessage());
		assertEquals(3, next.dest);
	}

	@Test
	public void aReceivedFrameCarriesOnlyItsOwnData()
	{
		ComInterface com = new ComInterface(app, new Handler(Looper.getMainLooper()));
		FrameObject frame = search(2);
		// search(2) carries null args, so the parsed frame must report no data either.
		assertEquals(frame.args, com.receive(frame.getMessage()).args);
	}

	@Test
	public void setupChatHandsBackItsClientWhichSendsTheBatteryRequest()
	{
		BluetoothSppClient started = Pluglightools.setupChat(new ComInterface(app, new Handler(Looper.getMainLooper())), app, null, null);
		started.pushFrameToSend(new FrameObject(FrameObject.framesList.FRAME_GET_BATT_INFO, 0, 0, null), 1000, false);
		waitUntil(() -> pass.receivedCount(FrameObject.framesList.FRAME_GET_BATT_INFO.get_Id()) == 1, "no battery request");
	}
}
