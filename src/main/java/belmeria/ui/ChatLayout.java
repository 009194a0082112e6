package belmeria.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import dalrotro.xtaxi.R;

import lorbetro.utils.Base64;

import belmeria.media.AudioPlayer;
import belmeria.network.TaxiManagerService;

// This view implements a simple chat

public class ChatLayout extends LinearLayout {
	private final String TAG = ChatLayout.class.getSimpleName();
	
	// Message type handled by the chat handler
	public static final int MESSAGE_WRITE_TO_CHAT = 1;

	private EditText txtMsgOut;
	private Button btnSend;
	private ListView conversationView;
	private ArrayAdapter<String> conversationArrayAdapter;
	/**
	 * Cleared with setLength(0) and passed to setText, so the send box is emptied only after a
	 * non-empty message has been handed to the service.
	 */
	private StringBuffer outStringBuffer;
		
	/**
	 * The layout is inflated into this view, so every child lookup must wait for onFinishInflate.
	 */
	public ChatLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.chat_layout, this, true);
	}

	@Override
    protected void onFinishInflate() {
		Log.d(TAG, "onFinishInflate()");
        super.onFinishInflate(); 
               
		txtMsgOut = (EditText) findViewById(R.id.txt_out);
		// Pressing done or return on the soft keyboard sends the text, like the send button does.
		txtMsgOut.setOnEditorActionListener(writeListener);
		
		// Initialize the send button with a listener that for click events
		btnSend = (Button) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This finds the same view as txtMsgOut, so both send paths read one text box.
				TextView view = (TextView) findViewById(R.id.txt_out);
				String message = view.getText().toString();
				sendChatMessage(message);
			}
		});

		conversationArrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.chat_message);
		conversationView = (ListView) findViewById(R.id.msg_list);
		conversationView.setAdapter(conversationArrayAdapter);
		conversationView.setOnItemClickListener(chatClickListener);
		
		outStringBuffer = new StringBuffer("");
    }
	
	/**
	 * When clicked -> quote the clicked line in the writing text box
	 */
	private ListView.OnItemClickListener chatClickListener = new ListView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Each list row is a TextView that shows "from> text", so the whole line goes into the
			// box in brackets, e.g. "[7> hi] ".
			String address = ((TextView)view).getText().toString();
			String chatAddress = String.format("[%s] ", address);
			txtMsgOut.setText(chatAddress);
		}
	};

	private void sendChatMessage(String message) {
		// An empty box sends nothing and keeps the box as it is.
		if (message.length() > 0) {
			Log.i(TAG, "sendChatMessage()");
			TaxiManagerService.sendChatMessage(message);
			
			// Reset out string buffer to zero and clear the edit text field
			outStringBuffer.setLength(0);
			txtMsgOut.setText(outStringBuffer);
		}
	}
	
	private TextView.OnEditorActionListener writeListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// If the action is a key-up event on the return key, or 'done', send the message
			if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP
					|| actionId == EditorInfo.IME_ACTION_DONE) {
				String message = view.getText().toString();
				sendChatMessage(message);
			}
			Log.i(TAG, "END onEditorAction");
			// Returning true consumes every editor action, even the ones that sent nothing.
			return true;
		}
	};
		
	// The Handler that writes received chat messages to the conversation list
	private final Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case MESSAGE_WRITE_TO_CHAT:
				// The sound plays before the line is added, once for every received message.
				AudioPlayer.getInstance(getContext()).playSonar();
	        	conversationArrayAdapter.add(msg.obj.toString());
	            break;
	        }
	    }
	};
	
	/**
	 * Callback function for new received message.
	 * The data has the form:
	 * [from],[msg]
	 * 
	 * [from] - id of the UID who sent this chat message
	 * [msg] - is a base64 message
	 */
	public void onReceivedMessage(String data) {
		// Only the first comma splits the data, so later commas stay inside the encoded text; data
		// with no comma is dropped without a log.
		int coma = data.indexOf(',');
		if (coma == -1) return;
		
		String from = data.substring(0, coma);
		String message = data.substring(coma + 1);
		String all = "";
		try {
			all = new String(Base64.decode(message.getBytes("UTF8")));
		} catch (UnsupportedEncodingException ex) {
			Log.e(TAG, "Unable to decode chat message", ex);
			// When decoding fails the line still appears, with "###" as its text.
			all = "###";
		} catch (IOException ex) {
			Log.e(TAG, "Unable to decode chat message", ex);
			all = "###";
		}
        // For example "7,aGk=" becomes "7> hi".
        String chat = from + "> " + all;

		if (handler != null) {
			handler.obtainMessage(ChatLayout.MESSAGE_WRITE_TO_CHAT, chat).sendToTarget();
		}
	}
	
}
