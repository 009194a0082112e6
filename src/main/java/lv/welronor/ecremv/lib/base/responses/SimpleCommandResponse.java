/*
 * Reports whether a command succeeded as error code P000 or P001, with an empty rc and an optional
 * message.
 */
package lv.welronor.ecremv.lib.base.responses;

public class SimpleCommandResponse extends Response {
    public SimpleCommandResponse(boolean success) {
        super("", success ? "P000" : "P001");
    }

    public SimpleCommandResponse(boolean success, LocalizedString message) {
        this(success);

        this.message = message;
    }
}
