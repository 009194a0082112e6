/*
 * Callback the parser uses to deliver addressee lists and received messages, flagging whether
 * messages came from the archive.
 */
package belmeria.megachat.interfaces;

import java.util.ArrayList;

import belmeria.megachat.network.commands.ReceivedMessage;

public interface ChatInterface {
    void addresseesUpdated(ArrayList<String> addressesOperators, ArrayList<String> addressesCars);

    void messagesReceived(ArrayList<ReceivedMessage> messages, boolean fromArchive);
}
