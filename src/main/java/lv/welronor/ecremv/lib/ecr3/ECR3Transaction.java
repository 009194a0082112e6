/*
 * Exposes card-terminal operations to a cash-register wrapper as public methods that each build a
 * terminal transaction from the Req fields, run it, and leave the outcome in the Res fields, the
 * error code and the receipt texts. Single-transaction methods share one path:
 * fillInitiateTransactionMessage copies the Req fields into the start message, the method then
 * overrides the ECR number, the receipt number and usually the amount with its own values, and
 * runTransaction records the message id and type before running. Purchases go through
 * runPurchaseTransaction, which may rerun once in EMV fallback mode, while every other type goes
 * to the base class run. SettlementForAllHost and ReportForAllHosts instead reuse one function
 * transaction: they fetch the host list, run one command per host in turn, and compose a merchant
 * receipt from the results. The response fields are filled by fillResponsePropertiesFromMessage
 * and reset by cleanResponseProperties, both of which override base-class hooks.
 */
package lv.welronor.ecremv.lib.ecr3;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.ReceiptLabels;
import lv.welronor.ecremv.lib.base.UiLanguage;
import lv.welronor.ecremv.lib.base.Utils;
import lv.welronor.ecremv.lib.base.command.HostListCommand;
import lv.welronor.ecremv.lib.base.command.HostSettlementCommand;
import lv.welronor.ecremv.lib.base.command.HostTotalsCommand;
import lv.welronor.ecremv.lib.base.command.result.CurrencyTotal;
import lv.welronor.ecremv.lib.base.command.result.ExtendedAuthorizationResult;
import lv.welronor.ecremv.lib.base.command.result.HostListResult;
import lv.welronor.ecremv.lib.base.command.result.HostSettlementResult;
import lv.welronor.ecremv.lib.base.command.result.HostTotalsResult;
import lv.welronor.ecremv.lib.base.events.transaction.IndicationRequestEvent;
import lv.welronor.ecremv.lib.base.exceptions.flow.SystemErrorResponseException;
import lv.welronor.ecremv.lib.base.messages.received.AuthorizationResultMessage;
import lv.welronor.ecremv.lib.base.messages.received.BreakRequestMessage;
import lv.welronor.ecremv.lib.base.messages.sent.InitiateTransactionMessage;
import lv.welronor.ecremv.lib.base.receipt.Receipt;
import lv.welronor.ecremv.lib.base.responses.Response;
import lv.welronor.ecremv.lib.base.transactions.AbstractThreadedTransaction;
import lv.welronor.ecremv.lib.base.transactions.AuthorizationTransaction;
import lv.welronor.ecremv.lib.base.transactions.BalanceInquiryTransaction;
import lv.welronor.ecremv.lib.base.transactions.CancellationTransaction;
import lv.welronor.ecremv.lib.base.transactions.CardVerifyTransaction;
import lv.welronor.ecremv.lib.base.transactions.CashTransaction;
import lv.welronor.ecremv.lib.base.transactions.CompletionTransaction;
import lv.welronor.ecremv.lib.base.transactions.CorrectionTransaction;
import lv.welronor.ecremv.lib.base.transactions.CreditTransaction;
import lv.welronor.ecremv.lib.base.transactions.FunctionTransaction;
import lv.welronor.ecremv.lib.base.transactions.InvalidateTransaction;
import lv.welronor.ecremv.lib.base.transactions.PurchaseTransaction;
import lv.welronor.ecremv.lib.base.transactions.RefundTransaction;
import lv.welronor.ecremv.lib.base.transactions.RetrieveJournalRecordTransaction;
import lv.welronor.ecremv.lib.base.transactions.VoidAuthorizationTransaction;
import lv.welronor.ecremv.lib.base.transactions.VoidTransaction;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs the transactions of the wrapper.
 * <p/>
 * Fields are divided in two parts: request properties, which are copied into the start message
 * of a transaction, and response properties, which are filled from the transaction result.
 */
@SuppressWarnings({"MismatchedQueryAndUpdateOfCollection", "UnusedDeclaration"})
public abstract class ECR3Transaction extends AbstractECR3Exchange {
    // Values for ResCardholderVerChar, as listed in that field's comment; the empty one matches
    // what cleanResponseProperties leaves in it.
    static final String RES_CARDHOLDER_VER_CHAR_EMPTY = "";
    static final String RES_CARDHOLDER_VER_CHAR_S = "S";
    static final String RES_CARDHOLDER_VER_CHAR_P = "P";
    static final String RES_CARDHOLDER_VER_CHAR_C = "C";


    // Request section: request properties
    /**
     * Message ID of the transaction; set when a transaction is run.
     *
     * @requestProperty
     */
    public String ReqMessageId;
    /**
     * Type of the start message of the transaction; set when a transaction is run.
     *
     * @requestProperty
     */
    public String ReqMessageType;
    /**
     * Terminal number on a cash register
     * @requestProperty
     */
    public String ReqEcrNumber;
    /**
     * Transaction's number in cash register's journal
     * @requestProperty
     */
    public String ReqEcrReceiptNumber;
    /**
     * Transaction amount
     * @requestProperty
     */
    public String ReqTransactionAmount;
    /**
     * Transaction amount (secondary currency)
     * @requestProperty
     */
    public String ReqTransactionAmount2;
    /**
     * Currency code
     * @requestProperty
     */
    public String ReqCurrencyCode;
    /**
     * A list of Product Codes.
     * @requestProperty
     */
    public String ReqProductCodes;
    /**
     * Raw data from track1.
     * @requestProperty
     */
    public String ReqTrack1Data;
    /**
     * Raw data from track2.
     * @requestProperty
     */
    public String ReqTrack2Data;
    /**
     * Raw data from track 3.
     * @requestProperty
     */
    public String ReqTrack3Data;
    /**
     * ECR indicates the possibility to process chained transactions.
     * @requestProperty
     */
    public boolean ReqChainedFlag;
    /**
     * ECR can process EMV fallback mode.
     * @requestProperty
     */
    public boolean ReqFallbackFlag;
    /**
     * ECR can process sequential journal reading.
     * @requestProperty
     */
    public boolean ReqChainedJournalReadFlag;
    /**
     * ECR is able to process files 05.
     * @requestProperty
     */
    public boolean ReqAdditionalDataFlag;
    /**
     * ECR is able to process Extended Authorization Result
     * @requestProperty
     */
    public boolean ReqExtendedAuthorizationResultFlag;
    /**
     * Loyalty application is ignored.
     * @requestProperty
     */
    public boolean ReqIgnoreLoyaltyApplicationFlag;
    /**
     * SOF mode is active.
     * @requestProperty
     */
    public boolean ReqSofModeFlag;
    /**
     * POS auditor initiates this transaction.
     * @requestProperty
     */
    public boolean ReqPosAuditorFlag;
    /**
     * Ask for PIN.
     * @requestProperty
     */
    public boolean ReqPinFlag;
    /**
     * Ask to remove the card.
     * @requestProperty
     */
    public boolean ReqEjectCardFlag;
    /**
     * Do not ask for the card again on void.
     * @requestProperty
     */
    public boolean ReqIgnoreVoidEnterCardFlag;

