package leblanc.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import leblanc.Maestrio.R;
import leblanc.entity.BfCommut;
import leblanc.entity.BfPass;
import leblanc.entity.Globals;
import leblanc.protocol.BluetoothSppClient;
import leblanc.stubs.BfPassStandIn;
import leblanc.tools.Pluglightools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 3 and 4: find the BF Pass, the link to it, Démonstration. */
@RunWith(RobolectricTestRunner.class)
public class BfPassJobsTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private BfPassStandIn pass;
	private ServiceController<BluetoothSppClient> service;

	@Before
	public void setUp()
	{
		Globals.BfPassConnected = new BfPass();
		pass = BfPassStandIn.install(app, "Maestrio_Pass_01", "00:11:22:33:44:01");
		pass.addModule(2, 0x5A17, "Jardin", "4321");
		pass.addModule(3, 0x5A17, "Jardin", "4321");
		pass.addModule(4);
		service = Robolectric.buildService(BluetoothSppClient.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothSppClient.class), service.get().onBind(null));
	}

	@After
	public void tearDown()
	{
		service.destroy();
		pass.stop();
	}

	private static void pump(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end)
				fail("not in time");
			Thread.yield();
		}
	}

	private static void idleFor(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private InaugurationActivity demonstration(List<String> states)
	{
		ActivityController<InaugurationActivity> c = Robolectric.buildActivity(InaugurationActivity.class).create();
		((TextView) c.get().findViewById(R.id.tvConnect)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int d) {}
			public void onTextChanged(CharSequence s, int a, int b, int d) {}
			public void afterTextChanged(Editable s) { states.add(s.toString()); }
		});
		c.start().postCreate(null).resume().visible();
		final TextView battery = c.get().findViewById(R.id.tvBattery);
		pump(() -> battery.getVisibility() == View.VISIBLE);
		return c.get();
	}

	/** DiscoveryActivity as the screen opened it; its scan runs at once against the stand-in */
	private Activity discover(Activity screen)
	{
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(0);
		Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(DiscoveryActivity.class.getName(), intent.getComponent().getClassName());
		Activity discovery = Robolectric.buildActivity(DiscoveryActivity.class, intent).setup().get();
		idleFor(0);
		return discovery;
	}

	@Test
	public void job2_findsTheOnlyBfPassInRangeAndTheScreenThenConnects()
	{
		ActivityController<InaugurationActivity> c = Robolectric.buildActivity(InaugurationActivity.class).setup();
		idleFor(0);
		Activity discovery = discover(c.get());
		assertEquals(Activity.RESULT_OK, shadowOf(discovery).getResultCode());
		assertEquals(pass.mac(), shadowOf(discovery).getResultIntent().getStringExtra(Globals.EXTRA_DEVICE_ADDRESS));
		assertEquals(pass.name(), shadowOf(discovery).getResultIntent().getStringExtra(Globals.EXTRA_DEVICE_NAME));
		assertEquals(pass.mac(), Globals.BfPassConnected.getAdress());

		c.pause().stop().restart().resume();
		TextView tvBattery = c.get().findViewById(R.id.tvBattery);
		pump(() -> tvBattery.getVisibility() == View.VISIBLE);
	}

	@Test
	public void job2_noneFoundGivesTheRetryAlertWhoseCancelCancelsTwoGiveTheChoice()
	{
		pass.setInRange(false);
		Activity first = Robolectric.buildActivity(InaugurationActivity.class).setup().get();
		idleFor(0);
		Activity discovery = discover(first);
		ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(discovery).getResultCode());
		assertTrue(discovery.isFinishing());

		pass.setInRange(true).inRange("Maestrio_Pass_02", "00:11:22:33:44:02");
		Activity second = Robolectric.buildActivity(InaugurationActivity.class).setup().get();
		idleFor(0);
		discovery = discover(second);
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(2, choice.getListView().getCount());
		shadowOf(choice).clickOnItem(1);
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(0);
		assertEquals(Activity.RESULT_OK, shadowOf(discovery).getResultCode());
		assertEquals("00:11:22:33:44:02", Globals.BfPassConnected.getAdress());
	}

	@Test
	public void job3_aPairedBfPassConnectsAndShowsItsBattery()
	{
		Pluglightools.setSessionPref(pass.name(), pass.mac(), app);
		List<String> states = new ArrayList<>();
		InaugurationActivity screen = demonstration(states);
		assertEquals(3, states.size());
		assertTrue(states.get(0), states.get(0).startsWith(app.getString(R.string.bluetooth_connecting).substring(0, 8)));
		assertEquals(String.format(app.getString(R.string.bluetooth_appaired_to), pass.name()), states.get(2));
		assertEquals("75%", ((TextView) screen.findViewById(R.id.tvBattery)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.img_battery).getVisibility());
	}

	@Test
	public void job4_demonstrationSwitchesEveryModuleOnThenOff()
	{
		Pluglightools.setSessionPref(pass.name(), pass.mac(), app);
		InaugurationActivity screen = demonstration(new ArrayList<String>());
		screen.findViewById(R.id.button_on).performClick();
		screen.findViewById(R.id.button_off).performClick();
		pump(() -> pass.module(4).mode() == BfCommut.MODE.FORCED_ON.get_Mode());
		for (leblanc.stubs.BfCommutStandIn m : pass.modules())
			assertEquals(BfCommut.MODE.FORCED_ON.get_Mode(), m.mode());
		idleFor(2000);
		pump(() -> pass.module(4).mode() == BfCommut.MODE.FORCED_OFF.get_Mode());
		for (leblanc.stubs.BfCommutStandIn m : pass.modules())
			assertEquals(BfCommut.MODE.FORCED_OFF.get_Mode(), m.mode());
	}
}
