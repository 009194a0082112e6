/*
 * Declares private fields for message keys, an archive flag and a version, with no methods.
 */
package belmeria.megachat.network;

import java.util.ArrayList;

public class MessageStorage
{
    private final String TAG = MessageStorage.class.getSimpleName();

    private ArrayList<Long> receivedMessages;
    private boolean archiveReceived;
    private int _version;
}
