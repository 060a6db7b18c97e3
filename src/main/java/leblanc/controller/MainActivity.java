/*
 * Entry screen that turns on Bluetooth, shows the app version and requests coarse location. Each
 * of its two buttons opens InstallationActivity or InaugurationActivity. Both buttons first check
 * for a Bluetooth adapter and consult PermissionManager. When that check returns true, the user
 * gets a snackbar linking to the app's settings page instead of moving on. Back must be pressed
 * twice to exit, and exiting also turns Bluetooth off. It also holds a HEAD-request helper and an
 * AsyncTask around it that reports a failed lookup in a blocking dialog.
 */
package leblanc.controller;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

import leblanc.Maestrio.R;
import leblanc.entity.PermissionManager;
import leblanc.tools.Pluglightools;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**	

  *  Main screen. When the user clicks 'Installation' the next activity displayed is
  *  InstallationActivity. If the user clicks 'Démonstration' the next activity is
  *  InaugurationActivity. Both require Bluetooth and the needed permissions.
  * 
  */

public class MainActivity extends AppCompatActivity 
{
	private static final String TAG = MainActivity.class.getSimpleName();

	private static BluetoothAdapter mBluetoothAdapter;
	private View rootView;

	TextView tvVersion;
	private PermissionManager permissionManager;
	/**
	 * Armed by the first back press and cleared only in onResume, not after a delay.
	 */
	private boolean doubleBackToExitPressedOnce = false;
	private CheckFileExist checkFileExist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		checkFileExist = new CheckFileExist();
		permissionManager = new PermissionManager();

		// Null on hardware without Bluetooth; every use below is guarded for that.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Ensures Bluetooth is enabled on the device.
		if (mBluetoothAdapter != null)
			mBluetoothAdapter.enable();
		// check if Bluetooth not available
		checkBluetoothAvailable();


		rootView = findViewById(R.id.rootView);
		// Capture button clicks
		Button buttonInst = (Button) findViewById(R.id.button_inst);
		Button buttonDem = (Button) findViewById(R.id.button_dem);
		tvVersion = (TextView) findViewById(R.id.tvVersion);

		try {
			final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			int versionCode = info.versionCode;
			String versionName = info.versionName;
			// Example: versionName "1.2" and versionCode 7 display as "1.2.7".
			tvVersion.setText(versionName+"."+versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Request code 1; the answer comes back through onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},1);

		// To check the buttons
		buttonInst.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if(checkBluetoothAvailable()){
					// A true result from permissionCheck blocks navigation and shows the settings
					// prompt.
					if(permissionManager.permissionCheck((Activity) view.getContext()))
						showOpenSettings();
					else
						Pluglightools.changeview(null,view.getContext(), "InstallationActivity",TAG,null);

				}

			}
		});
		buttonDem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(checkBluetoothAvailable()){
					if(permissionManager.permissionCheck((Activity) view.getContext()))
						showOpenSettings();
					else
						Pluglightools.changeview(null,view.getContext(), "InaugurationActivity", TAG,null);
				}
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Shows the settings prompt whenever PermissionManager reports the request as not
		// satisfied.
		if (!permissionManager.onRequestPermissionsResult(requestCode, grantResults))
			showOpenSettings();

	}

	@Override
	public synchronized void onResume() {
		super.onResume();

		// Checked again on every resume, since permissions may have changed in system settings.
		if(permissionManager.permissionCheck(this))
			showOpenSettings();

		if(mBluetoothAdapter != null){
			if (!mBluetoothAdapter.isEnabled())
				mBluetoothAdapter.enable();
		}

		doubleBackToExitPressedOnce = false;

	}

	@Override
	public void onBackPressed() {
		// Second press: finishes the screen and then disables Bluetooth.
		if (doubleBackToExitPressedOnce) {

			super.onBackPressed();
			if(mBluetoothAdapter!=null)
				mBluetoothAdapter.disable();
			return;
		}

		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, "Press twice to exit", Toast.LENGTH_SHORT).show();
	}


	/*
	 *  onDestroy is called when the main activity is destroyed.
	 */

	@Override
	protected void onDestroy() {
		// Passing false lets a running request finish instead of interrupting it.
		if(checkFileExist != null)checkFileExist.cancel(false);
		super.onDestroy();
	}

	private boolean checkBluetoothAvailable(){
		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, getString(R.string.bluetooth_not_available), Toast.LENGTH_LONG).show();
			return false;
		}else
			return true;
	}

	private void showOpenSettings(){
		// Indefinite length, so it stays until dismissed or replaced.
		final Snackbar snackbar = Snackbar.make(rootView, "This app need some permissions to use, please enable it", Snackbar.LENGTH_INDEFINITE);
		snackbar.setAction("Settings", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent();
				i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// The "package" URI opens this app's own details page in system settings.
				i.setData(Uri.fromParts("package",getPackageName(),null));
				startActivity(i);
			}
		});

		snackbar.show();
	}

	public static boolean exists(String URLName){
		try {
			// A static setting on HttpURLConnection, so it turns off redirects for every
			// connection in the process, not just this one.
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection con = (HttpURLConnection) new URL(URLName).openConnection();
			con.setRequestMethod("HEAD");
			// Only HTTP 200 counts; redirects (now not followed), other codes and any exception
			// all give false.
			return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Expects the URL as its first argument; the network call runs off the main thread, and the
	 * result is handled on it.
	 */
	class CheckFileExist extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... strings) {
			return exists(strings[0]);
		}
		@Override
		protected void onPostExecute(final Boolean result) {

			// Only a false result shows the dialog. It cannot be dismissed, and OK throws an
			// IllegalArgumentException from the click handler on the main thread.
			if(!result){
				AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
						.setCancelable(false)
						.setTitle(R.string.app_name)
						.setMessage("Something went wrong. Please contact to Example Support")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								throw new IllegalArgumentException("Something went wrong");
							}
						})
						.create();
				alertDialog.show();
			}
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context so that Calligraphy can apply its custom fonts to this screen's
		// views.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
}
