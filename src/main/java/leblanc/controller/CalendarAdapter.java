/*
 * Month grid of ResumeconfigurationActivity: 7 columns, weeks from Monday to Sunday, so the first
 * and the last row carry days of the neighbouring months. The days that the group's schedule
 * covers (inside the on period and outside the exception ranges) are marked in green.
 */
package leblanc.controller;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import leblanc.Maestrio.R;

public class CalendarAdapter extends BaseAdapter {

    /**
     * One "yyyy/MM/dd" date per cell, in grid order.
     */
    public static List<String> dayString = new ArrayList<String>();

    private Context mContext;
    /**
     * Month shown, the same object the activity moves with previous / next.
     */
    private GregorianCalendar month;
    /**
     * The DecorConf.ToArray() entries: 0-1 on period, 2-5 time slots, 6-13 exception ranges, dates as "dd/MM".
     */
    private ArrayList<ExceptionModel> items = new ArrayList<ExceptionModel>();
    private View previousView;

    public CalendarAdapter(Context c, GregorianCalendar monthCalendar) {
        mContext = c;
        month = monthCalendar;
        refreshDays();
    }

    public void setItems(ArrayList<ExceptionModel> items) {
        this.items = items;
    }

    /**
     * Rebuilds dayString for the month shown: from the Monday on or before its 1st to the Sunday on
     * or after its last day.
     */
    public void refreshDays() {
        dayString.clear();
        GregorianCalendar day = new GregorianCalendar(month.get(GregorianCalendar.YEAR), month.get(GregorianCalendar.MONTH), 1);
        int before = (day.get(GregorianCalendar.DAY_OF_WEEK) + 5) % 7; // days from Monday
        int cells = (before + day.getActualMaximum(GregorianCalendar.DAY_OF_MONTH) + 6) / 7 * 7;
        day.add(GregorianCalendar.DAY_OF_MONTH, -before);
        for (int i = 0; i < cells; i++) {
            dayString.add(String.format(Locale.US, "%04d/%02d/%02d", day.get(GregorianCalendar.YEAR),
                    day.get(GregorianCalendar.MONTH) + 1, day.get(GregorianCalendar.DAY_OF_MONTH)));
            day.add(GregorianCalendar.DAY_OF_MONTH, 1);
        }
    }

    @Override
    public int getCount() {
        return dayString.size();
    }

    @Override
    public Object getItem(int position) {
        return dayString.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.calendar_item, parent, false);
        TextView dayView = (TextView) v.findViewById(R.id.calendar_day);

        String[] date = dayString.get(position).split("/");
        int m = Integer.parseInt(date[1]);
        int d = Integer.parseInt(date[2]);
        dayView.setText(String.valueOf(d));
        // days of the neighbouring months are greyed
        dayView.setTextColor(m == month.get(GregorianCalendar.MONTH) + 1 ? Color.BLACK : mContext.getResources().getColor(R.color.grey3));
        dayView.setBackgroundColor(mContext.getResources().getColor(isScheduled(m, d) ? R.color.green : R.color.white));
        return v;
    }

    /**
     * Frames the tapped day, and unframes the one tapped before.
     */
    public void setSelected(View view) {
        if (previousView != null) {
            previousView.setBackgroundColor(Color.TRANSPARENT);
        }
        view.setBackgroundColor(mContext.getResources().getColor(R.color.mauve));
        previousView = view;
    }

    /**
     * Inside the on period (items 0 and 1) and in none of the exception ranges (items 6 to 13).
     */
    private boolean isScheduled(int m, int d) {
        int day = (m << 8) + d;
        if (!inRange(day, date(0), date(1))) {
            return false;
        }
        for (int i = 6; i < 14; i += 2) {
            if (inRange(day, date(i), date(i + 1))) {
                return false;
            }
        }
        return true;
    }

    /**
     * (month << 8) + day of the "dd/MM" entry at that index, 0 when it is unset.
     */
    private int date(int index) {
        for (ExceptionModel item : items) {
            if (item.getIndex() == index) {
                String[] dm = item.getValue().split("/");
                if (dm.length == 2) {
                    return (Integer.parseInt(dm[1]) << 8) + Integer.parseInt(dm[0]);
                }
            }
        }
        return 0;
    }

    /**
     * A range with an unset end covers nothing; a start after its end runs across the new year.
     */
    private static boolean inRange(int day, int start, int end) {
        if (start == 0 || end == 0) {
            return false;
        }
        return start <= end ? (start <= day && day <= end) : (day >= start || day <= end);
    }
}
