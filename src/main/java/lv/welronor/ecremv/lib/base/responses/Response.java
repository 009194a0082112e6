/*
 * Base for responses shown to the user, made of an rc, an ECR error code and seven localized
 * texts. The constructor spreads per-language rows into those texts, and the static lookup methods
 * pick a ready response from the break, two-digit or three-digit tables. Some subclasses replace
 * the protected message field after calling the constructor.
 */
package lv.welronor.ecremv.lib.base.responses;

import lv.welronor.ecremv.lib.base.UiLanguage;
import lv.welronor.ecremv.lib.base.messages.received.AuthorizationResultMessage;
import lv.welronor.ecremv.lib.base.messages.received.BreakRequestMessage;

/**
 * Contains a table of message ids and localized messages
 */

public abstract class Response {
    /**
     * Protected so subclasses can replace it with a LocalizedString that carries its own default.
     */
    protected LocalizedString message = new LocalizedString();
    private LocalizedString terminalDisplayLine1 = new LocalizedString();
    private LocalizedString terminalDisplayLine2 = new LocalizedString();
    private LocalizedString statusLine = new LocalizedString();
    private LocalizedString visualResponse = new LocalizedString();
    private LocalizedString receiptBottomLine1 = new LocalizedString();
    private LocalizedString receiptBottomLine2 = new LocalizedString();
    protected String rc;
    protected String ecrErrorCode;

    /**
     * Rows must be non-null; a later row for the same language overwrites an earlier one, and a
     * null array leaves every text without entries.
     */
    Response(String rc, String ecrErrorCode, LocalizedStringsRow... localizedStringsRows) {
        this.rc = rc;
        this.ecrErrorCode = ecrErrorCode;

        if (localizedStringsRows != null) {
            for (LocalizedStringsRow row : localizedStringsRows) {
                UiLanguage language = row.getLanguage();

                this.message.addMessage(language, row.getMessage());
                this.terminalDisplayLine1.addMessage(language, row.getTerminalDisplayLine1());
                this.terminalDisplayLine2.addMessage(language, row.getTerminalDisplayLine2());
                this.statusLine.addMessage(language, row.getStatusLine());
                this.visualResponse.addMessage(language, row.getVisualResponse());
                this.receiptBottomLine1.addMessage(language, row.getReceiptBottomLine1());
                this.receiptBottomLine2.addMessage(language, row.getReceiptBottomLine2());
            }
        }
    }

    /**
     * Tries the text id as a key, then the text message itself, so a request carrying a known code
     * in either field gets the shared table entry; otherwise a new BreakResponse uses the text
     * message as the default for every language.
     */
    public static Response getForMessage(BreakRequestMessage message) {
        Response response;

        String key = message.getTextId();
        if (BreakResponse.map.containsKey(key)) {
            response = BreakResponse.map.get(key);
        } else {
            String textMessage = message.getTextMessage();
            if (BreakResponse.map.containsKey(textMessage)) {
                response = BreakResponse.map.get(textMessage);
            } else {
                response = new BreakResponse(key, new LocalizedString(textMessage));
            }
        }

        return response;
    }

    /**
     * The code's length picks the table: two characters for TwoDigitResponse, three for
     * ThreeDigitResponse. Any other length or an unknown code returns null, so callers must check
     * the result; the code itself must not be null.
     */
    public static Response getForAuthorizationResultResponseCode(String responseCode){
        Response response;

        if (responseCode.length() == 2 && TwoDigitResponse.map.containsKey(responseCode)) {
            response = TwoDigitResponse.map.get(responseCode);
        } else if (responseCode.length() == 3 && ThreeDigitResponse.map.containsKey(responseCode)) {
            response = ThreeDigitResponse.map.get(responseCode);
        } else {
            response = null;
        }

        return response;
    }

    /**
     * Delegates with the message's response code, so a null result means no table knows that code.
     */
    public static Response getForMessage(AuthorizationResultMessage authorizationResultMessage) {
        return Response.getForAuthorizationResultResponseCode(authorizationResultMessage.getResponseCode());
    }

    public String getRc() {
        return rc;
    }

    public String getEcrErrorCode() {
        return ecrErrorCode;
    }

    public LocalizedString getMessage() {
        return message;
    }

    public LocalizedString getTerminalDisplayLine1() {
        return terminalDisplayLine1;
    }

    public LocalizedString getTerminalDisplayLine2() {
        return terminalDisplayLine2;
    }

    public LocalizedString getStatusLine() {
        return statusLine;
    }

    public LocalizedString getVisualResponse() {
        return visualResponse;
    }

    public LocalizedString getReceiptBottomLine1() {
        return receiptBottomLine1;
    }

    public LocalizedString getReceiptBottomLine2() {
        return receiptBottomLine2;
    }
}
