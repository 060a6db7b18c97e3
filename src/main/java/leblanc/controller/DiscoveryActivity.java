/*
 * Scans for nearby Bluetooth devices whose names start with "P&L_Pass_" or "Maestrio_Pass_" and
 * collects them in the shared BfList. When the scan finishes, it decides what to hand back to the
 * calling activity: one match is returned at once, several matches are offered in a choice dialog,
 * and no match gives an alert that can start a new scan. A chosen device is stored in
 * Globals.BfPassConnected and in session preferences. Its address and name are returned as result
 * extras with RESULT_OK, while every cancel path returns RESULT_CANCELED.
 */
package leblanc.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import leblanc.Maestrio.R;
import leblanc.entity.BfPass;
import leblanc.entity.Globals;
import leblanc.tools.Pluglightools;

/**
 * Implementing Globals.Variables lets BfList be used without qualification, and setSessionPref
 * below overrides a method declared there.
 */
public class DiscoveryActivity extends Activity implements Globals.Variables {
    ProgressDialog progdialog;
    private final String TAG = DiscoveryActivity.class.getSimpleName();
    BluetoothAdapter mBluetoothAdapter;
    protected static final boolean D = true;
    /**
     * Index of the row checked in the multi-device dialog: written by the single-choice listener
     * and read by the OK button. It keeps its last value and starts at 0, so pressing OK with
     * nothing checked takes entry 0.
     */
    int select;

