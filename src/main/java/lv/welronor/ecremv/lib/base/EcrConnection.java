/*
 * Runs the electronic cash register (ECR) side of a link to a point-of-sale (POS) terminal.
 * start() runs run() on a new thread. run() opens a PosConnection on the incoming port, waits for
 * the POS, retries a register transaction until it succeeds, then starts a keep-alive
 * RegisterRunnable. Status moves NEW → WAITING → CONNECTED → REGISTERED, or ends at FAILED or
 * CLOSED. grabTransactionInProgress lets one transaction run at a time, and only while REGISTERED.
 * Events and log messages pass through one EventSenderRunnable created in the constructor, and
 * handleSentEvent turns delivered events into listener callbacks. The transaction factories bind
 * new transactions to this connection, where they can read its timeouts and receipt settings.
 */
package lv.welronor.ecremv.lib.base;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import lv.welronor.ecremv.lib.base.events.EventSenderRunnable;
import lv.welronor.ecremv.lib.base.events.ecrConnection.EcrConnectionEvent;
import lv.welronor.ecremv.lib.base.events.ecrConnection.FailedEvent;
import lv.welronor.ecremv.lib.base.events.ecrConnection.LoggerEvent;
import lv.welronor.ecremv.lib.base.events.ecrConnection.PongEvent;
import lv.welronor.ecremv.lib.base.events.ecrConnection.PongTimeoutEvent;
import lv.welronor.ecremv.lib.base.events.ecrConnection.PosConnectedEvent;
import lv.welronor.ecremv.lib.base.events.ecrConnection.PosRegisteredEvent;
import lv.welronor.ecremv.lib.base.events.ecrConnection.StoppedEvent;
import lv.welronor.ecremv.lib.base.events.ecrConnection.WaitingForPosConnectionEvent;
import lv.welronor.ecremv.lib.base.exceptions.connection.PosConnectionException;
import lv.welronor.ecremv.lib.base.exceptions.flow.RequestTimeoutException;
import lv.welronor.ecremv.lib.base.exceptions.flow.ResponseTimeoutException;
import lv.welronor.ecremv.lib.base.exceptions.message.BadReceivedMessageException;
import lv.welronor.ecremv.lib.base.exceptions.message.BadSentMessageException;
import lv.welronor.ecremv.lib.base.transactions.AbstractTransaction;
import lv.welronor.ecremv.lib.base.transactions.AuthorizationTransaction;
import lv.welronor.ecremv.lib.base.transactions.BalanceInquiryTransaction;
import lv.welronor.ecremv.lib.base.transactions.CancellationTransaction;
import lv.welronor.ecremv.lib.base.transactions.CardVerifyTransaction;
import lv.welronor.ecremv.lib.base.transactions.CashTransaction;
import lv.welronor.ecremv.lib.base.transactions.CompletionTransaction;
import lv.welronor.ecremv.lib.base.transactions.CorrectionTransaction;
import lv.welronor.ecremv.lib.base.transactions.CreditTransaction;
import lv.welronor.ecremv.lib.base.transactions.FunctionTransaction;
import lv.welronor.ecremv.lib.base.transactions.InitializationTransaction;
import lv.welronor.ecremv.lib.base.transactions.InvalidateTransaction;
import lv.welronor.ecremv.lib.base.transactions.PurchaseTransaction;
import lv.welronor.ecremv.lib.base.transactions.RefundTransaction;
import lv.welronor.ecremv.lib.base.transactions.RegisterRunnable;
import lv.welronor.ecremv.lib.base.transactions.RegisterTransaction;
import lv.welronor.ecremv.lib.base.transactions.RetrieveJournalRecordTransaction;
import lv.welronor.ecremv.lib.base.transactions.SettlementTransaction;
import lv.welronor.ecremv.lib.base.transactions.VoidAuthorizationTransaction;
import lv.welronor.ecremv.lib.base.transactions.VoidTransaction;
import lv.welronor.ecremv.lib.ecr3.ECR3Connection;

public class EcrConnection implements Runnable {

	/**
	 * Level carried inside each LoggerEvent; log(String) always uses INFO, and neither log method
	 * checks the configured logLevel.
	 */
	public static enum LogLevel {
		INFO, DETAILED, DEBUG
	};

