/*
 * Lets the user rename the current group (Globals.myGroup) and sends the new name to the devices
 * over a Bluetooth SPP service. onStart binds and starts BluetoothSppClient, and the
 * ServiceConnection stores that service in a static field. The service either reuses a connection
 * that is already reading or starts a new one, with the progress dialog shown meanwhile. The
 * validate button saves the name, resets the group's repeat counters and queues a broadcast rename
 * frame. The static handler, fed through ComInterface, drives the progress dialog, retries devices
 * whose configuration CRC disagrees, and updates the battery display. Views and context are kept
 * in static fields so the static handler and connection can reach them.
 */
package leblanc.controller;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import leblanc.Maestrio.R;
import leblanc.entity.BfCommut;
import leblanc.entity.Globals;
import leblanc.entity.Group;
import leblanc.protocol.BluetoothSppClient;
import leblanc.protocol.ComInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.Pluglightools;

public class ModificationgroupActivity extends Activity {
    private  final static String TAG = ModificationgroupActivity.class.getSimpleName();
    private static final boolean Debug_Activity = false;

    private static final boolean D = false;


    private static TextView tvConnect;
    private Toolbar toolbar;
    static private android.app.ProgressDialog progress;
    private EditText nom;
    private static String newgroupname;

    Set<BluetoothDevice> pairedDevices;

    static private TextView tvBattery;
    static private ImageView battery;
    static private ImageView imgValider;

    static private boolean mBound = false;
    static private ComInterface communicationInterface;
    static private ArrayList<BfCommut> listBfCommut_Group;
    static private BluetoothSppClient mService;
    static private Context ctx;

    private static BluetoothAdapter mBluetoothAdapter;
    static private ActionBar actionBar;

    /**
     * Runs on the main thread and reads progress, ctx and the views through static fields, so it
     * relies on onCreate having set them.
     */
    static public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Globals.MESSAGE_STATE_CHANGE: // connection state change
                    Pluglightools.Message_State_Change(msg, tvConnect, ctx, progress);
                    break;

                case Globals.BT_READING: // end of progress
                    progress.cancel();
                    break;

                case Globals.MESSAGE_SENDING: // protocol progress
                    progress.setMessage((((FrameObject) msg.obj).getInfo(ctx)));
                    if (!progress.isShowing()) progress.show();
                    progress.setProgress(msg.arg2);
                    break;

                case Globals.MESSAGE_TOAST: // toast
                    mService.MessageToast_Received(mHandler, ctx, msg.getData().getString(Globals.TOAST));
                    break;