    @SuppressLint("ServiceCast")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.floatview);
        // Set to canceled first so that leaving by any route without an explicit result, such as
        // the back key, reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        // Register the BroadcastReceiver
        IntentFilter intentfilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered under three filters, found-device, discovery-finished
        // and adapter-state, and onReceive tells them apart by action. The single
        // unregisterReceiver in onDestroy removes all the registrations.
        registerReceiver(mybroadcastReceiver, intentfilter);
        IntentFilter intentf_finish = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); //fin de recherche
        registerReceiver(mybroadcastReceiver, intentf_finish);
        registerReceiver(mybroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));


        // BluetoothManager exists from API 18, so older devices fall back to the default adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // Scanning starts as soon as the activity is created, so results arrive without any user
        // action.
        doDiscovery();
    }


    /**
     * Turns the adapter on if it is off, and then returns: enable() is asynchronous, so the scan
     * starts when the adapter reports STATE_ON. Otherwise it starts a scan only when none is
     * running. Because of that guard, a second call during a scan neither clears the list nor
     * opens a second progress dialog.
     */
    private void doDiscovery() {
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
            return;
        }
        // Start a new discovery only if none is running
        if (!mBluetoothAdapter.isDiscovering()) {
            Log.i(TAG, "doDiscovery");
            // Cleared before each new scan so that a rescan from the retry or disconnect dialogs
            // starts from an empty list.
            BfList.clear();
            // Request discover from BluetoothAdapter
            mBluetoothAdapter.startDiscovery();
            // The progress dialog exists only after a scan has started here, and the
            // discovery-finished branch dismisses it.
            progdialog = new ProgressDialog(DiscoveryActivity.this, R.style.MyTheme); //début de recherche
            progdialog.setTitle(R.string.title_popup); //ajout d'un titre dans la boite de dialog
            progdialog.setMessage(getResources().getString(R.string.search_bf_commut));
            progdialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discovery runs on the adapter, not on the activity, so it is cancelled here to stop it
        // outliving the screen.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // BfList is shared state, so it is emptied to stop a later instance seeing this scan's
        // devices.
        BfList.clear();
        // Unregister broadcast listeners
        unregisterReceiver(mybroadcastReceiver);

    }

    //Lorsque le Bluetooth a détecter un ou plusieurs appareils BF PASS
    private final BroadcastReceiver mybroadcastReceiver = new BroadcastReceiver() {

        // Each action is checked by a separate if, not an else chain, so one intent is only ever
        // handled by the branch whose action matches.
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            Log.i(TAG,"onReceive action " + action + " BfList.size() = " + BfList.size() );


            //Quand une appareil bluetooth a été trouvé
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BfPass bf = new BfPass(device.getName(), device.getAddress());
                // Devices that report no name are ignored, because the prefix test needs a name.
                if (device.getName() != null) {

                    // Both prefix tests run with the non-short-circuit |, and a match on either
                    // one keeps the device.
                    if (device.getName().startsWith("P&L_Pass_") | device.getName().startsWith("Maestrio_Pass_")) {
                        boolean exist = false;
                        // The same device can be reported more than once in a scan, so a device is
                        // added only if no entry already has its address. The loop stops at the
                        // first match.
                        for (BfPass bl : Globals.Variables.BfList) {
                            exist = bl.getAdress().equals(bf.getAdress());
                            if (exist) break;
                        }
                        if (!exist) {
                            BfList.add(bf);
                            Log.i(TAG,"onReceive device " + bf.toString());
                        }
                    }

                }
            }


            // Once the scan ends, the number of collected devices picks the outcome: exactly 1 is
            // returned directly, 2 or more open a choice dialog, and 0 opens a retry alert.
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.cancelDiscovery();
                }
                // No dialog exists when a scan was already running as the activity was created.
                if (progdialog != null)
                    progdialog.dismiss(); //fin de recherche
                if (BfList.size() == 1) {
                    //On se connecte automatiquement à celui qui a été détecter si tronver qu'un seul appareil
                    Globals.BfPassConnected = Globals.Variables.BfList.get(0);

                    Globals.BfPassConnected.saveToSessionPref(getApplicationContext());
                    // Cela signifie que le Bluetooth est Ok et on envoie l'adresse MAC à activité qui a appelé
                    Intent intentres = new Intent();
                    // The no-animation flag and overridePendingTransition(0, 0) together close the
                    // screen without a transition.
                    intentres.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intentres.putExtra(Globals.EXTRA_DEVICE_ADDRESS, Globals.BfPassConnected.getAdress());
                    intentres.putExtra(Globals.EXTRA_DEVICE_NAME, Globals.BfPassConnected.getName());
                    // Set result and finish this Activity
                    DiscoveryActivity.this.setResult(Activity.RESULT_OK, intentres);
                    finish();
                    overridePendingTransition(0, 0);
                } else if (BfList.size() > 1) {
                    // Parallel arrays with the same index: items holds the addresses shown in the
                    // list, and itemsName holds the matching names used when building the
                    // selection.
                    final CharSequence[] items = new CharSequence[BfList.size()];
                    final CharSequence[] itemsName = new CharSequence[BfList.size()];
                    for (int i = 0; i < Globals.Variables.BfList.size(); i++) {
                        items[i] = BfList.get(i).getAdress();
                        itemsName[i] = BfList.get(i).getName();

                    }
                    //Lorsque le smartphone a détecter plusieurs appareils BF PASS
                    AlertDialog.Builder gabuilder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
                    // Set Dialog Title
                    gabuilder.setTitle(R.string.select_your_bf_pass);
                    // Passing -1 means no row starts checked, and each tap only records its index
                    // in select.
                    gabuilder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            select = id;
                        }
                    })
                            // Positive button
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // A fresh BfPass is built from the name and address at index
                                    // select, not taken from BfList.
                                    Globals.BfPassConnected = new BfPass(itemsName[select].toString(), items[select].toString());
                                    Globals.BfPassConnected.saveToSessionPref(getApplicationContext());

                                    Intent intentres = new Intent();
                                    intentres.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    intentres.putExtra(Globals.EXTRA_DEVICE_ADDRESS, Globals.BfPassConnected.getAdress());
                                    intentres.putExtra(Globals.EXTRA_DEVICE_NAME, Globals.BfPassConnected.getName());
                                    // Set result and finish this Activity
                                    DiscoveryActivity.this.setResult(Activity.RESULT_OK, intentres);
                                    finish();
                                    overridePendingTransition(0, 0);

                                }
                            })

                            // Negative Button
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Close the dialog, reset the selected device and leave
                                    dialog.cancel();

                                    // Cancel replaces the connected device with a
                                    // default-constructed BfPass and writes that object's name and
                                    // address to session preferences.
                                    Globals.BfPassConnected = new BfPass();
                                    Pluglightools.setSessionPref(Globals.BfPassConnected.getName(),
                                            Globals.BfPassConnected.getAdress(), getApplicationContext());
                                    Intent intentres = new Intent();
                                    intentres.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    // Set result and finish this Activity
                                    DiscoveryActivity.this.setResult(Activity.RESULT_CANCELED, intentres);
                                    finish();
                                    overridePendingTransition(0, 0);
                                }
                            });

                    AlertDialog alertDialogAndroid = gabuilder.create();
                    alertDialogAndroid.show();

                } else {
                    Log.i(TAG,"BfList.size() == 0");
                    //Lorsque le smartphone n'a pas détecté d'appareil BF PASS
                    final DialogAlert alert = new DialogAlert(DiscoveryActivity.this);
                    alert.setMessage(getResources().getString(R.string.err_bf_pass_not_detected));
                    alert.dialogListener = new DialogAlert.DialogListener()

                    {
                        @Override
                        public void onOkClick() {
                            alert.hideProgress();
                            doDiscovery();
                        }

                        @Override
                        public void onCancelClick() {
                            alert.hideProgress();
                            Globals.BfPassConnected = new BfPass();
                            Pluglightools.setSessionPref(Globals.BfPassConnected.getName(),
                                    Globals.BfPassConnected.getAdress(), getApplicationContext());
                            Intent intentres = new Intent();
                            intentres.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            // Set result and finish this Activity
                            DiscoveryActivity.this.setResult(Activity.RESULT_CANCELED, intentres);
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    };

                    // The alert is shown only after its listener has been assigned above.
                    alert.showProgress();
                }
            }

            // The adapter that doDiscovery switched on is on now: the scan it put off starts.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                doDiscovery();
            }

            if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                Log.i("TAGadapteur", (String) (Object) intent.getParcelableExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE) +
                        (String) (Object) intent.getParcelableExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE) +
                        (String) (Object) intent.getParcelableExtra(BluetoothAdapter.EXTRA_STATE));
            }

            // A dropped link shows an alert whose OK button starts a new scan through doDiscovery.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.i(TAG, "ACTION_ACL_DISCONNECTED");

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.title_popup));

                builder.setMessage(getString(R.string.err_bf_pass_deconnected))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                                doDiscovery();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();


            }

            if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                Log.i(TAG, "Bluetooth en cours de disconnect");

            }

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                // Integer.MIN_VALUE is the fallback for a missing extra, and it equals none of the
                // bond constants, so a missing extra logs nothing.
                int state_bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                int prev_state_bond = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, Integer.MIN_VALUE);

                // Only the bonding-to-bonded change is logged as paired, and only the
                // bonded-to-none change as unpaired.
                if (state_bond == BluetoothDevice.BOND_BONDED && prev_state_bond == BluetoothDevice.BOND_BONDING) {
                    Log.i(TAG, "Paired");
                } else if (state_bond == BluetoothDevice.BOND_NONE && prev_state_bond == BluetoothDevice.BOND_BONDED) {
                    Log.i(TAG, "unPaired");

                }
            }

        }
    };

    @Override
    public void setSessionPref(String name, String Addr)

    {
        SharedPreferences myPreference =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor PrefsEditor = myPreference.edit();
        // clear() wipes every key in the default preferences, not just these two, before the
        // address and name are written.
        PrefsEditor.clear();
        PrefsEditor.putString(Globals.EXTRA_DEVICE_ADDRESS, Addr);
        PrefsEditor.putString(Globals.EXTRA_DEVICE_NAME, name);
        PrefsEditor.apply();
        PrefsEditor.commit();


    }
}