	/**
	 * Set by run(), reconnectToPos(), stop() and setStatus(); only REGISTERED lets
	 * grabTransactionInProgress succeed.
	 */
	public static enum ConnectionStatus {
		NEW, WAITING, CONNECTED, REGISTERED, FAILED, CLOSED;
	}

	public enum ConnectionType {
		DIRECT, HEMS, SMART;
	}

	/**
	 * Line terminator exposed through getReceiptEndLine; CRLF is the two-character "\r\n", LF the
	 * single "\n".
	 */
	public static enum ReceiptEndLine {
		CRLF("\r\n"),
		LF("\n");
		private String endLine;
		ReceiptEndLine(String endLine){
			this.endLine = endLine;
		}
		public String getEndLine() {
			return endLine;
		}
	}

	/**
	 * One sender per instance; fireEvent and both log methods hand their events to it rather than
	 * calling the listener themselves.
	 */
	private EventSenderRunnable eventSenderRunnable;

	private ConnectionType connectionType = ConnectionType.DIRECT;
	/**
	 * Stored and returned as a plain Object; nothing in this class reads it.
	 */
	private Object Hems;
	/**
	 * The port is read only when run() first creates the PosConnection, so changing it after that
	 * first run has no effect on the existing connection.
	 */
	private int incomingPort = 60009;
	/**
	 * Read only when the keep-alive RegisterRunnable is created after the first successful
	 * registration; later changes do not reach that runnable.
	 */
	private int keepAliveTimeout = 5000;
	/**
	 * Returned to callers through getters only; nothing in this class applies these values.
	 */
	private int requestTimeout = 3000;
	private int responseTimeoutBonus = 100000;
	private int responseTimeout = 7000;
	private int authorisationTimeout = 35000;
	/**
	 * Left unset until the matching setters are called, so getters return null, 0 or false by
	 * default.
	 */
	private LogLevel logLevel;
	private ReceiptEndLine receiptEndLine;
	private int receiptLineLength;
	private boolean dialogVisible;
	private boolean indicationVisible;
	private UiLanguage uiLanguage;

	private PosConnection posConnection;
	/**
	 * Null until the first registration succeeds; reconnectToPos uses a non-null value to put
	 * status back to REGISTERED.
	 */
	private String registeredEcrNumber;
	/**
	 * The null check in run() keeps a repeated run() from starting a second keep-alive thread.
	 */
	private RegisterRunnable registerRunnable;
	/**
	 * Claimed through grabTransactionInProgress and released through
	 * setTransactionInProgress(false).
	 */
	private boolean transactionInProgress = false;
	private ConnectionStatus status = ConnectionStatus.NEW;


	private String lastEcrReceiptNumber;

	/**
	 * Static registry shared by all instances and keyed by wrapper object; registering the same
	 * wrapper again replaces its earlier connection.
	 */
	private static Map<ECR3Connection, EcrConnection> wrappers = new HashMap<ECR3Connection, EcrConnection>();

	private EventListener eventListener;

	public static interface EventListener extends java.util.EventListener { // EventListener interface name collides with java.util.EventListener
		public void onPosRegistered();
		public void onPong();
		public void onPongTimeout();
		public void onFailure(String message, String exceptionMessage);
		public void onStopped();
		public void log(LoggerEvent event);
	}

	/**
	 * Starts the event sender thread at once, so every instance owns a running sender even if
	 * start() is never called.
	 */
	public EcrConnection(EventListener eventListener) {
		System.out.println(">> CREATING NEW ECR CONNECTION");
		this.eventListener = eventListener;

		eventSenderRunnable = new EventSenderRunnable();
		new Thread(eventSenderRunnable).start();
	}

	private int commandA0Sleep = 50;

	private int fallbackSleep = 50;
	private int settleResponseTimeout = 15000;
	private String lastErrorCode = "";
	public void setLastErrorCode(String lastErrorCode) {
		this.lastErrorCode = lastErrorCode;
	}

	public static void registerForWrapper(ECR3Connection wrapper, EcrConnection connection) {
		wrappers.put(wrapper, connection);
	}

	/**
	 * Returns null for an unknown wrapper.
	 */
	public static EcrConnection getForWrapper(ECR3Connection wrapper) {
		return wrappers.containsKey(wrapper) ? wrappers.get(wrapper) : null;
	}

	public EcrConnection setConnectionType(ConnectionType connectionType) {
		this.connectionType = connectionType;
		return this;
	}

