package leblanc.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;

import leblanc.Maestrio.R;
import leblanc.entity.Group;
import leblanc.protocol.BluetoothSppClient;
import leblanc.stubs.BfPassStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The group jobs' set-up: the BF Pass stand-in with group "Sapin" (modules 11 and 12, password 1234),
 * group "Facade" (module 21) and a free module 31; the bound service; moves from screen to screen as
 * Pluglightools.changeview makes them.
 */
class GroupScreens extends Screens
{
	static final int SAPIN = 0x1A2B, FACADE = 0x3C4D;
	/** 1 Dec - 10 Jan, on 17h00 - 09h00, off 00h00 - 05h00, no lights 24-25 Dec and 31 Dec - 1 Jan */
	static final byte[] CONF = {12, 1, 1, 10, 68, 36, 0, 20, 12, 24, 12, 25, 12, 31, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0};

	GroupScreens()
	{
		pass.addModule(11, SAPIN, "Sapin", "1234").setDecorConf(CONF);
		pass.addModule(12, SAPIN, "Sapin", "1234").setDecorConf(CONF);
		pass.addModule(21, FACADE, "Facade", "9999").setDecorConf(CONF);
		pass.addModule(31);
	}

	/** Installation > Voir: the group list, once the modules nearby have answered the search */
	ListeGroupActivity openList()
	{
		screen = Robolectric.buildActivity(ListeGroupActivity.class, new Intent().putExtra("previousActivity", "InstallationActivity")).setup().get();
		settle(0x80, 1);
		idle(2000);
		return (ListeGroupActivity) screen;
	}

	/** picks Sapin in the list and validates: its menu, once the group's modules have answered */
	MenuGroupActivity openMenu()
	{
		ListView list = openList().findViewById(R.id.listView1);
		list.performItemClick(null, 0, 0);
		settle(0x82, 1);
		idle(1000);
		click(R.id.imgValider);
		next(MenuGroupActivity.class);
		settle(0x80, 2);
		idle(33000);
		return (MenuGroupActivity) screen;
	}

	/** a gated entry of the menu: the right password saves the group's file and opens the screen */
	<T extends Activity> T unlock(int menuButton, Class<T> target)
	{
		screen.findViewById(menuButton).performClick();
		next(PwdRequestActivity.class);
		type(R.id.mypasswd, "1234");
		click(R.id.imgValider);
		pump(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertTrue(xml().exists());
		return next(target);
	}

	/** the group's file, in the app's files directory (Robolectric's temporary one for each test) */
	File xml()
	{
		return new File(app.getFilesDir(), Integer.toHexString(SAPIN).toUpperCase() + ".xml");
	}

	/** the toolbar's navigation (back) button */
	void back()
	{
		ViewGroup toolbar = screen.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (toolbar.getChildAt(i) instanceof ImageButton)
				toolbar.getChildAt(i).performClick();
		idle(0);
	}

	/** once the stand-in has had count frames with this id, lets the app read and handle all the answers */
	void settle(int frameId, int count)
	{
		pump(() -> pass.receivedCount(frameId) >= count);
		pump(() -> {
			try {
				if (pass.device().createRfcommSocketToServiceRecord(BfPassStandIn.SPP_UUID).getInputStream().available() > 0)
					return false;
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			// the app's reader is back waiting on the empty link: what it read is posted
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().equals("BluetoothSppClient-" + pass.mac()) && t.isAlive() && t.getState() != Thread.State.TIMED_WAITING)
					return false;
			return true;
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	Group readXml()
	{
		return Group.ReadGroup_from_Conf_File(xml().getName(), screen);
	}

	static View row(ListView list, int i)
	{
		return list.getAdapter().getView(i, null, list);
	}
}
