/*
 * Shared Android UI and Bluetooth glue for the activities. sendMessage writes a frame only when
 * the SPP client is in the reading state and otherwise restarts it; setupChat creates and starts a
 * client when a device address is stored. The device name and address live in the default
 * SharedPreferences. setSessionPref writes them, getSessionPref and setupChat read them, and
 * ClearSessionPref, which the alert dialogs call, wipes them. The two Message_State_Change methods
 * turn state-change messages into progress dialog and text updates.
 */
package leblanc.tools;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import leblanc.Maestrio.R;
import leblanc.controller.DiscoveryActivity;
import leblanc.entity.BfPass;
import leblanc.entity.Globals;
import leblanc.protocol.BluetoothSppClient;
import leblanc.protocol.ComInterface;

public class Pluglightools
{

	private final static String TAG = Pluglightools.class.getSimpleName();

	protected final static boolean D = true;
	
	//Write data to bluetooth
	public static int sendMessage(byte[] message,BluetoothSppClient mService)
	{
		// Return codes: -1 for a null client or an empty message, the client's new state id after
		// a restart, and -2 once the message has been handed to write.
		int ret = -1;

		if (mService == null)
			Log.i(TAG, "sendMessage mService null ");
		else if (mService.getState() != BluetoothSppClient.Enum_BT_Status.STATE_READING)
		{
					Log.i(TAG, "sendMessage mService not_reading " + mService.getState());
					// Attempt to connect to the device
					mService.start();
					ret = mService.getState().id;
		}
		else
		if (message.length > 0)
		{
			// Tell the BluetoothSppClient to write the message bytes
			mService.write(message);
			ret = -2;
		}
		return ret;
	}
	
	public static void changeview(Handler m_MyHandler,Context ctx,String nextActivity,String previousActivity,String nextnextActivity)
	{
			if (nextActivity != null)
			{
				if (m_MyHandler != null)
				{
					m_MyHandler.removeMessages(Globals.MESSAGE_TOAST);// Remove any pending toast messages that are in the message queue.
					m_MyHandler.removeMessages(Globals.MESSAGE_INTERPRET);// Remove any pending received-frame messages that are in the message queue.
		    	}
				
				Class<?> c = null;
			    Intent intent = null;
			    String packageName="leblanc.controller";
			    // nextActivity is a simple class name resolved inside leblanc.controller; an
			    // unknown name is only logged and the current activity stays open.
			    String className=packageName+"."+nextActivity;
			    
			    try {
					c = Class.forName(className);
					intent = new Intent();
					intent.setClass(ctx, c);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Extras are added only when non-null, under the keys previousActivity and
					// nextActivity.
					if (previousActivity!=null)
						intent.putExtra("previousActivity", previousActivity);
					
					if (nextnextActivity!=null)
						intent.putExtra("nextActivity", nextnextActivity);

                    // ctx must be an Activity: it is finished right after the launch, and
                    // overridePendingTransition(0, 0) suppresses the switch animation.
                    ctx.startActivity(intent);
                    ((Activity) ctx).finish();
                    ((Activity) ctx).overridePendingTransition(0, 0);
				} catch (ClassNotFoundException e) {
					Log.e(TAG,"Class "+ className +" unknowned");
				}
			}
			else
				Log.e(TAG,"Err changeview : requestActivity null");

	}
	
	/**
     * Starts DiscoveryActivity
     */
	public static void doDiscovery(Context ctx)
	{
		// ctx must be an Activity; the chosen device comes back through its onActivityResult with
		// request code Globals.REQUEST_CONNECT_DEVICE.
		Log.i(TAG, "doDiscovery");

        // Launch DiscoveryActivity to see devices and do scan
        Intent serverIntent = new Intent(ctx, DiscoveryActivity.class);
		((Activity) ctx).overridePendingTransition(0, 0);
        serverIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        ((Activity) ctx).startActivityForResult(serverIntent, Globals.REQUEST_CONNECT_DEVICE);
    }
    