	public void setLastEcrReceiptNumber(String lastEcrReceiptNumber) {
		this.lastEcrReceiptNumber = lastEcrReceiptNumber;
	}

	public String getLastEcrReceiptNumber() {
		return lastEcrReceiptNumber;
	}

	@Override
	public void run() {
		try {
			// An existing PosConnection is reused on later runs, so incomingPort only matters on
			// the first one.
			if (posConnection == null) {
				posConnection = new PosConnection(this, this.incomingPort);
			}

			// Status and WaitingForPosConnectionEvent are set before establishConnectionWithPos,
			// whose PosConnectionException drops to the outer catch.
			this.status = ConnectionStatus.WAITING;
			fireEvent(new WaitingForPosConnectionEvent(this));

			log("Will establish connection with POS ...");
			posConnection.establishConnectionWithPos();
			this.status = ConnectionStatus.CONNECTED;
			fireEvent(new PosConnectedEvent(this));

			// The same RegisterTransaction object is executed again on every retry.
			RegisterTransaction registerTransaction = new RegisterTransaction(this);
			// reconnectToPos handles its own PosConnectionException, so a failed reconnect leads
			// to another register attempt instead of leaving the loop. The loop ends on success or
			// on an exception outside the four caught types.
			while (true) {
				try {
					registerTransaction.execute();
					fireEvent(new PosRegisteredEvent(this, registerTransaction.getRegisterPosMessage()));
					this.status = ConnectionStatus.REGISTERED;
					break;
				} catch (BadReceivedMessageException | RequestTimeoutException | ResponseTimeoutException | BadSentMessageException e) {
					reconnectToPos();
				}
			}
			// The ECR number is read from the register message, which execute() filled on the
			// successful attempt.
			this.registeredEcrNumber = registerTransaction.getRegisterPosMessage().getEcrNumber();
			log(LogLevel.INFO, "Registered ECR number: " + registeredEcrNumber);

			if (registerRunnable == null) {
				// The keep-alive uses its own RegisterTransaction, separate from the one used for
				// the initial registration.
				registerRunnable = new RegisterRunnable(new RegisterTransaction(this), keepAliveTimeout);
				new Thread(registerRunnable).start();
			}

		} catch (PosConnectionException e) {
			// stop() sets CLOSED before closing sockets, so a failure caused by stopping is
			// reported as StoppedEvent rather than FailedEvent.
			if (this.status == ConnectionStatus.CLOSED) {
				fireEvent(new StoppedEvent(this));
			} else {
				this.status = ConnectionStatus.FAILED;
				fireEvent(new FailedEvent(this, "Failed to start", e));
			}
		}
	}

	/**
	 * Called from run()'s retry loop. If reconnecting succeeds, status becomes CONNECTED, or
	 * REGISTERED once an ECR number is known.
	 */
	public void reconnectToPos() {
		log("Reconnecting to POS ...");
		try {
			posConnection.reestablishConnectionWithPos();
			this.status = ConnectionStatus.CONNECTED;

			// Should already be REGISTERED!
			if (registeredEcrNumber != null) {
				this.status = ConnectionStatus.REGISTERED;
			}
			fireEvent(new PosConnectedEvent(this));
		} catch (PosConnectionException e1) {
			log("Failed to connect to POS, " + e1.getMessage());
			// Outside CLOSED, a failed reconnect only logs and leaves status as it was.
			if (this.status == ConnectionStatus.CLOSED) {
				fireEvent(new StoppedEvent(this));
			}
		}
	}

