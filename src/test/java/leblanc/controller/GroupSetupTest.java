package leblanc.controller;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import leblanc.Maestrio.R;
import leblanc.entity.DecorConf;
import leblanc.entity.Globals;
import leblanc.entity.Group;
import leblanc.stubs.BfCommutStandIn;

import static leblanc.controller.SetupScreens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5, 15, 11 and 12: create a group, join modules to a saved group, add and take out modules. */
@RunWith(RobolectricTestRunner.class)
public class GroupSetupTest
{
	private SetupScreens s;

	@Before
	public void setUp()
	{
		s = new SetupScreens();
	}

	@After
	public void tearDown()
	{
		s.close();
	}

	@Test
	public void job5_createsAGroupSavesItsFileAndAssocierListsIt()
	{
		s.open(InstallationActivity.class, "MainActivity");
		s.click(R.id.button_creer);
		s.next(CreationGroupActivity.class);
		s.type(R.id.editname, "Jardin");
		s.type(R.id.editpwd, "4321");
		s.click(R.id.imgValider);
		s.next(ConfigurationgroupActivity.class);
		s.click(R.id.imgValider);
		s.next(InstallationActivity.class);

		// The creation screen leaves the new group in Globals.myGroup. Its file name is the id in
		// upper-case hex plus ".xml", so 0x1A2B gives "1A2B.xml".
		int id = Globals.myGroup.get_Id();
		File file = new File(s.app.getFilesDir(), Integer.toHexString(id).toUpperCase() + ".xml");
		assertTrue(id != 0 && file.exists());
		Group saved = Group.ReadGroup_from_Conf_File(file.getName(), s.screen);
		assertEquals(id, saved.get_Id());
		assertEquals("Jardin", saved.get_GroupName());
		assertEquals("4321", saved.get_GroupPwd());
		// A new group's schedule must equal a DecorConf(false), compared byte by byte through
		// ToArray.
		assertArrayEquals(new DecorConf(false).ToArray(), saved.get_DecorConf().ToArray());

		s.click(R.id.button_associer);
		ListView groups = s.next(AssocierdecorsActivity.class).findViewById(R.id.ListViewexp);
		assertEquals(1, groups.getAdapter().getCount());
		assertEquals("Jardin", ((TextView) groups.getAdapter().getView(0, null, groups).findViewById(R.id.textLine)).getText().toString());
		pump(() -> s.pass.receivedCount(0x80) > 0);
	}

	@Test
	public void job15_joinsTheTickedModulesToASavedGroup()
	{
		// 41 and 42 are free and 21 is already in another group. Only two rows are awaited below,
		// so a module of another group is not listed.
		s.pass.addModule(41);
		s.pass.addModule(42);
		s.pass.addModule(21, 0x3C4D, "Facade", "9999");
		s.saveJardin(s.open(InstallationActivity.class, "MainActivity"));
		s.click(R.id.button_associer);
		s.next(AssocierdecorsActivity.class);
		ListView modules = s.screen.findViewById(R.id.listView1);
		pump(() -> modules.getAdapter().getCount() == 2);
		idle(2000);
		// Both rows must show as ticked before the group is picked and validated.
		pump(() -> on(modules, 0) && on(modules, 1));

		((ListView) s.screen.findViewById(R.id.ListViewexp)).performItemClick(null, 0, 0);
		s.click(R.id.imgValider);
		s.next(PwdRequestActivity.class);
		// The password kept in the group's file is asked for; a wrong one is checked in
		// associerAsksAGroupATickedModuleAndTheFilesPassword.
		s.type(R.id.mypasswd, "4321");
		s.click(R.id.imgValider);
		s.next(AssocierdecorsActivity.class);
		ListView found = s.screen.findViewById(R.id.listView1);
		pump(() -> found.getAdapter().getCount() == 2);
		idle(2000);

		// Validating the second Associer screen joins the ticked modules and goes back to
		// Installation; module 21 must keep its own group.
		s.screen.findViewById(R.id.imgValider).performClick();
		assertEquals("InstallationActivity", s.leaves());
		s.assertInJardin(41);
		s.assertInJardin(42);
		assertEquals(0x3C4D, s.pass.module(21).groupId());

		// 41 and 42 now belong to Jardin, so only the new free module 44 is listed.
		s.pass.addModule(44);
		s.next(InstallationActivity.class);
		s.click(R.id.button_associer);
		ListView again = s.next(AssocierdecorsActivity.class).findViewById(R.id.listView1);
		pump(() -> again.getAdapter().getCount() == 1);
		idle(2000);
		pump(() -> on(again, 0));
		idle(0);
		// Ticking a module without validating must not move to another screen.
		assertNull(shadowOf(s.screen).getNextStartedActivity());
	}

