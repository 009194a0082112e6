/*
 * Builds the JSON command packets this client sends to the central server and parses the server's
 * replies, handing each result to whichever listener is registered for it. Each outgoing packet is
 * an envelope with NUMBER_PACKET set to 1 and MESSAGE holding the request as a JSON string, not a
 * nested object. Command.makeSndCommand turns that envelope into bytes. Some builders return those
 * bytes to the caller; the others send them at once on a new "Sender" thread over the connection
 * from CcsSender. Incoming bytes go through parseData, parseCommand and parseTextCommand, which
 * parse the envelope, parse MESSAGE a second time and switch on its MESSAGE_TYPE to a per-type
 * parser. The static listener slots and several XBTConfig fields are the state shared between the
 * sending and the receiving sides.
 */
package lorbetro.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import lorbetro.cache.PaycheckContainer;
import lorbetro.cache.TransactionVoidPaychecks;
import lorbetro.clicktaxi.structures.RSPassenger;
import lorbetro.config.XBTConfig;
import lorbetro.dev.softtaximeter.structures.TripTariffData;
import lorbetro.dev.taximeter.structures.AdditionalPaymentInfo;
import lorbetro.dev.taximeter.structures.AlfaBankPaymentInfo;
import lorbetro.dev.taximeter.structures.ClientCardPaymentInfo;
import lorbetro.dev.taximeter.structures.FareTariffDetails;
import lorbetro.dev.taximeter.structures.LpbPaymentInfo;
import lorbetro.dev.taximeter.structures.MobilityPaymentInfo;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.dev.taximeter.structures.PinsPaymentInfo;
import lorbetro.integration.XBT_Integration;
import lorbetro.log.Log;
import lorbetro.network.commands.AdjustCoordsRequest;
import lorbetro.network.commands.AdjustCoordsResponse;
import lorbetro.network.commands.CalibratorLogRequest;
import lorbetro.network.commands.CalibratorLogResponse;
import lorbetro.network.commands.CardUnifiedRequest;
import lorbetro.network.commands.CardUnifiedResponse;
import lorbetro.network.commands.CcsTransactionVoid;
import lorbetro.network.commands.Command;
import lorbetro.network.commands.ConfirmDriverSession;
import lorbetro.network.commands.ConfirmDriverSessionResponse;
import lorbetro.network.commands.ContinueDriverShift;
import lorbetro.network.commands.ContinueDriverShiftResponse;
import lorbetro.network.commands.DriverFinanceInfoRequest;
import lorbetro.network.commands.DriverFinanceInfoResponse;
import lorbetro.network.commands.DriverSubscriptionStatusesRequest;
import lorbetro.network.commands.DriverSubscriptionStatusesResponse;
import lorbetro.network.commands.GetAdditionalOrderInfoRequest;
import lorbetro.network.commands.GetAdditionalOrderInfoResponse;
import lorbetro.network.commands.GetDriverSession;
import lorbetro.network.commands.GetDriverSessionResponse;
import lorbetro.network.commands.GetLoyaltyInfoRequest;
import lorbetro.network.commands.GetLoyaltyInfoResponse;
import lorbetro.network.commands.GetShiftBalanceInfoRequest;
import lorbetro.network.commands.GetShiftBalanceInfoResponse;
import lorbetro.network.commands.GetShiftHistoryRequest;
import lorbetro.network.commands.GetShiftHistoryResponse;
import lorbetro.network.commands.GetShiftRemainingTimeRequest;
import lorbetro.network.commands.GetShiftRemainingTimeResponse;
import lorbetro.network.commands.GetShiftTransactionHistoryRequest;
import lorbetro.network.commands.GetShiftTransactionHistoryResponse;
import lorbetro.network.commands.LCardValidationResponse;
import lorbetro.network.commands.MobilityPayment;
import lorbetro.network.commands.MobilityPaymentResponse;
import lorbetro.network.commands.MobilityValidation;
import lorbetro.network.commands.PlanningDateTimeRequest;
import lorbetro.network.commands.SignCarToBonusRouteRequest;
import lorbetro.network.commands.SignCarToBonusRouteResponse;
import lorbetro.network.commands.StartDriverSession;
import lorbetro.network.commands.StartDriverSessionResponse;
import lorbetro.network.commands.TariffVerificationRequest;
import lorbetro.network.commands.TariffVerificationResponse;
import lorbetro.network.commands.TerminateDriverSession;
import lorbetro.network.commands.TerminateDriverSessionResponse;
import lorbetro.network.commands.VoucherRequest;
import lorbetro.network.commands.VoucherResponse;
import lorbetro.network.commands.WaypointRequest;
import lorbetro.network.commands.WaypointResponse;
import lorbetro.network.interfaces.BonusRoutesInterface;
import lorbetro.network.interfaces.CacheInterface;
import lorbetro.network.interfaces.DriverRegistrationInterface;
import lorbetro.network.interfaces.GetLastPaycheckInterface;
import lorbetro.network.interfaces.IShiftFinanceInfo;
import lorbetro.network.interfaces.LCardInterface;
import lorbetro.network.interfaces.MobilityInterface;
import lorbetro.network.interfaces.OrderInfoInterface;
import lorbetro.network.structures.AdditionalOrderInfo;
import lorbetro.network.structures.Waypoint;
import lorbetro.utils.PredefinedExtra;

public class TcpCommandHandler {
	
	private static final String TAG = "CCS_COMMAND_HANDLER";
	public static final byte MSG_CONNECTION_OK = 0x00;

	/**
	 * One static slot per listener kind, shared by every caller. A set call replaces whatever was
	 * registered before, and a remove call clears the slot. Every dispatch below checks for null,
	 * so a reply that arrives while its slot is empty is dropped without notice.
	 */
	private static LCardInterface lcardInterface = null;
	private static GetLastPaycheckInterface getLastPaycheckInterface = null;
	/**
	 * The same MobilityInterface type fills two separate slots. Card-validation replies go only to
	 * this slot, and payment replies (type 4) go only to mobilityPaymentInterface, so one object
	 * may be registered in either slot or in both.
	 */
	public static MobilityInterface mobilityValidationInterface = null;
	public static MobilityInterface mobilityPaymentInterface = null;
	public static DriverRegistrationInterface driverRegistrationInterface = null;
	public static CacheInterface cacheInterface = null;
	public static OrderInfoInterface orderInfoInterface = null;
	public static BonusRoutesInterface bonusRoutesInterface = null;
	public static IShiftFinanceInfo iShiftFinanceInfo = null;

	/**
	 * Holds the listener for card validation, loyalty info, tariff verification, unified card and
	 * voucher replies. socketTimeout and connectionProblem report to it through serverError.
	 */
	public static void setLCardInterface(LCardInterface i) {
		lcardInterface = i;
	}

	public static void removeLCardInterface() {
		lcardInterface = null;
	}

	/**
	 * The registered object receives type 26 results from parseLastPaycheck, and also the timeout
	 * and server-error notices.
	 */
	public static void setGetLastPaycheckInterface(GetLastPaycheckInterface i) {
		getLastPaycheckInterface = i;
	}

	public static void removeGetLastPaycheckInterface() {
		getLastPaycheckInterface = null;
	}

	public static void setMobilityPaymentInterface(MobilityInterface i) {
		mobilityPaymentInterface = i;
	}

	public static void removeMobilityPaymentInterface() {
		mobilityPaymentInterface = null;
	}

	public static void setMobilityValidationInterface(MobilityInterface i) {
		mobilityValidationInterface = i;
	}

	public static void removeMobilityValidationInterface() {
		mobilityValidationInterface = null;
	}

	public static void setDriverRegistrationInterface(DriverRegistrationInterface i) {
		driverRegistrationInterface = i;
	}

	public static void removeDriverRegistrationInterface() {
		driverRegistrationInterface = null;
	}

	/**
	 * The cache listener receives paycheck and void errors. Both the timeout path and the
	 * connection-problem path call its socketTimeout method.
	 */
	public static void setCacheInterface(CacheInterface interf) {
		cacheInterface = interf;
	}

	public static void removeCacheInterface() {
		cacheInterface = null;
	}

	public static void setOrderInfoInterface(OrderInfoInterface interf) {
		orderInfoInterface = interf;
	}

	public static void removeOrderInfoInterface() {
		orderInfoInterface = null;
	}

	public static void setBonusRoutesInterface(BonusRoutesInterface interf) {
		bonusRoutesInterface = interf;
	}

	public static void removeBonusRoutesInterface() {
		bonusRoutesInterface = null;
	}
	
	/**
	 * Despite the "ShiftTime" in its name, this slot is the one listener for shift remaining time,
	 * shift balance, transaction history and shift history replies.
	 */
	public static void setShiftTimeInterface (IShiftFinanceInfo interf)
	{
		iShiftFinanceInfo = interf;
	}
	
	public static void removeShiftTimeInterface ()
	{
		iShiftFinanceInfo = null;
	}