    /**
     * Authorization ID (number)
     * @requestProperty
     */
    public String ReqAuthorizationId;
    /**
     * Retrieval Reference Number
     * @requestProperty
     */
    public String ReqRrn;
    /**
     * PAN
     * @requestProperty
     */
    public String ReqPan;
    /**
     * Card expiry date.
     * @requestProperty
     */
    public String ReqExpDate;
    /**
     * Invoice number
     * @requestProperty
     */
    public String ReqInvoiceNumber;
    /**
     * Encrypted card data.
     * @requestProperty
     */
    public String ReqCardDataEnc;
    /**
     * Merchant ID
     * @requestProperty
     */
    public String ReqMerchantId;
    /**
     * Loyalty data
     * @requestProperty
     */
    public String ReqLoyaltyData;
    /**
     * A challenge
     * @requestProperty
     */
    public String ReqChallenge;
    /**
     * Transaction Id.
     * @requestProperty
     */
    public String ReqTransactionId;
    /**
     * Date and time.
     * @requestProperty
     */
    public String ReqDateTime;

    // Response section: response properties
    /**
     * Message ID.
     * @responseProperty
     */
    public String ResMessageId = "";
    /**
     * Message type.
     * @responseProperty
     */
    public String ResMessageType = "";
    /**
     * Response code
     * @responseProperty
     */
    public String ResResponseCode = "";
    /**
     * Terminal number.
     * @responseProperty
     */
    public String ResEcrNumber = "";
    /**
     * Cash register receipt number
     * @responseProperty
     */
    public String ResEcrReceiptNumber = "";
    /**
     * Transaction amount
     * @responseProperty
     */
    public String ResTransactionAmount = "";
    /**
     * Transaction amount (secondary currency)
     * @responseProperty
     */
    public String ResTransactionAmount2 = "";
    /**
     * PAN
     * @responseProperty
     */
    public String ResPan = "";
    /**
     * Card expiry date.
     * @responseProperty
     */
    public String ResExpDate = "";
    /**
     * Raw data from track1.
     * @responseProperty
     */
    public String ResTrack1Data = "";
    /**
     * Raw data from track2.
     * @responseProperty
     */
    public String ResTrack2Data = "";
    /**
     * Invoice number
     * @responseProperty
     */
    public String ResInvoiceNumber = "";
    /**
     * Authorization ID (number).
     * @responseProperty
     */
    public String ResAuthorizationId = "";
    /**
     * Transaction date
     * @responseProperty
     */
    public String ResDate = "";
    /**
     * Transaction time.
     * @responseProperty
     */
    public String ResTime = "";
    /**
     * Card's issuer
     * @responseProperty
     */
    public String ResIssuerName = "";
    /**
     * Merchant number
     * @responseProperty
     */
    public String ResMerchantNo = "";
    /**
     * Processing Code
     * @responseProperty
     */
    public String ResProcessingCode = "";
    /**
     * POS entry mode.
     * @responseProperty
     */
    public String ResPosEntryMode = "";
    /**
     * POS condition code.
     * @responseProperty
     */
    public String ResPosConditionCode = "";
    /**
     * Capture reference.
     * @responseProperty
     */
    public String ResCaptureReference = "";
    /**
     * Visual response code.
     * @responseProperty
     */
    public String ResVisualResponseCode = "";
    /**
     * Cardholder verification character: S, P or C
     * @responseProperty
     */
    public String ResCardholderVerChar = "";
    /**
     * Retrieval Reference Number.
     * @responseProperty
     */
    public String ResRrn = "";
    /**
     * Application ID.
     * @responseProperty
     */
    public String ResApplicationId = "";
    /**
     * TC (application cryptogram).
     * @responseProperty
     */
    public String ResTc = "";
    /**
     * TVR.
     * @responseProperty
     */
    public String ResTvr = "";
    /**
     * Terminal ID
     * @responseProperty
     */
    public String ResTerminalId = "";
    /**
     * Batch number
     * @responseProperty
     */
    public String ResBatchNo = "";
    /**
     * Name of the card's application
     * @responseProperty
     */
    public String ResApplicationLabel = "";
    /**
     * Visual host response.
     * @responseProperty
     */
    public String ResVisualHostResponse = "";
    /**
     * Approval code.
     * @responseProperty
     */
    public String ResApprove = "";
    /**
     * Set of flags, every bit is used as a flag.
     * @responseProperty
     */
    public byte[] ResFlags;
    /**
     * Currency code.
     * @responseProperty
     */
    public String ResCurrencyCode = "";
    /**
     * Encrypted card data.
     * @responseProperty
     */
    public String ResCardDataEnc = "";
    /**
     * Number of additional data records.
     * @responseProperty
     */
    public String ResPdsCount = "";
    /**
     * PIN block.
     * @responseProperty
     */
    public String ResPinBlock = "";
    /**
     * MAC.
     * @responseProperty
     */
    public String ResMac = "";
    /**
     * TSI
     * @responseProperty
     */
    public String ResTsi = "";
    /**
     * PAN hash
     * @responseProperty
     */
    public String ResPanHash = "";
    /**
     * Transaction Id.
     * @responseProperty
     */
    public String ResTransactionId = "";
    /**
     * Date and time.
     * @responseProperty
     */
    public String ResDateTime = "";

    /**
     * Message ID that is performed.
     * @responseProperty
     */
    public String ResMessagePerformedId = "";

    /**
     * Receipt line 1 from the extended authorization result.
     * @responseProperty
     */
    public String ResReceiptLine1 = "";

    /**
     * Receipt line 2 from the extended authorization result.
     * @responseProperty
     */
    public String ResReceiptLine2 = "";

    /**
     * Receipt line 3 from the extended authorization result.
     * @responseProperty
     */
    public String ResReceiptLine3 = "";