                case Globals.MESSAGE_SENDED: // end of protocol
                    progress.cancel();
                    imgValider.setVisibility(View.VISIBLE);
                    // Only the end of a configuration write or a rename starts the CRC check. Any
                    // other finished frame just closes the progress and shows the validate button
                    // again.
                    if ((msg.arg1 == FrameObject.framesList.FRAME_WRITE_CONF.get_Id())
                            || (msg.arg1 == FrameObject.framesList.FRAME_CHANGE_GROUP_NAME.get_Id())) {
                        // With more than one entry in the group's CRC list, each device whose CRC
                        // differs from the group's is retried. Otherwise the change counts as done
                        // and the group list opens.
                        if (Globals.myGroup.get_ListCrc16().size() > 1) {
                            for (BfCommut bf : Globals.myGroup.get_ListBfCommut()) {
                                if (!(Arrays.equals(bf.get_Crc16Conf(), Globals.myGroup.get_Crc16Conf()))) {

                                    // Each device gets at most three retries. Counts 0, 1 and 2
                                    // send a frame and increment. At 3 the counter becomes 4 and
                                    // the error toast shows once. At 4 neither branch matches, so
                                    // that device is skipped from then on.
                                    if (bf.get_NbTxTry() < 3) {
                                        bf.inc_NbTxTry();
                                        // A device that already has the group's name only needs
                                        // its configuration rewritten. One with another name gets
                                        // the rename frame again. Both frames go to that device
                                        // alone with a 1 s timeout.
                                        if (bf.get_GroupName().equals(Globals.myGroup.get_GroupName())) {
                                            FrameObject frame = new FrameObject(FrameObject.framesList.FRAME_WRITE_CONF, bf.get_Id(), Globals.myGroup.get_Id(), Globals.myGroup);
                                            mService.pushFrameToSend(frame, Globals.TxTimeOut1s, false);
                                            Log.i(TAG, "Retry Send frame " + FrameObject.framesList.FRAME_WRITE_CONF + " to BF_Commut " + bf.get_Id());

                                        } else {
                                            FrameObject frame = new FrameObject(FrameObject.framesList.FRAME_CHANGE_GROUP_NAME, bf.get_Id(), Globals.myGroup.get_Id(), Globals.myGroup);
                                            mService.pushFrameToSend(frame, Globals.TxTimeOut1s, false);
                                            Log.i(TAG, "Retry Send frame " + FrameObject.framesList.FRAME_CHANGE_GROUP_NAME + " to BF_Commut " + bf.get_Id());
                                        }
                                        // one retry at a time
                                        break;
                                    } else if (bf.get_NbTxTry() == 3) {
                                        // Moving the counter past 3 keeps this toast from
                                        // repeating on later completions.
                                        bf.inc_NbTxTry();
                                        Toast.makeText(ctx, String.format(ctx.getString(R.string.err_bad_crc), bf.get_IdStr()), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                        } else {

                            Pluglightools.changeview(mHandler, ctx, "ListeGroupActivity", TAG, null);
                        }
                    }
                    break;

                case Globals.MESSAGE_INTERPRET: // frame read
                    FrameObject frame = (FrameObject) msg.obj;
                    // Only responses are used. Each one builds a BfCommut from the source address
                    // and payload and merges it into the group before its frame type is examined.
                    if (frame.isResponse) {
                        BfCommut bf = new BfCommut(frame.source, frame.get_ListDataInfo());
                        Globals.myGroup.UpdateListBfCommut(bf);

                        switch (frame.get_Frame()) {

                            // Both battery-related answers refresh the icon and label that
                            // onCreate hid.
                            case FRAME_INFO_BF_PASS:
                            case FRAME_GET_BATT_INFO:
                                bf.updateBatteryStatus(battery, tvBattery);

                                break;
                        }
                    } 
                    break;
                default:
                    break;
            }
        }
    };




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifier);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the activity leaves for MainActivity and returns before the views or
        // the progress dialog are set.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.bluetooth_not_available), Toast.LENGTH_LONG).show();
            Pluglightools.changeview(mHandler, this, "MainActivity", TAG, null);
            return;
        }
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            // enable() switches Bluetooth on without asking the user and returns before the radio
            // is actually on.
            mBluetoothAdapter.enable();
        }

        imgValider = (ImageView) findViewById(R.id.imgValider);
        battery = (ImageView) findViewById(R.id.img_battery);
        tvBattery = (TextView) findViewById(R.id.tvBattery);
        nom = (EditText) findViewById(R.id.editname);
        battery.setVisibility(View.INVISIBLE);
        tvBattery.setVisibility(View.INVISIBLE);
        tvConnect = (TextView) findViewById(R.id.tvConnect);

        listBfCommut_Group = new ArrayList<>();
        ctx = this;
        communicationInterface = new ComInterface(ctx, mHandler);
        // The dialog is horizontal and determinate. A null number format hides the "x/y" count, so
        // only the percentage and message show.
        progress = new android.app.ProgressDialog(this, android.app.ProgressDialog.THEME_HOLO_DARK);
        progress.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setProgressNumberFormat(null);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Pluglightools.changeview(mHandler, ctx, "MenuGroupActivity", TAG, null);
            }
        });

        imgValider.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing is sent until onServiceConnected has supplied mService.
                if (mService == null) return;
                // The name is trimmed and must have 1 to 25 characters. For example, "  Salon  "
                // is stored as "Salon" (5 characters). An empty or longer name clears the field
                // and shows a red hint.
                if(nom.getText().toString().trim().length() > 0 && nom.getText().toString().trim().length() <= 25) {
                     newgroupname = nom.getText().toString().trim();
                     Globals.myGroup.set_GroupName(newgroupname);
                     // The name is written to the XML file before any frame goes out, so the saved
                     // name changes even if no device answers.
                     Group.ModifyXMLFile(Globals.myGroup, ctx);

                     Globals.myGroup.RAZCompteurReapet();
                // The frame is broadcast with the long timeout. Its completion returns as
                // MESSAGE_SENDED, which starts the CRC check in the handler.
                FrameObject frame = new FrameObject(FrameObject.framesList.FRAME_CHANGE_GROUP_NAME, Globals.AddrBraodCast, Globals.myGroup.get_Id(), Globals.myGroup);
                 mService.pushFrameToSend(frame, Globals.TxTimeOutLong, false);
                 }
                else {
                     nom.setText("");
                     nom.setHintTextColor(Color.RED);
                     nom.setHint("Nom de groupe de maximum 25 caractères ");
                 }
                 }
        });


        nom.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Here the untrimmed length is checked. A 26th character empties the whole field
                // rather than cutting it back, even when trimming would bring it under the limit.
                if(s.toString().length() > 25){
                    nom.setText("");
                    nom.setHintTextColor(Color.RED);
                    nom.setHint("Nom de groupe de maximum 25 caractères ");
                }
            }
        });
    }

    public  void clear(EditText view){
        view.setText("");
    }
    @Override
    protected void onStart() {
        super.onStart();
        // The context and ComInterface are refreshed before binding, so onServiceConnected hands
        // the current interface to the service. The device list is emptied on each start.
        ctx = this;
        listBfCommut_Group.clear();
        communicationInterface = new ComInterface(ctx, mHandler);
         Intent intent = new Intent(ctx, BluetoothSppClient.class);
        // The service is both bound and started, so it keeps running after onStop unbinds it.
        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        startService(intent);

        // The field is reloaded from the group each time the activity becomes visible, which
        // discards any unsaved edit.
        nom.setText(Globals.myGroup.get_GroupName());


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
        // Unbinding mirrors the bind in onStart. The mBound flag keeps it from running twice.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Back is ignored. Leaving goes through the toolbar's navigation, which opens
     * MenuGroupActivity.
     */
    @Override
    public void onBackPressed() {
        // Ne rien faire
    }


    ;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private static final int REQUEST_ENABLE_BT = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled Bluetooth enable request sends the user back to MainActivity.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            Pluglightools.changeview(mHandler, ctx, "MainActivity", TAG, null);
        }
    }

    /**
     * The connection object is static and shared, so the last activity instance to bind receives
     * the service.
     */
    private static ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            BluetoothSppClient.BluetoothSppClientBinder binder = (BluetoothSppClient.BluetoothSppClientBinder) service;
            mService = binder.getService();
            // Unless the connected device address is all zeros, the binder receives the interface
            // and that address. If the service is already reading, its state is set again and the
            // progress closes. Otherwise it starts connecting behind the dialog.
            if (mService != null && !Globals.BfPassConnected.getAdress().equalsIgnoreCase("00:00:00:00:00:00")) {
                BluetoothSppClient.Enum_BT_Status BT_Status = binder.getStateService();
                binder.setService(communicationInterface, Globals.BfPassConnected.getAdress());
                if (BT_Status != BluetoothSppClient.Enum_BT_Status.STATE_READING) {
                    if (!progress.isShowing()) {
                        progress.setMessage(ctx.getString(R.string.bluetooth_connecting));
                        progress.show();
                    }
                    mService.start();
                } else {
                    binder.setStateService(BT_Status);
                    progress.cancel();
                }
            } else {
                if (!progress.isShowing()) {
                    progress.setMessage(ctx.getString(R.string.bluetooth_connecting));
                    progress.show();
                }
                // In this branch mService is a locally built client rather than the bound one, and
                // it is started directly.
                mService = new BluetoothSppClient(ctx, communicationInterface);
                mService.start();
            }
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After an unexpected disconnect, the validate button does nothing until the service
            // reconnects.
            mService = null;
            mBound = false;
        }
    };
}
