/*
 * Runs card transactions that start with an InitiateTransactionMessage and turns the POS result
 * into response and receipt data. createStartMessage fills the start message from the connection.
 * execute records its receipt number on the connection before the threaded superclass sends it and
 * waits. updateResponse then handles the result, which is either a break request or an
 * authorization result. When the start message flags an extended result, a second
 * ResultCommandMessage is read, acknowledged and kept in a field. The merchant and cardholder
 * receipt builders need both results, otherwise they return an empty receipt, and they share one
 * header and one footer builder.
 */
package lv.welronor.ecremv.lib.base.transactions;

import java.net.SocketTimeoutException;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.PosConnection;
import lv.welronor.ecremv.lib.base.ReceiptLabels;
import lv.welronor.ecremv.lib.base.UiLanguage;
import lv.welronor.ecremv.lib.base.Utils;
import lv.welronor.ecremv.lib.base.command.result.ExtendedAuthorizationResult;
import lv.welronor.ecremv.lib.base.exceptions.connection.PosConnectionException;
import lv.welronor.ecremv.lib.base.exceptions.flow.RequestTimeoutException;
import lv.welronor.ecremv.lib.base.exceptions.message.BadSentMessageException;
import lv.welronor.ecremv.lib.base.exceptions.message.UnrecognizedMessageReceivedException;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.received.AuthorizationResultMessage;
import lv.welronor.ecremv.lib.base.messages.received.BreakRequestMessage;
import lv.welronor.ecremv.lib.base.messages.received.ResultCommandMessage;
import lv.welronor.ecremv.lib.base.messages.sent.InitiateTransactionMessage;
import lv.welronor.ecremv.lib.base.messages.sent.ResultCommandAckMessage;
import lv.welronor.ecremv.lib.base.receipt.Receipt;
import lv.welronor.ecremv.lib.base.responses.Response;
import lv.welronor.ecremv.lib.base.responses.TwoDigitResponse;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Class for transactions that are initiated succession-style by IT-message, and
 * can be broken short by BR, BA, BL (ie., has threads that wait for POS
 * response messages)
 */
public abstract class AbstractInitiableTransaction extends AbstractThreadedTransaction<InitiateTransactionMessage> {

    /**
     * Package-private, so only subclasses in this package can create one; the message id chooses
     * the operation and later drives the receipt wording.
     */
    AbstractInitiableTransaction(EcrConnection ecrConnection, AbstractTransaction.EventListener eventListener,
            AbstractMessage.Id messageId) {
        super(ecrConnection, eventListener, messageId);
    }

    /**
     * Set only when the start message flags an extended authorization result and the follow-up
     * message arrives. It stays null otherwise, and both receipt builders then return an empty
     * receipt.
     */
    private ExtendedAuthorizationResult extendedAuthorizationResult;

    /**
     * {@inheritDoc}
     */
    @Override
    protected InitiateTransactionMessage createStartMessage() {
        // The ECR number comes from the connection's registration and the ack timeout from its
        // response timeout, so both reflect the connection's state when the start message is
        // built.
        InitiateTransactionMessage message = new InitiateTransactionMessage(getMessageId());
        message.setEcrNumber(this.ecrConnection.getRegisteredEcrNumber());
        message.setAckReceiveTimeout(this.ecrConnection.getResponseTimeout());
        return message;
    }

    /**
     * {@inheritDoc}
     *
     * Has a side-effect on the Connection - also sets the lastEcrReceiptNumber,
     * as set in the start message
     */
    @Override
    public void execute() {
        // Runs before super.execute, so the connection already holds this receipt number when the
        // start message is sent and answered.
        this.getEcrConnection().setLastEcrReceiptNumber(getStartMessage().getReceiptNumber());
        super.execute();
    }
    
