/*
 * Lists the products of the current group and lets the user switch each one's output, switch all
 * of them at once, search again, and then take every product whose relay is ON out of the group.
 * Every button builds a FrameObject and queues it on the BluetoothSppClient service. All replies
 * come back through the static mHandler, which merges each reply into Globals.myGroup and drives
 * the removal one product at a time. For a product on software 3.4 or lower it sends WRITE_CONF
 * then DEL_GROUP; otherwise it sends RESET_CONF. It then sends SET_OUT_STATUS AUTO, and once the
 * product reports another group it moves on to the next queued product. Views and state are static
 * so that mHandler and mConnection can reach them.
 */
package leblanc.controller;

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
import java.util.List;
import java.util.Set;

import leblanc.Maestrio.R;
import leblanc.entity.BfCommut;
import leblanc.entity.Globals;
import leblanc.entity.Group;
import leblanc.protocol.BluetoothSppClient;
import leblanc.protocol.ComInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.Pluglightools;

public class EnleverdecorsActivity extends Activity {

	private final static boolean D = false;
	private static final boolean Debug_Activity = false;
	private final static String TAG = EnleverdecorsActivity.class
			.getSimpleName();

	// bluetooth
	private static ComInterface communicationInterface;
	/**
	 * Assigned in mConnection and set back to null in onServiceDisconnected; every frame this
	 * activity sends goes through it.
	 */
	private static BluetoothSppClient mService;

	// clic perso
	private static BfCommut bfCommutSelect = null;
	/**
	 * Shared by the connection callback and the handler's progress messages (MESSAGE_SENDING,
	 * BT_READING, MESSAGE_SENDED, MESSAGE_RX_NOT_RECEIVED), so one dialog shows both connecting
	 * and pending-frame progress.
	 */
	private static android.app.ProgressDialog progress;

	/**
	 * Gets the id, name and password of Globals.myGroup when a removal starts, and is the payload
	 * of every WRITE_CONF, RESET_CONF and DEL_GROUP frame in that removal.
	 */
	private static Group GroupConfPerm = new Group(true);
	/**
	 * Reassigned in onCreate and onStart so the static handler and connection callbacks always use
	 * the latest activity instance.
	 */
	private static Context ctx = null;

	private static CompoundButton.OnCheckedChangeListener chkAllListener;
	private static Button retour = null, actualiser = null;
	private static ImageView battery = null;
	private static TextView proxi = null;

	private static CheckBox chkAll;
	private static InteractiveArrayAdapter adapter;
	private static ListView listofbfcom_ingroup;
	/**
	 * Queue of products being removed from the group; index 0 is the one handled first, and
	 * mHandler drops each entry once that product reports a different group.
	 */
	private static ArrayList<BfCommut> listBfCommut_toDelet;

	private static TextView tvConnect, tvBattery;
	private static ImageView imgValider;

	// State of enlever des cors Activity
	private static boolean mBound = false, endAction = false;

	// Status Bluetooth
	private static ActionBar actionBar;
	private static BluetoothAdapter mBluetoothAdapter;

