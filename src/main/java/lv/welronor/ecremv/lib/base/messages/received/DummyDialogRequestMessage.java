/*
 * Builds a DialogRequestMessage directly from a template id and a display data string, filling the
 * parent's fields without any raw message to parse.
 */
package lv.welronor.ecremv.lib.base.messages.received;

import lv.welronor.ecremv.lib.base.messages.AbstractMessage.Id;
import lv.welronor.ecremv.lib.base.messages.received.helpers.dialog.DialogDisplayData;

public class DummyDialogRequestMessage extends DialogRequestMessage {

    public DummyDialogRequestMessage(Id id, String displayTemplateId, String displayDataString) {
        super(id);

        this.displayTemplateId = displayTemplateId;
        decodedDisplayData = new DialogDisplayData(displayDataString);
    }
}