    /**
     * Receipt line 4 from the extended authorization result.
     * @responseProperty
     */
    public String ResReceiptLine4 = "";
    /**
     * Receipt line 5 from the extended authorization result.
     * @responseProperty
     */
    public String ResReceiptLine5 = "";
    /**
     * Transaction data source.
     * @responseProperty
     */
    public String ResTransactionDataSource = "";
    /**
     * Long version of the Issuer Name.
     * @responseProperty
     */
    public String ResLongIssuerName = "";
    /**
     * Transaction mode.
     * @responseProperty
     */
    public String ResTransactionMode = "";
    /**
     * CVMR - Cardholder Verification Method Result.
     * @responseProperty
     */
    public String ResCVMR = "";
    /**
     * CID - Cryptogram Information Data.
     * @responseProperty
     */
    public String ResCID = "";
    /**
     * SW Version.
     * @responseProperty
     */
    public String ResSWVersion = "";
    /**
     * SW Build ID.
     * @responseProperty
     */
    public String ResSWBuildID = "";
    /**
     * Exchange only.
     * @responseProperty
     */
    public String ResExchangeOnly = "";

    /**
     * Cardholder's name
     * @responseProperty
     */
    public String ResCardholdersName = "";

    // Decline details come only from the extended authorization result; a result without one
    // leaves these at their previous value, which is empty after cleanResponseProperties.
    public String ResDeclineInformation1 = "";
    public String ResDeclineInformation2 = "";

    /**
     * Starts a purchase transaction.
     *
     * @param AmountEcr             transaction amount
     * @param ReqEcrReceiptNumberVB receipt number
     */
    public void Purchase(String ReqEcrReceiptNumberVB, String AmountEcr) throws ECR3TransactionException {
        // Reset before the connection lookup, so status reads NEW if the lookup or the transaction
        // setup throws.
        status = Status.NEW;

        // Looks up the library connection that belongs to this wrapper's connection; the
        // transaction factory and the registered ECR number both come from it.
        EcrConnection connection = EcrConnection.getForWrapper(getConnection());

        PurchaseTransaction transaction = connection.getNewPurchaseTransaction(
                getDefaultTransactionEventListener());

        InitiateTransactionMessage message = transaction.getStartMessage();

        // Copies the request fields into the start message first. The setters below must follow
        // it, because fillInitiateTransactionMessage also writes the ECR number, receipt number
        // and amount and would otherwise replace the arguments with ReqEcrNumber,
        // ReqEcrReceiptNumber and ReqTransactionAmount.
        fillInitiateTransactionMessage(message);

        // Arguments take precedence over request fields. With ReqEcrReceiptNumber "5" and
        // ReqEcrReceiptNumberVB "7", the message carries "7". The ECR number comes from the
        // connection's registration, not from ReqEcrNumber.
        message
                .setEcrNumber(connection.getRegisteredEcrNumber())
                .setReceiptNumber(ReqEcrReceiptNumberVB)
                .setTransactionAmount(AmountEcr);

        // Records ReqMessageId and ReqMessageType, then takes the purchase path with its fallback
        // retry.
        runTransaction(transaction);
    }

    // Refund, with the same message setup as Purchase: request fields first, then the connection's
    // ECR number and the receipt number and amount arguments on top.
    public void Refund(String ReqEcrReceiptNumberVB, String AmountEcr) throws ECR3TransactionException {
        status = Status.NEW;

        EcrConnection connection = EcrConnection.getForWrapper(getConnection());

        RefundTransaction transaction = connection.getNewRefundTransaction(
                getDefaultTransactionEventListener());

        InitiateTransactionMessage message = transaction.getStartMessage();
        fillInitiateTransactionMessage(message);

        message.setEcrNumber(connection.getRegisteredEcrNumber())
                .setReceiptNumber(ReqEcrReceiptNumberVB)
                .setTransactionAmount(AmountEcr);

        // Not a PurchaseTransaction, so this goes to the base class run, and currentEcrTransaction
        // is cleared once that returns.
        runTransaction(transaction);
    }

    // Balance inquiry built like Purchase; it still sends AmountEcr as the transaction amount,
    // overriding ReqTransactionAmount.
    public void BalanceInquiry(String ReqEcrReceiptNumberVB, String AmountEcr) throws ECR3TransactionException {
        status = Status.NEW;

        EcrConnection connection = EcrConnection.getForWrapper(getConnection());
        BalanceInquiryTransaction transaction = connection.getNewBalanceInquiryTransaction(
                getDefaultTransactionEventListener());
        InitiateTransactionMessage message = transaction.getStartMessage();

        fillInitiateTransactionMessage(message);

        message.setEcrNumber(connection.getRegisteredEcrNumber())
                .setReceiptNumber(ReqEcrReceiptNumberVB)
                .setTransactionAmount(AmountEcr);

        runTransaction(transaction);
    }

    // Authorization built like Purchase, but run through the base class path without the fallback
    // retry.
    public void Authorization(String ReqEcrReceiptNumberVB, String AmountEcr) throws ECR3TransactionException {
        status = Status.NEW;

        EcrConnection connection = EcrConnection.getForWrapper(getConnection());
        AuthorizationTransaction transaction = connection.getNewAuthorizationTransaction(
                getDefaultTransactionEventListener());
        InitiateTransactionMessage message = transaction.getStartMessage();

        fillInitiateTransactionMessage(message);

        message.setEcrNumber(connection.getRegisteredEcrNumber())
                .setReceiptNumber(ReqEcrReceiptNumberVB)
                .setTransactionAmount(AmountEcr);

        runTransaction(transaction);
    }

    // Completion with the same setup: request fields first, then the ECR number, receipt number
    // and amount overrides.
    public void Completion(String ReqEcrReceiptNumberVB, String AmountEcr) throws ECR3TransactionException {
        status = Status.NEW;

        EcrConnection connection = EcrConnection.getForWrapper(getConnection());
        CompletionTransaction transaction = connection.getNewCompletionTransaction(
                getDefaultTransactionEventListener());
        InitiateTransactionMessage message = transaction.getStartMessage();
        fillInitiateTransactionMessage(message);

        message.setEcrNumber(connection.getRegisteredEcrNumber())
                .setReceiptNumber(ReqEcrReceiptNumberVB)
                .setTransactionAmount(AmountEcr);

        runTransaction(transaction);
    }

    // Cash transaction with the same setup and override order as Purchase.
    public void Cash(String ReqEcrReceiptNumberVB, String AmountEcr) throws ECR3TransactionException {
        status = Status.NEW;
        EcrConnection connection = EcrConnection.getForWrapper(getConnection());

        CashTransaction transaction = connection.getNewCashTransaction(
                getDefaultTransactionEventListener());
        InitiateTransactionMessage message = transaction.getStartMessage();
        fillInitiateTransactionMessage(message);

        message.setEcrNumber(connection.getRegisteredEcrNumber())
                .setReceiptNumber(ReqEcrReceiptNumberVB)
                .setTransactionAmount(AmountEcr);

        runTransaction(transaction);
    }

