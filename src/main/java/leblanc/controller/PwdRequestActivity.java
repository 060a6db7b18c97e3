/*
 * Asks for a four-digit group password and, depending on the "nextActivity" intent extra, either
 * checks it against the stored group password or sends a read-configuration frame over the
 * Bluetooth SPP client. The activity moves on only when the reply reports no bad-password error.
 * onStart binds BluetoothSppClient through mConnection, which hands it com, shows the progress
 * dialog and starts the client unless it is already reading. Everything the service and
 * ComInterface report comes back through the static mHandler, which drives the dialog, battery
 * widgets, error text and navigation. Views, context and service sit in static fields shared by
 * the handler, connection and listeners, so they are usable only after onCreate and onStart have
 * run.
 */
package leblanc.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

import leblanc.Maestrio.R;
import leblanc.entity.BfCommut;
import leblanc.entity.Globals;
import leblanc.entity.Group;
import leblanc.protocol.BluetoothSppClient;
import leblanc.protocol.BluetoothSppClient.BluetoothSppClientBinder;
import leblanc.protocol.BluetoothSppClient.Enum_BT_Status;
import leblanc.protocol.ComInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.CRC16Modbus;
import leblanc.tools.Conversion;
import leblanc.tools.Pluglightools;

public class PwdRequestActivity extends Activity {

	private static final String TAG = PwdRequestActivity.class.getSimpleName();
	private static final boolean debug = false;
	private static final boolean Debug_Activity=false;
	/**
	 * Rebuilt with the current context and mHandler in both onCreate and onStart, then passed to
	 * the service when the connection is made.
	 */
	private static ComInterface com;

	private static String paswd;

	private static EditText pass_groupe;
	private static TextView error_text;
	private static ProgressDialog pd;

	/**
	 * Both stay empty until the first create-password reply and are reset in onStart. The handler
	 * tests them with == against the literal "", which matches because the reset assigns that same
	 * literal.
	 */
	private static String pwdA="", pwdB="";
	private static ImageView batt_stat;
	private static TextView percent;

	private static ImageView mValider;

	private static TextView forgot_pw;

	
	private static TextView mconnect;

	
	private static TextView vBname;
	private static ActionBar actionBar;

	/**
	 * Read from the intent in onStart; used only after a read-configuration frame finishes sending
	 * with Sessionvar true.
	 */
	private static String next_activity;

	private static Context ctx;
	private Toolbar toolbar;
	/**
	 * Set once the connection callback runs, so onStop unbinds only a bound service.
	 */
	private static boolean mBound;

	private static BluetoothSppClient mService;
	


