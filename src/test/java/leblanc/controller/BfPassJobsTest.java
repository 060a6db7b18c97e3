/*
 * Robolectric tests that drive InaugurationActivity and DiscoveryActivity against the BF Pass held
 * by Screens. setUp gives that pass two modules of group 0x5A17 "Jardin" with password 4321, plus
 * one free module. The tests cover discovery with one, none or two passes in range, with Bluetooth
 * off and with a scan already running. They also cover the connection and battery shown after a
 * saved pairing, and the demonstration buttons switching every module on then off. idle and pump
 * from Screens let queued work run between steps, and tearDown closes Screens after each test.
 */
package leblanc.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import leblanc.Maestrio.R;
import leblanc.entity.BfCommut;
import leblanc.entity.Globals;
import leblanc.stubs.BfPassStandIn;
import leblanc.tools.Pluglightools;

import static leblanc.controller.Screens.idle;
import static leblanc.controller.Screens.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 3 and 4: find the BF Pass, the link to it, Démonstration. */
@RunWith(RobolectricTestRunner.class)
public class BfPassJobsTest
{
	private Screens s;
	private BfPassStandIn pass;

	@Before
	public void setUp()
	{
		s = new Screens();
		pass = s.pass;
		pass.addModule(2, 0x5A17, "Jardin", "4321");
		pass.addModule(3, 0x5A17, "Jardin", "4321");
		pass.addModule(4);
	}

	@After
	public void tearDown()
	{
		s.close();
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
		idle(0);
		Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(DiscoveryActivity.class.getName(), intent.getComponent().getClassName());
		Activity discovery = Robolectric.buildActivity(DiscoveryActivity.class, intent).setup().get();
		idle(0);
		return discovery;
	}

	@Test
	public void job2_findsTheOnlyBfPassInRangeAndTheScreenThenConnects()
	{
		ActivityController<InaugurationActivity> c = Robolectric.buildActivity(InaugurationActivity.class).setup();
		idle(0);
		Activity discovery = discover(c.get());
		// The discovery screen returns the pass's address and name as extras, and also sets
		// Globals.BfPassConnected.
		assertEquals(Activity.RESULT_OK, shadowOf(discovery).getResultCode());
		assertEquals(pass.mac(), shadowOf(discovery).getResultIntent().getStringExtra(Globals.EXTRA_DEVICE_ADDRESS));
		assertEquals(pass.name(), shadowOf(discovery).getResultIntent().getStringExtra(Globals.EXTRA_DEVICE_NAME));
		assertEquals(pass.mac(), Globals.BfPassConnected.getAdress());

		// After this lifecycle cycle the screen is expected to connect, which shows as tvBattery
		// becoming visible.
		c.pause().stop().restart().resume();
		TextView tvBattery = c.get().findViewById(R.id.tvBattery);
		pump(() -> tvBattery.getVisibility() == View.VISIBLE);
	}

	@Test
	public void job2_noneFoundGivesTheRetryAlertWhoseCancelCancelsTwoGiveTheChoice()
	{
		pass.setInRange(false);
		Activity first = Robolectric.buildActivity(InaugurationActivity.class).setup().get();
		idle(0);
		Activity discovery = discover(first);
		// Cancelling the no-pass dialog of the discovery screen finishes it with RESULT_CANCELED.
		ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(discovery).getResultCode());
		assertTrue(discovery.isFinishing());

		// With a second pass in range, the discovery screen offers a choice list of both. Item 1
		// is the added pass, and its address ends up in Globals.
		pass.setInRange(true).inRange("Maestrio_Pass_02", "00:11:22:33:44:02");
		Activity second = Robolectric.buildActivity(InaugurationActivity.class).setup().get();
		idle(0);
		discovery = discover(second);
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(2, choice.getListView().getCount());
		shadowOf(choice).clickOnItem(1);
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(Activity.RESULT_OK, shadowOf(discovery).getResultCode());
		assertEquals("00:11:22:33:44:02", Globals.BfPassConnected.getAdress());
	}

	@Test
	public void job2_findsTheBfPassWithBluetoothOffOrAScanAlreadyRunning()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With Bluetooth disabled in the shadow adapter, discovery must still finish with
		// RESULT_OK. The second case repeats this with a scan already running.
		shadowOf(adapter).setEnabled(false);
		ActivityController<DiscoveryActivity> c = Robolectric.buildActivity(DiscoveryActivity.class).setup();
		idle(0);
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		c.destroy();

		adapter.startDiscovery(); // a scan already under way as the screen opens
		Activity discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
		idle(0);
		assertEquals(Activity.RESULT_OK, shadowOf(discovery).getResultCode());
	}

	@Test
	public void job3_aPairedBfPassConnectsAndShowsItsBattery()
	{
		Pluglightools.setSessionPref(pass.name(), pass.mac(), s.app);
		List<String> states = new ArrayList<>();
		InaugurationActivity screen = demonstration(states);
		// tvConnect takes exactly three texts. The first starts with the first 8 characters of the
		// connecting string, the middle one is not checked, and the last names the paired pass.
		assertEquals(3, states.size());
		assertTrue(states.get(0), states.get(0).startsWith(s.app.getString(R.string.bluetooth_connecting).substring(0, 8)));
		assertEquals(String.format(s.app.getString(R.string.bluetooth_appaired_to), pass.name()), states.get(2));
		assertEquals("75%", ((TextView) screen.findViewById(R.id.tvBattery)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.img_battery).getVisibility());
	}

	@Test
	public void job4_demonstrationSwitchesEveryModuleOnThenOff()
	{
		Pluglightools.setSessionPref(pass.name(), pass.mac(), s.app);
		InaugurationActivity screen = demonstration(new ArrayList<String>());
		// Both buttons are pressed at once. The checks require every module to be forced on first,
		// and the off state only after a further 2 s of idle.
		screen.findViewById(R.id.button_on).performClick();
		screen.findViewById(R.id.button_off).performClick();
		pump(() -> pass.module(4).mode() == BfCommut.MODE.FORCED_ON.get_Mode());
		for (leblanc.stubs.BfCommutStandIn m : pass.modules())
			assertEquals(BfCommut.MODE.FORCED_ON.get_Mode(), m.mode());
		idle(2000);
		pump(() -> pass.module(4).mode() == BfCommut.MODE.FORCED_OFF.get_Mode());
		for (leblanc.stubs.BfCommutStandIn m : pass.modules())
			assertEquals(BfCommut.MODE.FORCED_OFF.get_Mode(), m.mode());
	}
}
