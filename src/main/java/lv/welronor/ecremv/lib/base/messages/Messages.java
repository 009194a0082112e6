/*
 * Static registry binding each two-character message type code to the class that models that
 * message, split by direction: SENT holds messages the ECR sends to the POS, and RECEIVED holds
 * those it gets back. Both maps are filled once when the class loads and are then published
 * read-only. Every code appears in exactly one of the two maps, and codes come in consecutive
 * pairs, so twenty codes give ten sent and ten received classes.
 */
package lv.welronor.ecremv.lib.base.messages;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lv.welronor.ecremv.lib.base.messages.received.AuthorizationResultMessage;
import lv.welronor.ecremv.lib.base.messages.received.BreakRequestMessage;
import lv.welronor.ecremv.lib.base.messages.received.DialogRequestMessage;
import lv.welronor.ecremv.lib.base.messages.received.DialogResultAckMessage;
import lv.welronor.ecremv.lib.base.messages.received.IndicationRequestMessage;
import lv.welronor.ecremv.lib.base.messages.received.InitiateCommandAckMessage;
import lv.welronor.ecremv.lib.base.messages.received.InitiateTransactionAckMessage;
import lv.welronor.ecremv.lib.base.messages.received.RegisterEcrAckMessage;
import lv.welronor.ecremv.lib.base.messages.received.RegisterPosMessage;
import lv.welronor.ecremv.lib.base.messages.received.ResultCommandMessage;
import lv.welronor.ecremv.lib.base.messages.sent.AuthorizationResultAckMessage;
import lv.welronor.ecremv.lib.base.messages.sent.BreakRequestAckMessage;
import lv.welronor.ecremv.lib.base.messages.sent.DialogRequestAckMessage;
import lv.welronor.ecremv.lib.base.messages.sent.DialogResultMessage;
import lv.welronor.ecremv.lib.base.messages.sent.IndicationRequestAckMessage;
import lv.welronor.ecremv.lib.base.messages.sent.InitiateCommandMessage;
import lv.welronor.ecremv.lib.base.messages.sent.InitiateTransactionMessage;
import lv.welronor.ecremv.lib.base.messages.sent.RegisterEcrMessage;
import lv.welronor.ecremv.lib.base.messages.sent.RegisterPosAckMessage;
import lv.welronor.ecremv.lib.base.messages.sent.ResultCommandAckMessage;

/**
 * This class binds all {@link ReceivedMessage} and {@link SentMessage} messages
 * to their codes. Maps contain 2-character message codes as keys and the
 * class that represents the concrete message as value.
 * 
 */
public class Messages {
	
	/**
	 * Read-only after class load; a put call throws UnsupportedOperationException.
	 */
	public static Map<String, Class<? extends SentMessage>> SENT;
	public static Map<String, Class<? extends ReceivedMessage>> RECEIVED;

	static {
		HashMap<String, Class<? extends SentMessage>> sent = new HashMap<String, Class<? extends SentMessage>>();	  
		// In each pair the even code opens an exchange and the next odd code acknowledges it, e.g.
		// received 12 is answered by sent 13.
		HashMap<String, Class<? extends ReceivedMessage>> received = new HashMap<String, Class<? extends ReceivedMessage>>();

		// 2-character message codes
		
		received.put("12", AuthorizationResultMessage.class);
		sent.put("13", AuthorizationResultAckMessage.class);
		
		received.put("16", BreakRequestMessage.class);
		sent.put("17", BreakRequestAckMessage.class);
		
		received.put("22", DialogRequestMessage.class);
		sent.put("23", DialogRequestAckMessage.class);
		
		// Direction flips here: 24 goes out from the ECR and 25 is the acknowledgement it expects.
		sent.put("24", DialogResultMessage.class);
		received.put("25", DialogResultAckMessage.class);
		
		received.put("14", IndicationRequestMessage.class);
		sent.put("15", IndicationRequestAckMessage.class);
		
		sent.put("18", InitiateCommandMessage.class);
		received.put("19", InitiateCommandAckMessage.class);
		
		sent.put("10", InitiateTransactionMessage.class);
		received.put("11", InitiateTransactionAckMessage.class);
		
		sent.put("00", RegisterEcrMessage.class);
		received.put("01", RegisterEcrAckMessage.class);
		
		// Listed acknowledgement first, yet the rule holds: 02 comes in from the POS and 03
		// answers it.
		sent.put("03", RegisterPosAckMessage.class);
		received.put("02", RegisterPosMessage.class);
		
		received.put("20", ResultCommandMessage.class);
		sent.put("21", ResultCommandAckMessage.class);
		
		
		// Only these read-only views are kept; the writable local maps go out of scope, so no
		// writable reference to the bindings remains.
		SENT = Collections.unmodifiableMap(sent);
		RECEIVED = Collections.unmodifiableMap(received);
	}
}
