/*
 * Builds the outgoing transaction-initiation request. Chained setters store up to 21 values,
 * mostly strings plus a three-byte flag array, and the payload is serialized from them on demand.
 * Numeric setters zero-pad their input when it is set, while field widths are applied only during
 * serialization, by passing them to Utils. writePayload and getPayloadLength each rebuild the
 * payload from the current fields, so both must see the same state. getAckMessageClass names
 * InitiateTransactionAckMessage as the reply, and writeToLog prints every field with card data
 * masked.
 */
package lv.welronor.ecremv.lib.base.messages.sent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.Utils;
import lv.welronor.ecremv.lib.base.exceptions.message.BadMessagePartException;
import lv.welronor.ecremv.lib.base.messages.AbstractMessage;
import lv.welronor.ecremv.lib.base.messages.ReceivedMessage;
import lv.welronor.ecremv.lib.base.messages.SentMessage;
import lv.welronor.ecremv.lib.base.messages.received.InitiateTransactionAckMessage;

public class InitiateTransactionMessage extends SentMessage {
	/**
	 * Type code returned by getType; writeToLog appends it directly after the id name.
	 */
	public static final String TYPE = "10";

	protected String ecrNumber;
	protected String receiptNumber;
	protected String transactionAmount;
	protected String transactionAmount2;
	protected String currencyCode;
	protected String productCodes;
	protected String track1Data;
	protected String track2Data;

	protected String track3Data;
	protected byte[] flags;
	protected String authorizationId;
	protected String rrn;
	protected String pan;
	protected String expDate;
	protected String invoiceNumber;
	protected String cardDataEnc;

	protected String merchantId;
	protected String loyaltyData;
	protected String challenge;
	protected String transactionId;
	protected String dateTime;

	public InitiateTransactionMessage(AbstractMessage.Id id) {
		super(id);

		// Filling the flags here means a fresh message already has the three-byte array that the
		// getters and writeToLog index directly.
		initializeFlags();
	}

	/**
	 * Creates the default bytes only when none exist, so each flag setter can call this first
	 * without erasing bits already set. Each byte starts as 0x80, with only bit 7 set.
	 */
	private void initializeFlags() {
		if (flags == null) {
			flags = new byte[3];

			flags[0] = (byte)0;
			flags[0] |= (1 << 7);

			flags[1] = (byte)0;
			flags[1] |= (1 << 7);

			// (byte)(1 << 7) narrows 128 to a byte, giving -128, which has the same 0x80 bit
			// pattern as the two bytes above.
			flags[2] = (byte)(1 << 7);
		}
	}

	public InitiateTransactionMessage setEcrNumber(String ecrNumber) {
		this.ecrNumber = ecrNumber;

		return this;
	}

	/**
	 * Parses the text as an int and zero-pads it to 10 digits, so "42" becomes "0000000042".
	 * Non-numeric text or a value outside the int range throws NumberFormatException here rather
	 * than at send time, and null clears the field.
	 */
	public InitiateTransactionMessage setReceiptNumber(String receiptNumber) {
		if (receiptNumber != null) {
			this.receiptNumber = String.format("%010d", Integer.valueOf(receiptNumber));
		} else {
			this.receiptNumber = null;
		}

		return this;
	}

	/**
	 * Pads to 12 digits, so "1250" becomes "000000001250". Because the text is parsed as an int,
	 * the amount must not exceed 2147483647.
	 */
	public InitiateTransactionMessage setTransactionAmount(String transactionAmount) {

		if (transactionAmount != null) {
			this.transactionAmount = String.format("%012d", Integer.valueOf(transactionAmount));
		} else {
			this.transactionAmount = null;
		}

		return this;
	}

	/**
	 * Parsed and padded exactly like setTransactionAmount.
	 */
	public InitiateTransactionMessage setTransactionAmount2(String transactionAmount2) {

		if (transactionAmount2 != null) {
			this.transactionAmount2 = String.format("%012d", Integer.valueOf(transactionAmount2));
		} else {
			this.transactionAmount2 = null;
		}

		return this;
	}

	public InitiateTransactionMessage setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;