    // Credit transaction with the same setup and override order as Purchase.
    public void Credit(String ReqEcrReceiptNumberVB, String AmountEcr) throws ECR3TransactionException {
        status = Status.NEW;

        EcrConnection connection = EcrConnection.getForWrapper(getConnection());
        CreditTransaction transaction = connection.getNewCreditTransaction(
                getDefaultTransactionEventListener());
        InitiateTransactionMessage message = transaction.getStartMessage();
        fillInitiateTransactionMessage(message);

        message.setEcrNumber(connection.getRegisteredEcrNumber())
                .setReceiptNumber(ReqEcrReceiptNumberVB)
                .setTransactionAmount(AmountEcr);

        runTransaction(transaction);
    }

    // Void of an authorization. Unlike Void, it leaves ReqIgnoreVoidEnterCardFlag as the caller
    // set it, and it sends an amount.
    public void VoidAuthorization(String ReqEcrReceiptNumberVB, String AmountEcr) throws ECR3TransactionException {
        status = Status.NEW;

        EcrConnection connection = EcrConnection.getForWrapper(getConnection());
        VoidAuthorizationTransaction transaction = connection.getNewVoidAuthorizationTransaction(
                getDefaultTransactionEventListener());
        InitiateTransactionMessage message = transaction.getStartMessage();

        fillInitiateTransactionMessage(message);

        message.setEcrNumber(connection.getRegisteredEcrNumber())
                .setReceiptNumber(ReqEcrReceiptNumberVB)
                .setTransactionAmount(AmountEcr);

        runTransaction(transaction);
    }

    // Card verification takes no amount argument. The amount sent is whatever ReqTransactionAmount
    // holds when the request fields are copied; only the ECR number and receipt number are
    // overridden.
    public void CardVerify(String ReqEcrReceiptNumberVB) throws ECR3TransactionException {
        status = Status.NEW;

        EcrConnection connection = EcrConnection.getForWrapper(getConnection());
        CardVerifyTransaction transaction = connection.getNewCardVerifyTransaction(
                getDefaultTransactionEventListener());
        InitiateTransactionMessage message = transaction.getStartMessage();
        fillInitiateTransactionMessage(message);

        message.setEcrNumber(connection.getRegisteredEcrNumber())
                .setReceiptNumber(ReqEcrReceiptNumberVB);

        runTransaction(transaction);
    }

    // Journal record retrieval, keyed by the receipt number argument. As with CardVerify, the
    // amount field comes from ReqTransactionAmount.
    public void RetrieveJournalRecord(String ReqEcrReceiptNumberVB) throws ECR3TransactionException {
        status = Status.NEW;

        EcrConnection connection = EcrConnection.getForWrapper(getConnection());

        RetrieveJournalRecordTransaction transaction = connection.getNewRetrieveJournalRecordTransaction(
                getDefaultTransactionEventListener());

        InitiateTransactionMessage message = transaction.getStartMessage();
        fillInitiateTransactionMessage(message);

        message.setEcrNumber(connection.getRegisteredEcrNumber())
                .setReceiptNumber(ReqEcrReceiptNumberVB);

        runTransaction(transaction);
    }

    // Closes the batch on each host the terminal reports and builds one merchant receipt covering
    // all of them. A single FunctionTransaction is reused: the host list command runs first, then
    // one HostSettlementCommand per host, and each fills the start message before its start. The
    // method writes the receipt number and ReqMerchantId into the start message; it does not copy
    // the other request fields, and it sets no error code itself.
    public void SettlementForAllHost(String ReqEcrReceiptNumberVB) throws ECR3TransactionException {
        status = Status.NEW;

        // The whole exchange sits inside try, so logTransactionResult and runTransactionDone run
        // even if a step throws.
        try {

        EcrConnection connection = EcrConnection.getForWrapper(getConnection());
        UiLanguage language = connection.getUiLanguage();

        FunctionTransaction transaction = connection.getNewFunctionTransaction(
                getDefaultTransactionEventListener());
        transaction.getStartMessage().setEcrReceiptNumber(ReqEcrReceiptNumberVB);
        transaction.getStartMessage().setMerchantId(ReqMerchantId);

        // Raises an indication request with text id "000" before any terminal exchange, as
        // ReportForAllHosts, Void, Invalidate and Cancellation also do.
        connection.fireEvent(new IndicationRequestEvent(transaction, "000", ""));

        HostListCommand listCommand = new HostListCommand(transaction);
        // Prepares the shared start message for the host list request; this has to happen before
        // the start below.
        listCommand.getRequest().fillStartMessage();

        // Set before starting, so dialogResult can forward dialog answers to this transaction
        // while it runs.
        currentEcrTransaction = transaction;
        // runTransactionStart is called once for the whole settlement, and runTransactionDone once
        // in finally, although the transaction is started once for the list and once per host.
        runTransactionStart();
        status = Status.RUNNING;
        transaction.start();
        waitUntilNotRunning();

        // The list result decides everything that follows. On failure no host is settled and both
        // receipts are set empty.
        HostListResult success = listCommand.getResult();
        if (success.isSuccess())
        {
            Receipt receipt = transaction.makeEmptyReceipt();

            int line = 1;
            receipt.setLine(line++, receipt.new FillerLine("-"));

            for (HostListResult.Host host : success.getHosts()) {
                // A fresh command for each host, bound to the same transaction; its request puts
                // the host's acquirer id into the start message.
                HostSettlementCommand listHosts = new HostSettlementCommand(transaction);

                listHosts.getRequest().setAcquirer(host.getAcquirerId()).fillStartMessage();
                // Status is put back to RUNNING for each host's run, the same step taken before
                // the list run, and waitUntilNotRunning follows each start.
                status = Status.RUNNING;

                transaction.start();
                waitUntilNotRunning();

                // The timestamp is taken after each host's run finishes, in the default time zone,
                // so hosts on one receipt can show different minutes.
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                Date dt = new Date();
                String dateTime = format.format(dt);

                HostSettlementResult res = listHosts.getResult();

                // Header lines come from the host list entry, not the settlement result; only the
                // batch number comes from res, and it is printed even when the settlement failed.
                receipt.setLine(line++, receipt.new TwoColumnLine(ReceiptLabels.getLabel("TERMINAL_ID", language), host.getTerminalId()));
                receipt.setLine(line++, receipt.new TwoColumnLine(ReceiptLabels.getLabel("MERCHANT_ID", language), host.getMerchant()));

                receipt.setLine(line++, receipt.new TwoColumnLine(host.getAcquirerName(), dateTime));

                receipt.setLine(line++, receipt.new RightLine(ReceiptLabels.getLabel("BATCH", language) + " " + res.getBatchNo()));

                // Totals are added only for a successful settlement. fillHostTotalsReceipt returns
                // the next free line, so line must be reassigned from its result.
                if (res.isSuccess()) {
                    List<CurrencyTotal> currencyTotals = res.getCurrencyTotals();

                    line = fillHostTotalsReceipt(receipt, line, currencyTotals, language);
                }

                // Read again after the host run. The labels use the language taken at the start,
                // while the terminal's response texts use this later value.
                UiLanguage responseLanguage = connection.getUiLanguage();
                Response response = res.getResponse();

                if (res.isSuccess()) {
                    receipt.setLine(line++, receipt.new CenteredLine(ReceiptLabels.getLabel("BUSINESS_DAY_CLOSED", language)));
                    receipt.setLine(line++, receipt.new EmptyLine());
                } else {
                    // On failure the label is followed by the response's localized visual text.
                    // The success branch puts an empty line in that slot, so both branches use two
                    // lines.
                    receipt.setLine(line++, receipt.new CenteredLine(ReceiptLabels.getLabel("DECLINED", language)));
                    receipt.setLine(line++, receipt.new CenteredLine(response.getVisualResponse().getLocalizedString(responseLanguage)));
                }

                // The two bottom lines are printed for every host, whatever its outcome.
                receipt.setLine(line++, receipt.new CenteredLine(response.getReceiptBottomLine1().getLocalizedString(responseLanguage)));
                receipt.setLine(line++, receipt.new CenteredLine(response.getReceiptBottomLine2().getLocalizedString(responseLanguage)));

                // A blank separator follows each host only when the list holds more than one host;
                // with a single host, the closing filler comes straight after.
                if (success.getHosts().size() != 1) {
                    receipt.setLine(line++, receipt.new EmptyLine());
                }
            }

            receipt.setLine(line++, receipt.new FillerLine("-"));
            // Only the merchant receipt carries the report; the cardholder receipt is emptied.
            setReceiptMerchant(receipt.toString());
            setReceiptCardHolder("");
        }
        else {
            setReceiptMerchant("");
            setReceiptCardHolder("");
        }
        }
        finally {
            // Runs on success, on list failure and on exceptions alike, closing the run that
            // runTransactionStart opened.
            logTransactionResult();
            runTransactionDone();
        }
   }