    /**
     * {@inheritDoc}
     *
     * The specific checks on the result-message are also done here
     */
    @Override
    protected void updateResponse() throws PosConnectionException, BadSentMessageException, UnrecognizedMessageReceivedException, RequestTimeoutException {
        // Only the two known result types update the response; any other result message leaves
        // response as it was.
        ReceivedMessage resultMessage = this.getResultMessage();
        if (resultMessage instanceof BreakRequestMessage) {
            updateResultFieldsFromBreakRequest();
        } else if (resultMessage instanceof AuthorizationResultMessage) {
            updateResultFieldsFromAuthorizationResult();
        }
    }

    private void updateResultFieldsFromBreakRequest() {
        response = Response.getForMessage((BreakRequestMessage)getResultMessage());
    }

    /**
     * Sets response from the authorization result and, if the start message flagged an extended
     * result, reads the follow-up ResultCommandMessage within the same call.
     */
    private void updateResultFieldsFromAuthorizationResult() throws PosConnectionException, UnrecognizedMessageReceivedException, BadSentMessageException, RequestTimeoutException {
        response = Response.getForMessage((AuthorizationResultMessage)getResultMessage());

        if (this.getStartMessage().getFlagExtendedAuthorizationResult()) {

            ecrConnection.log(EcrConnection.LogLevel.INFO, "Reading extended authorization result...");

            PosConnection posConnection = this.ecrConnection.getPosConnection();

            ResultCommandMessage resultCommandMessage;
            try {
                // The wait for the follow-up is bounded by the connection's response timeout. A
                // socket timeout becomes RequestTimeoutException, so no acknowledgement is sent
                // and extendedAuthorizationResult stays null.
                posConnection.setReceiveTimeout(this.ecrConnection.getResponseTimeout());
                resultCommandMessage = posConnection.receiveSpecificMessageFromPos(ResultCommandMessage.class);
                extendedAuthorizationResult = new ExtendedAuthorizationResult(resultCommandMessage);

            } catch (SocketTimeoutException e) {
                ecrConnection.log(EcrConnection.LogLevel.INFO, "Could not read extended authorization result");
                throw new RequestTimeoutException();
            }

            // The acknowledgement goes out only after the follow-up has been parsed, and it uses
            // this transaction's own message id.
            posConnection.sendToPos(new ResultCommandAckMessage(this.getMessageId()));

            ecrConnection.log(EcrConnection.LogLevel.INFO, "Extended authorization result received OK");
        }
    }

    public ExtendedAuthorizationResult getExtendedAuthorizationResult() {
        return extendedAuthorizationResult;
    }

