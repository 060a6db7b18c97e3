/*
 * Lists switch modules found over a Bluetooth SPP link and joins the checked ones to a group read
 * from the app's stored XML config files. In onStart the activity binds to BluetoothSppClient. The
 * ServiceConnection then either starts the link or sends a broadcast FRAME_SEARCH. Replies come
 * back through ComInterface into mHandler, which fills listBfCommut_Free. On validation, modules
 * that are ON and checked are queued in listBfCommut_toAdd and handled one at a time from the
 * head: FRAME_ADD_TO_GROUP, then FRAME_WRITE_CONF until the CRC matches, then FRAME_SET_OUT_STATUS
 * AUTO, which drops the head and starts the next. The handler, adapters and listeners all share
 * state through static fields.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import leblanc.Maestrio.R;
import leblanc.entity.BfCommut;
import leblanc.entity.Globals;
import leblanc.entity.Group;
import leblanc.protocol.BluetoothSppClient;
import leblanc.protocol.ComInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.BfCommutIdComp;
import leblanc.tools.Pluglightools;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The anonymous Handler subclass below holds a reference to the activity; the annotation silences
 * the lint warning about that.
 */
@SuppressLint("HandlerLeak") 
public class AssocierdecorsActivity extends Activity {
	private final static String TAG = AssocierdecorsActivity.class.getSimpleName(); private static final boolean D = false; // Debugv
	private static final boolean Debug_Activity = false; // Debugv
	static boolean existBfCommut = false;
	static boolean existGroup = false;
	
	/**
	 * Last module tapped in the list, set by both the row click listener and the row checkbox
	 * listener.
	 */
	private static BfCommut bfCommutSelect;
	private static Context ctx;
	/**
	 * True from bindService until onServiceDisconnected or onStop; onStop only unbinds
	 * while it is true.
	 */
	private static boolean mBound = false;
	private static ComInterface communicationInterface;
	private static BluetoothSppClient mService;
	Set<BluetoothDevice> pairedDevices;
	private Toolbar toolbar;
	/**
	 * Set by onBack; when a FRAME_SET_OUT_STATUS completion arrives (MESSAGE_SENDED) it makes the
	 * handler leave for InstallationActivity and is then reset.
	 */
	private static boolean mReturn = false;
	private static BluetoothAdapter mBluetoothAdapter;

