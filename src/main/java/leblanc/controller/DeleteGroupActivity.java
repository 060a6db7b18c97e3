/*
 * Runs the screen that takes every device of the current group out of that group over Bluetooth,
 * one device at a time. After the user confirms the dialog shown in onStart, the group's device
 * list is copied into a pending list and a clearing frame is sent to its head. Each reply reaches
 * the static handler, which picks the next frame and drops a device once it reports auto mode
 * outside the group. When the pending list is empty, the group's saved configuration is deleted
 * and a later sent-frame message can move to the group list screen. The service connection binds
 * the Bluetooth client that sends the frames.
 */
package leblanc.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import leblanc.Maestrio.R;
import leblanc.entity.BfCommut;
import leblanc.entity.Globals;
import leblanc.entity.Group;
import leblanc.protocol.BluetoothSppClient;
import leblanc.protocol.ComInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.Pluglightools;

public class DeleteGroupActivity extends Activity {
 private static final boolean Debug_Activity = false;	 
 private static final String TAG = DeleteGroupActivity.class.getSimpleName();
 private static final boolean D = false;
 private static ImageView battery;
 /**
  * Rebuilt in onCreate and onStart around the static handler, and handed to the Bluetooth client
  * so that service events come back to mHandler.
  */
 private static ComInterface communicationInterface;
 private static Context ctx;
 private static TextView tvBattery;
 private static ListView listofbfcom_ingroup;
 private static TextView tvTitle;
 private static TextView tvConnect;
 private static InformationAdapter adapter;
 /**
  * One progress dialog shared by the handler and the service callbacks; it is shown while frames
  * are sent or the link connects, and cancelled on reading or after each sent frame.
  */
 private static android.app.ProgressDialog progress; 
 private static ActionBar actionBar;
 /**
  * Built as Group(true), then given the current group's id, name and password when deletion is
  * confirmed; it supplies the group id and payload of the clear, delete, retry and mode frames.
  */
 private static Group GroupConfPerm = new Group(true);
 private static BluetoothAdapter mBluetoothAdapter;
 private static BluetoothSppClient mService;
 /**
  * True from onServiceConnected until onServiceDisconnected or the unbind in onStop, so onStop
  * unbinds only while a binding exists.
  */
 private static boolean mBound = false;  
 /**
  * Devices still to clear, in the group list's order; the head is the device the sequence
  * addresses next.
  */
 private static ArrayList<BfCommut> listBfCommut_toDelet;
 private static ArrayList<BfCommut> listResponse;
 private static Button actualiser;
 /**
  * Set only when the pending list becomes empty and reset on each confirmation; the handler leaves
  * the screen only while it is set.
  */
 private static boolean endAction = false;
 Set<BluetoothDevice> pairedDevices;
 private Toolbar toolbar;
/**********************************************************************************/ 
// HANDLER
 /**********************************************************************************/  
	@SuppressLint("HandlerLeak")
	public static Handler mHandler = new Handler() {
	  // Static so the static service connection and ComInterface can reach it; it reads the static
	  // views, adapter, progress and ctx, which onCreate must assign before messages arrive.
	  @Override
	  public void handleMessage(Message msg) {
	   // D is a constant false, so this block always runs.
	   if(!D)
	   {
	    BfCommut myBfCom;
		FrameObject frameResponse = null;
		switch (msg.what) { 
		  case Globals.MESSAGE_STATE_CHANGE: // connection state change
		   Pluglightools.Message_State_Change(msg, tvConnect,ctx,progress);
		  break;
		  
		  case Globals.MESSAGE_TOAST: // toast from the service
		   String message = msg.getData().getString(Globals.TOAST);  
		   mService.MessageToast_Received(mHandler,ctx,message);  
		   break;	
		  
		  case Globals.MESSAGE_INTERPRET: // frame received
			   frameResponse = (FrameObject) msg.obj;
			   // Only replies are handled: the reply is acknowledged to the service, then the
			   // device state it carries is merged into the shared group list that the adapter
			   // shows.
			   if(frameResponse.isResponse)
			   {
				   mService.checkResponseReceived(frameResponse);
			     	   myBfCom = new BfCommut(frameResponse.source,frameResponse.get_ListDataInfo());    
			     	   Globals.myGroup.UpdateListBfCommut(myBfCom);
			   	   
			   
                 switch(frameResponse.get_Frame())
                 {
                  // Search and mode replies: a device still in this group only refreshes the list,
                  // while a mode reply from a device now outside the group and in auto mode
                  // completes that device.
                  case FRAME_SEARCH:
                  case FRAME_SET_OUT_STATUS:
                   //the devices is in the same group ?   
                   LastResult_Switch:
                   switch     (frameResponse.get_Frame())
                   {
                   case FRAME_SEARCH:
                   case FRAME_SET_OUT_STATUS:
                       if(myBfCom.get_GroupId() == Globals.myGroup.get_Id())
                       {
                      	adapter.notifyDataSetChanged();            	 
           		 		// Leaves through the label so nothing else runs; replies from other groups
           		 		// that are not auto-mode mode replies fall through to the default case and
           		 		// do nothing.
           		 		break LastResult_Switch;
           		 		
                       }
                       else
                       {
       					 if(frameResponse.get_Frame() == FrameObject.framesList.FRAME_SET_OUT_STATUS)
      					   if(myBfCom.get_Mode() == BfCommut.MODE.AUTO)
                     		{
      					     // the device is back in auto mode: take it out of the list
			                 for(int i =0;i<listBfCommut_toDelet.size();i++)
			                 {
			                  // Only the head's id is compared, so an entry is removed only when
			                  // the reply comes from the device at the head of the list.
			                  if(myBfCom.get_Id() == listBfCommut_toDelet.get(0).get_Id())
			                  {
			                   listBfCommut_toDelet.remove(i);
			                   break;
			                  }
			                 }
			                 if(listBfCommut_toDelet.size()>0)
			                 {
			                  // Revision 3.4 or lower takes the two-step path (write the
			                  // configuration, then delete the group when the write is answered);
			                  // later revisions get one reset frame. Example: 3.4 gets a write
			                  // frame, 3.5 gets a reset frame.
			                  if(listBfCommut_toDelet.get(0).get_SwRevDouble() <=3.4)
		                       frameResponse = new FrameObject(FrameObject.framesList.FRAME_WRITE_CONF,listBfCommut_toDelet.get(0).get_Id(),GroupConfPerm.get_Id(),GroupConfPerm); 
			                  else
		                       frameResponse = new FrameObject(FrameObject.framesList.FRAME_RESET_CONF,listBfCommut_toDelet.get(0).get_Id(),GroupConfPerm.get_Id(),GroupConfPerm); 
		          	          mService.pushFrameToSend(frameResponse, Globals.TxTimeOut2s,true );                  
			                 }
		                     else  
		                     {
		                      // remove the configuration list
		                      endAction = true;
		                      // Last device done: endAction is set so a later sent mode frame
		                      // changes screens, and the group's stored configuration is deleted.
		                      Group.deleteConfigXml(Globals.myGroup.get_IdStr(),ctx,false);
		                     }
		                     adapter.notifyDataSetChanged();
		                     break LastResult_Switch;	      
                     		}
                       }	 
                    default:
                     break;
                   }
                  
                   break;

                  case FRAME_GET_BATT_INFO:
                  case FRAME_INFO_BF_PASS:
                   // Battery replies only update the battery icon and text, which onCreate hides.
                   myBfCom.updateBatteryStatus(battery,tvBattery);
                   break;
                   
                  case              
                   FRAME_WRITE_CONF:   
                  	 for(int i =0;i<listBfCommut_toDelet.size();i++)
                  	 {
                     // A write reply from a pending device is followed by a delete-group frame to
                     // that same device; a reply from a device that is not pending sends nothing.
                     if(myBfCom.get_Id() == listBfCommut_toDelet.get(i).get_Id())
                     {
			          //we can delete the group
	                  frameResponse = new FrameObject(FrameObject.framesList.FRAME_DEL_GROUP,myBfCom.get_Id(),GroupConfPerm.get_Id(),GroupConfPerm); 
		              mService.pushFrameToSend(frameResponse, Globals.TxTimeOut2s,true );
                     }
                  	 }          	 
                   break;
                  case FRAME_DEL_GROUP:
                  case FRAME_RESET_CONF:
                   for(int i =0;i<listBfCommut_toDelet.size();i++)
                   {
                    if(myBfCom.get_Id() == listBfCommut_toDelet.get(i).get_Id())
                    {
                     // the device was be in the search list !
                     if ((Globals.AddrBraodCast == myBfCom.get_GroupId()) && Arrays.equals(new Group(true).get_Crc16Conf(),myBfCom.get_Crc16Conf()))
                     {
        				// and check the crc16 of the group is complety reseted            
                    	 frameResponse = new FrameObject(FrameObject.framesList.FRAME_SET_OUT_STATUS ,myBfCom.get_Id(),GroupConfPerm.get_Id(),BfCommut.MODE.AUTO.get_Mode()); // AUTO MODE  
		                 mService.pushFrameToSend(frameResponse, Globals.TxTimeOut2s,true );
                     }
                     else
                     {
       		           Log.i(TAG, ""+frameResponse.get_Frame()+" srcId : "+myBfCom.get_IdStr() +" group not null : "+myBfCom.get_GroupIdStr() + " lastError : "+myBfCom.get_LastErrorStr()        );
       		           // Otherwise the reply's frame type is sent again to the head of the pending
       		           // list, so a reset or delete is repeated until a device reports a cleared
       		           // group.
       		           if(listBfCommut_toDelet.size()>0)
       		           {
       		        	BfCommut bfCom = listBfCommut_toDelet.get(0);
			            //group is not null, try it again to delete   
       		            frameResponse = new FrameObject(frameResponse.get_Frame(),bfCom.get_Id(),GroupConfPerm.get_Id(),GroupConfPerm); 
     		            mService.pushFrameToSend(frameResponse, Globals.TxTimeOut2s,true ); 		               
       		           }
	                 else
	                   Log.i(TAG, "Error "+listBfCommut_toDelet.size());    		               
                     }
		             // Stops after the first matching pending entry.
		             break;
		           }

                   } // end of for loop
		         break;
                 default:
	    	       break;     
                } 
             }
   		   break;  
		  case Globals.BT_READING: // stop progress
			    progress.cancel();
			    break;
				
		  case Globals.MESSAGE_SENDING: // progress
			    FrameObject frServ = (FrameObject)msg.obj;
			    // The progress text comes from the frame being sent and the bar position from
			    // arg2.
			    progress.setMessage(frServ.getInfo(ctx));	
			    if (!progress.isShowing() )
			    	progress.show();
		    	progress.setProgress(msg.arg2);

			    break;	    
		  case Globals.MESSAGE_SENDED: // stop progress after a frame
			    progress.cancel();
      		    // arg1 holds the id of the sent frame; the screen changes to the group list only
      		    // when that frame is a mode frame and endAction is already set.
      		    boolean ok = msg.arg1 == FrameObject.framesList.FRAME_SET_OUT_STATUS.get_Id();
			    if(endAction & ok)
	    			 Pluglightools.changeview(mHandler, ctx, "ListeGroupActivity",TAG, null);		    	
    		    break;
		    	
		  default:
			    break;
       }
	  }// end of D	  
		   
	  }
	 }; 
	/**********************************************************************************/ 
	// Events activities
	 /**********************************************************************************/       
	@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_information);	 	         
	 	// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		 // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // Without an adapter the screen returns to MainActivity before any view, list or
            // dialog is set up.
            Toast.makeText(this,getString(R.string.bluetooth_not_available), Toast.LENGTH_LONG).show();
            Pluglightools.changeview(mHandler, this, "MainActivity",TAG, null);
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            // Bluetooth is switched on directly, without asking the user.
            mBluetoothAdapter.enable(); 
        }  

        actualiser = (Button) findViewById(R.id.button_reload);
        battery = (ImageView) findViewById(R.id.img_battery);
        tvConnect = (TextView) findViewById(R.id.tvConnect);
        tvTitle = (TextView) findViewById(R.id.tvToolbarTitle);
        tvBattery = (TextView) findViewById(R.id.tvBattery);        
        tvTitle.setText("SUPPRIMER GROUPE");
        listofbfcom_ingroup = (ListView) findViewById(R.id.listView2);
        // The reload button is shown and the battery views hidden, though battery replies still
        // write to them.
        actualiser.setVisibility(View.VISIBLE);
        battery.setVisibility(View.INVISIBLE);
        tvBattery.setVisibility(View.INVISIBLE);

        
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // Toolbar navigation goes to MenuGroupActivity; the back key is ignored, so this
				 // is the manual way out.
				 Pluglightools.changeview(mHandler, ctx, "MenuGroupActivity",TAG, null);
			} 
		 });

        
        // New pending and response lists; onStart empties them again each time the screen becomes
        // visible.
        listBfCommut_toDelet = new ArrayList<BfCommut>();
        listResponse = new ArrayList<BfCommut>();
	 	ctx = this;
  	    // Initialize the communication interface for the bluetooth service
       	communicationInterface = new ComInterface(ctx,mHandler);
		// Horizontal, determinate bar without the count text, filled from the arg2 of sending
		// messages.
		progress = new android.app.ProgressDialog(this,AlertDialog.THEME_HOLO_DARK);  
		progress.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
		progress.setIndeterminate(false);
		progress.setProgressNumberFormat(null);	    
        // The adapter shows the shared group list itself, so changes the handler makes there
        // appear after notifyDataSetChanged.
        adapter = new InformationAdapter(this, Globals.myGroup.get_ListBfCommut());
        actualiser.setOnClickListener(new View.OnClickListener() {
         // executer une recherche
         FrameObject frame;
        @Override
		public void onClick(View v) {
        	// Empties the shown list and broadcasts a search to the current group id with the long
        	// timeout; replies rebuild the list through the handler.
        	Globals.myGroup.get_ListBfCommut().clear();
        	adapter.notifyDataSetChanged();
            frame = new FrameObject(FrameObject.framesList.FRAME_SEARCH,Globals.AddrBraodCast,Globals.myGroup.get_Id(),null);
            mService.pushFrameToSend(frame, Globals.TxTimeOutLong,false );
			}
		});	        
		// The list view in use is listView1; it is display-only, with clicks turned off.
		listofbfcom_ingroup = (ListView) findViewById(R.id.listView1);

		listofbfcom_ingroup.setAdapter(adapter);	 		   
		listofbfcom_ingroup.setClickable(false);
		listofbfcom_ingroup.setOnItemClickListener(null);		   
	}
    /**
     * Empty override: the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() 
    {

    }	

	    

	    @Override
	    protected void onStart() 
	    {
	    	super.onStart();

	        ctx = this;	
	        // Leftover pending devices from an earlier visit are discarded before the dialog
	        // appears.
	        listBfCommut_toDelet.clear();
	        listResponse.clear();
   	        // Initialize the communication interface for the bluetooth service
	       	communicationInterface = new ComInterface(ctx,mHandler);			
	        //Start the bluetooth service
	        Intent intent = new Intent(ctx, BluetoothSppClient.class);
	    	// bind to bluetooth service
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			// Started as well as bound, so the service keeps running after the unbind in onStop.
			startService(intent);		
			// The confirmation dialog, naming the current group, is shown on every onStart.
			AlertDialog.Builder mAlert = new AlertDialog.Builder(ctx);
			mAlert.setTitle(String.format(getString(R.string.title_delete_group),Globals.myGroup.get_GroupName()));
			mAlert.setMessage(String.format(getString(R.string.text_delete_group),Globals.myGroup.get_GroupName()))
					.setCancelable(true)
					.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							BfCommut myBfCommut_to_del;
							FrameObject frame;
							// On yes: endAction is reset, the group's device list is copied into
							// the pending list, and GroupConfPerm takes the group's id, name and
							// password before the first frame goes to the head; an empty group
							// only logs.
							endAction = false;
							listBfCommut_toDelet.clear();
							Iterator<BfCommut> it = Globals.myGroup.get_ListBfCommut().iterator();
							while ((it.hasNext()) )	
								listBfCommut_toDelet.add(it.next());
							if(listBfCommut_toDelet.size()>0)
							{	
								myBfCommut_to_del = listBfCommut_toDelet.get(0);
						        GroupConfPerm.set_Id(Globals.myGroup.get_Id());
						        GroupConfPerm.set_GroupName(Globals.myGroup.get_GroupName());
						        GroupConfPerm.set_GroupPwd(Globals.myGroup.get_GroupPwd());	
								// Same revision rule as in the handler: 3.4 or lower gets a write
								// frame, later revisions a reset frame.
								if(myBfCommut_to_del.get_SwRevDouble() <=3.4)
							       frame = new FrameObject(FrameObject.framesList.FRAME_WRITE_CONF,myBfCommut_to_del.get_Id(),GroupConfPerm.get_Id(),GroupConfPerm); 
								else
							       frame = new FrameObject(FrameObject.framesList.FRAME_RESET_CONF,myBfCommut_to_del.get_Id(),GroupConfPerm.get_Id(),GroupConfPerm); 
						        // Sent with the 2-second timeout and true as the last argument,
						        // like every frame of the sequence; the reload search passes
						        // false.
						        mService.pushFrameToSend(frame, Globals.TxTimeOut2s,true );
							}
							else
								Log.i(TAG, "Error "+listBfCommut_toDelet.size());
						}
					})
					.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Cancel closes the dialog without sending any frame.
							return;
						}
					});
			AlertDialog alert = mAlert.create();
			alert.show();
	    }	

	    @Override
	    public synchronized void onResume() 
	    {
	        super.onResume();

	    }

	    @Override
	    protected void onPause() {
	        super.onPause();
	    }

	    @Override
	    protected void onStop() {
	        super.onStop();
	        
	        // Unbinds only while bound, and clears the flag so a later onStop does not unbind
	        // again.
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
	 
	        // No menu is inflated; returning true still lets the empty menu open.
	        return true;
	    }
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	   switch(item.getItemId()){

	   case R.id.action_settings:
	    // The settings item is consumed without any action.
	    return true;

	   default:
	    // Do not consume the MenuItem
	    return super.onOptionsItemSelected(item);
	   }

	    }   


	   	@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {

			    switch (requestCode) {

			        case Globals.REQUEST_CONNECT_DEVICE:
			            // A cancelled device-connect request sends the user back to MainActivity;
			            // other results are ignored.
			            if (resultCode == Activity.RESULT_CANCELED) 
			            {
							Pluglightools.changeview(mHandler, ctx, "MainActivity",TAG, null);        
			            }
			    }   
		}

	 /**********************************************************************************/ 
	 // For service bluetooth
	 /**********************************************************************************/
     private static ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            BluetoothSppClient.BluetoothSppClientBinder binder = (BluetoothSppClient.BluetoothSppClientBinder) service;
            mService = binder.getService();	        	                
            // With no service from the binder, or when the stored address equals the literal
            // compared here, a new client is built on this screen's interface and started, with
            // the connecting message shown.
            if(mService == null||Globals.BfPassConnected.getAdress().equalsIgnoreCase("00:00:00:00:00:00"))
            {
            	if (!progress.isShowing() )
        		{
        			progress.setMessage(ctx.getString(R.string.bluetooth_connecting));
        			progress.show();
        		}
    	        mService = new BluetoothSppClient(ctx,communicationInterface);
        		mService.start();		        	
            }

            else
            {
    	        // An existing service is pointed at this screen's interface and the stored
    	        // address; if it was already reading, its state is restored and the progress
    	        // closed, otherwise it is started behind the connecting message.
    	        BluetoothSppClient.Enum_BT_Status state = binder.getStateService();     	        	
    	        binder.setService(communicationInterface,Globals.BfPassConnected.getAdress());
    	        if( state == BluetoothSppClient.Enum_BT_Status.STATE_READING)
    			{				        	        
	    	        binder.setStateService(state);
    	            progress.cancel();
    			}
    	        else
    	        {
	    	        if(!progress.isShowing() )
	    	        {
	    	        	progress.setMessage(ctx.getString(R.string.bluetooth_connecting));
	    	        	progress.show();
	    	        }
					mService.start();
	    	    }
            }
            	
            // Marks the binding so onStop knows to unbind.
            mBound = true;
 		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
           // Drops the service reference so no stale client is kept after the connection is lost.
           mService = null;
           mBound = false;			
		}
    }; 

}
