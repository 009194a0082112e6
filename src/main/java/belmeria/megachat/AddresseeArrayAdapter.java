package belmeria.megachat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import belmeria.megachat.structures.Addressee;

/**
 * Operators or cars to chat with; a row shows the name with its unread count, and the selected
 * addressee's row is shown activated.
 */
public class AddresseeArrayAdapter extends ArrayAdapter<Addressee> {

	public AddresseeArrayAdapter(Activity context, ArrayList<Addressee> list) {
		// The row text comes from each Addressee's toString(), and the activated state of this
		// layout draws the selected row.
		super(context, android.R.layout.simple_list_item_activated_1, list);
	}

	/**
	 * Marks only the addressee at this position as selected.
	 */
	public void setSelected(int position) {
		clearSelection();
		// The flag is only read in getView(), so the list shows it at its next redraw.
		getItem(position).isSelected = true;
	}

	public void clearSelection() {
		for (int i = 0; i < getCount(); i++)
			getItem(i).isSelected = false;
	}

	public void removeLogin(String login) {
		for (int i = 0; i < getCount(); i++) {
			// Only the first addressee with this name is removed; returning at once also stops the
			// loop over a list that just shrank.
			if (getItem(i).name.equals(login)) {
				remove(getItem(i));
				return;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows keep their old activated state, so it is set on every call.
		View view = super.getView(position, convertView, parent);
		view.setActivated(getItem(position).isSelected);
		return view;
	}
}
