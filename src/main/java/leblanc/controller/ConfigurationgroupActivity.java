/*
 * Lets the user edit a group's decoration schedule, held as a 14-entry string array: "dd/mm" dates
 * for the on period and four exception ranges, and "HHhMM" times for two on/off time slots.
 * onStart loads the array from the DecorConf of Globals.myGroup, and the text views, grids and
 * imageTimeView display it. Clicks open date or time picker fragments, which write back into the
 * shared static items at index positione. The validate button checks the pairs, turns the array
 * into a DecorConf with getDecorConf, saves it, and then either navigates on or broadcasts a
 * write-configuration frame through the bound BluetoothSppClient. BluetoothHandler handles the
 * service's messages, drives the progress dialog and re-sends the configuration to devices whose
 * CRC still differs.
 */
package leblanc.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import leblanc.Maestrio.R;
import leblanc.entity.BfCommut;
import leblanc.entity.DecorConf;
import leblanc.entity.Globals;
import leblanc.entity.Group;
import leblanc.protocol.BluetoothSppClient;
import leblanc.protocol.ComInterface;
import leblanc.protocol.FrameObject;
import leblanc.tools.Pluglightools;

/**
 * Most of the state is static so that the static nested picker fragments can read and write the
 * edited array and the selected index without holding a reference to the activity instance.
 */
public class ConfigurationgroupActivity extends Activity {
    private final static String TAG = ConfigurationgroupActivity.class.getSimpleName();
    private static final boolean D = false;
    private static final boolean Debug_Activity = false;
    /**
     * Read from the launching intent in onStart and compared against "CreationGroupActivity" to
     * pick the back target, the target after saving, and whether the Bluetooth service is bound at
     * all.
     */
    private static String previousActivity;
    private static ComInterface communicationInterface;

    private static ArrayList<BfCommut> listresponse;
    /**
     * Set only in onServiceConnected, either from the binder or as a new BluetoothSppClient, and
     * cleared in onServiceDisconnected; the validate button and the acknowledge handler push
     * frames through it.
     */
    private static BluetoothSppClient mService;

    private static ProgressDialog progress;
    /**
     * Index into items of the slot being edited; every click listener sets it before opening a
     * picker, and the picker fragments read it both to seed the dialog and to store the result.
     */
    private static int positione;
    /**
     * Layout by index: 0 and 1 are the on-period start and end dates, 2 to 5 are the two time
     * slots as start/end pairs, and 6 to 13 are four exception ranges with the start at the even
     * index and the end at the odd one.
     */
    private static String[] items;
    private static int pDay;
    private static int pMonth;
    private static int pHour;
    private static int pMinute;
    private Handler handler;
    private static ConfigAdapter adapter1;
    private ConfigAdapter2 adapter2;
    private ConfigAdapter3 adapter3;
    private GridView gridview1;
    private GridView gridview2;
    private GridView gridview3;

    private TextView tvName;
    private TextView tvToolbarTitle;
    private TextView tvConnect;
    private Toolbar toolbar;
    private static ImageView imgValider;

    private ServiceConnection mConnection;
    private static boolean mBound = false;
    private static ImageWithTimeView imageTimeView;

    Set<BluetoothDevice> pairedDevices;
    /**
     * Only its length of 14 is used, as the row count of adapter1; the text shown comes from the
     * items array set on that adapter.
     */
    private static final String[] exp_date = new String[14];
    /**
     * One entry per label row of gridview3; ConfigAdapter3 shows a delete button only for values
     * above 2, so only the four exception rows can be cleared.
     */
    private static final int[] del_icon = new int[]{0, 1, 2, 3, 4, 5, 6};
    private static final String[] exceptions = new String[]{"PERIODE ON", "TIME ON", "TIME OFF", "Exception 1", "Exception 2", "Exception 3", "Exception 4"};
    /**
     * Only indices 3 to 6 are filled in onCreate, matching the row numbers that delITEMS maps to
     * the exception pairs.
     */
    private static ImageView[] imgDels = new ImageView[7];
    /**
     * Same index layout as items, so updateView can copy entry i straight into view i.
     */
    private static TextView[] tvTimes = new TextView[14];

    public Handler mHandler;

    /**
     * Pushes the current items into adapter1 and redraws the text views and the time canvas; it is
     * posted to a Handler after each deletion and once in onCreate.
     */
    public Runnable configUpdater = new Runnable() {
        @Override
        public void run() {
            adapter1.setItems(items);
            adapter1.notifyDataSetChanged();
            updateView();

        }
    };

    /**
     * Walks the array in pairs (0,1), (2,3) and so on, and returns false as soon as one side of a
     * pair is null while the other is set. It expects an even length, because it reads str[i + 1]
     * for every even i. Example: items[6] set and items[7] null gives false. A pair holding
     * "00/00" on both sides counts as filled.
     */
    private Boolean CheckITEMS(String[] str) {
        Boolean b = null;
        for (int i = 0; i != str.length; i++) {
            if (i % 2 == 0) {
                if ((str[i] != null && str[i + 1] == null) || (str[i] == null && str[i + 1] != null)) {
                    b = false;
                    break;
                } else {
                    b = true;
                }

            }

        }
        // The result stays null only when the array is empty; for the 14-slot items it is always
        // true or false.
        return b;

    }