    // Appends two lines per currency total, debit then credit, starting at line, and returns the
    // next free line; an empty list adds nothing and returns line unchanged. Counts are
    // right-aligned after the label, debit in 6 characters and credit in 5. A debit count of 12
    // gives four spaces then "12", and a credit count of 3 gives four spaces then "3". leftPad
    // never truncates, so a count of 1234567 prints in full. Each amount is formatted with its own
    // total's currency code.
    protected int fillHostTotalsReceipt(Receipt receipt, int line, List<CurrencyTotal> currencyTotals, UiLanguage language) {
        for (CurrencyTotal currencyTotal : currencyTotals) {
            String intToStr = Integer.valueOf(currencyTotal.getDebitTransactionsCounter()).toString();
            receipt.setLine(line++, receipt.new TwoColumnLine(ReceiptLabels.getLabel("DEBIT", language) + StringUtils.leftPad(intToStr, 6, ' '), Utils.formatAmount(currencyTotal.getTotalAmountOfDebitTransactions(), currencyTotal.getCurrencyCode())));

            intToStr = Integer.valueOf(currencyTotal.getCreditTransactionsCounter()).toString();
            receipt.setLine(line++, receipt.new TwoColumnLine(ReceiptLabels.getLabel("CREDIT", language) + StringUtils.leftPad(intToStr, 5, ' '), Utils.formatAmount(currencyTotal.getTotalAmountOfCreditTransactions(), currencyTotal.getCurrencyCode())));
        }
        return line;
    }

    // Collects the current totals from each host and builds one merchant receipt, using the same
    // shared-transaction scheme as SettlementForAllHost but with HostTotalsCommand. Unlike
    // settlement it sets the error code: P000 only when the host list succeeded and every host's
    // totals succeeded, P001 otherwise.
    public void ReportForAllHosts(String ReqEcrReceiptNumberVB) throws ECR3TransactionException {
       status = Status.NEW;

       try {
       EcrConnection connection = EcrConnection.getForWrapper(getConnection());
       UiLanguage language = connection.getUiLanguage();
       // Starts true, so a successful list with no hosts ends as P000, with a receipt holding only
       // the two filler lines.
       boolean allSuccess = true;

       FunctionTransaction transaction = connection.getNewFunctionTransaction(
               getDefaultTransactionEventListener());

       // Same "000" indication as in settlement, raised before the host list is requested.
       connection.fireEvent(new IndicationRequestEvent(transaction, "000", ""));

       HostListCommand listCommand = new HostListCommand(transaction);
       listCommand.getRequest().fillStartMessage();

    // Registered so dialogResult can reach the transaction; runTransactionStart is called once
    // here and runTransactionDone once in finally, across all host runs.
    currentEcrTransaction = transaction;
    runTransactionStart();
    status = Status.RUNNING;
    transaction.start();
    waitUntilNotRunning();

       // A failed list skips every host and sets P001.
       HostListResult success = listCommand.getResult();
       if (success.isSuccess())
       {
           Receipt receipt = transaction.makeEmptyReceipt();

           int line = 1;
           receipt.setLine(line++, receipt.new FillerLine("-"));

           for (HostListResult.Host host : success.getHosts()) {
               HostTotalsCommand listHosts = new HostTotalsCommand(transaction);
               // The receipt number is written again for every host, just before the command fills
               // the start message. This method sets it only inside the loop, after the host list
               // run.
               transaction.getStartMessage().setEcrReceiptNumber(ReqEcrReceiptNumberVB);

               listHosts.getRequest().setAcquirer(host.getAcquirerId()).fillStartMessage();
               status = Status.RUNNING;

               transaction.start();
               waitUntilNotRunning();

               // Read after the wait, so it holds this host's outcome before the next command
               // reuses the transaction.
               HostTotalsResult res = listHosts.getResult();

               SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
               Date dt = new Date();
               String dateTime = format.format(dt);

               // The header uses the host list entry's terminal and merchant values; the timestamp
               // above is taken per host after its run.
               receipt.setLine(line++, receipt.new TwoColumnLine(ReceiptLabels.getLabel("TERMINAL_ID", language), host.getTerminalId()));
               receipt.setLine(line++, receipt.new TwoColumnLine(ReceiptLabels.getLabel("MERCHANT_ID", language), host.getMerchant()));

               receipt.setLine(line++, receipt.new TwoColumnLine(host.getAcquirerName(), dateTime));

               // An empty line stands where settlement prints the batch number; the totals follow
               // it.
               receipt.setLine(line++, receipt.new EmptyLine());

               // A failed host adds only its header and empty line, and turns the whole report
               // into P001.
               if (res.isSuccess()) {
                   List<CurrencyTotal> currencyTotals = res.getCurrencyTotals();
                   line = fillHostTotalsReceipt(receipt, line, currencyTotals, language);
               } else {
                   allSuccess = false;
               }

               // Same separator rule as settlement: only lists with more than one host get blank
               // lines between hosts.
               if (success.getHosts().size() != 1) {
                   receipt.setLine(line++, receipt.new EmptyLine());
               }
           }

           receipt.setLine(line++, receipt.new FillerLine("-"));

           // The error message is cleared after any successful list, whatever the host outcomes.
           if (allSuccess) {
               setErrorCode("P000");
           } else {
               setErrorCode("P001");
           }

           setErrorMessage("");
           setReceiptMerchant(receipt.toString());
       }
       else {
           // On list failure the code is P001 with an empty merchant receipt, and the error
           // message keeps whatever it held.
           setErrorCode("P001");
           setReceiptMerchant("");
       }
       // The cardholder receipt is emptied on both branches.
       setReceiptCardHolder("");
       }
        finally {
           logTransactionResult();
           runTransactionDone();
       }
    }

