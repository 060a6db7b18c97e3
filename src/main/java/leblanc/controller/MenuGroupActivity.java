/*
 * Shows the menu for the group held in Globals.myGroup and keeps a Bluetooth link to the connected
 * device through the bound BluetoothSppClient service. onStart binds the service, and mConnection
 * either reuses a connection that is already reading or starts a new one, showing a progress
 * dialog while it connects. Service events arrive through ComInterface at the static mHandler,
 * which updates the switch list, the battery display and the progress dialog, and moves to other
 * screens. Each menu entry except Information is gated by Globals.Sessionvar; without it the user
 * goes through PwdRequestActivity, whose result comes back in onActivityResult.
 */
package leblanc.controller;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import leblanc.Maestrio.R;
import leblanc.entity.BfCommut;
import leblanc.entity.Globals;
import leblanc.protocol.BluetoothSppClient;
import leblanc.protocol.ComInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.Pluglightools;

public class MenuGroupActivity extends Activity {


    private final static String TAG = MenuGroupActivity.class.getSimpleName(); // tag used for debug logs
    private final static boolean D = false;
    private final static boolean Debug_Activity = false;
    // Layout Views
    private static TextView tvTitle, tvConnect, tvBattery;
    /**
     * The seven layouts act as menu buttons. Views and state are static so the static mHandler and
     * mConnection can reach them, and onCreate and onStart reassign them, so they refer to the
     * latest instance of this activity.
     */
    private static LinearLayout info, modif, config, ajout, enlever, delete, march;

    private static ImageView battery;
    private static android.app.ProgressDialog progress;

    /**
     * Set by the toolbar navigation click and cleared in mHandler once the SET_OUT_STATUS frame
     * has been sent, so the move to the group list waits for that frame to go out.
     */
    private static boolean mReturn = false;

    // Member fields
    private static BluetoothAdapter mBluetoothAdapter = null;
    private static ActionBar actionBar;

    // Member object for the Bluetooth service
    private static BluetoothSppClient mService = null;
    /**
     * Carries data from the Bluetooth service to mHandler; it is handed to the service in
     * mConnection.
     */
    private static ComInterface communicationInterface;
    private static Context ctx;
    /* variable used to know the previous activity destination */

    private static String previousActivity;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; onStop unbinds only
     * while it is true, so a second unbind is not attempted.
     */
    private static boolean mBound;