    /**
     * Builds the merchant copy. A break request, a missing authorization result or a missing
     * extended result gives an empty receipt. Otherwise the shared header is followed by signature
     * space, the cardholder name, the cash document lines, the cashier line and the footer without
     * cardholder-only lines.
     */
    public Receipt getMerchantReceipt() {
        UiLanguage uiLanguage = this.getEcrConnection().getUiLanguage();
        Receipt receipt = makeEmptyReceipt();

        if (this.getResultMessage() instanceof BreakRequestMessage) {
            return receipt;
        }

        AuthorizationResultMessage authorizationResultMessage = (AuthorizationResultMessage) this.getResultMessage();
        ExtendedAuthorizationResult extendedAuthorizationResult = this.getExtendedAuthorizationResult();
        if (authorizationResultMessage == null || extendedAuthorizationResult == null) {
            return receipt;
        }

        setCommonReceiptHeader(receipt, authorizationResultMessage, extendedAuthorizationResult);

        // Continues after the last line the header wrote. The number is read back from the receipt
        // because the header's final ADJUSTED or EXCHANGE_ONLY line is written without advancing
        // the header's own counter.
        int currentRecieptLine = receipt.getLastLineNumber() + 1;

        // add signature space
        String cvm = authorizationResultMessage.getCardholderVerificationCharacter();
        // Space for the cardholder signature is printed only for verification types S and C; a
        // null verification character adds no signature space.
        if ("S".equals(cvm) || "C".equals(cvm)) {
            receipt.setLine(currentRecieptLine, receipt.new EmptyLine());
            currentRecieptLine++;
            receipt.setLine(currentRecieptLine, receipt.new DottedLine(ReceiptLabels.getLabel("SIGNATURE", uiLanguage)));
            currentRecieptLine++;
        }

        // add cardholders name line
        if (extendedAuthorizationResult.getCardholdersName() != null && !extendedAuthorizationResult.getCardholdersName().trim().isEmpty()) {
            receipt.setLine(currentRecieptLine, receipt.new LeftLine(extendedAuthorizationResult.getCardholdersName().trim()));
            currentRecieptLine++;
        }

        // A cash transaction adds two dotted entry lines, one for DOCUMENT and one for FIRST_4,
        // and each is preceded by an empty line.
        if (this.getMessageId().equals(AbstractMessage.Id.CSH)) {
            receipt.setLine(currentRecieptLine, receipt.new EmptyLine());
            currentRecieptLine++;
            receipt.setLine(currentRecieptLine, receipt.new DottedLine(ReceiptLabels.getLabel("DOCUMENT", uiLanguage)));
            currentRecieptLine++;
            receipt.setLine(currentRecieptLine, receipt.new EmptyLine());
            currentRecieptLine++;
            receipt.setLine(currentRecieptLine, receipt.new DottedLine(ReceiptLabels.getLabel("FIRST_4", uiLanguage)));
            currentRecieptLine++;
        }

        // CSH, CRE and REF add a cashier signature line, so a CSH merchant copy gets both the
        // document block above and this line.
        if (this.getMessageId().equals(AbstractMessage.Id.CSH) || this.getMessageId().equals(AbstractMessage.Id.CRE) || this.getMessageId().equals(AbstractMessage.Id.REF)) {
            receipt.setLine(currentRecieptLine, receipt.new EmptyLine());
            currentRecieptLine++;
            receipt.setLine(currentRecieptLine, receipt.new DottedLine(ReceiptLabels.getLabel("CASHIER", uiLanguage)));
            currentRecieptLine++;
        }

        // Passing false keeps the SAVE_RECEIPT and ACCOUNT_STATEMENT lines off the merchant copy.
        setCommonReceiptFooter(currentRecieptLine, receipt, authorizationResultMessage, false);

        return receipt;
    }

    /**
     * Builds the cardholder copy with the same early returns and header as the merchant copy but
     * without signature or document blocks. The footer is called with forCardholder true.
     */
    public Receipt getCardHolderReceipt() {
        UiLanguage uiLanguage = this.getEcrConnection().getUiLanguage();
        Receipt receipt = makeEmptyReceipt();

        if (this.getResultMessage() instanceof BreakRequestMessage) {
            return receipt;
        }

        AuthorizationResultMessage authorizationResultMessage = (AuthorizationResultMessage) this.getResultMessage();
        ExtendedAuthorizationResult extendedAuthorizationResult = this.getExtendedAuthorizationResult();
        if (authorizationResultMessage == null || extendedAuthorizationResult == null) {
            return receipt;
        }

        setCommonReceiptHeader(receipt, authorizationResultMessage, extendedAuthorizationResult);

        int currentRecieptLine = receipt.getLastLineNumber() + 1;

        // The cardholder name is printed as given whenever it is not empty.
        if (!extendedAuthorizationResult.getCardholdersName().isEmpty()) {
            receipt.setLine(currentRecieptLine, receipt.new LeftLine(extendedAuthorizationResult.getCardholdersName()));
            currentRecieptLine++;
        }

        if (this.getMessageId().equals(AbstractMessage.Id.CSH) || this.getMessageId().equals(AbstractMessage.Id.CRE) || this.getMessageId().equals(AbstractMessage.Id.REF)) {
            receipt.setLine(currentRecieptLine, receipt.new EmptyLine());
            currentRecieptLine++;
            receipt.setLine(currentRecieptLine, receipt.new DottedLine(ReceiptLabels.getLabel("CASHIER", uiLanguage)));
            currentRecieptLine++;
        }

        setCommonReceiptFooter(currentRecieptLine, receipt, authorizationResultMessage, true);

        return receipt;
    }

