/*
 * Runs one terminal exchange synchronously on top of a threaded transaction. runTransaction checks
 * the dialog configuration, starts the transaction and polls a shared status field until a
 * listener callback moves it out of RUNNING. The listener from getDefaultTransactionEventListener
 * copies the error code, the localized message and the receipts into the subclass through abstract
 * accessors. It also calls empty hooks that subclasses override to fill their own result
 * properties. Indication and dialog requests go either to defaultOnDialog or to the caller's
 * OnDialog handler, chosen per request by the connection's visibility flags, and dialog answers
 * return to the transaction as a numeric code.
 */
package lv.welronor.ecremv.lib.ecr3;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.command.result.ExtendedAuthorizationResult;
import lv.welronor.ecremv.lib.base.events.transaction.AuthorizationResultEvent;
import lv.welronor.ecremv.lib.base.events.transaction.BreakRequestEvent;
import lv.welronor.ecremv.lib.base.events.transaction.DialogRequestEvent;
import lv.welronor.ecremv.lib.base.events.transaction.IndicationRequestEvent;
import lv.welronor.ecremv.lib.base.events.transaction.ResultCommandEvent;
import lv.welronor.ecremv.lib.base.events.transaction.SystemErrorResponseEvent;
import lv.welronor.ecremv.lib.base.exceptions.flow.SystemErrorResponseException;
import lv.welronor.ecremv.lib.base.messages.received.AuthorizationResultMessage;
import lv.welronor.ecremv.lib.base.messages.received.DialogRequestMessage;
import lv.welronor.ecremv.lib.base.messages.received.ResultCommandMessage;
import lv.welronor.ecremv.lib.base.messages.received.helpers.dialog.DialogDisplayData;
import lv.welronor.ecremv.lib.base.responses.Response;
import lv.welronor.ecremv.lib.base.responses.SystemErrorResponse;
import lv.welronor.ecremv.lib.base.transactions.AbstractCommandTransaction;
import lv.welronor.ecremv.lib.base.transactions.AbstractInitiableTransaction;
import lv.welronor.ecremv.lib.base.transactions.AbstractThreadedTransaction;
import lv.welronor.ecremv.lib.base.transactions.AbstractTransaction;

/**
 * The class is for-inner use only, ignore this class - it is not user-accessible class
 */
@SuppressWarnings("WeakerAccess")
abstract class AbstractECR3Exchange {
    public static String TAG = "lv.welronor.ecremv.lib.ecr3.AbstractECR3Exchange";
    public ECR3Connection Connection;
    public String ErrorCode;
    public String ErrorMessage;
    public ECR3DialogEvent OnDialog;
    public String ReceiptCardHolder;
    public String ReceiptMerchant;
    /**
     * Handler used when the connection's dialog or indication visibility flag is 1; it is not
     * assigned in this class, so checkConfiguration rejects a run that needs it while it is null.
     */
    protected ECR3DialogEvent defaultOnDialog;
    /**
     * Transaction of the run in progress; it is set before runTransactionStart, so a subclass hook
     * can already reach it.
     */
    protected AbstractThreadedTransaction currentEcrTransaction;
    /**
     * Shared with the listener callbacks, which run on other threads: RUNNING keeps runTransaction
     * waiting, and FINISHED or FAILED releases it.
     */
    protected Status status;

    /**
     * All reads of the connection and the dialog handler in this class go through these two
     * getters, so the subclass decides which fields are used.
     */
    abstract protected ECR3Connection getConnection();
    abstract protected ECR3DialogEvent getOnDialog();

    abstract protected String getErrorCode();
    abstract protected void setErrorCode(String value);
    abstract protected String getErrorMessage();
    abstract protected void setErrorMessage(String value);

    abstract protected String getReceiptMerchant();
    abstract protected void setReceiptMerchant(String value);
    abstract protected String getReceiptCardHolder();
    abstract protected void setReceiptCardHolder(String value);