    private Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menugroup);

        // getDefaultAdapter returns null on a device without Bluetooth; the user is then sent back
        // to MainActivity and none of the views or listeners below are set up.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.bluetooth_not_available), Toast.LENGTH_LONG).show();

            Pluglightools.changeview(mHandler, this, MainActivity.class.getSimpleName(), TAG, null);
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            // enable() only asks the system to turn the radio on and returns at once, so Bluetooth
            // may still be off when setup continues.
            mBluetoothAdapter.enable();
        }


        battery = (ImageView) findViewById(R.id.img_battery);
        tvBattery = (TextView) findViewById(R.id.tvBattery);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        // Reads Globals.myGroup directly, so a group must be selected before this screen opens.
        tvTitle.setText(Globals.myGroup.get_GroupName());
        tvConnect = (TextView) findViewById(R.id.tvConnect);
        // Battery icon and text stay hidden until a response carrying battery data reaches
        // mHandler.
        battery.setVisibility(View.INVISIBLE);
        tvBattery.setVisibility(View.INVISIBLE);
        ctx = MenuGroupActivity.this;
        // create the interface which passes the data coming from the bluetooth service to the handler
        communicationInterface = new ComInterface(ctx, mHandler);
        // One dialog serves both for connecting and for frame sending; a null number format hides
        // the "current/max" count text under the bar.
        progress = new android.app.ProgressDialog(this, android.app.ProgressDialog.THEME_HOLO_DARK);
        progress.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setProgressNumberFormat(null);
        /*attach activity toolbar*/
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Broadcast frame for this group's id that sets the outputs to AUTO with the top
                // bit of the mode byte set; if the AUTO value were 0x01, the byte sent would be
                // 0x81.
                FrameObject fo = new FrameObject(FrameObject.framesList.FRAME_SET_OUT_STATUS, Globals.AddrBraodCast,
                        Globals.myGroup.get_Id(), Byte.valueOf((byte) (BfCommut.MODE.AUTO.get_Mode() | 0x80)));
                mService.pushFrameToSend(fo, Globals.TxTimeOut2s, false);
                // No view change happens here; mHandler opens ListeGroupActivity when
                // MESSAGE_SENDED reports this frame type.
                mReturn = true;
            }
        });

        // Information is the only entry that opens its screen without checking Globals.Sessionvar.
        info = (LinearLayout) findViewById(R.id.button_info);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // change the view to next activity

                Pluglightools.changeview(mHandler, ctx, InformationGroupActivity.class.getSimpleName(), TAG, null);

            }
        });

        modif = (LinearLayout) findViewById(R.id.button_modif);
        modif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With Sessionvar false the target screen's simple name goes to PwdRequestActivity
                // as an extra argument, and the password result is handled in onActivityResult.
                if (Globals.Sessionvar) {
                    Pluglightools.changeview(mHandler, ctx, ModificationgroupActivity.class.getSimpleName(), TAG, null);
                } else {
                    Pluglightools.changeview(mHandler, ctx, PwdRequestActivity.class.getSimpleName(), TAG, ModificationgroupActivity.class.getSimpleName());
                }

            }
        });

        config = (LinearLayout) findViewById(R.id.button_date);
        config.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Globals.Sessionvar) {
                    Pluglightools.changeview(mHandler, ctx, ConfigurationgroupActivity.class.getSimpleName(), TAG, null);
                } else {
                    Pluglightools.changeview(mHandler, ctx, PwdRequestActivity.class.getSimpleName(), TAG, ConfigurationgroupActivity.class.getSimpleName());
                }

            }
        });

        ajout = (LinearLayout) findViewById(R.id.button_ajout);
        ajout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add screen opens while the group holds 50 switches or fewer; with 50 it
                // still opens, with 51 the alert is shown instead.
                if (Globals.myGroup.get_ListBfCommut().size() <= 50) {
                    if (Globals.Sessionvar) {
                        Pluglightools.changeview(mHandler, ctx, AjouterdecorsActivity.class.getSimpleName(), TAG, null);
                    } else {
                        Pluglightools.changeview(mHandler, ctx, PwdRequestActivity.class.getSimpleName(), TAG, AjouterdecorsActivity.class.getSimpleName());
                    }
                } else {
                    // The error text is formatted with the group name.
                    Pluglightools.showAlert(MenuGroupActivity.this.getString(R.string.error), String.format(MenuGroupActivity.this.getString(R.string.err_no_more_bf_commut_authorized), Globals.myGroup.get_GroupName()), ctx);
                }

            }
        });

        enlever = (LinearLayout) findViewById(R.id.button_enlever);

        enlever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Globals.Sessionvar) {
                    Pluglightools.changeview(mHandler, ctx, EnleverdecorsActivity.class.getSimpleName(), TAG, null);
                } else {
                    Pluglightools.changeview(mHandler, ctx, PwdRequestActivity.class.getSimpleName(), TAG, EnleverdecorsActivity.class.getSimpleName());
                }
            }
        });

        delete = (LinearLayout) findViewById(R.id.button_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Globals.Sessionvar) {
                    Pluglightools.changeview(mHandler, ctx, DeleteGroupActivity.class.getSimpleName(), TAG, null);
                } else {
                    Pluglightools.changeview(mHandler, ctx, PwdRequestActivity.class.getSimpleName(), TAG, DeleteGroupActivity.class.getSimpleName());
                }


            }
        });
        march = (LinearLayout) findViewById(R.id.button_march);
        march.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Globals.Sessionvar) {
                    Pluglightools.changeview(mHandler, ctx, MarcheForceGroupActivity.class.getSimpleName(), TAG, null);
                } else {
                    Pluglightools.changeview(mHandler, ctx, PwdRequestActivity.class.getSimpleName(), TAG, MarcheForceGroupActivity.class.getSimpleName());
                }
            }
        });
    }

    @Override
    protected void onStart() {

        super.onStart();
        ctx = MenuGroupActivity.this;

        // Re-read on every start; mHandler and mConnection send a search frame only when this
        // names ListeGroupActivity.
        Intent callingIntent = this.getIntent();
            /* extract current activity informations*/
        previousActivity = callingIntent.getStringExtra("previousActivity");

        // Rebuilt on each start so the interface handed to the service refers to the current
        // context.
        communicationInterface = new ComInterface(ctx, mHandler);
        Intent i = new Intent(ctx, BluetoothSppClient.class);
        // The service is bound for callbacks and also started, so it keeps running after onStop
        // unbinds.
        bindService(i, mConnection, Context.BIND_AUTO_CREATE);

        startService(i);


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


// Unbind from the service

        if (mBound) {
            // Pairs with the bindService call in onStart.
            unbindService(mConnection);

            mBound = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no items are added to the options menu here.
        return true;
    }

    /**
     * super is not called, so the back key does not finish the activity; the toolbar navigation is
     * how the user leaves.
     */
    @Override
    public void onBackPressed() {


    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the messages posted through ComInterface and reads the shared static views,
     * progress dialog, mService and ctx.
     */
    public static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case Globals.MESSAGE_STATE_CHANGE:
                    // connection state change
                    Pluglightools.Message_State_Change(msg, tvConnect, ctx, progress);
                    break;
                case Globals.MESSAGE_TOAST:
                    // toast
                    mService.MessageToast_Received(mHandler, ctx, msg.getData().getString(Globals.TOAST));

                    break;
                case Globals.MESSAGE_INTERPRET:
                    // a response updates the switch list and the battery display
                    FrameObject fo1 = (FrameObject) msg.obj;
                    // Only responses are used: the source address and data list become a BfCommut
                    // that is merged into the group's switch list before the frame type is
                    // checked.
                    if (fo1.isResponse) {
                        BfCommut pass = new BfCommut(fo1.source, fo1.get_ListDataInfo());

                        Globals.myGroup.UpdateListBfCommut(pass);
                        switch (fo1.get_Frame()) {

                            // Falls through, so FRAME_INFO_BF_PASS and FRAME_GET_BATT_INFO both
                            // update the battery display.
                            case FRAME_INFO_BF_PASS:

                            case FRAME_GET_BATT_INFO:
                                pass.updateBatteryStatus(battery, tvBattery);


                        }
                    }
                    break;
                case Globals.MESSAGE_SENDING:
                    // progress bar start
                    progress.setMessage(((FrameObject) msg.obj).getInfo(ctx));
                    // The dialog is shown once and then only its message and position are updated;
                    // arg2 carries the progress value.
                    if (!progress.isShowing())
                        progress.show();
                    progress.setProgress(msg.arg2);

                    break;


                case Globals.MESSAGE_SENDED:
                    // progress bar end
                    progress.cancel();
                    if (msg.arg1 == FrameObject.framesList.FRAME_SEARCH.get_Id()) {
                        // Once the search frame has been sent, the group's checkConf runs with
                        // this handler.
                        Globals.myGroup.checkConf(ctx, mHandler);
                    }
                    boolean isSetOutStatus = msg.arg1 == FrameObject.framesList.FRAME_SET_OUT_STATUS.get_Id();
                    // For example, a SET_OUT_STATUS frame finishing after the toolbar click clears
                    // mReturn and opens the group list; the same frame sent without the click does
                    // nothing here.
                    if (mReturn & isSetOutStatus) {
                        mReturn = false;
                        Pluglightools.changeview(mHandler, ctx, ListeGroupActivity.class.getSimpleName(), TAG, null);

                    }
                    break;

                case Globals.BT_READING:
                    // coming from the group list: search the group's switches
                    if (previousActivity.equalsIgnoreCase(ListeGroupActivity.class.getSimpleName())) {
                        FrameObject fo = new FrameObject(FrameObject.framesList.FRAME_SEARCH, Globals.AddrBraodCast, Globals.myGroup.get_Id(), null);
                        mService.pushFrameToSend(fo, Globals.TxTimeOutLong, false);
                    }
                    break;

            }
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private static ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            BluetoothSppClient.BluetoothSppClientBinder binder = (BluetoothSppClient.BluetoothSppClientBinder) service;
            mService = binder.getService();

            BluetoothSppClient.Enum_BT_Status state;
            // The existing service is reused only when the binder yields one and the connected
            // device's address differs from the fixed value compared against; otherwise a new
            // client is built.
            if ((mService != null) && !Globals.BfPassConnected.getAdress().equalsIgnoreCase("00:00:00:00:00:00")) {
                state = binder.getStateService();
                binder.setService(communicationInterface, Globals.BfPassConnected.getAdress());
                // A link that is already reading skips the connecting dialog and the restart of
                // the service.
                if (state != BluetoothSppClient.Enum_BT_Status.STATE_READING) {
                    if (!progress.isShowing()) {
                        progress.setMessage(ctx.getString(R.string.bluetooth_connecting));
                        progress.show();
                    }
                    mService.start();
                } else {

                    // Writes back the state that was read before setService, so that call does not
                    // change it.
                    binder.setStateService(state);

                    if (previousActivity.equalsIgnoreCase(ListeGroupActivity.class.getSimpleName())) {
                        FrameObject fo = new FrameObject(FrameObject.framesList.FRAME_SEARCH, Globals.AddrBraodCast, Globals.myGroup.get_Id(), null);
                        // Same search as in BT_READING, for the case where the link is already
                        // reading when binding completes.
                        mService.pushFrameToSend(fo, Globals.TxTimeOutLong, false);
                    } else {
                        // Not coming from the group list, so no search is sent and any open dialog
                        // is closed.
                        progress.cancel();
                    }

                }

            } else {
                if (!progress.isShowing()) {
                    progress.setMessage(ctx.getString(R.string.bluetooth_connecting));
                    progress.show();
                }
                // Builds a separate BluetoothSppClient with the interface and starts it, and
                // mService then refers to that instance instead of the one from the binder.
                mService = new BluetoothSppClient(ctx, communicationInterface);
                mService.start();

            }


            // Set in both branches, so onStop will unbind afterwards.
            mBound = true;
        }


        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service connection is lost unexpectedly; clearing mBound stops
            // onStop from unbinding again.
            mService = null;
            mBound = false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case Globals.REQUEST_CONNECT_DEVICE:
                // When BT has not been enabled
                if (resultCode == Activity.RESULT_CANCELED) {
                    Pluglightools.changeview(mHandler, ctx, MainActivity.class.getSimpleName(), TAG, null);
                }
                break;

            case Globals.REQUEST_ACTIVITY:
                // password request result
                Intent i = new Intent();
                if (resultCode == Activity.RESULT_OK) {
                    // Sucessfull test
                    // launch the new intent
                    if (data.hasExtra("activity_requestid")) {
                        // The key returned by the password screen selects the next screen; only
                        // the five keys listed have their own target.
                        String s = data.getExtras().getString("activity_requestid");
                        switch (s) {

                            case "ModificationActivity":
                                i.setClass(getApplicationContext(), ModificationgroupActivity.class);

                                break;

                            case "ConfigurationActivity":
                                i.setClass(getApplicationContext(), ConfigurationgroupActivity.class);
                                break;

                            case "AjouterDesDecorsActivity":
                                i.setClass(getApplicationContext(), AjouterdecorsActivity.class);

                                break;

                            case "EnleverActivity":
                                i.setClass(getApplicationContext(), EnleverdecorsActivity.class);
                                break;
                            case "MarcheForceGroupActivity":
                                i.setClass(getApplicationContext(), MarcheForceGroupActivity.class);
                                break;
                            // Any other key opens InstallationActivity and finishes this activity,
                            // with overridePendingTransition(0, 0) removing the transition
                            // animation.
                            default:
                                i.setClass(getApplicationContext(), InstallationActivity.class);
                                finish();
                                overridePendingTransition(0, 0);

                        }
                        // CLEAR_TOP removes the activities above the target if it is already in
                        // the stack, and NEW_TASK lets the application context start it.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled password request leaves the group menu for InstallationActivity
                    // and finishes this activity.
                    i.setClass(getApplicationContext(), InstallationActivity.class);
                    startActivity(i);
                    finish();
                    overridePendingTransition(0, 0);

                }
                break;


        }
    }


}
