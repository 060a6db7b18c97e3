/*
 * Runs a radio link test screen. It binds to the Bluetooth SPP client service, broadcasts a search
 * frame, and lists each BfCommut whose reply comes back, keeping per-device counts of ping-pong
 * frames sent, received and lost. Button and row clicks push frames into mService. Every reply and
 * status event comes back through the static mHandler, which updates listBfCommut and tells the
 * shared TestAdapter to redraw. Selecting a row starts a chain in which each ended or unanswered
 * request sends the next ping-pong to that device, until the selection is cleared or leaving is
 * requested. Views, service and list are static fields read by the handler, so onCreate must have
 * filled them before any message arrives.
 */
package leblanc.controller;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import leblanc.Maestrio.R;
import leblanc.entity.BfCommut;
import leblanc.entity.Globals;
import leblanc.protocol.BluetoothSppClient;
import leblanc.protocol.ComInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.BfCommutIdComp;
import leblanc.tools.Pluglightools;

public class TestActivity extends Activity {

    private final static String TAG = TestActivity.class.getSimpleName();
    private final static boolean D = true;

	static private BluetoothAdapter mBluetoothAdapter;
	Set<BluetoothDevice> pairedDevices;
	private static Context ctx;
	private static BluetoothSppClient mService;
    private static ComInterface communicationInterface;
    private static android.app.ProgressDialog progress;
    private static ActionBar actionBar;
	private static boolean mBound;
	/**
	 * Set when the user asks to leave while a request is running; the MESSAGE_SENDED /
	 * MESSAGE_RX_NOT_RECEIVED case performs the deferred exit and resets it.
	 */
	private static boolean mReturn;
    /**
     * Target of the ping-pong chain; while non-null, every ended request sends another ping-pong
     * to it, so setting it to null stops the chain.
     */
    private static BfCommut bfCommutSelect;
	private static TestAdapter adapter;
    private static Button actualiser;
    private static Button retour;
    private static TextView proxi;
    private static ListView listofbfcom;
    /**
     * Same list object handed to TestAdapter, so changes made here show once notifyDataSetChanged
     * is called.
     */
    private static ArrayList<BfCommut> listBfCommut;
    /**
     * Passed to pushFrameToSend in the same position as Globals.TxTimeOut2s for each ping-pong
     * frame.
     */
    private static Long TempsInterTrame = Long.valueOf(250);
    private final static boolean Debug_Activity = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without a Bluetooth adapter the screen returns to MainActivity and stops setup here, so
		// none of the views or listeners below are set.
		if (mBluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.bluetooth_not_available), Toast.LENGTH_LONG).show();
            Pluglightools.changeview(mHandler, this, "MainActivity", TAG, null);
            return;
		}
		
		if(!mBluetoothAdapter.isEnabled()) {
			// enable() is requested without asking the user and returns before the radio is
			// actually on.
			mBluetoothAdapter.enable();
		}

        retour = (Button)findViewById (R.id.button_retour);
        actualiser = (Button)findViewById (R.id.button_reload);
        get_bt_rssi = (Button) findViewById(R.id.button_get_bt_rssi);
        tvBattery = (TextView) findViewById(R.id.tvBattery);
        battery  = (ImageView) findViewById(R.id.img_battery);

        actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        proxi = (TextView) findViewById(R.id.textproxi);
        btRssi = (TextView) findViewById(R.id.btRssi);

        // Battery widgets start hidden; only battery-info and BfPass-info frames pass them to
        // updateBatteryStatus.
        battery.setVisibility(View.INVISIBLE);
        tvBattery.setVisibility(View.INVISIBLE);

        listBfCommut = new ArrayList<BfCommut>();
		ctx = this;
        // The interface carries mHandler, which is how service events reach this screen; onStart
        // builds a fresh one before binding.
        communicationInterface = new ComInterface(ctx, mHandler);
        progress = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        // A null number format hides the "n/max" text; the progress value itself is used as a
        // 0..100 figure by the return button.
        progress.setProgressNumberFormat(null);
        adapter = new TestAdapter(this, listBfCommut);

        actualiser.setOnClickListener (new View.OnClickListener () {

            public void onClick (View v) {
                // Clicks before the service connection completes are ignored, since mService is
                // still null.
                if (mService == null) return;
                Log.i(TAG, "Actualiser");
                listBfCommut.clear();
                adapter.notifyDataSetChanged();
                proxi.setText(String.valueOf(listBfCommut.size()));
                // Search is broadcast on both address fields; each answer arrives as a
                // FRAME_SEARCH response and is added to the emptied list.
                FrameObject frame = new FrameObject(FrameObject.framesList.FRAME_SEARCH, Globals.AddrBraodCast, Globals.AddrBraodCast,null);
                mService.pushFrameToSend(frame, Globals.TxTimeOut2s, false);
                // Clearing the selection stops the ping-pong chain at the next end-of-request
                // message.
                bfCommutSelect= null;
            }
        });
        retour.setOnClickListener (new View.OnClickListener () {

            public void onClick (View v) {
                Log.i(TAG, "retour vers page acceuil");
                // Leave at once when no request is running, otherwise wait for its end
                if((progress.getProgress()== 0) || (progress.getProgress()== 100)) {
                    Pluglightools.changeview(mHandler, ctx, "MainActivity", TAG, null);
                }
                else{
                    mReturn =true;
                }
            }
        });
        get_bt_rssi.setOnClickListener (new View.OnClickListener () {
            public void onClick (View v) {
                Log.i(TAG, "retour vers page acceuil");
                // Clearing the selection stops the chain; the answer is shown in btRssi by the
                // FRAME_AR7678_CMD case.
                bfCommutSelect= null;

				FrameObject frame = new FrameObject(FrameObject.framesList.FRAME_AR7678_CMD, Globals.AddrBraodCast, Globals.AddrBraodCast,null);
				mService.pushFrameToSend(frame, Globals.TxTimeOut2s, false);
            }
        });


        listofbfcom = (ListView) findViewById(R.id.listView1);
        listofbfcom.setAdapter(adapter);


        listofbfcom.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {

                // getChildAt counts only the visible rows
                View v = arg0.getChildAt(position - arg0.getFirstVisiblePosition());

                // The item is the same object held in listBfCommut, so its id matches the list
                // entry found below.
                bfCommutSelect = (BfCommut) arg0.getItemAtPosition(position);

                v.setBackgroundColor(ctx.getResources().getColor(R.color.mauve));

                if(bfCommutSelect != null) {
					// First frame of the chain; the following ones are sent from the handler when
					// each request ends.
					FrameObject frame = new FrameObject(FrameObject.framesList.FRAME_TEST_RF_PING_PONG, bfCommutSelect.get_Id(),
                            Globals.AddrBraodCast, null);
                    mService.pushFrameToSend(frame, TempsInterTrame, true);

                    // The sent count grows at send time, before any reply. For example, an entry
                    // at Tot 5, Rx 3 becomes Tot 6 here, and its reply then gives Rx 4, Lost 2.
                    for (Iterator<BfCommut> it =		listBfCommut.iterator(); it.hasNext(); ) {
                        BfCommut Commut = it.next();
                                if (Commut.get_Id() == bfCommutSelect.get_Id()) {
                                    Commut._NbFrameTot++;
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                    }
                }

                Log.i(TAG,"BfCommut Select "+bfCommutSelect.get_Id()+" Relais "+bfCommutSelect.get_Relais());
            }
        });

    }


    private static ImageView battery;
    private static TextView tvBattery;
    private static Button get_bt_rssi;
    private static TextView btRssi;


    @Override
    protected void onStart() {
	    super.onStart();

		ctx = this;

        // Globals.myGroup must already be set by an earlier screen.
        actionBar.setTitle(getString(R.string.title_activity_test)+ " " + Globals.myGroup.get_GroupName());

        pairedDevices = mBluetoothAdapter.getBondedDevices();

        // With exactly one paired device, its name and address are stored as the session
        // preference; with none or several, nothing is stored.
        if(pairedDevices.size()==1){
            for(BluetoothDevice device : pairedDevices){
                Pluglightools.setSessionPref(device.getName(), device.getAddress(),getApplicationContext());
            }
        }
        communicationInterface= new ComInterface(ctx, mHandler);
        Intent intent = new Intent(ctx, BluetoothSppClient.class);
        // Binding gives the activity the binder; starting it too keeps the service running after
        // onStop unbinds.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        startService(intent);
        // Entries from an earlier visit are dropped; the list is refilled from the search that
        // follows connection.
        listBfCommut.clear();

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
        // The guard prevents a second unbind, which Android rejects with an exception.
        if(mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Static, so the same connection object is used for bind and unbind across instances.
     */
    private static ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            BluetoothSppClient.BluetoothSppClientBinder binder = (BluetoothSppClient.BluetoothSppClientBinder) service;
            mService = binder.getService();
            // The binder's service is reused only when a connected device address is recorded that
            // differs from the compared value; otherwise a new client is built directly below.
            if (mService != null && (!Globals.BfPassConnected.getAdress().equalsIgnoreCase("00:00:00:00:00:00"))) {
                BluetoothSppClient.Enum_BT_Status state = binder.getStateService();
                binder.setService(communicationInterface, Globals.BfPassConnected.getAdress());
                // If the link is already reading, the state is kept and the dialog dropped;
                // otherwise the dialog is shown and the client started to connect.
                if (state != BluetoothSppClient.Enum_BT_Status.STATE_READING) {
                    if (!progress.isShowing()) {
                        progress.setMessage(ctx.getString(R.string.bluetooth_connecting));
                        progress.show();
                    }
                    mService.start();
                } else {
                    binder.setStateService(state);
                    progress.cancel();
                }
            } else {
                if (!progress.isShowing()) {
                    progress.setMessage(ctx.getString(R.string.bluetooth_connecting));
                    progress.show();
                }
                // In this branch the client comes from its constructor instead of the binder;
                // mBound is set true in both branches.
                mService = new BluetoothSppClient(ctx, communicationInterface);
                mService.start();
            }
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service connection is lost unexpectedly; clearing
            // mService makes the refresh button ignore clicks.
            mService = null;
            mBound = false;
        }
    };

    // The Handler that gets information back from the Bluetooth service
    public static Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case Globals.MESSAGE_STATE_CHANGE: // connection state change
                    Pluglightools.Message_State_Change(msg,actionBar,ctx,progress);
                    break;

                case Globals.MESSAGE_INTERPRET: // frame received

                    FrameObject frameRecu = (FrameObject) msg.obj;

					 if (frameRecu.isResponse) {

						 // The service is told a response arrived before the frame is handled
						 // here.
						 mService.checkResponseReceived(frameRecu);
                         // Each response builds a new BfCommut that replaces any existing entry
                         // with the same id, so the row shows the latest reported values.
                         BfCommut	CmdTest		= new BfCommut(frameRecu.source, frameRecu.get_ListDataInfo());

						switch (frameRecu.get_Frame())
						{
                            case FRAME_TEST_RF_PING_PONG:
                            case FRAME_SET_OUT_STATUS:
						    case FRAME_SEARCH:
						    case FRAME_READ_CONF:
                                Boolean found =false;
                                for (Iterator<BfCommut> it =		listBfCommut.iterator(); it.hasNext(); ) {
                                    BfCommut Commut = it.next();
                                    // found is reassigned on each pass and stays true only when
                                    // the loop breaks on a matching id.
                                    found=(Commut.get_Id() == CmdTest.get_Id());
                                    if (!found) continue;
                                    // Only ping-pong and set-out replies carry the counters
                                    // forward; search and read-conf replies keep the new object's
                                    // own counters. Example: Tot 5, Rx 3 before gives Rx 4, Tot 5,
                                    // Lost 1.
                                    if ((frameRecu.get_Frame()==FrameObject.framesList.FRAME_SET_OUT_STATUS )||(frameRecu.get_Frame()==FrameObject.framesList.FRAME_TEST_RF_PING_PONG )) {
                                        CmdTest._NbFrameRx	 = Commut._NbFrameRx + 1;
                                        CmdTest._NbFrameTot	 = Commut._NbFrameTot	;
                                        CmdTest._NbFrameLost = CmdTest._NbFrameTot - CmdTest._NbFrameRx;
                                    }
                                    // Replacing in place keeps the id order, since the id is
                                    // unchanged.
                                    listBfCommut.set(listBfCommut.indexOf(Commut), CmdTest);
                                    break;
								 }

                                if(!found) {
                                    // A device seen for the first time starts at 0 sent, 0
                                    // received, 0 lost.
                                    CmdTest. _NbFrameRx =0;
                                    CmdTest._NbFrameTot=0;
                                    CmdTest._NbFrameLost = CmdTest._NbFrameTot - CmdTest._NbFrameRx;
                                    listBfCommut.add(CmdTest);
                                    // Sorting by BfCommutIdComp keeps rows in id order; a single
                                    // entry needs no sort.
                                    if (1 < listBfCommut.size()) {
                                        Collections.sort(listBfCommut, new BfCommutIdComp());
                                    }
                                }

                                proxi.setText(String.valueOf(listBfCommut.size()));
								adapter.notifyDataSetChanged();
						    break;

                            case FRAME_TEST_RF_RX:


                                // Writes one semicolon-separated record per received test frame to
                                // the log; the list is not changed.
                                Log.i(TAG,
                                        ";"+
                                        "BF_ID ; " + CmdTest.get_IdStr()+
                                        "; LastError ; 0x"+ CmdTest.get_LastErrorStr()+
                                        "; TsLastError ;"+CmdTest.get_TsLastErrorStr()+
                                        "; DestId ; "+frameRecu.dest+
                                        "; DestGroupId ; "+frameRecu.destGroup+
                                        "; Rssi ; "+CmdTest.get_LastRssi().toString()+
                                        "; NbRx ; 0x"+ CmdTest._NbFrameRx+
                                        "; NbLost ; 0x"+ CmdTest._NbFrameLost+
                                        "; NbTot ; 0x"+ CmdTest._NbFrameTot

                                        );
                                break;

                            case FRAME_GET_BATT_INFO:
                            case FRAME_INFO_BF_PASS:
                                    CmdTest.updateBatteryStatus(battery,tvBattery);
                                break;
                            case FRAME_AR7678_CMD:
                                    btRssi.setText(CmdTest._ar7678Data);
                                break;
                            default:	Log.i(TAG, "Autre trame recu " +  frameRecu.get_Frame());
                        }

                    }

                    break;

                case Globals.MESSAGE_TOAST: // toast
                    mService.MessageToast_Received(mHandler,ctx,msg.getData().getString(Globals.TOAST));
                    break;

                // The link is ready, so a search is broadcast at once and the list fills without a
                // button press.
                case Globals.BT_READING: // progress closed, search the BfCommut again
                    progress.cancel();
                    FrameObject frameSearch = new FrameObject(FrameObject.framesList.FRAME_SEARCH, Globals.AddrBraodCast, Globals.AddrBraodCast, null);
                    mService.pushFrameToSend(frameSearch, Globals.TxTimeOut2s, false);
                    break;

                case Globals.MESSAGE_SENDING: // progress update
                    // arg2 carries the progress value that the return button checks against 0 and
                    // 100.
                    progress.setMessage(((FrameObject) msg.obj).getInfo( ctx));
                    if(!progress.isShowing()) progress.show();
                    progress.setProgress(msg.arg2);
                    break;


                // Both ends of a request drive the same step: a pending exit wins; otherwise the
                // selected device gets its next ping-pong and its sent count goes up by one.
                case Globals.MESSAGE_SENDED: // request ended, with or without error
                case Globals.MESSAGE_RX_NOT_RECEIVED:
                    progress.cancel();
                    if(mReturn){
                        mReturn=false;
                        Pluglightools.changeview(mHandler, ctx, "MainActivity", TAG, null);
                    }else {
                        if (bfCommutSelect != null) {
                            FrameObject frame = new FrameObject(FrameObject.framesList.FRAME_TEST_RF_PING_PONG, bfCommutSelect.get_Id(),
                                    Globals.AddrBraodCast, null);
                            mService.pushFrameToSend(frame, TempsInterTrame, true);

                            for (Iterator<BfCommut> it = listBfCommut.iterator(); it.hasNext(); ) {
                                BfCommut Commut = it.next();
                                if (Commut.get_Id() == bfCommutSelect.get_Id()) {
                                    Commut._NbFrameTot++;
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }

                    break;

                default:
                    Log.i(TAG, "mHandler : Error msg undefined " +  msg.what);
            }
        }
    };



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG,"onActivityResult("+requestCode+", "+resultCode+", "+data+")");
		switch (requestCode) {
		// Only device-connection results are handled; a cancelled choice sends the user back to
		// MainActivity.
		case Globals.REQUEST_CONNECT_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				Log.i(TAG, R.id.EXTRA_DEVICE_ADDRESS+" "+
						Globals.BfPassConnected.getAdress());

				Log.i(TAG, R.id.EXTRA_DEVICE_NAME+" "+
                        Globals.BfPassConnected.getName());



			}
            if (resultCode == Activity.RESULT_CANCELED) {
                Pluglightools.changeview(mHandler, ctx, "MainActivity", TAG, null);
            }
            break;

    }

	}

	@Override
	public void onBackPressed() {
	    // The system back key does nothing; leaving goes through the return button, which waits
	    // for a running request.
	    return;
	}
}
