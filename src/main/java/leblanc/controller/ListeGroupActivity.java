/*
 * Lists the device groups discovered over Bluetooth and lets the user pick one and drive its
 * outputs by hand. onStart binds and starts BluetoothSppClient, and mConnection either hands the
 * running service this screen's ComInterface and broadcasts a search, or starts a new connection
 * first. Replies reach mHandler, which merges each responder into listGroup by group id and
 * refreshes the adapter. Row taps send forced on/off frames, the check icon moves on to
 * MenuGroupActivity, and back or navigation first broadcasts AUTO before returning. Most state is
 * static, so the static ServiceConnection can reach the views, dialog and context set up in
 * onCreate and onStart.
 */
package leblanc.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

import leblanc.Maestrio.R;
import leblanc.entity.BfCommut;
import leblanc.entity.Globals;
import leblanc.entity.Group;
import leblanc.protocol.BluetoothSppClient;
import leblanc.protocol.ComInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.Pluglightools;

public class ListeGroupActivity extends Activity
{
	/**
	 * Log tag, and also the caller name passed to Pluglightools.changeview.
	 */
	private static final String TAG = ListeGroupActivity.class.getSimpleName();
	private static final boolean D = false;
	/**
	 * Rebuilt in both onCreate and onStart around mHandler, then handed to the service in
	 * onServiceConnected so that replies reach this screen.
	 */
	private static ComInterface communicationInterface;
	private static ListView grouplist;
	private static GroupAdapter adapter;
	/**
	 * Backing list for adapter, so it must be changed in place (clear/add), never reassigned after
	 * the adapter is built.
	 */
	private static ArrayList<Group> listGroup;
	private static BluetoothAdapter mBluetoothAdapter;
	Set<BluetoothDevice> pairedDevices;

	private static TextView tvBattery,tvConnect;
	private static ImageView battery,imgValider;
	private static Button actualiser ;

	/**
	 * Set only through mConnection; it stays null until the bind completes, so the click handlers
	 * that call it assume the service is already bound.
	 */
	private static BluetoothSppClient mService = null;
	private Toolbar toolbar;
	private static ProgressDialog progress;
	/**
	 * Row last tapped; while it is non-null, leaving the screen first broadcasts AUTO.
	 */
	private static Group groupSelect;
	private static Context ctx;
	/**
	 * Index of the previously tapped row, -1 when none; a reload or onStart resets it because the
	 * list is emptied.
	 */
	private static int oldPosition = -1;
	/**
	 * Set when leaving was deferred behind an AUTO frame; MESSAGE_SENDED reads it to finish
	 * navigating to InstallationActivity.
	 */
	private static boolean mReturn = false;
	static boolean existBfCommut , existGroup;
	private static boolean mBound = false;
	private static final boolean Debug_Activity = false;

