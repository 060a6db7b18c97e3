/*
 * Builds one list row per Group: the group name, a relay icon chosen by get_Relais, and a
 * background colour chosen by get_Selected.
 */
package leblanc.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import leblanc.Maestrio.R;
import leblanc.entity.Group;

public class GroupAdapter extends ArrayAdapter<Group> {

    private ArrayList<Group> mListGroup;
    private Context mContext;

    public GroupAdapter(Context context, ArrayList<Group> listGroup)

    {
        // The list given to super is the same list getView indexes by position, so the row count
        // and the row contents always match.
        super(context, R.layout.grouprow, listGroup);
        mListGroup = listGroup;
        mContext = context;
    }

    /**
     * A new row is inflated on every call and convertView is ignored, so a recycled row can never
     * carry over state. Each if below sets both its on and off case.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)

    {
        // We get the LayoutInflater service
        LayoutInflater layoutinflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // We "inflate" a View from our XML file associated to
        // pour obtenir mon objet de la classe View

        View rowView = layoutinflater.inflate(R.layout.grouprow, parent, false);
        // We get the title object within the view
        TextView textview = (TextView) rowView.findViewById(R.id.groupname);
        // We set the text
        textview.setText(mListGroup.get(position).get_GroupName());

        ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
        // We set the image
        Group gr = mListGroup.get(position);

        if (gr.get_Relais())
            icon.setImageResource(R.drawable.out_on);
        else
            icon.setImageResource(R.drawable.out_off);

        if (gr.get_Selected())
            rowView.setBackgroundColor(mContext.getResources().getColor(R.color.mauve));
        else
            rowView.setBackgroundColor(mContext.getResources().getColor(R.color.white));

        return rowView;
    }
}