    // Correction built like Purchase, with the amount and receipt number arguments overriding the
    // request fields.
    public void Correction(String ReqEcrReceiptNumberVB, String AmountEcr) throws ECR3TransactionException {
        status = Status.NEW;

        EcrConnection connection = EcrConnection.getForWrapper(getConnection());
        CorrectionTransaction transaction = connection.getNewCorrectionTransaction(
                getDefaultTransactionEventListener());
        InitiateTransactionMessage message = transaction.getStartMessage();

        fillInitiateTransactionMessage(message);

        message.setEcrNumber(connection.getRegisteredEcrNumber())
                .setReceiptNumber(ReqEcrReceiptNumberVB)
                .setTransactionAmount(AmountEcr);

        runTransaction(transaction);
    }

    // Voids by receipt number. ReqIgnoreVoidEnterCardFlag is forced to true only while the start
    // message is filled, so the message always asks the terminal not to request the card again,
    // and the caller's value is restored before running. The amount comes from
    // ReqTransactionAmount, since no amount argument overrides it.
    public void Void(String ReqEcrReceiptNumberVB) throws ECR3TransactionException {
        status = Status.NEW;
        EcrConnection connection = EcrConnection.getForWrapper(getConnection());
        //if it is regular void, we do not want void to ask for the card again
        boolean backupFlag = ReqIgnoreVoidEnterCardFlag;
        ReqIgnoreVoidEnterCardFlag = true;

        VoidTransaction transaction = connection.getNewVoidTransaction(
                getDefaultTransactionEventListener());

        // Raises the "000" indication before the start message is filled and the transaction runs.
        connection.fireEvent(new IndicationRequestEvent(transaction, "000", ""));

        InitiateTransactionMessage message = transaction.getStartMessage();

        fillInitiateTransactionMessage(message);

        // Restored right after the copy. The message keeps the forced value and the field returns
        // to the caller's setting.
        ReqIgnoreVoidEnterCardFlag = backupFlag;

        message.setEcrNumber(connection.getRegisteredEcrNumber())
                .setReceiptNumber(ReqEcrReceiptNumberVB);

        runTransaction(transaction);
    }

    // Invalidation uses the same forced-true flag handling as Void: the message never asks for the
    // card again, and the caller's field is restored afterwards.
    public void Invalidate(String ReqEcrReceiptNumberVB) throws ECR3TransactionException {
        status = Status.NEW;

        EcrConnection connection = EcrConnection.getForWrapper(getConnection());

        boolean back = ReqIgnoreVoidEnterCardFlag;
        ReqIgnoreVoidEnterCardFlag = true;
        InvalidateTransaction transaction = connection.getNewInvalidateTransaction(
                getDefaultTransactionEventListener());

        connection.fireEvent(new IndicationRequestEvent(transaction, "000", ""));

        InitiateTransactionMessage message = transaction.getStartMessage();

        fillInitiateTransactionMessage(message);

        ReqIgnoreVoidEnterCardFlag = back;

        message.setEcrNumber(connection.getRegisteredEcrNumber())
                .setReceiptNumber(ReqEcrReceiptNumberVB);

        runTransaction(transaction);
    }

    // The opposite of Void: the flag is forced to false, so the start message never carries the
    // do-not-request-card flag, whatever the caller set. The field is restored after the copy.
    public void Cancellation(String ReqEcrReceiptNumberVB) throws ECR3TransactionException {
        status = Status.NEW;

        EcrConnection connection = EcrConnection.getForWrapper(getConnection());
        boolean backupFlag = ReqIgnoreVoidEnterCardFlag;
        ReqIgnoreVoidEnterCardFlag = false;
        CancellationTransaction transaction = connection.getNewCancellationTransaction(
                getDefaultTransactionEventListener());
        connection.fireEvent(new IndicationRequestEvent(transaction, "000", ""));
        InitiateTransactionMessage message = transaction.getStartMessage();

        fillInitiateTransactionMessage(message);

        ReqIgnoreVoidEnterCardFlag = backupFlag;

        message.setEcrNumber(connection.getRegisteredEcrNumber())
                .setReceiptNumber(ReqEcrReceiptNumberVB);

        runTransaction(transaction);
    }

    // Calls voidLastTransaction when the connection holds a last error code other than P000, which
    // is the code ReportForAllHosts uses for full success. A null code does nothing.
    private void voidLastTransactionIfNecessary(EcrConnection connection) throws ECR3TransactionException {
        if (connection.getLastErrorCode() != null && !connection.getLastErrorCode().equals("P000")) {
            voidLastTransaction();
        }
    }

    private void voidLastTransaction() throws ECR3TransactionException {
        EcrConnection connection = EcrConnection.getForWrapper(getConnection());
        String lastInvoiceId = connection.getLastEcrReceiptNumber();
        if (lastInvoiceId != null) {
            if (lastInvoiceId.equals("")) {
                Void(lastInvoiceId);
            }
        }
    }

    // Forwards a dialog answer to the transaction currently registered and drops it when none is
    // set. Non-purchase runs through runTransaction clear the field when they return, so answers
    // arriving later for them are dropped.
    public void dialogResult(String dialogId, int errorCode, String result) {
        if (currentEcrTransaction != null) {
            currentEcrTransaction.dialogResult(dialogId, errorCode, result);
        }
    }
    // -- Logic ----------------------------------

