/*
 * Decodes incoming chat frames and dispatches them by command number. It also keeps the keys of
 * messages received in pongs until the next ping acknowledges them. Data flows from
 * ChatServerConnection into parseData, then through the JSON shell to a per-command handler.
 * Handlers update MegaChatConfig, trigger follow-up commands through ChatCommandMaker and notify
 * the registered ChatInterface. All state is static and shared, and every notification is skipped
 * while no listener is set.
 */
package belmeria.megachat.network;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

import lorbetro.log.Log;

import belmeria.megachat.config.MegaChatConfig;
import belmeria.megachat.interfaces.ChatInterface;
import belmeria.megachat.network.commands.ChatMessage;
import belmeria.megachat.network.commands.ChatMessageShell;
import belmeria.megachat.network.commands.ChatPing;
import belmeria.megachat.network.commands.ChatPong;
import belmeria.megachat.network.commands.GetAddressees;
import belmeria.megachat.network.commands.GetAddresseesResponse;
import belmeria.megachat.network.commands.GetArchiveMessagesResponse;
import belmeria.megachat.network.commands.GetArchivedMessages;
import belmeria.megachat.network.commands.ReceivedMessage;

public class ChatParser {
    private static final String TAG = "ChatParser";
    /**
     * Optional listener; while null, messages and addressees are still parsed and acted on but not
     * delivered.
     */
    private static ChatInterface chatInterface;
    /**
     * Keys from pong messages awaiting acknowledgement; filled by parsePong and emptied by
     * getReceivedMessages.
     */
    private static ArrayList<Long> receivedMessages = new ArrayList<>();

    //**************** LISTENERS ********************
    public static void setChatInterface(ChatInterface chatInterface) {
        ChatParser.chatInterface = chatInterface;
    }

    public static void removeChatInterface() {
        chatInterface = null;
    }

    /**
     * **************** parse incoming command
     */
    public static void parseData(final byte[] data) {
        try {
            final String strCmd = new String(data, "UTF8");
            parseCommand(strCmd);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Cannot parse command", e);
        }
    }

    public static void parseCommand(final String strCmd) {
        Log.d(TAG, "CMD: " + strCmd);
        // An empty frame, such as a zero-length body, is logged and dropped before JSON parsing.
        if (strCmd.equals("")) {
            Log.e(TAG, "Cmd is empty");
            return;
        }
        try {
            parseTextCommand(strCmd);
        } catch (JSONException e) {
            Log.e(TAG, "Cannot parse command", e);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Cannot parse command", e);
        }

    }

    private static void parseTextCommand(String strCmd)
            throws JSONException, JsonSyntaxException {
        Log.i(TAG, "Parsing text command");

        Gson gson = new Gson();
        ChatMessageShell msgShell = gson.fromJson(strCmd, ChatMessageShell.class);
        // The inner MESSAGE is parsed twice: first as a ChatMessage only to read CMD, then again
        // as the concrete response type chosen by the switch.
        ChatMessage cmd = gson.fromJson(msgShell.MESSAGE, ChatMessage.class);
        if (cmd == null) {
            Log.e(TAG, "Filter out NULL message!");
            return;
        }
        switch (cmd.CMD) {
            case 3:
                parseAddressees(gson.fromJson(msgShell.MESSAGE, GetAddresseesResponse.class));
                break;
            case 2:
                parsePong(gson.fromJson(msgShell.MESSAGE, ChatPong.class));
                break;
            case 4:
                parseArchive(gson.fromJson(msgShell.MESSAGE, GetArchiveMessagesResponse.class));
                break;
            default:
                Log.e(TAG, cmd.CMD + " - unknown command");
        }
    }

