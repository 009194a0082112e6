/*
 * Decodes the numbered data parts of a result message into text fields for an extended
 * authorization: five receipt lines, transaction source and mode, issuer and cardholder names,
 * software details and decline information. The constructor takes the parts map from the message
 * and parses at once, so every getter returns that snapshot. Part 0 uses the platform default
 * charset, while parts 1 to 16 go through tryToReadMessagePart with the Windows-1257 charset.
 */
package lv.welronor.ecremv.lib.base.command.result;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import lv.welronor.ecremv.lib.base.messages.received.ResultCommandMessage;

public class ExtendedAuthorizationResult {

    /**
     * Keys are part indexes, and each value holds the raw bytes of that part.
     */
    HashMap<Integer, byte[]> messageDataParts;

    private String dataLengthString;
    private String receiptLine1;
    private String receiptLine2;
    private String receiptLine3;
    private String receiptLine4;
    private String receiptLine5;
    private String transactionDataSource;
    private String longIssuerName;
    private String transactionMode;
    private String cvmr;
    private String cid;
    private String swVersion;
    private String swBuildId;
    private String exchangeOnly;
    private String cardholdersName;
    private String declineInformation1;
    private String declineInformation2;

    public ExtendedAuthorizationResult(ResultCommandMessage resultCommandMessage) {
        messageDataParts = resultCommandMessage.getMessageDataParts();
        parse();
    }

    private void parse() {
        // Part 0 is decoded with the platform default charset and kept only in dataLengthString.
        dataLengthString = new String(messageDataParts.get(0));
        // The index order here fixes which part feeds which field; for example, part 14 becomes
        // the cardholder name and part 16 the second decline line.
        receiptLine1 = tryToReadMessagePart(1);
        receiptLine2 = tryToReadMessagePart(2);
        receiptLine3 = tryToReadMessagePart(3);
        receiptLine4 = tryToReadMessagePart(4);
        receiptLine5 = tryToReadMessagePart(5);
        transactionDataSource = tryToReadMessagePart(6);
        longIssuerName = tryToReadMessagePart(7);
        transactionMode = tryToReadMessagePart(8);
        cvmr = tryToReadMessagePart(9);
        cid = tryToReadMessagePart(10);
        swVersion = tryToReadMessagePart(11);
        swBuildId = tryToReadMessagePart(12);
        exchangeOnly = tryToReadMessagePart(13);
        cardholdersName = tryToReadMessagePart(14);
        declineInformation1 = tryToReadMessagePart(15);
        declineInformation2 = tryToReadMessagePart(16);
    }

    /**
     * A missing index gives an empty string rather than null, so optional fields such as decline
     * information need no null checks. If the JVM lacks Windows-1257, the bytes fall back to the
     * default charset instead of failing.
     */
    private String tryToReadMessagePart(int index) {
        String result = "";

        if (messageDataParts.containsKey(index)) {
            try {
                result = new String(messageDataParts.get(index), "Windows-1257");
            } catch(UnsupportedEncodingException e) {
                result = new String(messageDataParts.get(index));
            }
        }

        return result;
    }

    public String getReceiptLine1() {
        return receiptLine1;
    }

    public String getReceiptLine2() {
        return receiptLine2;
    }

    public String getReceiptLine3() {
        return receiptLine3;
    }

    public String getReceiptLine4() {
        return receiptLine4;
    }

    public String getReceiptLine5() {
        return receiptLine5;
    }

    public String getTransactionDataSource() {
        return transactionDataSource;
    }

    public String getLongIssuerName() {
        return longIssuerName;
    }

    public String getTransactionMode() {
        return transactionMode;
    }

    public String getCvmr() {
        return cvmr;
    }

    public String getCid() {
        return cid;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public String getSwBuildId() {
        return swBuildId;
    }

    public String getExchangeOnly() {
        return exchangeOnly;
    }

    public String getCardholdersName() {
        return cardholdersName;
    }

    public String getDeclineInformation1() {
        return declineInformation1;
    }

    public String getDeclineInformation2() {
        return declineInformation2;
    }
}
