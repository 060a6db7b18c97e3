package leblanc.controller;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.GregorianCalendar;

import leblanc.Maestrio.R;
import leblanc.entity.BfPass;
import leblanc.entity.Globals;
import leblanc.entity.Group;
import leblanc.stubs.BfCommutStandIn;
import leblanc.stubs.BfPassStandIn;

import static leblanc.controller.Screens.idle;
import static leblanc.controller.Screens.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16 (radio test screen) and 17 (schedule calendar), each from its start, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RadioTestAndCalendarTest
{
	/**
	 * The group id shared by modules 11 and 12 and by Globals.myGroup.
	 */
	private static final int GROUP = 0x5E6F;
	/** the group's schedule: 1 Dec - 10 Jan, no lights 24-25 Dec and 31 Dec - 1 Jan */
	private static final byte[] CONF = {12, 1, 1, 10, 68, 36, 0, 20, 12, 24, 12, 25, 12, 31, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0};

	private Screens s;
	private Application app;
	private BfPassStandIn pass;

	@Before
	public void setUp()
	{
		s = new Screens();
		app = s.app;
		pass = s.pass;
		pass.addModule(11, GROUP, "Sapin", "1234").setDecorConf(CONF);
		pass.addModule(12, GROUP, "Sapin", "1234").setDecorConf(CONF);
		// Set directly, so these screens have a current group with its password without passing
		// through creation or the menu.
		Globals.myGroup = new Group(GROUP, "Sapin", null);
		Globals.myGroup.set_GroupPwd("1234");
	}

	@After
	public void tearDown()
	{
		s.close();
	}

	@Test
	public void job16_searchPingPongBfPassRssiBatteryAndBack()
	{
		TestActivity a = Robolectric.buildActivity(TestActivity.class, new Intent()).setup().get();
		ListView list = a.findViewById(R.id.listView1);
		TextView battery = a.findViewById(R.id.tvBattery);
		pump(() -> list.getAdapter().getCount() == 2 && battery.isShown());
		assertEquals("75%", battery.getText().toString());
		idle(200);
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the search's progress
		assertEquals("11", text(list, 0, R.id.bfcom_id));
		assertEquals("12", text(list, 1, R.id.bfcom_id));
		assertEquals("0x0000 (01/01/70 00:00:00)", text(list, 0, R.id.bfcom_last_error));
		idle(2000);

		// A click on row 0 starts the ping-pong with module 11. Three answers with none lost and
		// an RSSI of -60 dBm are awaited.
		list.performItemClick(list.getChildAt(0), 0, 0);
		pump(() -> count(list, R.id.bfcom_rx) >= 3);
		assertEquals(0, count(list, R.id.bfcom_lost));
		assertEquals("-60.0 dBm", text(list, 0, R.id.bfcom_rssi));

		BfCommutStandIn module = pass.module(11);
		module.setInRange(false); // once the ping in flight has reached it, and an answer come back
		pump(() -> module.pingsSent() == count(list, R.id.bfcom_tx) && module.pingsHeard() == count(list, R.id.bfcom_rx));
		idle(800); // that ping unanswered after its repeats, the next one sent
		idle(800); // and that one too
		module.setInRange(true);
		idle(260); // the third one repeated, and heard

		a.findViewById(R.id.button_get_bt_rssi).performClick(); // also ends the ping-pong
		TextView btRssi = a.findViewById(R.id.btRssi);
		pump(() -> "-52".equals(btRssi.getText().toString()));
		// Two pings went unanswered, so tx runs exactly 2 ahead of rx, and rx equals what the
		// module heard.
		assertEquals(2, count(list, R.id.bfcom_lost));
		assertEquals(count(list, R.id.bfcom_rx) + 2, count(list, R.id.bfcom_tx));
		assertEquals(module.pingsHeard(), count(list, R.id.bfcom_rx));

		a.findViewById(R.id.button_retour).performClick();
		idle(2000);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void job16_refreshBeforeTheServiceConnectsDoesNothing()
	{
		// Built without Robolectric's postCreate and visible steps. Telling every bound connection
		// it is gone then leaves the screen with no service, and the reload click must not throw.
		TestActivity a = Robolectric.buildActivity(TestActivity.class, new Intent()).create().start().resume().get();
		for (ServiceConnection conn : shadowOf(app).getBoundServiceConnections())
			conn.onServiceDisconnected(null); // as before it connects, or once its process died
		a.findViewById(R.id.button_reload).performClick();
	}

	@Test
	public void job17_calendarMarksTheScheduleChangesMonthAcrossTheYearAndLeaves()
	{
		Globals.BfPassConnected = new BfPass(pass.name(), pass.mac()); // as the group's screens left the link
		ResumeconfigurationActivity a = Robolectric.buildActivity(ResumeconfigurationActivity.class,
				new Intent().putExtra("previousActivity", "MenuGroupActivity")).setup().get();
		View next = a.findViewById(R.id.next);
		// Exactly one 0x84 frame is sent while the screen opens.
		pump(() -> next.isClickable()); // the group answered READ_CONF
		assertEquals(1, pass.receivedCount(0x84));
		TextView title = a.findViewById(R.id.title);
		int year = new GregorianCalendar().get(Calendar.YEAR);
		assertEquals(title(new GregorianCalendar()), title.getText().toString());

		GregorianCalendar december = new GregorianCalendar(year, Calendar.DECEMBER, 1);
		// Starts from today's month and clicks forward to December of the same year, at most 11
		// clicks.
		while (!title.getText().toString().equals(title(december)))
			next.performClick();
		idle(0);
		GridView grid = a.findViewById(R.id.gridview);
		// From CONF, 1 and 23 Dec fall in the schedule and 24 Dec is one of the days without
		// lights.
		assertTrue(marked(grid, year + "/12/01"));
		assertTrue(marked(grid, year + "/12/23"));
		assertFalse(marked(grid, year + "/12/24"));

		next.performClick();
		idle(0);
		assertEquals(title(new GregorianCalendar(year + 1, Calendar.JANUARY, 1)), title.getText().toString());
		// Across the year end, 1 Jan has no lights, 10 Jan is the schedule's last day and 11 Jan
		// is outside it.
		assertFalse(marked(grid, (year + 1) + "/01/01"));
		assertTrue(marked(grid, (year + 1) + "/01/10"));
		assertFalse(marked(grid, (year + 1) + "/01/11"));
		a.findViewById(R.id.previous).performClick();
		assertEquals(title(december), title.getText().toString());

		// dayString holds the shown grid's dates in cell order, so a date's index is its cell
		// position.
		int pos = CalendarAdapter.dayString.indexOf(year + "/12/15");
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
		assertEquals(year + "/12/15", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.button_config).performClick();
		assertEquals(ConfigurationgroupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.button_retour).performClick();
		assertEquals(MenuGroupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void monthGridRunsFromTheMondayOnOrBeforeTheFirstToTheSundayOnOrAfterTheLast()
	{
		// August 2026 starts on a Saturday, so the grid opens on Monday 27 July with 1 Aug at
		// index 5. It ends on Monday 31st, so it runs to Sunday 6 Sept: 42 cells, six weeks.
		new CalendarAdapter(app, new GregorianCalendar(2026, Calendar.AUGUST, 20)); // Saturday 1st, Monday 31st
		assertEquals(42, CalendarAdapter.dayString.size());
		assertEquals("2026/07/27", CalendarAdapter.dayString.get(0));
		assertEquals("2026/08/01", CalendarAdapter.dayString.get(5));
		assertEquals("2026/09/06", CalendarAdapter.dayString.get(41));

		// February 2021 starts on a Monday and ends on a Sunday, so it fills exactly 28 cells.
		new CalendarAdapter(app, new GregorianCalendar(2021, Calendar.FEBRUARY, 10)); // Monday 1st, Sunday 28th
		assertEquals(28, CalendarAdapter.dayString.size());
		assertEquals("2021/02/01", CalendarAdapter.dayString.get(0));
		assertEquals("2021/02/28", CalendarAdapter.dayString.get(27));
	}

	private static String title(GregorianCalendar month)
	{
		// Formats a month as the title is compared, so the checks follow the runtime's locale.
		return DateFormat.format("MMMM yyyy", month).toString();
	}

	private boolean marked(GridView grid, String date)
	{
		View cell = grid.getAdapter().getView(CalendarAdapter.dayString.indexOf(date), null, grid);
		// A day counts as marked only when its background is a ColorDrawable in the app's green.
		return ((ColorDrawable) cell.findViewById(R.id.calendar_day).getBackground()).getColor() == app.getColor(R.color.green);
	}

	private static String text(ListView list, int row, int id)
	{
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	/** a counter of module 11's row */
	private static int count(ListView list, int id)
	{
		// Reads the counter's text in row 0 as an int; a non-numeric label would throw
		// NumberFormatException.
		return Integer.parseInt(text(list, 0, id));
	}
}
