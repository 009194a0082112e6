/*
 * Holds one lazily created server connection shared by all senders. getClickTaxiConnection creates
 * it on first use under synchronization, disconnect closes and drops it, and sessionExpired drops
 * it without closing; either way the next call builds a fresh one.
 */
package lorbetro.clicktaxi;

public class ClickTaxiSender {

    private static ClickTaxiSender thisPointer;
    private static ClickTaxiServerConnection clickTaxiConnection;

    /**
     * Lazy creation without synchronization; the class has no instance fields, so the instance
     * carries no state.
     */
    public static ClickTaxiSender getInstance() {
        if (thisPointer == null) {
            thisPointer = new ClickTaxiSender();
        }
        return thisPointer;
    }

    public static synchronized ClickTaxiServerConnection getClickTaxiConnection() {
        if (clickTaxiConnection == null) {
            clickTaxiConnection = new ClickTaxiServerConnection();
        }
        return clickTaxiConnection;
    }

    public static void sessionExpired() {
        clickTaxiConnection = null;
    }

    public static void disconnect() {
        if ( clickTaxiConnection != null )
            clickTaxiConnection.disconnectFromServer();
        clickTaxiConnection = null;
    }

}
