/*
 * Android screen that lists the switch units of the current group and lets the user force their
 * outputs on or off over a Bluetooth serial link. onCreate wires the views and click listeners,
 * which build FrameObject frames and push them to the BluetoothSppClient service; onStart binds
 * and starts that service, and onStop unbinds it. Send progress, replies and link state come back
 * through the static mHandler, which updates the shared Globals.myGroup list, the adapter, the
 * unit counter and a ProgressDialog. Almost all state is static, so the handler and the service
 * connection reach the views of the latest instance through fields set in onCreate and onStart,
 * and the listeners use mService, which onServiceConnected sets.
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
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Set;

import leblanc.LeblancApp;
import leblanc.Maestrio.R;
import leblanc.entity.BfCommut;
import leblanc.entity.BfCommut.OUT_STATUS;
import leblanc.entity.Globals;
import leblanc.protocol.BluetoothSppClient;
import leblanc.protocol.BluetoothSppClient.BluetoothSppClientBinder;
import leblanc.protocol.BluetoothSppClient.Enum_BT_Status;
import leblanc.protocol.ComInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.Pluglightools;

public class MarcheForceGroupActivity extends Activity {
    private static final String   TAG = MarcheForceGroupActivity.class.getSimpleName();
    private static final boolean  D = false;
    private static final boolean  Debug_Activity = false;
    /**
     * Handed to the service in onServiceConnected; rebuilt in both onCreate and onStart so it
     * carries the current ctx and mHandler.
     */
    private static ComInterface   communicationInterface = null;
    private static BluetoothSppClient mService = null;
    private static boolean        mBound = false;
    private static ActionBar      actionBar;
    private static ProgressDialog progress = null;
    /**
     * Unit last tapped in the list; cleared when a SET_OUT_STATUS or SEARCH response from that
     * same unit in this group arrives.
     */
    private static BfCommut       bfCommutSelect;
    // Layout Views
    private static MarcheForceAdapter adapter;
    private static ListView           bfCommulist;
    private static TextView           groupeName;
    private static TextView           tvConnect;
    private static ImageView          battery;
    // Button 
    private static ToggleButton       forceall;
    private Button                    btnOn;
    private Button                    btnOff;
    private static Button             actualiser;
    Set<BluetoothDevice> pairedDevices;
    /**
     * Latest instance of this screen, set in onCreate and onStart; the static handler and
     * connection use it for strings, toasts and navigation.
     */
    private static Context ctx     = null;

    private static BluetoothAdapter mBluetoothAdapter = null;
    private Toolbar toolbar;
    private static TextView     tvBattery;
    private static TextView     tvNumber;
    
    /**
     * 
     * @description receive the messages from the service bluetooth
     */
    public static Handler mHandler = new Handler() {
        // Dispatches on msg.what; frames from the service arrive in msg.obj, send progress in arg2
        // and the frame id in arg1.
        @Override
        public void handleMessage(Message msg) {
            FrameObject frame;
            switch (msg.what) {
                // The link is up and reading, so any connecting or sending dialog is dismissed.
                case Globals.BT_READING:
                    progress.cancel();
                    break;
                case Globals.MESSAGE_SENDING:
                    // progress update while a frame is being sent
                    progress.setMessage(((FrameObject) msg.obj).getInfo(ctx));
                    if (!progress.isShowing())
                        progress.show();
                    // arg2 carries the progress value of the frame being sent.
                    progress.setProgress(msg.arg2);
                    break;
                case Globals.MESSAGE_INTERPRET:
                    // frame received from a device
                    frame = (FrameObject) msg.obj;
                    // Only responses are handled: the service is told the reply arrived, a
                    // BfCommut is built from the source address and data list and merged into the
                    // group list, then the counter and list are refreshed.
                    if (frame.isResponse) {
                        mService.checkResponseReceived(frame);
                        BfCommut bfcommut;
                        bfcommut = new BfCommut(frame.source, frame.get_ListDataInfo());
                        Globals.myGroup.UpdateListBfCommut(bfcommut);
                        // The int count and the decor string are joined before valueOf, so 3 units
                        // give "(3" plus the decor text plus ")".
                        tvNumber.setText("(" + String.valueOf(Globals.myGroup.get_ListBfCommut().size()+ LeblancApp.getContext().getResources().getString(R.string.decor))+ ")");
                        adapter.notifyDataSetChanged();
                        switch (frame.get_Frame()) {
                            case FRAME_INFO_BF_PASS:
                            case FRAME_GET_BATT_INFO:
                                // Both battery views are passed so the unit can fill the icon and
                                // text from its own data.
                                bfcommut.updateBatteryStatus( battery,tvBattery);
                                break;
                            case FRAME_SET_OUT_STATUS:
                            case FRAME_SEARCH:
                                // Example: with unit 5 of group 2 selected, a reply from unit 5
                                // whose group id is 2 clears the selection; a reply from unit 6
                                // leaves it.
                                if ( (bfcommut.get_GroupId() == Globals.myGroup.get_Id()) 
                                    && (bfCommutSelect != null )
                                    && (bfcommut.get_Id() == bfCommutSelect.get_Id() ) )
                                        bfCommutSelect = null;
                                break;
                            default:
                                break;
                            }
                        }
                    break;
                case Globals.MESSAGE_RX_NOT_RECEIVED:
                    // no response from the destination
                    progress.cancel();
                    // The message is formatted with the frame kind and the destination address
                    // that did not answer.
                    Toast.makeText(ctx, String.format(ctx.getString(R.string.err_no_response_from),
                            ((FrameObject) msg.obj).get_Frame(),((FrameObject) msg.obj).dest),Toast.LENGTH_LONG).show();
                    break;
                case Globals.MESSAGE_SENDED:
                    // frame sending completed
                    progress.cancel();
                    
                    // After a search finishes, the group configuration is checked against the
                    // units that answered.
                    if ( msg.arg1 == FrameObject.framesList.FRAME_SEARCH.get_Id() )
                    Globals.myGroup.checkConf(ctx,mHandler);                    

                    boolean isSetOutStatus = msg.arg1 == FrameObject.framesList.FRAME_SET_OUT_STATUS.get_Id();
                    boolean isGroupBroadcast = ((FrameObject)msg.obj).destGroup == Globals.AddrBraodCast;
                    boolean isDestBroadcast = ((FrameObject)msg.obj).dest == Globals.AddrBraodCast;
                    // The single & evaluates all three tests; only a forcing frame sent to every
                    // unit of every group starts the follow-up below.
                    if ( isSetOutStatus & isGroupBroadcast & isDestBroadcast ) {  
                        // resend to each switch whose status does not match the toggle
                        for ( BfCommut b : Globals.myGroup.get_ListBfCommut() )
                        if ( b.getStatus() != forceall.isChecked()) { 
                        frame = new FrameObject( FrameObject.framesList.FRAME_SET_OUT_STATUS, 
                                        b.get_Id(), Globals.myGroup.get_Id(), 
                                        forceall.isChecked() ? BfCommut.MODE.FORCED_ON.get_Mode() : BfCommut.MODE.FORCED_OFF.get_Mode());
                        mService.pushFrameToSend(frame, Globals.TxTimeOut1s, false);
                        }
                    }                    
                    break;
                case Globals.MESSAGE_STATE_CHANGE:
                    Pluglightools.Message_State_Change( msg,tvConnect,ctx,progress );
                    break;
                case Globals.MESSAGE_TOAST:
                    // show a toast message from the service
                    mService.MessageToast_Received( mHandler, ctx,msg.getData().getString(Globals.TOAST));
                    break;
            }

        }
    };
    
    /**
     * 
     * @description Defines callbacks for service binding, passed to bindService()
     */
    private static ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,IBinder binder) {
            // The binder exposes both the service instance and its state.
            BluetoothSppClientBinder mBinder = (BluetoothSppClientBinder) binder;
            mService = mBinder.getService();
            // When the service exists and the stored device address differs from the all-zero
            // address, the interface and address are given to the binder; a link already reading
            // keeps its state, otherwise the dialog is shown and the service started.
            if (mService != null && !Globals.BfPassConnected.getAdress().equalsIgnoreCase("00:00:00:00:00:00")) {
                Enum_BT_Status s = mBinder.getStateService();
                mBinder.setService(communicationInterface,Globals.BfPassConnected.getAdress());
                if (s != Enum_BT_Status.STATE_READING) {
                    if (!progress.isShowing()) {
                        progress.setMessage(ctx.getString(R.string.bluetooth_connecting));
                        progress.show();
                    }
                    mService.start();
                } else mBinder.setStateService(s);
            } else {
                // Otherwise a client is built here directly with the current interface and
                // started, with the connecting dialog shown.
                if (!progress.isShowing()) {
                    progress.setMessage(ctx.getString(R.string.bluetooth_connecting));
                    progress.show();
                }
                mService = new BluetoothSppClient(ctx, communicationInterface);
                mService.start();
            }
            // Marks the binding so onStop knows to unbind.
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Cleared so the bound state matches a lost service.
            mService = null;
            mBound = false;
        }
    };

   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marcheforce);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the screen returns to MainActivity and stops here, so none of the
        // views or listeners below are set up.
        if (mBluetoothAdapter == null) {
            // If the adapter is null, then Bluetooth is not supported
            Toast.makeText(this,getString(R.string.bluetooth_not_available), Toast.LENGTH_LONG).show();
            Pluglightools.changeview(mHandler, this , "MainActivity", TAG, null); 
            return;
            }
        // Enable Bluetooth if it is off
        if (!mBluetoothAdapter.isEnabled()) {
            // enable() returns at once; the radio turns on in the background without asking the
            // user.
            mBluetoothAdapter.enable();
        }
        
        actualiser   = (Button)  findViewById(R.id.button_reload);
        battery      = (ImageView) findViewById(R.id.img_battery);
        // affichage spécifique à l'activity 
        toolbar = (Toolbar) findViewById(R.id.toolbar); 
        // The toolbar's back arrow is the way out of this screen, to MenuGroupActivity.
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Pluglightools.changeview(mHandler, ctx , "MenuGroupActivity", TAG, null); 
            }
        });
        groupeName = (TextView) findViewById(R.id.tvName);
        tvNumber = (TextView) findViewById(R.id.tvNumber);
        tvBattery    = (TextView) findViewById(R.id.tvBattery);
        btnOn      = (Button)  findViewById(R.id.btnActive);
        btnOff     = (Button)  findViewById(R.id.btnDeactive);
        tvConnect    = (TextView) findViewById(R.id.tvConnect);
        groupeName.setText(Globals.myGroup.get_GroupName());
        actualiser.setVisibility(View.VISIBLE);
        // Battery views start hidden; battery replies later pass them to updateBatteryStatus.
        battery.setVisibility(View.INVISIBLE);
        tvBattery.setVisibility(View.INVISIBLE);
        // Initialize list View
        bfCommulist = (ListView) findViewById(R.id.listView1);
        // ctx must be set before the interface and the adapter are built from it.
        ctx = this;
        communicationInterface = new ComInterface(ctx, mHandler);
        // The adapter gets the group's list, the same one the handler merges replies into before
        // calling notifyDataSetChanged.
        adapter = new MarcheForceAdapter(MarcheForceGroupActivity.this,
                                               Globals.myGroup.get_ListBfCommut());
        progress = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        // A null format hides the current/max numbers under the horizontal bar.
        progress.setProgressNumberFormat(null);
        
        actualiser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload broadcasts a search to the whole group with the long timeout; each unit's
                // reply arrives as MESSAGE_INTERPRET.
                FrameObject frame = new FrameObject(FrameObject.framesList.FRAME_SEARCH,
                                             Globals.AddrBraodCast, Globals.myGroup.get_Id(), null);
                mService.pushFrameToSend(frame, Globals.TxTimeOutLong, false);
            }
        });
        forceall = (ToggleButton) findViewById(R.id.toggleButton1);
        forceall.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The toggle's new checked state picks FORCED_ON or FORCED_OFF for a broadcast to
                // the group; when the send completes the handler resends to units whose status
                // still differs.
                FrameObject frame = new FrameObject(FrameObject.framesList.FRAME_SET_OUT_STATUS,
                        Globals.AddrBraodCast, Globals.myGroup.get_Id(),
                        ((ToggleButton) v).isChecked() ? BfCommut.MODE.FORCED_ON.get_Mode() : BfCommut.MODE.FORCED_OFF.get_Mode());
                mService.pushFrameToSend(frame, Globals.TxTimeOutLong, false);
                }
        });
        btnOn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The On and Off buttons set the toggle first and then run its click listener, so
                // both follow the same broadcast path.
                forceall.setChecked(true);
                forceall.callOnClick();
            }
        });
        btnOff.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                forceall.setChecked(false);
                forceall.callOnClick();
            }
        });
        bfCommulist.setAdapter(adapter);
        bfCommulist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                bfCommutSelect  = (BfCommut) parent.getItemAtPosition(position);
                // Tapping a unit sends it the inverse of its relay state: ON gives FORCED_OFF, any
                // other state gives FORCED_ON, with a two-second timeout.
                FrameObject frame = new FrameObject(FrameObject.framesList.FRAME_SET_OUT_STATUS,
                                            bfCommutSelect.get_Id(), 
                                            Globals.myGroup.get_Id(),
                            bfCommutSelect.get_Relais() == OUT_STATUS.ON ? 
                                    BfCommut.MODE.FORCED_OFF.get_Mode() 
                                    : BfCommut.MODE.FORCED_ON.get_Mode());
                mService.pushFrameToSend(frame, Globals.TxTimeOut2s, true);
            }
        });
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on each start because the static fields may still point at an earlier
        // instance.
        ctx = this;
        bfCommulist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        communicationInterface = new ComInterface(ctx, mHandler);
        // Bind to the Bluetooth service
        Intent intent = new Intent(ctx, BluetoothSppClient.class);
        // Binding with BIND_AUTO_CREATE creates the service if needed; startService also keeps it
        // running after this screen unbinds.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        startService(intent);
        // Shows the count of units already in the group before any reply arrives.
        tvNumber.setText("(" + String.valueOf(Globals.myGroup.get_ListBfCommut().size()+getResources().getString(R.string.decor))+ ")");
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
        // Unbinds only after a successful connection, because unbinding an unbound connection
        // throws.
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
    public boolean onOptionsItemSelected(MenuItem item) {
    	 int id = item.getItemId();
    	 // The settings item is consumed with no action.
    	 if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu stays empty.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the device connection request sends the user back to MainActivity.
        if (requestCode == Globals.REQUEST_CONNECT_DEVICE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Pluglightools.changeview(mHandler, ctx , "MainActivity", TAG, null); 
            }
        }
    }
    
    @Override
    public void onBackPressed(){ return; }
}