	@Test
	public void job11_addsTheMarkedFreeModulesToTheGroup()
	{
		// 41 is already a member, so only the three free modules 51 to 53 fill the list.
		s.inJardin(41);
		s.pass.addModule(51);
		s.pass.addModule(52);
		s.pass.addModule(53);
		s.inJardinMenu();
		ListView free = s.open(AjouterdecorsActivity.class, "MenuGroupActivity").findViewById(R.id.listView2);
		pump(() -> free.getAdapter().getCount() == 3);
		idle(2000);
		// Rows 0 and 2 are 51 and 53: those two join and 52 stays with group 0.
		free.performItemClick(null, 0, 0);
		free.performItemClick(null, 2, 0);
		pump(() -> on(free, 0) && on(free, 2));

		s.screen.findViewById(R.id.imgValider).performClick();
		assertEquals("MenuGroupActivity", s.leaves());
		s.assertInJardin(51);
		s.assertInJardin(53);
		assertEquals(0, s.pass.module(52).groupId());
	}

	@Test
	public void addGoesOnWhenValidatedAgainAfterAUnitStoppedAnswering() throws InterruptedException
	{
		s.pass.addModule(51);
		s.pass.addModule(52);
		s.inJardinMenu();
		ListView free = s.open(AjouterdecorsActivity.class, "MenuGroupActivity").findViewById(R.id.listView2);
		pump(() -> free.getAdapter().getCount() == 2);
		idle(2000);
		free.performItemClick(null, 0, 0);
		free.performItemClick(null, 1, 0);
		pump(() -> on(free, 0) && on(free, 1));

		// 51 joins, then goes out of range before its schedule is written: no reply, the list drops it
		s.screen.findViewById(R.id.imgValider).performClick();
		// The app writes from its own thread, so the test waits in real time, up to 5000 sleeps of
		// 2 ms (about 10 s), for the first 0x86 frame before 51 leaves range.
		for (int t = 0; s.pass.receivedCount(0x86) == 0 && t < 5000; t++)
			Thread.sleep(2);
		s.pass.module(51).setInRange(false);
		pump(() -> free.getAdapter().getCount() == 1);
		idle(7000);
		// After the drop the list holds only 52, and the proximity label reads "1 / 1".
		assertEquals(1, free.getCount());
		assertEquals("1 / 1", ((TextView) s.screen.findViewById(R.id.textproxi)).getText().toString());

		s.pass.module(51).setInRange(true);
		// Validating again with 51 back in range still completes and leaves for the menu with 52
		// in Jardin.
		s.screen.findViewById(R.id.imgValider).performClick();
		assertEquals("MenuGroupActivity", s.leaves());
		s.assertInJardin(52);
	}

