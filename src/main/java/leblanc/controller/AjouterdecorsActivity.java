/*
 * Lists the switch units (BfCommut) that answer a Bluetooth search while still on the broadcast
 * group, lets the user mark them by toggling their outputs, and then enrolls every marked unit
 * into Globals.myGroup. The UI listeners and the static mHandler share static widgets and two
 * lists: listBfCommut_Free backs the list view, and listBfCommut_toAdd is the enrollment queue.
 * Enrollment is a chain driven by responses: each reply to ADD_TO_GROUP, WRITE_CONF or
 * SET_OUT_STATUS(AUTO) sends the next frame for the queue head. When the queue empties, endAction
 * is set and the end-of-progress message returns to MenuGroupActivity. onStart binds
 * BluetoothSppClient, and mConnection then starts the link or sends the first search.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import leblanc.Maestrio.R;
import leblanc.entity.BfCommut;
import leblanc.entity.Globals;
import leblanc.protocol.BluetoothSppClient;
import leblanc.protocol.ComInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.BfCommutIdComp;
import leblanc.tools.Pluglightools;

/**
 * Nearly all state is static, so the static handler and service connection can reach it; onCreate
 * and onStart must run before any message that touches the widgets or lists.
 */
@SuppressWarnings("deprecation")
public class AjouterdecorsActivity extends Activity {
	@SuppressWarnings("unused")
	private static final boolean D = false;
	private static final boolean Debug_Activity = false;
	/**
	 * Used as the log tag and passed to Pluglightools.changeview as the caller name.
	 */
	private static final String TAG = "AjouterdecorsActivity";
	Set<BluetoothDevice> pairedDevices;
    private static Button retour;
    private static Button actualiser;
    private static ImageView battery;
    private static TextView tvBattery;
	private static TextView tvConnect;
	private static TextView proxi;
	private static ListView listofbfcom_free;
	/**
	 * Units reported with the broadcast group id, kept unique by id and sorted by id; this is the
	 * same list object the adapter displays.
	 */
	private static ArrayList<BfCommut> listBfCommut_Free;
	/**
	 * Enrollment queue, filled on validate with the free units whose relay is ON; index 0 is the
	 * unit the next frame targets.
	 */
	private static ArrayList<BfCommut> listBfCommut_toAdd;
    private static InteractiveArrayAdapter adapter;
    private static CheckBox chkAll;
    /**
     * Unit whose output toggle is waiting for a reply; cleared when a search or set-out response
     * with the same id arrives.
     */
    private static BfCommut bfCommutSelect;
    private static android.app.ProgressDialog progress;
    /**
     * Reassigned in onCreate and onStart so the static handler and connection always use the
     * latest instance for strings, toasts and dialogs.
     */
    private static Context ctx;
    private Toolbar toolbar;
    private static ImageView imgValider;
	private static ActionBar actionBar;
	
	/**
	 * Set only by the handler when the AUTO reply empties the queue; reset in onStart and on every
	 * validate press.
	 */
	private static boolean endAction; // vrai quand l'action en cour est terminée
	
	//  Membres necessaires au service
	private static ComInterface communicationInterface;
	private static BluetoothSppClient mService;
	private static BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * True once onServiceConnected has run; onStop unbinds only when it is true.
	 */
	private static boolean mBound;

	/**
	 * Caches a row's widgets in the row's tag so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {
      public ImageView imageView;
      public TextView text;
      public CheckBox checkbox;
    }
	/**
	 * Holds the same list passed to the superclass, so changes the handler makes show up after
	 * notifyDataSetChanged.
	 */
	private class InteractiveArrayAdapter extends ArrayAdapter<BfCommut> {

	    private final Context context;
	    private List<BfCommut> list;