    private void fillInitiateTransactionMessage(InitiateTransactionMessage message) {
        // Copies every request field except ReqMessageId and ReqMessageType, which runTransaction
        // fills from the transaction instead. The operation methods call this first, then override
        // the ECR number, the receipt number and, where they take one, the amount.
        message.setEcrNumber(ReqEcrNumber);
        message.setReceiptNumber(ReqEcrReceiptNumber);
        message.setTransactionAmount(ReqTransactionAmount);
        message.setTransactionAmount2(ReqTransactionAmount2);
        message.setCurrencyCode(ReqCurrencyCode);
        message.setProductCodes(ReqProductCodes);
        message.setTrack1Data(ReqTrack1Data);
        message.setTrack2Data(ReqTrack2Data);
        message.setTrack3Data(ReqTrack3Data);
        message.setFlagChainedTransactions(ReqChainedFlag);
        // A true ReqFallbackFlag starts a purchase already in fallback mode, which also rules out
        // the automatic fallback retry in runPurchaseTransaction.
        message.setFlagEmvFallbackMode(ReqFallbackFlag);
        message.setFlagIgnoreLoyalty(ReqIgnoreLoyaltyApplicationFlag);
        message.setFlagSequentialJournalReading(ReqChainedJournalReadFlag);
        message.setFlagSofMode(ReqSofModeFlag);
        message.setFlagInitiatedByPosAuditor(ReqPosAuditorFlag);
        message.setFlagAskForPin(ReqPinFlag);
        message.setFlagFile05ContainsExtraData(ReqAdditionalDataFlag);
        // Void, Invalidate and Cancellation change ReqIgnoreVoidEnterCardFlag around this call, so
        // for them the value written here is theirs, not the caller's.
        message.setFlagDoNotRequestCardForVoid(ReqIgnoreVoidEnterCardFlag);
        message.setFlagAskToRemoveCard(ReqEjectCardFlag);
        message.setFlagExtendedAuthorizationResult(ReqExtendedAuthorizationResultFlag);
        message.setAuthorizationId(ReqAuthorizationId);
        message.setRrn(ReqRrn);
        message.setPan(ReqPan);
        message.setExpDate(ReqExpDate);
        message.setInvoiceNumber(ReqInvoiceNumber);
        message.setCardDataEnc(ReqCardDataEnc);
        message.setMerchantId(ReqMerchantId);
        message.setLoyaltyData(ReqLoyaltyData);
        message.setChallenge(ReqChallenge);
        message.setTransactionId(ReqTransactionId);
        message.setDateTime(ReqDateTime);
    }


    // Copies the authorization result into the response fields, then the extended result's fields
    // when one is given. When ear is null, the extended fields are left as they were, so they show
    // what cleanResponseProperties or an earlier result put there.
    @Override
    protected void fillResponsePropertiesFromMessage(AuthorizationResultMessage resultMessage,
                                                     ExtendedAuthorizationResult ear) {
        ResMessageId = resultMessage.getId().toString();
        ResMessageType = resultMessage.getType();
        ResResponseCode = resultMessage.getResponseCode();
        ResEcrNumber = resultMessage.getEcrNumber();
        ResEcrReceiptNumber = resultMessage.getReceiptNumber();
        ResTransactionAmount = resultMessage.getTransactionAmount();
        ResTransactionAmount2 = resultMessage.getTransactionAmount2();
        ResPan = resultMessage.getPan();
        ResExpDate = resultMessage.getExpDate();
        ResTrack1Data = resultMessage.getTrack1Data();
        ResTrack2Data = resultMessage.getTrack2Data();
        ResInvoiceNumber = resultMessage.getInvoiceNumber();
        ResAuthorizationId = resultMessage.getAuthorizationId();
        ResDate = resultMessage.getDate();
        ResTime = resultMessage.getTime();
        ResIssuerName = resultMessage.getIssuerName();
        ResMerchantNo = resultMessage.getMerchantNo();
        ResProcessingCode = resultMessage.getProcessingCode();
        ResPosEntryMode = resultMessage.getPosEntryMode();
        ResPosConditionCode = resultMessage.getPosConditionCode();
        ResCaptureReference = resultMessage.getCaptureReference();
        ResVisualResponseCode = resultMessage.getVisualResponseCode();

        // Expected to be one of the S, P or C values named by the constants, or empty.
        ResCardholderVerChar = resultMessage.getCardholderVerificationCharacter();

        ResRrn = resultMessage.getRrn();
        ResApplicationId = resultMessage.getApplicationId();
        ResTc = resultMessage.getTc();
        ResTvr = resultMessage.getTvr();
        ResTerminalId = resultMessage.getTerminalId();
        ResBatchNo = resultMessage.getBatchNo();
        ResApplicationLabel = resultMessage.getApplicationLabel();
        ResVisualHostResponse = resultMessage.getVisualHostResponse();
        ResApprove = resultMessage.getApprove();

        ResFlags = resultMessage.getFlags();

        ResCurrencyCode = resultMessage.getCurrencyCode();
        ResCardDataEnc = resultMessage.getCardDataEnc();
        ResPdsCount = resultMessage.getPdsCount();
        ResPinBlock = resultMessage.getPinBlock();
        ResMac = resultMessage.getMac();
        ResTsi = resultMessage.getTsi();
        ResPanHash = resultMessage.getPanHash();
        ResTransactionId = resultMessage.getTransactionId();
        ResDateTime = resultMessage.getDateTime();
        // When the message carries no performed id, the field becomes an empty string rather than
        // null.
        ResMessagePerformedId = resultMessage.getMessagePerformedId() != null ? resultMessage.getMessagePerformedId().toString() : "";

        // Receipt lines, data source, issuer, mode, CVMR, CID, software data, exchange flag,
        // cardholder name and decline texts all come from this block only.
        if (ear != null) {
            ResReceiptLine1 = ear.getReceiptLine1();
            ResReceiptLine2 = ear.getReceiptLine2();
            ResReceiptLine3 = ear.getReceiptLine3();
            ResReceiptLine4 = ear.getReceiptLine4();
            ResReceiptLine5 = ear.getReceiptLine5();

            ResTransactionDataSource = ear.getTransactionDataSource();
            ResLongIssuerName = ear.getLongIssuerName();

            ResTransactionMode = ear.getTransactionMode();

            ResCVMR = ear.getCvmr();
            ResCID = ear.getCid();

            ResSWVersion = ear.getSwVersion();
            ResSWBuildID = ear.getSwBuildId();

            ResExchangeOnly = ear.getExchangeOnly();
            ResCardholdersName = ear.getCardholdersName();

            ResDeclineInformation1 = ear.getDeclineInformation1();
            ResDeclineInformation2 = ear.getDeclineInformation2();
        }
    }

