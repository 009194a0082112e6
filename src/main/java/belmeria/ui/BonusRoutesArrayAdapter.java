/*
 * Shows each bonus route destination as a row with its title, its price with currency, and a
 * checkbox that writes the subscription flag straight into the item. Besides ArrayAdapter's own
 * storage the adapter keeps a list field, which getView reads and getList hands to the activity,
 * so checkbox changes show up in the data sent back. Rows are recycled through a ViewHolder, and
 * each checkbox's tag holds the item it currently shows, so its listener updates the right object.
 */
package belmeria.ui;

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
import java.util.Locale;

import dalrotro.xtaxi.R;

import lorbetro.config.XBTConfig;
import lorbetro.network.structures.DriverSubscriptionStatus;
import lorbetro.utils.Utils;

import belmeria.utils.XLogger;

public class BonusRoutesArrayAdapter extends ArrayAdapter<DriverSubscriptionStatus> {
	private final String TAG = BonusRoutesArrayAdapter.class.getSimpleName();
	private final XLogger Log = XLogger.getInstance();
	
	private final Activity context;
	/**
	 * Same items as the ArrayAdapter storage; getView indexes into this field.
	 */
	private ArrayList<DriverSubscriptionStatus> list;
	
	public BonusRoutesArrayAdapter(Activity context, ArrayList<DriverSubscriptionStatus> list) {
		super(context, R.layout.bonus_route_item, list);
		
		this.context = context;
		this.list = list;
	}
	
	public ArrayList<DriverSubscriptionStatus> getList() {
		return list;
	}
	
	/**
	 * clear and add refill the base storage, then the field points at the new list, so getCount
	 * and list.size() agree.
	 */
	public void refreshBonusRoutes(ArrayList<DriverSubscriptionStatus> list) {
		clear();
		for (DriverSubscriptionStatus dss : list)
			add(dss);
		
		this.list = list;
		
		Log.d(TAG, "adapter count = " + getCount());
		Log.d(TAG, "list size = " + list.size());
		notifyDataSetChanged();
	}
	
	
	static class ViewHolder {
		protected LinearLayout layoutRoute;
		protected TextView textAddress;
		protected TextView textPrice;
		protected CheckBox checkbox;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		
		if (convertView == null) {
			final LayoutInflater inflater = context.getLayoutInflater();
			view = inflater.inflate(R.layout.bonus_route_item, null);
			
			final ViewHolder viewHolder = new ViewHolder();
			
			viewHolder.layoutRoute = (LinearLayout) view.findViewById(R.id.layout_waypoint);
			viewHolder.textAddress = (TextView) view.findViewById(R.id.txt_address);
			viewHolder.textPrice = (TextView) view.findViewById(R.id.txt_price);
			viewHolder.checkbox = (CheckBox) view.findViewById(R.id.check_route);
			viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The tag is read at change time, so a recycled row updates the item it shows
					// now, not the one it was built for.
					DriverSubscriptionStatus dss = (DriverSubscriptionStatus) viewHolder.checkbox.getTag();
					dss.Subscribed = buttonView.isChecked();
					
					for (DriverSubscriptionStatus ddsd : list) {
						Log.d(TAG, "list = " + ddsd.toLogString());
					}
				}
			});
			
			view.setTag(viewHolder);
			viewHolder.checkbox.setTag(list.get(position));
		}
		else {
			view = convertView;
			((ViewHolder) view.getTag()).checkbox.setTag(list.get(position));
		}
		
		final ViewHolder holder = (ViewHolder) view.getTag();
		holder.textAddress.setText(list.get(position).Title);
		holder.textAddress.setSelected(true);
		holder.textPrice.setText(String.format(
				Locale.getDefault(), XBTConfig.decformat + " %s", 
				list.get(position).Price, Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY)));
		// The tag is already set to this row's item, so a change listener fired by setChecked
		// writes the item's own value back to it.
		holder.checkbox.setChecked(list.get(position).Subscribed);
		
		return view;
	}
}