	    /**
	     * @param context -- the context in which it is referred
	     * @param list -- the list of Object
	     */
	    public InteractiveArrayAdapter(Context context, List<BfCommut> list) {
	      super(context, R.layout.itemoflist, list);
	      this.context = context;
	      this.list = list;
	    }
	    //cette methode renvoi le nombre de BfCommut qui on leur sortie à ON
	    public int getChecked() {
	    	int cpt = 0;
	        for (BfCommut bfcom : this.list)
	        	if (bfcom.get_Relais() == BfCommut.OUT_STATUS.ON )
	        		cpt = cpt + 1;
	    	return cpt;
	    }
	    /**
	     * Rows are recycled, so the checkbox tag is always reset to the current position's unit
	     * before the click listener can read it.
	     */
	    @Override
	    /**
	     * Cette methode initialise le View de l'organisation des lignes du listview
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	      View view = null;
	      if (convertView == null) {
	        LayoutInflater inflator = ((Activity) context).getLayoutInflater();
	        view = inflator.inflate(R.layout.itemoflist, null);
	        // Creation du viewHolder : Celui ci contient les differents composant
	        final ViewHolder viewHolder = new ViewHolder();
	        viewHolder.imageView = (ImageView) view.findViewById(R.id.icon);
	        viewHolder.text = (TextView) view.findViewById(R.id.textLine);
	        viewHolder.checkbox = (CheckBox) view.findViewById(R.id.checkBox1);
	        // The click does not change the model: it sends a forced mode opposite to the current
	        // relay state, and the box is redrawn from the unit's relay once the reply refreshes
	        // the list.
	        viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		          bfCommutSelect = (BfCommut) viewHolder.checkbox.getTag();
		          
		          imgValider.setVisibility(View.INVISIBLE);
		        	// Example: relay OFF gives FORCED_ON, and any other state gives FORCED_OFF.
		        	FrameObject frameSend = new FrameObject(FrameObject.framesList.FRAME_SET_OUT_STATUS,
			  																bfCommutSelect.get_Id(), 
			  																Globals.AddrBraodCast,
			  																(bfCommutSelect.get_Relais() == BfCommut.OUT_STATUS.OFF) ? 
					        										BfCommut.MODE.FORCED_ON.get_Mode() : BfCommut.MODE.FORCED_OFF.get_Mode());
					mService.pushFrameToSend(frameSend, Globals.TxTimeOut2s, true);
		        }
	        });
	        view.setTag(viewHolder);
	        viewHolder.checkbox.setTag(list.get(position));
	      } 
	      else 
	      {
	        view = convertView;
	        ((ViewHolder) view.getTag()).checkbox.setTag(list.get(position));
	      }
	      BfCommut bfCommut = list.get(position);
	      ViewHolder holder = (ViewHolder) view.getTag();
	      holder.text.setText(bfCommut.get_IdStr());
	      // The checkbox mirrors the reported relay state, not the user's last click.
	      holder.checkbox.setChecked(bfCommut.get_Relais() == BfCommut.OUT_STATUS.ON);
	      if (bfCommut.get_Relais() == BfCommut.OUT_STATUS.OFF)
	    	  holder.imageView.setImageResource(R.drawable.led_off);
	      else
	    	  holder.imageView.setImageResource(R.drawable.led_on);
	      return view;
	    }
	  }
	/**
	 * Actualise la vue
	 */
	public  static Handler mHandler = new Handler(){
		// Dispatches on msg.what; only the received-frame case changes the lists, and the other
		// cases drive the progress dialog, toasts and the validate icon.
		@SuppressWarnings("incomplete-switch")
		public void handleMessage(Message msg) {
			switch (msg.what) {
				
			/**
			 * Un Message a été reçu par l'interface du BT
			 */
			case Globals.MESSAGE_INTERPRET:

				FrameObject frameResponse =  (FrameObject)msg.obj;
				FrameObject.framesList frame = frameResponse.get_Frame();
				// Frames that are not responses are ignored entirely.
				if (frameResponse.isResponse) {
					
					mService.checkResponseReceived(frameResponse); // Effacer la trame de la liste en attente de Rresponse
					
					// Each response is turned into a unit built from its source and data and is
					// merged into Globals.myGroup before the per-frame handling.
					BfCommut updateCom = new BfCommut(frameResponse.source, frameResponse.get_ListDataInfo());
					
					Globals.myGroup.UpdateListBfCommut(updateCom);
					FrameObject frameSend;
					switch (frame) {
					case FRAME_INFO_BF_PASS: //
					case FRAME_GET_BATT_INFO:
						
						updateCom.updateBatteryStatus(battery, tvBattery);
						
						break;
					case FRAME_SET_OUT_STATUS:
					case FRAME_SEARCH:
						
						// A unit still on the broadcast group is free and is upserted by id, for
						// example ids [3,7] plus 5 becomes [3,5,7], while a second report of 7
						// replaces index 1.
						if (updateCom.get_GroupId() == Globals.AddrBraodCast) {
							boolean trouve = false;
							
							// chercher si deja dans la liste
							for (int i = 0 ; i < listBfCommut_Free.size(); i++){
								
								// trouve is recomputed each pass, and the loop breaks on the first
								// match, so after the loop it is true only if some id matched.
								if (listBfCommut_Free.get(i).get_Id() == updateCom.get_Id())
									trouve = true;
								else
									trouve = false;
									
								if (trouve) {
									// Ecraser par les nouvelles valeurs
									listBfCommut_Free.set(i, updateCom);
									break;
								} 								
							}
							if (!trouve) {
								listBfCommut_Free.add(updateCom);
								
								// Sorting only happens after an append, which is the only time the
								// order can change.
								if (1 < listBfCommut_Free.size()) {
									Collections.sort(listBfCommut_Free, new BfCommutIdComp());
								}
							}
							/**
							 * Si la commut est celle en attente de réponse => pour modif
							 */
							if (bfCommutSelect != null) {
								// The reply for the pending toggle ends the wait.
								if (updateCom.get_Id() == bfCommutSelect.get_Id())
									bfCommutSelect = null; // On quitte l'attente
							}
							
						} else if ((frame == FrameObject.framesList.FRAME_SET_OUT_STATUS) && (updateCom.get_Mode() == BfCommut.MODE.AUTO)) {
							int i;
							
							for (i = 0 ; i < listBfCommut_toAdd.size(); i++) {
								
								if (updateCom.get_Id() == listBfCommut_toAdd.get(0).get_Id()) {
									listBfCommut_toAdd.remove(i);
									break;
								}
							}
							
							if (i == listBfCommut_toAdd.size()) {
								
								Log.i(TAG, frame + " BF_Commut not in listBfCommut_toAdd " + updateCom.get_IdStr());
								
							}
							// Continue with the new head by sending it ADD_TO_GROUP; with nothing
							// left, endAction lets the end-of-progress message leave the screen.
							if (listBfCommut_toAdd.size() > 0) {
								
								imgValider.setVisibility(View.INVISIBLE);
								BfCommut nextcom = listBfCommut_toAdd.get(0);
								frameSend = new FrameObject(FrameObject.framesList.FRAME_ADD_TO_GROUP, 
			  																nextcom.get_Id(), 
			  																Globals.AddrBraodCast,
			  																Globals.myGroup);
								mService.pushFrameToSend(frameSend, Globals.TxTimeOut2s, true);
							} else {
								endAction = true;
							}
						} else {
							Log.i(TAG, frame + " srcId : " + updateCom.get_IdStr() + " other group : " + updateCom.get_GroupIdStr() + " lastError : " + updateCom.get_LastErrorStr() + " " + updateCom.get_Mode());
							
						} 
						// Counter and list are refreshed in every branch of a search or set-out
						// reply.
						proxi.setText(String.valueOf(adapter.getChecked()) + " / " +String.valueOf(listBfCommut_Free.size()));
						adapter.notifyDataSetChanged();
					break;

					// WRITE_CONF reply: the responder must be in the queue; a matching group id
					// and conf CRC16 advance the head to AUTO, a CRC mismatch with the same group
					// name rewrites the conf, and a different name restarts with ADD_TO_GROUP.
					case FRAME_WRITE_CONF:
						boolean trouve = false;
						
						for (int i = 0 ; i < listBfCommut_toAdd.size(); i++)
						{
							if (updateCom.get_Id() == listBfCommut_toAdd.get(i).get_Id())
							{
								trouve = true;
								
								if (Globals.myGroup.get_Id() == updateCom.get_GroupId())
								{
									// On a le bon group id, on verifi le crc
									if (Arrays.equals(Globals.myGroup.get_Crc16Conf(), updateCom.get_Crc16Conf()))
									{
										// Tout est bon alors on passe la commut en mode AUTO
										imgValider.setVisibility(View.INVISIBLE);
										BfCommut nextcom = listBfCommut_toAdd.get(0);
										// The AUTO frame is addressed to the group id, not to the
										// broadcast address, since the unit has already joined.
										frameSend = new FrameObject(FrameObject.framesList.FRAME_SET_OUT_STATUS, 
							  																nextcom.get_Id(), 
							  																Globals.myGroup.get_Id(),
							  																BfCommut.MODE.AUTO.get_Mode());
										mService.pushFrameToSend(frameSend, Globals.TxTimeOut2s, true);
									} 
									else
									{
										if (updateCom.get_GroupName().equals(Globals.myGroup.get_GroupName())) {
											
											BfCommut nextcom = listBfCommut_toAdd.get(0);
											frameSend = new FrameObject(FrameObject.framesList.FRAME_WRITE_CONF,nextcom.get_Id(),Globals.myGroup.get_Id(),Globals.myGroup);
											mService.pushFrameToSend(frameSend, Globals.TxTimeOut2s, true);
										} else {
											BfCommut nextcom = listBfCommut_toAdd.get(0);
											frameSend = new FrameObject(FrameObject.framesList.FRAME_ADD_TO_GROUP,nextcom.get_Id(),Globals.myGroup.get_Id(),Globals.myGroup);
											mService.pushFrameToSend(frameSend, Globals.TxTimeOut2s, true);
										}
									}
								}
								else
								{
									Log.i(TAG, frame + " BAD Group Id srcId : " + updateCom.get_IdStr() + " Group : " + updateCom.get_GroupIdStr() + " lastError : " + updateCom.get_LastErrorStr());
								}
								
								break;
							}
							else
							{
								// Each queue entry passed before the match is logged as not being
								// the responder.
								Log.i(TAG, frame + " srcId : " + updateCom.get_IdStr() + " not to add group : " + updateCom.get_GroupIdStr() + " lastError : " + updateCom.get_LastErrorStr());
							}
						}
						if (!trouve) {
							
							Log.i(TAG, frame + " BF_Commut not in listBfCommut_toAdd " + updateCom.get_IdStr() + " listBfCommut_toAdd.size = " + listBfCommut_toAdd.size());
							
						}
						break;
					// ADD_TO_GROUP reply: once the responder reports myGroup's id it leaves the
					// free list, and the queue head is sent WRITE_CONF.
					case FRAME_ADD_TO_GROUP:
						
						int i;

						for (i = 0 ; i < listBfCommut_Free.size(); i++)
						{
							if (updateCom.get_Id() == listBfCommut_Free.get(i).get_Id())
							{
								if (updateCom.get_GroupId() == Globals.myGroup.get_Id())
								{
									
									// Commut déjà dans le groupe on peut supprimer de la liste
									
									listBfCommut_Free.remove(i);
									proxi.setText(String.valueOf(adapter.getChecked()) + " / " +String.valueOf(listBfCommut_Free.size()));
									adapter.notifyDataSetChanged();
									if (0 < listBfCommut_toAdd.size())
									{
										imgValider.setVisibility(View.INVISIBLE);
											BfCommut nextcom = listBfCommut_toAdd.get(0);
											frameSend = new FrameObject(FrameObject.framesList.FRAME_WRITE_CONF,nextcom.get_Id(),Globals.myGroup.get_Id(),Globals.myGroup);
											mService.pushFrameToSend(frameSend, Globals.TxTimeOut2s, true);
									}
									else
									{
										Log.i(TAG,"Error "+ listBfCommut_toAdd.size());
										
									}
								}
								else {
									// Sinon soit c'était une erreur de transmition
									// soit la Commut n'est pas dans le bon groupe
									if (updateCom.check_Error() != 0)
										Log.i(TAG,"BAD GROUP_ID RX "+frame+" srcId : "+updateCom.get_IdStr()+" Group : "+updateCom.get_GroupIdStr()+" lastError : "+updateCom.get_LastErrorStr());
								}
								break;
							}
						}
						if (i == listBfCommut_Free.size())
						{
							Log.i(TAG, frame + " BF_Commut not in listBfCommut_Free " + updateCom.get_IdStr() + " listBfCommut_Free.size = " + listBfCommut_Free.size());
						}

					}
				}

			break;
			/**
			 * Mise en place d'un Toast recu sous la forme d'un MESSAGE_TOAST
			 */
			case Globals.MESSAGE_TOAST:

				// Toast display is delegated to the service with this handler and context.
				mService.MessageToast_Received(mHandler, ctx, msg.getData().getString(Globals.TOAST));
				
				break;
			
			/**
			 * Changement d'etat de la connexion bluetooth
			 */
			case Globals.MESSAGE_STATE_CHANGE:

				// Connection-state changes update tvConnect and the progress dialog through
				// Pluglightools.
				Pluglightools.Message_State_Change(msg, tvConnect, ctx, progress);
				
				break;
				
				
			/**
			 * Affichage d'un progress bar
			 */
			case Globals.MESSAGE_SENDING:
				// The dialog text comes from the frame being sent, and arg2 gives the progress
				// value.
				progress.setMessage(((FrameObject) msg.obj).getInfo(ctx));
				if (!progress.isShowing())
					progress.show();
				progress.setProgress(msg.arg2); // maxProgress
				// Validate stays hidden while a frame is outstanding; MESSAGE_SENDED and
				// MESSAGE_RX_NOT_RECEIVED show it again.
				imgValider.setVisibility(View.INVISIBLE);
			break;
			
			/**
			 * Invalidation du progressbar
			 */
			case Globals.MESSAGE_SENDED:

				progress.cancel();
				imgValider.setVisibility(View.VISIBLE);
				
				// The screen is left only when the finished frame was SET_OUT_STATUS and the queue
				// has already emptied.
				if ((msg.arg1 == FrameObject.framesList.FRAME_SET_OUT_STATUS.get_Id()) & endAction == true) {
					Pluglightools.changeview(mHandler, ctx, "MenuGroupActivity", TAG, null); // Mettre a jour la listes des groupes
				}
				
			break;
			
			/**
			 * Erreur il n'y a pas de rpi repondu a la trame envoyer
			 */
			case Globals.MESSAGE_RX_NOT_RECEIVED:

					progress.cancel();
					imgValider.setVisibility(View.VISIBLE);
					// The toast names the frame type and the destination that gave no reply.
					Toast.makeText(ctx,
							String.format(
									ctx.getString(R.string.err_no_response_from),
									((FrameObject)msg.obj).get_Frame(),
									((FrameObject)msg.obj).dest),Toast.LENGTH_LONG).show();
					
			break;

			/**
			 * Fin de la decouverte
			 */
			case Globals.BT_READING:
				progress.cancel();
				imgValider.setVisibility(View.INVISIBLE);
				
				/**
				 * Envoi de la trame search
				 */
				FrameObject frameSend = new FrameObject(FrameObject.framesList.FRAME_SEARCH, Globals.AddrBraodCast, Globals.AddrBraodCast,null);
  				// The search is broadcast to all units; replies fill the free list through the
  				// frame case.
  				mService.pushFrameToSend(frameSend, Globals.TxTimeOut2s, false);
			break;
			}
		}
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajouter);
        
