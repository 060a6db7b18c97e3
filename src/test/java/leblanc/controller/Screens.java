package leblanc.controller;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import leblanc.entity.BfPass;
import leblanc.entity.Globals;
import leblanc.protocol.BluetoothSppClient;
import leblanc.stubs.BfPassStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the screens' tests share: the BF Pass stand-in, the bound service, the moves from screen to
 * screen that Pluglightools.changeview makes, and the wait for the stand-in's answers.
 */
class Screens
{
	final Application app = RuntimeEnvironment.getApplication();
	final BfPassStandIn pass;
	final ServiceController<BluetoothSppClient> service;
	Activity screen;

	Screens()
	{
		Globals.BfPassConnected = new BfPass();
		Globals.Sessionvar = false;
		Globals.myGroup = null;
		pass = BfPassStandIn.install(app, "Maestrio_Pass_01", "00:11:22:33:44:55");
		service = Robolectric.buildService(BluetoothSppClient.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothSppClient.class), service.get().onBind(null));
	}

	/** ends the link (the service's state is one per process) and the stand-in */
	void close()
	{
		service.destroy();
		pass.stop();
	}

	/** the screen the current one started, built from the Intent that changeview made */
	<T extends Activity> T next(Class<T> expected)
	{
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		screen = Robolectric.buildActivity(expected, intent).setup().get();
		idle(0);
		return expected.cast(screen);
	}

	void type(int id, String text)
	{
		((EditText) screen.findViewById(id)).setText(text);
	}

	void click(int id)
	{
		screen.findViewById(id).performClick();
		idle(0);
	}

	/** lets the stand-in's thread answer (real time) while the main looper runs, no clock move */
	static void pump(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("no answer in time");
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** moves the main looper's clock (frame timeouts) */
	static void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