	public static void showAlert(String title,String msg,final Context ctx)
	{
	    // No dialog is attached to an activity that is already finishing.
	    if (!((Activity)ctx).isFinishing()) 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx, AlertDialog.THEME_HOLO_DARK);
			builder.setTitle(title);
			builder.setMessage(msg).setCancelable(false)
	    	       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
	    	       {
		               public void onClick(DialogInterface dialog,int id) {
			   			   // Dismissing the alert also wipes the stored session and resets the
			   			   // connected device.
			   			   Pluglightools.ClearSessionPref(ctx);
		                   dialog.dismiss();
		               }
		            });
			AlertDialog alert = builder.create();
			alert.show();
	    }
	}

	public static void showAlert_forBtCnx(String msg, final Context ctx)
	{
	    if (!((Activity)ctx).isFinishing()) 
		{
			// Yes clears the stored session and starts device discovery; No clears it and finishes
			// the calling activity without animation.
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
  
				builder.setTitle(R.string.title_popup);
		       builder.setMessage(msg).setCancelable(false)
		       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
		       {
	               public void onClick(DialogInterface dialog, int id) 
	               {
	            	  dialog.dismiss();
                      Pluglightools.ClearSessionPref(ctx);
		        	  Log.e("TUNT", "doDiscovery 3");
	            	  Pluglightools.doDiscovery(ctx);
	               }
	            })
		       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	   				  dialog.dismiss();
                      Pluglightools.ClearSessionPref(ctx);
                      ((Activity) ctx).finish();
                      ((Activity) ctx).overridePendingTransition(0, 0);
	               }
	            });
			AlertDialog alert = builder.create();
			alert.show();
	    }
	}
	
	public static BluetoothSppClient setupChat(ComInterface handler,Context ctx,BluetoothSppClient mConBT,BluetoothSppClient mUniqueThread)
	{
        Log.i(TAG, "setupChat()");

		//get device addresse (XX:XX:XX:XX:XX:XX) from shared preferences
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The default all-zero address doubles as the no-device marker: with no stored address an
        // alert offers discovery and the passed-in client is returned unchanged.
        String ProgramPref_DeviceAddress = getPrefs.getString("DEVICE_ADDRESS", "00:00:00:00:00:00");

        //If no Bf_pass connected display msg
        switch( ProgramPref_DeviceAddress )
        {
        	case "00:00:00:00:00:00":
        		showAlert_forBtCnx(ctx.getString(R.string.err_no_bf_pass_connected), ctx);
        		break;
        	default:
		        // Initialize the BluetoothSppClient to perform bluetooth connections
				mConBT = new BluetoothSppClient(ctx, handler);
				mConBT.start();
			break;
        }
        return mConBT;
	}
	
	public static void setSessionPref(String deviceName,String deviceAddress,Context ctx)
	{
	        // Get a reference to the SharedPreferences object
	        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	        
        	// Save your value like this
        	SharedPreferences.Editor editor = getPrefs.edit();
  	        // clear() removes every other key in the default preferences, so only the device name
  	        // and address remain.
  	        editor.clear();
        	editor.putString("DEVICE_ADDRESS", deviceAddress);
        	editor.putString("DEVICE_NAME", deviceName);
        	// apply() queues an asynchronous write, then commit() writes synchronously on the
        	// calling thread.
        	editor.apply();
        	editor.commit();
	}
	
	public static void ClearSessionPref(Context ctx)
	{
        // Get a reference to the SharedPreferences object
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        
        // Save your value like this
    	SharedPreferences.Editor editor = getPrefs.edit();
	    // Every key in the default preferences is removed, not only the device entries.
	    editor.clear();
	    editor.apply();
    	editor.commit();
                
		// The placeholder uses the same all-zero address that setupChat treats as no device.
		Globals.BfPassConnected = new BfPass("device_name","00:00:00:00:00:00");
	}
	
	public static String[] getSessionPref(Context ctx)
	{
        // Get references
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Get your value like this
        String[] value ={getPrefs.getString("DEVICE_NAME", "name"),getPrefs.getString("DEVICE_ADDRESS", "adress")};
        
        return value;
	}
	
	public static void Message_State_Change(Message msg,ActionBar MyActionBar,Context ctx,ProgressDialog m_dialog)
	{
        // msg.arg1 must be an ordinal of Enum_BT_Status; a value out of range throws
        // ArrayIndexOutOfBoundsException.
        switch (BluetoothSppClient.Enum_BT_Status.values()[msg.arg1])
        {
            case STATE_READING:
            	if (m_dialog!=null)
            		m_dialog.cancel();
            	break;
            // Progress reads 50 while connecting and 75 once connected, and a hidden dialog is
            // shown again; reading, none or any other state cancels it.
            case STATE_CONNECTED:
            	if (m_dialog!=null)
            	{
            		m_dialog.setMessage(String.format(ctx.getString(R.string.bluetooth_connected_to),Globals.EXTRA_DEVICE_NAME));
		            if(!m_dialog.isShowing())
		            	m_dialog.show();
            		m_dialog.setProgress(75);
            	}
            	break;
            case STATE_CONNECTING:
            	if (m_dialog!=null)
            	{
		            m_dialog.setMessage(String.format(ctx.getString(R.string.bluetooth_connecting),Globals.EXTRA_DEVICE_NAME));
		            if(!m_dialog.isShowing())
		            	m_dialog.show();
            		m_dialog.setProgress(50);
            	}
                break;
            // Listening leaves the dialog as it is.
            case STATE_LISTEN:
            	break;
            case STATE_NONE:
            	if (m_dialog!=null)
            		m_dialog.cancel();
                break;
            default:
            	if (m_dialog!=null)
            		m_dialog.cancel();
            	break;
        }
	}
	public static void Message_State_Change(Message msg,TextView myTextView,Context ctx,ProgressDialog m_dialog)
	{
		// Same dialog handling as the ActionBar variant, plus a status line in myTextView, which
		// must not be null.
		BluetoothSppClient.Enum_BT_Status status = BluetoothSppClient.Enum_BT_Status.values()[msg.arg1];
        switch (status)
        {
            case STATE_READING:
            	if (m_dialog!=null)
            		m_dialog.cancel();
            	myTextView.setText(String.format(ctx.getString(R.string.bluetooth_appaired_to),Globals.EXTRA_DEVICE_NAME));
            	break;
            case STATE_CONNECTED:
            	if (m_dialog!=null)
            	{
		            m_dialog.setMessage(String.format(ctx.getString(R.string.bluetooth_connected_to),Globals.EXTRA_DEVICE_NAME));
		            if(!m_dialog.isShowing())
		            	m_dialog.show();
            		m_dialog.setProgress(75);
            	}
            	myTextView.setText(String.format(ctx.getString(R.string.bluetooth_connected_to),Globals.EXTRA_DEVICE_NAME));
            	break;
            case STATE_CONNECTING:
            	if (m_dialog!=null)
            	{
		            m_dialog.setMessage(String.format(ctx.getString(R.string.bluetooth_connecting),Globals.EXTRA_DEVICE_NAME));
		            if(!m_dialog.isShowing())
		            	m_dialog.show();
            		m_dialog.setProgress(50);
            	}
            	myTextView.setText(String.format(ctx.getString(R.string.bluetooth_connecting),Globals.EXTRA_DEVICE_NAME));
                break;
            case STATE_LISTEN:
            	break;
            case STATE_NONE:
            	if (m_dialog!=null)
            		m_dialog.cancel();
            	myTextView.setText(ctx.getString(R.string.bluetooth_deconnected));
                break;
            default:
            	if (m_dialog!=null)
            		m_dialog.cancel();
            	// Any other state shows the error text formatted with the state itself.
            	myTextView.setText(String.format(ctx.getString(R.string.bluetooth_err_connexion),status));
            	break;
        }
	}
}