	private static Button actualiser;
	private static CheckBox chkAll;
	private static ImageView imgValider;
	private static ImageView battery;
	private static TextView tvConnect;
	private static TextView tvBattery;
	private static TextView proxi;
	private static TextView select;
	private static Button valider ;
	private static ListView groupListView;
	private static ListView bfCommutListView;
	private static Button delete;
	/**
	 * Index of the group row clicked last, or -1 when none has been clicked since onCreate or
	 * the selected group's file was deleted; update_GroupSelected uses it to clear the previous row.
	 */
	static private int oldPosition ;
	/**
	 * Modules that reported the broadcast group id, kept sorted by id; this same list instance
	 * backs adapterBfCommut, so changing it and calling notifyDataSetChanged redraws the list.
	 */
	private static ArrayList<BfCommut> listBfCommut_Free;
	/**
	 * Ids of checked modules, stored as id -> id; only the keys are ever read.
	 */
	private static Map<Integer, Integer> listBfCommut_Selected;
	/**
	 * Association queue; every frame of the sequence goes to element 0, and an entry is removed
	 * only when its AUTO reply arrives.
	 */
	private static ArrayList<BfCommut> listBfCommut_toAdd;
	private static ArrayList<BfCommut> listResponse;
	/**
	 * Groups parsed from the app-private files by udpdategrouplist; also the list shown by
	 * adapterGroup.
	 */
	private static ArrayList<Group> listOfConfigFile ;
	private static InteractiveArrayAdapter adapterBfCommut;
	private static AssocierGroupAdapter adapterGroup;
	private static String previousActivity;
	private static ProgressDialog progress;
	/**
	 * Cleared at each start and validation, set when the queue empties, and combined with mReturn
	 * in MESSAGE_SENDED to decide whether to leave the screen.
	 */
	private static boolean endAction = false;
	public Runnable DecorUpdater = new Runnable(){
		public void run(){
			bfCommutListView.setAdapter(adapterBfCommut);
			adapterBfCommut.notifyDataSetChanged();
		}
	};
	/**
	 * Receives messages posted through ComInterface. MESSAGE_INTERPRET carries a FrameObject;
	 * MESSAGE_SENDING, MESSAGE_SENDED and MESSAGE_RX_NOT_RECEIVED drive the progress dialog;
	 * BT_READING starts a search; MESSAGE_STATE_CHANGE and MESSAGE_TOAST are passed on to helpers.
	 */
	public Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			Bundle data =  msg.getData();
			switch (msg.what) {
			case Globals.MESSAGE_STATE_CHANGE: 
				// Connection-state handling is delegated, with the status text view and the
				// progress dialog it may update.
				Pluglightools.Message_State_Change(msg, tvConnect, ctx,progress);
				break;
			case Globals.MESSAGE_TOAST: 
				mService.MessageToast_Received(mHandler,ctx,data.getString(Globals.TOAST));
				break;
			case Globals.MESSAGE_INTERPRET: 
				// Only frames flagged as responses are processed; any MESSAGE_INTERPRET message still ends
				// with a list refresh at the bottom.
				FrameObject lObjFrameObject = (FrameObject)msg.obj;
				FrameObject.framesList frameRec = lObjFrameObject.get_Frame();
   
				if(lObjFrameObject.isResponse){// construire une liste des réponses et traites après
 					// Every response is reported to the service before the lists are touched.
 					mService.checkResponseReceived(lObjFrameObject);
					// The reply is turned into a BfCommut from its source id and data fields, so
					// its group id, CRC, relay and mode can be compared with local state.
					BfCommut mBfCommutRec = new BfCommut(lObjFrameObject.source,lObjFrameObject.get_ListDataInfo());
					switch(frameRec){
					case FRAME_GET_BATT_INFO:
					case FRAME_INFO_BF_PASS:
 						{
 							// Battery replies only update the battery widgets and do not touch the
 							// module lists.
 							mBfCommutRec.updateBatteryStatus(battery, tvBattery);
 					break;	
 						}
	 				case FRAME_ADD_TO_GROUP:
 						{
 						// The reply counts only if its source is still in the free list and now
 						// carries the selected group's id. Example: queue [12, 15], reply from 12
 						// with group 3 while myGroup is 3: module 12 leaves the free list and the
 						// selection, and FRAME_WRITE_CONF goes to the queue head, 12.
 						for (int i = 0; i < listBfCommut_Free.size(); i++) {
	 							if(mBfCommutRec.get_Id() == listBfCommut_Free.get(i).get_Id() ){
	 								if(mBfCommutRec.get_GroupId() == Globals.myGroup.get_Id()){
											listBfCommut_Free.remove(i);
											listBfCommut_Selected.remove(mBfCommutRec.get_Id());
											// Uses the queue head rather than the replying module;
											// the queue is non-empty while a validation runs
											// because entries only leave on their AUTO reply.
											BfCommut mBfCommut = listBfCommut_toAdd.get(0);
											Log.d(TAG,"FRAME_ADD_TO_GROUP: FRAME_WRITE_CONF "+mBfCommut.get_Id()+" "+Globals.myGroup.get_Id()); 					
											FrameObject lFrameObject = new FrameObject(FrameObject.framesList.FRAME_WRITE_CONF,mBfCommut.get_Id(),Globals.AddrBraodCast,Globals.myGroup);
											mService.pushFrameToSend(lFrameObject,Globals.TxTimeOut2s,true);
	 								}else{ //traiter Status Groupd Id;
 			 							// A group mismatch is logged only when the module reports
 			 							// a non-zero error; no frame is sent in this branch.
 			 							if(mBfCommutRec.check_Error() != 0) 
	 										Log.i(TAG,"BAD GROUP_ID RX "+frameRec+" srcId : "+mBfCommutRec.get_IdStr()+" Group : "+mBfCommutRec.get_GroupIdStr()+" lastError : "+mBfCommutRec.get_LastErrorStr());
	 								}
	 							// Stops at the first module with the matching id.
	 							break;
	 						}
	 						}
	 					break;
 						}
	 				case FRAME_WRITE_CONF: 
 					{
 						// Three outcomes for a module in the selected group: CRC equal, the next
 						// step is AUTO mode; CRC different but same group name, the config is
 						// written again with the group id passed instead of the broadcast address;
 						// different name, the sequence restarts at FRAME_ADD_TO_GROUP.
 						for (int i = 0; i < listBfCommut_toAdd.size(); i++) {
	 							if(mBfCommutRec.get_Id() == listBfCommut_toAdd.get(i).get_Id() ){
	 								if(Globals.myGroup.get_Id() == mBfCommutRec.get_GroupId()){
										// Arrays.equals compares the CRC arrays element by
										// element, not by reference.
										if(Arrays.equals(Globals.myGroup.get_Crc16Conf(), mBfCommutRec.get_Crc16Conf())){
											// alors passons à l'étape suivante AUTO 
											BfCommut mBfCommut = listBfCommut_toAdd.get(0);
											// The two CRC bytes are cast to int for the log.
											Log.d(TAG,"FRAME_WRITE_CONF: FRAME_SET_OUT_STATUS "+mBfCommut.get_Id()+" "+(int)mBfCommutRec.get_Crc16Conf()[0]+","+(int)mBfCommutRec.get_Crc16Conf()[1]); 					
	 										FrameObject lFrameObject = new FrameObject(FrameObject.framesList.FRAME_SET_OUT_STATUS,mBfCommut.get_Id(),Globals.AddrBraodCast,BfCommut.MODE.AUTO.get_Mode());
											mService.pushFrameToSend(lFrameObject,Globals.TxTimeOut2s,true);
	 									}else{ // si le nom du group est identique mais pas le crc16Conf; alors faire du neuf.
	 										if(mBfCommutRec.get_GroupName().equals(Globals.myGroup.get_GroupName())){
 												BfCommut mBfCommut = listBfCommut_toAdd.get(0);
												Log.d(TAG,"FRAME_WRITE_CONF: FRAME_WRITE_CONF "+mBfCommut.get_Id()+" "+(int)mBfCommutRec.get_Crc16Conf()[0]+","+(int)mBfCommutRec.get_Crc16Conf()[1]); 					
		 										FrameObject lFrameObject = new FrameObject(FrameObject.framesList.FRAME_WRITE_CONF,mBfCommut.get_Id() , Globals.myGroup.get_Id(),Globals.myGroup);
	 									 		mService.pushFrameToSend(lFrameObject,Globals.TxTimeOut2s,true);
		 										}else{
		 											BfCommut mBfCommut = listBfCommut_toAdd.get(0);
													Log.d(TAG,"FRAME_WRITE_CONF: FRAME_ADD_TO_GROUP "+mBfCommut.get_Id()+" "+(int)mBfCommutRec.get_Crc16Conf()[0]+","+(int)mBfCommutRec.get_Crc16Conf()[1]); 					
			 										FrameObject lFrameObject = new FrameObject(FrameObject.framesList.FRAME_ADD_TO_GROUP,mBfCommut.get_Id() , Globals.myGroup.get_Id(),Globals.myGroup);
		 									 		mService.pushFrameToSend(lFrameObject,Globals.TxTimeOut2s,true);
		 										}
	 									}
	 								}else // traiter Status Groupd Id;
	 									Log.i(TAG,frameRec+" BAD Group Id srcId : "+mBfCommutRec.get_IdStr()+" Group : "+mBfCommutRec.get_GroupIdStr()+" lastError : "+mBfCommutRec.get_LastErrorStr());
									break;
	 						}
 						}
 					break;
 					}
	 				case FRAME_SET_OUT_STATUS: 
 					case FRAME_SEARCH:	
 					{
 						Log.d("debugtag",String.valueOf(mBfCommutRec.get_GroupId()));
 						// Only modules reporting the broadcast group id are treated as free and
 						// eligible for association.
 						if(mBfCommutRec.get_GroupId() == Globals.AddrBraodCast){
 							boolean find = false;
 							int cpt = 0;
 							// On a match the loop breaks with cpt still at the matching index,
 							// which the else branch below uses to replace the stored entry with
 							// the fresh reply.
 							for (cpt = 0; cpt < listBfCommut_Free.size(); cpt++) {
	 								if(listBfCommut_Free.get(cpt).get_Id() == mBfCommutRec.get_Id()){
	 									find = true;
	 								}
		 							if(find) break;
	 						}
 							if(!find) {
 								
 								// New modules start out checked. Example: free [4, 9] and a reply
 								// from 7 gives [4, 7, 9] after sorting, with 7 added to the
 								// selection.
 								listBfCommut_Free.add(mBfCommutRec);
 								listBfCommut_Selected.put(mBfCommutRec.get_Id(), mBfCommutRec.get_Id());
 								if(1 < listBfCommut_Free.size()){
 									Collections.sort(listBfCommut_Free, new BfCommutIdComp());
 								}
 								
 								// A newly found module that is OFF is forced ON. Validation only
 								// queues modules whose relay is ON, so without this frame a new
 								// module could not be added until switched by hand.
 								if(mBfCommutRec.get_Relais() == BfCommut.OUT_STATUS.OFF){
 									FrameObject lFrameObject = new FrameObject(FrameObject.framesList.FRAME_SET_OUT_STATUS,mBfCommutRec.get_Id(),Globals.AddrBraodCast,BfCommut.MODE.FORCED_ON.get_Mode());
 									mService.pushFrameToSend(lFrameObject,Globals.TxTimeOut2s,true);
 								}

							}else{
 								listBfCommut_Free.set(cpt, mBfCommutRec);
 							}
 							break;
 						}else if(frameRec == FrameObject.framesList.FRAME_SET_OUT_STATUS && mBfCommutRec.get_Mode() == BfCommut.MODE.AUTO){
 							// retirer le bf commut de listBfCommut_toAdd;
 							for (int i = 0; i < listBfCommut_toAdd.size(); i++) {
 			 					if(mBfCommutRec.get_Id() == listBfCommut_toAdd.get(i).get_Id() ){
 									listBfCommut_toAdd.remove(i);
 			 						break;
 			 					}
 							}
 							// retirer le bf commut de listBfCommut_Free;
 							for (int i = 0; i < listBfCommut_Free.size(); i++) {
 			 					if(mBfCommutRec.get_Id() == listBfCommut_Free.get(i).get_Id() ){
										listBfCommut_Free.remove(i);
										listBfCommut_Selected.remove(mBfCommutRec.get_Id());
										break;
			 					}
 							}
 			 				if(listBfCommut_toAdd.size() > 0) {
 								BfCommut mBfCommut = listBfCommut_toAdd.get(0);
										FrameObject lFrameObject = new FrameObject(FrameObject.framesList.FRAME_ADD_TO_GROUP,mBfCommut.get_Id(),Globals.AddrBraodCast,Globals.myGroup);
										mService.pushFrameToSend(lFrameObject,Globals.TxTimeOut2s,true);
 								
 							} else
 								endAction = true;
 							break;
 						}else
 							break;
 					}
 					
 					default:break;
					}
				}
				// Runs after every frame message so the rows follow the list changes above.
				adapterBfCommut.notifyDataSetChanged();
				break;
			case Globals.MESSAGE_SENDING:
				// Progress message: text from the frame's info, progress value from arg2; the
				// dialog is shown only if it is not already visible.
				progress.setMessage(((FrameObject)msg.obj).getInfo(ctx));
				if(!progress.isShowing())
					progress.show();
				progress.setProgress(msg.arg2);
				break;
			case Globals.MESSAGE_SENDED:
				progress.cancel();
				imgValider.setVisibility(View.VISIBLE);

				// The count shown is the number of modules still free.
				proxi.setText( String.valueOf(listBfCommut_Free.size()));
				{ 
					// arg1 holds the id of the finished frame type. The non-short-circuit | and &
					// give the same result as || and && here. Example: after onBack's broadcast
					// AUTO, mReturn is true and arg1 is FRAME_SET_OUT_STATUS, so the screen
					// switches to InstallationActivity.
					boolean b = msg.arg1 == FrameObject.framesList.FRAME_SET_OUT_STATUS.get_Id();
					b = (mReturn | endAction) & b;
					if(b){
						mReturn = false;
						Pluglightools.changeview(mHandler, ctx,  "InstallationActivity" , TAG,null);
					}
				}
				break;
			case Globals.MESSAGE_RX_NOT_RECEIVED:
 				progress.cancel();
 				imgValider.setVisibility(View.VISIBLE);
 				// No response: the progress dialog closes, the validate icon returns, and the
 				// toast names the frame type and destination that went unanswered.
 				Toast.makeText(ctx,String.format(ctx.getString(R.string.err_no_response_from),((FrameObject)msg.obj).get_Frame() ,((FrameObject)msg.obj).dest ) ,Toast.LENGTH_LONG).show();

				break;
			case Globals.BT_READING:
				// BT_READING closes the progress dialog, hides the validate icon and sends a
				// broadcast search; the last argument is false, as for every search in this class.
				FrameObject lFrameObject = new FrameObject(FrameObject.framesList.FRAME_SEARCH,Globals.AddrBraodCast,Globals.AddrBraodCast,null);
				progress.cancel();
				imgValider.setVisibility(View.GONE);
				mService.pushFrameToSend(lFrameObject,Globals.TxTimeOut2s,false);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Static so it survives activity instances; it reads the static ctx, progress and
	 * communicationInterface, so onStart must set those before binding.
	 */
	private static ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			BluetoothSppClient.BluetoothSppClientBinder binder = (BluetoothSppClient.BluetoothSppClientBinder) service;
			mService = binder.getService();
			// When the binder returns a service and the stored address check passes, the binder is
			// given this activity's ComInterface. If the link is not in STATE_READING it is
			// started with a progress dialog; otherwise the state is set again and a search is
			// sent at once.
			if(mService != null && !Globals.BfPassConnected.getAdress().equalsIgnoreCase("00:00:00:00:00:00")){
   				BluetoothSppClient.Enum_BT_Status currentState = binder.getStateService();
   				binder.setService(communicationInterface,Globals.BfPassConnected.getAdress());
  				if(currentState != BluetoothSppClient.Enum_BT_Status.STATE_READING){
 					if(!progress.isShowing()){
						progress.setMessage(ctx.getString(R.string.bluetooth_connecting));
  					progress.show();
					}
					mService.start();
 				}
 				else{
 					binder.setStateService(currentState);
 					FrameObject lFrameObject = new FrameObject(FrameObject.framesList.FRAME_SEARCH,Globals.AddrBraodCast,Globals.AddrBraodCast,null);
 					mService.pushFrameToSend(lFrameObject,Globals.TxTimeOut2s,false); 
 				}
 			}
			else{
				if(!progress.isShowing()){
					progress.setMessage(ctx.getString(R.string.bluetooth_connecting));
					progress.show();
				}
				// In the other branch the client is built directly with the context and
				// ComInterface instead of being taken from the binder; mBound is set in both
				// branches.
				mService = new BluetoothSppClient(ctx,communicationInterface);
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_associer);
		ctx = AssocierdecorsActivity.this;

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
       
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AssocierdecorsActivity.this.onBack();
				
			}
		});
		actualiser = (Button) findViewById(R.id.button_reload);
		
		
		
		battery = (ImageView) findViewById(R.id.img_battery);
		imgValider = (ImageView) findViewById(R.id.imgValider);
		tvConnect = (TextView) findViewById(R.id.tvConnect);
		tvBattery = (TextView) findViewById(R.id.tvBattery);
		
		chkAll = (CheckBox) findViewById(R.id.chkAll);
		
		proxi = (TextView) findViewById(R.id.textproxi);
		select = (TextView) findViewById(R.id.textselect);
		
		groupListView = (ListView) findViewById(R.id.ListViewexp);
		bfCommutListView = (ListView) findViewById(R.id.listView1);
		
		delete = (Button) findViewById(R.id.button_deletexmlfile);
		
		oldPosition = -1;

		actualiser.setVisibility(View.VISIBLE);
		battery.setVisibility(View.INVISIBLE);
		imgValider.setVisibility(View.INVISIBLE);
		tvBattery.setVisibility(View.INVISIBLE);

	    listBfCommut_Free = new ArrayList<BfCommut>();
	    listBfCommut_Selected = new HashMap<Integer, Integer>();
	    listBfCommut_toAdd = new ArrayList<BfCommut>();
	    listResponse = new ArrayList<BfCommut>();
	    listOfConfigFile = new ArrayList<Group>();
	    
	    // The path by which frames reach mHandler; onStart builds it again so it is bound to the
	    // current context.
	    communicationInterface = new ComInterface(ctx,mHandler);

		adapterGroup = new AssocierGroupAdapter(this,listOfConfigFile);
		adapterBfCommut = new InteractiveArrayAdapter(this,listBfCommut_Free);
		progress = new ProgressDialog(this,ProgressDialog.THEME_HOLO_DARK);
    	// Horizontal determinate bar; a null number format hides the "n/m" counter text.
    	progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
    	progress.setIndeterminate(false); 
    	progress.setProgressNumberFormat(null);
		
		actualiser.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Refresh empties the module lists but not the selection map. Stale ids there do
				// no harm, because validation only checks ids still in the free list and a
				// rediscovered module is re-added to the selection anyway.
				listBfCommut_Free.clear();
				listBfCommut_toAdd.clear();
				listResponse.clear();
				previousActivity = "";
				udpdategrouplist();
				imgValider.setVisibility(View.INVISIBLE);
				FrameObject lFrameObject = new FrameObject(FrameObject.framesList.FRAME_SEARCH,Globals.AddrBraodCast,Globals.AddrBraodCast,null);
				mService.pushFrameToSend(lFrameObject,Globals.TxTimeOut2s,false);
			}
		});
		
		chkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Forces every free module ON or OFF with a 1000 ms timeout, then rebuilds the
				// selection to all modules or none, so the checkboxes match the relays.
				for (BfCommut lBfCommut : listBfCommut_Free) {
					FrameObject lFrameObject = new FrameObject(FrameObject.framesList.FRAME_SET_OUT_STATUS,lBfCommut.get_Id(),Globals.AddrBraodCast,isChecked ? BfCommut.MODE.FORCED_ON.get_Mode() : BfCommut.MODE.FORCED_OFF.get_Mode());
    				mService.pushFrameToSend(lFrameObject,Globals.TxTimeOut1s,true);
				}
				listBfCommut_Selected.clear();
				if(isChecked)
					for (BfCommut lBfCommut : listBfCommut_Free) {
						listBfCommut_Selected.put(lBfCommut.get_Id(), lBfCommut.get_Id());	
					}
					adapterBfCommut.notifyDataSetChanged();
			}
		});
		imgValider.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endAction = false;
				listBfCommut_toAdd.clear();
				// Queue entries must be both ON and checked. Example: 4 (ON, checked), 7 (OFF,
				// checked), 9 (ON, unchecked) gives the queue [4].
				for (BfCommut lBfCommut : listBfCommut_Free) {
					if(lBfCommut.get_Relais() == BfCommut.OUT_STATUS.ON && listBfCommut_Selected.containsKey(lBfCommut.get_Id()))
						listBfCommut_toAdd.add(lBfCommut);
				}
				if(Globals.myGroup.isGroupNull() || listBfCommut_toAdd.size() <= 0){
					Pluglightools.showAlert(AssocierdecorsActivity.this.getString(R.string.error), AssocierdecorsActivity.this.getString(R.string.err_no_bf_or_group_select),ctx);
					return;
				}else{
					// update_GroupSelected clears this flag, so after choosing a group validation
					// goes to PwdRequestActivity until something sets it again.
					if(Globals.Sessionvar){
						if(listBfCommut_toAdd.size() <= 0){
							Pluglightools.showAlert(AssocierdecorsActivity.this.getString(R.string.error),AssocierdecorsActivity.this.getString(R.string.err_no_bf_select),ctx);
							return;
						}
						imgValider.setVisibility(View.INVISIBLE);
						BfCommut mBfCommut = listBfCommut_toAdd.get(0);
						Log.d(TAG,"VALIDER: FRAME_ADD_TO_GROUP "+mBfCommut.get_Id()+" "+Globals.myGroup.get_Id());
						// Starts the chain for the queue head; the handler's reply cases carry it
						// on through the rest of the queue.
						FrameObject lFrameObject = new FrameObject(FrameObject.framesList.FRAME_ADD_TO_GROUP,mBfCommut.get_Id(),Globals.AddrBraodCast,Globals.myGroup);
						mService.pushFrameToSend(lFrameObject, Globals.TxTimeOut2s,true);
					}
					else{
						Pluglightools.changeview(mHandler, ctx,  "PwdRequestActivity" , TAG,"AssocierdecorsActivity");
						return;
					}
				} 
			}	
		});

	    groupListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		groupListView.setAdapter(adapterGroup);
		groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				update_GroupSelected(position);
			}
		});
		
		bfCommutListView.setAdapter(adapterBfCommut);
		
		bfCommutListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position,long arg3) {
				// A row click toggles the selection through the checkbox's own listener, which the
				// adapter made non-clickable. It also toggles the relay: OFF gets FORCED_ON,
				// anything else FORCED_OFF.
				arg1.findViewById(R.id.checkBox1).callOnClick();
				bfCommutSelect = (BfCommut) parent.getItemAtPosition(position);
				imgValider.setVisibility(View.INVISIBLE);
				FrameObject lFrameObject = new FrameObject(FrameObject.framesList.FRAME_SET_OUT_STATUS,bfCommutSelect.get_Id(),Globals.AddrBraodCast, bfCommutSelect.get_Relais() == BfCommut.OUT_STATUS.OFF ? BfCommut.MODE.FORCED_ON.get_Mode() : BfCommut.MODE.FORCED_OFF.get_Mode());
				mService.pushFrameToSend(lFrameObject,Globals.TxTimeOut2s,true);
			}
		});
		
		delete.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
 				AlertDialog.Builder builder = new AlertDialog.Builder(ctx,AlertDialog.THEME_HOLO_DARK);
 				builder.setTitle(AssocierdecorsActivity.this.getString(R.string.title_popup));
 				// The name and id come from get_Selected, so with no group checked an empty Group
 				// is used. The list entry is removed only if deleting the XML file succeeds.
 				builder.setMessage(String.format(AssocierdecorsActivity.this.getString(R.string.confirm_delete_xml),adapterGroup.get_Selected().toString())).setCancelable(false).setPositiveButton(AssocierdecorsActivity.this.getString(R.string.yes), new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int id) {
 						if(Group.deleteConfigXml(adapterGroup.get_Selected().get_IdStr(), ctx, false)){
 							listOfConfigFile.remove(adapterGroup.get_Selected());
 							oldPosition = -1;
 							select.setText("");
 							adapterGroup.notifyDataSetChanged();
 						}
 					}
 				})
 				.setNegativeButton(AssocierdecorsActivity.this.getString(R.string.no), new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int id) {
 					}
 				});
 				AlertDialog alert = builder.create();
 				alert.show();			
			}
		});
	}
	@Override
	protected void onStart() {
		super.onStart();
		ctx = AssocierdecorsActivity.this;
		// Each start drops earlier discoveries and reloads the group files before binding, so the
		// first search fills empty lists.
		listBfCommut_Free.clear();
		listBfCommut_toAdd.clear();
		listResponse.clear();
		endAction = false;
		if(Globals.myGroup == null)
			Globals.myGroup = new Group();
		udpdategrouplist();
		select.setText(Globals.myGroup.get_GroupName());
		pairedDevices = mBluetoothAdapter.getBondedDevices();
        // With exactly one paired device its name and address are saved as session preferences;
        // with zero or several nothing is saved.
        if(pairedDevices.size() == 1){
        	for(BluetoothDevice device : pairedDevices ){
        		Pluglightools.setSessionPref(device.getName(),device.getAddress(),getApplicationContext());
        	}
        }
		// Built before bindService because onServiceConnected hands the static
		// communicationInterface to the service.
		communicationInterface = new ComInterface(ctx,mHandler);
		Intent intent = new Intent(ctx, BluetoothSppClient.class);
		mBound = this.bindService(intent, mConnection, BIND_AUTO_CREATE);
		startService(intent);
		previousActivity = getIntent().getStringExtra("previousActivity");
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
    public void onBackPressed() {
    	onBack();
	}
   /**
    * Does not finish the activity. It sends AUTO to every module and clears the group, and mReturn
    * makes the completion of that frame (MESSAGE_SENDED) switch the screen.
    */
   private void onBack() {
		setBFCommutMode(BfCommut.MODE.AUTO);
		Globals.myGroup = new Group();
   		mReturn = true;
	}
	private void setBFCommutMode(BfCommut.MODE mode) {
 		// Broadcast both ways, with the same false flag as searches.
 		FrameObject lFrameObject = new FrameObject(FrameObject.framesList.FRAME_SET_OUT_STATUS,Globals.AddrBraodCast,Globals.AddrBraodCast,mode.get_Mode());
 		mService.pushFrameToSend(lFrameObject,Globals.TxTimeOut2s,false);
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Unbinds only while bound.
		if(mBound){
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
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	////////////////////////////////////////////////////
	// 					GROUP                         //
	////////////////////////////////////////////////////
	protected  void udpdategrouplist(){		
		// Every app-private file is parsed as a group config. A file that yields a null group is
		// deleted, and a parse or IO error only prints its stack trace and skips the file.
		String[] arrayFiles = fileList();
		listOfConfigFile.clear();
		for (String i : arrayFiles){
			try {
				Group mGroup = Group.readConfig_Xml(i, ctx);
				if(!mGroup.isGroupNull()) 
					listOfConfigFile.add(mGroup);
				/* Suppression du fichier xml sans nom */
				else{
					Group.deleteConfigXml(i, ctx, true);
					Log.e(TAG,"Error lecture fichier "+i);
				}
			} catch (XmlPullParserException e) {e.printStackTrace();} 
			  catch (IOException e) {e.printStackTrace();}
		}
		// The adapter is given the same list instance again, so its getCount and getView read the
		// refreshed contents.
		adapterGroup.set_Params(listOfConfigFile);

		adapterGroup.notifyDataSetChanged();
	}
public void update_GroupSelected(int position) {
		Log.i(TAG,"update_GroupSelected position " + position);

		// Toggle logic. Example: from -1, clicking row 2 selects it and makes it myGroup. Clicking
		// 2 again deselects it and sets an empty Group. Clicking 0 afterwards clears row 2 and
		// selects row 0.
		if (oldPosition != -1 && oldPosition != position) {
			listOfConfigFile.get(oldPosition).set_Selected(false);
			listOfConfigFile.get(oldPosition).set_Relais(false);
 		}		
		// Any group change clears the session flag that validation checks.
		Globals.Sessionvar = false;
		if(oldPosition != position)
			listOfConfigFile.get(position).set_Relais(true);
		else
			listOfConfigFile.get(position).set_Relais(!listOfConfigFile.get(position).get_Relais());
		
		listOfConfigFile.get(position).set_Selected(!listOfConfigFile.get(position).get_Selected());
		if(listOfConfigFile.get(position).get_Selected())
			Globals.myGroup = listOfConfigFile.get(position);
		else{
			Globals.myGroup = new Group();
		}
		oldPosition = position;		
		adapterGroup.notifyDataSetChanged();

		select.setText(Globals.myGroup.get_GroupName());
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled result for REQUEST_CONNECT_DEVICE is handled; it leads to MainActivity.
		if(requestCode == Globals.REQUEST_CONNECT_DEVICE && resultCode == RESULT_CANCELED)
			Pluglightools.changeview(mHandler, ctx,  "MainActivity" , TAG,null);
	}
	/**
	 * Cached child views of a module row, stored as the row's tag so reuse skips findViewById.
	 */
	private static class ViewHolderBfCom {
		public TextView text;
		public ImageView imageView;
		public CheckBox checkbox;
	}
	private static class ViewHolderGroup {
		public TextView text;
		public CheckBox checkbox;
	}
	////////////////////////////////////////////////////
	//               LIST VIEW GROUP                  //
	////////////////////////////////////////////////////
	private class AssocierGroupAdapter extends ArrayAdapter<Group> {
		final private static boolean D = false; // Debug
		private Context mContext;
		/**
		 * Recomputed on every get_Selected call.
		 */
		private Group mSelected;
		private ArrayList<Group> mListGroup;
		
		/**
		 * Swaps the list that getItem, getCount and getView read; the ArrayAdapter base still
		 * holds the list given to the constructor.
		 */
		public void set_Params(ArrayList<Group> listGroup) {
 			this.mListGroup = listGroup;
		}
		public AssocierGroupAdapter(Context context,ArrayList<Group> listGroup) {
 			super(context,R.layout.itemoflist,listGroup);
				mContext = context;
				mListGroup = listGroup;
				mSelected = new Group();
		}

		@Override
		public Group getItem(int position) {
			return mListGroup.get(position);			
		}
		
		/**
		 * Returns the first group flagged selected, or a new empty Group when none is.
		 */
		public Group get_Selected(){
			mSelected = new Group();
			for (Group mGroup : mListGroup) {
				if(mGroup.get_Selected()){
					mSelected = mGroup;
					break;
				}
			}
			return mSelected;
		}
		
		@Override
		public int getCount() {
			return mListGroup.size();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup groups) {
			// A fresh row is inflated on every call and convertView is ignored. The checkbox is
			// tagged with its Group and maps back to an index through indexOf when clicked.
			View rowView = null;
				LayoutInflater inflater = LayoutInflater.from(mContext);
				rowView = inflater.inflate(R.layout.item_xmlist, null);
				
				ViewHolderGroup viewHolder = new ViewHolderGroup();
				viewHolder.text = (TextView) rowView.findViewById(R.id.textLine);
				viewHolder.checkbox= (CheckBox) rowView.findViewById(R.id.checkBox1);
				rowView.setTag(viewHolder);
				// Set tag to check widget
				viewHolder.checkbox.setTag(mListGroup.get(position));

				
				viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
 						int position = mListGroup.indexOf(v.getTag());
 						update_GroupSelected(position);
 					}
				});
			
 			if (mListGroup.size() > 0) {
				Group mGroup = mListGroup.get(position);
 				ViewHolderGroup holder = (ViewHolderGroup) rowView.getTag();
				holder.text.setText(mGroup.get_GroupName());
				// A row shows checked only if its group id equals the current myGroup's and that
				// group is flagged selected.
				if(mGroup.get_Id() ==  Globals.myGroup.get_Id())
					holder.checkbox.setChecked(Globals.myGroup.get_Selected());
				else
					holder.checkbox.setChecked(false);
 			}
			return rowView;
		}
		/**
		 * Left empty, so calling clear() on the adapter leaves the group list as it is.
		 */
		@Override
		public void clear() {
		}
	}
	////////////////////////////////////////////////////
	//               LIST VIEW BFCOMMUT               //
	////////////////////////////////////////////////////
	private class InteractiveArrayAdapter extends ArrayAdapter<BfCommut> {
		private final Context context;
		private List<BfCommut> list;

		public InteractiveArrayAdapter(Context context, List<BfCommut> list) {
 			super(context,R.layout.itemoflist, list);
				this.context = context;
				this.list = list;
				
		}

 		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			if(convertView == null){
				LayoutInflater inflator = ((Activity) context).getLayoutInflater();
				view = inflator.inflate(R.layout.itemoflist, null);
				
				final ViewHolderBfCom viewHolder = new ViewHolderBfCom();
				viewHolder.imageView = (ImageView) view.findViewById(R.id.icon);
				viewHolder.text = (TextView) view.findViewById(R.id.textLine);
				viewHolder.checkbox= (CheckBox) view.findViewById(R.id.checkBox1);
 				// Not clickable by touch; it changes only through the row click's callOnClick.
 				viewHolder.checkbox.setClickable(false);
				viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						bfCommutSelect = (BfCommut) viewHolder.checkbox.getTag();
						// The new check state is computed before the map is updated, as the
						// reverse of current membership.
						viewHolder.checkbox.setChecked(!listBfCommut_Selected.containsKey(bfCommutSelect.get_Id()));
						if(listBfCommut_Selected.containsKey(bfCommutSelect.get_Id()))
							listBfCommut_Selected.remove(Integer.valueOf(bfCommutSelect.get_Id()));
						else
							listBfCommut_Selected.put(bfCommutSelect.get_Id(), bfCommutSelect.get_Id());
					}
 				});
		
				view.setTag(viewHolder);
				viewHolder.checkbox.setTag(list.get(position));
			}else {
				view = convertView;
				((ViewHolderBfCom) view.getTag()).checkbox.setTag(list.get(position));
			}
			BfCommut mBfCommut = list.get(position);
			ViewHolderBfCom holder = (ViewHolderBfCom) view.getTag();
			holder.text.setText(mBfCommut.get_IdStr());
			// Check state comes from the selection map and the LED icon from the relay status, so
			// a recycled row shows no stale state.
			holder.checkbox.setChecked(listBfCommut_Selected.containsKey(mBfCommut.get_Id()));
			if(mBfCommut.get_Relais() == BfCommut.OUT_STATUS.OFF)
				holder.imageView.setImageResource(R.drawable.led_off);
			else
				holder.imageView.setImageResource(R.drawable.led_on);
			
			return view;
		}

	}
}
