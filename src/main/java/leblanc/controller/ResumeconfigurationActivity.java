/*
 * Shows a month calendar grid whose cells are filled from the current group's configuration
 * strings, and keeps a Bluetooth SPP service bound to fetch that configuration from the device.
 * onStart loads or creates the group's XML file, fills conf_value and redraws the grid, then binds
 * and starts BluetoothSppClient. onServiceConnected reuses or restarts the link and queues a
 * read-configuration frame. Replies come back through the static mHandler, which stores the new
 * strings and only then makes the grid buttons clickable. Context, dialog, views and service are
 * static fields shared by the activity, its static connection and its static handler.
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
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import leblanc.Maestrio.R;
import leblanc.entity.BfCommut;
import leblanc.entity.Globals;
import leblanc.entity.Group;
import leblanc.protocol.BluetoothSppClient;
import leblanc.protocol.ComInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.Pluglightools;

public class ResumeconfigurationActivity extends Activity {

	private static final String TAG = ResumeconfigurationActivity.class.getSimpleName();
    // Debugging
    private static final boolean Debug_Activity = false;
    private static final boolean D = false;
	private static GridView gridview;
	/**
	 * Configuration strings, one per calendar item; set in onStart, by a read-configuration reply
	 * and by an activity result, and read by calendarUpdater.
	 */
	private static String[] conf_value;
	private static Context ctx;
	private static ComInterface communicationInterface;
	private static Button config;
	private static android.app.ProgressDialog progress;
	private static ActionBar actionBar;
	private static BluetoothAdapter mBluetoothAdapter;
	private static BluetoothSppClient mService; // Member object for the SPP services
	/**
	 * True from a successful bindService until onStop unbinds or the service disconnects.
	 */
	private static boolean mBound = false;
	private GregorianCalendar month;
	private ArrayList<ExceptionModel> items; // container to store the calendar items
	private CalendarAdapter adapter; // adapter instance
	private Handler handler;

	static RelativeLayout previous;
	static RelativeLayout next;
	private TextView title;
	private Button retour;
	
	private boolean existConfFile;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        

		setContentView(R.layout.activity_resume);

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {

			Toast.makeText(this, this.getString(R.string.bluetooth_not_available), Toast.LENGTH_LONG).show();
			// Go back Main Activity
			Pluglightools.changeview(mHandler, this, "MainActivity", TAG, null);
			return;
		}

		// If BT is not on, enable it
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
			// enable() only requests the change; the adapter turns on asynchronously, so it may
			// still be off when the service starts.
			mBluetoothAdapter.enable();
		}



		// Starts at today; setNextMonth and setPreviousMonth move it and reset the day to 1.
		month = (GregorianCalendar) GregorianCalendar.getInstance();
		items = new ArrayList<ExceptionModel>();
		adapter = new CalendarAdapter(this, month);
		retour=(Button)findViewById(R.id.button_retour);


		gridview = (GridView) findViewById(R.id.gridview);
		handler = new Handler();
		// Posted rather than run, so calendarUpdater executes on the main looper after onCreate
		// returns and the adapter is attached to the grid.
		handler.post(calendarUpdater);
		gridview.setAdapter(adapter);
		gridview.setEnabled(true);

		title  = (TextView) findViewById(R.id.title);
		title.setText(DateFormat.format("MMMM yyyy", month));


    	ctx = this;
    	
		// Initialize the communication interface used by the Bluetooth service
    	communicationInterface=new ComInterface(ctx,mHandler);
    	
		// Initialize the Progress Bar
		progress=new android.app.ProgressDialog(this, android.app.ProgressDialog.THEME_HOLO_DARK);
    	progress.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
    	progress.setIndeterminate(false);
		progress.setProgressNumberFormat(null);
		
		
		config=(Button)findViewById(R.id.button_config);
   	 	config.setOnClickListener(new View.OnClickListener() {

   	 		public void onClick(View view) {
   	 			Pluglightools.changeview(mHandler, ctx, "ConfigurationgroupActivity", TAG, null);            	
   	 		}    		   
   	 	});

    	previous = (RelativeLayout) findViewById(R.id.previous);		
    	previous.setOnClickListener(new View.OnClickListener() {

       		public void onClick(View view) {
    			setPreviousMonth();
    			refreshCalendar();
       		}    		   
       	});
		
		next = (RelativeLayout) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				setNextMonth();
				refreshCalendar();
			}
		});
		
	       // Must come after setOnClickListener, which makes a view clickable; these stay off
	       // until mHandler gets a matching read-configuration reply.
	       next.setClickable(false);
	       previous.setClickable(false);
	       config.setClickable(false);


		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			public void onItemClick(AdapterView<?> parent, final View v,int position, long id)
			{
			      CalendarAdapter a = (CalendarAdapter)parent.getAdapter();
			      a.setSelected(v);
			    
			    String selectedGridDate = CalendarAdapter.dayString.get(position);
			    Integer posi = position;
			    String[] separatedTime = selectedGridDate.split("/");
			    // The third '/'-separated field has its leading zeros stripped before parsing,
			    // e.g. "05" becomes "5" and then 5.
			    String gridvalueString = separatedTime[2].replaceFirst("^0*", ""); // taking the day part of the date
			    Integer gridvalue = Integer.parseInt(gridvalueString);
			    // A first-row cell (position below 8) with a day above 10 belongs to the previous
			    // month, a cell past position 28 with a day below 7 to the next; e.g. position 2
			    // showing day 29 moves back one month before the toast.
			    if ((gridvalue > 10) && (posi < 8)) { // seeing if we press grid start from previous month
			    	setPreviousMonth();
			        refreshCalendar();
			    } else if ((gridvalue < 7) && (posi > 28)) {
			    	setNextMonth(); // seeing if we clicked on the next's month grid
			        refreshCalendar();
			    }
				((CalendarAdapter) parent.getAdapter()).setSelected(v);
				showToast(selectedGridDate);
			}
		});
		retour.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View view) {
	 				Pluglightools.changeview(mHandler, ctx, "MenuGroupActivity", TAG, null);
	 			
	 		}    		   
	 	});
	}  
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
	   	ctx=this;
	   	
	   	// Initialize the communication interface used by the Bluetooth service
		communicationInterface=new ComInterface(ctx,mHandler);
		
		
	   	// The name is the group id string plus ".xml" in the app's private files; a missing file
	   	// is created first so the read below has one to load, and Globals.myGroup is replaced by
	   	// what it returns.
	   	File fconf=getBaseContext().getFileStreamPath(Globals.myGroup.get_IdStr()+".xml");
	   	existConfFile=fconf.exists();
	   	if(!existConfFile)
	   	{
	   		Group.createConfXmlfile(Globals.myGroup, ctx); // then create it
	   	}
	   	Globals.myGroup=Group.ReadGroup_from_Conf_File(fconf.getName(),ctx);
	   	conf_value=Globals.myGroup.get_DecorConf().ToArray();
		

		// Runs before binding, so the grid shows the locally stored values until a device reply
		// updates them.
		refreshCalendar(); // generate gridview
		
		// Initialize the communication interface used by the Bluetooth service
		communicationInterface=new ComInterface(ctx,mHandler);			
		
		// Bind to LocalService
		Intent intent = new Intent(ctx,BluetoothSppClient.class);
		// Bound from here on, so onStop unbinds even before onServiceConnected has run
		mBound = bindService(intent, mConnection,  Context.BIND_AUTO_CREATE);
		// Started as well as bound, so the service keeps running after onStop unbinds.
		startService(intent);				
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
        // Unbind from the LocalService
        if (mBound) {
        	unbindService(mConnection);
			mBound = false;
        }                
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }    
    
    // Handles the result of the configuration request
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// RESULT_OK replaces the configuration strings with the returned array and redraws;
    	// RESULT_CANCELED closes this screen and opens InstallationActivity with no transition
    	// animation.
    	if (requestCode==Globals.REQUEST_EXCEPTIONS) {
            // When Configure Action is finished.... 
    		
    		if (resultCode== Activity.RESULT_OK) {
    			Bundle extras=data.getExtras();
        		conf_value=extras.getStringArray(Globals.EXTRA_EXCEPTIONS);	
        		refreshCalendar();
    		}            
    		if (resultCode==Activity.RESULT_CANCELED) {
    			Intent quit = new Intent();
    			quit.setClass(getApplicationContext(),InstallationActivity.class);
    			quit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			finish();
    			overridePendingTransition(0, 0);
    			startActivity(quit);
    		}
    	} 
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.configmenu, menu);
        return true;
    }
    
    /**
	 * use to interact with the actionbar menu and button 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch(item.getItemId())
	    {
	    	case (R.id.action_settings):
	    		return true;
	    	case (R.id.action_help):
	    		return true;
	    	case (R.id.action_about):
	    		return true;  
	    	case (R.id.quit):
    			return true;
	    	default :
	            return super.onOptionsItemSelected(item);
		}	        
	}
	
	/**
	 * disable back button of android
	 */
	@Override
	public void onBackPressed() {
	}
	
	//Set items for the Gridview
	private ArrayList<ExceptionModel> setConfigValues(String [] conf_value)    {
		
    	// Appends to the items field and returns it, so callers clear items first as
    	// calendarUpdater does; null entries become empty strings in the array itself, and each
    	// item keeps its index, e.g. {"a", null} gives ("a",0) and ("",1).
    	for (int i=0;i<conf_value.length;i++){
    		if (conf_value[i]==null)
    			conf_value[i]="";
    		ExceptionModel item = new ExceptionModel(conf_value[i],i);
    		items.add(item);
    	}
		return items;
	}
	
	//set the next month to display in the gridview
	protected void setNextMonth() {
		// The last month of the year rolls to the first month of the next, e.g. December 2015
		// gives 1 January 2016. Day 1 is set in both branches so a day such as 31 cannot overflow
		// into a later month.
		if (month.get(GregorianCalendar.MONTH) == month
				.getActualMaximum(GregorianCalendar.MONTH)) {
			month.set((month.get(GregorianCalendar.YEAR) + 1),month.getActualMinimum(GregorianCalendar.MONTH),1);
		} else {
			month.set(month.get(GregorianCalendar.YEAR),month.get(GregorianCalendar.MONTH) + 1,1);
		}
	}
	
	//set the previous month to display in the gridview
	protected void setPreviousMonth() {
		// Mirror of setNextMonth: January goes to December of the previous year, otherwise one
		// month back, always on day 1.
		if (month.get(GregorianCalendar.MONTH) == month.getActualMinimum(GregorianCalendar.MONTH)) {
			month.set((month.get(GregorianCalendar.YEAR) - 1),month.getActualMaximum(GregorianCalendar.MONTH),1);
		} else {
			month.set(month.get(GregorianCalendar.YEAR),month.get(GregorianCalendar.MONTH) - 1,1);
		}
	}
	
	protected void showToast(String string) {
		Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
	}


	public void refreshCalendar() {
		TextView title = (TextView) findViewById(R.id.title);

		// refreshDays rebuilds the day cells for month before calendarUpdater is posted to attach
		// items to them.
		adapter.refreshDays();
		adapter.notifyDataSetChanged();
		handler.post(calendarUpdater); // generate some calendar items

		title.setText(DateFormat.format("MMMM yyyy", month));
	}
	public Runnable calendarUpdater = new Runnable() {
		@Override
		public void run() {
			// When conf_value is null the adapter receives an empty list.
			items.clear();
			if (conf_value != null)
				items = setConfigValues(conf_value);
			
			for (int i = 0; i < items.size(); i++)
			{
			}
			adapter.setItems(items);
			adapter.notifyDataSetChanged();
		}
	};
	
    
	// Service Connection creation
    private static ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
        	
        	BluetoothSppClient.BluetoothSppClientBinder bSppb = (BluetoothSppClient.BluetoothSppClientBinder) binder;
			mService = bSppb.getService();        			
			
			// A bound service with a stored address other than the all-zero value is reused: it is
			// pointed at this screen's ComInterface and that address, and restarted unless already
			// reading.
			if((mService!=null)&&(!Globals.BfPassConnected.getAdress().equalsIgnoreCase("00:00:00:00:00:00"))) {
				
				BluetoothSppClient.Enum_BT_Status btState=bSppb.getStateService();
				
				
				bSppb.setService(communicationInterface, Globals.BfPassConnected.getAdress()); 
				
				if(btState!=BluetoothSppClient.Enum_BT_Status.STATE_READING)
				{
					if (!progress.isShowing())
					{
						progress.setMessage(ctx.getString(R.string.bluetooth_connecting));
			    		progress.show();
					}
					mService.start();
					
				}
				else
				{			
					// Already reading: the state is written back unchanged and the connecting
					// dialog is dismissed.
					bSppb.setStateService(btState);
					progress.cancel();
				}					
				
				
      		}
			else {
	    		
	    		if (!progress.isShowing()) {
					progress.setMessage(ctx.getString(R.string.bluetooth_connecting));
		    		progress.show();
				}
                
                // Create BluetoothSppClient Object
				mService=new BluetoothSppClient(ctx,communicationInterface);
	    		mService.start();
	    		
			}
			
			// mService is set only now: the frame waits in its queue until the link reads
			if(Globals.myGroup.get_DecorConf()!=null)
			{
				// Requests the group's configuration, addressed to Globals.AddrBraodCast with the
				// group id; the reply is handled in mHandler under FRAME_READ_CONF.
				FrameObject FObj=new FrameObject(FrameObject.framesList.FRAME_READ_CONF,Globals.AddrBraodCast,Globals.myGroup.get_Id(),Globals.myGroup);
				mService.pushFrameToSend(FObj, Globals.TxTimeOut2s, false);
			}
			mBound = true;
			
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {                	
        	// Android calls this when the service is lost unexpectedly, not on unbindService.
        	mService = null;
        	mBound = false;
        	
        }
        
    };

    

    
    public static Handler handlr=new Handler()
    {
    };
    
    public static Handler handlr1=new Handler()
    {
    };    
    
	/**
	 * The Handler that gets information back from the Service
	 */
    public static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case Globals.MESSAGE_INTERPRET: // frame received
            	
            	FrameObject rec_Frame = (FrameObject) msg.obj;
                
                // Only response frames are interpreted; the BfCommut is built from the frame's
                // source and data list.
                if (rec_Frame.isResponse) {
                	
                	// Complete BfCommutInfo with Response_Data from Frame received
                	BfCommut BfCommutInfo = new BfCommut(rec_Frame.source,rec_Frame.get_ListDataInfo());
                	
                    switch(rec_Frame.get_Frame()) {
                	
                	case FRAME_READ_CONF:
                		
                		// Replies for another group are ignored, so the buttons stay disabled.
                		// conf_value is updated here, but the grid shows it only on the next
                		// refreshCalendar.
                		if (BfCommutInfo.get_GroupId() == Globals.myGroup.get_Id()) {
                		// Update Group BfCommut List and record local information 	
                		Globals.myGroup.UpdateListBfCommut(BfCommutInfo);
                		Log.i(TAG, "FRAME_READ_CONF "+BfCommutInfo.get_IdStr());
                		
                		conf_value=Globals.myGroup.get_DecorConf().ToArray();

                		
                		gridview.setEnabled(true);
            			next.setClickable(true);
                    	previous.setClickable(true);
                    	config.setClickable(true);
                		}
                		break;
                	default:
                		break;
                    }
                		
                }
            	
            	break;
            	
            case Globals.MESSAGE_STATE_CHANGE: // state change
            	
            	// Delegated to Pluglightools along with the dialog it may show or close.
            	Pluglightools.Message_State_Change(msg, actionBar, ctx, progress);
                break;
                
            case Globals.MESSAGE_TOAST: // toast from the service
            	
				// Toast text from the service is handed back to the service to display through
				// this handler and context.
				mService.MessageToast_Received(mHandler, ctx, msg.getData().getString(Globals.TOAST));
            	
            	break;
            	
            case Globals.MESSAGE_SENDING: // progress update
            	
            	// The frame supplies the dialog text and arg2 the progress value.
            	FrameObject frm = (FrameObject) msg.obj;
				progress.setMessage(frm.getInfo(ctx));
				if(!progress.isShowing())
					progress.show();				
            	progress.setProgress(msg.arg2);
            	break;
            // Reaching the reading state and finishing a send both close the dialog.
            case Globals.BT_READING:
            	progress.cancel();
            	break;
            case Globals.MESSAGE_SENDED:
            	progress.cancel();
            	break;
            default:
            	break;
            }
        }
    };
    

} //class ResumeconfigurationActivity extends Activity
