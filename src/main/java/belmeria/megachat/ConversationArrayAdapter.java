package belmeria.megachat;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import dalrotro.xtaxi.R;

import belmeria.megachat.structures.IncomingMessage;

/**
 * Messages of the open conversation, one row each as the message prints itself.
 */
public class ConversationArrayAdapter extends ArrayAdapter<IncomingMessage> {

	public ConversationArrayAdapter(Activity context, ArrayList<IncomingMessage> list) {
		// No field id is given, so the layout's root has to be a TextView; each row shows the
		// message's toString().
		super(context, R.layout.chat_message, list);
	}

	/**
	 * Replaces the shown messages with the given ones.
	 */
	public void refreshMessages(ArrayList<IncomingMessage> list) {
		// This empties the adapter's own list, so the given list must be another object, or
		// nothing is left to add.
		clear();
		addAll(list);
		notifyDataSetChanged();
	}
}
