/*
 * Decodes a received message of type "12" into named fields. The base class parse fills
 * messageDataParts, and parseRawMessage then copies each known part index, from 0x00 to 0x1E, into
 * a field. Parts 0x06, 0x08, 0x0A and 0x0B are split into fixed-width subfields. A field stays
 * null when its part is absent, or when the part is too short to reach that subfield, and the
 * getters return the stored values unchanged. writeToLog prints every field to the connection's
 * INFO log and replaces card and PIN values with a length-only marker. The message names no
 * acknowledgement class.
 */
package lv.welronor.ecremv.lib.base.messages.received;

import java.util.Arrays;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.EcrConnection.LogLevel;
import lv.welronor.ecremv.lib.base.Utils;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage.Id;
import lv.welronor.ecremv.lib.base.messages.RawReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.SentMessage;

public class AuthorizationResultMessage extends ReceivedMessage {

    /**
     * Type code returned by getType and appended to the id name in the log header lines.
     */
    public static final String TYPE = "12";

    private String responseCode;
    private String ecrNumber;
    private String receiptNumber;
    private String transactionAmount;
    private String transactionAmount2;
    private String pan;
    private String expDate; // field 6 ( 4 chars on start )
    private String track1Data; // field 6 ( rest )
    private String track2Data;
    private String invoiceNumber;
    private String authorizationId;
    private String date;
    private String time;
    private String issuerName;
    private String merchantNo;
    private String processingCode;
    private String posEntryMode;
    private String posConditionCode;
    private String captureReference;
    private String visualResponseCode;
    private String cardholderVerificationCharacter;
    private String rrn;
    private String applicationId;
    private String tc;
    private String tvr;
    private String terminalId;
    private String batchNo;
    private String applicationLabel;
    private String visualHostResponse;
    private String approve;
    /**
     * Kept as raw bytes, unlike the other parts; writeToLog formats at most its first three bytes.
     */
    private byte[] flags;
    private String currencyCode;
    private String cardDataEnc;
    private String pdsCount;
    private String pinBlock;
    private String mac;
    private String tsi;
    private String panHash;
    private String transactionId;
    private String dateTime;
    /**
     * Set only from part 0x1E when that text names an Id constant; otherwise null.
     */
    private Id messagePerformedId;

    /**
     * Only passes the id to the base class; every field stays null until parseRawMessage runs.
     */
    public AuthorizationResultMessage(Id id) {
        super(id);
    }

