/*
 * Robolectric tests that walk the group screens end to end through GroupScreens. In its pass,
 * modules 11 and 12 belong to Sapin and 21 to Facade, as the checks show. Each step pairs a screen
 * action with s.settle, given a frame code and a count that grows through the test, and with idle,
 * which lets time pass. The results are then read from module state, shown texts, dialogs and the
 * group's XML file. Each test builds a fresh GroupScreens and closes it afterwards.
 */
package leblanc.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import leblanc.Maestrio.R;
import leblanc.entity.Globals;
import leblanc.tools.CRC16Modbus;

import java.util.Arrays;

import static leblanc.controller.GroupScreens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The group jobs (6 to 10, 13, 14), each from its start, through the app's screens, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest
{
	private GroupScreens s;

	@Before
	public void setUp()
	{
		s = new GroupScreens();
	}

	@After
	public void tearDown()
	{
		s.close();
	}

	private String text(int id)
	{
		// Reads from whichever screen s holds at the moment, so it follows each s.next.
		return ((TextView) s.screen.findViewById(id)).getText().toString();
	}

	@Test
	public void job6_listsTheGroupsNearbyAndBlinksThePickedOne()
	{
		ListView list = s.openList().findViewById(R.id.listView1);
		// Two groups are listed, Sapin then Facade, although three modules are in range.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Sapin", ((TextView) row(list, 0).findViewById(R.id.groupname)).getText().toString());
		assertEquals("Facade", ((TextView) row(list, 1).findViewById(R.id.groupname)).getText().toString());

		// Validating with no group picked gives the err_no_group_select alert, which is dismissed
		// before a group is picked.
		s.click(R.id.imgValider);
		assertEquals(s.app.getString(R.string.err_no_group_select), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The first tap switches both Sapin relays on and leaves module 21's mode at 0. A second
		// tap 1 s later switches them off.
		list.performItemClick(null, 0, 0);
		s.settle(0x82, 1);
		assertTrue(s.pass.module(11).relay() && s.pass.module(12).relay());
		assertEquals(0, s.pass.module(21).mode());
		idle(1000);
		list.performItemClick(null, 0, 0);
		s.settle(0x82, 2);
		assertFalse(s.pass.module(11).relay() || s.pass.module(12).relay());
		idle(1000);

		s.click(R.id.imgValider);
		s.next(MenuGroupActivity.class);
		// Validating stores the picked group in Globals.myGroup and opens its menu, titled with
		// the group's name.
		assertEquals(SAPIN, Globals.myGroup.get_Id());
		assertEquals("Sapin", text(R.id.tvTitle));
	}

	@Test
	public void listPicksAGroupAfterAReloadFoundFewer()
	{
		ListView list = s.openList().findViewById(R.id.listView1);
		list.performItemClick(null, 1, 0);
		s.settle(0x82, 1);
		idle(1000);
		// After module 21 is removed and the list reloaded, one row is left, so index 0 must now
		// pick Sapin rather than the row order from before.
		s.pass.removeModule(21);
		s.click(R.id.button_reload);
		s.settle(0x80, 2);
		idle(2000);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		s.settle(0x82, 2);
		assertTrue(s.pass.module(11).relay() && s.pass.module(12).relay());
	}

	@Test
	public void aScreenBoundWhileTheLinkIsUpSaysItIsPaired()
	{
		s.openMenu();
		assertEquals(String.format(s.app.getString(R.string.bluetooth_appaired_to), s.pass.name()), text(R.id.tvConnect));
	}

	@Test
	public void everyBluetoothScreenOfADeviceWithoutBluetoothGoesBackToTheMainScreen()
	{
		s.openMenu();
		// With Bluetooth reported as unsupported, each of the four screens must finish during
		// create and open MainActivity.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		for (Class<? extends Activity> c : Arrays.asList(MarcheForceGroupActivity.class, TestActivity.class, DeleteGroupActivity.class,
				EnleverdecorsActivity.class)) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(c).create();
			assertTrue(c.getSimpleName(), screen.get().isFinishing());
			assertEquals(MainActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
			screen.destroy();
		}
	}

	@Test
	public void job7_gateRefusesShortAndWrongPasswordsAndGivesTheForgottenPasswordCodes()
	{
		s.openMenu();
		s.click(R.id.button_modif);
		s.next(PwdRequestActivity.class);
		assertEquals("Sapin", text(R.id.tvNameGroupe));

		// A 3-character password is refused with the err_pwd_lengh hint.
		s.type(R.id.mypasswd, "123");
		s.click(R.id.imgValider);
		assertEquals(s.app.getString(R.string.err_pwd_lengh), ((EditText) s.screen.findViewById(R.id.mypasswd)).getHint().toString());

		s.type(R.id.mypasswd, "4321");
		// The password 4321 is refused for Sapin: err_bad_pwd shows, no screen opens within 2 s,
		// and no group file is written.
		s.click(R.id.imgValider);
		s.settle(0x84, 1);
		assertEquals(s.app.getString(R.string.err_bad_pwd), text(R.id.error_textView));
		idle(2000);
		assertNull(shadowOf(s.screen).getNextStartedActivity());
		assertFalse(s.xml().exists());

		s.click(R.id.tvPwdforget);
		s.settle(0x90, 1);
		idle(33000);
		// A is the CRC-16/MODBUS of the MAC address string. B is the CRC of A's low byte, A's high
		// byte and the characters "1234". Both are shown as 4-digit uppercase hex at the end of
		// the dialog.
		int a = Integer.parseInt(CRC16Modbus.getCr16(Globals.PREFS_CFG_MAC_ADDR), 16);
		int b = CRC16Modbus.getCrc16(Arrays.asList((byte) a, (byte) (a >> 8), (byte) '1', (byte) '2', (byte) '3', (byte) '4'));
		String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(shown, shown.endsWith(String.format("-A : %04X\n-B : %04X", a, b)));
	}

	@Test
	public void job8_informationListsTheModulesAndTheirState()
	{
		s.openMenu();
		s.click(R.id.button_info);
		s.next(InformationGroupActivity.class);
		// The title gives the group's name and its module count.
		assertEquals("Sapin (2 " + s.app.getString(R.string.decor) + ")", text(R.id.tvTitle));
		// After the reload, mode 2 must show the light_on icon and mode 1 the out_off icon.
		s.pass.module(11).setMode(2);
		s.pass.module(12).setMode(1);
		s.click(R.id.button_reload);
		s.settle(0x80, 3);
		ListView list = s.screen.findViewById(R.id.listView1);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("11", ((TextView) row(list, 0).findViewById(R.id.groupid)).getText().toString());
		assertEquals(R.drawable.light_on, icon(row(list, 0)));
		assertEquals("12", ((TextView) row(list, 1).findViewById(R.id.groupid)).getText().toString());
		assertEquals(R.drawable.out_off, icon(row(list, 1)));
	}

	@Test
	public void job9_renamesTheGroupOnItsModulesAndInItsFile()
	{
		s.openMenu();
		s.unlock(R.id.button_modif, ModificationgroupActivity.class);
		EditText name = s.screen.findViewById(R.id.editname);
		assertEquals("Sapin", name.getText().toString());
		// The 26-character name is over the 25 limit and is not kept, so validating sends no 0x92
		// frame.
		name.setText("Un nom de groupe trop long");
		assertEquals("", name.getText().toString());
		s.click(R.id.imgValider);
		assertEquals(0, s.pass.receivedCount(0x92));

		name.setText("Sapin du parc");
		s.click(R.id.imgValider);
		// The rename reaches only the Sapin modules 11 and 12, and the saved file takes the new
		// name. The group list opened next shows it after its reload.
		s.settle(0x92, 1);
		idle(33000);
		assertEquals("Sapin du parc", s.pass.module(11).groupName());
		assertEquals("Sapin du parc", s.pass.module(12).groupName());
		assertEquals("Facade", s.pass.module(21).groupName());
		assertEquals("Sapin du parc", s.readXml().get_GroupName());
		ListView list = s.next(ListeGroupActivity.class).findViewById(R.id.listView1);
		s.settle(0x80, 3);
		assertEquals("Sapin du parc", ((TextView) row(list, 0).findViewById(R.id.groupname)).getText().toString());
	}

	@Test
	public void job10_checksTheScheduleSavesItAndWritesItToTheGroup()
	{
		byte[] stored = CONF.clone();
		stored[20] = 12; // exception 4: 20 Dec - 1 of month 13
		stored[21] = 20;
		stored[22] = 13;
		stored[23] = 1;
		s.pass.module(11).setDecorConf(stored);
		s.pass.module(12).setDecorConf(stored);
		s.openMenu();
		s.unlock(R.id.button_date, ConfigurationgroupActivity.class);
		// With these stored values validating gives err_date_empty. Clearing one range with
		// imgDel3 and picking only a start of 15 Dec then gives err_config, with only tvExEnd2
		// shown in red.
		assertEquals("20/12", text(R.id.tvExStart3));

		s.click(R.id.imgValider);
		assertEquals(s.app.getString(R.string.err_date_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		s.click(R.id.imgDel3);
		pickDate(R.id.tvExStart2, 15);
		s.click(R.id.imgValider);
		assertEquals(s.app.getString(R.string.err_config), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		int red = s.app.getColor(R.color.red);
		assertEquals(red, ((TextView) s.screen.findViewById(R.id.tvExEnd2)).getCurrentTextColor());
		assertFalse(red == ((TextView) s.screen.findViewById(R.id.tvExEnd)).getCurrentTextColor());

		// Picking 16 Dec as the end completes the range that was flagged.
		pickDate(R.id.tvExEnd2, 16);
		s.click(R.id.tvStarthour1);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		TimePicker picker = time.findViewById(s.app.getResources().getIdentifier("timePicker", "id", "android"));
		picker.setHour(1);
		picker.setMinute(2); // the spinner counts quarters
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		// The minute spinner value 2 counts as 2 quarters, or 30 minutes, so the field reads
		// 01h30.
		assertEquals("01h30", text(R.id.tvStarthour1));

		// Bytes 16 to 19 hold the new range as month and day pairs (12,15 and 12,16). Bytes 20 to
		// 23 are zero after the delete.
		byte[] expected = {12, 1, 1, 10, 68, 36, 6, 20, 12, 24, 12, 25, 12, 31, 1, 1, 12, 15, 12, 16, 0, 0, 0, 0};
		// Module 12 is out of range for the first write, so only module 11 gets it. Once 12 is
		// back in range, a second 0x8C frame after 33 s brings it the same bytes.
		s.pass.module(12).setInRange(false);
		s.click(R.id.imgValider);
		s.settle(0x8C, 1);
		assertEquals(6, s.readXml().get_DecorConf().tsOffStart);
		assertEquals(16, s.readXml().get_DecorConf().ncd3End_d);
		assertArrayEquals(expected, s.pass.module(11).decorConf());
		s.pass.module(12).setInRange(true);
		idle(33000);
		s.settle(0x8C, 2);
		idle(1000);
		assertArrayEquals(expected, s.pass.module(12).decorConf());
		s.next(MenuGroupActivity.class);
	}

	@Test
	public void job13_deleteResetsEveryModuleOfTheGroupAndDeletesItsFile()
	{
		s.pass.module(12).setSwRev("V3.4.0"); // knows no RESET_CONF: its schedule is written over, then it leaves
		s.openMenu();
		s.unlock(R.id.button_delete, DeleteGroupActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		s.settle(0x82, 3);
		idle(2000);
		ListView list = s.next(ListeGroupActivity.class).findViewById(R.id.listView1);
		s.settle(0x80, 3);
		assertEquals(1, list.getAdapter().getCount());
		// Each Sapin module ends with group 0, an empty password, mode 0 and the same reset
		// schedule, whether or not it knows RESET_CONF. Module 21 keeps its group.
		for (int id : new int[] {11, 12}) {
			assertEquals(0, s.pass.module(id).groupId());
			assertEquals("", s.pass.module(id).password());
			assertArrayEquals(new byte[] {2, 31, 2, 30, 0, 0, 0, 0, 2, 31, 2, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, s.pass.module(id).decorConf());
			assertEquals(0, s.pass.module(id).mode());
		}
		assertEquals(FACADE, s.pass.module(21).groupId());
		assertFalse(s.xml().exists());
	}

	@Test
	public void job14_forcesTheGroupOrOneModuleThenBackToAuto()
	{
		s.openMenu();
		s.unlock(R.id.button_march, MarcheForceGroupActivity.class);
		// Forcing the group switches both relays on and deactivating switches them off, while
		// module 21 keeps mode 0.
		s.click(R.id.btnActive);
		s.settle(0x82, 2);
		assertTrue(s.pass.module(11).relay() && s.pass.module(12).relay());
		idle(33000);
		s.click(R.id.btnDeactive);
		s.settle(0x82, 3);
		assertFalse(s.pass.module(11).relay() || s.pass.module(12).relay());
		idle(33000);
		assertEquals(0, s.pass.module(21).mode());

		ListView list = s.screen.findViewById(R.id.listView1);
		// Tapping row 1 forces module 12 alone, and its row icon becomes led_on.
		list.performItemClick(null, 1, 0);
		s.settle(0x82, 4);
		idle(2000);
		assertTrue(s.pass.module(12).relay());
		assertFalse(s.pass.module(11).relay());
		assertEquals(R.drawable.led_on, icon(row(list, 1)));

		// Leaving the screen and then the menu sends one more 0x82 frame, which returns both
		// modules to mode 0 before the list screen opens.
		s.back();
		s.next(MenuGroupActivity.class);
		s.back();
		s.settle(0x82, 5);
		idle(2000);
		assertEquals(0, s.pass.module(11).mode());
		assertEquals(0, s.pass.module(12).mode());
		s.next(ListeGroupActivity.class);
	}

	private void pickDate(int field, int day)
	{
		s.click(field);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 11 is December, because DatePicker months count from 0, so the field must then
		// read dd/12.
		date.updateDate(Globals.Year, 11, day);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(String.format("%02d/12", day), text(field));
	}

	private static int icon(View row)
	{
		// Returns the resource id the row's icon drawable was created from, read through its
		// Robolectric shadow.
		return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}
}