	/**
	 * Returns at once; progress and failure arrive later as events on the listener.
	 */
	public void start() {
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Each factory returns a new transaction bound to this connection and the given listener; none
	 * of them checks status or transactionInProgress.
	 */
	public PurchaseTransaction getNewPurchaseTransaction(AbstractTransaction.EventListener eventListener) {
		return new PurchaseTransaction(this, eventListener);
	}

	public VoidTransaction getNewVoidTransaction(AbstractTransaction.EventListener eventListener) {
		return new VoidTransaction(this, eventListener);
	}

	public InvalidateTransaction getNewInvalidateTransaction(AbstractTransaction.EventListener eventListener) {
		return new InvalidateTransaction(this, eventListener);
	}

	public CancellationTransaction getNewCancellationTransaction(AbstractTransaction.EventListener eventListener) {
		return new CancellationTransaction(this, eventListener);
	}

	public CorrectionTransaction getNewCorrectionTransaction(AbstractTransaction.EventListener eventListener) {
		return new CorrectionTransaction(this, eventListener);
	}

	public RefundTransaction getNewRefundTransaction(AbstractTransaction.EventListener eventListener) {
		return new RefundTransaction(this, eventListener);
	}

	public SettlementTransaction getNewSettlementTransaction(AbstractTransaction.EventListener eventListener) {
		return new SettlementTransaction(this, eventListener);
	}

	public FunctionTransaction getNewFunctionTransaction(AbstractTransaction.EventListener eventListener) {
		return new FunctionTransaction(this, eventListener);
	}

	public InitializationTransaction getNewInitializationTransaction(AbstractTransaction.EventListener eventListener) {
		return new InitializationTransaction(this, eventListener);
	}

	public BalanceInquiryTransaction getNewBalanceInquiryTransaction(AbstractTransaction.EventListener eventListener) {
		return new BalanceInquiryTransaction(this, eventListener);
	}

	public AuthorizationTransaction getNewAuthorizationTransaction(AbstractTransaction.EventListener eventListener) {
		return new AuthorizationTransaction(this, eventListener);
	}

	public CompletionTransaction getNewCompletionTransaction(AbstractTransaction.EventListener eventListener) {
		return new CompletionTransaction(this, eventListener);
	}

	public CashTransaction getNewCashTransaction(AbstractTransaction.EventListener eventListener) {
		return new CashTransaction(this, eventListener);
	}

	public CreditTransaction getNewCreditTransaction(AbstractTransaction.EventListener eventListener) {
		return new CreditTransaction(this, eventListener);
	}

	public VoidAuthorizationTransaction getNewVoidAuthorizationTransaction(AbstractTransaction.EventListener eventListener) {
		return new VoidAuthorizationTransaction(this, eventListener);
	}

	public CardVerifyTransaction getNewCardVerifyTransaction(AbstractTransaction.EventListener eventListener) {
		return new CardVerifyTransaction(this, eventListener);
	}

	public RetrieveJournalRecordTransaction getNewRetrieveJournalRecordTransaction(AbstractTransaction.EventListener eventListener) {
		return new RetrieveJournalRecordTransaction(this, eventListener);
	}

	/**
	 * Logs, then delegates to stop().
	 */
	public void shutdown() throws PosConnectionException {
		log(LogLevel.INFO, "ECREMV library shutting down!");
		stop();
	}

	/**
	 * Status becomes CLOSED before closing. If close() throws, closeServerSocket() is skipped and
	 * status becomes FAILED. With no PosConnection yet, nothing changes.
	 */
	public void stop() {
		if (posConnection != null) {
			try {
				this.status = ConnectionStatus.CLOSED;
				posConnection.close();
				posConnection.closeServerSocket();
			} catch (PosConnectionException e) {
				this.status = ConnectionStatus.FAILED;
			}
		}
	}

	public void fireEvent(EventObject ecrEvent) {
		eventSenderRunnable.sendEvent(ecrEvent);
	}

	public EventListener getEventListener() {
		return this.eventListener;
	}

	public PosConnection getPosConnection() {
		return posConnection;
	}

	public RegisterRunnable getRegisterRunnable() {
		return registerRunnable;
	}

	public boolean isTransactionInProgress() {
		return transactionInProgress;
	}

	/**
	 * Synchronized test-and-set. With status REGISTERED and the flag false, it sets the flag and
	 * returns true; a second call returns false until setTransactionInProgress(false). In any
	 * other status it returns false and leaves the flag untouched.
	 */
	public synchronized boolean grabTransactionInProgress() {
		boolean boolResult = true;
		if (this.status.equals(ConnectionStatus.REGISTERED) && !this.transactionInProgress) {
			this.transactionInProgress = true;
		} else
			boolResult = false;
		return boolResult;
	}

	public synchronized void setTransactionInProgress(boolean transactionInProgress) {
		this.transactionInProgress = transactionInProgress;
	}

	public void log(String message) {
		eventSenderRunnable.sendEvent(new LoggerEvent(this, LogLevel.INFO, message));
	}

	public void log(LogLevel level, String message) {
		eventSenderRunnable.sendEvent(new LoggerEvent(this, level, message));
	}

	public String getRegisteredEcrNumber() {
		return registeredEcrNumber;
	}

	public UiLanguage getUiLanguage() {
		return uiLanguage;
	}

	public boolean isIndicationVisible() {
		return indicationVisible;
	}

	public boolean isDialogVisible() {
		return dialogVisible;
	}

	public int getReceiptLineLength() {
		return receiptLineLength;
	}

	public ReceiptEndLine getReceiptEndLine() {
		return receiptEndLine;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	public Object getHems() {
		return Hems;
	}

	public int getIncomingPort() {
		return incomingPort;
	}

	public int getKeepAliveTimeout() {
		return keepAliveTimeout;
	}

	public int getRequestTimeout() {
		return requestTimeout;
	}

	public int getResponseTimeoutBonus() {
		return responseTimeoutBonus;
	}

	public int getResponseTimeout() {
		return responseTimeout;
	}

	public int getAuthorisationTimeout() {
		return authorisationTimeout;
	}

	public int getCommandA0Sleep() {
		return commandA0Sleep;
	}

	public int getFallbackSleep() {
		return fallbackSleep;
	}

	public EcrConnection setFallbackSleep(int fallbackSleep) {
		this.fallbackSleep = fallbackSleep;
		return this;
	}

	public EcrConnection setCommandA0Sleep(int commandA0Sleep) {
		this.commandA0Sleep = commandA0Sleep;
		return this;
	}

	public EcrConnection setAuthorisationTimeout(int authorisationTimeout) {
		this.authorisationTimeout = authorisationTimeout;
		return this;
	}

	public EcrConnection setResponseTimeout(int responseTimeout) {
		this.responseTimeout = responseTimeout;
		return this;
	}

	public EcrConnection setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
		return this;
	}

	public EcrConnection setResponseTimeoutBonus(int responseTimeoutBonus) {
		this.responseTimeoutBonus = responseTimeoutBonus;
		return this;
	}

	public EcrConnection setKeepAliveTimeout(int keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
		return this;
	}

	public EcrConnection setHems(Object hems) {
		Hems = hems;
		return this;
	}

	public EcrConnection setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
		return this;
	}

