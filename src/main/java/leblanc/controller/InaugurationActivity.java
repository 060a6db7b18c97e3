/*
 * Switches outputs on or off over a Bluetooth serial link and shows the connection and battery
 * state. onCreate builds the views, the progress dialog and a ComInterface around the handler.
 * onStart then binds and starts BluetoothSppClient, and BluetoothService either reuses a link
 * already in the reading state or starts one. The service reports to BluetoothSppClientHandler,
 * which enables the buttons, drives the dialog and updates the battery views from response frames.
 * Views, service and flags are static, so the latest onCreate or onStart overwrites them for every
 * instance.
 */
package leblanc.controller;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import leblanc.Maestrio.R;
import leblanc.entity.BfCommut;
import leblanc.entity.Globals;
import leblanc.protocol.BluetoothSppClient;
import leblanc.protocol.ComInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.Pluglightools;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class InaugurationActivity extends AppCompatActivity {

    private final static String TAG = "InaugurationActivity";

    private static final boolean Debug_Activity = false;
    private static final boolean D = false;

    /**
     * Set only when the binding connects and cleared on disconnect; toggleLed calls it directly,
     * so a value exists only after onServiceConnected has run.
     */
    private static BluetoothSppClient mService;
    /**
     * Handed to the service in onServiceConnected so link events reach mHandler; rebuilt in
     * onCreate and onStart to wrap the current handler.
     */
    private static ComInterface communicationInterface;

    private static ImageView battery;
    private static Button ledOn;
    private static Button ledOff;
    private static Button button_reload;
    private static boolean mBound;
    private static TextView tvBattery;
    private static TextView tvConnect;
    private Handler mHandler;
    private static Context ctx;

    private Toolbar toolbar;
    private static android.app.ProgressDialog progress;
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Last state asked for through toggleLed; being static it survives recreation of the activity
     * and decides in onServiceConnected which button is shown.
     */
    private static boolean ledStatus;
    /**
     * Created in onCreate and used by onStart and onStop, so binding relies on onCreate having run
     * first.
     */
    private static ServiceConnection mConnection;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inauguration);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pluglightools.changeview(null,InaugurationActivity.this,"MainActivity",TAG,null);
            }
        });

        //Init Bltooth Adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //Init mHandler
        mHandler = new BluetoothSppClientHandler(this);

        // Check if the phone supports Bluetooth
        if(mBluetoothAdapter == null) {
            //Device does not support Bluetooth
            Toast.makeText(this, getString(R.string.bluetooth_not_available),
                    Toast.LENGTH_LONG).show();
            // Without an adapter it goes back to the main screen, and the return skips all later
            // setup of views, connection and dialog.
            Pluglightools.changeview(mHandler,this,"MainActivity",TAG,null);
            return;
        }
        else {
            //check if bluetooth is enable if not try to switch on
            if(!mBluetoothAdapter.isEnabled()){
                //Silently enable bluetooth
                mBluetoothAdapter.enable();
            }
        }

        // Must exist before onStart passes it to bindService.
        mConnection = new BluetoothService(this);

        //Init GUI
        battery = (ImageView)findViewById(R.id.img_battery);
        ledOn = (Button)findViewById(R.id.button_on);
        ledOff = (Button)findViewById(R.id.button_off);
        button_reload = (Button)findViewById(R.id.button_reload);
        // GONE also frees its space, while the battery views below are only INVISIBLE and keep
        // their place.
        button_reload.setVisibility(View.GONE);

        tvConnect = (TextView)findViewById(R.id.tvConnect);
        tvBattery = (TextView)findViewById(R.id.tvBattery);
        battery.setVisibility(View.INVISIBLE);
        tvBattery.setVisibility(View.INVISIBLE);

        //Init Context
        ctx = this;

        // Wraps mHandler so the service's messages land on this activity; onStart builds it again.
        communicationInterface = new ComInterface(this, mHandler);

        //Init progress dialog
        progress = new android.app.ProgressDialog(this,R.style.MyTheme);
        progress.setTitle(R.string.app_name);
        progress.setIndeterminate(false);
        progress.setProgressNumberFormat(null);

        ledOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Each button sends its BfCommut.MODE byte; the handler disables both buttons
                // whenever the link state is not reading.
                toggleLed(true, BfCommut.MODE.FORCED_ON.get_Mode());
            }
        });

        ledOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                toggleLed(false, BfCommut.MODE.FORCED_OFF.get_Mode());
            }
        });

    }

    /**
     * Records the asked state, then queues one FRAME_SET_OUT_STATUS frame whose source and
     * destination are both the broadcast address and whose payload is the single mode byte, e.g.
     * the FORCED_ON byte for the on button, using the TxTimeOut2s timeout. mService must already
     * be set by onServiceConnected.
     */
    private void toggleLed(boolean status, byte state)
    {
        //Update interface
        ledStatus = status;

        //Create Frame
        FrameObject toSend = new FrameObject(FrameObject.framesList.FRAME_SET_OUT_STATUS, Globals.AddrBraodCast, Globals.AddrBraodCast, Byte.valueOf(state));

        //Send Frame
        mService.pushFrameToSend(toSend, Globals.TxTimeOut2s, false);

    }


    /**
     * Runs on every return to the foreground, so the interface is rebuilt and the service bound
     * each time; onStop undoes the binding.
     */
    @Override
    protected void onStart() {

        super.onStart();

        //Init context
        ctx = this;

        communicationInterface = new ComInterface(this, mHandler);

        //Bind service
        Intent intent= new Intent(this, BluetoothSppClient.class);
        // The bindService result becomes mBound so onStop only unbinds an accepted binding;
        // startService keeps the service running after unbind.
        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        startService(intent);

    }



    @Override
    protected void onStop() {

        super.onStop();

        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // flag guards the call.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a cancelled device-connection request is handled, by going back to the main screen;
        // other results are ignored.
        if(requestCode == Globals.REQUEST_CONNECT_DEVICE){
            if(resultCode == RESULT_CANCELED){

                Pluglightools.changeview(mHandler,this,"MainActivity",TAG,null);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its fonts apply to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    //*****************************************************************************************************************************************
    //*******************************************************SERVICE***************************************************************************
    //*****************************************************************************************************************************************

    private class BluetoothService implements ServiceConnection {

        /**
         * Weak, so the connection does not keep the activity alive; get() may return null once it
         * is collected.
         */
        private WeakReference<Context> mContext;

        public BluetoothService(Context context)
        {
            mContext = new WeakReference<Context>(context);
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            BluetoothSppClient.BluetoothSppClientBinder binder = (BluetoothSppClient.BluetoothSppClientBinder)iservice;

            mService = binder.getService();

            Log.e("DevTrace","address "+Globals.BfPassConnected.getAdress());

            // With a bound service and a stored address other than the compared literal, the
            // service is reused; otherwise a new client is built on the context and started.
            if(mService != null && !Globals.BfPassConnected.getAdress().equalsIgnoreCase("00:00:00:00:00:00"))
            {
                BluetoothSppClient.Enum_BT_Status status = binder.getStateService();

                // Handed over before any start, so link events from now on reach this activity's
                // handler.
                binder.setService(communicationInterface, Globals.BfPassConnected.getAdress());

                // A link that is not reading shows the connecting dialog (only once) and is
                // started; a reading link is not restarted and the controls come back at once.
                if(status != BluetoothSppClient.Enum_BT_Status.STATE_READING)
                {
                    if(!progress.isShowing())
                    {
                        progress.setMessage(mContext.get().getString(R.string.bluetooth_connecting));
                        progress.show();
                    }

                    mService.start();
                }

                else
                {
                    binder.setStateService(status);
                    progress.cancel();

                    //Restore Action Button
                    ledOn.setEnabled(true);
                    ledOff.setEnabled(true);

                    Log.e("DevTrace","ledled 1 | "+ledStatus);

                    // Shows the button for the opposite action: after an "on" request the off
                    // button, otherwise the on button.
                    if(ledStatus)
                        ledOff.setVisibility(View.VISIBLE);
                    else
                        ledOn.setVisibility(View.VISIBLE);

                }
            }

            else
            {
                if(!progress.isShowing())
                {
                    progress.setMessage(mContext.get().getString(R.string.bluetooth_connecting));
                    progress.show();
                }

                // Built with new, so this client is a separate object from the bound service.
                mService = new BluetoothSppClient(mContext.get(), communicationInterface);
                mService.start();
            }

            mBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The service is gone, so the reference is cleared and onStop skips unbinding.
            mService = null;
            mBound = false;
        }
    }

    //*****************************************************************************************************************************************
    //**************************************************BLUETOOTHSPPCLIENTHANDLER**************************************************************
    //*****************************************************************************************************************************************

    private class BluetoothSppClientHandler extends Handler{

        private WeakReference<Context> mContext;

        public BluetoothSppClientHandler(Context current_context)
        {
            mContext = new WeakReference<Context>(current_context);
        }

        @Override
        public void handleMessage(Message msg) {

            Log.e("DevTrace","BluetoothSppClientHandler "+msg.what);

            // msg.what selects the event; unknown codes are ignored.
            switch (msg.what) {

                case Globals.MESSAGE_STATE_CHANGE: // connection state change
                    // arg1 carries the link state id; buttons stay usable only in STATE_READING,
                    // so no frame can be queued while connecting or disconnected.
                    if(msg.arg1 != BluetoothSppClient.Enum_BT_Status.STATE_READING.id)
                    {
                        //Deactivate Action Button
                        ledOn.setEnabled(false);
                        ledOff.setEnabled(false);
                    }else
                    {
                        //Activate Action Button
                        ledOn.setEnabled(true);
                        ledOff.setEnabled(true);
                        Log.e("DevTrace","ledled 2 | "+ledStatus);
                    }
                    // The shared helper then updates the connection text and dialog for every
                    // state.
                    Pluglightools.Message_State_Change(msg, tvConnect, ctx, progress);
                    break;

                case Globals.MESSAGE_TOAST: // toast message
                    mService.MessageToast_Received(mHandler, mContext.get(), msg.getData().getString(Globals.TOAST));
                    break;


                case Globals.MESSAGE_SENDING: // progress bar displayed during installation
                    // msg.obj must be the FrameObject being sent and arg2 its progress; the dialog
                    // opens on the first such message.
                    progress.setMessage(((FrameObject)msg.obj).getInfo(mContext.get()));

                    if(!progress.isShowing())
                        progress.show();

                    progress.setProgress(msg.arg2);
                    break;

                case Globals.MESSAGE_SENDED: // process finished
                    progress.cancel();
                    Log.e("DevTrace","ledled 3 | "+ledStatus);
                    break;

                // Reaching the reading state closes the dialog and shows the on button.
                case Globals.BT_READING:
                    progress.cancel();
                    Log.e("DevTrace","ledled 4 | ");
                    ledOn.setVisibility(View.VISIBLE);
                    break;

                case Globals.MESSAGE_INTERPRET: //CATCH RESPONSE FRAMES
                    FrameObject CurrentFrame = (FrameObject)msg.obj;

                    // Frames that are not responses are ignored.
                    if(CurrentFrame.isResponse) {

                        BfCommut myCommut = new BfCommut(CurrentFrame.source, CurrentFrame.get_ListDataInfo());



                        // Info and battery frames refresh the battery views the same way; other
                        // types change nothing.
                        switch (CurrentFrame.get_Frame()) {
                            case FRAME_INFO_BF_PASS:
                                myCommut.updateBatteryStatus(battery, tvBattery);
                                break;

                            case FRAME_GET_BATT_INFO:
                                myCommut.updateBatteryStatus(battery, tvBattery);
                                break;
                        }
                    }
                    break;
            }
        }
    }

}