    /**
     * Builds a validation packet from a MobilityValidation object that carries the device IMEI and
     * the amount. Any MESSAGE_TYPE has to come from that class's own fields, because none is added
     * here. The method returns null if the envelope cannot be built, so callers must check for
     * null before sending.
     */
    public static byte[] makeMOBILITY_VALIDATION(double sum) {
        Log.d(TAG, "make mobility validation " + sum);
        MobilityValidation mobilityCheck = new MobilityValidation();
        mobilityCheck.IMEI = XBTConfig.IMEI;
        mobilityCheck.SUM = sum;
        // Gson writes the request object to a JSON string, and that string is stored as the value
        // of MESSAGE. The receiving side therefore has to decode MESSAGE as a second document,
        // just as parseTextCommand does for incoming data.
        Gson gson = new GsonBuilder().create();
        String msg = gson.toJson(mobilityCheck);
        JSONObject validationCheckCommand = new JSONObject();
        try {
            validationCheckCommand.put("NUMBER_PACKET", 1);
            validationCheckCommand.put("MESSAGE", msg);
        } catch (JSONException ex) {
            Log.e(TAG, "MOBILITY_CHECK command building error", ex);
            return null;
        }
        Log.d(TAG, "SND: " + validationCheckCommand.toString());
        byte[] command = Command.makeSndCommand(validationCheckCommand.toString());
        return command;
    }

    /**
     * Has the same shape as the validation builder, but uses a MobilityPayment object. Incoming
     * messages of type 4 are delivered to mobilityPaymentInterface through
     * parseMobilityPaymentResponse.
     */
    public static byte[] makeMOBILITY_PAYMENT(double sum) {
        Log.d(TAG, "make mobility payment " + sum);
        MobilityPayment mobilityPayment = new MobilityPayment();
        mobilityPayment.IMEI = XBTConfig.IMEI;
        mobilityPayment.SUM = sum;
        Gson gson = new GsonBuilder().create();
        String msg = gson.toJson(mobilityPayment);
        JSONObject paymentCommand = new JSONObject();
        try {
            paymentCommand.put("NUMBER_PACKET", 1);
            paymentCommand.put("MESSAGE", msg);
        } catch (JSONException ex) {
            Log.e(TAG, "MOBILITY_PAYMENT command building error", ex);
            return null;
        }
        Log.d(TAG, "SND: " + paymentCommand.toString());
        byte[] command = Command.makeSndCommand(paymentCommand.toString());
        return command;
    }

    /**
     * Requests a stored paycheck by its offset with MESSAGE_TYPE 26. Type 26 messages are parsed
     * by parseLastPaycheck, which reads OFFSET back and passes it to the listener, so the caller
     * can match the result to the number it asked for.
     */
    public static byte[] makeGET_PAYCHECK(int paycheckNumber) {
        Log.d(TAG, "make get paycheck " + paycheckNumber);
        JSONObject paycheckCommand = new JSONObject();
        try {
            paycheckCommand.put("NUMBER_PACKET", 1);
            JSONObject message = new JSONObject();
            message.put("IMEI", XBTConfig.IMEI);
            message.put("MESSAGE_TYPE", 26);
            message.put("OFFSET", paycheckNumber);
            paycheckCommand.put("MESSAGE", message.toString());
        } catch (JSONException ex) {
            Log.e(TAG, "GET_PAYCHECK command building error", ex);
            return null;
        }
        Log.d(TAG, "SND: " + paycheckCommand.toString());
        byte[] command = Command.makeSndCommand(paycheckCommand.toString());
        return command;
    }

    /**
     * Builds a type 1 card check with the card number, the amount and CARD_SUBTYPE_NEED set to
     * true. Type 1 messages come back through parseLoyaltyCardResponse, which routes them by the
     * CARD_TYPE field.
     */
    public static byte[] makeVALIDATE_CLIENT_CARD(String cardNumber, double sum) {
        Log.d(TAG, "make client card validation " + cardNumber);
        JSONObject validationCheckCommand = new JSONObject();
        try {
            validationCheckCommand.put("NUMBER_PACKET", 1);
            JSONObject message = new JSONObject();
            message.put("IMEI", XBTConfig.IMEI);
            message.put("MESSAGE_TYPE", 1);
            message.put("CARD_NUMBER", cardNumber);
            message.put("SUM", sum);
            message.put("CARD_SUBTYPE_NEED", true);
            validationCheckCommand.put("MESSAGE", message.toString());
        } catch (JSONException ex) {
            Log.e(TAG, "VALIDATE_CARD command building error", ex);
            return null;
        }
        Log.d(TAG, "SND: " + validationCheckCommand.toString());
        byte[] command = Command.makeSndCommand(validationCheckCommand.toString());
        return command;
    }

