/*
 * Shows the devices of the current group, Globals.myGroup, and refreshes them over the Bluetooth
 * serial link. onCreate builds the views and a ComInterface around the static mHandler; onStart
 * binds and starts BluetoothSppClient, and mConnection configures or starts the link. The refresh
 * button sends FRAME_SEARCH to the group, each response is merged into the group and the title
 * count, list and battery views follow. When the search frame has been sent, checkConf runs. Back
 * is disabled, so the toolbar arrow is the exit.
 */
package leblanc.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

import leblanc.LeblancApp;
import leblanc.Maestrio.R;
import leblanc.entity.BfCommut;
import leblanc.entity.Globals;
import leblanc.protocol.BluetoothSppClient;
import leblanc.protocol.ComInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.Pluglightools;

public class InformationGroupActivity  extends Activity {

	private final static String TAG = "InformationGroupActivity";

	private static final boolean Debug_Activity = false;
	private static final boolean D = false;

	private static TextView proxi;
	private static Button actualiser;
	private static ListView listofbfcom_ingroup;
	private static InformationAdapter adapter;
	private static BluetoothAdapter mBluetoothAdapter;
	private static BluetoothSppClient mService;
	private static ImageView battery;
	private static TextView tvBattery;
	private static TextView tvConnect;
	private static TextView tvTitle;
	private static boolean mBound;
	private static ActionBar actionBar;
	private static android.app.ProgressDialog progress;
	private static ComInterface communicationInterface;
	private static Context ctx;

	private Toolbar toolbar;

	Set<BluetoothDevice> pairedDevices;

	/**
	 * Static and shared by all instances, it uses only static fields; ctx must be set before it
	 * runs, which onStart does before binding.
	 */
	private static ServiceConnection mConnection = new ServiceConnection() {

		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {

			// Because we have bound to an explicit service that is
			// running in our own process, we can cast its binder interface
			// directly and work with the service.
			BluetoothSppClient.BluetoothSppClientBinder binder = (BluetoothSppClient.BluetoothSppClientBinder)iservice;
			mService = binder.getService();

			// With a bound service and a stored address other than the compared literal, the
			// service gets this screen's interface and is started unless already reading;
			// otherwise a new client is built on ctx and started.
			if(mService != null && !Globals.BfPassConnected.getAdress().equalsIgnoreCase("00:00:00:00:00:00"))
			{
				BluetoothSppClient.Enum_BT_Status status = binder.getStateService();

				binder.setService(communicationInterface, Globals.BfPassConnected.getAdress());

				if(status != BluetoothSppClient.Enum_BT_Status.STATE_READING)
				{
					if(!progress.isShowing())
					{
						progress.setMessage(ctx.getString(R.string.bluetooth_connecting));
						progress.show();
					}

					mService.start();
				}

				else
				{
					// Already reading: the state is written back to the binder and the dialog
					// closed without a restart.
					binder.setStateService(status);
					progress.cancel();
				}
			}

			else
			{
				if(!progress.isShowing())
				{
					progress.setMessage(ctx.getString(R.string.bluetooth_connecting));
					progress.show();
				}

				mService = new BluetoothSppClient(ctx, communicationInterface);
				mService.start();
			}

			mBound = true;

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;
			mBound = false;
		}
	};
	
	@SuppressLint("HandlerLeak") 
	public static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

                case Globals.MESSAGE_STATE_CHANGE: // connection state change
                    Pluglightools.Message_State_Change(msg, tvConnect, ctx, progress);
				break;
				case Globals.MESSAGE_TOAST: // toast message
					mService.MessageToast_Received(mHandler, ctx, msg.getData().getString(Globals.TOAST));
				break;
				case Globals.MESSAGE_INTERPRET: // retour d'une trame d'information
					FrameObject CurrentFrame = (FrameObject)msg.obj;
					
					if(CurrentFrame.isResponse){
					
		   				// The response's source and data become a BfCommut that UpdateListBfCommut
		   				// merges into the group.
		   				BfCommut newBfCommut = new BfCommut(CurrentFrame.source, CurrentFrame.get_ListDataInfo());

		   				Globals.myGroup.UpdateListBfCommut(newBfCommut);

		   				// Shows the group name and device count, e.g. three devices give "<name>
		   				// (3 <decor text>)"; counted after the merge, so a new device raises it.
		   				tvTitle.setText(Globals.myGroup.get_GroupName() + " (" + String.valueOf(Globals.myGroup.get_ListBfCommut().size())  + " " + LeblancApp.getContext().getResources().getString(R.string.decor)+")");

		   				// The adapter was built on the group's list, so this redraws the rows.
		   				adapter.notifyDataSetChanged();

						switch(CurrentFrame.get_Frame()){
                            case FRAME_INFO_BF_PASS:
                            case FRAME_GET_BATT_INFO:
								// Both frame kinds refresh the battery views from the newest
								// response.
								newBfCommut.updateBatteryStatus(battery, tvBattery);
								break;
						}
		   				
		   			}
					break;
                case Globals.MESSAGE_SENDING: // progress bar displayed during installation
                    // msg.obj must be the FrameObject being sent; arg2 moves the horizontal bar.
                    progress.setMessage(((FrameObject) msg.obj).getInfo(ctx));