	// The Handler that gets information back from the BluetoothSppClient
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, so every case may touch the views and listGroup directly.
			switch (msg.what) {
				case Globals.MESSAGE_STATE_CHANGE: // connection state change
					Pluglightools.Message_State_Change(msg, tvConnect, ctx, progress);
					break;
				case Globals.MESSAGE_TOAST: // toast message
					mService.MessageToast_Received(mHandler,ctx,msg.getData().getString(Globals.TOAST));
					break;
				case Globals.MESSAGE_INTERPRET: // received frame
					FrameObject f = (FrameObject) msg.obj;
					// Only response frames are handled; anything else the service passes up is
					// ignored.
					if(f.isResponse)
					{
						// Wraps the reply's source and data so that both frame families below can
						// read group id, name and battery from it.
						BfCommut bfc = new BfCommut(f.source,f.get_ListDataInfo());
						switch (f.get_Frame())
						{
							// A status reply is merged exactly like a search reply, so the list
							// also picks up groups that answer a SET_OUT_STATUS.
							case FRAME_SET_OUT_STATUS:	/** Do the same things **/
							case FRAME_SEARCH:
								Group g = new Group(bfc.get_GroupId(),bfc.get_GroupName(),null);
								// Replies whose group id is the broadcast address are never
								// listed.
								if(bfc.get_GroupId() != Globals.AddrBraodCast)
								{
									//check if group is added
									boolean isAdd = false;
									int i;
									// Linear scan by group id; on a match the break leaves i at
									// that index. Example: ids [3, 5] and a reply for group 5 stop
									// with i = 1, and entry 1 is updated rather than duplicated.
									for(i=0;i<listGroup.size();i++)
									{
										if(listGroup.get(i).get_Id() == bfc.get_GroupId())isAdd = true;

										if(isAdd){break;}
									}
									//check if group is added in the array
									if(!isAdd)
									{
										g.get_ListBfCommut().add(bfc);
										listGroup.add(g);
									}
									else{
										// Known group: the responder is merged into that group's
										// switch list instead of a new row being added.
										listGroup.get(i).UpdateListBfCommut(bfc);
									}
									//set groupSelect
									if(groupSelect != null)
										if(bfc.get_Id() == groupSelect.get_Id())
											imgValider.setVisibility(View.INVISIBLE);

									// Redraws after each merge, so the rows grow as replies
									// arrive.
									adapter.notifyDataSetChanged();
								}
								break;
							// Either battery reply updates the battery icon and text.
							case FRAME_GET_BATT_INFO:
							case FRAME_INFO_BF_PASS:
								bfc.updateBatteryStatus(battery, tvBattery);
								break;
						}
					}

					break;
				case Globals.MESSAGE_SENDING: // reading in progress
					/** Show information about the reading state **/
					progress.setMessage(((FrameObject) msg.obj).getInfo(ctx));
					// Shows the dialog only on the first progress message of a send; later
					// messages just update its text and arg2 progress.
					if(!progress.isShowing()) progress.show();
					progress.setProgress(msg.arg2);

					break;
				case Globals.MESSAGE_SENDED: // reading done
					// After a completed send, the check icon is enabled. If the send was the AUTO
					// frame queued on leaving, navigation then continues.
					progress.cancel();
					//Move to the next view
					imgValider.setVisibility(View.VISIBLE);
					if(mReturn)
					{
						mReturn = false;
						Pluglightools.changeview(mHandler, ctx, "InstallationActivity", TAG, null);
					}
					break;
				case Globals.BT_READING: // reading error
					/** Send search information by braodcast **/
					progress.cancel();
					FrameObject f2send = new FrameObject(FrameObject.framesList.FRAME_SEARCH, Globals.AddrBraodCast,Globals.AddrBraodCast,null);
					mService.pushFrameToSend(f2send,Globals.TxTimeOut2s,false);
					Log.i(TAG,"2 Send Search Frame in Broadcast");

					break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listegroupe);
		// Static context later used by mConnection and mHandler; onStart sets it again.
		ctx = this;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Return to installation, switching the outputs back to automatic mode if a group was selected
				if(groupSelect != null)
				{
					// Puts every output back in AUTO before leaving; navigation waits for
					// MESSAGE_SENDED because mReturn is set.
					FrameObject f = new FrameObject(FrameObject.framesList.FRAME_SET_OUT_STATUS,Globals.AddrBraodCast,Globals.AddrBraodCast, BfCommut.MODE.AUTO.get_Mode());
					mService.pushFrameToSend(f,Globals.TxTimeOut2s,false);
					mReturn = true;
				}else {
					Pluglightools.changeview(mHandler, ctx, "InstallationActivity", TAG, null);
				}
			}
		});
		actualiser = (Button)findViewById(R.id.button_reload);
		battery = (ImageView)findViewById(R.id.img_battery);
		imgValider = (ImageView)findViewById(R.id.imgValider);
		tvBattery = (TextView)findViewById(R.id.tvBattery);
		tvConnect = (TextView)findViewById(R.id.tvConnect);
		// Initialize the build in Layout
		actualiser.setVisibility(View.VISIBLE);
		battery.setVisibility(View.INVISIBLE);
		imgValider.setVisibility(View.INVISIBLE);
		tvBattery .setVisibility(View.INVISIBLE);
		grouplist = (ListView)findViewById(R.id.listView1);
		// Recreated here, then adapter is built around this instance a few lines below.
		listGroup = new ArrayList<Group>();
		groupSelect = null;
		oldPosition = -1;
		existGroup = false;
		existBfCommut = false;
		// initialize the communication interface
		communicationInterface = new ComInterface(ctx,mHandler);
		// Create the progress view component
		progress = new android.app.ProgressDialog(this, AlertDialog.THEME_HOLO_DARK); 
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setIndeterminate(false);
		// Null hides the "x/y" counter text, so only the message and spinner show.
		progress.setProgressNumberFormat(null);
		// Adapter to mapping listevents and listview
		adapter  = new GroupAdapter(this, listGroup);
		// Reload button restarts the search
		actualiser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Desactivate the validation button
				listGroup.clear();
				oldPosition = -1;
				adapter.notifyDataSetChanged();
				imgValider.setVisibility(View.INVISIBLE);
				// Send search information by braodcast
				FrameObject f = new FrameObject(FrameObject.framesList.FRAME_SEARCH, Globals.AddrBraodCast,Globals.AddrBraodCast,null);        
				mService.pushFrameToSend(f,Globals.TxTimeOut2s,false);
			}
		});

		// Validation needs a selected row; otherwise an error dialog is shown and the screen
		// stays.
		imgValider.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				if(groupSelect == null){

					final AlertDialog.Builder builder = new AlertDialog.Builder(ctx, AlertDialog.THEME_HOLO_DARK);

					builder.setTitle(getString(R.string.error));
					builder.setMessage(getString(R.string.err_no_group_select))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
									// Close the dialog box and do nothing
									dialog.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}else{
					// Hands the chosen group to the next screen through the shared Globals.
					Globals.myGroup = groupSelect;
					Pluglightools.changeview(mHandler,ctx, "MenuGroupActivity", TAG,null);
				}
			}
		});
		/** Set on the listView the new adpater **/
		grouplist.setAdapter(adapter);
		grouplist.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{	
			@Override
			public void onItemClick( AdapterView<?> parent, View itemClicked, int position,long id) 
			{
				// Get the group
				groupSelect  = (Group) parent.getItemAtPosition(position);
				
				// Switching rows: broadcasts FORCED_OFF (with 0x80 set) first and clears the old
				// row's flags, so at most one group is left forced on.
				if(oldPosition!=-1 && oldPosition != position)
				{
					FrameObject f = new FrameObject(FrameObject.framesList.FRAME_SET_OUT_STATUS,Globals.AddrBraodCast,Globals.AddrBraodCast, (byte)((BfCommut.MODE.FORCED_OFF.get_Mode() | 0x80)));
					mService.pushFrameToSend(f,Globals.TxTimeOut1s,false);
					//Set old position at false
					listGroup.get(oldPosition).set_Selected(false);
					listGroup.get(oldPosition).set_Relais(false);
				}
				// Example: first tap on row 2 sets its relay on and sends FORCED_ON; tapping row 2
				// again flips it off and sends FORCED_OFF; tapping row 0 then turns off all
				// outputs, clears row 2 and sets row 0 on.
				if(oldPosition!=position)
				{
					listGroup.get(position).set_Relais(true);
				}
				else
				{
					listGroup.get(position).set_Relais(!(listGroup.get(position).get_Relais()));
				}
				/** New position set at True **/
				listGroup.get(position).set_Selected(true);
				oldPosition = position;
				// Addressed to the selected group's id alone, with the mode from its relay flag
				// ORed with 0x80.
				FrameObject f = new FrameObject(FrameObject.framesList.FRAME_SET_OUT_STATUS,Globals.AddrBraodCast,groupSelect.get_Id(), (byte)((groupSelect.get_Relais()?BfCommut.MODE.FORCED_ON.get_Mode():BfCommut.MODE.FORCED_OFF.get_Mode()) | 0x80));
				mService.pushFrameToSend(f,Globals.TxTimeOut1s,false);
				adapter.notifyDataSetChanged();

			}
		});	
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		// Send this activity as context
		ctx = this;
		/** Initialize the liste view selectable **/
		grouplist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Clears any group carried over from an earlier selection.
		Globals.myGroup = new Group();
		Globals.Sessionvar = false;

		// With exactly one paired device, its name and address are saved as the session
		// preference; with zero or several paired devices, nothing is saved.
		pairedDevices = mBluetoothAdapter.getBondedDevices();
		// If exactly one device is paired
		if (pairedDevices.size() == 1) 
		{
			// Loop through paired devices
			for (BluetoothDevice device : pairedDevices) 
			{
				// Store its name and address in the session preferences
				Pluglightools.setSessionPref(device.getName(),device.getAddress(),getApplicationContext());
			}
		}
		//Refresh the communication interface
		communicationInterface = new ComInterface(ctx,mHandler);

		// On lie le service à l'activité
		final Intent intentServer = new Intent(ctx, BluetoothSppClient.class);
		// Binding delivers onServiceConnected; startService keeps the service running after onStop
		// unbinds.
		bindService(intentServer, mConnection, Context.BIND_AUTO_CREATE);
		startService(intentServer);
		/** Clear the list and restart all the processing **/
		listGroup.clear();
		oldPosition = -1;

	}

	@Override
	public void onBackPressed() {
		// back change to Installation view
		if(groupSelect != null)
		{
			FrameObject f = new FrameObject(FrameObject.framesList.FRAME_SET_OUT_STATUS,Globals.AddrBraodCast,Globals.AddrBraodCast,BfCommut.MODE.AUTO.get_Mode());
			mService.pushFrameToSend(f,Globals.TxTimeOut2s,false);
			mReturn = true;
		}else {
			Pluglightools.changeview(mHandler, ctx, "InstallationActivity", TAG, null);

		}
	}


	/**
	 * Static, so it reaches the screen only through the static fields; onCreate and onStart must
	 * have run before the bind completes.
	 */
	private static ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// We've bound to LocalService, cast the IBinder and get LocalService instance

			BluetoothSppClient.BluetoothSppClientBinder binder = (BluetoothSppClient.BluetoothSppClientBinder) service;
			mService = binder.getService();

			// The first branch reuses the bound service for the address in Globals.BfPassConnected
			// and redirects its messages to this screen's interface.
			if(mService != null && !Globals.BfPassConnected.getAdress().equalsIgnoreCase("00:00:00:00:00:00"))
			{
				BluetoothSppClient.Enum_BT_Status stateService = binder.getStateService();
				binder.setService(communicationInterface, Globals.BfPassConnected.getAdress());
				// If the service is not yet in STATE_READING, it shows "connecting" and starts it;
				// the search is then left to later messages such as BT_READING.
				if(stateService != BluetoothSppClient.Enum_BT_Status.STATE_READING)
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
					// Already reading: the connection is live, so the dialog is cancelled and a
					// broadcast search is sent at once.
					binder.setStateService(stateService);
					progress.cancel();
					//Send search frame in broadcast
					FrameObject  f = new FrameObject(FrameObject.framesList.FRAME_SEARCH, Globals.AddrBraodCast,Globals.AddrBraodCast,null);
					mService.pushFrameToSend(f,Globals.TxTimeOut2s,false);
					Log.i(TAG,"1 Send Search Frame in Broadcast");
				}
			}else{
				// so set the service now
				if(!progress.isShowing())
				{
					progress.setMessage(ctx.getString(R.string.bluetooth_connecting));
					progress.show();
				}
				// Otherwise a BluetoothSppClient is built directly around this interface and
				// started, without going through the binder.
				mService = new BluetoothSppClient(ctx, communicationInterface);
				mService.start();
			}

			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mService = null;
			mBound = false;
		}
	};
	@Override
	protected void onStop() {
		super.onStop();
		// Unbinds only if a connection was recorded, so onStop is harmless when the bind never
		// completed.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled connect-device request sends the user back to MainActivity; other
		// results are ignored.
		if (requestCode == Globals.REQUEST_CONNECT_DEVICE && resultCode == Activity.RESULT_CANCELED)
			Pluglightools.changeview(mHandler, ctx, "MainActivity", TAG, null);
	}
}
