/*
 * Test stand-in for the phone's Bluetooth radio during discovery. Not app code: it lives in the
 * test source root stubs/. Robolectric's BluetoothAdapter shadow starts no scan and sends no
 * broadcast; this shadow keeps all of its behaviour and, after startDiscovery(), lets the installed
 * BfPassStandIn play the radio: ACTION_FOUND for each BF Pass in range, then
 * ACTION_DISCOVERY_FINISHED (posted on the main looper). With no stand-in installed in this test,
 * nothing is in range: only ACTION_DISCOVERY_FINISHED. As on a phone, enable() is asynchronous (the
 * adapter is on, with ACTION_STATE_CHANGED, only on the main looper's next pass) and startDiscovery()
 * fails while the adapter is not on; setEnabled(), the tests' set-up, stays immediate.
 * Registered for every test by src/test/resources/robolectric.properties:
 *   shadows=leblanc.stubs.ShadowDiscoveringBluetoothAdapter
 */
package leblanc.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowDiscoveringBluetoothAdapter extends ShadowBluetoothAdapter
{
	@RealObject
	private BluetoothAdapter realAdapter;

	@Override
	public void setEnabled(boolean enabled)
	{
		setState(enabled ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
	}

	@Implementation
	@Override
	protected boolean enable()
	{
		setState(BluetoothAdapter.STATE_TURNING_ON);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run()
			{
				setState(BluetoothAdapter.STATE_ON);
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
						.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
			}
		});
		return true;
	}

	@Implementation
	@Override
	protected boolean startDiscovery()
	{
		if (!realAdapter.isEnabled())
			return false;
		boolean started = super.startDiscovery();
		BfPassStandIn dongle = BfPassStandIn.current();
		if (dongle != null && dongle.belongsTo(RuntimeEnvironment.getApplication()))
			dongle.playRadio();
		else
			BfPassStandIn.postDiscovery(RuntimeEnvironment.getApplication(), realAdapter,
					Collections.<BluetoothDevice>emptyList());
		return started;
	}
}