    /**
     * Blocks the caller until the transaction ends. A SystemErrorResponseException thrown while
     * preparing or starting the run is stored on the transaction as its response, so later reads
     * of that response see the failure; logging and runTransactionDone run on every exit path.
     */
    protected void runTransaction(AbstractThreadedTransaction ecrTransaction) {
        try {
            checkConfiguration();
            currentEcrTransaction = ecrTransaction;
            runTransactionStart();
            // Status must be RUNNING before start(): a callback that finishes quickly sets
            // FINISHED or FAILED, and setting RUNNING after it would overwrite that and leave the
            // wait loop polling forever.
            status = Status.RUNNING;
            (ecrTransaction).start();
            waitUntilNotRunning();
        } catch (SystemErrorResponseException systemErrorResponse) {
            // Subclass result properties are cleared first, then the error fields are filled from
            // the system error response just stored on the transaction.
            cleanResponseProperties();
            ecrTransaction.setSystemErrorResponse(systemErrorResponse.getResponse());
            setErrorCode(ecrTransaction.getResponse().getEcrErrorCode());
            setErrorMessage(ecrTransaction
                    .getResponse()
                    .getMessage()
                    .getLocalizedString(getConnection().getUiLanguage())
            );
            // FAILED records the outcome here; the wait loop was never reached on this path.
            status = Status.FAILED;
        } finally {
            logTransactionResult();
            runTransactionDone();
        }
    }

    /**
     * Writes the error code, the error message and both receipts to the connection log at DETAILED
     * level.
     */
    protected void logTransactionResult() {
        EcrConnection ecrConnection = getEcrConnection();

        ecrConnection.log(EcrConnection.LogLevel.DETAILED, "ERROR CODE: " + getErrorCode());
        ecrConnection.log(EcrConnection.LogLevel.DETAILED, "ERROR MESSAGE: " + getErrorMessage());

        String receipt = getReceiptMerchant();
        // A non-empty receipt goes on its own line after the label; a null or empty one leaves
        // just the label, e.g. "MERCHANT RECEIPT:".
        if ((receipt != null) && (!receipt.isEmpty())) {
            receipt = "\n" + receipt;
        } else {
            receipt = "";
        }
        ecrConnection.log(EcrConnection.LogLevel.DETAILED, "MERCHANT RECEIPT:" + receipt);

        receipt = getReceiptCardHolder();
        if ((receipt != null) && (!receipt.isEmpty())) {
            receipt = "\n" + receipt;
        } else {
            receipt = "";
        }
        ecrConnection.log(EcrConnection.LogLevel.DETAILED, "CARD HOLDER RECEIPT:" + receipt);
    }

    /**
     * Resolves the public ECR3Connection wrapper to the EcrConnection that does the logging.
     */
    private EcrConnection getEcrConnection() {
        return EcrConnection.getForWrapper(getConnection());
    }

    /**
     * Hooks run right before the transaction starts and after logging on every exit path; both are
     * empty by default.
     */
    protected void runTransactionStart() {

    }
    protected void runTransactionDone() {

    }