    private static void parsePong(ChatPong pongMessage) {
        Log.d(TAG, "Pong command detected");
        Log.d(TAG, pongMessage.toString());

        // Keys from this pong join any still pending; the ping below drains them all at once.
        for (ReceivedMessage subMsg : pongMessage.MSGS)
            receivedMessages.add(subMsg.KEY);

        // An immediate ping carries the keys back as acknowledgement, without waiting for the
        // periodic ping loop.
        if (receivedMessages.size() > 0) {
            Log.d(TAG, "Ping with received messages keys");
            ChatPing ping = new ChatPing();
            ping.FROM_OPERATOR = false;
            ping.SENDER = MegaChatConfig.login;
            ChatCommandMaker.PING(ping);
        }
        if (pongMessage.MSGS.size() > 0) {
            Log.d(TAG, String.format(Locale.getDefault(), "%d messages received",
                                     pongMessage.MSGS.size()));
            if (chatInterface != null)
                chatInterface.messagesReceived(pongMessage.MSGS, false);
        }
        // A changed address-book version triggers one addressee request. VER_ADR is stored right
        // away, so later pongs with the same version do not repeat it; e.g. stored 0 and pong 5
        // sends a request, then 5 equals 5.
        if (MegaChatConfig.addrVersion != pongMessage.VER_ADR) {
            ChatCommandMaker.SEND_CMD(new GetAddressees());
            MegaChatConfig.addrVersion = pongMessage.VER_ADR;
        }
    }

    private static void parseAddressees(GetAddresseesResponse addresseesMessage) {
        Log.d(TAG, "Addressees command detected");
        Log.d(TAG, addresseesMessage.toString());
        if (chatInterface != null)
            chatInterface.addresseesUpdated(addresseesMessage.OPERATORS, addresseesMessage.CARS);
    }

    private static void parseArchive(GetArchiveMessagesResponse archiveMessage) {
        Log.d(TAG, "Archive received");
        // Set before the message check, so even an empty or missing archive stops getArchive from
        // requesting it again.
        MegaChatConfig.archiveReceived = true;
        if (archiveMessage.MSGS != null && archiveMessage.MSGS.size() > 0) {
            Log.d(TAG, String.format(Locale.getDefault(), "%d messages in archive",
                                     archiveMessage.MSGS.size()));
            if (chatInterface != null)
                chatInterface.messagesReceived(archiveMessage.MSGS, true);
        }
    }

    /**
     * **************** Communication with ChatCommandMaker
     */
    public static ArrayList<Long> getReceivedMessages() {
        // Returns a copy and clears the source, so a key is handed out once; null rather than an
        // empty list lets Gson omit MSG_RECEIVED, since Gson skips null fields by default.
        if (receivedMessages.size() > 0) {
            ArrayList<Long> result = new ArrayList<>(receivedMessages);
            receivedMessages.clear();
            return result;
        } else
            return null;
    }

    /**
     * Builds a local copy of a just-sent message, stamped with the current local time, so the
     * listener shows it as a received non-archive message; expects ping.MSG non-null, which PING
     * checks before calling.
     */
    public static void pingFeedback(ChatPing ping) {
        ReceivedMessage message = new ReceivedMessage();
        message.DATE = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                                             Locale.getDefault())).format(new Date());
        message.SENDER = ping.SENDER;
        message.FROM_OPERATOR = ping.FROM_OPERATOR;
        message.RECEIVER = ping.MSG.RECEIVER;
        message.TO_OPERATOR = ping.MSG.TO_OPERATOR;
        message.TEXT = ping.MSG.TEXT;
        message.TYPE = ping.MSG.TYPE;
        if (chatInterface != null) {
            ArrayList<ReceivedMessage> msg = new ArrayList<>(
                    Arrays.asList(message));
            chatInterface.messagesReceived(msg, false);
        }
    }

    /**
     * Sends an archive request and returns true while no archive has arrived. The ping loop skips
     * that cycle's ping on true, so requests repeat each cycle until parseArchive sets the flag.
     */
    public static boolean getArchive() {
        if (!MegaChatConfig.archiveReceived) {
            GetArchivedMessages archive = new GetArchivedMessages();
            archive.FROM_OPERATOR = false;
            archive.SENDER = MegaChatConfig.login;
            ChatCommandMaker.SEND_CMD(archive);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Listeners
     */
    public static void socketTimeout()
    {
    }

    /**
     * Called by ChatServerConnection on connect or send failure, as socketTimeout is on read
     * failure; both bodies are empty, so the parser takes no action.
     */
    public static void connectionProblem()
    {
    }
}
