/*
 * Turns an indication's text code and message into display text for a chosen UI language by
 * looking them up in IndicationCodes. It can be built from a received indication request or from
 * the two raw strings, and getTextMessage reads the stored pair on each call.
 */
package lv.welronor.ecremv.lib.base.messages.received.helpers.indication;

import lv.welronor.ecremv.lib.base.IndicationCodes;
import lv.welronor.ecremv.lib.base.UiLanguage;
import lv.welronor.ecremv.lib.base.messages.received.IndicationRequestMessage;

public class IndicationHelper {

    private String textId;
    private String textMessage;

    public IndicationHelper(IndicationRequestMessage message) {
        this.textId = message.getTextId();
        this.textMessage = message.getTextMessage();
    }

    public IndicationHelper(String textId, String textMessage) {
        this.textId = textId;
        this.textMessage = textMessage;
    }

    public String getTextMessage(UiLanguage language) {
        // textId must be non-null because equals is called on it; for a message "X" the lookup key
        // becomes "006+X".
        if (textId.equals("006")) {
            // Code 006 is looked up together with its text; the raw text is used when no translation exists
            String indicationVariant = IndicationCodes.getMessageForCodeAndLanguage(textId + "+" + textMessage, language);
            if (indicationVariant != null) {
                return indicationVariant;
            } else {
                return textMessage;
            }
        } else {
            return IndicationCodes.getMessageForCodeAndLanguage(textId, language);
        }
    }
}
