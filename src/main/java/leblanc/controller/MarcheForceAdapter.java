/*
 * Builds each row for a list of BfCommut switches: their id, current time text, an LED icon for
 * relay state and a background showing selection. Each call inflates a new row rather than
 * recycling the one passed in, which is why the ViewHolder warning is suppressed.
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

public class MarcheForceAdapter extends ArrayAdapter<BfCommut>
{
    private final Context mContext;
    /**
     * Same list given to ArrayAdapter, so changes to it show up after notifyDataSetChanged.
     */
    private List<BfCommut> mListBfcommut;

    public MarcheForceAdapter(Context context, List<BfCommut> listBfCommut)
    {
        super(context, R.layout.information_item,listBfCommut);
        this.mContext = context;
        this.mListBfcommut = listBfCommut;

    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int pos, View view, ViewGroup parent)
    {
        BfCommut b;
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Replaces any recycled view, so every call builds a new row.
        view = mInflater.inflate(R.layout.information_item,parent,false);
        TextView groupId = (TextView)view.findViewById(R.id.groupid);
        TextView groupDate = (TextView) view.findViewById(R.id.groupdate);


        ImageView imgV = (ImageView) view.findViewById(R.id.icon);

        // With an empty list the inflated row is returned without any fields filled in.
        if(mListBfcommut.size()>0)
        {

            b = mListBfcommut.get(pos);
            groupId.setText(b.get_IdStr());
            groupDate.setText(b.get_TsNowStr());
            // Any status other than OFF shows the "on" LED.
            if(b.get_Relais() == BfCommut.OUT_STATUS.OFF)
                imgV.setImageResource(R.drawable.led_off);
            else
                imgV.setImageResource(R.drawable.led_on);


            // With a null selection, the row keeps the layout's own background.
            if(b.getSelection()!= null)
            {
               if(b.getSelection())
                   view.setBackgroundColor(mContext.getResources().getColor(R.color.mauve));
                else
                    view.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            }

        }

        return view;
    }
}
