/*
 * Fills a list with one row per BfCommut, showing its id, its timestamp text and an icon for its
 * relay status. It keeps the list given to ArrayAdapter, so callers that change that list and call
 * notifyDataSetChanged see new rows.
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

import java.util.List;

import leblanc.Maestrio.R;
import leblanc.entity.BfCommut;

public class InformationAdapter extends ArrayAdapter<BfCommut> {

    private final Context mContext;
    private List<BfCommut> mListBfcommut;

    public InformationAdapter(Context context, List<BfCommut> BfCommuts)
    {

        super(context, R.layout.information_item , BfCommuts);

        mContext = context;
        mListBfcommut= BfCommuts;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Every row is disabled, so rows cannot be selected or clicked.
        return false;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.information_item, parent, false);

        TextView titleTextView = (TextView) rowView.findViewById(R.id.groupid);
        TextView detailTextView = (TextView) rowView.findViewById(R.id.groupdate);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

        // Guards get() against an empty list, leaving the row with its layout defaults.
        if(mListBfcommut.size() > 0){
            BfCommut bfCommut = mListBfcommut.get(position);
            titleTextView.setText(bfCommut.get_IdStr());
            detailTextView.setText(bfCommut.get_TsNowStr());

            // Only OFF gets the off icon; any other status shows the lit icon.
            if(bfCommut.get_Relais() == BfCommut.OUT_STATUS.OFF)
                imageView.setImageResource(R.drawable.out_off);
            else
                imageView.setImageResource(R.drawable.light_on);
        }



        return rowView;
    }
}
