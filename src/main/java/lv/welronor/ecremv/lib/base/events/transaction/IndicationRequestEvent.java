/*
 * Transaction event for an indication, exposing an id and a text. It is built either from an
 * IndicationRequestMessage, whose text id and text message are copied at construction, or directly
 * from the given strings.
 */
package lv.welronor.ecremv.lib.base.events.transaction;

import lv.welronor.ecremv.lib.base.messages.received.IndicationRequestMessage;
import lv.welronor.ecremv.lib.base.transactions.AbstractTransaction;

public class IndicationRequestEvent extends ReceivedMessageEvent<IndicationRequestMessage> {

    private String indicationId;
    private String indicationText;

    public IndicationRequestEvent(AbstractTransaction source, IndicationRequestMessage message) {
        super(source, message);
        indicationId = message.getTextId();
        indicationText = message.getTextMessage();
    }

    public IndicationRequestEvent(AbstractTransaction source, String indicationId, String indicationText) {
        // No message is attached on this path, so getReceivedMessage returns null and only the id
        // and text getters carry data.
        super(source);
        this.indicationId = indicationId;
        this.indicationText = indicationText;
    }

    public String getIndicationId() {
        return indicationId;
    }

    public String getIndicationText() {
        return indicationText;
    }
}
