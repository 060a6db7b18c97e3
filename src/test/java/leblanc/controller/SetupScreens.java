package leblanc.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import leblanc.entity.BfCommut;
import leblanc.entity.Globals;
import leblanc.entity.Group;
import leblanc.protocol.BluetoothSppClient;
import leblanc.stubs.BfCommutStandIn;
import leblanc.tools.Pluglightools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Set-up of the jobs that build groups: the BF Pass stand-in, the bound service, and the moves from
 * screen to screen that Pluglightools.changeview makes. Group files go to the app's files dir, which
 * Robolectric makes anew (a temporary directory) for every test.
 */
class SetupScreens extends Screens
{
	static final int JARDIN = 0x5A17;
	/** the default schedule (new Group()), in WRITE_CONF order */
	static final byte[] CONF = {12, 1, 1, 10, 68, 36, 0, 20, 12, 24, 12, 25, 12, 31, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0};

	/** group Jardin: password 4321, default schedule */
	static Group jardin()
	{
		Group g = new Group();
		g.set_Id(JARDIN);
		g.set_GroupName("Jardin");
		g.set_GroupPwd("4321");
		return g;
	}

	/** Jardin saved as a file, as Créer leaves it */
	Group saveJardin(Activity a)
	{
		Group g = jardin();
		Group.createConfXmlfile(g, a);
		return g;
	}

	/** a module in Jardin, as an earlier installation left it */
	BfCommutStandIn inJardin(int id)
	{
		return pass.addModule(id, JARDIN, "Jardin", "4321").setDecorConf(CONF);
	}

	/** waits for the link to the stand-in to come up */
	void linked()
	{
		pump(() -> service.get().getState() == BluetoothSppClient.Enum_BT_Status.STATE_READING);
		idle(0);
	}

	/** waits for the screen to leave, and tells where to */
	String leaves()
	{
		pump(() -> shadowOf(screen).peekNextStartedActivity() != null);
		String next = shadowOf(screen).peekNextStartedActivity().getComponent().getClassName();
		return next.substring(next.lastIndexOf('.') + 1);
	}

	/** Jardin opened from its menu: the BF Pass known (Voir saved it), the password given */
	void inJardinMenu()
	{
		Pluglightools.setSessionPref(pass.name(), pass.mac(), app);
		Globals.myGroup = jardin();
		Globals.Sessionvar = true;
	}

	/** the module carries Jardin's id, name, password and schedule (its CRC), in AUTO */
	void assertInJardin(int id)
	{
		BfCommutStandIn m = pass.module(id);
		assertEquals(JARDIN, m.groupId());
		assertEquals("Jardin", m.groupName());
		assertEquals("4321", m.password());
		assertEquals(jardin().get_Crc16ConfStr(), String.format("%04X", m.crc16()));
		assertEquals(BfCommutStandIn.MODE_AUTO, m.mode());
	}

	/** opens this screen anew (screens started before are forgotten) */
	<T extends Activity> T open(Class<T> cls, String previous)
	{
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		screen = Robolectric.buildActivity(cls, new Intent().putExtra("previousActivity", previous)).setup().get();
		idle(0);
		return cls.cast(screen);
	}

	/** the message of the alert shown last, then closes it with its positive button */
	static String alert()
	{
		String m = shadowOf(shown()).getMessage().toString();
		answer(AlertDialog.BUTTON_POSITIVE);
		return m;
	}

	/** clicks this button of the alert shown last */
	static void answer(int button)
	{
		shown().getButton(button).performClick();
		idle(0);
	}

	/** the alert shown last (a frame's progress dialog may have shown after it) */
	private static AlertDialog shown()
	{
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; ; i--)
			if (dialogs.get(i) instanceof AlertDialog && !(dialogs.get(i) instanceof ProgressDialog))
				return (AlertDialog) dialogs.get(i);
	}

	/** the screen has heard that the module in this row of its list is ON */
	static boolean on(ListView list, int row)
	{
		return ((BfCommut) list.getAdapter().getItem(row)).get_Relais() == BfCommut.OUT_STATUS.ON;
	}
}