    /**
     * Returns an empty string for null or "" and otherwise the prefix plus the trimmed value; for
     * example ("RRN ", " 123 ") gives "RRN 123". A value of only spaces gives the prefix alone.
     */
    private String prefixWithThisIfNotEmpty(String prefix, String s) {
        if (s != null && !s.equals("")) {
            return prefix + s.trim();
        }
        return "";
    }

    private void setCommonReceiptHeader(Receipt receipt, AuthorizationResultMessage authorizationResultMessage, ExtendedAuthorizationResult extendedAuthorizationResult) {
        UiLanguage uiLanguage = this.getEcrConnection().getUiLanguage();
        // Receipt lines are numbered from 1. Each later line takes the next free number, so fields
        // that are skipped leave no gaps.
        receipt.setLine(1, receipt.new FillerLine("-"));

        int currentRecieptLine = 2;

        // Up to five issuer header lines from the extended result are centred and trimmed; null or
        // blank ones are skipped.
        if (extendedAuthorizationResult.getReceiptLine1() != null && !extendedAuthorizationResult.getReceiptLine1().trim().isEmpty()) {
            receipt.setLine(currentRecieptLine, receipt.new CenteredLine(extendedAuthorizationResult.getReceiptLine1().trim()));
            currentRecieptLine++;
        }
        if (extendedAuthorizationResult.getReceiptLine2() != null && !extendedAuthorizationResult.getReceiptLine2().trim().isEmpty()) {
            receipt.setLine(currentRecieptLine, receipt.new CenteredLine(extendedAuthorizationResult.getReceiptLine2().trim()));
            currentRecieptLine++;
        }
        if (extendedAuthorizationResult.getReceiptLine3() != null && !extendedAuthorizationResult.getReceiptLine3().trim().isEmpty()) {
            receipt.setLine(currentRecieptLine, receipt.new CenteredLine(extendedAuthorizationResult.getReceiptLine3().trim()));
            currentRecieptLine++;
        }
        if (extendedAuthorizationResult.getReceiptLine4() != null && !extendedAuthorizationResult.getReceiptLine4().trim().isEmpty()) {
            receipt.setLine(currentRecieptLine, receipt.new CenteredLine(extendedAuthorizationResult.getReceiptLine4().trim()));
            currentRecieptLine++;
        }
        if (extendedAuthorizationResult.getReceiptLine5() != null && !extendedAuthorizationResult.getReceiptLine5().trim().isEmpty()) {
            receipt.setLine(currentRecieptLine, receipt.new CenteredLine(extendedAuthorizationResult.getReceiptLine5().trim()));
            currentRecieptLine++;
        }

        // Data source "X" selects the contactless receipt title and any other non-null source
        // selects the payment receipt title.
        if (extendedAuthorizationResult.getTransactionDataSource() != null) {
            receipt.setLine(currentRecieptLine, receipt.new CenteredLine(extendedAuthorizationResult.getTransactionDataSource().equals("X")
                    ? ReceiptLabels.getLabel("CONTACTLESS_RECEIPT", uiLanguage) : ReceiptLabels.getLabel("PAYMENT_RECEIPT", uiLanguage)));
            currentRecieptLine++;
        }

        if (authorizationResultMessage.getTerminalId() != null) {
            receipt.setLine(currentRecieptLine, receipt.new TwoColumnLine(ReceiptLabels.getLabel("TERMINAL_ID", uiLanguage), authorizationResultMessage.getTerminalId().trim()));
            currentRecieptLine++;
        }
        if (authorizationResultMessage.getMerchantNo() != null) {
            receipt.setLine(currentRecieptLine, receipt.new TwoColumnLine(ReceiptLabels.getLabel("MERCHANT_ID", uiLanguage), authorizationResultMessage.getMerchantNo().trim()));
            currentRecieptLine++;
        }
        if (extendedAuthorizationResult.getTransactionDataSource() != null) {
            // Issuer name followed by the source in brackets; for example issuer "ISS" with source
            // "X" gives "ISS (" plus the contactless label plus ")", and source "C " gives "ISS
            // (C)".
            receipt.setLine(currentRecieptLine, receipt.new TwoColumnLine(extendedAuthorizationResult.getLongIssuerName() + " (" + (extendedAuthorizationResult.getTransactionDataSource().equals("X") ? ReceiptLabels.getLabel("CONTACTLESS", uiLanguage) : extendedAuthorizationResult.getTransactionDataSource().trim()) + ")", ""));
            currentRecieptLine++;
        }

        String exp = authorizationResultMessage.getExpDate();
        // A four-character expiry gets a slash in the middle, for example "1234" becomes "12/34";
        // other lengths are printed unchanged.
        if (exp != null && exp.length() == 4) {
            exp = exp.substring(0, 2) + "/" + exp.substring(2, 4);
        }

        // PAN on the left and the labelled expiry on the right; with no expiry the right column is
        // empty.
        if (authorizationResultMessage.getPan() != null || exp != null) {
            receipt.setLine(currentRecieptLine, receipt.new TwoColumnLine(authorizationResultMessage.getPan(), exp != null ? ReceiptLabels.getLabel("EXP_DATE", uiLanguage) + " " + exp : ""));
            currentRecieptLine++;
        }

        String batch = authorizationResultMessage.getBatchNo(), invoice = authorizationResultMessage.getInvoiceNumber();
        if (batch != null || invoice != null) {
            // If either value is present, both the BATCH and RECEIPT labels are printed, and the
            // missing value is left empty.
            receipt.setLine(currentRecieptLine, receipt.new TwoColumnLine(ReceiptLabels.getLabel("BATCH", uiLanguage) + " " + (batch != null ? batch.trim() : ""), ReceiptLabels.getLabel("RECEIPT", uiLanguage) + " " + (invoice != null ? invoice.trim() : "")));
            currentRecieptLine++;
        }

        String formattedDate = authorizationResultMessage.getDate();
        // The same four-character rule as the expiry applies, for example "1234" becomes "12/34".
        if (formattedDate != null && formattedDate.length() == 4) {
            formattedDate = formattedDate.substring(0, 2) + "/" + formattedDate.substring(2, 4);
        }
        String unformattedTime = authorizationResultMessage.getTime();
        // A four-character time becomes hours and minutes, for example "1234" becomes "12:34";
        // other lengths stay unchanged. The date and time line is always written.
        String formattedTime = unformattedTime.length() == 4 ? unformattedTime.substring(0, 2) + ":" + unformattedTime.substring(2, 4) : unformattedTime;
        receipt.setLine(currentRecieptLine, receipt.new TwoColumnLine(ReceiptLabels.getLabel("DATE", uiLanguage) + " " + formattedDate, ReceiptLabels.getLabel("TIME", uiLanguage) + " " + formattedTime));
        currentRecieptLine++;

        String rrn = authorizationResultMessage.getRrn();
        String transactionModeString = extendedAuthorizationResult.getTransactionMode();
        if (rrn != null || transactionModeString != null) {
            // Both sides go through prefixWithThisIfNotEmpty, so a missing RRN or transaction mode
            // leaves that column empty instead of printing a bare label.
            receipt.setLine(currentRecieptLine, receipt.new TwoColumnLine(prefixWithThisIfNotEmpty(ReceiptLabels.getLabel("RRN", uiLanguage) + " ", rrn), prefixWithThisIfNotEmpty(ReceiptLabels.getLabel("T", uiLanguage) + " ", transactionModeString != null ? transactionModeString.trim() : "")));
            currentRecieptLine++;
        }

        // add transaction id line
        if (authorizationResultMessage.getTransactionId() != null && !authorizationResultMessage.getTransactionId().trim().isEmpty()) {
            // The transaction id line is added only when the id has non-blank content, and it is
            // printed trimmed after its label.
            receipt.setLine(currentRecieptLine, receipt.new LeftLine(prefixWithThisIfNotEmpty(ReceiptLabels.getLabel("TRANSACTION_ID", uiLanguage) + " ", authorizationResultMessage.getTransactionId())));
            currentRecieptLine++;
        }

        String applicationLabel = authorizationResultMessage.getApplicationLabel();
        if (authorizationResultMessage.getApplicationLabel() != null) {
            receipt.setLine(currentRecieptLine, receipt.new TwoColumnLine(applicationLabel != null ? applicationLabel.trim() : "", ""));
            currentRecieptLine++;
        }

        // Each of the EMV lines below is written when at least one of its two values is non-null.
        // A null or empty side becomes an empty column through prefixWithThisIfNotEmpty.
        if (authorizationResultMessage.getApplicationId() != null || extendedAuthorizationResult.getCvmr() != null) {
            receipt.setLine(currentRecieptLine, receipt.new TwoColumnLine(prefixWithThisIfNotEmpty(ReceiptLabels.getLabel("AID", uiLanguage) + " ", authorizationResultMessage.getApplicationId()), prefixWithThisIfNotEmpty(ReceiptLabels.getLabel("CVMR", uiLanguage) + " ", extendedAuthorizationResult.getCvmr())));
            currentRecieptLine++;
        }
        if (authorizationResultMessage.getTc() != null || extendedAuthorizationResult.getCid() != null) {
            receipt.setLine(currentRecieptLine, receipt.new TwoColumnLine(prefixWithThisIfNotEmpty(ReceiptLabels.getLabel("TC", uiLanguage) + " ", authorizationResultMessage.getTc()), prefixWithThisIfNotEmpty(ReceiptLabels.getLabel("CID", uiLanguage) + " ", extendedAuthorizationResult.getCid())));
            currentRecieptLine++;
        }
        if (authorizationResultMessage.getTsi() != null || authorizationResultMessage.getTvr() != null) {
            receipt.setLine(currentRecieptLine, receipt.new TwoColumnLine(prefixWithThisIfNotEmpty(ReceiptLabels.getLabel("TSI", uiLanguage) + " ", authorizationResultMessage.getTsi()), prefixWithThisIfNotEmpty(ReceiptLabels.getLabel("TVR", uiLanguage) + " ", authorizationResultMessage.getTvr())));
            currentRecieptLine++;
        }

        if (extendedAuthorizationResult.getSwVersion() != null || extendedAuthorizationResult.getSwBuildId() != null) {
            // The empty prefix only trims the version and build id, which are printed without
            // labels.
            receipt.setLine(currentRecieptLine, receipt.new TwoColumnLine(prefixWithThisIfNotEmpty("", extendedAuthorizationResult.getSwVersion()), prefixWithThisIfNotEmpty("", extendedAuthorizationResult.getSwBuildId())));
            currentRecieptLine++;
        }

        // add operation type / amount or cashback sale
        if (getMessageId().equals(AbstractMessage.Id.PUR) && Integer.valueOf(authorizationResultMessage.getTransactionAmount2()) != 0) {
            receipt.setLine(currentRecieptLine, receipt.new CenteredLine(ReceiptLabels.getLabel("SALE_CASHBACK", uiLanguage)));
        } else {
            String messagePerformedString;
            // An operation id reported by the POS takes precedence over this transaction's own id.
            // Only without it is the label chosen from the own id: PUR, VOI and REF get localized
            // labels, and other ids are printed by name.
            if (authorizationResultMessage.getMessagePerformedId() != null) {
                messagePerformedString = authorizationResultMessage.getMessagePerformedId().toString();
            } else {
                switch (this.getMessageId()) {
                    case PUR:
                        messagePerformedString = ReceiptLabels.getLabel("SALE", uiLanguage);
                        break;
                    case VOI:
                        messagePerformedString = ReceiptLabels.getLabel("VOID", uiLanguage);
                        break;
                    case REF:
                        messagePerformedString = ReceiptLabels.getLabel("REFUND", uiLanguage);
                        break;
                    default:
                        messagePerformedString = this.getMessageId().toString();
                        break;
                }

            }
            receipt.setLine(currentRecieptLine, receipt.new CenteredLine(messagePerformedString));
        }
        // One increment covers whichever operation line was written above.
        currentRecieptLine++;

        Integer transactionAmount2 = Integer.parseInt(authorizationResultMessage.getTransactionAmount2());
        // The label is AMOUNT alone when the second amount is 0, and SALE AMOUNT otherwise, so the
        // first amount reads as the purchase part.
        receipt.setLine(currentRecieptLine, receipt.new TwoColumnLine(transactionAmount2 == 0 ? ReceiptLabels.getLabel("AMOUNT", uiLanguage) : ReceiptLabels.getLabel("SALE", uiLanguage) + " " + ReceiptLabels.getLabel("AMOUNT", uiLanguage), Utils.formatAmount(authorizationResultMessage.getTransactionAmount(), authorizationResultMessage.getCurrencyCode())));
        currentRecieptLine++;

        // Only a positive second amount adds a cashback line, a half-width dash rule and a
        // half-width TOTAL. For example, amount 1000 and cashback 500 give a total of 1500,
        // formatted with the same currency code.
        if (transactionAmount2 > 0) {
            // The cashback is passed through Utils.formatAmount like the other amounts.
            receipt.setLine(currentRecieptLine, receipt.new TwoColumnLine(ReceiptLabels.getLabel("CASHBACK", uiLanguage), Utils.formatAmount(authorizationResultMessage.getTransactionAmount2(), authorizationResultMessage.getCurrencyCode())));
            currentRecieptLine++;
            receipt.setLine(currentRecieptLine, receipt.new FillerLine(receipt.getWidth() / 2, "-"));
            currentRecieptLine++;
            Integer total = transactionAmount2 + Integer.parseInt(authorizationResultMessage.getTransactionAmount());
            receipt.setLine(currentRecieptLine, receipt.new TwoColumnLine(receipt.getWidth() / 2, ReceiptLabels.getLabel("TOTAL", uiLanguage), Utils.formatAmount(total.toString(), authorizationResultMessage.getCurrencyCode())));
            currentRecieptLine++;
        }


        // Approval means the exact string "Y"; anything else counts as not approved, here and in
        // the footer.
        Boolean transactionApproved = authorizationResultMessage.getApprove().equals("Y");
        // ADJ always gets ADJUSTED; EXCHANGE_ONLY is printed only for an approved PUR whose
        // extended result says "Y". The line is not counted, so callers restart from
        // getLastLineNumber.
        if (getMessageId().equals(AbstractMessage.Id.ADJ)) {
            receipt.setLine(currentRecieptLine, receipt.new CenteredLine(ReceiptLabels.getLabel("ADJUSTED", uiLanguage)));
        } else if (extendedAuthorizationResult.getExchangeOnly().equals("Y") && getMessageId().equals(AbstractMessage.Id.PUR) && transactionApproved) {
            receipt.setLine(currentRecieptLine, receipt.new CenteredLine(ReceiptLabels.getLabel("EXCHANGE_ONLY", uiLanguage)));
        }
    }