	@Test
	public void job12_takesTheMarkedModulesOutOfTheGroup()
	{
		// All three members are put in forced-off mode first, so the checks below can see the mode
		// go back to auto.
		s.inJardin(41).setMode(BfCommutStandIn.MODE_FORCED_OFF);
		s.inJardin(42).setMode(BfCommutStandIn.MODE_FORCED_OFF).setSwRev("V3.4.0");
		s.inJardin(43).setMode(BfCommutStandIn.MODE_FORCED_OFF);
		s.inJardinMenu();
		ListView members = s.open(EnleverdecorsActivity.class, "MenuGroupActivity").findViewById(R.id.listView2);
		s.linked();
		s.click(R.id.button_reload);
		pump(() -> members.getAdapter().getCount() == 3);
		// Lets 33 s of simulated time pass so the reloaded list has finished its exchanges before
		// rows are marked.
		idle(33000);
		members.performItemClick(null, 0, 0);
		members.performItemClick(null, 1, 0);
		pump(() -> on(members, 0) && on(members, 1));

		s.click(R.id.imgValider);
		// Taking modules out needs the confirmation dialog's positive button.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("MenuGroupActivity", s.leaves());
		// Each module taken out ends with group 0, an empty password and mode auto; unmarked 43
		// stays in Jardin.
		for (int id : new int[] {41, 42}) {
			assertEquals(0, s.pass.module(id).groupId());
			assertEquals("", s.pass.module(id).password());
			assertEquals(BfCommutStandIn.MODE_AUTO, s.pass.module(id).mode());
		}
		assertEquals(JARDIN, s.pass.module(43).groupId());

		ListView again = s.open(EnleverdecorsActivity.class, "MenuGroupActivity").findViewById(R.id.listView2);
		s.linked();
		again.performItemClick(null, 0, 0);
		pump(() -> on(again, 0));
		idle(0);
		// On the reopened screen, marking the remaining member alone must not leave the screen.
		assertNull(shadowOf(s.screen).getNextStartedActivity());
	}

	@Test
	public void addAndTakeOutRefuseToValidateWithNothingMarked()
	{
		s.inJardin(41).setMode(BfCommutStandIn.MODE_FORCED_OFF);
		s.pass.addModule(51);
		s.inJardinMenu();
		ListView free = s.open(AjouterdecorsActivity.class, "MenuGroupActivity").findViewById(R.id.listView2);
		pump(() -> free.getAdapter().getCount() == 1);
		idle(2000);
		// Nothing is marked, so validating must show err_no_bf_select and stay.
		s.click(R.id.imgValider);
		assertEquals(s.app.getString(R.string.err_no_bf_select), alert());
		assertNull(shadowOf(s.screen).getNextStartedActivity());

		ListView members = s.open(EnleverdecorsActivity.class, "MenuGroupActivity").findViewById(R.id.listView2);
		s.linked();
		s.click(R.id.button_reload);
		pump(() -> members.getAdapter().getCount() == 1);
		idle(33000);
		s.click(R.id.imgValider);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(s.app.getString(R.string.err_no_bf_select), alert());
		assertNull(shadowOf(s.screen).getNextStartedActivity());
		// Neither screen may send a single 0x86, 0x8A or 0x8C frame when nothing was marked.
		assertEquals(0, s.pass.receivedCount(0x86) + s.pass.receivedCount(0x8A) + s.pass.receivedCount(0x8C));
	}

	@Test
	public void creationRefusesAnEmptyOrTooLongNameAndAPasswordNotOf4Characters()
	{
		CreationGroupActivity c = s.open(CreationGroupActivity.class, "InstallationActivity");
		EditText name = c.findViewById(R.id.editname), pwd = c.findViewById(R.id.editpwd);
		// A name of only a space is refused, and the name field's hint then shows the 25-character
		// limit.
		s.type(R.id.editname, " ");
		s.type(R.id.editpwd, "4321");
		s.click(R.id.imgValider);
		assertEquals("Nom de groupe de maximum 25 caractères ", name.getHint().toString());
		// This name is 26 characters, one over the limit, so the field is emptied.
		s.type(R.id.editname, "Jardin de la maison du bas");
		s.click(R.id.imgValider);
		assertEquals("", name.getText().toString());
		s.type(R.id.editname, "Jardin");
		// A 3-character password is refused with err_pwd_lengh as hint, and the valid name is
		// kept.
		s.type(R.id.editpwd, "432");
		s.click(R.id.imgValider);
		assertEquals(s.app.getString(R.string.err_pwd_lengh), pwd.getHint().toString());
		assertEquals("Jardin", name.getText().toString());
		assertNull(shadowOf(c).getNextStartedActivity());
		// The refused attempts started no screen and made no group.
		assertNull(Globals.myGroup);

		c.onBackPressed();
		assertEquals("InstallationActivity", s.leaves());

		s.open(CreationGroupActivity.class, "InstallationActivity");
		// 25 characters, exactly the limit, is accepted.
		s.type(R.id.editname, "Jardin de la maison du ba");
		s.type(R.id.editpwd, "4321");
		s.click(R.id.imgValider);
		s.next(ConfigurationgroupActivity.class);
		assertEquals("Jardin de la maison du ba", Globals.myGroup.get_GroupName());
	}

