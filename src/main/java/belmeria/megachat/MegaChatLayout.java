/*
 * A chat panel that keeps three message stores (a global list, and per-login conversations for
 * operators and for cars) and shows one of them in the conversation list. Network callbacks enter
 * through messagesReceived and addresseesUpdated; these update the stores under locks on the
 * stores themselves and post adapter and view changes to the handler. The Global, Drivers and
 * Operators buttons and the two addressee lists set selectedReceiver. That field decides both
 * which store the conversation list shows and how sendChatMessage addresses outgoing text. Sending
 * wraps a SendMessageTo in a ChatPing and passes it to ChatCommandMaker.PING.
 */
package belmeria.megachat;

import android.app.Activity;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import dalrotro.xtaxi.R;

import lorbetro.log.Log;

import belmeria.megachat.config.MegaChatConfig;
import belmeria.megachat.interfaces.ChatInterface;
import belmeria.megachat.network.ChatCommandMaker;
import belmeria.megachat.network.commands.ChatPing;
import belmeria.megachat.network.commands.ReceivedMessage;
import belmeria.megachat.network.commands.SendMessageTo;
import belmeria.megachat.structures.Addressee;
import belmeria.megachat.structures.IncomingMessage;
import belmeria.megachat.structures.SelectedReceiver;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;

public class MegaChatLayout extends LinearLayout implements ChatInterface {
	public final String TAG = MegaChatLayout.class.getSimpleName();
	private ListPopupWindow lpw;
	private Button btnGlobal;
	private Button btnDrivers;
	private Button btnOperators;
	private AddresseeArrayAdapter operatorsAdapter;
	private AddresseeArrayAdapter carsAdapter;
	private ConversationArrayAdapter conversationAdapter;
	private EditText txtMsgOut;
	private ListView listOperators;
	private ListView listCars;
	private ListView listConversation;
	/**
	 * Created with no looper during construction, so it binds to the constructing thread's looper;
	 * every Runnable posted in this class runs there, in posting order.
	 */
	private ChatHandler handler = new ChatHandler();
	private Button btnSend;

	// messages stuff...
	private SelectedReceiver selectedReceiver = new SelectedReceiver();
	/**
	 * Each store is locked on itself for compound check-then-put steps; Hashtable only makes
	 * single calls atomic.
	 */
	private ArrayList<IncomingMessage> globalMsg = new ArrayList<IncomingMessage>();
	private Hashtable<String, Addressee> operators = new Hashtable<String, Addressee>();
	private Hashtable<String, Addressee> cars = new Hashtable<String, Addressee>();
    /**
     * Phrases for the popup; the popup and its touch hook are only set up when this array is
     * non-empty.
     */
    private String [] quickPhrases = CompanyInfo.getCompany().getChatQuickPhrases();


	private class ChatHandler extends Handler {
		
		public final int ADD_OPERATOR = 1; 
		public final int REMOVE_OPERATOR = 2;
		public final int ADD_CAR = 3;
		public final int REMOVE_CAR = 4;

		public void handleMessage(Message message) {
			int type=message.what;
			switch(type) {
			
			}
		}
	}

