/*
 * Carries every text of one response in a single language, so a response table can be written one
 * row per language; Response's constructor reads each getter and files the values under the row's
 * language.
 */
package lv.welronor.ecremv.lib.base.responses;

import lv.welronor.ecremv.lib.base.UiLanguage;

/**
 * Class used to define internal messages
 */
class LocalizedStringsRow {
    private UiLanguage language;
    private String message;
    private String terminalDisplayLine1;
    private String terminalDisplayLine2;
    private String visualResponse;
    private String receiptBottomLine1;
    private String receiptBottomLine2;
    private String statusLine;

    public LocalizedStringsRow(UiLanguage language, String message, String terminalDisplayLine1, String terminalDisplayLine2, String statusLine, String visualResponse, String receiptBottomLine1, String receiptBottomLine2) {
        this.language = language;
        this.message = message;
        this.terminalDisplayLine1 = terminalDisplayLine1;
        this.terminalDisplayLine2 = terminalDisplayLine2;
        this.statusLine = statusLine;
        this.visualResponse = visualResponse;
        this.receiptBottomLine1 = receiptBottomLine1;
        this.receiptBottomLine2 = receiptBottomLine2;
    }

    public UiLanguage getLanguage() {
        return language;
    }

    public String getMessage() {
        return message;
    }

    public String getTerminalDisplayLine1() {
        return terminalDisplayLine1;
    }

    public String getTerminalDisplayLine2() {
        return terminalDisplayLine2;
    }

    public String getStatusLine() {
        return statusLine;
    }

    public String getVisualResponse() {
        return visualResponse;
    }

    public String getReceiptBottomLine1() {
        return receiptBottomLine1;
    }

    public String getReceiptBottomLine2() {
        return receiptBottomLine2;
    }
}