	public EcrConnection setReceiptEndLine(ReceiptEndLine receiptEndLine) {
		this.receiptEndLine = receiptEndLine;
		return this;
	}

	public EcrConnection setReceiptLineLength(int receiptLineLength) {
		this.receiptLineLength = receiptLineLength;
		return this;
	}

	public EcrConnection setDialogVisible(boolean dialogVisible) {
		this.dialogVisible = dialogVisible;
		return this;
	}

	public EcrConnection setIndicationVisible(boolean indicationVisible) {
		this.indicationVisible = indicationVisible;
		return this;
	}

	public EcrConnection setUiLanguage(UiLanguage uiLanguage) {
		this.uiLanguage = uiLanguage;
		return this;
	}

	public EcrConnection setIncomingPort(int incomingPort) {
		this.incomingPort = incomingPort;
		return this;
	}

	public String getLastErrorCode() {
		return lastErrorCode;
	}

	/**
	 * Called for each delivered event. With a null listener every event is dropped. Any type not
	 * listed here is not forwarded.
	 */
	public void handleSentEvent(EcrConnectionEvent e) {
		if (this.eventListener != null) {
			if (e instanceof PosRegisteredEvent) {
				this.eventListener.onPosRegistered();
			} else if (e instanceof PongEvent) {
				this.eventListener.onPong();
			} else if (e instanceof PongTimeoutEvent) {
				this.eventListener.onPongTimeout();
			} else if (e instanceof StoppedEvent) {
				this.eventListener.onStopped();
			} else if (e instanceof FailedEvent) {
				// onFailure gets null as its second argument when the FailedEvent carries no
				// exception.
				this.eventListener.onFailure(e.getMessage(), e.getException() != null ? e.getException().getMessage() : null);
			} else if (e instanceof LoggerEvent) {
				this.eventListener.log((LoggerEvent)e);
			}
		}
	}

	/**
	 * No transition rules are enforced; any status can be set directly.
	 */
	public void setStatus(ConnectionStatus status) {
		this.status = status;
	}

	public ConnectionStatus getStatus() {
		return this.status;
	}

	public int getSettleResponseTimeout() {
		return settleResponseTimeout;
	}

	/**
	 * Unlike most setters here, this one returns void and so cannot be chained.
	 */
	public void setSettleResponseTimeout(int settleResponseTimeout) {
		this.settleResponseTimeout = settleResponseTimeout;
	}

}
