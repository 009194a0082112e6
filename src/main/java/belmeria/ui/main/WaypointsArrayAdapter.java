/*
 * Shows an order's waypoints as checkable rows and writes every checkbox change back into the
 * shared taxi state, then saves that order. getView builds or reuses a row and tags its checkbox
 * with the waypoint at that position. The checkbox listener flips that waypoint's isSelected flag,
 * hands the whole list to the order and serializes the order. refreshWaypoints swaps in a new
 * list, and getView and the listener read it from the list field.
 */
package belmeria.ui.main;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import dalrotro.xtaxi.R;

import lorbetro.network.structures.Waypoint;

import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.utils.Serializer;
import belmeria.utils.XLogger;

/** array adapter to display waypoints in listview */
public class WaypointsArrayAdapter extends ArrayAdapter<Waypoint> {
    private final Activity context;
    /**
     * Read by getView and by every row's checkbox listener, so replacing it in refreshWaypoints
     * changes what both see.
     */
    private ArrayList<Waypoint> list;


    public WaypointsArrayAdapter(Activity context, ArrayList<Waypoint> list) {
        super(context, R.layout.waypoint_item, list);
        this.context = context;
        this.list = list;
    }

    /**
     * Caches a row's widgets so reused rows skip findViewById; it is stored as the row view's tag.
     */
    static class ViewHolder {
        protected TextView textAddress;
        protected CheckBox checkbox;
        protected LinearLayout layoutWaypoint;
    }

    /**
     * Refills the adapter's own items one by one and then points the list field at the same list,
     * so getCount and list.get(position) agree in getView.
     */
    public void refreshWaypoints(ArrayList<Waypoint> list) {
        this.clear();
        for (Waypoint w : list) {
            this.add(w);
        }

        this.list = list;
        XLogger.getInstance().d("WP Adapter", "adapter count = " + getCount(), true);
        XLogger.getInstance().d("WP Adapter", "list size = " + list.size(), true);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        // * 1. create new row or reuse existing one
        if (convertView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.waypoint_item,  null);
            // * 2. create instance of view holder
            final ViewHolder viewHolder = new ViewHolder();

            // * 3. assign widgets on row
            viewHolder.layoutWaypoint = (LinearLayout) view.findViewById(R.id.layout_waypoint);
            viewHolder.textAddress = (TextView) view.findViewById(R.id.txt_address);
            viewHolder.checkbox = (CheckBox) view.findViewById(R.id.check_waypoint);

            viewHolder.checkbox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // The tag is reset to the current position's waypoint on every bind, so a
                    // reused row's listener changes the waypoint it now shows, not the one it was
                    // first built for.
                    Waypoint element = (Waypoint) viewHolder.checkbox.getTag();
                    element.isSelected = buttonView.isChecked();
                    for(Waypoint w : list){
                        XLogger.getInstance().d("WP Adapter", "list = " + w.toLogString(), false);

                    }
                    ((StateTaxi) XConfiguration.getInstance().getState()).sOrder.updateWaypoints(list);
                    // The order is saved on each toggle, so every checkbox change is written out
                    // right away.
                    Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).sOrder, (String) "ord.xmain");
                }
            });

            // * 4. store holder in the view
            view.setTag(viewHolder);
            // The tag is set after the listener is attached but before the setChecked call below,
            // so a listener fired by that call already sees this row's waypoint.
            viewHolder.checkbox.setTag(list.get(position));
        }

        else {
            view = convertView;
            ((ViewHolder)convertView.getTag()).checkbox.setTag(list.get(position));
        }

        // * 5. get current item to be displayed
        ViewHolder holder = (ViewHolder) view.getTag();

        XLogger.getInstance().d("WP Adapter", "position = " + position, true);
        XLogger.getInstance().d("WP Adapter", "text = " + list.get(position).toString(), true);

        // * 6. assign values to widgets
        holder.textAddress.setText(list.get(position).toString());
        holder.textAddress.setSelected(true);
        // If the state changes, this fires the listener above, which writes the same value back
        // and saves the order again.
        holder.checkbox.setChecked(list.get(position).isSelected);

        return view;
    }


}
