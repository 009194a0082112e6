/*
 * Wraps an EcrConnection behind plain int and String settings fields. The constructor creates one
 * with a status-mapping listener and registers it under this wrapper, and Start and Stop fetch it
 * back by the same key. Start copies the fields into the EcrConnection, starts or reconnects it,
 * then blocks until a listener callback moves the status off not-connected. Subclasses store the
 * status and handle logging through the abstract setStatus, getStatus and handleLoggerEvent, which
 * the listener calls.
 */
package lv.welronor.ecremv.lib.ecr3;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.UiLanguage;
import lv.welronor.ecremv.lib.base.events.ecrConnection.FailedEvent;
import lv.welronor.ecremv.lib.base.events.ecrConnection.LoggerEvent;

public abstract class ECR3Connection {

    // the type is qualified in expressions because the UiLanguage field hides it
    public static final String UI_LANGUAGE_LT = lv.welronor.ecremv.lib.base.UiLanguage.LT.getName();
    public static final String UI_LANGUAGE_LV = lv.welronor.ecremv.lib.base.UiLanguage.LV.getName();
    public static final String UI_LANGUAGE_EN = lv.welronor.ecremv.lib.base.UiLanguage.EN.getName();
    public static final String UI_LANGUAGE_ET = lv.welronor.ecremv.lib.base.UiLanguage.ET.getName();
    public static final String UI_LANGUAGE_RU = lv.welronor.ecremv.lib.base.UiLanguage.RU.getName();

    /**
     * Status codes are written only through setStatus, and Start keeps waiting while the value is
     * STATUS_NOT_CONNECTED.
     */
    public static final int STATUS_NOT_CONNECTED = 0;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_ERROR = 2;

    public static final int INDICATION_HIDDEN = 0;
    public static final int INDICATION_VISIBLE = 1;

    public static final int DIALOG_HANDLED_BY_APP = 0;
    public static final int DIALOG_VISIBLE = 1;

    public static final int RECEIPT_END_LINE_CRLF = 0;
    public static final int RECEIPT_END_LINE_LF = 1;

    public static final int LOG_LEVEL_INFO = 0;
    public static final int LOG_LEVEL_DETAILED = 1;

    public static final int CONNECTION_TYPE_DIRECT = 0;
    public static final int CONNECTION_TYPE_HEMS = 1;
    public static final int CONNECTION_TYPE_SMART = 2;

    static final int INCOMING_PORT_DEFAULT = 60009;

    /**
     * These package-private defaults seed the public timeout and sleep fields below, which Start
     * passes to the EcrConnection unchanged.
     */
    static final int KEEP_ALIVE_TIMEOUT_DEFAULT = 5000;
    static final int REQUEST_TIMEOUT_DEFAULT = 3000;
    static final int RESPONSE_TIMEOUT_BONUS_DEFAULT = 100000;
    static final int RESPONSE_TIMEOUT_DEFAULT = 7000;
    static final int AUTHORISATION_TIMEOUT_DEFAULT = 35000;
    static final int COMMAND_A0_SLEEP_DEFAULT = 50;
    static final int FALLBACK_SLEEP_DEFAULT = 50;
    static final int SETTLE_RESPONSE_TIMEOUT_DEFAULT = 15000;

    public Object Hems;

    //region Properties
    public int Status = STATUS_NOT_CONNECTED;

    /**
     * Compared against the UI_LANGUAGE_* names in getUiLanguage, so it must not be null, because
     * equals is called on it.
     */
    public String UiLanguage = UI_LANGUAGE_EN;

    public int IndicationVisible = INDICATION_VISIBLE;

    public int DialogVisible = DIALOG_VISIBLE;

    public static final int RECEIPT_LINE_LENGTH_MIN = 32;
    public int ReceiptLineLength = 40;

    public int ReceiptEndLine = RECEIPT_END_LINE_CRLF;

    public int LogLevel = LOG_LEVEL_INFO;

    public int ConnectionType = CONNECTION_TYPE_HEMS;

    public int IncomingPort = INCOMING_PORT_DEFAULT;

    public int KeepAliveTimeout = KEEP_ALIVE_TIMEOUT_DEFAULT;

    public int RequestTimeout = REQUEST_TIMEOUT_DEFAULT;

    public int ResponseTimeoutBonus = RESPONSE_TIMEOUT_BONUS_DEFAULT;

    public int ResponseTimeout = RESPONSE_TIMEOUT_DEFAULT;

    public int AuthorisationTimeout = AUTHORISATION_TIMEOUT_DEFAULT;

    public int CommandA0Sleep = COMMAND_A0_SLEEP_DEFAULT;

    public int FallbackSleep = FALLBACK_SLEEP_DEFAULT;

    public int SettleResponseTimeout = SETTLE_RESPONSE_TIMEOUT_DEFAULT;
    //endregion

    public ECR3Connection() {
        System.out.println(">> CREATING NEW ECR3 CONNECTION");
        // makeEventListener runs inside this constructor, before any subclass constructor body has
        // run; the listener it returns calls the abstract methods only later, when events arrive.
        EcrConnection ecrConnection = new EcrConnection(makeEventListener());
        // Registering under this wrapper lets Start, Stop and the exchange classes find this
        // EcrConnection again through getForWrapper.
        EcrConnection.registerForWrapper(this, ecrConnection);
    }