    /**
     * Resets pair number p to "00/00" on both sides by stopping at index 2 * p. Example: p = 4
     * clears items[8] and items[9], the second exception range. Deletion only resets the strings,
     * so a refresh through configUpdater must follow for the change to show.
     */
    private void delITEMS(int p, String[] str) {

        for (int i = 0; i != str.length; i++) {
            if (i % 2 == 0) {
                if (i == (p * 2)) {
                    str[i] = "00/00";
                    str[i + 1] = "00/00";
                    break;
                }
            }
        }

    }

    /**
     * Copies each slot into its text view and hands the whole array to imageTimeView.drawtimes, so
     * the drawing and the text always show the same values.
     */
    private static void updateView() {
        for (int i = 0; i < items.length; i++) {
            tvTimes[i].setText(items[i]);
        }
        imageTimeView.drawtimes(items);
    }

    /**
     * Copies element by element rather than replacing items, so the array object that adapter1 and
     * the picker fragments already refer to stays the same. str must hold at least items.length
     * (14) entries.
     */
    private void updateDisplay(String[] str) {
        for (int i = 0; i < items.length; i++) {
            items[i] = str[i];
        }
        adapter1.setItems(items);
        adapter1.notifyDataSetChanged();
        updateView();

    }

    /**
     * Edits the time slot at positione; it reads the current value from the static items and
     * writes the picked time back there.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int hour;
            int minute;
            TimePickerDialog tpd;
            // The slot must already be in "HHhMM" form, for example "07h30", which splits on "h"
            // into hour 7 and minute 30; a date string here would make parseInt throw.
            hour = Integer.parseInt(items[positione].split("h")[0]);
            minute = Integer.parseInt(items[positione].split("h")[1]);

            // The minute handed to CustomTimePickerDialog is the full minute; that dialog divides
            // it down to its quarter-hour spinner index itself.
            tpd = new CustomTimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
            return tpd;

        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            pHour = hourOfDay;
            // Rounds down to a quarter hour, for example 37 becomes 30, so that every stored time
            // lines up with the 15-minute steps getDecorConf encodes.
            pMinute = (minute / 15) * 15;

            updateDisplayTime(positione);
        }

        /**
         * Builds the "HHhMM" form with zero-padded fields, for example hour 7 and minute 0 give
         * "07h00", stores it at index v, then refreshes the adapter, the text views and the
         * canvas.
         */
        private void updateDisplayTime(int v) {
            String hour = String.valueOf(pHour);
            String min = String.valueOf(pMinute);

            if (pHour < 10) {
                hour = "0" + String.valueOf(pHour);
            }
            if (pMinute < 10) {
                min = "0" + String.valueOf(pMinute);
            }
            items[v] = new StringBuilder()
                    .append(hour).append("h")
                    .append(min).toString().trim();
            adapter1.setItems(items);
            adapter1.notifyDataSetChanged();
            updateView();

        }

    }

    /**
     * Supplies the row per del_icon value in gridview3, each with a delete button; all rows report
     * disabled, so the grid itself does not take item clicks.
     */
    @SuppressLint("InflateParams")
    private class ConfigAdapter3 extends BaseAdapter {
        private Context mContext;
        private final int exp_position[];

        public ConfigAdapter3(Context context, int values[]) {
            this.mContext = context;
            this.exp_position = values;
        }

        @Override
        public int getCount() {
            return exp_position.length;
        }

        @Override
        public Object getItem(int position) {
            return exp_position[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.configrow, null);
                holder = new ViewHolder();
                holder.del = (Button) convertView.findViewById(R.id.button_del);
                holder.del.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Clears the pair for this row index, then posts configUpdater so the
                        // adapter and views are redrawn with the reset values.
                        delITEMS(position, items);
                        handler = new Handler();
                        handler.post(configUpdater);
                    }
                });
                convertView.setTag(holder);
                // Stores the row's del_icon value on the button each time a view is bound, both
                // when it is inflated and when it is reused.
                holder.del.setTag(exp_position[position]);
            } else {
                holder = (ViewHolder) convertView.getTag();
                holder.del.setTag(exp_position[position]);

            }

            holder = (ViewHolder) convertView.getTag();
            // Rows 0 to 2 (period on and the two time slots) cannot be deleted; only the exception
            // rows 3 to 6 get a visible button.
            if (exp_position[position] > 2) {
                holder.del.setVisibility(View.VISIBLE);

            } else {
                holder.del.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }

    private static class ViewHolder {
        protected Button del;
    }

    /**
     * Shows one text row per slot for gridview1; the row count comes from the array passed to the
     * constructor, while the text comes from the separate array given through setItems.
     */
    private class ConfigAdapter extends BaseAdapter {
        private Context mContext;
        private final String dateValues[];
        private String items[];

        public ConfigAdapter(Context context, String values[]) {
            this.mContext = context;
            this.dateValues = values;
            // Stays null until setItems is called, and getView indexes into it, so setItems must
            // run before the grid first draws.
            this.items = null;

        }

        public void setItems(String i[]) {
            items = i;
        }

        @Override
        public int getCount() {
            return dateValues.length;
        }

        /**
         * Returns the very array last passed to setItems, not a copy, which is why the validate
         * button sees the edits the pickers made.
         */
        public String[] getItem() {

            return items;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.config_expdate_item, null);

            }
            TextView date_debut = (TextView) convertView.findViewById(R.id.date_debut);
            date_debut.setText(items[position]);

            return convertView;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);
        // The result stays RESULT_CANCELED; nothing shown here changes it later.
        setResult(Activity.RESULT_CANCELED);
        // The handler and the service connection are created first, because ComInterface, the
        // toolbar listener and the binding in onStart all use them.
        mHandler = new BluetoothHandler(this);
        mConnection = new BluetoothService(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvToolbarTitle = (TextView) findViewById(R.id.tvToolbarTitle);
        imgValider = (ImageView) findViewById(R.id.imgValider);
        imageTimeView = (ImageWithTimeView) findViewById(R.id.vCanvas);
        tvName = (TextView) findViewById(R.id.tvName);
        tvName.setText(Globals.myGroup.get_GroupName());
        tvToolbarTitle.setText(getString(R.string.title_activity_configuration));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Respond to the action bar's Up/Home button
                if (previousActivity.equalsIgnoreCase("CreationGroupActivity")) {
                    Pluglightools.changeview(mHandler, v.getContext(), "CreationGroupActivity", TAG, null);

                } else {
                    Pluglightools.changeview(mHandler, v.getContext(), "MenuGroupActivity", TAG, null);

                }
            }
        });

        // View indices follow the items layout: 0-1 period dates, 2-5 time slots, then exception
        // starts at the even and ends at the odd indices 6 to 13.
        tvTimes[0] = (TextView) findViewById(R.id.tvStartDate);
        tvTimes[1] = (TextView) findViewById(R.id.tvEndDate);
        tvTimes[2] = (TextView) findViewById(R.id.tvStartHour);
        tvTimes[3] = (TextView) findViewById(R.id.tvEndHour);
        tvTimes[4] = (TextView) findViewById(R.id.tvStarthour1);
        tvTimes[5] = (TextView) findViewById(R.id.tvEndHour1);
        tvTimes[6] = (TextView) findViewById(R.id.tvExStart);
        tvTimes[8] = (TextView) findViewById(R.id.tvExStart1);
        tvTimes[10] = (TextView) findViewById(R.id.tvExStart2);
        tvTimes[12] = (TextView) findViewById(R.id.tvExStart3);
        tvTimes[7] = (TextView) findViewById(R.id.tvExEnd);
        tvTimes[9] = (TextView) findViewById(R.id.tvExEnd1);
        tvTimes[11] = (TextView) findViewById(R.id.tvExEnd2);
        tvTimes[13] = (TextView) findViewById(R.id.tvExEnd3);
        imgDels[3] = (ImageView) findViewById(R.id.imgDel);
        imgDels[4] = (ImageView) findViewById(R.id.imgDel1);
        imgDels[5] = (ImageView) findViewById(R.id.imgDel2);
        imgDels[6] = (ImageView) findViewById(R.id.imgDel3);
        // Starts at 3 because only the four exception rows have delete icons; icon i clears the
        // pair at items[2 * i] and items[2 * i + 1].
        for (int i = 3; i < imgDels.length; i++) {
            final int ic = i;
            imgDels[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delITEMS(ic, items);
                    handler = new Handler();
                    handler.post(configUpdater);
                }
            });
        }
        for (int i = 0; i < tvTimes.length; i++) {
            // Fields start disabled and are enabled in onStart only once a configuration array has
            // been loaded.
            tvTimes[i].setEnabled(false);
            final int index = i;
            tvTimes[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Indices 2 to 5 hold "HHhMM" times and get the time picker; every other index
                    // holds a "dd/mm" date and gets the date picker.
                    int[] positiontime = new int[]{2, 3, 4, 5};
                    boolean b = false;
                    // Must be set before the dialog is shown, because the fragment reads positione
                    // in onCreateDialog to find the value to edit.
                    positione = index;
                    for (int j = 0; j < positiontime.length; j++) {
                        if (positiontime[j] == index) {
                            b = true;
                            break;
                        }

                    }
                    if (b) {
                        showHourPickerDialog(v, index);

                    } else {
                        showDatePickerDialog(v, index);
                    }
                }
            });

        }
        imgValider.setVisibility(View.VISIBLE);
        listresponse = new ArrayList<>();
        // Created again in onStart before binding, so the instance given to the service belongs to
        // the current start.
        communicationInterface = new ComInterface(this, mHandler);
        // ProgressDialog
        progress = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        // A null format hides the "current/max" numbers, leaving only the bar and the message.
        progress.setProgressNumberFormat(null);
        adapter3 = new ConfigAdapter3(this, del_icon);
        gridview3 = (GridView) findViewById(R.id.gridView02);
        gridview3.setAdapter(adapter3);
        adapter2 = new ConfigAdapter2(this, exceptions);
        gridview2 = (GridView) findViewById(R.id.gridView01);
        gridview2.setAdapter(adapter2);
        adapter1 = new ConfigAdapter(this, exp_date);
        gridview1 = (GridView) findViewById(R.id.gridView1);
        gridview1.setAdapter(adapter1);

        handler = new Handler();
        // Posted rather than run in place, so the refresh happens on a later pass of the main
        // looper.
        handler.post(configUpdater);

        gridview1.setEnabled(false);

        gridview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                // Same time-or-date choice as for the text views, keyed on the grid row index.
                int[] positiontime = new int[]{2, 3, 4, 5};
                boolean b = false;
                positione = position;
                for (int i = 0; i < positiontime.length; i++) {
                    if (positiontime[i] == position) {
                        b = true;
                        break;
                    }

                }
                if (b) {
                    showHourPickerDialog(v, position);

                } else {
                    showDatePickerDialog(v, position);
                }

            }
        });

        // The label grid is display only: not clickable or focusable, with no item listener.
        gridview2.setClickable(false);
        gridview2.setFocusable(false);
        gridview2.setOnItemClickListener(null);

        gridview3.setEnabled(false);
        gridview3.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // Row indices of gridview3 run 0 to 6, so the 2-to-5 test here picks the time
                // picker for rows 2 to 5 of that grid.
                int[] positiontime = new int[]{2, 3, 4, 5};
                boolean b = false;
                positione = position;
                for (int i = 0; i < positiontime.length; i++) {
                    if (positiontime[i] == position) {
                        b = true;
                        break;
                    }

                }
                if (b) {
                    showHourPickerDialog(v, position);

                } else {
                    showDatePickerDialog(v, position);
                }
            }
        });

        imgValider.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                String[] str;

                // Reads the array through the adapter; it is the same object the pickers edit, so
                // it holds the latest values.
                str = adapter1.getItem();
                // Stops here with an alert when any start/end pair is half filled, before any
                // parsing in getDecorConf.
                if (!CheckITEMS(str)) {

                    Pluglightools.showAlert(getString(R.string.error), getString(R.string.err_date_empty), v.getContext());

                } else {

                    DecorConf dc = getDecorConf(str);
                    // Zero means the configuration passed; otherwise the value is a bit mask whose
                    // set bits choose which fields are painted red below.
                    int result_checkconf = dc.checkDecorConf();
                    if (result_checkconf == 0) {

                        // Resets the look and the text color of the second time slot and all
                        // exception fields, clearing any earlier error marking.
                        for (int i : new int[]{4, 5, 6, 7, 8, 9, 10, 11, 12, 13}) {
                            if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
                                tvTimes[i].setBackground(ConfigurationgroupActivity.this.getResources().getDrawable(R.drawable.border_item));
                            } else {
                                tvTimes[i].setBackgroundColor(ConfigurationgroupActivity.this.getResources().getColor(R.color.white));
                            }
                            tvTimes[i].setTextColor(getResources().getColor(R.color.white));
                        }
                        Globals.myGroup.set_DecorConf(dc);

                        // The configuration is stored on the group and written to its XML file
                        // before either branch runs, so it is kept even when no frame is sent.
                        Group.createConfXmlfile(Globals.myGroup, v.getContext());
                        if (previousActivity.equalsIgnoreCase("CreationGroupActivity")) {
                            // When coming from group creation nothing is sent over Bluetooth here,
                            // because onStart did not bind the service for that flow.
                            Pluglightools.changeview(mHandler, v.getContext(), "InstallationActivity", TAG, null);
                        } else {
                            Globals.myGroup.RAZCompteurReapet();
                            // Broadcasts the write-configuration frame to Globals.AddrBraodCast;
                            // the acknowledge path in BluetoothHandler then retries devices one by
                            // one.
                            FrameObject fr_writeconf = new FrameObject(FrameObject.framesList.FRAME_WRITE_CONF,
                                    Globals.AddrBraodCast,
                                    Globals.myGroup.get_Id(),
                                    Globals.myGroup);

                            // Before the service is connected, or after it disconnected, a client built
                            // here queues the frame on the one link, as onServiceConnected does.
                            if (mService == null)
                                mService = new BluetoothSppClient(v.getContext(), communicationInterface);
                            mService.pushFrameToSend(fr_writeconf, Globals.TxTimeOutLong, false);
                        }
                    } else {

                        // Bits 0x0003 mark the second time slot (fields 4 and 5); bits 0x1000,
                        // 0x2000, 0x4000 and 0x8000 mark exception ranges one to four. Both
                        // branches apply the same colors.
                        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
                            tvTimes[4].setTextColor((result_checkconf & 0x0003) > 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
                            tvTimes[5].setTextColor((result_checkconf & 0x0003) > 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
                            tvTimes[6].setTextColor((result_checkconf & 0x1000) > 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
                            tvTimes[7].setTextColor((result_checkconf & 0x1000) > 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
                            tvTimes[8].setTextColor((result_checkconf & 0x2000) > 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
                            tvTimes[9].setTextColor((result_checkconf & 0x2000) > 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
                            tvTimes[10].setTextColor((result_checkconf & 0x4000) > 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
                            tvTimes[11].setTextColor((result_checkconf & 0x4000) > 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
                            tvTimes[12].setTextColor((result_checkconf & 0x8000) > 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
                            tvTimes[13].setTextColor((result_checkconf & 0x8000) > 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
                        } else {
                            tvTimes[4].setTextColor((result_checkconf & 0x0003) > 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
                            tvTimes[5].setTextColor((result_checkconf & 0x0003) > 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
                            tvTimes[6].setTextColor((result_checkconf & 0x1000) > 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
                            tvTimes[7].setTextColor((result_checkconf & 0x1000) > 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
                            tvTimes[8].setTextColor((result_checkconf & 0x2000) > 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
                            tvTimes[9].setTextColor((result_checkconf & 0x2000) > 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
                            tvTimes[10].setTextColor((result_checkconf & 0x4000) > 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
                            tvTimes[11].setTextColor((result_checkconf & 0x4000) > 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
                            tvTimes[12].setTextColor((result_checkconf & 0x8000) > 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
                            tvTimes[13].setTextColor((result_checkconf & 0x8000) > 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white));
                        }

                        Pluglightools.showAlert(getString(R.string.error), getString(R.string.err_config), v.getContext());
                    }

                }

            }
        });

    }

    /**
     * Shows the fixed row labels from exceptions in gridview2; every row reports disabled, so the
     * labels take no clicks.
     */
    @SuppressLint("InflateParams")
    private class ConfigAdapter2 extends BaseAdapter {
        private Context mContext;
        private final String dateValues[];

        public ConfigAdapter2(Context context, String values[]) {
            this.mContext = context;
            this.dateValues = values;
        }

        @Override
        public int getCount() {
            return dateValues.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.config_expdate_item, null);

            }

            TextView date_debut = (TextView) convertView.findViewById(R.id.date_debut);

            date_debut.setText(dateValues[position]);

            return convertView;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh array on every start, so values from an earlier start are dropped before the
        // saved configuration is copied in.
        items = new String[14];
        previousActivity = getIntent().getStringExtra("previousActivity");
        // ToArray must return at least 14 entries, because updateDisplay copies items.length
        // values from it.
        updateDisplay(Globals.myGroup.get_DecorConf().ToArray());

        // Editing is enabled only here; a group without a configuration array keeps all fields and
        // buttons disabled.
        if (Globals.myGroup.get_DecorConf().ToArray() != null) {
            gridview3.setEnabled(true);
            gridview1.setEnabled(true);
            imgValider.setEnabled(true);
            for (TextView t : tvTimes) {
                t.setEnabled(true);
            }
        }

        listresponse.clear();
        // Only the edit flow talks to the device; the creation flow just saves locally and moves
        // to installation.
        if (!previousActivity.equals("CreationGroupActivity")) {
            communicationInterface = new ComInterface(this, mHandler);
            Intent ServerIntent = new Intent(ConfigurationgroupActivity.this, BluetoothSppClient.class);
            bindService(ServerIntent, mConnection, Context.BIND_AUTO_CREATE);
            // Started as well as bound, so the service keeps running after onStop unbinds it.
            startService(ServerIntent);
        } else {
            Log.i(TAG, "No Connexion required with BF_Pass");
        }
    }

    @Override
    public synchronized void onResume() {
        /*  Called when the activity will start interacting with the user.
           At this point your activity is at the top of the activity stack,
          with user input going to it.*/
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {

        // Same routing as the toolbar Up button: back to group creation or to the group menu.
        if (previousActivity.equalsIgnoreCase("CreationGroupActivity")) {
            Pluglightools.changeview(mHandler, this, "CreationGroupActivity", TAG, null);

        } else {
            Pluglightools.changeview(mHandler, this, "MenuGroupActivity", TAG, null);

        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // mBound is set in onServiceConnected, so unbinding is skipped when the connection never
        // completed.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A progress still showing as the screen goes would leak its window.
        progress.dismiss();
    }

    /**
     * Receives messages from ComInterface and the service on the main thread; the context is held
     * weakly so a pending message does not keep the activity alive.
     */
    private class BluetoothHandler extends Handler {

        private WeakReference<Context> mContext;

        public BluetoothHandler(Context context) {
            mContext = new WeakReference<>(context);

        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // toast message from the service
                case Globals.MESSAGE_TOAST:

                    mService.MessageToast_Received(mHandler, mContext.get(), msg.getData().getString(Globals.TOAST));
                    break;
                // frame received
                case Globals.MESSAGE_INTERPRET:
                    FrameObject fr_rcv = (FrameObject) msg.obj;
                    // Only response frames update the stored device list; the source address and
                    // data list build a BfCommut that replaces or adds the entry in the group.
                    if (fr_rcv.isResponse) {
                        BfCommut commutInfo = new BfCommut(fr_rcv.source, fr_rcv.get_ListDataInfo());


                        Globals.myGroup.UpdateListBfCommut(commutInfo);
                        switch (fr_rcv.get_Frame()) {
                            case FRAME_GET_BATT_INFO:


                                break;
                            default:
                                break;
                        }


                    }

                    break;
                // show progress dialog
                case Globals.MESSAGE_SENDING: {
                    FrameObject obj = (FrameObject) msg.obj;
                    // The message text comes from the frame, and arg2 carries the bar position;
                    // the dialog is shown only if it is not already showing.
                    progress.setMessage(obj.getInfo(mContext.get()));
                    if (!progress.isShowing()) {
                        progress.show();
                    }
                    progress.setProgress(msg.arg2);

                }
                break;

                // cancel progress dialog
                case Globals.BT_READING:
                    progress.cancel();
                    break;
                // request acknowledged
                case Globals.MESSAGE_SENDED:
                    progress.cancel();
                    // Retries and navigation apply only to acknowledges of a configuration write
                    // or a group-name change; other acknowledges only close the progress dialog.
                    if ((msg.arg1 == FrameObject.framesList.FRAME_WRITE_CONF.get_Id())
                            || (msg.arg1 == FrameObject.framesList.FRAME_CHANGE_GROUP_NAME.get_Id())) {

                        // More than one CRC in the group means the devices disagree on the
                        // configuration, so the handler re-sends to the first one that does not
                        // match before moving on.
                        if (Globals.myGroup.get_ListCrc16().size() > 1) {
                            for (BfCommut b : Globals.myGroup.get_ListBfCommut()) {
                                if (!Arrays.equals(b.get_Crc16Conf(), Globals.myGroup.get_Crc16Conf())) {
                                    // Each device gets at most three retries, counted by its
                                    // NbTxTry; the retry sent here leads to another acknowledge,
                                    // which picks the next mismatching device.
                                    if (b.get_NbTxTry() < 3) {
                                        b.inc_NbTxTry();
                                        // A device that still has the group's name only needs the
                                        // configuration again; one whose name differs gets the
                                        // name-change frame instead.
                                        if (b.get_GroupName().equals(Globals.myGroup.get_GroupName())) {
                                            FrameObject fr_writeconf = new FrameObject(FrameObject.framesList.FRAME_WRITE_CONF,
                                                    b.get_Id(),
                                                    Globals.myGroup.get_Id(),
                                                    Globals.myGroup);
                                            mService.pushFrameToSend(fr_writeconf, Globals.TxTimeOut1s, false);
                                            Log.i(TAG, "Retry Send frame " + FrameObject.framesList.FRAME_WRITE_CONF + " to BF_Commut " + b.get_Id());

                                        } else {
                                            FrameObject fr_WRITE_CONF_NAME = new FrameObject(FrameObject.framesList.FRAME_CHANGE_GROUP_NAME,
                                                    b.get_Id(),
                                                    Globals.myGroup.get_Id(),
                                                    Globals.myGroup);

                                            mService.pushFrameToSend(fr_WRITE_CONF_NAME, Globals.TxTimeOut1s, false);

                                            Log.i(TAG, "Retry Send frame " + FrameObject.framesList.FRAME_CHANGE_GROUP_NAME + " to BF_Commut " + b.get_Id());
                                        }
                                        // retry one BF_Commut per acknowledge
                                        break;

                                    } else if (b.get_NbTxTry() == 3) {
                                        // Raising the count from 3 to 4 makes the toast appear
                                        // only once; after that the device matches neither branch
                                        // and is skipped.
                                        b.inc_NbTxTry();
                                        Toast.makeText(mContext.get(), String.format(mContext.get().getString(R.string.err_bad_crc), b.get_IdStr()), Toast.LENGTH_LONG).show();
                                    }
                                }


                            }
                        } else {
                            // All devices report a single CRC, so the write is finished and the
                            // screen moves on by the same rule as the validate button.
                            if (previousActivity.equalsIgnoreCase("CreationGroupActivity")) {
                                Pluglightools.changeview(mHandler, mContext.get(), "InstallationActivity", TAG, null);
                            } else {
                                Pluglightools.changeview(mHandler, mContext.get(), "MenuGroupActivity", TAG, null);
                            }
                        }
                    }
                    break;
                default:
                    break;

            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Handles binding to BluetoothSppClient; once connected it sets the shared mService and mBound
     * and starts the link if it is not already running.
     */
    private class BluetoothService implements ServiceConnection {
        private WeakReference<Context> mContext;

        public BluetoothService(Context context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // called when the connection is ready for use.
            BluetoothSppClient.BluetoothSppClientBinder binder = (BluetoothSppClient.BluetoothSppClientBinder) service;
            mService = binder.getService();
            // Uses the bound service only when it exists and the connected address differs from
            // the all-zero value compared here; otherwise a client is built locally below.
            if ((mService != null) && (!Globals.BfPassConnected.getAdress().equalsIgnoreCase("00:00:00:00:00:00"))) {
                BluetoothSppClient.Enum_BT_Status state = binder.getStateService();

                // The service is given this screen's ComInterface and address before any start, so
                // its messages reach BluetoothHandler.
                binder.setService(communicationInterface, Globals.BfPassConnected.getAdress());
                // A service already in STATE_READING is kept as it is and the progress dialog is
                // closed; any other state shows the connecting message and starts the link.
                if (state != BluetoothSppClient.Enum_BT_Status.STATE_READING) {
                    if (!progress.isShowing()) {
                        progress.setMessage(mContext.get().getString(R.string.bluetooth_connecting));
                        progress.show();

                    }

                    mService.start();
                } else {
                    binder.setStateService(state);
                    progress.cancel();
                }
            } else {
                //aucun device appairé
                if (!progress.isShowing()) {
                    progress.setMessage(mContext.get().getString(R.string.bluetooth_connecting));
                    progress.show();
                }
                // Built directly with the activity context instead of taken from the binder, then
                // started the same way.
                mService = new BluetoothSppClient(mContext.get(), communicationInterface);
                mService.start();

            }
            // Set on both paths, so onStop unbinds whenever a connection was made.
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // called when the connection with the service disconnects unexpectedly
            mService = null;
            mBound = false;
        }
    }

    /**
     * Time picker whose minute spinner steps by 15: the spinner holds indices 0 to 3, shown as
     * "00", "15", "30" and "45", and values are converted between minutes and indices on the way
     * in and out.
     */
    public static class CustomTimePickerDialog extends TimePickerDialog {
        private static final int TIME_PICKER_INTERVAL = 15;
        private TimePicker mTimePicker;
        private final OnTimeSetListener mTimeSetListener;

        public CustomTimePickerDialog(Context context, OnTimeSetListener listener,
                                      int hourOfDay, int minute, boolean is24HourView) {
            // The listener passed to super is null, so the time reaches the caller only through
            // the onClick override below; the minute is passed as a spinner index, for example 45
            // becomes 3.
            super(context, THEME_HOLO_DARK, null, hourOfDay, minute / TIME_PICKER_INTERVAL, is24HourView);
            mTimeSetListener = listener;
        }

        @Override

        public void updateTime(int hourOfDay, int minuteOfHour) {
            mTimePicker.setCurrentHour(hourOfDay);

            // Converts minutes to the spinner index, for example 30 becomes 2.
            mTimePicker.setCurrentMinute(minuteOfHour / TIME_PICKER_INTERVAL);

        }

        @Override

        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // mTimePicker stays null when the platform lacks the ids looked up on attach.
                    if (mTimeSetListener != null && mTimePicker != null) {
                        // Turns the spinner index back into minutes, for example index 3 gives 45,
                        // before calling the listener.
                        mTimeSetListener.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(),
                                mTimePicker.getCurrentMinute() * TIME_PICKER_INTERVAL);
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    cancel();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();

            try {

                // Looks up the platform's internal ids through the resources, not by reflection on
                // the hidden R class that newer platforms block, to reach the TimePicker and its
                // minute NumberPicker; if any lookup fails, the exception is printed and the
                // spinner keeps its default range.
                mTimePicker = (TimePicker) findViewById(getContext().getResources().getIdentifier("timePicker", "id", "android"));

                NumberPicker mMinuteSpinner = (NumberPicker) mTimePicker

                        .findViewById(getContext().getResources().getIdentifier("minute", "id", "android"));

                mMinuteSpinner.setMinValue(0);

                // Max index 3 for a 15-minute step, matching the four labels built below.
                mMinuteSpinner.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);

                List<String> displayedValues = new ArrayList<>();

                for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {

                    displayedValues.add(String.format("%02d", i));

                }

                mMinuteSpinner.setDisplayedValues(displayedValues

                        .toArray(new String[displayedValues.size()]));

            } catch (Exception e) {

                e.printStackTrace();

            }
        }
    }

    /**
     * Turns the 14 display strings into a DecorConf: the four "HHhMM" slots become quarter-hour
     * indices, and each "dd/mm" date becomes a day byte and a month byte.
     */
    public DecorConf getDecorConf(String[] str) {
        DecorConf dc = new DecorConf();
        String minOn = "";
        String minOff = "";
        String minOn1 = "";
        String minOff1 = "";
        String hourOn = "";
        String hourOn1 = "";
        String hourOff = "";
        String hourOff1 = "";
        int tsONstart = 0;
        int tsONEnd = 0;
        int tsOFFstart = 0;
        int tsOFFEnd = 0;
        // Takes items 2 to 5 in the order slot-1 start, slot-1 end, slot-2 start, slot-2 end; each
        // must contain "h", or reading str_period[1] fails.
        String[] strTS = Arrays.copyOfRange(str, 2, 6);
        for (int i = 0; i < strTS.length; i++) {
            String[] str_period = strTS[i].split("h");
            switch (i) {

                case 0:

                    minOn = str_period[1];
                    hourOn = str_period[0];

                    break;
                case 1:

                    minOff = str_period[1];
                    hourOff = str_period[0];
                    break;
                case 2:

                    minOn1 = str_period[1];
                    hourOn1 = str_period[0];

                    break;
                case 3:

                    minOff1 = str_period[1];
                    hourOff1 = str_period[0];
                    break;

                default:
                    Log.e(TAG, "Bad position tsOn/Off " + i);
                    break;
            }

        }

        // Quarter-hour index of the day: hour times 4 plus minute divided by 15. Example: "07h45"
        // gives 7 << 2 = 28, plus 45 / 15 = 3, for 31; the range is 0 to 95.
        tsONstart += (Integer.valueOf(hourOn) << 2);
        tsONstart += (Integer.valueOf(minOn) / 15);
        tsONEnd += (Integer.valueOf(hourOff) << 2);
        tsONEnd += (Integer.valueOf(minOff) / 15);
        tsOFFstart += (Integer.valueOf(hourOn1) << 2);
        tsOFFstart += (Integer.valueOf(minOn1) / 15);
        tsOFFEnd += (Integer.valueOf(hourOff1) << 2);
        tsOFFEnd += (Integer.valueOf(minOff1) / 15);

        // For values 0 to 95 the hex string parses to a BigInteger whose toByteArray holds a
        // single byte, so element 0 is the value itself, for example 31 gives 0x1F.
        dc.tsOnStart = new BigInteger(Integer.toHexString(tsONstart), 16).toByteArray()[0];
        dc.tsOnEnd = new BigInteger(Integer.toHexString(tsONEnd), 16).toByteArray()[0];
        dc.tsOffStart = new BigInteger(Integer.toHexString(tsOFFstart), 16).toByteArray()[0];
        dc.tsOffEnd = new BigInteger(Integer.toHexString(tsOFFEnd), 16).toByteArray()[0];


        for (int i = 0; i < str.length; i++) {
            String str_period = str[i];
            if (str_period != null) {
                // Time entries contain "h" and were handled above, and null slots are skipped;
                // only "dd/mm" strings reach the date parsing.
                if (!str_period.contains("h")) {
                    String st[] = null;
                    st = str_period.split("/");
                    if (st != null) {
                        // The first part is the day and goes into tt, the second the month into
                        // mm. Example "05/03" gives tt 5 and mm 3, both as single bytes.
                        int j = Integer.parseInt(st[0]);

                        byte tt = new BigInteger(Integer.toHexString(j), 16).toByteArray()[0];

                        int k = Integer.parseInt(st[1]);
                        byte mm = new BigInteger(Integer.toHexString(k), 16).toByteArray()[0];

                        // Index 0 and 1 fill the on-period start and end; 6 to 13 fill the four
                        // exception ranges, start at even and end at odd indices.
                        switch (i) {
                            // Period on
                            case 0:
                                dc.periodOnStart_m = mm;
                                dc.periodOnStart_d = tt;

                                break;
                            case 1:

                                dc.periodOnEnd_m = mm;
                                dc.periodOnEnd_d = tt;
                                break;

                            default:
                                switch (i) {
                                    //NCD1 ... NCD4
                                    case 6:

                                        dc.ncd1Start_m = mm;
                                        dc.ncd1Start_d = tt;

                                        break;
                                    case 7:

                                        dc.ncd1End_m = mm;
                                        dc.ncd1End_d = tt;

                                        break;
                                    case 8:

                                        dc.ncd2Start_m = mm;
                                        dc.ncd2Start_d = tt;


                                        break;
                                    case 9:

                                        dc.ncd2End_m = mm;
                                        dc.ncd2End_d = tt;

                                        break;
                                    case 10:

                                        dc.ncd3Start_m = mm;
                                        dc.ncd3Start_d = tt;

                                        break;
                                    case 11:

                                        dc.ncd3End_m = mm;
                                        dc.ncd3End_d = tt;

                                        break;
                                    case 12:

                                        dc.ncd4Start_m = mm;
                                        dc.ncd4Start_d = tt;

                                        break;
                                    case 13:

                                        dc.ncd4End_m = mm;
                                        dc.ncd4End_d = tt;

                                        break;
                                    default:
                                        Log.e(TAG, "Bad position period " + i);
                                        break;
                                }

                        }

                    }

                }

            }

        }

        return dc;

    }

    /**
     * The dialog finds its slot through positione, which the caller has already set.
     */
    public void showDatePickerDialog(View v, int i) {
        DatePickerDialogFragment df = new DatePickerDialogFragment();

        df.show(getFragmentManager(), "datePicker");

    }

    public void showHourPickerDialog(View v, int i) {
        TimePickerFragment tf = new TimePickerFragment();
        tf.show(getFragmentManager(), "datePicker");

    }

    /**
     * Edits the date slot at positione; the year shown is only a suggestion, because onDateSet
     * stores just day and month.
     */
    public static class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int i = 0;
            int k2 = 0;
            int month = 0;
            int day = 0;
            long startTime;
            long endTime;
            GregorianCalendar calstart;
            GregorianCalendar calui;

            i = Globals.Year;

            // The slot must already be in "dd/mm" form.
            String str = items[ConfigurationgroupActivity.positione];
            String[] str_period = str.split("/");
            month = Integer.parseInt(str_period[1]);
            day = Integer.parseInt(str_period[0]);
            int k = month - 1;
            // The stored day and month placed in year Globals.Year, compared below with the
            // current time or with the paired start date.
            calstart = new GregorianCalendar(i, k, day);
            startTime = calstart.getTimeInMillis();
            calui = new GregorianCalendar();
            endTime = calui.getTimeInMillis();
            // Even indices are starts and odd indices are ends of a pair, which decides what a
            // blank or past date is compared with.
            if (ConfigurationgroupActivity.positione % 2 == 0) {
                // A start with day 0, as delITEMS leaves it, opens on the on-period start date in
                // items[0].
                if (day == 0) {
                    str_period = items[0].split("/");
                    day = Integer.parseInt(str_period[0]);
                    month = Integer.parseInt(str_period[1]);
                } else {
                    // A start date that has already passed this year is offered in the next year.
                    if (startTime < endTime) {
                        i += 1;
                    }
                }


            } else {
                // An end with day 0 opens on its own pair's start date, or on the on-period start
                // when that start is blank too.
                if (day == 0) {
                    str_period = items[ConfigurationgroupActivity.positione - 1].split("/");
                    if (Integer.parseInt(str_period[0]) == 0) {
                        str_period = items[0].split("/");
                        day = Integer.parseInt(str_period[0]);
                        month = Integer.parseInt(str_period[1]);

                    } else {
                        day = Integer.parseInt(str_period[0]);
                        month = Integer.parseInt(str_period[1]);

                    }


                } else {
                    str_period = items[ConfigurationgroupActivity.positione - 1].split("/");
                    k2 = Integer.parseInt(str_period[0]);
                    int jj2 = Integer.parseInt(str_period[1]) - 1;
                    GregorianCalendar calstart2;
                    calstart2 = new GregorianCalendar(i, jj2, k2);
                    long prog_date = calstart2.getTimeInMillis();
                    // An end that falls before its start in the same year is offered in the
                    // following year, so a range can cross the new year.
                    if (startTime < prog_date) {
                        i += 1;
                    }
                }
            }

            // DatePickerDialog takes a zero-based month, hence month - 1.
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), android.app.AlertDialog.THEME_HOLO_DARK, this, i, month - 1, day);
            // Create a new instance of DatePickerDialog and return it
            return datePickerDialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // The picked year is not stored, because the slot format has only day and month.
            pMonth = month;
            pDay = day;

            updateDisplayDate(positione);
        }

        /**
         * Builds the zero-padded "dd/mm" string with the month made one-based, for example day 5
         * and month index 2 give "05/03", then refreshes the adapter, the text views and the
         * canvas.
         */
        private void updateDisplayDate(int v) {
            String dateday = String.valueOf(pDay);
            String datemonth = String.valueOf(pMonth + 1);
            if (pDay < 10) {
                dateday = "0" + String.valueOf(pDay);
            }
            if (pMonth + 1 < 10) {
                datemonth = "0" + String.valueOf(pMonth + 1);
            }

            items[v] = new StringBuilder().append(dateday).append("/").append(datemonth).toString().trim();
            adapter1.setItems(items);
            adapter1.notifyDataSetChanged();
            updateView();


        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 cancelled: return to the main screen
        if (requestCode == Globals.REQUEST_CONNECT_DEVICE && resultCode == Activity.RESULT_CANCELED) {
            Pluglightools.changeview(mHandler, this, "MainActivity", TAG, null);
        }
    }

}