    /**
     * Writes the receipt bottom starting at the given line: a verification line, the approval
     * status, the authorization number, up to three response lines, the cardholder-only lines and
     * a closing dash filler.
     */
    private void setCommonReceiptFooter(int currentRecieptLine, Receipt receipt, AuthorizationResultMessage authorizationResultMessage, Boolean forCardholder) {

        UiLanguage uiLanguage = this.getEcrConnection().getUiLanguage();
        String cvcType = authorizationResultMessage.getCardholderVerificationCharacter();
        Boolean transactionApproved = authorizationResultMessage.getApprove().equals("Y");
        // The verification line appears only for approved transactions: "P" and "C" print
        // CONFIRMED_PIN, "D" prints VERIFIED_DEVICE, and other characters print nothing.
        if (cvcType != null && !cvcType.isEmpty() && transactionApproved) {
            switch (cvcType) {
                case "P":
                case "C":
                    receipt.setLine(currentRecieptLine, receipt.new CenteredLine(ReceiptLabels.getLabel("CONFIRMED_PIN", uiLanguage)));
                    currentRecieptLine++;
                    break;
                case "D":
                    receipt.setLine(currentRecieptLine, receipt.new CenteredLine(ReceiptLabels.getLabel("VERIFIED_DEVICE", uiLanguage)));
                    currentRecieptLine++;
                    break;
            }
        }
        // For the REV id an approved result prints DECLINED, and its response lines below come
        // from the "WS" entry. Every other id prints APPROVED when approved and DECLINED
        // otherwise.
        if (transactionApproved) {
            if (AbstractMessage.Id.REV.equals(getMessageId())) {
                receipt.setLine(currentRecieptLine, receipt.new CenteredLine(ReceiptLabels.getLabel("DECLINED", uiLanguage)));
            } else {
                receipt.setLine(currentRecieptLine, receipt.new CenteredLine(ReceiptLabels.getLabel("APPROVED", uiLanguage)));
            }
        } else {
            receipt.setLine(currentRecieptLine, receipt.new CenteredLine(ReceiptLabels.getLabel("DECLINED", uiLanguage)));
        }
        currentRecieptLine++;

        String authorizationId = authorizationResultMessage.getAuthorizationId();
        // The authorization number is printed only for an approved result with a numeric, non-zero
        // value; for example "000000" is omitted and " 012345 " prints as "012345".
        if (transactionApproved && authorizationId != null && !authorizationId.trim().isEmpty() && NumberUtils.isNumber(authorizationId) && Integer.parseInt(authorizationId) != 0) {
            receipt.setLine(currentRecieptLine, receipt.new CenteredLine(ReceiptLabels.getLabel("AUTHORIZATION_NO", uiLanguage) + " " + authorizationId.trim()));
            currentRecieptLine++;
        }

        // The response is recomputed from the message here rather than read from the response
        // field, so the receipt does not depend on updateResponse having run.
        Response response = Response.getForMessage(authorizationResultMessage);
        if (AbstractMessage.Id.REV.equals(getMessageId()) && transactionApproved) {
            response = TwoDigitResponse.map.get("WS");
        }

        // Each localized response text is printed only when it is not empty in the current UI
        // language, so empty texts add no blank lines.
        if (!response.getVisualResponse().getLocalizedString(uiLanguage).isEmpty()) {
            receipt.setLine(currentRecieptLine, receipt.new CenteredLine(response.getVisualResponse().getLocalizedString(uiLanguage)));
            currentRecieptLine++;
        }
        if (!response.getReceiptBottomLine1().getLocalizedString(uiLanguage).isEmpty()) {
            receipt.setLine(currentRecieptLine, receipt.new CenteredLine(response.getReceiptBottomLine1().getLocalizedString(uiLanguage)));
            currentRecieptLine++;
        }
        if (!response.getReceiptBottomLine2().getLocalizedString(uiLanguage).isEmpty()) {
            receipt.setLine(currentRecieptLine, receipt.new CenteredLine(response.getReceiptBottomLine2().getLocalizedString(uiLanguage)));
            currentRecieptLine++;
        }

        // The save-receipt reminder lines go only on an approved cardholder copy and never for
        // REV.
        if (forCardholder && transactionApproved && !AbstractMessage.Id.REV.equals(getMessageId())) {
            receipt.setLine(currentRecieptLine, receipt.new CenteredLine(ReceiptLabels.getLabel("SAVE_RECEIPT", uiLanguage)));
            currentRecieptLine++;
            receipt.setLine(currentRecieptLine, receipt.new CenteredLine(ReceiptLabels.getLabel("ACCOUNT_STATEMENT", uiLanguage)));
            currentRecieptLine++;
        }

        // The closing dash filler is written at the next free line, mirroring the header's opening
        // filler.
        receipt.setLine(currentRecieptLine, receipt.new FillerLine("-"));

    }
}