	public MegaChatLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attachToRoot is true, so the inflated children become children of this layout and
		// findViewById in onFinishInflate can reach them.
		LayoutInflater.from(context).inflate(R.layout.megachat_layout, this,
				true);
        quickPhrases = CompanyInfo.getCompany().getChatQuickPhrases();
	}

	@Override
	protected void onFinishInflate() {
		// Wires buttons, adapters and lists; the adapters cast the context to Activity, so this
		// view must be hosted in an Activity. The listeners reference adapters created further
		// down, which is fine because none of them runs before the performClick at the end.
		Log.d(TAG, "onFinishInflate()");
		super.onFinishInflate();
		this.btnGlobal = (Button) findViewById(R.id.btn_global);
		this.btnGlobal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMessageNotification(false, btnGlobal);
				// Type 0 makes sendChatMessage send with a null receiver.
				selectedReceiver.messageType = 0;
				selectedReceiver.name = "Global";
				// load conversations
				conversationAdapter.refreshMessages(getGlobalMessages());

				// remove selections in operators and cars adapters
				carsAdapter.clearSelection();
				// Clearing both selections and hiding both lists leaves only the global
				// conversation visible.
				carsAdapter.notifyDataSetChanged();

                listCars.setVisibility(View.GONE);

				operatorsAdapter.clearSelection();
				operatorsAdapter.notifyDataSetChanged();

                listOperators.setVisibility(View.GONE);

				btnGlobal.setSelected(true);
			}
		});

		this.btnDrivers = (Button) findViewById(R.id.btn_drivers);
		this.btnDrivers.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMessageNotification(false, btnDrivers);
				// Opens or closes the car list and always hides the operator list.
				triggerListVisibility(listCars);
			}
		});

		this.btnOperators = (Button) findViewById(R.id.btn_operators);
		this.btnOperators.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMessageNotification(false, btnOperators);
				triggerListVisibility(listOperators);
			}
		});

		this.operatorsAdapter = new AddresseeArrayAdapter(
				(Activity) this.getContext(), new ArrayList<Addressee>());
		this.carsAdapter = new AddresseeArrayAdapter(
				(Activity) this.getContext(), new ArrayList<Addressee>());
		this.conversationAdapter = new ConversationArrayAdapter(
				(Activity) this.getContext(), new ArrayList<IncomingMessage>());

		this.listCars = (ListView) findViewById(R.id.list_drivers);
		this.listCars.setAdapter(carsAdapter);
		this.listCars.setOnItemClickListener(carItemClickListener);

		this.listOperators = (ListView) findViewById(R.id.list_operators);
		this.listOperators.setAdapter(operatorsAdapter);
		this.listOperators.setOnItemClickListener(operatorItemClickListener);

		this.listConversation = (ListView) findViewById(R.id.list_active_chat);
		this.listConversation.setAdapter(conversationAdapter);

		this.txtMsgOut = (EditText) findViewById(R.id.txt_out);
		this.txtMsgOut.setOnEditorActionListener(this.writeListener);

        if(quickPhrases!=null && quickPhrases.length>0) {
            this.txtMsgOut.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                        // Opens the popup only when the finger lifts over the right compound
                        // drawable (index 2); e.g. a 400 px wide field with a 48 px icon opens it
                        // for x >= 352. Returning true consumes the tap so the cursor does not
                        // move.
                        if (event.getX() >= (v.getWidth() - ((EditText) v).getCompoundDrawables()[2]
                                .getBounds().width())) {
                            lpw.show();
                            return true;
                        }
                    }
                    return false;
                }
            });

            this.lpw = new ListPopupWindow(this.getContext());
            ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(
                    this.getContext(), android.R.layout.simple_list_item_1,
                    quickPhrases);
            this.lpw.setAdapter(listAdapter);
            this.lpw.setAnchorView(this.txtMsgOut);
            this.lpw.setModal(true);
            this.lpw.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    // The phrase only replaces the input text; it is sent later by the send button
                    // or editor action.
                    String text = quickPhrases[position];
                    txtMsgOut.setText(text);
                    lpw.dismiss();
                }
            });
        }

		this.btnSend = (Button) findViewById(R.id.btn_send);
		this.btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                String message =  txtMsgOut.getText().toString();
                sendChatMessage(message);
			}
		});
		// Selects the global conversation at startup, loading global messages and hiding both
		// addressee lists.
		btnGlobal.performClick();
	}

	private TextView.OnEditorActionListener writeListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// A hardware Enter arrives as IME_NULL with a key event; acting only on ACTION_UP
			// keeps the down and up pair from sending twice. Returning true consumes every editor
			// action.
			if ((actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP)
					|| (actionId == EditorInfo.IME_ACTION_DONE)) {
				String message = v.getText().toString();
                sendChatMessage(message);
			}
			Log.i(TAG, "END onEditorAction");
			return true;
		}
	};

	private AdapterView.OnItemClickListener operatorItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
			Addressee addressee = operatorsAdapter.getItem(position);
			selectedReceiver.name = addressee.name;
			// Marks a private chat to an operator, so sending targets this login with TO_OPERATOR
			// true.
			selectedReceiver.messageType = 1;
			selectedReceiver.toOperator = true;

			conversationAdapter.refreshMessages(getOperatorMessages(addressee.name));
			// The conversation is now open, so its unread count is cleared; the notify below
			// redraws the row.
			addressee.resetCount();

            btnGlobal.setSelected(false);

			carsAdapter.clearSelection();
			carsAdapter.notifyDataSetChanged();
			
			operatorsAdapter.setSelected(position);
			operatorsAdapter.notifyDataSetChanged();
		}
	};

	private AdapterView.OnItemClickListener carItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
			Addressee addressee = carsAdapter.getItem(position);
			selectedReceiver.name = addressee.name;
			selectedReceiver.messageType = 1;
			// Same as the operator case, but toOperator false addresses the car side.
			selectedReceiver.toOperator = false;

            conversationAdapter.refreshMessages(getCarsMessages(addressee.name));
			addressee.resetCount();
			
			carsAdapter.notifyDataSetChanged();
            btnGlobal.setSelected(false);

			operatorsAdapter.clearSelection();
			operatorsAdapter.notifyDataSetChanged();
			
			carsAdapter.setSelected(position);
			carsAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Null or empty text is ignored and the field keeps its content; otherwise the input is
	 * cleared after dispatch, even when messageType is neither 0 nor 1 and nothing is sent.
	 */
	private void sendChatMessage(String message){
		 if (!TextUtils.isEmpty(message)) {
			 // message type 0 is global, 1 is a private chat
			 switch (selectedReceiver.messageType) {
			 case 0:
			 	sendMessage(message, null, false, 0);
				break;
			 case 1:
			 	sendMessage(message, selectedReceiver.name, selectedReceiver.toOperator, 1);
				break;
			 }

			 txtMsgOut.setText("");
		 }
	}

	
	/**
	 * Toggles the given list and hides the other one, so at most one addressee list is open; the
	 * other list is found by comparing view ids.
	 */
	private void triggerListVisibility(ListView list) {
		if (list.getVisibility() == View.VISIBLE)
            list.setVisibility(View.GONE);
        else
            list.setVisibility(View.VISIBLE);

        if(list.getId() == R.id.list_drivers){
            listOperators.setVisibility(View.GONE);
        }else if( list.getId() == R.id.list_operators){
            listCars.setVisibility(View.GONE);
        }
	}

	/**
	 * Posted to the handler so it can be called from any thread; true puts the platform chat icon
	 * on the button's right edge as an unread marker, false removes it.
	 */
	private void showMessageNotification(final boolean show, final Button btn){
		if (handler != null)
			handler.post(new Runnable() {
				public void run() {
					if(show)
						btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.sym_action_chat, 0);
					else
						btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			});
		
	}

	private void sendMessage(String msg, String to, boolean isOperator, int messageType) {
		ChatPing ping = new ChatPing();
		// This client always sends as a non-operator under its own login.
		ping.FROM_OPERATOR = false;
		ping.SENDER = MegaChatConfig.login;

		SendMessageTo message = new SendMessageTo();
		message.TO_OPERATOR = isOperator;
		message.RECEIVER = to;
		message.TEXT = msg;
		// For global sends `to` is null and messageType 0.
		message.TYPE = messageType;

		ping.MSG = message;
		ChatCommandMaker.PING(ping);
	}

	/**
	 * Add the message to the entity specified..
	 */
	public void addMessage(IncomingMessage msg) {
		// A private message is filed under both sender and receiver. Example: operator "op1" to
		// car "c7" goes to operators["op1"] and cars["c7"]. An operator writing to itself is filed
		// once, and addMessageToCar skips the own login.
		if(msg.type == 1){
			if(msg.isOperator){
				this.addMessageToOperator(msg.from, msg);
				if(msg.isOperatorTo){
					if(!msg.from.equals(msg.to))
						this.addMessageToOperator(msg.to, msg);
				}
				else addMessageToCar(msg.to, msg);
			}
			else{
				addMessageToCar(msg.from, msg);
				if(msg.isOperatorTo){
					if(!msg.from.equals(msg.to))
						this.addMessageToOperator(msg.to, msg);
				}
				else addMessageToCar(msg.to, msg);
			}
		}
		else{
			// Global messages are stored under their own lock and are not counted per addressee.
			synchronized(globalMsg){
				globalMsg.add(msg);
			}
			// Archived history and messages sent by this login play no sound.
			if(!msg.isArchived && !msg.from.equals(MegaChatConfig.login))
				this.notifySound();
			// While the global chat is open the message is appended live; otherwise the Global
			// button gets the unread icon.
			if(this.selectedReceiver.messageType == 0)
				this.addMessageToConversationAdapterFromNonUi(msg);
			else this.showMessageNotification(true, btnGlobal);
		}
	}

	/**
	 * The first message from an unknown login creates its Addressee. The map entry exists at once,
	 * while the adapter add is only posted, so the two briefly differ.
	 */
	private void addMessageToOperator(String login, IncomingMessage msg) {
		synchronized (operators) {
			if (!this.operators.containsKey(login)) {
				Addressee adress = new Addressee();
				adress.name = login;
				this.operators.put(login, adress);
				this.addToOperatorAdapterFromNonUi(adress);
			}

			this.operators.get(login).addMessage(msg);
		}

		/**
		 * Eger bize gelen mesaj operatordandan(selectedll bir operatordan)
		 * geliyorsa. Yada biz operatorluk\birinden mesaji hangi operatora yolladiysak
		 * onu selected operator varsa.
		 */
		if(this.selectedReceiver.toOperator == msg.isOperator && this.selectedReceiver.name.equals(login)){
			this.addMessageToConversationAdapterFromNonUi(msg);
			resetCounterOper(login);
		}
		else if(this.selectedReceiver.toOperator == msg.isOperatorTo && this.selectedReceiver.name.equals(login)){
			this.addMessageToConversationAdapterFromNonUi(msg);
			resetCounterOper(login);
		}
		else this.refreshOperatorAddresseesFromNonUi();
		
		// The unread icon appears only while the operator list is closed.
		if(!msg.isArchived && !msg.from.equals(MegaChatConfig.login)){
			this.notifySound();
			
			// eger operatorlar dugmesinin basili oldugunu anlamak icin
			if(listOperators.getVisibility() == View.GONE)
				this.showMessageNotification(true, btnOperators);
		}
	}
	
	/**
	 * Does nothing for a login that is not stored.
	 */
	private void resetCounterOper(String login){
		synchronized(operators){
			if(operators.containsKey(login))
			operators.get(login).resetCount();
		}
	}

	/**
	 * Posts the add so the map and adapter change together on the handler thread.
	 */
	private  void addOperator(final String login){
		if (handler != null)
			handler.post(new Runnable() {
				public void run() {
					handle_addOperator(login);
				}
			});
	}

	/**
	 * A login already present is skipped, so duplicate posts from repeated updates add nothing.
	 */
	private void handle_addOperator(String login) {
		Addressee adress = new Addressee();
		adress.name = login;
		
		synchronized (operators) {
			if (!this.operators.containsKey(adress.name)) {
				this.operators.put(adress.name, adress);
				this.operatorsAdapter.add(adress);
			}
		}
		
	}

	/**
	 * Removes the login from the map and adapter together, and only if present.
	 */
	private void removeOperator(final String oper) {
		if (handler != null)
			handler.post(new Runnable() {
				public void run() {
					synchronized (operators) {
						if(operators.containsKey(oper)){
							operators.remove(oper);
							operatorsAdapter.removeLogin(oper);
						}
					}
				}
			});
	}

	private  void addCar(final String login){
		if (handler != null)
			handler.post(new Runnable() {
				public void run() {
					Addressee adress = new Addressee();
					adress.name = login;
					synchronized (cars) {
						// The own login is never listed as a car.
						if(adress.name.equals(MegaChatConfig.login))return;
						if (!cars.containsKey(adress.name)) {
							cars.put(adress.name, adress);
							carsAdapter.add(adress);
						}
					}
				}
			});
	}

	private  void removedCar(final String car){
		if (handler != null)
			handler.post(new Runnable() {
				public void run() {
					synchronized (cars) {
						if(cars.containsKey(car)){
							cars.remove(car);
							carsAdapter.removeLogin(car);
						}
					}
				}
			});
	}
	private void resetCounterCar(String login){
		synchronized(cars){
			if(cars.containsKey(login))
			cars.get(login).resetCount();
		}
	}
	
	/**
	 * Returns before storing, sounding or marking anything when the login is the own one. Live
	 * display matches on msg.from or msg.to rather than on login.
	 */
	private void addMessageToCar(final String login, final IncomingMessage msg){
		synchronized (cars) {
			if(login.equals(MegaChatConfig.login))return;
			if (!cars.containsKey(login)) {
				Addressee adress = new Addressee();
				adress.name = login;
				cars.put(login, adress);

                addToCarAdapterFromNonUi(adress);
			}
			
			cars.get(login).addMessage(msg);
			
			if(selectedReceiver.toOperator == msg.isOperator && selectedReceiver.name.equals(msg.from) ){
				this.addMessageToConversationAdapterFromNonUi(msg);
				resetCounterCar(login);
			}
			else if(selectedReceiver.toOperator == msg.isOperatorTo && selectedReceiver.name.equals(msg.to)){
				this.addMessageToConversationAdapterFromNonUi(msg);
				resetCounterCar(login);
			}
			else this.refreshCarAddresseesFromNonUi();
		}
		// The unread icon appears only while the car list is closed.
		if(!msg.isArchived && !msg.from.equals(MegaChatConfig.login)){
			this.notifySound();
			
			// eger suruculer dugmesinin basili oldugunu anlamak icin
			if(listCars.getVisibility() == View.GONE)
				this.showMessageNotification(true, btnDrivers);
		}
	}
	
	/**
	 * Copies under the lock and sorts the copy by IncomingMessage's natural order, so the adapter
	 * gets a snapshot that later adds do not change.
	 */
	private ArrayList<IncomingMessage> getGlobalMessages(){
		synchronized(globalMsg){
			ArrayList<IncomingMessage> messages = new ArrayList<IncomingMessage>(globalMsg);
			Collections.sort(messages);
			return messages;
		}
	}
	
	/**
	 * An unknown login yields an empty list.
	 */
	private ArrayList<IncomingMessage> getOperatorMessages(String login){
		synchronized(operators){
			if(operators.containsKey(login)){
				ArrayList<IncomingMessage> messages = new ArrayList<IncomingMessage>(operators.get(login).getMesages());
				Collections.sort(messages);
				return messages;
			}
		}
		return new ArrayList<IncomingMessage>();
	}
	
	private ArrayList<IncomingMessage> getCarsMessages(String login){
		synchronized(cars){
			if(cars.containsKey(login)){
				ArrayList<IncomingMessage> msg = new ArrayList<IncomingMessage>(cars.get(login).getMesages());
				Collections.sort(msg);
				return msg;
			}
		}
		return new ArrayList<IncomingMessage>();
	}
	
	/**
	 * Adds and redraws in one posted step so the list never shows a stale count.
	 */
	private void addMessageToConversationAdapterFromNonUi(final IncomingMessage msg){
		if (handler != null)
			handler.post(new Runnable() {
				public void run() {
					conversationAdapter.add(msg);
					conversationAdapter.notifyDataSetChanged();
				}
			});	
	}
	
	private void addToCarAdapterFromNonUi(final Addressee car){
		if (handler != null)
			handler.post(new Runnable() {
				public void run() {
					carsAdapter.add(car);
				}
			});
	}

	private void addToOperatorAdapterFromNonUi(final Addressee oper){
		if (handler != null)
			handler.post(new Runnable() {
				public void run() {
					operatorsAdapter.add(oper);
				}
			});
	}

	private void refreshOperatorAddresseesFromNonUi(){
		if (handler != null)
			handler.post(new Runnable() {
				public void run() {
					operatorsAdapter.notifyDataSetChanged();
				}
			});	
	}
	
	private void refreshCarAddresseesFromNonUi(){
		if (handler != null)
			handler.post(new Runnable() {
				public void run() {
					carsAdapter.notifyDataSetChanged();
				}
			});	
	}
	

	
	@Override
	public void addresseesUpdated(ArrayList<String> opers, ArrayList<String> car) {
		ArrayList<String> currentOperators;
		synchronized(operators){
			currentOperators = new ArrayList<String>(operators.keySet());
		}
		for(String operInList : currentOperators)
			// remove operators that are not in new list
			if(!opers.contains(operInList)){
				this.removeOperator(operInList);
			}
		
		for(String operInResponse : opers)
			// add new operators that are not in current list
			if(!currentOperators.contains(operInResponse))
				this.addOperator(operInResponse);
		
		ArrayList<String> currentCars;
		synchronized (cars) {
			currentCars = new ArrayList<String>(cars.keySet());

		}
		
		for(String carInList : currentCars)
			if(!car.contains(carInList))
				this.removedCar(carInList);
		for(String carInResponse: car)
			if(!currentCars.contains(carInResponse))
				this.addCar(carInResponse);
	}

	@Override
	public void messagesReceived(ArrayList<ReceivedMessage> messages, boolean isArchive) {
		ArrayList<IncomingMessage> incoming = new ArrayList<IncomingMessage>();
		for(ReceivedMessage msg : messages){
			IncomingMessage incomingMessage = new IncomingMessage();
			incomingMessage.from = msg.SENDER;
			incomingMessage.isOperator = msg.FROM_OPERATOR;

			incomingMessage.to = msg.RECEIVER;

			incomingMessage.isOperatorTo = msg.TO_OPERATOR;
			
			incomingMessage.setDate(msg.DATE);
			incomingMessage.text = msg.TEXT;
			incomingMessage.type = msg.TYPE;
			incomingMessage.isArchived = isArchive;			
			
			incoming.add(incomingMessage);
		}
		
		for(IncomingMessage incomingMessage : incoming){
			this.addMessage(incomingMessage);
		}
	}
	
	private void notifySound(){
		// Plays only when both the general and the chat sound preferences are on; any exception
		// while fetching or playing the default notification ringtone is logged and dropped.
		if(PrefsActivity.getEnableSound(this.getContext()) && PrefsActivity.getEnableMegachatSound(this.getContext()))
			try{
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(this.getContext(), uri);
                r.play();
			}catch(Exception e){
				Log.e(TAG, "Cannot play ringtone", e);
			}
	}

}
