package lv.welronor.ecremv.lib.base.responses;

/**
 * Response implementation with all empty strings
 */
public class EmptyResponse extends Response {
    /**
     * No rc and no error code; all localized fields fall back to their empty placeholder.
     */
    public EmptyResponse() {
        super("", "");
    }
}