    /**
     * Serializes a Paycheck into a type 25 message and changes the given Paycheck in place along
     * the way: ids, the JSON string fields and TABLET_TIME are all written into it. If it is
     * called again on the same object, those fields are computed afresh. It returns null if JSON
     * building fails.
     */
    public static byte[] makePAYCHECK(Paycheck paycheck, boolean isBatch) {
        Log.d(TAG, "make paycheck");
        JSONObject paycheckCommand = new JSONObject();
        try {
            paycheckCommand.put("NUMBER_PACKET", 1);
            JSONObject message = new JSONObject();
            message.put("IMEI", XBTConfig.IMEI);
            message.put("MESSAGE_TYPE", 25);

            message.put("IS_BATCH", isBatch);

            // A fixed-price receipt takes its nominal and voucher ids from the current trip
            // settings. Without those settings the ids keep whatever the paycheck already held,
            // and the only trace is the error log.
            if (paycheck.isFixedPrice()) {
                if (XBTConfig.tripRuntimeSettings != null) {
                    paycheck.NOMINAL_ID = XBTConfig.tripRuntimeSettings.fixedPriceId;
                    paycheck.VOUCHER_ID = XBTConfig.tripRuntimeSettings.voucherId;
                } else {
                    Log.e(TAG, "tripRuntimeSettings = null for fixed price receipt");
                }
            }
            // The tariff id is overwritten whenever trip settings exist, whether or not the price
            // is fixed.
            if (XBTConfig.tripRuntimeSettings != null) {
                paycheck.TARIFF_ID = XBTConfig.tripRuntimeSettings.tariffId;
            }
            Gson gson = new GsonBuilder().create();
            // Each payment block that is present becomes one entry with a numeric TYPE (1 to 5),
            // and its details are stored as a JSON string in MESSAGE. For example, with mobility
            // and pins both set, ADD_PAY_INFO is an array of two entries with TYPE 1 and 2. With
            // none set it is "[]". parseLastPaycheck reads these same codes back.
            ArrayList<AdditionalPaymentInfo> paycheckInfo = new ArrayList<>();
            if (paycheck.mobility != null) {
                AdditionalPaymentInfo addPayInfo = new AdditionalPaymentInfo();
                addPayInfo.TYPE = 1;
                addPayInfo.MESSAGE = gson.toJson(paycheck.mobility);
                paycheckInfo.add(addPayInfo);
            }
            if (paycheck.pins != null) {
                AdditionalPaymentInfo addPayInfo = new AdditionalPaymentInfo();
                addPayInfo.TYPE = 2;
                addPayInfo.MESSAGE = gson.toJson(paycheck.pins);
                paycheckInfo.add(addPayInfo);
            }
            if (paycheck.clientCardPayment != null) {
                AdditionalPaymentInfo addPayInfo = new AdditionalPaymentInfo();
                addPayInfo.TYPE = 3;
                addPayInfo.MESSAGE = gson.toJson(paycheck.clientCardPayment);
                paycheckInfo.add(addPayInfo);
            }
            if (paycheck.lpbPayment != null) {
                AdditionalPaymentInfo addPayInfo = new AdditionalPaymentInfo();
                addPayInfo.TYPE = 4;
                addPayInfo.MESSAGE = gson.toJson(paycheck.lpbPayment);
                paycheckInfo.add(addPayInfo);
            }
            if (paycheck.alfabankPayment != null) {
                AdditionalPaymentInfo addPayInfo = new AdditionalPaymentInfo();
                addPayInfo.TYPE = 5;
                addPayInfo.MESSAGE = gson.toJson(paycheck.alfabankPayment);
                paycheckInfo.add(addPayInfo);
            }
            paycheck.ADD_PAY_INFO = gson.toJson(paycheckInfo.toArray());
            // TRIP_DATA is written only when TAX_TYPE is "SOFT". parseLastPaycheck restores
            // tripData under the same condition, so both sides have to agree on the mode.
            if (XBTConfig.TAX_TYPE.equals("SOFT")) {
                paycheck.TRIP_DATA = gson.toJson(paycheck.tripData);
            }
            // Waypoints and extras are always written as JSON strings, and Gson writes "null" when
            // a list is null. Tariff details are written only when present, so otherwise
            // TARIFF_DETAILS keeps its previous value.
            paycheck.WAYPOINTS = gson.toJson(paycheck.listWaypoints);
            paycheck.EXTRAS_LIST = gson.toJson(paycheck.extrasList);
            if (paycheck.tariffDetails != null) {
                paycheck.TARIFF_DETAILS = gson.toJson(paycheck.tariffDetails);
            }
            // Before the map is serialized, each passenger's payment string is rebuilt from
            // paymentInfo, so SHARED_PASSENGERS carries that info as a nested JSON string. The
            // loop is synchronized on the map itself, so it waits for any other code holding that
            // same lock. parseLastPaycheck reverses this conversion.
            if (paycheck.sharedPassengers != null) {
                Log.d(TAG, "shared passengers not null");
                synchronized (paycheck.sharedPassengers) {
                    for (Object aKey : paycheck.sharedPassengers.keySet()) {
                        RSPassenger p = paycheck.sharedPassengers.get(aKey);
                        p.payment = gson.toJson(p.paymentInfo);
                    }
                }
                paycheck.SHARED_PASSENGERS = gson.toJson(paycheck.sharedPassengers);
            }
            // The tablet's local time at build time is stored as day.month.year
            // hours:minutes:seconds. Locale.US keeps the digits ASCII whatever the device locale
            // is.
            Date tabletTime = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
            paycheck.TABLET_TIME = sdf.format(tabletTime);

            // This Gson writes only fields marked with @Expose. The annotations in Paycheck
            // therefore decide which members reach the server, including the string fields filled
            // in above.
            Gson gsonObj = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String msgStr = gsonObj.toJson(paycheck);
            JSONObject msgObj = new JSONObject(msgStr);
            // The paycheck's top-level keys are copied into the same flat message next to IMEI,
            // MESSAGE_TYPE and IS_BATCH. JSONObject.put replaces existing keys, so a Paycheck
            // field with one of those names would override the value set earlier.
            Iterator<?> keys = msgObj.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                message.put(key, msgObj.get(key));
            }
            paycheckCommand.put("MESSAGE", message.toString());
        } catch (JSONException ex) {
            Log.e(TAG, "PAYCHECK command building error", ex);
            return null;
        }
        Log.d(TAG, "SND: " + paycheckCommand.toString());
        byte[] command = Command.makeSndCommand(paycheckCommand.toString());
        return command;
    }

    /**
     * The whole CcsTransactionVoid object becomes MESSAGE, so every field it carries, including
     * its message type, is sent exactly as the caller set it. Incoming type 27 messages are
     * handled by parseVoidResponse. The method returns null if the envelope fails.
     */
    public static byte[] makeVOID_PAYCHECK(final CcsTransactionVoid voidPck) {
        Log.d(TAG, "make void paycheck");
        JSONObject voidPckCommand = new JSONObject();
        try {
            voidPckCommand.put("NUMBER_PACKET", 1);
            Gson gsonObj = new GsonBuilder().create();
            String msgStr = gsonObj.toJson(voidPck);
            voidPckCommand.put("MESSAGE",msgStr);
        } catch (JSONException ex) {
            Log.e(TAG, "VOID_PAYCHECK command building error", ex);
            return null;
        }
        Log.d(TAG, "SND: " + voidPckCommand.toString());
        byte[] command = Command.makeSndCommand(voidPckCommand.toString());
        return command;
    }

	/**
	 * Unlike the byte-returning builders, this one builds and sends in a single step and returns
	 * nothing. The request carries the IMEI and UID from XBTConfig. Incoming type 29 messages go
	 * to parseDriverFinanceInfo.
	 */
	public static void makeDRIVER_FINANCE_INFO() {

		Log.d(TAG, "make driver finance info");
				
		DriverFinanceInfoRequest request = new DriverFinanceInfoRequest();
		request.IMEI = XBTConfig.IMEI;
		request.UID = XBTConfig.UID;		
	
		Gson gson = new GsonBuilder().create();
		String msg = gson.toJson(request);
		
		final JSONObject driverFinanceCommand = new JSONObject();
        try {
        	driverFinanceCommand.put("NUMBER_PACKET", 1);
        	driverFinanceCommand.put("MESSAGE", msg);
        } catch (JSONException ex) {
            Log.e(TAG, "DRIVER_FINANCE_INFO command building error", ex);
            return;
        }
        Log.d(TAG, "SND: " + driverFinanceCommand.toString());
                
		// The connection is fetched on the caller's thread, and the send runs on a new thread so
		// that network I/O does not block the caller. Each call starts its own thread, so two
		// calls made one after the other have no guaranteed order on the wire.
		final LCardServerConnection ccs = CcsSender.getCcsConnection();
		new Thread("Sender") {
			public void run() {
				ccs.sendData(Command.makeSndCommand(driverFinanceCommand
						.toString()));
			}
		}.start();		
	}

    /**
     * Builds a type 1 card-validation packet for the given IMEI with a fixed card number and a
     * fixed sum. Unlike makeVALIDATE_CLIENT_CARD, it does not set CARD_SUBTYPE_NEED. It returns
     * null on a JSON failure.
     */
    public static byte[] makeTEST(String imei) {
        JSONObject validationCheckCommand = new JSONObject();
        try {
            validationCheckCommand.put("NUMBER_PACKET", 1);
            JSONObject message = new JSONObject();
            message.put("IMEI", imei);
            message.put("MESSAGE_TYPE", 1);
            message.put("CARD_NUMBER", "12345678901234");
            message.put("SUM", 2.5);
            validationCheckCommand.put("MESSAGE", message.toString());
        } catch (JSONException ex) {
            Log.e(TAG, "AUTH command building error", ex);
            return null;
        }
        Log.d(TAG, "SND: " + validationCheckCommand.toString());
        byte[] command = Command.makeSndCommand(validationCheckCommand.toString());
        return command;
    }

    /**
     * Sends prebuilt packets in list order on one background thread, pausing 50 ms after each one.
     * For example, ten packets take at least half a second. The list is read later from that
     * thread, so the caller must not change it after the call. An empty list returns before any
     * thread starts.
     */
    public static void sendPaycheckBatch(final List<byte[]> batch) {
        Log.d(TAG, "send paycheck batch");
        if (batch.size() == 0) {
            return;
        }
        final LCardServerConnection ccs = CcsSender.getCcsConnection();
        new Thread("Sender") {
            public void run() {
                for (int i = 0; i < batch.size(); ++i) {
                    ccs.sendData(batch.get(i));
                    try {
                        sleep(50);
                    } catch (InterruptedException ex) {
                        Log.e(TAG, "Error sleeping batch thread");
                    }
                }
            }
        }.start();
    }

    /**
     * Asks the server for the receipt number (type 6). For terminal types 2 and 6, the request is
     * made only while ECR_RECEIPT_NUM still equals 1. For example, terminal 2 with ERN 57 returns
     * at once, while terminal 2 with ERN 1, or terminal 3 with any ERN, sends the request. The
     * reply is applied by parseGetReceiptNum.
     */
    public static void GET_RECEIPT_NUMBER() {
        // terminals 2 and 6 keep their own receipt number once it has been set
        if ((XBTConfig.POS_TERMINAL == 2
                || XBTConfig.POS_TERMINAL == 6)
                && XBTConfig.ECR_RECEIPT_NUM != 1) {
            Log.w(TAG, "No need to request ERN, current ERN = " + XBTConfig.ECR_RECEIPT_NUM);
            return;
        }
        Log.d(TAG, "get receipt number");

        final JSONObject receiptCommand = new JSONObject();
        try {
            receiptCommand.put("NUMBER_PACKET", 1);
            JSONObject message = new JSONObject();
            message.put("IMEI", XBTConfig.IMEI);
            message.put("MESSAGE_TYPE", 6);
            receiptCommand.put("MESSAGE", message.toString());
        } catch (JSONException ex) {
            Log.e(TAG, "GET_PAYCHECK command building error", ex);
            return;
        }
        Log.d(TAG, "SND: " + receiptCommand.toString());
        final LCardServerConnection ccs = CcsSender.getCcsConnection();
        new Thread("Sender") {
            public void run() {
                ccs.sendData(Command.makeSndCommand(receiptCommand.toString()));
            }
        }.start();
    }

    /**
     * Reports a receipt number and its pending flag to the server as type 7. XBTConfig is not
     * changed here, so the local value stays whatever the caller already holds.
     */
    public static void SET_RECEIPT_NUMBER(long newReceiptNumber, boolean isPending) {
        Log.d(TAG, "set receipt number");
        Log.d(TAG, "Set receipt: " + newReceiptNumber);
        final JSONObject receiptCommand = new JSONObject();
        try {
            receiptCommand.put("NUMBER_PACKET", 1);
            JSONObject message = new JSONObject();
            message.put("IMEI", XBTConfig.IMEI);
            message.put("MESSAGE_TYPE", 7);
            message.put("ECR_RECEIPT_NUM", newReceiptNumber);
            message.put("IS_PENDING", isPending);

            receiptCommand.put("MESSAGE", message.toString());
        } catch (JSONException ex) {
            Log.e(TAG, "GET_PAYCHECK command building error", ex);
            return;
        }
        Log.d(TAG, "SND: " + receiptCommand.toString());
        final LCardServerConnection ccs = CcsSender.getCcsConnection();
        new Thread("Sender") {
            public void run() {
                ccs.sendData(Command.makeSndCommand(receiptCommand.toString()));
            }
        }.start();
    }

	/**
	 * Sends the caller's request object unchanged, so the caller must fill in its IMEI and type
	 * fields. Incoming type 21 messages reach driverRegistrationInterface through
	 * parseGetDriverSession.
	 */
	public static void GET_DRIVER_SESSION(final GetDriverSession gds) {
		Log.d(TAG, "Get driver session");
		
		Gson gson = new GsonBuilder().create();
		String msg = gson.toJson(gds);		
		
		final JSONObject driverGetSessionCommand = new JSONObject();
        try {
        	driverGetSessionCommand.put("NUMBER_PACKET", 1);
        	driverGetSessionCommand.put("MESSAGE", msg);
        } catch (JSONException ex) {
            Log.e(TAG, "GET_DRIVER_SESSION command building error", ex);
            return;
        }
        Log.d(TAG, "SND: " + driverGetSessionCommand.toString());
        
		final LCardServerConnection ccs = CcsSender.getCcsConnection();
		new Thread("Sender") {
			public void run() {
				ccs.sendData(Command.makeSndCommand(driverGetSessionCommand
						.toString()));
			}
		}.start();			
	}
	
	/**
	 * A plain new Gson() gives the same default settings as GsonBuilder().create() above. Incoming
	 * type 22 messages reach the driver registration listener through parseStartDriverSession.
	 */
	public static void START_DRIVER_SESSION(final StartDriverSession sds) {
		Log.d(TAG, "Start driver session");
		
		Gson gson = new Gson();
		String msg = gson.toJson(sds);		
		
		final JSONObject driverStartSessionCommand = new JSONObject();
        try {
        	driverStartSessionCommand.put("NUMBER_PACKET", 1);
        	driverStartSessionCommand.put("MESSAGE", msg);
        } catch (JSONException ex) {
            Log.e(TAG, "START_DRIVER_SESSION command building error", ex);
            return;
        }
        Log.d(TAG, "SND: " + driverStartSessionCommand.toString());
        
		final LCardServerConnection ccs = CcsSender.getCcsConnection();
		new Thread("Sender") {
			public void run() {
				ccs.sendData(Command.makeSndCommand(driverStartSessionCommand
						.toString()));
			}
		}.start();			
	}
	
	/**
	 * Incoming type 28 messages are parsed by parseContinueDriverSession and passed to
	 * driverRegistrationInterface.continueSessionResponse.
	 */
	public static void CONTINUE_DRIVER_SHIFT(final ContinueDriverShift cds) {
		Log.d(TAG, "Continue driver session");
		
		Gson gson = new Gson();
		String msg = gson.toJson(cds);		
		
		final JSONObject continueDriverShiftCommand = new JSONObject();
        try {
        	continueDriverShiftCommand.put("NUMBER_PACKET", 1);
        	continueDriverShiftCommand.put("MESSAGE", msg);
        } catch (JSONException ex) {
            Log.e(TAG, "CONTINUE_DRIVER_SESSION command building error", ex);
            return;
        }
        Log.d(TAG, "SND: " + continueDriverShiftCommand.toString());
        
		final LCardServerConnection ccs = CcsSender.getCcsConnection();
		new Thread("Sender") {
			public void run() {
				ccs.sendData(Command.makeSndCommand(continueDriverShiftCommand
						.toString()));
			}
		}.start();			
	}	
		
	/**
	 * Incoming type 24 messages are handed to
	 * driverRegistrationInterface.terminateSessionResponse.
	 */
	public static void TERMINATE_DRIVER_SESSION(final TerminateDriverSession tds) {
		Log.d(TAG, "Terminate driver session");
		
		Gson gson = new Gson();
		String msg = gson.toJson(tds);		
		
		final JSONObject terminateDriverSessionCommand = new JSONObject();
        try {
        	terminateDriverSessionCommand.put("NUMBER_PACKET", 1);
        	terminateDriverSessionCommand.put("MESSAGE", msg);
        } catch (JSONException ex) {
            Log.e(TAG, "TERMINATE_DRIVER_SESSION command building error", ex);
            return;
        }
        Log.d(TAG, "SND: " + terminateDriverSessionCommand.toString());
        
		final LCardServerConnection ccs = CcsSender.getCcsConnection();
		new Thread("Sender") {
			public void run() {
				ccs.sendData(Command.makeSndCommand(terminateDriverSessionCommand
						.toString()));
			}
		}.start();			
	}	
	
	/**
	 * Unlike the other session methods, this one builds its own request from the configured IMEI
	 * and the given odometer reading. Incoming type 23 messages go to parseConfirmDriverSession.
	 */
	public static void CONFIRM_DRIVER_SESSION(double odometerData) {
		Log.d(TAG, "Confirm driver session");
		
		ConfirmDriverSession cds = new ConfirmDriverSession();
		cds.IMEI = XBTConfig.IMEI;
		cds.ODOMETER = odometerData;
		
		Gson gson = new Gson();
		String msg = gson.toJson(cds);		
		
		final JSONObject confirmDriverSessionCommand = new JSONObject();
        try {
        	confirmDriverSessionCommand.put("NUMBER_PACKET", 1);
        	confirmDriverSessionCommand.put("MESSAGE", msg);
        } catch (JSONException ex) {
            Log.e(TAG, "CONFIRM_DRIVER_SESSION command building error", ex);
            return;
        }
        Log.d(TAG, "SND: " + confirmDriverSessionCommand.toString());
        
		final LCardServerConnection ccs = CcsSender.getCcsConnection();
		new Thread("Sender") {
			public void run() {
				ccs.sendData(Command.makeSndCommand(confirmDriverSessionCommand
						.toString()));
			}
		}.start();			
	}
	
	/**
	 * Incoming type 15 messages are passed to lcardInterface.loyaltyInfoResponse by
	 * parseGetLoyaltyInfo.
	 */
	public static void GET_LOYALTY_INFO(final GetLoyaltyInfoRequest glir) {
		Log.d(TAG, "Get loyalty info request");
		
		Gson gson = new Gson();
		String msg = gson.toJson(glir);		
		
		final JSONObject getLoyaltyInfoCommand = new JSONObject();
        try {
        	getLoyaltyInfoCommand.put("NUMBER_PACKET", 1);
        	getLoyaltyInfoCommand.put("MESSAGE", msg);
        } catch (JSONException ex) {
            Log.e(TAG, "GET_LOYALTY_INFO command building error", ex);
            return;
        }
        Log.d(TAG, "SND: " + getLoyaltyInfoCommand.toString());
        
		final LCardServerConnection ccs = CcsSender.getCcsConnection();
		new Thread("Sender") {
			public void run() {
				ccs.sendData(Command.makeSndCommand(getLoyaltyInfoCommand
						.toString()));
			}
		}.start();			
	}
	
	/**
	 * Incoming type 34 messages are decoded in two steps by parseAddOrderInfo before they reach
	 * the order info listener.
	 */
	public static void GET_ADD_ORDER_DATA(final GetAdditionalOrderInfoRequest gai) {
		Log.d(TAG, "Get additional order info request");
		
		Gson gson = new Gson();
		String msg = gson.toJson(gai);		
		
		final JSONObject getAddOrderDataCommand = new JSONObject();
        try {
        	getAddOrderDataCommand.put("NUMBER_PACKET", 1);
        	getAddOrderDataCommand.put("MESSAGE", msg);
        } catch (JSONException ex) {
            Log.e(TAG, "GET_ADD_ORDER_DATA command building error", ex);
            return;
        }
        Log.d(TAG, "SND: " + getAddOrderDataCommand.toString());
        
		final LCardServerConnection ccs = CcsSender.getCcsConnection();
		new Thread("Sender") {
			public void run() {
				ccs.sendData(Command.makeSndCommand(getAddOrderDataCommand
						.toString()));
			}
		}.start();			
	}
	
	/**
	 * Incoming type 35 messages go to lcardInterface.tariffVerification, not to an order or shift
	 * listener.
	 */
	public static void VERIFY_TARIFF(final TariffVerificationRequest tvr) {
		Log.d(TAG, "Verify tariff request");
		
		Gson gson = new Gson();
		String msg = gson.toJson(tvr);		
		
		final JSONObject verifyTariffCommand = new JSONObject();
        try {
        	verifyTariffCommand.put("NUMBER_PACKET", 1);
        	verifyTariffCommand.put("MESSAGE", msg);
        } catch (JSONException ex) {
            Log.e(TAG, "VERIFY_TARIFF command building error", ex);
            return;
        }
        Log.d(TAG, "SND: " + verifyTariffCommand.toString());
        
		final LCardServerConnection ccs = CcsSender.getCcsConnection();
		new Thread("Sender") {
			public void run() {
				ccs.sendData(Command.makeSndCommand(verifyTariffCommand
						.toString()));
			}
		}.start();			
	}
	
	/**
	 * This and the request methods after it serialize the caller's object and leave the envelope
	 * and the background send to makeAnsSendRequest. Incoming type 36 messages are only decoded
	 * and logged.
	 */
	public static void PLANNING_DATETIME(final PlanningDateTimeRequest pdtr) {
	    Log.d(TAG, "Planning datetime request");
	    
        Gson gson = new Gson();
        String msg = gson.toJson(pdtr);
        makeAnsSendRequest(msg);
	}
	
	/**
	 * Incoming type 38 messages are passed to orderInfoInterface.waypointInfo.
	 */
	public static void GET_WAYPOINT(final WaypointRequest wtr) {
	    Log.d(TAG, "Get waypoint request");
        
        Gson gson = new Gson();
        String msg = gson.toJson(wtr);
        makeAnsSendRequest(msg);
	}
	
	/**
	 * Incoming type 39 messages reach orderInfoInterface.coordsAdjustment.
	 */
	public static void ADJUST_COORDS(final AdjustCoordsRequest ac) {
	    Log.d(TAG, "Adjust coords request");
	    
        Gson gson = new Gson();
        String msg = gson.toJson(ac);
        makeAnsSendRequest(msg);
	}
	
	/**
	 * Incoming type 40 messages are only decoded and logged, and no listener is notified.
	 */
	public static void CALIBRATOR_LOG(final CalibratorLogRequest clr) {
	    Log.d(TAG, "Calibrator log request");
        
        Gson gson = new Gson();
        String msg = gson.toJson(clr);
        makeAnsSendRequest(msg);
	}
	
	/**
	 * Incoming type 44 messages are delivered to bonusRoutesInterface.driverSubscriptionStatus.
	 */
	public static void GET_BONUS_ROUTES(final DriverSubscriptionStatusesRequest bro) {
	    Log.d(TAG, "Bonus routes request");
	    
        Gson gson = new Gson();
        String msg = gson.toJson(bro);
        makeAnsSendRequest(msg);
	}
	
	/**
	 * Incoming type 43 messages are decoded and logged only. bonusRoutesInterface is not called
	 * for them.
	 */
	public static void SIGN_BONUS_ROUTES(final SignCarToBonusRouteRequest bro) {
        Log.d(TAG, "Sign to bonus routes request");
        
        Gson gson = new Gson();
        String msg = gson.toJson(bro);
        makeAnsSendRequest(msg);
    }
	
	   /**
	    * Incoming type 45 messages go to iShiftFinanceInfo.remainingShiftTimeResponse.
	    */
	   public static void GET_SHIFT_TIME_REQUEST(final GetShiftRemainingTimeRequest sro) {
	        Log.d(TAG, "Get shift time request");
	        
	        Gson gson = new Gson();
	        String msg = gson.toJson(sro);
	        makeAnsSendRequest(msg);
	    }
	   
    /**
     * Incoming type 48 messages are delivered to lcardInterface.cardUnifiedResponse.
     */
    public static void MAKE_UNIFIED_CARD_REQUEST(final CardUnifiedRequest cur) {
        Log.d(TAG, "Make card unified request");
        
        Gson gson = new Gson();
        String msg = gson.toJson(cur);
        makeAnsSendRequest(msg);
    }
       
    /**
     * Incoming type 50 messages are delivered to lcardInterface.voucherResponse.
     */
    public static void MAKE_VOUCHER_REQUEST(final VoucherRequest vr) {
        Log.d(TAG, "Make voucher request");
        
        Gson gson = new Gson();
        String msg = gson.toJson(vr);
        makeAnsSendRequest(msg);
    }
   
    /**
     * Reads the shift id from XBTConfig.driverShiftInfo, so that object must be set before this
     * call, otherwise a NullPointerException is thrown on the caller's thread. Incoming type 101
     * messages go to iShiftFinanceInfo.driverShiftBalanceInfo.
     */
    public static void MAKE_DRIVER_BALANCE_INFO() {
        Log.d(TAG, "Make driver balance info request");
        
        GetShiftBalanceInfoRequest r = new GetShiftBalanceInfoRequest();
        r.ShiftId = XBTConfig.driverShiftInfo.shiftId;
        r.UnitId = XBTConfig.UID;
                
        Gson gson = new Gson();
        String msg = gson.toJson(r);
        makeAnsSendRequest(msg);
    }
   
    /**
     * Asks for the transactions of the given shift, tagged with this unit's UID. Incoming type 100
     * messages go to iShiftFinanceInfo.driverShiftTransactionHistory.
     */
    public static void MAKE_DRIVER_TRANSACTION_HISTORY(long shiftId) {
        Log.d(TAG, "Make driver transaction history request");
        
        GetShiftTransactionHistoryRequest thr = new GetShiftTransactionHistoryRequest();
        thr.ShiftId = shiftId;
        thr.UnitId = XBTConfig.UID;
            
        Gson gson = new Gson();
        String msg = gson.toJson(thr);
        makeAnsSendRequest(msg);
    }
   
    /**
     * Asks for the given number of shifts (Nr). Incoming type 102 messages are passed to
     * iShiftFinanceInfo.driverShiftHistory.
     */
    public static void MAKE_DRIVER_SHIFT_HISTORY(int shiftCount) {
        Log.d(TAG, "Make driver shift history request");
        
        GetShiftHistoryRequest shr = new GetShiftHistoryRequest();
        shr.Nr = shiftCount;
        shr.UnitId = XBTConfig.UID;
                    
        Gson gson = new Gson();
        String msg = gson.toJson(shr);
        makeAnsSendRequest(msg);
    }
    
	/**
	 * Shared tail of the request methods above: it wraps an already serialized message in the
	 * standard envelope, logs it and sends it on a new thread. A JSON failure is logged and
	 * nothing is sent. The caller gets no result either way.
	 */
	private static void makeAnsSendRequest(String msg) {
	    
        final JSONObject rawCommand = new JSONObject();
        try {
            rawCommand.put("NUMBER_PACKET", 1);
            rawCommand.put("MESSAGE", msg);
        } catch (JSONException ex) {
            Log.e(TAG, "Command building error", ex);
            return;
        }
        Log.d(TAG, "SND: " + rawCommand.toString());
        
        final LCardServerConnection ccs = CcsSender.getCcsConnection();
        new Thread("Sender") {
            public void run() {
                ccs.sendData(Command.makeSndCommand(rawCommand
                        .toString()));
            }
        }.start();          
    }
	
    /**
     * Fans a socket timeout out to every registered listener. The loyalty card listener is told
     * through serverError, the same call it receives on the connection-problem path.
     */
    public static void socketTimeout() {
        if (lcardInterface != null) {
            lcardInterface.serverError();
        }
        if (mobilityPaymentInterface != null) {
            mobilityPaymentInterface.socketTimeout();
        }
        if (mobilityValidationInterface != null) {
            mobilityValidationInterface.socketTimeout();
        }
        if (getLastPaycheckInterface != null) {
            getLastPaycheckInterface.socketTimeout();
        }
        if (driverRegistrationInterface != null) {
            driverRegistrationInterface.socketTimeout();
        }
        if (cacheInterface != null) {
        	cacheInterface.socketTimeout();
        }
        if (orderInfoInterface != null) {
            orderInfoInterface.socketTimeout();
        }
        if (bonusRoutesInterface != null) {
            bonusRoutesInterface.socketTimeout();
        }
        if (iShiftFinanceInfo != null) {
            iShiftFinanceInfo.socketTimeout();
        }
    }

    /**
     * Fans a connection failure out to the registered listeners. The two mobility slots are not
     * notified on this path, the paycheck listener gets xserverError, and the cache listener gets
     * the same socketTimeout call as on a timeout.
     */
    public static void connectionProblem() {
        if (lcardInterface != null) {
            lcardInterface.serverError();
        }
        if (getLastPaycheckInterface != null) {
            getLastPaycheckInterface.xserverError();
        }
        if (driverRegistrationInterface != null) {
            driverRegistrationInterface.connectionProblem();
        }
        if (cacheInterface != null) {
        	cacheInterface.socketTimeout();
        }
        if (orderInfoInterface != null) {
            orderInfoInterface.connectionProblem();
        }
        if (bonusRoutesInterface != null) {
            bonusRoutesInterface.connectionProblem();
        }
        if (iShiftFinanceInfo != null) {
            iShiftFinanceInfo.connectionProblem();
        }
    }

    /**
     * Decodes the raw bytes as UTF-8 text and parses them. "UTF8" is a charset name every Java
     * platform supports, so the catch is not expected to run.
     */
    public static void parseData(byte[] data) {
        try {
            String cmd = new String(data, "UTF8");
            parseCommand(cmd);
        } catch (UnsupportedEncodingException ue) {
            Log.e(TAG, "Cannot parse command", ue);
        }
    }

    /**
     * An empty string is logged and ignored, while a null command would throw on equals. Only
     * JSONException and JsonSyntaxException are caught and logged, so any other runtime error
     * raised in a parser or listener reaches the caller.
     */
    public static void parseCommand(String command) {
        Log.d(TAG, "CMD: " + command);
        if (command.equals("")) {
            Log.e(TAG, "Cmd is empty");
            return;
        }
        try {
            parseTextCommand(command);
        } catch (JSONException ex) {
            Log.e(TAG, "Cannot parse command", ex);
        }catch (JsonSyntaxException ex) {
            Log.e(TAG, "Cannot parse command", ex);
        }
    }

    /**
     * Parses the input in two stages: first the envelope, then MESSAGE as a JSON document of its
     * own. A missing NUMBER_PACKET only logs and yields 0, because the value is never used for
     * routing. A missing or empty MESSAGE stops here, and a missing MESSAGE_TYPE becomes -1, which
     * falls to the unknown-type branch.
     */
    private static void parseTextCommand(String cmd) throws JSONException, JsonSyntaxException {
        Log.i(TAG, "Parsing text command");
        JSONObject command = new JSONObject(cmd);
        int pkgNum = getIntKey(command, "NUMBER_PACKET", 0);
        Log.d(TAG, "PKG_NUM = " + pkgNum);
        String msg = getStringKey(command, "MESSAGE", "");
        Log.d(TAG, "MSG = " + msg);
        if (msg.equals("")) {
            Log.w(TAG, "Empty message");
            return;
        }
        JSONObject message = new JSONObject(msg);
        int msgType = getIntKey(message, "MESSAGE_TYPE", -1);
        // Each known type goes to exactly one parser. Types 0 and unlisted values are only logged.
        // Case order does not matter (100 and 101 appear in reverse order), because each case ends
        // with a break.
        switch (msgType) {
            case 0:
                Log.w(TAG, "MESSAGE_TYPE = 0");
                break;
            case 1:
                parseLoyaltyCardResponse(message);
                break;  //VALIDATE_CLIENT_CARD
            case 4:
                parseMobilityPaymentResponse(message);
                break;
            case 6:
                parseGetReceiptNum(message);
                break;  //GET_RECEIPT_NUMBER
            case 15:
                parseGetLoyaltyInfo(message);
                break;
            case 21:
            	parseGetDriverSession(message);
            	break;
            case 22:
            	parseStartDriverSession(message);
            	break;
            case 23:
            	parseConfirmDriverSession(message);
            	break;
            case 24:
            	parseTerminateDriverSession(message);
            	break;
            case 25:
                parsePaycheckResponse(message);
                break;  //PAYCHECK
            case 26:
                parseLastPaycheck(message);
                break;  //GET_PAYCHECK
            case 27:
                parseVoidResponse(message);
                break; //PAYCHECK VOID
            case 28:
            	parseContinueDriverSession(message);
            	break;
            case 29:
            	parseDriverFinanceInfo(message);
            	break;
            case 34:
            	parseAddOrderInfo(message);
            	break;
            case 35:
            	parseVerifyTariff(message);
            	break;
            case 36:
                parsePlanningDatetime(message);
                break;
            case 38:
                parseWaypoint(message);
                break;
            case 39:
                parseAdjustCoords(message);
                break;
            case 40:
                parseCalibratorLog(message);
                break;
            case 43:
                parseSignToBonusRoutes(message);
                break;
            case 44:
                parseBonusRoutes(message);
                break;
            case 45:
                parseShiftInfo(message);
                break;
            case 48:
                parseCardUnifiedResponse(message);
                break;
            case 50:
                parseVoucherResponse(message);
                break;
            case 101:
                parseDriverBalanceInfo(message);
                break;
            case 100:
                parseDriverTransactionHistory(message);
                break;
            case 102:
                processDriverShiftHistory(message);
                break;
            default:
                Log.e(TAG, "Unknown MESSAGE_TYPE: " + msgType);
        }
    }

    /**
     * Routes by CARD_TYPE. For example, "MOBILLY" goes only to the mobility validation slot, any
     * other text goes only to the loyalty card listener, and a missing CARD_TYPE (null after Gson)
     * is sent to both, because the target cannot be told apart.
     */
    private static void parseLoyaltyCardResponse(JSONObject message) {
        Gson gson = new Gson();
        LCardValidationResponse lcr = gson.fromJson(message.toString(), LCardValidationResponse.class);
        if (lcr.CARD_TYPE != null) {
            if (lcr.CARD_TYPE.equals("MOBILLY")) //MOBILLY card
            {
                if (mobilityValidationInterface != null) {
                    mobilityValidationInterface.mobilityValidationResponse(lcr);
                }
            } else //usual loyalty card
            {
                if (lcardInterface != null) {
                    lcardInterface.loyaltyCardResponse(lcr);
                }
            }
        } else { // card type unknown, notify both listeners
            if (lcardInterface != null) {
                lcardInterface.loyaltyCardResponse(lcr);
            }
            if (mobilityValidationInterface != null) {
                mobilityValidationInterface.mobilityValidationResponse(lcr);
            }
        }
    }

    /**
     * Decodes the whole message with Gson and hands it to the loyalty card listener. Nothing
     * happens when no listener is set.
     */
    private static void parseGetLoyaltyInfo(JSONObject message) {
        Gson gson = new Gson();
        GetLoyaltyInfoResponse lcr = gson.fromJson(message.toString(), GetLoyaltyInfoResponse.class);
        if (lcardInterface != null) {
            lcardInterface.loyaltyInfoResponse(lcr);
        }
    }

    /**
     * Forwards the decoded reply only to the payment slot, never to the validation slot, even when
     * both hold the same object.
     */
    private static void parseMobilityPaymentResponse(JSONObject message) {
        Gson gson = new Gson();
        MobilityPaymentResponse mpr = gson.fromJson(message.toString(), MobilityPaymentResponse.class);
        if (mobilityPaymentInterface != null) {
            mobilityPaymentInterface.mobilityPaymentResponse(mpr);
        }
    }

    /**
     * VALIDATION_STATUS 0 or 1 marks the void with TR_NUM as accepted, and a missing TR_NUM marks
     * "". Any other status, including a missing one (-1) or 666, goes to the cache listener as an
     * error. In the accepted branch, a missing CHECK key throws a JSONException after the
     * acceptance is already recorded. parseCommand catches that exception.
     */
    private static void parseVoidResponse(JSONObject message) throws JSONException {
        Log.d(TAG, "VOID RESPONSE: " + message.toString());
        int validationStatus = getIntKey(message, "VALIDATION_STATUS", -1);
        switch (validationStatus) {
            case 0:
            case 1:
                TransactionVoidPaychecks.setAccepted(getStringKey(message, "TR_NUM", ""));
                JSONObject check = message.getJSONObject("CHECK");
                break;
            case 666: //error
            default:
                if (cacheInterface != null) {
                    cacheInterface.voidResponseError();
                }
        }
    }

    /**
     * ANSWER 0, 2 and 3 all mark the paycheck as accepted. For example, ANSWER 2 with PAY_CHECK_NO
     * "15" calls setAcceptedByCCS(15). ANSWER 1 and 666 send the raw number string to the cache
     * listener as an error, and any other value, such as a missing ANSWER (-1), is ignored. A
     * non-numeric number is logged and nothing is marked.
     */
    private static void parsePaycheckResponse(JSONObject message) {
        int answer = getIntKey(message, "ANSWER", -1);
        String number = getStringKey(message, "PAY_CHECK_NO", "");
        if (answer == 0) {
            try {
                PaycheckContainer.setAcceptedByCCS(Integer.parseInt(number));
            } catch (NumberFormatException e) {
                Log.e(TAG, "Cannot parse paycheck number - " + number, e);
            }
        } else if (answer == 1) {
            Log.e(TAG, "No car in db");
            if (cacheInterface != null) {
                cacheInterface.errorPaycheckResponse(number);
            }
        } else if (answer == 2) {
            Log.w(TAG, "Double paycheck");
            try {
                PaycheckContainer.setAcceptedByCCS(Integer.parseInt(number));
            } catch (NumberFormatException e) {
                Log.e(TAG, "Cannot parse paycheck number - " + number, e);
            }
        } else if (answer == 3) {
            Log.e(TAG, "Wrong time");
            try {
                // wrongTime is called only after the number parses, because both calls sit in the
                // same try block.
                PaycheckContainer.setAcceptedByCCS(Integer.parseInt(number));
                XBT_Integration.wrongTime();
            } catch (NumberFormatException e) {
                Log.e(TAG, "Cannot parse paycheck number - " + number, e);
            }
        }
        else if (answer == 666) {
            Log.e(TAG, "Server error");
            if (cacheInterface != null) {
                cacheInterface.errorPaycheckResponse(number);
            }
        }
    }

    /**
     * Rebuilds a full Paycheck from a flat message by reversing makePAYCHECK: Gson fills the
     * top-level fields, and each JSON string field is then decoded into its object form. An
     * IS_AVAILABLE that is false or missing only notifies the listener.
     */
    private static void parseLastPaycheck(JSONObject message) throws JSONException {
        boolean isAvailable = getBooleanKey(message, "IS_AVAILABLE", false);
        if (!isAvailable) {
            Log.w(TAG, "No paycheck available!");
            if (getLastPaycheckInterface != null) {
                getLastPaycheckInterface.paycheckUnavailableResponse();
            }
        } else {
            int paycheckNumber = getIntKey(message, "OFFSET", 0);
            boolean isAdditionalInfoParsed = false;
            Gson gson = new Gson();
            Paycheck paycheck = gson.fromJson(message.toString(), Paycheck.class);
            try {
                // ADD_PAY_INFO is first read as an array of typed entries, using the same TYPE
                // codes 1 to 5 as makePAYCHECK, and any other TYPE is skipped. If ADD_PAY_INFO is
                // null, Gson returns null, the loop is skipped, and the fallback below is not
                // tried.
                AdditionalPaymentInfo[] additionalInfoArray = gson.fromJson(paycheck.ADD_PAY_INFO, AdditionalPaymentInfo[].class);
                if (additionalInfoArray != null) {
                    for (int i = 0; i < additionalInfoArray.length; ++i) {
                        switch (additionalInfoArray[i].TYPE) {
                            case 1:
                                paycheck.mobility = gson.fromJson(additionalInfoArray[i].MESSAGE, MobilityPaymentInfo.class);
                                break;
                            case 2:
                                paycheck.pins = gson.fromJson(additionalInfoArray[i].MESSAGE, PinsPaymentInfo.class);
                                break;
                            case 3:
                                paycheck.clientCardPayment = gson.fromJson(additionalInfoArray[i].MESSAGE, ClientCardPaymentInfo.class);
                                break;
                            case 4:
                                paycheck.lpbPayment = gson.fromJson(additionalInfoArray[i].MESSAGE, LpbPaymentInfo.class);
                                break;
                            case 5:
                                paycheck.alfabankPayment = gson.fromJson(additionalInfoArray[i].MESSAGE, AlfaBankPaymentInfo.class);
                                break;
                        }
                    }
                }
                isAdditionalInfoParsed = true;
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "Cannot get AdditionalPaymentInfo", e);
            }
            // The fallback runs only when the array parse threw, for example when ADD_PAY_INFO
            // holds one object rather than an array. In that form only TYPE 1 is decoded.
            if (!isAdditionalInfoParsed) {
                Log.d(TAG, "Trying to get old variant AdditionalPaymentInfo...");
                try {
                    AdditionalPaymentInfo additionalInfo = gson.fromJson(paycheck.ADD_PAY_INFO, AdditionalPaymentInfo.class);
                    switch (additionalInfo.TYPE) {
                        case 1:
                            paycheck.mobility = gson.fromJson(additionalInfo.MESSAGE, MobilityPaymentInfo.class);
                            break;
                    }
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, "Cannot get old version of AdditionalPaymentInfo", e);
                }
            }
            // tripData is restored only in "SOFT" mode, which matches the condition under which
            // makePAYCHECK writes TRIP_DATA.
            if (XBTConfig.TAX_TYPE.equals("SOFT")) {
                Log.w(TAG, "trip data changed from parseLastPaycheck()");
                paycheck.tripData = gson.fromJson(paycheck.TRIP_DATA,
                		new TypeToken<Hashtable<String, TripTariffData>>() {
                        }.getType());
            }
            paycheck.listWaypoints = gson.fromJson(paycheck.WAYPOINTS, new TypeToken<ArrayList<Waypoint>>() {
            }.getType());
            paycheck.tariffDetails = gson.fromJson(paycheck.TARIFF_DETAILS, FareTariffDetails.class);
            paycheck.extrasList = gson.fromJson(paycheck.EXTRAS_LIST, new TypeToken<ArrayList<PredefinedExtra>>() {
            }.getType());

            // Passengers are keyed by Long. Each passenger's payment string is decoded according
            // to PaymentType: 4 and 100 give client card info and 7 gives LpbPaymentInfo. Any
            // other type leaves paymentInfo as Gson built it.
            paycheck.sharedPassengers = gson.fromJson(paycheck.SHARED_PASSENGERS, new TypeToken<Hashtable<Long, RSPassenger>>() {
            }.getType());
            if (paycheck.sharedPassengers != null)
            {
                synchronized (paycheck.sharedPassengers) {
                    for (Object aKey : paycheck.sharedPassengers.keySet()) {
                        RSPassenger p = paycheck.sharedPassengers.get(aKey);
                        switch (p.PaymentType) {
                            case 4:
                            case 100:
                                p.paymentInfo = gson.fromJson(p.payment, ClientCardPaymentInfo.class);
                                break;
                            case 7:
                                p.paymentInfo = gson.fromJson(p.payment, LpbPaymentInfo.class);
                                break;
                        }
                    }
                }
            }
            // A paycheck fetched from the server is flagged as accepted on both sides, so it is
            // stored without being queued for sending again. It is saved to file before the
            // listener learns its receipt number and the echoed offset (0 if OFFSET is missing).
            paycheck.acceptedByCCS = true;
            paycheck.acceptedByCQ = true;
            PaycheckContainer.add(paycheck);
            PaycheckContainer.saveToFile();
            if (getLastPaycheckInterface != null) {
                getLastPaycheckInterface.paycheckResponse(paycheck.RECEIPT_NUM, paycheckNumber);
            }
        }
    }

    /**
     * A missing ECR_RECEIPT_NUM counts as 1. A local value larger than the server's is kept, and
     * IS_PENDING stays untouched. Otherwise both values are taken from the server, with 0 raised
     * to 1. For example, local 40 with server 35 keeps 40, local 40 with server 40 rewrites 40 and
     * updates the pending flag, and server 0 with local 0 gives 1.
     */
    private static void parseGetReceiptNum(JSONObject message) throws JSONException {
        long eRecNum = getLongKey(message, "ECR_RECEIPT_NUM", 1);
        boolean isPending = getBooleanKey(message, "IS_PENDING", false);
        Log.d(TAG, "Got ECR receipt number: " + eRecNum);
        Log.d(TAG, "Current ERN = " + XBTConfig.ECR_RECEIPT_NUM);
        if (XBTConfig.ECR_RECEIPT_NUM > eRecNum) {
            Log.w(TAG, "No need to overwrite ERN value, use current value");
            return;
        }
        Log.w(TAG, "Using server value!");
        XBTConfig.ECR_RECEIPT_NUM = (eRecNum == 0) ? 1 : eRecNum;
        XBTConfig.IS_PENDING = isPending;
    }

    /**
     * This and the driver session parsers after it decode the whole message into a response type
     * and forward it to driverRegistrationInterface, or drop it when no listener is set.
     */
    private static void parseGetDriverSession(JSONObject message) throws JSONException {
    	GsonBuilder builder = new GsonBuilder();
    	Gson gson = builder.create();
    	GetDriverSessionResponse gsdr = gson.fromJson(message.toString(), GetDriverSessionResponse.class);
        if (driverRegistrationInterface != null) {
        	driverRegistrationInterface.getDriverSessionResponse(gsdr);
        }
    }
    
    private static void parseConfirmDriverSession(JSONObject message) throws JSONException {
    	Gson gson = new Gson();
    	ConfirmDriverSessionResponse cdsr = gson.fromJson(message.toString(), ConfirmDriverSessionResponse.class);
        if (driverRegistrationInterface != null) {
        	driverRegistrationInterface.confirmDriverSessionResponse(cdsr);
        }
    }
    
    private static void parseStartDriverSession(JSONObject message) throws JSONException {
    	Gson gson = new Gson();
    	StartDriverSessionResponse sdsr = gson.fromJson(message.toString(), StartDriverSessionResponse.class);
        if (driverRegistrationInterface != null) {
        	driverRegistrationInterface.startDriverSessionResponse(sdsr);
        }
    }

    private static void parseTerminateDriverSession(JSONObject message) throws JSONException {
    	Gson gson = new Gson();
    	TerminateDriverSessionResponse tdsr = gson.fromJson(message.toString(), TerminateDriverSessionResponse.class);
        if (driverRegistrationInterface != null) {
        	driverRegistrationInterface.terminateSessionResponse(tdsr);
        }
    }
    
    private static void parseContinueDriverSession(JSONObject message) throws JSONException {
    	Gson gson = new Gson();
    	ContinueDriverShiftResponse cdsr = gson.fromJson(message.toString(), ContinueDriverShiftResponse.class);
        if (driverRegistrationInterface != null) {
        	driverRegistrationInterface.continueSessionResponse(cdsr);
        }
    }
    
    /**
     * Unlike the other parsers, this one has no listener slot. Every decoded reply goes straight
     * to XBT_Integration.driverFinanceInfo.
     */
    private static void parseDriverFinanceInfo(JSONObject message) throws JSONException {
    	Gson gson = new Gson();
    	DriverFinanceInfoResponse dfir = gson.fromJson(message.toString(), DriverFinanceInfoResponse.class);
        
    	XBT_Integration.driverFinanceInfo(dfir);        
    }

    /**
     * This and the two history parsers after it forward the decoded replies to the one shift
     * finance listener, each through its own callback.
     */
    private static void parseDriverBalanceInfo(JSONObject message) throws JsonSyntaxException {
        Gson gson = new Gson();
        GetShiftBalanceInfoResponse r = gson.fromJson(message.toString(), GetShiftBalanceInfoResponse.class);
        if (iShiftFinanceInfo != null) {
            iShiftFinanceInfo.driverShiftBalanceInfo(r);
        }
    }
    
    private static void parseDriverTransactionHistory(JSONObject message) {
        Gson gson = new Gson();
        GetShiftTransactionHistoryResponse r = gson.fromJson(message.toString(), GetShiftTransactionHistoryResponse.class);
        if (iShiftFinanceInfo != null) {
            iShiftFinanceInfo.driverShiftTransactionHistory(r);
        }
    }
    
    private static void processDriverShiftHistory(JSONObject message) {
        Gson gson = new Gson();
        GetShiftHistoryResponse r = gson.fromJson(message.toString(), GetShiftHistoryResponse.class);
        if (iShiftFinanceInfo != null) {
            iShiftFinanceInfo.driverShiftHistory(r);
        }
    }
    
    /**
     * INFO holds a JSON string nested inside the message, so it is decoded a second time. A
     * missing INFO gives a null order info, which is still passed on together with FIX_PRICE, so
     * the listener must accept null.
     */
    private static void parseAddOrderInfo(JSONObject message) throws JSONException, JsonSyntaxException {
    	Gson gson = new Gson();
    	GetAdditionalOrderInfoResponse gaior = gson.fromJson(message.toString(), GetAdditionalOrderInfoResponse.class);
    	AdditionalOrderInfo aoi = gson.fromJson(gaior.INFO, AdditionalOrderInfo.class);
    	if (aoi != null) { 
    		Log.d(TAG, "add order info = " + aoi.toString());
    	} else {
    		Log.w(TAG, "add order info = null");
    	}
    	Log.w(TAG, "add order info fix price = " + gaior.FIX_PRICE);
    	if (orderInfoInterface != null) {
    		orderInfoInterface.additionalOrderInfo(aoi, gaior.FIX_PRICE);
    	}
    }
    
    private static void parseVerifyTariff(JSONObject message) throws JSONException, JsonSyntaxException {
    	Gson gson = new Gson();
    	TariffVerificationResponse tvr = gson.fromJson(message.toString(), TariffVerificationResponse.class);
    	if (lcardInterface != null) {
    		lcardInterface.tariffVerification(tvr);
    	}
    }
        
    /**
     * Decodes the reply into the request class and only logs it. No listener is involved.
     */
    private static void parsePlanningDatetime(JSONObject message) throws JSONException, JsonSyntaxException {
        Gson gson = new Gson();
        PlanningDateTimeRequest pdt = gson.fromJson(message.toString(), PlanningDateTimeRequest.class);
        Log.d(TAG, "planning datetime = " + pdt.toString());
    }
    
    /**
     * The waypoint reply is logged through its toString and then handed to the order info
     * listener, if one is set.
     */
    private static void parseWaypoint(JSONObject message) throws JSONException, JsonSyntaxException {
        Gson gson = new Gson();
        WaypointResponse wr = gson.fromJson(message.toString(), WaypointResponse.class);
        Log.d(TAG, "waypoint = " + wr.toString());
        if (orderInfoInterface != null) {
        	orderInfoInterface.waypointInfo(wr);
        }
    }
    
    /**
     * The decoded adjustment is logged and passed to orderInfoInterface.coordsAdjustment when that
     * slot is set.
     */
    private static void parseAdjustCoords(JSONObject message) throws JSONException, JsonSyntaxException {
        Gson gson = new Gson();
        AdjustCoordsResponse ar = gson.fromJson(message.toString(), AdjustCoordsResponse.class);
        Log.d(TAG, "adj coords = " + ar.toString());
        if (orderInfoInterface != null) {
        	orderInfoInterface.coordsAdjustment(ar);
        }  
    }
    
    /**
     * Only logs the decoded reply, and nothing is stored.
     */
    private static void parseCalibratorLog(JSONObject message) throws JSONException, JsonSyntaxException {
        Gson gson = new Gson();
        CalibratorLogResponse cr = gson.fromJson(message.toString(), CalibratorLogResponse.class);
        Log.d(TAG, "calibrator log = " + cr.toString());
    }
    
    /**
     * Forwards the decoded subscription statuses to the bonus routes listener after logging them.
     */
    private static void parseBonusRoutes(JSONObject message) throws JSONException, JsonSyntaxException {
        Gson gson = new Gson();
        DriverSubscriptionStatusesResponse br = gson.fromJson(message.toString(), DriverSubscriptionStatusesResponse.class);
        Log.d(TAG, "driver subscription status = " + br.toString());
        if (bonusRoutesInterface != null) {
        	bonusRoutesInterface.driverSubscriptionStatus(br);
        }
    }
    
    /**
     * Decodes and logs the sign-up reply and notifies no listener.
     */
    private static void parseSignToBonusRoutes(JSONObject message) throws JSONException, JsonSyntaxException {
        Gson gson = new Gson();
        SignCarToBonusRouteResponse br = gson.fromJson(message.toString(), SignCarToBonusRouteResponse.class);
        Log.d(TAG, "SignCarToBonusRouteResponse = " + br.toString());
    }
    
    /**
     * The remaining-time reply goes to the shift finance listener, the same slot as the balance
     * and history replies.
     */
    private static void parseShiftInfo(JSONObject message) throws JSONException, JsonSyntaxException {
        Gson gson = new Gson();
        GetShiftRemainingTimeResponse sro = gson.fromJson(message.toString(), GetShiftRemainingTimeResponse.class);
        Log.d(TAG, "GetShiftRemainingTimeResponse = " + sro.toString());
        if (iShiftFinanceInfo != null) {
            iShiftFinanceInfo.remainingShiftTimeResponse(sro);
        }
    }
    
    /**
     * The unified card reply goes to the loyalty card listener through cardUnifiedResponse.
     */
    private static void parseCardUnifiedResponse(JSONObject message) throws JSONException, JsonSyntaxException {
        Gson gson = new Gson();
        CardUnifiedResponse cur = gson.fromJson(message.toString(), CardUnifiedResponse.class);
        Log.d(TAG, "CardUnifiedResponse = " + cur.toString());
        if (lcardInterface != null) {
            lcardInterface.cardUnifiedResponse(cur);
        }
    }
    
    /**
     * The voucher reply also goes to the loyalty card listener, through voucherResponse.
     */
    private static void parseVoucherResponse(JSONObject message) throws JSONException, JsonSyntaxException {
        Gson gson = new Gson();
        VoucherResponse cur = gson.fromJson(message.toString(), VoucherResponse.class);
        Log.d(TAG, "VoucherResponse = " + cur.toString());
        if (lcardInterface != null) {
            lcardInterface.voucherResponse(cur);
        }
    }

    /**
     * This and the other key readers below catch the JSONException that org.json throws for a
     * missing key or a value it cannot convert. They log it and return the caller's default, so a
     * bad field never stops a parser, and the default becomes the value the branches above act on.
     */
    private static String getStringKey(JSONObject json, String keyName, String defaultValue) {
        try {
            String result = json.getString(keyName);
            return result;
        } catch (JSONException e) {
            Log.e(TAG, "Cannot get key - " + keyName, e);
            return defaultValue;
        }
    }

    private static int getIntKey(JSONObject json, String keyName, int defaultValue) {
        try {
            int result = json.getInt(keyName);
            return result;
        } catch (JSONException e) {
            Log.e(TAG, "Cannot get key - " + keyName, e);
            return defaultValue;
        }
    }

    private static long getLongKey(JSONObject json, String keyName, long defaultValue) {
        try {
            long result = json.getLong(keyName);
            return result;
        } catch (JSONException e) {
            Log.e(TAG, "Cannot get key - " + keyName, e);
            return defaultValue;
        }
    }

    private static double getDoubleKey(JSONObject json, String keyName, double defaultValue) {
        try {
            double result = json.getDouble(keyName);
            return result;
        } catch (JSONException e) {
            Log.e(TAG, "Cannot get key - " + keyName, e);
            return defaultValue;
        }
    }

    private static boolean getBooleanKey(JSONObject json, String keyName, boolean defaultValue) {
        try {
            boolean result = json.getBoolean(keyName);
            return result;
        } catch (JSONException e) {
            Log.e(TAG, "Cannot get key - " + keyName, e);
            return defaultValue;
        }
    }
}