    @Override
    public void parseRawMessage(RawReceivedMessage raw_message) {
        // Runs before the lookups below, which all read messageDataParts keyed by the part's
        // Integer index.
        super.parseRawMessage(raw_message);

        // Reused as the boxed map key for each part in turn; a missing part leaves its field as it
        // was, null on a fresh object.
        Integer integer;

        integer = 0x00;
        if (messageDataParts.containsKey(integer)) {
            // new String(byte[]) decodes with the platform default charset, as do the other
            // single-part fields below.
            responseCode = new String(messageDataParts.get(integer));
        }

        integer = 0x01;
        if (messageDataParts.containsKey(integer)) {
            ecrNumber = new String(messageDataParts.get(integer));
        }

        integer = 0x02;
        if (messageDataParts.containsKey(integer)) {
            receiptNumber = new String(messageDataParts.get(integer));
        }

        integer = 0x03;
        if (messageDataParts.containsKey(integer)) {
            transactionAmount = new String(messageDataParts.get(integer));
        }

        integer = 0x04;
        if (messageDataParts.containsKey(integer)) {
            transactionAmount2 = new String(messageDataParts.get(integer));
        }

        integer = 0x05;
        if (messageDataParts.containsKey(integer)) {
            pan = new String(messageDataParts.get(integer));
        }

        // Part 0x06 holds a 4-byte expiry date followed by track 1 data, and the final byte of the
        // part is not copied into track1Data. For a 10-byte part, expDate is bytes 0 to 3 and
        // track1Data is bytes 4 to 8. A part under 4 bytes sets neither field.
        integer = 0x06;
        if (messageDataParts.containsKey(integer)) {
            byte[] data = messageDataParts.get(integer);

            int start = 0;
            int end = 0;

            // A part of exactly 4 bytes sets expDate only, since the next check needs more than 4.
            if (data.length >= 4) {
                end = 4;
                expDate = new String(Arrays.copyOfRange(data, start, end));

            }
            if (data.length > 4) {
                start = 4;
                end = data.length - 1;
                track1Data = new String(Arrays.copyOfRange(data, start, end));
            }
        }


        integer = 0x07;
        if (messageDataParts.containsKey(integer)) {
            track2Data = new String(messageDataParts.get(integer));
        }

        // Part 0x08 is cut at fixed offsets: invoiceNumber 0-5, authorizationId 6-11, date 12-15,
        // time 16-19, and issuerName from 20 up to but not including the last byte. A subfield is
        // read only once the part reaches its end offset. A 14-byte part therefore gives
        // invoiceNumber and authorizationId and leaves date, time and issuerName null.
        integer = 0x08;
        if (messageDataParts.containsKey(integer)) {
            byte[] data = messageDataParts.get(integer);
            int start = 0;
            int end = 0;

            if (data.length >= 6) {
                // invoiceNumber
                end = 0 + 6;
                invoiceNumber = new String(Arrays.copyOfRange(data, start, end));
                // start carries each subfield's end forward as the next one's start.
                start = end;
            }

            if (data.length >= 12) {
                // authorizationId
                end = start + 6;
                authorizationId = new String(Arrays.copyOfRange(data, start, end));
                start = end;
            }

            if (data.length >= 16) {
                // date
                end = start + 4;
                date = new String(Arrays.copyOfRange(data, start, end));
                start = end;
            }

            if (data.length >= 20) {
                // time
                end = start + 4;
                time = new String(Arrays.copyOfRange(data, start, end));
                start = end;
            }

            // For a 25-byte part, end is 24, so issuerName is bytes 20 to 23.
            if (data.length > 20) {
                // issuerName
                end = data.length -1;
                issuerName = new String(Arrays.copyOfRange(data, start, end));
            }
        }

        integer = 0x09;
        if (messageDataParts.containsKey(integer)) {
            merchantNo = new String(messageDataParts.get(integer));
        }

        // Part 0x0A is cut into processingCode (6 bytes from 0), posEntryMode (3 from 6),
        // posConditionCode (2 from 9) and captureReference (5 from 11), each guarded by a minimum
        // part length.
        integer = 0x0A;
        if (messageDataParts.containsKey(integer)) {
            byte[] data = messageDataParts.get(integer);
            int start = 0;
            int end = 0;

            if (data.length >= 6) {
                // processingCode
                end = start + 6;
                processingCode = new String(Arrays.copyOfRange(data, start, end));
                start = end;
            }

            if (data.length >= 9) {
                // posEntryMode
                end = start + 3;
                posEntryMode = new String(Arrays.copyOfRange(data, start, end));
                start = end;
            }

            if (data.length >= 11) {
                // posConditionCode
                end = start + 2;
                posConditionCode = new String(Arrays.copyOfRange(data, start, end));
                start = end;
            }

            if (data.length >= 15) {
                // captureReference
                end = start + 5;
                captureReference = new String(Arrays.copyOfRange(data, start, end));
                start = end;
            }
        }

        // Part 0x0B uses absolute end offsets rather than start plus width: visualResponseCode is
        // bytes 0-1, cardholderVerificationCharacter is byte 2, and rrn is the range from index 3
        // up to, but not including, 15.
        integer = 0x0B;
        if (messageDataParts.containsKey(integer)) {
            byte[] data = messageDataParts.get(integer);
            int start = 0;
            int end = 0;

            if (data.length >= 2) {
                // visualResponseCode
                end = 2;
                visualResponseCode = new String(Arrays.copyOfRange(data, start, end));
                start = end;
            }

            // With start already at 2 and end fixed at 3, this reads exactly one byte.
            if (data.length >= 3) {
                // CardholderVerificationCharacter
                end = 3;
                cardholderVerificationCharacter = new String(Arrays.copyOfRange(data, start, end));
                start = end;
            }

            if (data.length >= 14) {
                // rrn
                end = 15;
                rrn = new String(Arrays.copyOfRange(data, start, end));
                start = end;
            }
        }

        integer = 0x0C;
        if (messageDataParts.containsKey(integer)) {
            applicationId = new String(messageDataParts.get(integer));
        }

        integer = 0x0D;
        if (messageDataParts.containsKey(integer)) {
            tc = new String(messageDataParts.get(integer));
        }

        integer = 0x0E;
        if (messageDataParts.containsKey(integer)) {
            tvr = new String(messageDataParts.get(integer));
        }

        integer = 0x0F;
        if (messageDataParts.containsKey(integer)) {
            terminalId = new String(messageDataParts.get(integer));
        }

        integer = 0x10;
        if (messageDataParts.containsKey(integer)) {
            batchNo = new String(messageDataParts.get(integer));
        }

        integer = 0x11;
        if (messageDataParts.containsKey(integer)) {
            applicationLabel = new String(messageDataParts.get(integer));
        }

        integer = 0x12;
        if (messageDataParts.containsKey(integer)) {
            visualHostResponse = new String(messageDataParts.get(integer));
        }

        integer = 0x13;
        if (messageDataParts.containsKey(integer)) {
            approve = new String(messageDataParts.get(integer));
        }

        // Stored as the byte array itself, not decoded to a String.
        integer = 0x14;
        if (messageDataParts.containsKey(integer)) {
            flags = messageDataParts.get(integer);
        }

        integer = 0x15;
        if (messageDataParts.containsKey(integer)) {
            currencyCode = new String(messageDataParts.get(integer));
        }

        integer = 0x16;
        if (messageDataParts.containsKey(integer)) {
            cardDataEnc = new String(messageDataParts.get(integer));
        }

        integer = 0x17;
        if (messageDataParts.containsKey(integer)) {
            pdsCount = new String(messageDataParts.get(integer));
        }

        integer = 0x18;
        if (messageDataParts.containsKey(integer)) {
            pinBlock = new String(messageDataParts.get(integer));
        }

        integer = 0x19;
        if (messageDataParts.containsKey(integer)) {
            mac = new String(messageDataParts.get(integer));
        }

        integer = 0x1A;
        if (messageDataParts.containsKey(integer)) {
            tsi = new String(messageDataParts.get(integer));
        }

        integer = 0x1B;
        if (messageDataParts.containsKey(integer)) {
            panHash = new String(messageDataParts.get(integer));
        }

        integer = 0x1C;
        if (messageDataParts.containsKey(integer)) {
            transactionId = new String(messageDataParts.get(integer));
        }

        integer = 0x1D;
        if (messageDataParts.containsKey(integer)) {
            dateTime = new String(messageDataParts.get(integer));
        }

        // The text of part 0x1E goes to Id.valueOf only after Id.contains accepts it, so an
        // unrecognised value leaves messagePerformedId null instead of reaching valueOf.
        integer = 0x1E;
        if (messageDataParts.containsKey(integer)) {
            String messagePerformedIdString = new String(messageDataParts.get(integer));
            if (Id.contains(messagePerformedIdString)) {
                messagePerformedId = Id.valueOf(messagePerformedIdString);
            }
        }
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getEcrNumber() {
        return ecrNumber;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public String getTransactionAmount() {
        return transactionAmount;
    }

    public String getTransactionAmount2() {
        return transactionAmount2;
    }

    public String getPan() {
        return pan;
    }

    public String getExpDate() {
        return expDate;
    }

    public String getTrack1Data() {
        return track1Data;
    }

    public String getTrack2Data() {
        return track2Data;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getAuthorizationId() {
        return authorizationId;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public String getMerchantNo() {
        return merchantNo;
    }

    public String getProcessingCode() {
        return processingCode;
    }

    public String getPosEntryMode() {
        return posEntryMode;
    }

    public String getPosConditionCode() {
        return posConditionCode;
    }

    public String getCaptureReference() {
        return captureReference;
    }

    public String getVisualResponseCode() {
        return visualResponseCode;
    }

    public String getCardholderVerificationCharacter() {
        return cardholderVerificationCharacter;
    }

    public String getRrn() {
        return rrn;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getTc() {
        return tc;
    }

    public String getTvr() {
        return tvr;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public String getVisualHostResponse() {
        return visualHostResponse;
    }

    public String getApprove() {
        return approve;
    }

    /**
     * Returns the stored array itself, so changes made by the caller are visible in this message.
     */
    public byte[] getFlags() {
        return flags;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getCardDataEnc() {
        return cardDataEnc;
    }

    public String getPdsCount() {
        return pdsCount;
    }

    public String getPinBlock() {
        return pinBlock;
    }

    public String getMac() {
        return mac;
    }

    public String getTsi() {
        return tsi;
    }

    public String getPanHash() {
        return panHash;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getDateTime() {
        return dateTime;
    }

    /**
     * Null when part 0x1E was absent or did not name an Id constant.
     */
    public Id getMessagePerformedId() {
        return messagePerformedId;
    }

    /**
     * Writes one INFO line per field between start and end markers; the header joins the id name
     * and TYPE with no separator.
     */
    @Override
    public void writeToLog(EcrConnection connection) {
        connection.log(LogLevel.INFO, "<< " + getId().name() + getType() + " AuthorizationResult start");
        connection.log(LogLevel.INFO, "  responseCode: " + responseCode);
        connection.log(LogLevel.INFO, "  ecrNumber: " + ecrNumber);
        connection.log(LogLevel.INFO, "  receiptNumber: " + receiptNumber);
        connection.log(LogLevel.INFO, "  transactionAmount: " + transactionAmount);
        connection.log(LogLevel.INFO, "  transactionAmount2: " + transactionAmount2);
        // pan, expDate, both track data fields and pinBlock pass through maskForLog, so only their
        // lengths reach the log.
        connection.log(LogLevel.INFO, "  pan: " + maskForLog(pan));
        connection.log(LogLevel.INFO, "  expDate: " + maskForLog(expDate));
        connection.log(LogLevel.INFO, "  track1Data: " + maskForLog(track1Data));
        connection.log(LogLevel.INFO, "  track2Data: " + maskForLog(track2Data));
        connection.log(LogLevel.INFO, "  invoiceNumber: " + invoiceNumber);
        connection.log(LogLevel.INFO, "  authorizationId: " + authorizationId);
        connection.log(LogLevel.INFO, "  date: " + date);
        connection.log(LogLevel.INFO, "  time: " + time);
        connection.log(LogLevel.INFO, "  issuerName: " + issuerName);
        connection.log(LogLevel.INFO, "  merchantNo: " + merchantNo);
        connection.log(LogLevel.INFO, "  processingCode: " + processingCode);
        connection.log(LogLevel.INFO, "  posEntryMode: " + posEntryMode);
        connection.log(LogLevel.INFO, "  posConditionCode: " + posConditionCode);
        connection.log(LogLevel.INFO, "  captureReference: " + captureReference);
        connection.log(LogLevel.INFO, "  visualResponseCode: " + visualResponseCode);
        connection.log(LogLevel.INFO, "  cardholderVerificationCharacter: " + cardholderVerificationCharacter);
        connection.log(LogLevel.INFO, "  rrn: " + rrn);
        connection.log(LogLevel.INFO, "  applicationId: " + applicationId);
        connection.log(LogLevel.INFO, "  tc: " + tc);
        connection.log(LogLevel.INFO, "  tvr: " + tvr);
        connection.log(LogLevel.INFO, "  terminalId: " + terminalId);
        connection.log(LogLevel.INFO, "  batchNo: " + batchNo);
        connection.log(LogLevel.INFO, "  applicationLabel: " + applicationLabel);
        connection.log(LogLevel.INFO, "  visualHostResponse: " + visualHostResponse);
        connection.log(LogLevel.INFO, "  approve: " + approve);
        // flags is null when part 0x14 was absent; otherwise at most its first three bytes are
        // logged, each through Utils.formatFlagByteForLog.
        if (flags != null) {
            for (int i = 0; i < flags.length && i < 3; i++) {
                connection.log(LogLevel.INFO, "  flags[" + i + "]: " + Utils.formatFlagByteForLog(flags[i]));
            }
        }
        connection.log(LogLevel.INFO, "  currencyCode: " + currencyCode);
        connection.log(LogLevel.INFO, "  cardDataEnc: " + cardDataEnc);
        connection.log(LogLevel.INFO, "  pdsCount: " + pdsCount);
        connection.log(LogLevel.INFO, "  pinBlock: " + maskForLog(pinBlock));
        connection.log(LogLevel.INFO, "  mac: " + mac);
        connection.log(LogLevel.INFO, "  tsi: " + tsi);
        connection.log(LogLevel.INFO, "  panHash: " + panHash);
        connection.log(LogLevel.INFO, "  transactionId: " + transactionId);
        connection.log(LogLevel.INFO, "  dateTime: " + dateTime);
        // An absent messagePerformedId is logged as an empty string rather than as null.
        connection.log(LogLevel.INFO, "  messagePerformedId: " + ((messagePerformedId != null) ? messagePerformedId.name() : ""));
        connection.log(LogLevel.INFO, "<< " + getId().name() + getType() + " AuthorizationResult end");
    }

    /**
     * Returns null for null input, otherwise a marker holding only the length; a 16-character
     * value becomes ***(16).
     */
    private static String maskForLog(String value) {
        if (value == null) {
            return null;
        }
        return "***(" + value.length() + ")";
    }

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Returns null, so no acknowledgement message class is named for an authorization result,
     * unlike BreakRequestMessage.
     */
    @Override
    public Class<? extends SentMessage> getAckMessageClass() {
        return null;
    }
}