	@SuppressLint("HandlerLeak")
	public static Handler mHandler = new Handler() {
		

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			
			case Globals.MESSAGE_STATE_CHANGE: // Bluetooth state change
				// Any state other than reading re-enables the password field, which the
				// forgot-password click makes unfocusable.
				if(msg.arg1!=BluetoothSppClient.Enum_BT_Status.STATE_READING.id){
					pass_groupe.setFocusable(true);
					pass_groupe.setClickable(true);
				}
				Pluglightools.Message_State_Change(msg,mconnect,ctx,pd);
				break;
			case Globals.MESSAGE_TOAST: // toast
				 mService.MessageToast_Received(mHandler, ctx, msg.getData().getString(Globals.TOAST));
				break;

			case Globals.MESSAGE_INTERPRET: // frame received
				
				FrameObject frameobj = (FrameObject) msg.obj ;
				// Only replies are decoded; each is passed to the service first, then wrapped in a
				// BfCommut built from its source and data.
				if(frameobj.isResponse){
					
					mService.checkResponseReceived(frameobj);
					BfCommut BfCom_Received=new BfCommut(frameobj.source,frameobj.get_ListDataInfo());
					switch (frameobj.get_Frame()) {
					// A broadcast can draw several replies: the first fills each code, and later
					// differing codes are only logged, never replacing it.
					case FRAME_CREATE_PWD:
						//First request, save pass
						if(pwdA=="")
						{
							pwdA =Conversion.byteArrayToString_LittleEndian(BfCom_Received.get_paramPwdA());
						}else{//Other response, check if pass is the same
							if(!pwdA.equals(Conversion.byteArrayToString_LittleEndian(BfCom_Received.get_paramPwdA()))){
								Log.e(TAG,"Error paramPwdA "+pwdA+" != "+Conversion.byteArrayToString_LittleEndian(BfCom_Received.get_paramPwdA())+" BfCom Id "+BfCom_Received.get_IdStr());
							}
						}
						
						if(pwdB=="")
						{
							pwdB=Conversion.byteArrayToString_LittleEndian(BfCom_Received.get_paramPwdB());
						}
						else{//Other response, check if pass is the same
							if(!pwdB.equals(Conversion.byteArrayToString_LittleEndian(BfCom_Received.get_paramPwdB()))){
								Log.e(TAG,"Error paramPwdB "+pwdB+" != "+Conversion.byteArrayToString_LittleEndian(BfCom_Received.get_paramPwdB())+" BfCom Id "+BfCom_Received.get_IdStr());
							}
						}
						break;
					case FRAME_READ_CONF:
						// Only replies from the current group are applied. Error 2400 clears the
						// field, shows the error, re-enables the validate button and clears
						// Sessionvar. Any other result sets Sessionvar, which MESSAGE_SENDED
						// checks before saving and moving on.
						if(BfCom_Received.get_GroupId()==Globals.myGroup.get_Id()){
							Globals.myGroup.UpdateListBfCommut(BfCom_Received);
							if(BfCom_Received.check_Error()==2400){ // bad password
								error_text.setTextColor(Color.RED);	
								pass_groupe.setText("");
								error_text.setText(ctx.getString(R.string.err_bad_pwd));
								mValider.setClickable(true);
								Log.e(TAG,ctx.getString(R.string.err_bad_pwd));
								Globals.Sessionvar=false;
							}else {
								if(frameobj.get_Frame()==FrameObject.framesList.FRAME_READ_CONF){
									Globals.Sessionvar=true;
								}
							}
						}
						
						break;
					// Same bad-password handling, but a good reply here does not set Sessionvar.
					case FRAME_SEARCH:
						if(BfCom_Received.get_GroupId()==Globals.myGroup.get_Id()){
							Globals.myGroup.UpdateListBfCommut(BfCom_Received);
							if(BfCom_Received.check_Error()==2400){ // bad password
								error_text.setTextColor(Color.RED);	
								pass_groupe.setText("");
								error_text.setText(ctx.getString(R.string.err_bad_pwd));
								mValider.setClickable(true);
								Log.e(TAG,ctx.getString(R.string.err_bad_pwd));
								Globals.Sessionvar=false;
							}
							
						}
						break;
					// Both frame types carry battery data, shown in the battery image and
					// percentage text.
					case FRAME_INFO_BF_PASS:
					case FRAME_GET_BATT_INFO:
						BfCom_Received.updateBatteryStatus(batt_stat,percent);
						break;
					default:
						break;
					}
					
				}
				break;
			case Globals.BT_READING: // progress bar start
				pd.cancel();
				break;
			case Globals.MESSAGE_SENDING: // progress bar update
				
				// arg2 is the progress value; the dialog is opened on the first update if it is
				// hidden.
				FrameObject f=(FrameObject) msg.obj;
				
				pd.setMessage(f.getInfo(ctx));
				if (!pd.isShowing()) {
					pd.show();
				}
				pd.setProgress(msg.arg2);
				break;
			case Globals.MESSAGE_SENDED: // progress bar end
				
				// arg1 holds the id of the frame that finished. For create-password, the alert
				// lists both codes only when both arrived, otherwise a no-response error. For
				// read-configuration with Sessionvar set, the best decor configuration is named,
				// the group XML written, then the view changes to next_activity.
				pd.cancel();
				if(msg.arg1==FrameObject.framesList.FRAME_CREATE_PWD.get_Id()){
					if(!pwdA.equals("")&&!pwdB.equals("")){
						Pluglightools.showAlert(ctx.getString(R.string.information), ctx.getString(R.string.transfert_code_to_leblanc)+"\n-A : "+pwdA+"\n-B : "+pwdB, ctx);
					}else{
						Pluglightools.showAlert(ctx.getString(R.string.error), ctx.getString(R.string.err_no_response_from_group), ctx);
					}
				}else if (msg.arg1==FrameObject.framesList.FRAME_READ_CONF.get_Id()) {
					if(Globals.Sessionvar){
						Globals.myGroup.Set_BestDecorConfName();
						Group.createConfXmlfile(Globals.myGroup,ctx);
						Pluglightools.changeview(mHandler, ctx, next_activity, TAG, null);
					}
				}
				
				break;
			case Globals.MESSAGE_RX_NOT_RECEIVED: // progress bar error
				
				// On a timeout the dialog closes, the validate button becomes visible again and a
				// toast names the frame and its destination.
				FrameObject Frame_error =(FrameObject) msg.obj ;
				
				pd.cancel();
				mValider.setVisibility(View.VISIBLE);
				Toast.makeText(ctx, String.format((ctx.getString(R.string.err_no_response_from)),Frame_error.get_Frame(),Frame_error.dest), Toast.LENGTH_LONG).show();	
				break;
		
			default:
				break;
			}
		}
	};
	/**
	 * Bridges the bound service into the static fields; mService stays null until this connects,
	 * so the button listeners need it bound first.
	 */
	private static ServiceConnection mConnection = new ServiceConnection() 
	{
				@Override
				public void onServiceConnected(ComponentName className,
						IBinder service) 
				{
					
		
					// We've bound to BluetoothSppclient, cast the IBinder and get BluetoothSppclient instance
					BluetoothSppClientBinder binder = (BluetoothSppClientBinder) service;
					mService = binder.getService(); 
					// With a service and a recorded device address other than the all-zero one,
					// the binder gets com and that address. If not already reading, the dialog
					// shows and the client starts; otherwise the state is re-applied and the
					// dialog closed.
					if(mService !=null&&(!Globals.BfPassConnected.getAdress().equalsIgnoreCase("00:00:00:00:00:00"))){
						Enum_BT_Status Bt_state=binder.getStateService();
		
						binder.setService(com,Globals.BfPassConnected.getAdress());
		
						if(Bt_state!=Enum_BT_Status.STATE_READING)
						{
							if (!pd.isShowing()) {
								pd.setMessage(ctx.getString(R.string.bluetooth_connecting));
								pd.show();
							}			
		
							mService.start();
						}
						else
						{
							binder.setStateService(Bt_state);
							pd.cancel();
						}
						
						
					}
					else
					{
						
						
							// Otherwise a new BluetoothSppClient is built directly from ctx and
							// com and started, replacing the bound instance.
							if (!pd.isShowing()) 	{
								pd.setMessage(ctx.getString(R.string.bluetooth_connecting));
								pd.show();
							}
							mService= new BluetoothSppClient(ctx,com);
							mService.start();
			
					}
					
					mBound = true;
				}
		
				@Override
				public void onServiceDisconnected(ComponentName arg0) 
				{
					mService = null;
					mBound = false;
				}
			};

	Set<BluetoothDevice> pairedDevices;
	private static BluetoothAdapter mBluetoothAdapter;
	String xmlpass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		
		
		setContentView(R.layout.activity_pwdrequest);
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the activity leaves for MainActivity before any view or listener is
		// set up.
		if (mBluetoothAdapter == null) { // Device does not support Bluetooth
			Toast.makeText(this, (getString(R.string.bluetooth_not_available)), Toast.LENGTH_LONG).show();
			Pluglightools.changeview(mHandler, this,"MainActivity",TAG,null);
			return;
		}

		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
			// Turns Bluetooth on directly, without asking the user.
			mBluetoothAdapter.enable();
			}
			
		batt_stat = (ImageView) findViewById(R.id.img_battery);	
		percent = (TextView) findViewById(R.id.tvBattery);
		vBname = (TextView) findViewById(R.id.tvNameGroupe);
		vBname.setText(Globals.myGroup.get_GroupName());

		mValider = (ImageView) findViewById(R.id.imgValider);
		forgot_pw = (TextView) findViewById(R.id.tvPwdforget);
		
		mconnect = (TextView) findViewById(R.id.tvConnect);
		
		pass_groupe = (EditText) findViewById(R.id.mypasswd);
		error_text = (TextView) findViewById(R.id.error_textView);

		 // Battery widgets start hidden until battery data is shown.
		 batt_stat.setVisibility(View.INVISIBLE);
		 percent.setVisibility(View.INVISIBLE);
		
		ctx = this;
		com = new ComInterface(ctx, mHandler);

		// Horizontal, determinate and without the number text; progress values come from
		// MESSAGE_SENDING.
		pd = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setIndeterminate(false);
		pd.setProgressNumberFormat(null);
		
		
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Returns to AssocierdecorsActivity when that is the extra, else MenuGroupActivity; does
		// nothing when the extra is absent.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String nextActivity = getIntent().getStringExtra("nextActivity");
				if (nextActivity != null) {
					if(nextActivity.equalsIgnoreCase("AssocierdecorsActivity")){
						Pluglightools.changeview(mHandler, ctx,"AssocierdecorsActivity", TAG, null);
					}else{
						Pluglightools.changeview(mHandler, ctx,"MenuGroupActivity", TAG, null);
					}
				}
			}
		});

		mValider.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
				// Exactly four characters after trimming: " 1234 " is accepted as "1234", while
				// "123" clears the field and shows the length hint.
				if (pass_groupe.getText().toString().trim().length()==4) 
				{
					paswd=pass_groupe.getText().toString().trim();
					
						
						String nextActivity;
						nextActivity = getIntent().getStringExtra("nextActivity");
						if (nextActivity != null) 
						{
							// For this target the password is only compared with the stored group
							// password; no frame is sent.
							if(nextActivity.equalsIgnoreCase("AssocierdecorsActivity"))
							{
								Log.i(TAG, "xmlpass check");
								if (paswd.equals(Globals.myGroup.get_GroupPwd()))
								{
									Log.i(TAG, " PASS  SUCCES");
									Globals.Sessionvar = true;
									Pluglightools.changeview(mHandler, ctx,getIntent().getStringExtra("nextActivity"), TAG, null);
								} else 
								{
									Log.i(TAG + "stat", " ERRROR ");
									error_text.setTextColor(Color.RED);
							        pass_groupe.setText("");
								    error_text.setText(ctx.getString(R.string.err_bad_pwd));
								    mValider.setClickable(true);
								}
							}else
							{
								// The button is disabled to prevent repeat sends until a
								// bad-password reply. The entered password is stored on the group
								// and a read-configuration frame goes to the BfCommut with the
								// best configuration, with a two-second timeout.
								mValider.setClickable(false);
								Globals.myGroup.set_GroupPwd(paswd);
								FrameObject Frame=new FrameObject(FrameObject.framesList.FRAME_READ_CONF, Globals.myGroup.GetBfCommutIdWithBestConf(), Globals.myGroup.get_Id(),Globals.myGroup);//FRAME_READ_CONF
								mService.pushFrameToSend(Frame, Globals.TxTimeOut2s,true);
							}
							
							
						} 
	
						
						
						
					
				} else 
				{
					pass_groupe.setText("");
					pass_groupe.setHintTextColor(Color.RED);
					pass_groupe.setHint(R.string.err_pwd_lengh);
				}
			}
		});
		forgot_pw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				paswd = pass_groupe.getText().toString().trim();
				// Field locked until the handler sees a non-reading state change.
				pass_groupe.setFocusable(false);
				// ParamA is the CRC16 Modbus of Globals.PREFS_CFG_MAC_ADDR as two little-endian
				// bytes; ParamB is two zeros. The frame is broadcast with the long timeout.
				Globals.myGroup.set_ParamA(Conversion.HexString_toLittleEndianTabByte( CRC16Modbus.getCr16(Globals.PREFS_CFG_MAC_ADDR).trim(), 2));
				Globals.myGroup.set_ParamB(new byte[]{0,0});
				
				FrameObject Frame=new FrameObject(FrameObject.framesList.FRAME_CREATE_PWD, Globals.AddrBraodCast, Globals.myGroup.get_Id(),Globals.myGroup);//FRAME_CREATE_PWD
				mService.pushFrameToSend(Frame, Globals.TxTimeOutLong,false);
				
			}

		});
				
		
	}



	@Override
	protected void onStart() {
		super.onStart();
		ctx = this; 
		// Cleared on every start so an earlier success cannot trigger navigation after the next
		// sending.
		Globals.Sessionvar = false;
		com = new ComInterface(ctx, mHandler);
		
		Intent Serv_intent = new Intent(ctx, BluetoothSppClient.class);
		// Bound with auto-create and also started.
		bindService(Serv_intent, mConnection, Context.BIND_AUTO_CREATE);	
			
		startService(Serv_intent);
		
		next_activity = getIntent().getStringExtra("nextActivity");
		
		// Cleared so replies from an earlier forgot-password request are not mixed with new ones.
		pwdA="";
		pwdB="";
	}

 

	@Override
	public synchronized void onResume() {
		
			// The field is emptied on every resume.
			clear(pass_groupe);
			
		
		super.onResume();

	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		
		// The flag is reset so a later stop does not unbind again.
		if (mBound) { 
			unbindService(mConnection);
			mBound = false;
	    }
	}

	@Override
	protected void onDestroy() 
	{		
		super.onDestroy();
	}

	public void clear(EditText ed) {
		ed.setText("");
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == Globals.REQUEST_CONNECT_DEVICE) // Bluetooth enable request
		{

			// Cancelling this request sends the user back to MainActivity.
			if (resultCode == Activity.RESULT_CANCELED)
			{
					Pluglightools.changeview(mHandler, ctx,"MainActivity", TAG, null);
			}	
		}	
	}


	
	
	
	/**
	 * Back does nothing; the user leaves through the toolbar or after validation.
	 */
	@Override
    public void onBackPressed()
    {
     
    }

}