    // Resets the response fields and both receipts to empty strings, but leaves ResMessageId and
    // ResMessageType untouched. runPurchaseTransaction calls it when the terminal answers with a
    // system error, before that error response is applied.
    @Override
    protected void cleanResponseProperties() {
        ResResponseCode = "";
        ResEcrNumber = "";
        ResEcrReceiptNumber = "";
        ResTransactionAmount = "";
        ResTransactionAmount2 = "";
        ResPan = "";
        ResExpDate = "";
        ResTrack1Data = "";
        ResTrack2Data = "";
        ResInvoiceNumber = "";
        ResAuthorizationId = "";
        ResDate = "";
        ResTime = "";
        ResIssuerName = "";
        ResMerchantNo = "";
        ResProcessingCode = "";
        ResPosEntryMode = "";
        ResPosConditionCode = "";
        ResCaptureReference = "";
        ResVisualResponseCode = "";

        ResCardholderVerChar = "";
        ResRrn = "";
        ResApplicationId = "";
        ResTc = "";
        ResTvr = "";
        ResTerminalId = "";
        ResBatchNo = "";
        ResApplicationLabel = "";
        ResVisualHostResponse = "";
        ResApprove = "";

        // Three zero bytes rather than null, so every flag bit reads clear after a reset; before
        // the first reset or fill, ResFlags is null.
        ResFlags = new byte[3];

        ResCurrencyCode = "";
        ResCardDataEnc = "";
        ResPdsCount = "";
        ResPinBlock = "";
        ResMac = "";
        ResTsi = "";
        ResPanHash = "";
        ResTransactionId = "";
        ResDateTime = "";
        ResMessagePerformedId = "";

        ResReceiptLine1 = "";
        ResReceiptLine2 = "";
        ResReceiptLine3 = "";
        ResReceiptLine4 = "";
        ResReceiptLine5 = "";

        ResTransactionDataSource = "";
        ResLongIssuerName = "";
        ResTransactionMode = "";

        ResCVMR = "";
        ResCID = "";
        ResSWVersion = "";
        ResSWBuildID = "";

        ResExchangeOnly = "";
        ResCardholdersName = "";
        ResDeclineInformation1 = "";
        ResDeclineInformation2 = "";

        // Receipts are cleared along with the responses, so a failed purchase leaves no earlier
        // receipt text in place.
        ReceiptMerchant = "";
        ReceiptCardHolder = "";
    }

    // Records the start message's id and type in ReqMessageId and ReqMessageType, then dispatches.
    // Purchases use runPurchaseTransaction with its fallback retry; every other transaction type
    // uses the base class run, after which currentEcrTransaction is cleared so dialogResult no
    // longer forwards to it.
    @Override
    protected void runTransaction(AbstractThreadedTransaction transaction) {
        ReqMessageId = transaction.getMessageId().toString();
        ReqMessageType = transaction.getStartMessage().getType();

        if (transaction instanceof PurchaseTransaction) {
            runPurchaseTransaction((PurchaseTransaction) transaction);
        } else {
            super.runTransaction(transaction);
            currentEcrTransaction = null;
        }
    }

    // Runs a purchase with at most one automatic retry. After the first run, if fallback mode was
    // off and the terminal answered with a break request whose text id is "017", it pauses for the
    // connection's fallback sleep, switches the same start message to fallback mode and starts
    // again. A SystemErrorResponseException clears the responses, applies the error response to
    // the transaction, copies its ECR error code and localized message, and marks status FAILED.
    protected void runPurchaseTransaction(PurchaseTransaction transaction) {
        try {
            // Checked inside try, so a SystemErrorResponseException thrown here is reported like a
            // terminal error, and runTransactionDone still runs even though runTransactionStart
            // has not.
            checkConfiguration();

            currentEcrTransaction = transaction;
            runTransactionStart();

            status = Status.RUNNING;
            transaction.start();
            waitUntilNotRunning();

            // Logged after the first run even when a retry follows, so a purchase that falls back
            // is logged twice.
            logTransactionResult();

            // Retry in EMV fallback mode when the terminal breaks with text "017"
            if (!transaction.getStartMessage().getFlagEmvFallbackMode()) {
                // Only a break request triggers the retry; any other result message ends the
                // purchase after the first run.
                if (transaction.getResultMessage() instanceof BreakRequestMessage) {
                    if (((BreakRequestMessage) transaction.getResultMessage()).getTextId().equals("017")) {
                        EcrConnection connection = EcrConnection.getForWrapper(getConnection());

                        // The wait length comes from the connection's fallback sleep setting and
                        // applies before the restart.
                        transaction.pause(connection.getFallbackSleep());

                        // Nothing loops back to the check above, so a second break with "017" is
                        // not retried; the start message now carries the fallback flag for the
                        // rerun.
                        transaction.getStartMessage().setFlagEmvFallbackMode(true);
                        status = Status.RUNNING;
                        transaction.start();
                        waitUntilNotRunning();
                        logTransactionResult();
                    }
                }
            }
        } catch (SystemErrorResponseException ex) {
            // Responses are cleared before the error response is applied, so no partial result
            // stays beside the error code.
            cleanResponseProperties();
            transaction.setSystemErrorResponse(ex.getResponse());

            setErrorCode(transaction.getResponse().getEcrErrorCode());

            // The message text is localized to the connection's UI language at the time of the
            // error.
            setErrorMessage(transaction.getResponse().getMessage().getLocalizedString(
                    getConnection().getUiLanguage()));

            status = Status.FAILED;
            logTransactionResult();
        } finally {
            // Runs on success, on a system error and on any other exception, matching the
            // runTransactionStart call above.
            runTransactionDone();
        }
    }


    // The accessors below map the base class's abstract getters and setters onto the Connection,
    // OnDialog, ErrorCode, ErrorMessage, ReceiptMerchant and ReceiptCardHolder fields.
    @Override
    protected ECR3Connection getConnection() {
        return Connection;
    }

    @Override
    protected ECR3DialogEvent getOnDialog() {
        return OnDialog;
    }

    @Override
    protected String getErrorCode() {
        return ErrorCode;
    }

    // runPurchaseTransaction and ReportForAllHosts write ErrorCode through this setter; the report
    // uses P000 or P001.
    @Override
    protected void setErrorCode(String errorCode) {
        ErrorCode = errorCode;
    }

    @Override
    protected String getErrorMessage() {
        return ErrorMessage;
    }

    // runPurchaseTransaction writes the localized system-error text here, and ReportForAllHosts
    // clears it after a successful host list.
    @Override
    protected void setErrorMessage(String errorMessage) {
        ErrorMessage = errorMessage;
    }

    @Override
    protected String getReceiptMerchant() {
        return ReceiptMerchant;
    }

    // The for-all-hosts methods store their composed receipt text here, or an empty string when
    // the host list fails.
    @Override
    protected void setReceiptMerchant(String receiptMerchant) {
        ReceiptMerchant = receiptMerchant;
    }

    @Override
    protected String getReceiptCardHolder() {
        return ReceiptCardHolder;
    }

    // Both for-all-hosts methods set this to an empty string, since their reports produce only a
    // merchant receipt.
    @Override
    protected void setReceiptCardHolder(String receiptCardHolder) {
        ReceiptCardHolder = receiptCardHolder;
    }
}