        // With no adapter the screen hands over to MainActivity; a disabled adapter is switched on
        // without asking the user.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
        	Toast.makeText(this, getString(R.string.bluetooth_not_available), Toast.LENGTH_LONG).show();
    		Pluglightools.changeview(mHandler, this, "MainActivity", TAG, null);
	    }
        // Bluetooth is mandatory
       else if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}

		// Views are looked up before any listener or handler path uses them.
		imgValider = (ImageView) findViewById(R.id.imgValider);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        retour = (Button) findViewById(R.id.button_retour);
        actualiser = (Button) findViewById(R.id.button_reload);
		battery = (ImageView) findViewById(R.id.img_battery);
		tvBattery = (TextView) findViewById(R.id.tvBattery);
        tvConnect = (TextView) findViewById(R.id.tvConnect);
		chkAll = (CheckBox) findViewById(R.id.chkAll);
        proxi = (TextView) findViewById(R.id.textproxi);
        listofbfcom_free = (ListView) findViewById(R.id.listView2);
        
        actualiser.setVisibility(View.VISIBLE);
        battery.setVisibility(View.INVISIBLE);
		imgValider.setVisibility(View.VISIBLE);
        tvBattery.setVisibility(View.INVISIBLE);

        // The lists must exist before the adapter is built, because the adapter keeps this exact
        // list instance.
        AjouterdecorsActivity.listBfCommut_Free=new ArrayList<BfCommut>();
        listBfCommut_toAdd=new ArrayList<BfCommut>();
        
        ctx=this;
        communicationInterface = new ComInterface(ctx, mHandler);
        
        adapter = new InteractiveArrayAdapter(this, listBfCommut_Free);
        progress = new android.app.ProgressDialog(this,
				android.app.ProgressDialog.THEME_HOLO_DARK);
		progress.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
		progress.setIndeterminate(false);
		// A null format hides the numeric count under the horizontal bar.
		progress.setProgressNumberFormat(null);

        // Refresh empties both lists, shows "0 / 0", and rebroadcasts the search, so the free list
        // is rebuilt from fresh replies.
        actualiser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				imgValider.setVisibility(View.INVISIBLE);
                listBfCommut_Free.clear();
                listBfCommut_toAdd.clear();
                proxi.setText(String.valueOf(adapter.getChecked()) + " / " +String.valueOf(listBfCommut_Free.size()));
                adapter.notifyDataSetChanged();
            	FrameObject frameSend = new FrameObject(FrameObject.framesList.FRAME_SEARCH, Globals.AddrBraodCast, Globals.AddrBraodCast, null);
            	mService.pushFrameToSend(frameSend, Globals.TxTimeOut2s, false);
            }
          });
        
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	Pluglightools.changeview(mHandler, ctx,
						"MenuGroupActivity", TAG, null);
            }
        });
        retour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View w) {
            	Pluglightools.changeview(mHandler, ctx,
						"MenuGroupActivity", TAG, null);
              }
          });
		// Sends a forced ON or OFF to every free unit; relay icons change only as replies arrive.
		chkAll.setOnCheckedChangeListener(
				new android.widget.CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {

						for (BfCommut com : listBfCommut_Free) {

							FrameObject frameSend = new FrameObject(FrameObject.framesList.FRAME_SET_OUT_STATUS,
																com.get_Id(),
																Globals.AddrBraodCast,
																(isChecked) ?
																	BfCommut.MODE.FORCED_ON.get_Mode() : BfCommut.MODE.FORCED_OFF.get_Mode());
							mService.pushFrameToSend(frameSend, Globals.TxTimeOut1s, false);
						}
					}
				
			});
		// Validate queues every free unit whose relay is ON, resets the group's repeat counter,
		// and starts the chain with ADD_TO_GROUP to the first queued unit.
		imgValider.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				endAction = false;
				listBfCommut_toAdd.clear();
				
				if (listBfCommut_Free.size() > 0) {
					for (int i = 0 ; i < listBfCommut_Free.size(); i++) {
						if (listBfCommut_Free.get(i).get_Relais() == BfCommut.OUT_STATUS.ON ) {
  							// Commut to add in Grp
							listBfCommut_toAdd.add(listBfCommut_Free.get(i));
						}
					}
					if (listBfCommut_toAdd.size() > 0) {
						Globals.myGroup.RAZCompteurReapet();
						imgValider.setVisibility( View.INVISIBLE);
						BfCommut nextcom =  listBfCommut_toAdd.get(0);
						FrameObject frameSend = new FrameObject(FrameObject.framesList.FRAME_ADD_TO_GROUP, 
																		nextcom.get_Id(), 
																		Globals.AddrBraodCast,
																		Globals.myGroup);
						mService.pushFrameToSend(frameSend, Globals.TxTimeOut2s, true);
					} else {
						// Units were listed but none has its relay ON.
						Pluglightools.showAlert(getString(R.string.error),
												getString(R.string.err_no_bf_select),
												ctx);
					}
				} else {
					// The search found no free unit.
					Pluglightools.showAlert(getString(R.string.error),
											getString(R.string.err_no_bf_to_add),
											ctx);
				}
			}
		});
		listofbfcom_free.setAdapter(adapter);
        // A row click sends the same forced toggle as that row's checkbox.
        listofbfcom_free.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,

                                    long id) {
            	bfCommutSelect = (BfCommut)parent.getItemAtPosition(position);
				imgValider.setVisibility(View.INVISIBLE);

            	FrameObject frameSend = new FrameObject(FrameObject.framesList.FRAME_SET_OUT_STATUS,
  																bfCommutSelect.get_Id(),
  																Globals.AddrBraodCast,
  																(bfCommutSelect.get_Relais() == BfCommut.OUT_STATUS.OFF) ? 
		        																								BfCommut.MODE.FORCED_ON.get_Mode() : BfCommut.MODE.FORCED_OFF.get_Mode());
				mService.pushFrameToSend(frameSend, Globals.TxTimeOut2s, true);
            }
        });
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Each start clears both lists, so units are listed again only from replies after the
		// service connects.
		ctx = this;

		listBfCommut_Free.clear();
		listBfCommut_toAdd.clear();
    	
        communicationInterface = new ComInterface(ctx,mHandler);
		//gestion du binding au service bluetooth 
		Intent intent = new Intent(ctx, BluetoothSppClient.class);
		// Binding gives mConnection the service instance; startService also runs it as a started
		// service, so it is not tied only to this binding.
		this.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		startService(intent);
		
		adapter.notifyDataSetChanged();
        proxi.setText(String.valueOf(adapter.getChecked()) + " / " +String.valueOf(listBfCommut_Free.size()));
        // Clears any finished-queue flag left from an earlier visit.
        endAction = false; // Dans tous les cas 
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
		
		// Unbinding only when bound avoids unbinding a connection that never completed.
		if (mBound) {
			this.unbindService(mConnection);
			mBound = false;
		}
     }

	 @Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Left empty so the back key does nothing; the toolbar and retour buttons are the only ways
	 * back to MenuGroupActivity.
	 */
	@Override
	public void onBackPressed() {
	}
    /**
     * Returns true without inflating a menu, so the options menu has no items.
     */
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
     /**
     * Gestion du lancement du service bluetooth
      * ainsi que son implementation
     */
	private static ServiceConnection mConnection = new ServiceConnection() {
	  
		// Takes the service from the binder and, when a BfPass address is recorded, registers the
		// interface and address; an already-reading link skips the connect and sends the search at
		// once, otherwise the link is started behind the progress dialog.
		@Override
	    public void onServiceConnected(ComponentName className,
	            IBinder service) {

	           // We've bound to BluetoothSppClient, cast the IBinder and get BluetoothSppClient instance
	           BluetoothSppClient.Enum_BT_Status enumService;
	           BluetoothSppClient.BluetoothSppClientBinder binder = (BluetoothSppClient.BluetoothSppClientBinder) service;
	           mService = binder.getService();
	           
	           if ((mService != null) && (!Globals.BfPassConnected.getAdress().equalsIgnoreCase("00:00:00:00:00:00"))) {
						  enumService = binder.getStateService();
						  binder.setService(communicationInterface,Globals.BfPassConnected.getAdress());
						  
						  if (enumService != BluetoothSppClient.Enum_BT_Status.STATE_READING) {
								if (!progress.isShowing() ){
									progress.setMessage(ctx.getString(R.string.bluetooth_connecting));
									progress.show();
								}
								mService.start(); // Lancement du Bluetooth
							} else
								{
								 // The state read before setService is written back, so the
								 // service keeps its reading state.
								 binder.setStateService(enumService); // Restituer la valeur du etat du service (UTILE)
									 
									 progress.cancel();
									
									/**
									 * Envoi de la trame pour la recherche des BF_Commut
									 */
									FrameObject frameSend = new FrameObject(FrameObject.framesList.FRAME_SEARCH, Globals.AddrBraodCast, Globals.AddrBraodCast, null);
						  				mService.pushFrameToSend(frameSend, Globals.TxTimeOut2s, false);
								}
					 } else {
						    if ( !progress.isShowing() ){
								   progress.setMessage(ctx.getString(R.string.bluetooth_connecting));
								   progress.show();
							    }

							// Without that address, a BluetoothSppClient is built directly with
							// the interface and started, instead of using the bound instance.
							mService = new BluetoothSppClient(ctx, communicationInterface);
							mService.start();
					
						}
					// Marked bound in every branch, so onStop always unbinds after a connection.
					mBound = true;

		}
			
	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	           // Clears the service reference, so later frame sends need a new connection.
	           mService = null;
	           mBound = false;
		 }
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	         // A cancelled result for request 1 sends the user back to MainActivity; any other
	         // result does nothing.
	         case Globals.REQUEST_CONNECT_DEVICE:
	             // When the request to enable Bluetooth returns
	             if (resultCode == Activity.RESULT_CANCELED) 
	             {
	                    // User did not enable Bluetooth
	                   Pluglightools.changeview(mHandler, ctx, "MainActivity", TAG, null);
	             }
	    }
	}
}
