/*
 * Draws one list row per BfCommut. Each row shows the id, current time, last error, sent, received
 * and lost counters, both RSSI values, a LED image for the relay state and a background taken from
 * the selection flag. The adapter holds the very list the activity changes, so those changes
 * appear after notifyDataSetChanged.
 */
package leblanc.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import leblanc.Maestrio.R;
import leblanc.entity.BfCommut;

public class TestAdapter extends ArrayAdapter<BfCommut> {
    private final Context mContext;
    /**
     * Same list reference passed to the superclass, so the superclass count and this list always
     * agree.
     */
    private ArrayList<BfCommut> mListBfcommut = null;


    public TestAdapter(Context context, ArrayList<BfCommut> listBfcommut) {
        super(context, R.layout.test_item, listBfcommut);

        mContext = context;
        mListBfcommut= listBfcommut;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, which is what the
        // ViewHolder lint warning is suppressed for.
        View rowView = inflater.inflate(R.layout.test_item, parent, false);

        TextView bfcom_id = (TextView) rowView.findViewById(R.id.bfcom_id);
        TextView bfcom_now = (TextView) rowView.findViewById(R.id.bfcom_now);
        TextView bfcom_last_error = (TextView) rowView.findViewById(R.id.bfcom_last_error);
        TextView bfcom_Tx = (TextView) rowView.findViewById(R.id.bfcom_tx);
        TextView bfcom_Rx = (TextView) rowView.findViewById(R.id.bfcom_rx);
        TextView bfcom_lost = (TextView) rowView.findViewById(R.id.bfcom_lost);
        TextView bfcom_Rssi = (TextView) rowView.findViewById(R.id.bfcom_rssi);
        TextView bfcom_RssiReport = (TextView) rowView.findViewById(R.id.bfcom_rssi_rep);
        ImageView imgView = (ImageView) rowView.findViewById(R.id.icon);

        // With an empty list the inflated row is returned with its layout defaults.
        if(mListBfcommut.size()>0) {
            BfCommut commut = mListBfcommut.get(position);

            bfcom_id.setText(commut.get_IdStr());
            bfcom_now.setText(commut.get_TsNowStr());
            bfcom_last_error.setText(commut.get_LastErrorStr());
            bfcom_Rx.setText(""+commut._NbFrameRx);
            // The Tx column shows _NbFrameTot, the count of ping-pongs sent.
            bfcom_Tx.setText(""+commut._NbFrameTot);
            bfcom_lost.setText(""+commut._NbFrameLost);
            bfcom_Rssi.setText(commut.get_LastRssi().toString());
            bfcom_RssiReport.setText(commut.get_RssiRepondant().toString());

            // OFF shows led_off; any other relay value shows led_on.
            if (commut.get_Relais() == BfCommut.OUT_STATUS.OFF) {
                imgView.setImageResource(R.drawable.led_off);
            }else {
				imgView.setImageResource(R.drawable.led_on);
            }

            // A null selection leaves the background defined by the inflated layout.
            if (commut.getSelection() != null) {
                if (commut.getSelection())
                    rowView.setBackgroundColor(mContext.getResources().getColor(R.color.red));
                else
                    rowView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            }
        }
        return rowView;
    }
}