    /**
     * Polls every 250 ms; an interrupt marks the run FAILED, which ends the loop at the next
     * check.
     */
    protected void waitUntilNotRunning() {
        while (status.equals(Status.RUNNING)) {
            try {
                //noinspection BusyWait
                Thread.sleep(250);
            } catch (InterruptedException iex) {
                status = Status.FAILED;
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    protected ECR3DialogEvent getOnDialogForIndication() throws SystemErrorResponseException {
        ECR3DialogEvent result = null;

        if (getConnection().getIndicationVisible() == 1) {
            result = defaultOnDialog;
        } else {
            result = getOnDialog();
        }

        if (result == null) {
            throw new SystemErrorResponseException(SystemErrorResponse.getForEcrErrorCode("B702"));
        }

        return result;
    }

    @SuppressWarnings("ConstantConditions")
    protected ECR3DialogEvent getOnDialogForDialog() throws SystemErrorResponseException{
        ECR3DialogEvent result = null;

        if (getConnection().getDialogVisible() == 1) {
            result = defaultOnDialog;
        } else {
            result = getOnDialog();
        }

        if (result == null) {
            throw new SystemErrorResponseException(SystemErrorResponse.getForEcrErrorCode("B702"));
        }

        return result;
    }

    /**
     * A null connection fails with E703. Each visibility flag then needs the handler it selects: 0
     * needs OnDialog, 1 needs defaultOnDialog, and other values need neither. Example:
     * dialogVisible 1 with indicationVisible 0 requires both handlers to be set.
     */
    protected void checkConfiguration() throws SystemErrorResponseException {
        ECR3Connection connection = getConnection();
        if (connection == null) {
            throw new SystemErrorResponseException(SystemErrorResponse.getForEcrErrorCode("E703"));
        }

        ECR3DialogEvent onDialog = getOnDialog();
        int dialogVisible = connection.getDialogVisible();
        int indicationVisible = connection.getIndicationVisible();

        if (indicationVisible == 0 && onDialog == null) {
            throw new SystemErrorResponseException(SystemErrorResponse.getForEcrErrorCode("B702"));
        }

        if (dialogVisible == 0 && onDialog == null) {
            throw new SystemErrorResponseException(SystemErrorResponse.getForEcrErrorCode("B702"));
        }

        if (indicationVisible == 1 && defaultOnDialog == null) {
            throw new SystemErrorResponseException(SystemErrorResponse.getForEcrErrorCode("B702"));
        }

        if (dialogVisible == 1 && defaultOnDialog == null) {
            throw new SystemErrorResponseException(SystemErrorResponse.getForEcrErrorCode("B702"));
        }
    }

    /**
     * Empty hooks overridden by subclasses: this one clears result properties before new values
     * arrive, and the two below copy result data from the terminal's final message.
     */
    protected void cleanResponseProperties() {

    }

    protected void fillResponsePropertiesFromMessage(AuthorizationResultMessage authorizationResultMessage, ExtendedAuthorizationResult extendedAuthorizationResult) {

    }

    protected void fillResponsePropertiesFromMessage(ResultCommandMessage resultCommandMessage) {

    }

    protected AbstractTransaction.EventListener getDefaultTransactionEventListener() {
        // Captured so the anonymous listener calls the setters of this exchange object.
        final AbstractECR3Exchange ecr3Transaction = this;

        return new AbstractTransaction.EventListener() {
            @Override
            public void onIndicationRequest(final IndicationRequestEvent event) throws SystemErrorResponseException {
                ECR3DialogEvent onDialog;
                onDialog = getOnDialogForIndication();

                final ECR3DialogEvent onDialogForIndication = onDialog;
                // The handler runs on the thread that delivered the event, so the indication
                // reaches it before a dialog the terminal sends next (each dialog gets a thread of
                // its own), and cannot be shown over that dialog's options.
                ECR3DialogEventArgs eventArgs = new ECR3DialogEventArgs();

                // Only the indication id and text are filled; every other event argument keeps its
                // default.
                eventArgs.IndicationTextID = event.getIndicationId();
                eventArgs.IndicationTextMessage = event.getIndicationText();

                onDialogForIndication.OnDialog(null, eventArgs);
            }

            @Override
            public void onDialogRequest(final DialogRequestEvent event) throws SystemErrorResponseException {
                ECR3DialogEvent onDialog;
                onDialog = getOnDialogForDialog();

                final ECR3DialogEvent onDialogForDialog = onDialog;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ECR3DialogEventArgs eventArgs = new ECR3DialogEventArgs();
                        DialogRequestMessage receivedMessage = (DialogRequestMessage)(event.getReceivedMessage());

                        eventArgs.DialogTemplateID = receivedMessage.getDisplayTemplateId();
                        eventArgs.DisplayData = receivedMessage.getDisplayDataString();

                        DialogDisplayData dialogDisplayData = receivedMessage.getDisplayData();

                        // Integer.parseInt throws NumberFormatException if a length is not a
                        // decimal number, which ends this dialog thread.
                        eventArgs.MinInputLength = Integer.parseInt(dialogDisplayData.getMinLength());
                        eventArgs.MaxInputLength = Integer.parseInt(dialogDisplayData.getMaxLength());
                        eventArgs.AllowDigitsOnly = dialogDisplayData.formatOnlyDigits();
                        eventArgs.AllowAnySymbols = dialogDisplayData.formatHasAnySymbols();
                        eventArgs.AllowBlankEntry = dialogDisplayData.formatAllowEmpty();
                        eventArgs.MaskedInputEnabled = dialogDisplayData.formatMaskedEntry();
                        eventArgs.ExtendedFormatEnabled = dialogDisplayData.formatExtended();
                        eventArgs.CurrencyAlfa = dialogDisplayData.getCurrencyAlfa();
                        eventArgs.DecimalPointPosition = dialogDisplayData.getDecimalPointPosition();

                        String[] linesArray = dialogDisplayData.getTextLinesArray();
                        // Up to seven lines are passed on, and lines past the end of the array
                        // become empty strings; e.g. a 3-line array leaves TextLine4 to TextLine7
                        // as "".
                        eventArgs.TextLine1 = (linesArray.length > 0 ? linesArray[0] : "");
                        eventArgs.TextLine2 = (linesArray.length > 1 ? linesArray[1] : "");
                        eventArgs.TextLine3 = (linesArray.length > 2 ? linesArray[2] : "");
                        eventArgs.TextLine4 = (linesArray.length > 3 ? linesArray[3] : "");
                        eventArgs.TextLine5 = (linesArray.length > 4 ? linesArray[4] : "");
                        eventArgs.TextLine6 = (linesArray.length > 5 ? linesArray[5] : "");
                        eventArgs.TextLine7 = (linesArray.length > 6 ? linesArray[6] : "");

                        // After this call the thread keeps polling every 200 ms until the handler
                        // sets PromptSelection to a non-zero value, from any thread; interrupts
                        // are ignored and do not end the wait.
                        onDialogForDialog.OnDialog(null, eventArgs);

                        // Wait until the dialog handler reports a selection
                        while (eventArgs.PromptSelection == 0) {
                            try {
                                //noinspection BusyWait
                                Thread.sleep(200);
                            } catch (InterruptedException iex) {

                            }
                        }

                        AbstractThreadedTransaction transaction = (AbstractThreadedTransaction) event.getTransaction();
                        int ecrShortcut;

                        // ESC and shortcut both map to 33, timeout to 34, the first button to 48,
                        // the second to 49, and any other non-zero selection to 32; the code goes
                        // back with the template id and the entered data.
                        if (eventArgs.PromptSelection == ECR3DialogEventArgs.PROMPT_SELECTION_ESC_PRESSED) {
                            ecrShortcut = 33;
                        } else if (eventArgs.PromptSelection == ECR3DialogEventArgs.PROMPT_SELECTION_TIMEOUT) {
                            ecrShortcut = 34;
                        } else if (eventArgs.PromptSelection == ECR3DialogEventArgs.PROMPT_SELECTION_SHORTCUT_ENTERED) {
                            ecrShortcut = 33;
                        } else if (eventArgs.PromptSelection == ECR3DialogEventArgs.PROMPT_SELECTION_1ST_BUTTON) {
                            ecrShortcut = 48;
                        } else if (eventArgs.PromptSelection == ECR3DialogEventArgs.PROMPT_SELECTION_2ND_BUTTON) {
                            ecrShortcut = 49;
                        } else {
                            ecrShortcut = 32;
                        }
                        transaction.dialogResult(receivedMessage.getDisplayTemplateId(),
                                ecrShortcut, eventArgs.EnteredData);
                    }
                });

                thread.start();
            }

            @Override
            public void onBreakRequest(BreakRequestEvent event) {
                // Receipts are copied only from initiable transactions, which carry them; the
                // error fields come from the transaction response in every case.
                AbstractTransaction transaction = event.getTransaction();
                if (transaction instanceof AbstractInitiableTransaction) {
                    ecr3Transaction.setReceiptMerchant(
                            ((AbstractInitiableTransaction)transaction).getMerchantReceipt().toString());
                    ecr3Transaction.setReceiptCardHolder(
                            ((AbstractInitiableTransaction)transaction).getCardHolderReceipt().toString());
                }
                Response response = transaction.getResponse();
                ecr3Transaction.setErrorCode(response.getEcrErrorCode());
                ecr3Transaction.setErrorMessage(response.getMessage()
                        .getLocalizedString(getConnection().getUiLanguage()));
                // FAILED releases the wait in runTransaction.
                status = Status.FAILED;
            }

            @Override
            public void onAuthorizationResult(AuthorizationResultEvent event) {
                // Status is set to FINISHED last, after the error fields, receipts and subclass
                // properties are filled, because runTransaction may return as soon as the status
                // changes.
                cleanResponseProperties();

                AbstractInitiableTransaction transaction = (AbstractInitiableTransaction)(event.getTransaction());
                Response response = transaction.getResponse();

                ecr3Transaction.setErrorCode(response.getEcrErrorCode());
                ecr3Transaction.setErrorMessage(response.getMessage()
                        .getLocalizedString(getConnection().getUiLanguage()));

                String receipt = transaction.getMerchantReceipt().toString();
                ecr3Transaction.setReceiptMerchant(receipt);
                receipt = transaction.getCardHolderReceipt().toString();
                ecr3Transaction.setReceiptCardHolder(receipt);

                fillResponsePropertiesFromMessage(
                        (AuthorizationResultMessage) transaction.getResultMessage(),
                        transaction.getExtendedAuthorizationResult());

                status = Status.FINISHED;
            }

            @Override
            public void onResultCommand(ResultCommandEvent event) {
                // A command transaction has a single receipt; it is reported as the merchant
                // receipt and the card-holder receipt is set to "".
                AbstractCommandTransaction transaction = (AbstractCommandTransaction)(event.getTransaction());
                Response response = transaction.getResponse();

                ecr3Transaction.setErrorCode(response.getEcrErrorCode());
                ecr3Transaction.setErrorMessage(response.getMessage()
                        .getLocalizedString(getConnection().getUiLanguage()));

                String receipt = transaction.getReceipt().toString();
                ecr3Transaction.setReceiptMerchant(receipt);
                ecr3Transaction.setReceiptCardHolder("");

                fillResponsePropertiesFromMessage(event.getReceivedMessage());
                status = Status.FINISHED;
            }

            @Override
            public void onSystemErrorResponse(SystemErrorResponseEvent event) {
                // Both receipts are cleared to "" so values from an earlier run are not reported
                // with a system error.
                cleanResponseProperties();
                AbstractTransaction transaction = event.getTransaction();
                ecr3Transaction.setErrorCode(transaction.getResponse().getEcrErrorCode());
                ecr3Transaction.setErrorMessage(transaction
                        .getResponse()
                        .getMessage()
                        .getLocalizedString(getConnection().getUiLanguage())
                );

                ecr3Transaction.setReceiptMerchant("");
                ecr3Transaction.setReceiptCardHolder("");
                status = Status.FAILED;
            }
        };
    }

    /**
     * NEW is set by a subclass before a run, and RUNNING only by runTransaction; FINISHED and
     * FAILED come from the listener or the error path.
     */
    protected enum Status {
        NEW,
        RUNNING,
        FINISHED,
        FAILED
    }
}