                    if (!progress.isShowing())
                        progress.show();

                    progress.setProgress(msg.arg2);
                    break;
                case Globals.BT_READING:

                    progress.cancel();
                    break;
                case Globals.MESSAGE_SENDED: // process finished

                    progress.cancel();

					// arg1 is the id of the frame whose sending finished; only the end of a search
					// runs checkConf.
					if(msg.arg1 == FrameObject.framesList.FRAME_SEARCH.get_Id())
						Globals.myGroup.checkConf(ctx,mHandler);


				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_information);

		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Check if the phone supports Bluetooth
		if(mBluetoothAdapter == null) {
			//Device does not support Bluetooth
			Toast.makeText(this, getString(R.string.bluetooth_not_available),
					Toast.LENGTH_LONG).show();
			Pluglightools.changeview(mHandler, this, "MainActivity", TAG, null);
			return;
		}

		//check if bluetooth is enable
		if(!mBluetoothAdapter.isEnabled()){
			//Silently enable bluetooth
			mBluetoothAdapter.enable();


		}
			
		//Init. de la GUI
		actualiser = (Button)findViewById(R.id.button_reload);
		battery =(ImageView)findViewById(R.id.img_battery);

		tvConnect = (TextView)findViewById(R.id.tvConnect);
		tvBattery = (TextView)findViewById(R.id.tvBattery);
		// The reload button is shown here because it starts the group search.
		actualiser.setVisibility(View.VISIBLE);
		battery.setVisibility(View.INVISIBLE);
		tvBattery.setVisibility(View.INVISIBLE);	

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(Globals.myGroup.get_GroupName() + " (" + String.valueOf(Globals.myGroup.get_ListBfCommut().size())  + " " + getResources().getString(R.string.decor)+")");

		
		proxi = (TextView)findViewById(R.id.textproxi);

		ctx = this;
		
		// Wraps the static handler so the service's messages reach it; onStart rebuilds it.
		communicationInterface = new ComInterface(ctx, mHandler); // Generator Message

		adapter = new InformationAdapter(this , Globals.myGroup.get_ListBfCommut());

		progress = new android.app.ProgressDialog(this, android.app.ProgressDialog.THEME_HOLO_DARK);
		progress.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
		progress.setIndeterminate(false);
		// A null format hides the number text under the horizontal bar, leaving the bar and
		// message.
		progress.setProgressNumberFormat(null);

		//actualisation de la trame
		actualiser.setOnClickListener(new View.OnClickListener () {			
			@Override
			public void onClick(View arg0) {
				// Ignored until the service connection has set mService.
				if (mService == null) return;
				// FRAME_SEARCH from the broadcast address to the group id, with no payload and the
				// long timeout.
				FrameObject toSend = new FrameObject(FrameObject.framesList.FRAME_SEARCH, Globals.AddrBraodCast,  Globals.myGroup.get_Id(), null);
				mService.pushFrameToSend(toSend, Globals.TxTimeOutLong, false);
			}
		});
		
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toolbar arrow goes back to the group menu, the only exit since back is
				// disabled.
				Pluglightools.changeview(mHandler,ctx,"MenuGroupActivity",TAG,null);
			}
		});

		//Afichae de la liste
		listofbfcom_ingroup=(ListView)findViewById(R.id.listView1);
		listofbfcom_ingroup.setAdapter(adapter);
		// The adapter also disables rows, so the list is display only.
		listofbfcom_ingroup.setClickable(false);
		listofbfcom_ingroup.setOnItemClickListener(null) ;

	}

	@Override
	protected void onStart() {
		super.onStart();

		ctx = this;

		communicationInterface = new ComInterface(ctx, mHandler); //Create a new handler for mHandler

		// Bind to LocalService
		Intent intent= new Intent(ctx, BluetoothSppClient.class);
		// mBound records whether binding was accepted; startService keeps the service running
		// after onStop unbinds.
		mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        startService(intent);

		// Refreshed on every start, since the group's device count can change while away.
		tvTitle.setText(Globals.myGroup.get_GroupName() + " (" + String.valueOf(Globals.myGroup.get_ListBfCommut().size()) + " " + getResources().getString(R.string.decor) + ")");
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Unbind from service
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu, so no items appear.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled device-connection request leads back to the main screen.
		if(requestCode == Globals.REQUEST_CONNECT_DEVICE){
			if(resultCode == RESULT_CANCELED){
				//ACTIVE BLUETOOTH ACTIVITY CANCEL
				Pluglightools.changeview(mHandler, ctx, "MainActivity", TAG, null);
			}
		}
	}

	@Override
	public void onBackPressed() {
		//LOCKED TO FORCE THE USE OF THE MENU BACK BTN
		return;
	}
}