	@Test
	public void associerAsksAGroupATickedModuleAndTheFilesPassword()
	{
		s.pass.addModule(41);
		s.saveJardin(s.open(InstallationActivity.class, "MainActivity"));
		s.click(R.id.button_associer);
		s.next(AssocierdecorsActivity.class);
		ListView modules = s.screen.findViewById(R.id.listView1);
		pump(() -> modules.getAdapter().getCount() == 1);
		idle(2000);
		pump(() -> on(modules, 0));
		s.click(R.id.imgValider);
		// A module ticked but no group picked gives err_no_bf_or_group_select.
		assertEquals(s.app.getString(R.string.err_no_bf_or_group_select), alert());

		((ListView) s.screen.findViewById(R.id.ListViewexp)).performItemClick(null, 0, 0);
		// Unticking the row leaves a group picked but no module, which gives the same error.
		modules.performItemClick(modules.getAdapter().getView(0, null, modules), 0, 0);
		pump(() -> !on(modules, 0));
		s.click(R.id.imgValider);
		assertEquals(s.app.getString(R.string.err_no_bf_or_group_select), alert());
		modules.performItemClick(modules.getAdapter().getView(0, null, modules), 0, 0);
		pump(() -> on(modules, 0));

		s.click(R.id.imgValider);
		s.next(PwdRequestActivity.class);
		// "1234" is not the file's password: err_bad_pwd is shown, no screen starts and 41 stays
		// free.
		s.type(R.id.mypasswd, "1234");
		s.click(R.id.imgValider);
		assertEquals(s.app.getString(R.string.err_bad_pwd), ((TextView) s.screen.findViewById(R.id.error_textView)).getText().toString());
		assertNull(shadowOf(s.screen).getNextStartedActivity());
		assertEquals(0, s.pass.module(41).groupId());
	}

	@Test
	public void associerDeletesASavedFileOnlyOnceConfirmed()
	{
		s.saveJardin(s.open(InstallationActivity.class, "MainActivity"));
		s.click(R.id.button_associer);
		ListView groups = s.next(AssocierdecorsActivity.class).findViewById(R.id.ListViewexp);
		groups.performItemClick(null, 0, 0);
		s.click(R.id.button_deletexmlfile);
		// The negative answer keeps both the row and the file.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, groups.getAdapter().getCount());
		assertEquals(1, s.app.fileList().length);
		s.click(R.id.button_deletexmlfile);
		// The second delete, once alert() has run, removes both the list row and the file.
		alert();
		assertEquals(0, groups.getAdapter().getCount());
		assertEquals(0, s.app.fileList().length);
		pump(() -> s.pass.receivedCount(0x80) > 0);
	}

	@Test
	public void associerPicksAGroupAfterDeletingTheLastRow()
	{
		InstallationActivity installation = s.open(InstallationActivity.class, "MainActivity");
		s.saveJardin(installation);
		// A second file, "Facade" with id 0x3C4D, is written from a copy of Jardin so the list has
		// two rows.
		Group facade = jardin();
		facade.set_Id(0x3C4D);
		facade.set_GroupName("Facade");
		Group.createConfXmlfile(facade, installation);
		s.click(R.id.button_associer);
		ListView groups = s.next(AssocierdecorsActivity.class).findViewById(R.id.ListViewexp);
		groups.performItemClick(null, 1, 0);
		s.click(R.id.button_deletexmlfile);
		alert();
		// After row 1 is deleted, picking row 0 must make the adapter's item 0 the current group.
		groups.performItemClick(null, 0, 0);
		assertEquals(groups.getAdapter().getItem(0), Globals.myGroup);
		pump(() -> s.pass.receivedCount(0x80) > 0);
	}
}