    public void Start() {
        final EcrConnection ecrConnection = EcrConnection.getForWrapper(this);

        // Any running session is stopped first, so the settings below are applied to a stopped
        // connection before it is started or reconnected.
        ecrConnection.stop();

        // Each int flag becomes true only when it equals its VISIBLE constant, so any other value
        // turns it off; likewise any ReceiptEndLine other than CRLF selects LF.
        ecrConnection
                .setUiLanguage(getUiLanguage())
                .setIndicationVisible(IndicationVisible == INDICATION_VISIBLE)
                .setDialogVisible(DialogVisible == DIALOG_VISIBLE)
                .setReceiptLineLength(ReceiptLineLength)
                .setReceiptEndLine(ReceiptEndLine == RECEIPT_END_LINE_CRLF ? EcrConnection.ReceiptEndLine.CRLF : EcrConnection.ReceiptEndLine.LF)
                .setLogLevel(EcrConnection.LogLevel.DETAILED)
                .setConnectionType(EcrConnection.ConnectionType.DIRECT)
                .setHems(null)
                .setIncomingPort(IncomingPort)
                .setKeepAliveTimeout(KeepAliveTimeout)
                .setRequestTimeout(RequestTimeout)
                .setResponseTimeout(ResponseTimeout)
                .setResponseTimeoutBonus(ResponseTimeoutBonus)
                .setAuthorisationTimeout(AuthorisationTimeout)
                .setCommandA0Sleep(CommandA0Sleep)
                .setFallbackSleep(FallbackSleep)
                .setSettleResponseTimeout(SettleResponseTimeout);

        try {
            // A CONNECTED or ERROR status is reset to not-connected before reconnecting; otherwise
            // the wait loop below would see the old value and return at once.
            if (getStatus() != STATUS_NOT_CONNECTED) {
                setStatus(STATUS_NOT_CONNECTED);
                ecrConnection.reconnectToPos();
            } else {
                ecrConnection.start();
            }

            // wait until the listener reports connected or error
            while (getStatus() == STATUS_NOT_CONNECTED) {
                // This thread only sleeps, so another thread must change the status through the
                // listener, and getStatus implementations must make that write visible, for
                // example with a volatile field. onPosRegistered, onPong and onFailure end the
                // wait, while onPongTimeout and onStopped keep it going.
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            // An interrupted wait is reported as STATUS_ERROR together with a FailedEvent that
            // carries the exception.
            setStatus(STATUS_ERROR);
            ecrConnection.fireEvent(new FailedEvent(ecrConnection, "Could not start", e));
        }
    }

    public void Stop() {
        EcrConnection ecrConnection = EcrConnection.getForWrapper(this);

        // A null lookup result is skipped, and the status still becomes not-connected.
        if (ecrConnection != null) {
            ecrConnection.stop();
        }

        setStatus(STATUS_NOT_CONNECTED);
    }

    /**
     * Maps the callbacks onto status codes: registration and pong mean connected, failure means
     * error, and pong timeout and stop mean not connected; log output goes to handleLoggerEvent.
     * An override must keep setting the status, or Start never returns.
     */
    protected EcrConnection.EventListener makeEventListener() {
        return new EcrConnection.EventListener() {

            @Override
            public void onPosRegistered() {
                setStatus(STATUS_CONNECTED);
            }

            @Override
            public void onFailure(String message, String messageCode) {
                setStatus(STATUS_ERROR);
            }

            @Override
            public void onPong() {
                setStatus(STATUS_CONNECTED);
            }

            @Override
            public void onPongTimeout() {
                setStatus(STATUS_NOT_CONNECTED);
            }

            @Override
            public void log(LoggerEvent loggerEvent) {
                handleLoggerEvent(loggerEvent);
            }

            @Override
            public void onStopped() {
                setStatus(STATUS_NOT_CONNECTED);
            }
        };
    }

    UiLanguage getUiLanguage() {
        // Any name other than the ET, LV and LT constants, including UI_LANGUAGE_RU, yields EN.
        UiLanguage useLanguage = lv.welronor.ecremv.lib.base.UiLanguage.EN;
        if (UiLanguage.equals(UI_LANGUAGE_ET)) {
            useLanguage = lv.welronor.ecremv.lib.base.UiLanguage.ET;
        } else if (UiLanguage.equals(UI_LANGUAGE_LV)) {
            useLanguage = lv.welronor.ecremv.lib.base.UiLanguage.LV;
        } else if (UiLanguage.equals(UI_LANGUAGE_LT)) {
            useLanguage = lv.welronor.ecremv.lib.base.UiLanguage.LT;
        }
        return useLanguage;
    }

    public int getDialogVisible() {
        return DialogVisible;
    }

    public int getIndicationVisible() {
        return IndicationVisible;
    }

    /**
     * Subclasses own the status value; listener callbacks write it and the polling loop in Start
     * reads it.
     */
    protected abstract void setStatus(int status);

    protected abstract int getStatus();

    /**
     * Receives each LoggerEvent that the EcrConnection passes to the listener's log callback.
     */
    protected abstract void handleLoggerEvent(final LoggerEvent loggerEvent);
}