	Set<BluetoothDevice> pairedDevices;
	// La toolbar utilisée dans l'app
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enlever);

		// GET BLUETOOTH ADAPTER
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without a Bluetooth adapter nothing here can work, so the activity leaves before binding
		// any view or listener.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, getString(R.string.bluetooth_not_available),
					Toast.LENGTH_LONG).show();
			Pluglightools.changeview(mHandler, this, "MainActivity",
					TAG, null);
			finish();
			return;
		}

		// ENABLE BLUETOOTH
		if (!mBluetoothAdapter.isEnabled()) {
			// Only asks for the radio to be turned on; the link itself is opened later, in
			// mConnection.
			mBluetoothAdapter.enable();
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);

		// BIND ENLEVER DESC LAYOUT VIEWS
		retour = (Button) this.findViewById(R.id.button_retour);
		actualiser = (Button) this.findViewById(R.id.button_reload);
		battery = (ImageView) this.findViewById(R.id.img_battery);
		tvConnect = (TextView) this.findViewById(R.id.tvConnect);
		tvBattery = (TextView) this.findViewById(R.id.tvBattery);
		imgValider = (ImageView) this.findViewById(R.id.imgValider);
		chkAll = (CheckBox) this.findViewById(R.id.chkAll);
		proxi = (TextView) this.findViewById(R.id.textproxi);
		listofbfcom_ingroup = (ListView) this.findViewById(R.id.listView2);

		actualiser.setVisibility(View.VISIBLE);
		battery.setVisibility(View.INVISIBLE);
		imgValider.setVisibility(View.VISIBLE);
		tvBattery.setVisibility(View.VISIBLE);

		// Other view configs
		listBfCommut_toDelet = new ArrayList<BfCommut>();
		EnleverdecorsActivity.ctx = this;
		// Wraps the context and mHandler, so events from the service end up as messages in
		// mHandler.
		communicationInterface = new ComInterface(ctx, mHandler);

		// The adapter is backed directly by the global group list, so UpdateListBfCommut and the
		// clear() in the refresh button appear once updateAdapter calls notifyDataSetChanged.
		adapter = new InteractiveArrayAdapter(this,
				Globals.myGroup.get_ListBfCommut());

		// config dialogProgress bar
		progress = new android.app.ProgressDialog(this,
				AlertDialog.THEME_HOLO_DARK);
		progress.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
		progress.setIndeterminate(false);
		// A null number format hides the "current/max" text, leaving only the bar and the message.
		progress.setProgressNumberFormat(null);

		// Select-all broadcasts SET_OUT_STATUS to the whole group, FORCED_ON when checked and
		// FORCED_OFF when unchecked. Because a relay that is ON marks a product for removal,
		// checking it selects every product. The pending removal queue is emptied first.
		chkAllListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// With an empty list there is nobody to address, so an error alert is shown
				// instead of a broadcast.
				if (Globals.myGroup.get_ListBfCommut().size() > 0) {
					EnleverdecorsActivity.listBfCommut_toDelet.clear();
					FrameObject frameSend = new FrameObject(
							FrameObject.framesList.FRAME_SET_OUT_STATUS,
							Globals.AddrBraodCast, Globals.myGroup.get_Id(),
							isChecked ? BfCommut.MODE.FORCED_ON.get_Mode() : BfCommut.MODE.FORCED_OFF
									.get_Mode());
					mService.pushFrameToSend(frameSend, Globals.TxTimeOutLong, false);
				} else {
					Pluglightools.showAlert(
							getString(R.string.error),
							getString(R.string.err_no_bf_to_delete), ctx);
				}

			}
		};
		// ------------Listeners-------SPECIFIC---------------------------------------------------------------------------------------------------------

		chkAll.setOnCheckedChangeListener(chkAllListener);
		actualiser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the box was ticked, this fires chkAllListener while the list is still full,
				// so a FORCED_OFF broadcast is queued ahead of the search.
				chkAll.setChecked(false);
				// The list is emptied before the search so that only products answering
				// FRAME_SEARCH are added back by mHandler.
				Globals.myGroup.get_ListBfCommut().clear();

				listBfCommut_toDelet.clear();
				updateAdapter();
				imgValider.setVisibility(View.INVISIBLE);

				FrameObject frameSend = new FrameObject(
						FrameObject.framesList.FRAME_SEARCH, Globals.AddrBraodCast,
						Globals.myGroup.get_Id(), null);
				mService.pushFrameToSend(frameSend, Globals.TxTimeOutLong, false);

			}

		});
		// Back button and toolbar navigation both go to MenuGroupActivity, since onBackPressed is
		// disabled.
		retour.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Pluglightools.changeview(mHandler, ctx, "MenuGroupActivity", TAG, null);

			}
		});

		this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Pluglightools.changeview(mHandler, ctx, "MenuGroupActivity", TAG, null);

			}
		});

		// Validate opens a confirmation dialog; only the positive button starts the removal.
		imgValider.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

				// set title
				builder.setTitle(String.format(
						getString(R.string.title_del_from_group),
						Globals.myGroup.get_GroupName()));

				// set dialog message
				builder.setMessage(getString(R.string.text_del_from_group))
						.setCancelable(true)
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

										// The relay state doubles as the selection: every product
										// whose relay is ON is queued for removal.
										if (Globals.myGroup.get_ListBfCommut()
												.size() > 0) {
											endAction = false;

											listBfCommut_toDelet.clear();

											for (int i = 0; i < Globals.myGroup
													.get_ListBfCommut().size(); i++) {
												if (Globals.myGroup
														.get_ListBfCommut()
														.get(i).get_Relais() == BfCommut.OUT_STATUS.ON) {
													listBfCommut_toDelet
															.add(Globals.myGroup
																	.get_ListBfCommut()
																	.get(i));
												}
											}
											// Only the first queued product gets a frame here;
											// each later one is sent from mHandler after the
											// previous product has answered.
											if (listBfCommut_toDelet.size() > 0) {
												BfCommut commut = listBfCommut_toDelet
														.get(0);
												GroupConfPerm.set_Id(Globals.myGroup.get_Id());
												GroupConfPerm.set_GroupName(Globals.myGroup.get_GroupName());
												GroupConfPerm.set_GroupPwd(Globals.myGroup.get_GroupPwd());

												FrameObject frameSend;
												// The software version picks the sequence: for
												// example 3.4 gets WRITE_CONF, whose answer leads to
												// DEL_GROUP, while 3.5 gets RESET_CONF directly.
												if ( commut.get_SwRevDouble() <= 3.4 )
														frameSend = new FrameObject( FrameObject.framesList.FRAME_WRITE_CONF,
																commut.get_Id(), GroupConfPerm.get_Id(), 
																GroupConfPerm );
												else
													frameSend = new FrameObject(
																FrameObject.framesList.FRAME_RESET_CONF,
																commut.get_Id(),
																GroupConfPerm.get_Id(),
																GroupConfPerm);
												mService.pushFrameToSend(frameSend,Globals.TxTimeOut2s,true);
											}else
												Pluglightools.showAlert(getString(R.string.error),
														getString(R.string.err_no_bf_select), ctx);
											
										} else
											Pluglightools.showAlert(
													getString(R.string.error),
													getString(R.string.err_no_bf_to_delete),
													ctx);

									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// Nothing to undo; the dialog closes itself and the queue
										// is left as it was.
										return;
									}
								});
				// create alert dialog
				AlertDialog alertDialog = builder.create();

				// show it
				alertDialog.show();

			}

		});

		listofbfcom_ingroup.setAdapter(adapter);

		// Tapping a row flips that product's output, FORCED_ON if it is OFF and FORCED_OFF
		// otherwise. bfCommutSelect keeps the product until mHandler sees its answer.
		listofbfcom_ingroup
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						bfCommutSelect = (BfCommut) parent
								.getItemAtPosition(position);
						// Validate stays hidden while the switch is pending; BT_READING,
						// MESSAGE_SENDED and MESSAGE_RX_NOT_RECEIVED show it again.
						imgValider.setVisibility(View.INVISIBLE);
						FrameObject frameSend = new FrameObject(FrameObject.framesList.FRAME_SET_OUT_STATUS, bfCommutSelect.get_Id(),
								Globals.myGroup.get_Id(), bfCommutSelect.get_Relais() == BfCommut.OUT_STATUS.OFF ? BfCommut.MODE.FORCED_ON.get_Mode() : BfCommut.MODE.FORCED_OFF.get_Mode());
						mService.pushFrameToSend(frameSend, Globals.TxTimeOut2s, true);
					}
				});

	}

	/**
	 * onStop unbinds, so every start binds again. startService keeps the client running between
	 * unbinding and binding, and a new ComInterface points it at the current instance.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		EnleverdecorsActivity.ctx = this;
		listBfCommut_toDelet.clear();
		endAction = false;
		communicationInterface = new ComInterface(ctx, mHandler);
		Intent intent = new Intent(ctx, BluetoothSppClient.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		startService(intent);
		updateAdapter();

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
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// *---------------------------------------------------------------------------------------------------------------------------------------
	// GESTIONNAIDE DE MESSAGES HANDLER
	// -------------------------------------------------------------------------------------------------------------------------------------*/
	public static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages from ComInterface and the service; the codes are the cases below, and
			// unknown codes are ignored.
			switch (msg.what) {
			case Globals.MESSAGE_STATE_CHANGE: // state change
				Pluglightools.Message_State_Change(msg, EnleverdecorsActivity.tvConnect, ctx, progress);
				break;
			case Globals.MESSAGE_INTERPRET: // frame read
				FrameObject frameObject = (FrameObject) msg.obj;
				// Only responses are handled: the service is told the expected answer arrived, and
				// the product is rebuilt from its source address and data and merged into the
				// global list.
				if (frameObject.isResponse) {
					mService.checkResponseReceived(frameObject);
					// ITEM LOADED AND UPDATE LIST
					BfCommut bfCommut = new BfCommut(frameObject.source,
							frameObject.get_ListDataInfo());
					Globals.myGroup.UpdateListBfCommut(bfCommut);

					switch (frameObject.get_Frame()) {
					case FRAME_SEARCH:
					case FRAME_SET_OUT_STATUS:
						// A product still in this group only clears the pending selection. A
						// product reporting another group has left it, so it is removed from the
						// queue and the next one is started.
						if (bfCommut.get_GroupId() == Globals.myGroup.get_Id()) {

							if ((EnleverdecorsActivity.bfCommutSelect != null)
									&& bfCommut.get_Id() == EnleverdecorsActivity.bfCommutSelect.get_Id()) {
								EnleverdecorsActivity.bfCommutSelect = null;
							}
						}else{
							int i;
							for (i = 0; i < listBfCommut_toDelet.size(); i++) {
								if (bfCommut.get_Id() == listBfCommut_toDelet
										.get(i).get_Id()) {
									// product left the group, go on with the next one
									listBfCommut_toDelet.remove( i );
									// The next product gets the same version-based frame choice as
									// in the confirmation dialog.
									if(listBfCommut_toDelet.size() >0) {
										final BfCommut commut = listBfCommut_toDelet.get(i);
										FrameObject  frameSend;
										if ( commut.get_SwRevDouble() <= 3.4 )
											frameSend = new FrameObject( FrameObject.framesList.FRAME_WRITE_CONF,
													commut.get_Id(), GroupConfPerm.get_Id(), 
													GroupConfPerm );
										else
											frameSend = new FrameObject(	FrameObject.framesList.FRAME_RESET_CONF, 
													commut.get_Id(),
													GroupConfPerm.get_Id(),
													GroupConfPerm);
		
										mService.pushFrameToSend(frameSend,Globals.TxTimeOut2s,true);
									}else
										endAction = true; 
									break;
								}
							}
						}
							
						break;
					case FRAME_WRITE_CONF:
						// conf written: remove the group from the product
						for (int i = 0; i < listBfCommut_toDelet.size(); i++) {
							if (bfCommut.get_Id() == listBfCommut_toDelet.get(i).get_Id()) {
								FrameObject frameSend = new FrameObject(FrameObject.framesList.FRAME_DEL_GROUP,
										bfCommut.get_Id(), GroupConfPerm.get_Id(), GroupConfPerm);
								mService.pushFrameToSend(frameSend,Globals.TxTimeOut2s,true);
							}
						}
						break;
					case FRAME_RESET_CONF:
					case FRAME_DEL_GROUP:
						// A product counts as cleared only when its group id is the broadcast
						// address and its conf CRC equals that of a fresh Group(true). Its output
						// is then set to AUTO, and the answer to that frame reaches the
						// SET_OUT_STATUS branch above, which dequeues it. Any other reply makes it
						// resend the same frame type.
						int i;
						for (i = 0; i < listBfCommut_toDelet.size(); i++) {
							if (bfCommut.get_Id() == listBfCommut_toDelet.get(i).get_Id()) {
								EnleverdecorsActivity.imgValider.setVisibility(View.INVISIBLE);
								if(bfCommut.get_GroupId() == Globals.AddrBraodCast 
										&& 
											Arrays.equals(new Group(true).get_Crc16Conf(), bfCommut.get_Crc16Conf())){
									FrameObject frameSend = new FrameObject(
											FrameObject.framesList.FRAME_SET_OUT_STATUS,
											bfCommut.get_Id(), Globals.AddrBraodCast, BfCommut.MODE.AUTO.get_Mode());
									mService.pushFrameToSend(frameSend,Globals.TxTimeOut2s,true);
								}else{
									Log.i(TAG,frameObject.get_Frame() + " srcId : " +bfCommut.get_IdStr() + " group not null : " + bfCommut.get_GroupIdStr() + " lastError : "+bfCommut.get_LastErrorStr() );
									
									FrameObject frameSend = new FrameObject(frameObject.get_Frame(),	bfCommut.get_Id(),
											GroupConfPerm.get_Id(), GroupConfPerm);
									mService.pushFrameToSend(frameSend,Globals.TxTimeOut2s,true);
								}
								break;
							}else Log.i(TAG,frameObject.get_Frame() + " srcId : " +bfCommut.get_IdStr() + " not to delete group : " + bfCommut.get_GroupIdStr() + " lastError : "+bfCommut.get_LastErrorStr() );

						}

						break;
					case FRAME_INFO_BF_PASS:
					case FRAME_GET_BATT_INFO:
						// Battery frames refresh the battery icon and text from the decoded
						// product.
						bfCommut.updateBatteryStatus(battery,  tvBattery);
						break;
					default:
						break;
					}
					// Counter, select-all box and rows are redrawn after every response, whatever
					// its frame type.
					updateAdapter();
				}
				break;

			case Globals.MESSAGE_TOAST: // toast

				mService.MessageToast_Received(mHandler, ctx,
						msg.getData().getString(Globals.TOAST));
				break;
			// A frame is pending: its description becomes the message, arg2 becomes the progress,
			// and Validate is hidden so no new removal starts meanwhile.
			case Globals.MESSAGE_SENDING: // progress start
				progress.setMessage(((FrameObject) msg.obj).getInfo(ctx));
				// Display the progress bar
				if (!progress.isShowing()) {
					progress.show();
				}

				progress.setProgress(msg.arg2);
				EnleverdecorsActivity.imgValider.setVisibility(View.INVISIBLE);
				break;
			case Globals.BT_READING: // progress end
				progress.cancel();
				EnleverdecorsActivity.imgValider.setVisibility(View.VISIBLE);
				break;
			case Globals.MESSAGE_SENDED: // response received
				progress.cancel();
				EnleverdecorsActivity.imgValider.setVisibility(View.VISIBLE);
				// Leaving the screen needs endAction together with a SET_OUT_STATUS id in arg1.
				// The target is MenuGroupActivity if the group still lists products, and
				// ListeGroupActivity otherwise.
				if (EnleverdecorsActivity.endAction
						&& msg.arg1 == FrameObject.framesList.FRAME_SET_OUT_STATUS.get_Id()) {
					if (Globals.myGroup.get_ListBfCommut().size() > 0) {
						Pluglightools.changeview(mHandler, ctx, "MenuGroupActivity", TAG,
								null);
					} else
						Pluglightools.changeview(mHandler, ctx, "ListeGroupActivity", TAG,
								null);
				}

				break;
			case Globals.MESSAGE_RX_NOT_RECEIVED: // no response received
				progress.cancel();
				EnleverdecorsActivity.imgValider.setVisibility(View.VISIBLE);

				// The toast names the unanswered frame type and the address it was sent to.
				Toast.makeText(
						ctx,
						String.format(
								ctx.getString(R.string.err_no_response_from),
								((FrameObject) msg.obj).get_Frame(),
								((FrameObject) msg.obj).dest),
						Toast.LENGTH_LONG).show();
				break;

			}

		}
	};

	// Fonctions de rappel pour le contrôle d'état de liaison
	// -------------------------------------------------------------------------
	private static ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			BluetoothSppClient.BluetoothSppClientBinder binder = (BluetoothSppClient.BluetoothSppClientBinder) service;
			EnleverdecorsActivity.mService = binder.getService();
			// With no service, or when the stored pass address equals the all-zero address
			// literal, a new client is built around communicationInterface and started.
			if (mService == null
					|| Globals.BfPassConnected.getAdress().equalsIgnoreCase(
							"00:00:00:00:00:00")) {
				if (!progress.isShowing()) {
					progress.setMessage(ctx
							.getString(R.string.bluetooth_connecting));
					progress.show();
				}
				EnleverdecorsActivity.mService = new BluetoothSppClient(ctx,
						communicationInterface);
				mService.start();
			} else {
				// A running service is handed the current communicationInterface and stored
				// address. It is restarted unless it is already in STATE_READING, and in that case
				// its state is set again to the same value.
				BluetoothSppClient.Enum_BT_Status currentBTState = binder.getStateService();
				binder.setService(communicationInterface,
						Globals.BfPassConnected.getAdress());

				if (currentBTState != BluetoothSppClient.Enum_BT_Status.STATE_READING) {
					if (!progress.isShowing()) {
						progress.setMessage(ctx
								.getString(R.string.bluetooth_connecting));
						progress.show();
					}
					mService.start();
				} else
					binder.setStateService(currentBTState); // Stable connection

			}

			// Set on every path, so onStop unbinds whenever a connection was made.
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mService = null;
			mBound = false;
		}
	};

	// *---------------------------------------------------------------------------------------------------------------
	// BACK BUTTON EVENT
	// ----------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {

		// The empty body disables the system back key; the screen can only be left through the
		// back button, the toolbar or the handler.
		return;
	}

	// *------------------------------------------------------------------------------------------------------
	// CREATE MENU
	// * ---------------------------------------------------------------------------------------------*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the menu has no items.
		return true;
	}

	// * Menu listener
	// -------------------------------------------------------------------------*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	// Refresh the counter, the select-all checkbox and the list
	private static void updateAdapter() {
		// Shows ON relays over the total, e.g. "2 / 5". The box is ticked only when all relays are
		// ON, and 0 of 0 also counts as all.
		proxi.setText(String.valueOf(adapter.getChecked()) + " / "
				+ String.valueOf(Globals.myGroup.get_ListBfCommut().size()));
		// The listener is detached while the box is set here; otherwise setChecked would fire
		// chkAllListener and broadcast a frame.
		chkAll.setOnCheckedChangeListener(null);
		if (adapter.getChecked() == Globals.myGroup.get_ListBfCommut().size()) {
			chkAll.setChecked(true);

		} else {
			chkAll.setChecked(false);

		}
		chkAll.setOnCheckedChangeListener(chkAllListener);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		// A cancelled result for request 1 sends the user back to MainActivity.
		case Globals.REQUEST_CONNECT_DEVICE:
			if (resultCode == Activity.RESULT_CANCELED) {
				Pluglightools.changeview(mHandler, ctx, "MainActivity", TAG, null);
			}
			break;

		}
	}

	/*----------------------------------------------------------------------------------------------------------------------------------------------------------------------
	 * * 
	 * *	Classe InteractiveArrayAdapter.
	 * * 
	 * *---------------------------------------------------------------------------------------------------------------------------------------------------------------------*/
	private class InteractiveArrayAdapter extends ArrayAdapter<BfCommut> {

		/**
		 * Context used to inflate the rows; the constructor requires it to be an Activity.
		 */
		private final Context context;
		private List<BfCommut> list;

		public InteractiveArrayAdapter(Context context, List<BfCommut> objects) {
			super(context, R.layout.itemoflist, objects);
			this.context = context;
			// The same list given to the superclass, so getChecked counts exactly the rows shown.
			this.list = objects;

		}

		/**
		 * Counts products whose relay is ON, which here means those selected for removal.
		 */
		public int getChecked() {
			int counter = 0;
			for (BfCommut item : list) {
				if (item.get_Relais() == BfCommut.OUT_STATUS.ON) {
					++counter;
				}

			}
			return counter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			// Rows are recycled. The checkbox listener is created once per inflated view and reads
			// its product from the checkbox tag, which is set again on every bind, so a reused row
			// always acts on the product it now shows.
			if (view == null) {
				LayoutInflater inflator = ((Activity) context)
						.getLayoutInflater();
				view = inflator.inflate(R.layout.itemoflist, null);
				final ViewHolder viewHolder = new ViewHolder();
				viewHolder.imageView = (ImageView) view
						.findViewById(R.id.icon); 
				viewHolder.text = (TextView) view.findViewById(R.id.textLine);
				viewHolder.checkbox = (CheckBox) view
						.findViewById(R.id.checkBox1);

				viewHolder.checkbox
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								bfCommutSelect = (BfCommut) viewHolder.checkbox
										.getTag();
								imgValider.setVisibility(View.INVISIBLE);
								// Same toggle as a row tap: OFF becomes FORCED_ON and anything
								// else becomes FORCED_OFF.
								FrameObject frameSend = new FrameObject(FrameObject.framesList.FRAME_SET_OUT_STATUS, bfCommutSelect.get_Id(),
										Globals.myGroup.get_Id(), bfCommutSelect.get_Relais() == BfCommut.OUT_STATUS.OFF ? BfCommut.MODE.FORCED_ON.get_Mode() : BfCommut.MODE.FORCED_OFF.get_Mode());
												 
								mService.pushFrameToSend(frameSend, Globals.TxTimeOut2s, false);
							}
						});
				view.setTag(viewHolder);
				viewHolder.checkbox.setTag(list.get(position));
			} else {
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.checkbox.setTag(list.get(position));
			}
			BfCommut commut = list.get(position);
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.text.setText(commut.get_IdStr());

			// The tick and LED are drawn from the last reported relay state, so a click only
			// sticks after the product's answer redraws the list.
			holder.checkbox.setChecked(commut.get_Relais() == BfCommut.OUT_STATUS.ON);
			if (commut.get_Relais() == BfCommut.OUT_STATUS.OFF)
				holder.imageView.setImageResource(R.drawable.led_off);
			else
				holder.imageView.setImageResource(R.drawable.led_on);
			return view;
		}
	}

	/**
	 * Holds a row's child views in the row's tag so getView does not look them up again.
	 */
	private static class ViewHolder {
		public TextView text;
		public CheckBox checkbox;
		public ImageView imageView;
	}

}