		return this;
	}

	public InitiateTransactionMessage setProductCodes(String productCodes) {
		this.productCodes = productCodes;

		return this;
	}

	public InitiateTransactionMessage setTrack1Data(String track1Data) {
		this.track1Data = track1Data;

		return this;
	}

	public InitiateTransactionMessage setTrack2Data(String track2Data) {
		this.track2Data = track2Data;

		return this;
	}

	public InitiateTransactionMessage setTrack3Data(String track3Data) {
		this.track3Data = track3Data;

		return this;
	}

	/**
	 * Each flag setter first makes sure flags exists, then sets one bit with OR or clears it with
	 * AND-NOT, leaving the other bits, bit 7 included, as they were. This one works on bit 0 of
	 * flags[0].
	 */
	public InitiateTransactionMessage setFlagChainedTransactions(boolean enable) {
		initializeFlags();

		if (enable) {
			flags[0] |= (1 << 0);
		} else {
			flags[0] &= ~(1 << 0);
		}

		return this;
	}

	public InitiateTransactionMessage setFlagEmvFallbackMode(boolean enable) {
		initializeFlags();

		if (enable) {
			flags[0] |= (1 << 1);
		} else {
			flags[0] &= ~(1 << 1);
		}

		return this;
	}

	public InitiateTransactionMessage setFlagIgnoreLoyalty(boolean enable) {
		initializeFlags();

		if (enable) {
			flags[0] |= (1 << 2);
		} else {
			flags[0] &= ~(1 << 2);
		}

		return this;
	}

	public InitiateTransactionMessage setFlagSequentialJournalReading(boolean enable) {
		initializeFlags();

		if (enable) {
			flags[0] |= (1 << 3);
		} else {
			flags[0] &= ~(1 << 3);
		}

		return this;
	}

	public InitiateTransactionMessage setFlagRfu(boolean enable) {
		initializeFlags();

		if (enable) {
			flags[0] |= (1 << 4);
		} else {
			flags[0] &= ~(1 << 4);
		}

		return this;
	}

	public InitiateTransactionMessage setFlagSofMode(boolean enable) {
		initializeFlags();

		if (enable) {
			flags[0] |= (1 << 5);
		} else {
			flags[0] &= ~(1 << 5);
		}

		return this;
	}

	public InitiateTransactionMessage setFlagInitiatedByPosAuditor(boolean enable) {
		initializeFlags();

		if (enable) {
			flags[0] |= (1 << 6);
		} else {
			flags[0] &= ~(1 << 6);
		}

		return this;
	}

	/**
	 * From here on the setters work on flags[1], bits 0 to 4 and bit 6.
	 */
	public InitiateTransactionMessage setFlagAskForPin(boolean enable) {
		initializeFlags();

		if (enable) {
			flags[1] |= (1 << 0);
		} else {
			flags[1] &= ~(1 << 0);
		}

		return this;
	}

	public InitiateTransactionMessage setFlagFile05ContainsExtraData(boolean enable) {
		initializeFlags();

		if (enable) {
			flags[1] |= (1 << 1);
		} else {
			flags[1] &= ~(1 << 1);
		}

		return this;
	}

	public InitiateTransactionMessage setFlagDoNotRequestCardForVoid(boolean enable) {
		initializeFlags();

		if (enable) {
			flags[1] |= (1 << 2);
		} else {
			flags[1] &= ~(1 << 2);
		}

		return this;
	}

	public InitiateTransactionMessage setFlagAskToRemoveCard(boolean enable) {
		initializeFlags();

		if (enable) {
			flags[1] |= (1 << 3);
		} else {
			flags[1] &= ~(1 << 3);
		}

		return this;
	}

	public InitiateTransactionMessage setFlagCashPresent(boolean enable) {
		initializeFlags();

		if (enable) {
			flags[1] |= (1 << 4);
		} else {
			flags[1] &= ~(1 << 4);
		}

		return this;
	}

	/**
	 * This is bit 6 of flags[1], which getFlagExtendedAuthorizationResult reads back.
	 */
	public InitiateTransactionMessage setFlagExtendedAuthorizationResult(boolean enable) {
		initializeFlags();

		if (enable) {
			flags[1] |= (1 << 6);
		} else {
			flags[1] &= ~(1 << 6);
		}

		return this;
	}

	public InitiateTransactionMessage setAuthorizationId(String authorizationId) {
		this.authorizationId = authorizationId;

		return this;
	}

	public InitiateTransactionMessage setRrn(String rrn) {
		this.rrn = rrn;

		return this;
	}

	public InitiateTransactionMessage setPan(String pan) {
		this.pan = pan;

		return this;
	}

	public InitiateTransactionMessage setExpDate(String expDate) {
		this.expDate = expDate;

		return this;
	}

	public InitiateTransactionMessage setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;

		return this;
	}

	public InitiateTransactionMessage setCardDataEnc(String cardDataEnc) {
		this.cardDataEnc = cardDataEnc;

		return this;
	}

	public InitiateTransactionMessage setMerchantId(String merchantId) {
		this.merchantId = merchantId;

		return this;
	}

	public InitiateTransactionMessage setLoyaltyData(String loyaltyData) {
		this.loyaltyData = loyaltyData;

		return this;
	}

	public InitiateTransactionMessage setChallenge(String challenge) {
		this.challenge = challenge;

		return this;
	}

	public InitiateTransactionMessage setTransactionId(String transactionId) {
		this.transactionId = transactionId;

		return this;
	}

	public InitiateTransactionMessage setDateTime(String dateTime) {
		this.dateTime = dateTime;

		return this;
	}

	/**
	 * Writes the whole payload, built from the fields as they are at this moment, in a single
	 * call.
	 */
	@Override
	public void writePayload(OutputStream os) throws IOException, BadMessagePartException {
		os.write(preparePayload());
	}

	/**
	 * Builds the full payload just to measure it, so the length matches what writePayload sends
	 * only if no setter runs between the two calls.
	 */
	@Override
	protected int getPayloadLength() throws IOException, BadMessagePartException {
		return preparePayload().length;
	}

	/**
	 * Writes the 21 fields in a fixed order with FIELD_SEPARATOR after every field but the last,
	 * 20 separators in all. A null field writes nothing, but its separator is still written, so
	 * each field keeps its position. With every string left null, the payload is the three default
	 * flag bytes plus the 20 separators.
	 */
	private byte[] preparePayload() throws IOException, BadMessagePartException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		if (ecrNumber != null) {
			// Fixed-width fields go to exactBytesFromString with their required width, here 2.
			// Fields of variable length, such as the track data, go to maxLimitedByesFromString
			// with an upper bound.
			baos.write(Utils.exactBytesFromString(ecrNumber, 2));
		}

		baos.write(FIELD_SEPARATOR);

		if (receiptNumber != null) {
			// A value formatted by setReceiptNumber from a non-negative number is already 10
			// characters, the width passed here.
			baos.write(Utils.exactBytesFromString(receiptNumber, 10));
		}

		baos.write(FIELD_SEPARATOR);

		if (transactionAmount != null) {
			// For a non-negative amount the setter already produced the 12 characters passed here;
			// the same holds for the second amount.
			baos.write(Utils.exactBytesFromString(transactionAmount, 12));
		}

		baos.write(FIELD_SEPARATOR);

		if (transactionAmount2 != null) {
			baos.write(Utils.exactBytesFromString(transactionAmount2, 12));
		}

		baos.write(FIELD_SEPARATOR);

		if (currencyCode != null) {
			baos.write(Utils.exactBytesFromString(currencyCode, 3));
		}

		baos.write(FIELD_SEPARATOR);

		if (productCodes != null) {
			baos.write(Utils.exactBytesFromString(productCodes, 6));
		}

		baos.write(FIELD_SEPARATOR);

		if (track1Data != null) {
			baos.write(Utils.maxLimitedByesFromString(track1Data, 76));
		}

		baos.write(FIELD_SEPARATOR);

		if (track2Data != null) {
			baos.write(Utils.maxLimitedByesFromString(track2Data, 37));
		}

		baos.write(FIELD_SEPARATOR);

		if (track3Data != null) {
			baos.write(Utils.maxLimitedByesFromString(track3Data, 107));
		}

		baos.write(FIELD_SEPARATOR);

		// The flag bytes are written raw, not as text, between two separators.
		if (flags != null) {
			baos.write(flags);
		}

		baos.write(FIELD_SEPARATOR);

		if (authorizationId != null) {
			baos.write(Utils.exactBytesFromString(authorizationId, 6));
		}

		baos.write(FIELD_SEPARATOR);

		if (rrn != null) {
			baos.write(Utils.exactBytesFromString(rrn, 12));
		}

		baos.write(FIELD_SEPARATOR);

		if (pan != null) {
			baos.write(Utils.maxLimitedByesFromString(pan, 19));
		}

		baos.write(FIELD_SEPARATOR);

		if (expDate != null) {
			baos.write(Utils.exactBytesFromString(expDate, 4));
		}

		baos.write(FIELD_SEPARATOR);

		if (invoiceNumber != null) {
			baos.write(Utils.exactBytesFromString(invoiceNumber, 6));
		}

		baos.write(FIELD_SEPARATOR);

		if (cardDataEnc != null) {
			baos.write(Utils.maxLimitedByesFromString(cardDataEnc, 32));
		}

		baos.write(FIELD_SEPARATOR);

		if (merchantId != null) {
			baos.write(Utils.exactBytesFromString(merchantId, 2));
		}

		baos.write(FIELD_SEPARATOR);

		if (loyaltyData != null) {
			baos.write(Utils.maxLimitedByesFromString(loyaltyData, 140));
		}

		baos.write(FIELD_SEPARATOR);

		if (challenge != null) {
			baos.write(Utils.exactBytesFromString(challenge, 8));
		}

		baos.write(FIELD_SEPARATOR);

		if (transactionId != null) {
			baos.write(Utils.maxLimitedByesFromString(transactionId, 40));
		}

		baos.write(FIELD_SEPARATOR);

		if (dateTime != null) {
			baos.write(Utils.exactBytesFromString(dateTime, 12));
		}

		return baos.toByteArray();
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public Class<? extends ReceivedMessage> getAckMessageClass() {
		return InitiateTransactionAckMessage.class;
	}

	public String getEcrNumber() {
		return ecrNumber;
	}

	public String getReceiptNumber() {
		return receiptNumber;
	}

	/**
	 * BigInteger.valueOf sign-extends the byte, which leaves bits 0 to 6 unchanged. testBit(6)
	 * therefore reads the bit the setter changed even when bit 7 makes the byte negative.
	 */
	public boolean getFlagExtendedAuthorizationResult() {
		return BigInteger.valueOf(flags[1]).testBit(6);
	}

	/**
	 * Reads bit 1 of flags[0] in the same way.
	 */
	public boolean getFlagEmvFallbackMode() {
		return BigInteger.valueOf(flags[0]).testBit(1);
	}

	@Override
	public void writeToLog(EcrConnection connection) {
		// Start and end lines bracket the field dump, and the id name and type code are joined
		// with no space between them.
		connection.log(EcrConnection.LogLevel.INFO, ">> " + getId().name() + getType() + " InitiateTransaction start");
		// Unmasked fields print their stored value, and a null one prints as null through string
		// concatenation.
		connection.log(EcrConnection.LogLevel.INFO, "  ecrNumber: " + ecrNumber);
		connection.log(EcrConnection.LogLevel.INFO, "  receiptNumber: " + receiptNumber);
		connection.log(EcrConnection.LogLevel.INFO, "  transactionAmount: " + transactionAmount);
		connection.log(EcrConnection.LogLevel.INFO, "  transactionAmount2: " + transactionAmount2);
		connection.log(EcrConnection.LogLevel.INFO, "  currencyCode: " + currencyCode);
		connection.log(EcrConnection.LogLevel.INFO, "  productCodes: " + productCodes);
		// card data is only logged as present or absent
		connection.log(EcrConnection.LogLevel.INFO, "  track1Data: " + (track1Data != null ? "***" : null));
		connection.log(EcrConnection.LogLevel.INFO, "  track2Data: " + (track2Data != null ? "***" : null));
		connection.log(EcrConnection.LogLevel.INFO, "  track3Data: " + (track3Data != null ? "***" : null));
		// The fixed indexes 0 to 2 rely on the three-byte array created by initializeFlags.
		connection.log(EcrConnection.LogLevel.INFO, "  flags[0]: " + Utils.formatFlagByteForLog(flags[0]));
		connection.log(EcrConnection.LogLevel.INFO, "  flags[1]: " + Utils.formatFlagByteForLog(flags[1]));
		connection.log(EcrConnection.LogLevel.INFO, "  flags[2]: " + Utils.formatFlagByteForLog(flags[2]));
		connection.log(EcrConnection.LogLevel.INFO, "  authorizationId: " + authorizationId);
		connection.log(EcrConnection.LogLevel.INFO, "  rrn: " + rrn);
		connection.log(EcrConnection.LogLevel.INFO, "  pan: " + (pan != null ? "***" : null));
		connection.log(EcrConnection.LogLevel.INFO, "  expDate: " + (expDate != null ? "***" : null));
		connection.log(EcrConnection.LogLevel.INFO, "  invoiceNumber: " + invoiceNumber);
		connection.log(EcrConnection.LogLevel.INFO, "  cardDataEnc: " + (cardDataEnc != null ? "***" : null));
		connection.log(EcrConnection.LogLevel.INFO, "  merchantId: " + merchantId);
		connection.log(EcrConnection.LogLevel.INFO, "  loyaltyData: " + loyaltyData);
		connection.log(EcrConnection.LogLevel.INFO, "  challenge: " + challenge);
		connection.log(EcrConnection.LogLevel.INFO, "  transactionId: " + transactionId);
		connection.log(EcrConnection.LogLevel.INFO, "  dateTime: " + dateTime);
		connection.log(EcrConnection.LogLevel.INFO, ">> " + getId().name() + getType() + " InitiateTransaction end");
	}
}
