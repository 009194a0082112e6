/*
 * Decodes frames received from a taximeter over Bluetooth and passes the results to whichever
 * listeners are registered. parse routes on the first byte to paycheck, status or command-response
 * handling. Command responses carry a 16-bit id in payload bytes 3 and 4, and that id selects a
 * response class from the commands package. All state is static: six single listener slots that
 * the set/remove pairs fill and clear, plus two Android Handlers. One Handler launches receipt and
 * checkout screens; the other receives every parsed response or error as a message. When BT_TYPE
 * is LIGHT, status 3 with substatus bit 0 set starts a background trip-info request, and
 * isRequestingFullReceipt ties that request to the later paycheck response.
 */
package lorbetro.dev.taximeter;

import android.os.Handler;

import java.util.Locale;

import lorbetro.cache.PaycheckContainer;
import lorbetro.calibrator.interfaces.CalibratorInterface;
import lorbetro.clicktaxi.RideShareInterface;
import lorbetro.config.XBTConfig;
import lorbetro.dev.taximeter.commands.ReadTaximeterDataResponse;
import lorbetro.dev.taximeter.commands.ReadTaximeterParameterResponse;
import lorbetro.dev.taximeter.commands.ReadTripInfoResponse;
import lorbetro.dev.taximeter.commands.ReadZReportResponse;
import lorbetro.dev.taximeter.commands.TaxCmdAnswer;
import lorbetro.dev.taximeter.commands.WriteDiscountResponse;
import lorbetro.dev.taximeter.commands.WriteDriverNumberResponse;
import lorbetro.dev.taximeter.commands.WriteExchangeRateResponse;
import lorbetro.dev.taximeter.commands.WriteExtraResponse;
import lorbetro.dev.taximeter.commands.WriteFixedPriceResponse;
import lorbetro.dev.taximeter.commands.WriteFutureTariffResponse;
import lorbetro.dev.taximeter.commands.WriteTariffNumResponse;
import lorbetro.dev.taximeter.commands.WriteTaximeterFunctionResponse;
import lorbetro.dev.taximeter.commands.WriteTipsResponse;
import lorbetro.dev.taximeter.interfaces.CardUnifiedProcessInterface;
import lorbetro.dev.taximeter.interfaces.TaxCountersInterface;
import lorbetro.dev.taximeter.interfaces.TaximeterInterface;
import lorbetro.dev.taximeter.structures.Kenndaten;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.integration.XBT_Integration;
import lorbetro.log.Log;
import lorbetro.utils.DataUtils;
import lorbetro.utils.Serializer;
import lorbetro.utils.TripRuntimeSettings;
import lorbetro.xbt.BluetoothCommand;

public class TaximeterParser
{
    public static final String TAG = "TAXIMETER";

    /**
     * Primary listener slot, and the one isBusy reports on. Each slot holds a single listener, so
     * a second set call replaces the first instead of adding to it, and remove simply nulls the
     * slot.
     */
    private static TaximeterInterface taximeterInterface;
    private static TaxCountersInterface taxCountersInterface;
    private static CalibratorInterface calibratorInterface;
    private static TaximeterInterface localTaximeterInterface;
    private static CardUnifiedProcessInterface cardUnifiedProcessInterface;
    private static RideShareInterface rideShareInterface;

    /**
     * Set to true by the LIGHT background threads just after they call
     * TaximeterController.readTripInfo, and cleared by parsePaycheck when it handles the trip info
     * as a full receipt. It is public and static, so code on any thread can read or reset it.
     */
    public static boolean isRequestingFullReceipt;

    /**
     * Codes sent to handler: MSG_FULL_PAYCHECK carries the receipt number as obj, and MSG_CHECKOUT
     * carries no obj.
     */
    public static final int MSG_FULL_PAYCHECK = 2;
    public static final int MSG_CHECKOUT = 3;

    /**
     * Codes sent to taxCmdHandler: MSG_TAX_CMD carries the parsed response object as obj, and
     * MSG_TAX_CMD_ERR carries the failing TaxCmdAnswer.
     */
    public static final int MSG_TAX_CMD = 100;
    public static final int MSG_TAX_CMD_ERR = 666;
    public static final int MSG_PARSE_ERROR = 10;


    /**
     * Target for launching the full-receipt and checkout screens. When it is null, receipt
     * messages are dropped with an error log and checkout messages are dropped silently.
     */
    private static Handler handler;
    /**
     * Catch-all target that gets a copy of every parsed response and every command error, in
     * addition to any interface callbacks.
     */
    private static Handler taxCmdHandler;

    /**
     * parse may run on any thread; obtainMessage(...).sendToTarget() queues each message onto the
     * looper of the registered Handler, while interface callbacks run directly on the calling
     * thread.
     */
    public static void setHandler(Handler _handler)
    {
        handler = _handler;
    }

    public static void setTaxCmdHandler(Handler _taxCmdHandler)
    {
        taxCmdHandler = _taxCmdHandler;
    }

    public static void setTaximeterInterface(TaximeterInterface t)
    {
        taximeterInterface = t;
    }

    public static void removeTaximeterInterface()
    {
        taximeterInterface = null;
    }

    /**
     * Only the primary taximeterInterface counts here; the other listener slots do not affect the
     * result.
     */
    public static boolean isBusy()
    {
        return taximeterInterface != null;
    }

    public static void setLocalTaximeterInterface(TaximeterInterface t)
    {
        localTaximeterInterface = t;
    }

    public static void removeLocalTaximeterInterface()
    {
        localTaximeterInterface = null;
    }

    public static void setCardProcessInterface(CardUnifiedProcessInterface i)
    {
        cardUnifiedProcessInterface = i;
    }

    public static void removeCardUnifiedProcessInterface()
    {
        cardUnifiedProcessInterface = null;
    }

    public static void setTaxCountersInterface(TaxCountersInterface i)
    {
        taxCountersInterface = i;
    }

    public static void removeTaxCountersInterface()
    {
        taxCountersInterface = null;
    }

    public static void setCalibratorInterface(CalibratorInterface i)
    {
        calibratorInterface = i;
    }

    public static void removeCalibratorInterface()
    {
        calibratorInterface = null;
    }

    public static void setRideShareInterface(RideShareInterface i)
    {
        rideShareInterface = i;
    }

    public static void removeRideShareInterface()
    {
        rideShareInterface = null;
    }


    /**
     * Entry point for one received frame, where byte 0 selects the path: 0 for a paycheck, 1 for a
     * status update, 2 for a command response. For code 2 the controller is told the message was
     * accepted before the payload is parsed, so that acknowledgement happens even if parsing later
     * throws. Any other value is only logged, and an empty data array throws
     * ArrayIndexOutOfBoundsException here.
     */
    public static void parse(BluetoothCommand btCmd)
    {
        switch (btCmd.data[0])
        {
            case 0:
                parsePaycheckCommand(btCmd);
                break;
            case 1:
                parseTaxStatus(btCmd);
                break;
            case 2:
                TaximeterController.mesageAccepted(true);
                parseTaxCommand(btCmd);
                break;
            default:
                Log.e(TAG, "UNKNOWN CODE!");
                break;
        }
    }

    /**
     * Wraps the frame in a TaxCmdAnswer whose payload is everything after byte 0, left null for a
     * one-byte frame, then builds a trip paycheck from it. A non-null paycheck is marked RUNTIME
     * and stored, then goes to the ride-share listener or, when none is set, to handler. The
     * failure branch notifies three interfaces and taxCmdHandler.
     */
    private static void parsePaycheckCommand(BluetoothCommand btCmd)
    {
        Log.i(TAG, "PAYCHECK RECEIVED");
        TaxCmdAnswer cmd = new TaxCmdAnswer();

        cmd.type = btCmd.data[0];
        // Example: a 40-byte frame gives len 39, and bytes 1 to 39 are copied into
        // cmd.data[0..38].
        int len = btCmd.data.length - 1;
        if (len != 0)
        {
            cmd.data = new byte[len];

            System.arraycopy(btCmd.data, 1, cmd.data, 0, len);
        }
        Log.d(TAG, "CMD: " + cmd.toString());

        // parse calls this method only when byte 0 is 0, so this test holds for every frame that
        // reaches it.
        if (cmd.type == 0)
        {
            if (cmd.result == 0)
            {
                Log.i(TAG, "TAX PAYCHECK DATA");
                // The second argument is true here and false in parsePaycheck, the only other
                // place in this class where a ReadTripInfoResponse is built.
                ReadTripInfoResponse rtir = new ReadTripInfoResponse(cmd.data, true);
                Log.d(TAG, "CMD: " + rtir.toString());
                Paycheck pc = rtir.getPaycheck();
                if (pc != null)
                {
                    //+OPTIONS: +RUNTIME (mode)
                    pc.RUNTIME = true;
                    Log.d(TAG, "PAYCHECK:\n" + pc.toString());
                    // Stored before any listener is notified, so the paycheck is already in
                    // PaycheckContainer when handler receives only its RECEIPT_NUM.
                    PaycheckContainer.updateSpecial(pc);
                    //region check 4 rideShare
                    if (rideShareInterface == null)
                    {
                        Log.d("TAG", "rs-interface not defined, simple handling");
                        if (handler != null)
                        {
                            handler.obtainMessage(MSG_FULL_PAYCHECK, pc.RECEIPT_NUM).sendToTarget();
                        } else
                        {
                            Log.e(TAG, "unable to launch receipt screen, handler is null");
                        }
                    } else
                    {
                        Log.d("TAG", "rs-interface found, broadcast to interface");
                        rideShareInterface.fullReceipt(pc);
                    }
                    //endregion
                } else
                {
                    Log.e(TAG, "PAYCHECK IS NULL");
                    if (taxCmdHandler != null)
                    {
                        // When no paycheck could be decoded, only taxCmdHandler hears about the
                        // frame, as MSG_TAX_CMD with the response object so its fields can still
                        // be read.
                        taxCmdHandler.obtainMessage(MSG_TAX_CMD, rtir).sendToTarget();
                    }
                }
            } else
            {
                // Error fan-out for this path reaches taximeterInterface, localTaximeterInterface,
                // cardUnifiedProcessInterface and taxCmdHandler. Unlike parseTaxCommand, it does
                // not notify taxCountersInterface, calibratorInterface or rideShareInterface.
                if (taximeterInterface != null)
                {
                    taximeterInterface.commandError(cmd);
                }
                if (localTaximeterInterface != null)
                {
                    localTaximeterInterface.commandError(cmd);
                }
                if (cardUnifiedProcessInterface != null)
                {
                    cardUnifiedProcessInterface.commandError(cmd);
                }
                if (taxCmdHandler != null)
                {
                    taxCmdHandler.obtainMessage(MSG_TAX_CMD_ERR, cmd).sendToTarget();
                }
            }
        }
    }

    /**
     * Splits a command-response frame into its result code and payload, then either decodes the
     * payload by command id or broadcasts the error.
     */
    private static void parseTaxCommand(BluetoothCommand btCmd)
    {
        Log.i(TAG, "COMMAND RECEIVED!");
        TaxCmdAnswer cmd = new TaxCmdAnswer();

        cmd.type = btCmd.data[0];
        // Frames of type 2 carry a result code in byte 1, so their payload starts at index 2;
        // other types start at index 1. Example: {2, 0, p0..p6} gives result 0 and a 7-byte
        // payload, while {2, 5} gives result 5 and null data.
        int i = 1;
        if (cmd.type == 2)
        {
            cmd.result = btCmd.data[1];
            i = 2;
        }
        int len = btCmd.data.length - i;
        if (len != 0)
        {
            cmd.data = new byte[len];

            System.arraycopy(btCmd.data, i, cmd.data, 0, len);
        }
        Log.d(TAG, "CMD: " + cmd.toString());

        // Type 0, or type 2 with result 0, is decoded. Type 2 with a non-zero result goes as
        // commandError to all six listener slots and to taxCmdHandler as MSG_TAX_CMD_ERR. Any
        // other type is ignored without a log entry.
        if (cmd.type == 0)
        {
            parseHaleCommand(cmd.data);
        } else if ((cmd.type == 2) && (cmd.result == 0))
        {
            parseHaleCommand(cmd.data);
        } else if ((cmd.type == 2) && (cmd.result != 0))
        {
            if (taximeterInterface != null)
            {
                taximeterInterface.commandError(cmd);
            }
            if (localTaximeterInterface != null)
            {
                localTaximeterInterface.commandError(cmd);
            }
            if (cardUnifiedProcessInterface != null)
            {
                cardUnifiedProcessInterface.commandError(cmd);
            }
            if (taxCountersInterface != null)
            {
                taxCountersInterface.commandError(cmd);
            }
            if (calibratorInterface != null)
            {
                calibratorInterface.commandError(cmd);
            }
            if (rideShareInterface != null)
                rideShareInterface.commandError(cmd);
            if (taxCmdHandler != null)
            {
                taxCmdHandler.obtainMessage(MSG_TAX_CMD_ERR, cmd).sendToTarget();
            }
        }
    }

    /**
     * Reads the command id as a big-endian 16-bit value from payload byte 3 (high) and byte 4
     * (low), so the payload must hold at least five bytes. The short cast turns ids of 0x8000 and
     * above negative, and adding 65534 + 2, which is 65536, restores the unsigned value. Example:
     * bytes 0xFF 0xFE give short -2, which becomes 65534; bytes 0x01 0x03 give 259, which selects
     * parsePaycheck.
     */
    private static void parseHaleCommand(byte[] data)
    {
        int iCmd = (short) ((data[4] << 0 & 0xFF) + (data[3] << 8 & 0xFF00));
        if (iCmd < 0)
        {
            iCmd = iCmd + 65534 + 2;
        }
        Log.d(TAG, "CMD ID = " + iCmd);
        // Each id maps to one response class and one parse method below. An id not listed here is
        // only logged, and no listener or handler is told about it.
        switch (iCmd)
        {
            case 1:
                parseDriverNumber(data);
                break;
            case 2:
                parseFutureTariff(data);
                break;
            case 4:
                parseTaximeterFunction(data);
                break;
            case 5:
                parseExtras(data);
                break;
            case 7:
                parseTariffNum(data);
                break;
            case 8:
                parseTips(data);
                break;
            case 10:
                parseExchangeRate(data);
                break;
            case 13:
                parseTaximeterParameter(data);
                break;
            case 259:
                parsePaycheck(data);
                break;
            case 262:
                parseFixedPrice(data);
                break;
            case 265:
                parseTaximeterData(data);
                break;
            case 267:
                parseDiscount(data);
                break;
            case 268:
                parseZReport(data);
                break;
            default:
                Log.e(TAG, "unknown command");
        }
    }

    /**
     * Byte 1 of the frame is the taximeter status and byte 2 the substatus bit field, so the frame
     * needs at least three bytes. Both are logged in hex together with their Kenndaten text before
     * the code acts on them.
     */
    private static void parseTaxStatus(BluetoothCommand btCmd)
    {
        Log.i(TAG, "STATUS RECEIVED!");
        Log.d(TAG, "TAX STATUS    = " + DataUtils.binToHexString(new byte[]{btCmd.data[1]}) + " " + Kenndaten.getTaximeterStatusString(btCmd.data[1]));
        Log.d(TAG, "TAX SUBSTATUS = " + DataUtils.binToHexString(new byte[]{btCmd.data[2]}));
        Log.d(TAG, "TAX SUBSTATUS DETAILS: \n" + Kenndaten.getTaximeterSubstatusDetails(btCmd.data[2]));

        byte substatus = btCmd.data[2];
        byte status = btCmd.data[1];
        // On the LIGHT BT type only, status 3 with substatus bit 0 set requests the full trip info
        // from a new thread, so the optional 3000 ms wait never blocks the caller of parse.
        // Example: substatus 0x09 has bits 0 and 3 set, so the thread waits and then requests;
        // 0x01 requests at once; 0x08 does nothing because bit 0 is clear.
        if (
                (XBTConfig.BT_TYPE.equals("LIGHT")) &&
                        (btCmd.data[1] == 3) &&
                        ((substatus & 1) == 1)
                )
        {
            new Thread() {
                public void run() {
                    try {
                        // substatus bit 3 set: wait before requesting the trip info
                        if(((substatus>>3) & 1) == 1)
                            sleep(3000);

                        Log.w(TAG, "Retrieving full receipt 3-9 (LIGHT BB)");
                        TaximeterController.readTripInfo();
                        // The flag is set only after readTripInfo returns, and parsePaycheck
                        // checks it to treat a trip-info response as the requested full receipt.
                        // An interrupt during the wait skips both the request and the flag.
                        isRequestingFullReceipt = true;
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

        // Status 5 with substatus 0 leads to checkout. Without a ride-share listener, handler is
        // asked to show the checkout screen. With one, trip info is requested instead, and
        // parsePaycheck sends the decoded response to rideShareInterface.tripInfo.
        if ((btCmd.data[1] == 5) && (btCmd.data[2] == 0x00))
        {
            //publish
            if (rideShareInterface == null)
            {
                if (handler != null)
                {
                    Log.i(TAG, "Notify XBTService to launch CHECKOUT screen");
                    handler.obtainMessage(MSG_CHECKOUT).sendToTarget();
                }
            } else
            {
                Log.w(TAG, "READ TRIP INFO [from parseTaxStatus, RS-order CHECKOUT]");
                TaximeterController.readTripInfo();
            }
        }
        // Whatever the branches above did, every status frame reaches these four listeners and
        // then XBT_Integration. calibratorInterface and rideShareInterface get no status callback.
        if (taximeterInterface != null)
        {
            taximeterInterface.taximeterStatus(btCmd.data[1], btCmd.data[2]);
        }
        if (localTaximeterInterface != null)
        {
            localTaximeterInterface.taximeterStatus(btCmd.data[1], btCmd.data[2]);
        }
        if (cardUnifiedProcessInterface != null)
        {
            cardUnifiedProcessInterface.taximeterStatus(btCmd.data[1], btCmd.data[2]);
        }
        if (taxCountersInterface != null)
        {
            taxCountersInterface.taximeterStatus(btCmd.data[1], btCmd.data[2]);
        }

        XBT_Integration.taximeterState(btCmd.data[1], btCmd.data[2]);
    }

    //region PARSE-methods
    private static void parsePaycheck(byte[] data)
    {
        // Handles command id 259. A response with a paycheck is first synced to XBT_Integration.
        // Then the ride-share listener gets the whole response, or, on LIGHT while
        // isRequestingFullReceipt is set, the paycheck is completed and routed like a full
        // receipt. Without a paycheck the integration is synced with null. Either way
        // taxCmdHandler gets MSG_TAX_CMD and both taximeter interfaces get tripInfo.
        Log.i(TAG, "PARSE PAYCHECK DATA");
        ReadTripInfoResponse readTripInfoResponse = new ReadTripInfoResponse(data, false);
        Log.d(TAG, "CMD: " + readTripInfoResponse.toString());

        if (readTripInfoResponse.hasPaycheck())
        {
            //synchronize receipt with the integration
            XBT_Integration.synchronizeReceipt(readTripInfoResponse);

            //region handle for RideShare
            if (rideShareInterface != null)
            {
                rideShareInterface.tripInfo(readTripInfoResponse);
            }
            else if (
                    (XBTConfig.BT_TYPE.equals("LIGHT")) && (isRequestingFullReceipt)
                    )
            {
                Log.w(TAG, "Full receipt received on request (LIGHT BB)");
                // Cleared before the paycheck is read, so the flag is consumed by this response
                // even when getPaycheck returns null.
                isRequestingFullReceipt = false;
                //------------------------
                Paycheck pc = readTripInfoResponse.getPaycheck();
                if (pc != null)
                {
                    //+OPTIONS: +RUNTIME (mode) +SHIFT_ID
                    /*Control mode add*/
                    pc.RUNTIME = true;
                    /*Control shiftId add*/
                    pc.SHIFT_ID = XBTConfig.driverShiftInfo != null ? Long.parseLong(XBTConfig.driverShiftInfo.shiftId)  : 0 ;
                    Log.d(TAG, "PAYCHECK:\n" + pc.toString());
                    PaycheckContainer.updateSpecial(pc);
                    if (rideShareInterface == null)
                    {
                        Log.d("TAG", "rs-interface not defined, simple handling");
                        if (handler != null)
                        {
                            handler.obtainMessage(MSG_FULL_PAYCHECK, pc.RECEIPT_NUM).sendToTarget();
                        } else
                        {
                            Log.e(TAG, "unable to launch receipt screen, handler is null");
                        }
                    } else
                    {
                        Log.d("TAG", "rs-interface found, broadcast to interface");
                        rideShareInterface.fullReceipt(pc);
                    }
                }
                else
                {
                    Log.e(TAG, "PAYCHECK IS NULL");
                    if (taxCmdHandler != null)
                    {
                        taxCmdHandler.obtainMessage(MSG_TAX_CMD, readTripInfoResponse).sendToTarget();
                    }
                }
            }
            //endregion

            if (taxCmdHandler != null)
            {
                taxCmdHandler.obtainMessage(MSG_TAX_CMD, readTripInfoResponse).sendToTarget();
            }
        } else
        {
            Log.e(TAG, "PAYCHECK IS NULL");
            XBT_Integration.synchronizeReceipt(null);
            if (taxCmdHandler != null)
            {
                taxCmdHandler.obtainMessage(MSG_TAX_CMD, readTripInfoResponse).sendToTarget();
            }
        }

        //region standard-handling for app
        if (taximeterInterface != null)
        {
            taximeterInterface.tripInfo(readTripInfoResponse);
        }
        if (localTaximeterInterface != null)
        {
            localTaximeterInterface.tripInfo(readTripInfoResponse);
        }
        //endregion
    }

    /**
     * Handles id 268. The Z report goes only to taxCmdHandler, because none of the interfaces has
     * a callback for it.
     */
    private static void parseZReport(byte[] data)
    {
        Log.i(TAG, "Z REPORT");
        ReadZReportResponse readZReportResponse = new ReadZReportResponse(data);
        Log.d(TAG, "CMD: " + readZReportResponse.toString());

        if (taxCmdHandler != null)
        {
            taxCmdHandler.obtainMessage(MSG_TAX_CMD, readZReportResponse).sendToTarget();
        }
    }

    /**
     * Handles id 265. The response goes to three interfaces and taxCmdHandler. On LIGHT, the same
     * status 3 and substatus bit 0 check as in parseTaxStatus is repeated using the status pair
     * inside the response's Kenndaten. Finally that pair is reported to XBT_Integration, so a data
     * response can start the same background trip-info request as a status frame.
     */
    private static void parseTaximeterData(byte[] data)
    {
        Log.i(TAG, "TAXIMETER DATA");
        ReadTaximeterDataResponse readTaximeterDataResponse = new ReadTaximeterDataResponse(data);
        Log.d(TAG, "CMD: " + readTaximeterDataResponse.toString());
        if (taximeterInterface != null)
        {
            taximeterInterface.taximeterDataResponse(readTaximeterDataResponse);
        }
        if (localTaximeterInterface != null)
        {
            localTaximeterInterface.taximeterDataResponse(readTaximeterDataResponse);
        }
        if (cardUnifiedProcessInterface != null)
        {
            cardUnifiedProcessInterface.taximeterDataResponse(readTaximeterDataResponse);
        }
        if (taxCmdHandler != null)
        {
            taxCmdHandler.obtainMessage(MSG_TAX_CMD, readTaximeterDataResponse).sendToTarget();
        }

        if (XBTConfig.BT_TYPE.equals("LIGHT"))
        {
            // Declared final so the anonymous Thread can capture both values for its bit test and
            // its log message.
            final byte status = readTaximeterDataResponse.kenndaten.getTaximeterStatus();
            final byte substatus = readTaximeterDataResponse.kenndaten.getTaximeterSubstatus();
            if (
                    (status == 3) &&
                    ((substatus & 1) == 1)
                    )
            {
                new Thread() {
                    public void run() {
                        try {
                            // substatus bit 3 set: wait before requesting the trip info
                            if (((substatus >> 3) & 1) == 1)
                                sleep(3000);

                            Log.w(TAG, String.format(Locale.US, "2 Retrieving full receipt %d-%d (LIGHT BB)", status, substatus));
                            TaximeterController.readTripInfo();
                            isRequestingFullReceipt = true;
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        }

        XBT_Integration.taximeterState(readTaximeterDataResponse.kenndaten.getTaximeterStatus(), readTaximeterDataResponse.kenndaten.getTaximeterSubstatus());
    }

    /**
     * Handles id 13. When taxCountersInterface is set, it alone receives the parameter among the
     * counter-related branches. Otherwise an error-free reply for pin code 11 may seed the stored
     * counter value. calibratorInterface and taxCmdHandler get the response in both cases.
     */
    private static void parseTaximeterParameter(byte[] data)
    {
        Log.i(TAG, "TAXIMETER PARAMETER");
        ReadTaximeterParameterResponse readTaximeterParameterResponse = new ReadTaximeterParameterResponse(data);
        Log.d(TAG, "CMD: " + readTaximeterParameterResponse.toString());
        if (taximeterInterface != null)
        {
            taximeterInterface.taximeterParameter(readTaximeterParameterResponse);
        }
        if (localTaximeterInterface != null)
        {
            localTaximeterInterface.taximeterParameter(readTaximeterParameterResponse);
        }
        if (taxCountersInterface != null)
            taxCountersInterface.taximeterParameter(readTaximeterParameterResponse);
        else if (!readTaximeterParameterResponse.exception && readTaximeterParameterResponse.err[0] == 0x00 && readTaximeterParameterResponse.err[1] == 0x00)
        {
            if (readTaximeterParameterResponse.getPinCode() == 11)
            {
                // Settings are created on demand when XBTConfig holds none yet, so the -1 test
                // below has an object to read.
                if (XBTConfig.tripRuntimeSettings == null)
                    XBTConfig.tripRuntimeSettings = new TripRuntimeSettings();

                // -1 means the counter has not been captured yet. Only the first value read is
                // kept and written to trip.xmain; later reads are logged and ignored until the
                // field is -1 again. Example: stored -1 and a read of 1200 saves 1200, while a
                // later read of 1250 is only logged.
                if (XBTConfig.tripRuntimeSettings.lastValue_Counter_11 == -1)
                {
                    XBTConfig.tripRuntimeSettings.lastValue_Counter_11 = readTaximeterParameterResponse.getValue();
                    Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");
                    Log.i(TAG, "fixing counter 11 = " + XBTConfig.tripRuntimeSettings.lastValue_Counter_11);
                }
                else
                {
                    Log.w(TAG, String.format(Locale.US, "NOT fixing counter 11 = %d, using stored value = %d", readTaximeterParameterResponse.getValue(), XBTConfig.tripRuntimeSettings.lastValue_Counter_11));
                }
            }
        }
        if (calibratorInterface != null)
        {
            calibratorInterface.taximeterParameter(readTaximeterParameterResponse);
        }
        if (taxCmdHandler != null)
        {
            taxCmdHandler.obtainMessage(MSG_TAX_CMD, readTaximeterParameterResponse).sendToTarget();
        }
    }

    /**
     * Handles id 262. Like the other write responses below, it goes to each interface that defines
     * a callback for it and then to taxCmdHandler as MSG_TAX_CMD.
     */
    private static void parseFixedPrice(byte[] data)
    {
        Log.i(TAG, "FIXED PRICE");
        WriteFixedPriceResponse writeFixedPriceResponse = new WriteFixedPriceResponse(data);
        Log.d(TAG, "CMD: " + writeFixedPriceResponse.toString());
        if (taximeterInterface != null)
        {
            taximeterInterface.fixedPriceResponse(writeFixedPriceResponse);
        }
        if (localTaximeterInterface != null)
        {
            localTaximeterInterface.fixedPriceResponse(writeFixedPriceResponse);
        }
        if (cardUnifiedProcessInterface != null)
        {
            cardUnifiedProcessInterface.fixedPriceResponse(writeFixedPriceResponse);
        }
        if (taxCmdHandler != null)
        {
            taxCmdHandler.obtainMessage(MSG_TAX_CMD, writeFixedPriceResponse).sendToTarget();
        }
    }

    /**
     * Handles id 2. cardUnifiedProcessInterface is not notified of future tariffs.
     */
    private static void parseFutureTariff(byte[] data)
    {
        Log.i(TAG, "FUTURE TARIFF");
        WriteFutureTariffResponse writeFutureTariffResponse = new WriteFutureTariffResponse(data);
        Log.d(TAG, "CMD: " + writeFutureTariffResponse.toString());
        if (taximeterInterface != null)
        {
            taximeterInterface.futureTariffResponse(writeFutureTariffResponse);
        }
        if (localTaximeterInterface != null)
        {
            localTaximeterInterface.futureTariffResponse(writeFutureTariffResponse);
        }
        if (taxCmdHandler != null)
        {
            taxCmdHandler.obtainMessage(MSG_TAX_CMD, writeFutureTariffResponse).sendToTarget();
        }
    }

    /**
     * Handles id 7. The callback is startTariffNumResponse on all three interfaces that receive
     * it.
     */
    private static void parseTariffNum(byte[] data)
    {
        Log.i(TAG, "TARIFF NUM");
        WriteTariffNumResponse writeTariffNumResponse = new WriteTariffNumResponse(data);
        Log.d(TAG, "CMD: " + writeTariffNumResponse.toString());
        if (taximeterInterface != null)
        {
            taximeterInterface.startTariffNumResponse(writeTariffNumResponse);
        }
        if (localTaximeterInterface != null)
        {
            localTaximeterInterface.startTariffNumResponse(writeTariffNumResponse);
        }
        if (cardUnifiedProcessInterface != null)
        {
            cardUnifiedProcessInterface.startTariffNumResponse(writeTariffNumResponse);
        }
        if (taxCmdHandler != null)
        {
            taxCmdHandler.obtainMessage(MSG_TAX_CMD, writeTariffNumResponse).sendToTarget();
        }
    }

    /**
     * Handles id 8. Only the two taximeter interfaces and taxCmdHandler receive tips.
     */
    private static void parseTips(byte[] data)
    {
        Log.i(TAG, "TIPS");
        WriteTipsResponse writeTipsResponse = new WriteTipsResponse(data);
        Log.d(TAG, "CMD: " + writeTipsResponse.toString());
        if (taximeterInterface != null)
        {
            taximeterInterface.tripTips(writeTipsResponse);
        }
        if (localTaximeterInterface != null)
        {
            localTaximeterInterface.tripTips(writeTipsResponse);
        }
        if (taxCmdHandler != null)
        {
            taxCmdHandler.obtainMessage(MSG_TAX_CMD, writeTipsResponse).sendToTarget();
        }
    }

    /**
     * Handles id 10. No interface has an exchange-rate callback, so taxCmdHandler is the only
     * receiver.
     */
    private static void parseExchangeRate(byte[] data)
    {
        Log.i(TAG, "EXCHANGE RATE");
        WriteExchangeRateResponse writeExchangeRateResponse = new WriteExchangeRateResponse(data);
        Log.d(TAG, "CMD: " + writeExchangeRateResponse.toString());
        if (taxCmdHandler != null)
        {
            taxCmdHandler.obtainMessage(MSG_TAX_CMD, writeExchangeRateResponse).sendToTarget();
        }
    }

    /**
     * Handles id 267. The discount goes to three interfaces, including
     * cardUnifiedProcessInterface, and then to taxCmdHandler.
     */
    private static void parseDiscount(byte[] data)
    {
        Log.i(TAG, "DISCOUNT");
        WriteDiscountResponse writeDiscountResponse = new WriteDiscountResponse(data);
        Log.d(TAG, "CMD: " + writeDiscountResponse.toString());
        if (taximeterInterface != null)
        {
            taximeterInterface.tripDiscount(writeDiscountResponse);
        }
        if (localTaximeterInterface != null)
        {
            localTaximeterInterface.tripDiscount(writeDiscountResponse);
        }
        if (cardUnifiedProcessInterface != null)
        {
            cardUnifiedProcessInterface.tripDiscount(writeDiscountResponse);
        }
        if (taxCmdHandler != null)
        {
            taxCmdHandler.obtainMessage(MSG_TAX_CMD, writeDiscountResponse).sendToTarget();
        }
    }

    /**
     * Handles id 5. Extras reach the two taximeter interfaces and taxCmdHandler.
     */
    private static void parseExtras(byte[] data)
    {
        Log.i(TAG, "EXTRAS");
        WriteExtraResponse writeExtraResponse = new WriteExtraResponse(data);
        Log.d(TAG, "CMD: " + writeExtraResponse.toString());
        if (taximeterInterface != null)
        {
            taximeterInterface.tripExtras(writeExtraResponse);
        }
        if (localTaximeterInterface != null)
        {
            localTaximeterInterface.tripExtras(writeExtraResponse);
        }
        if (taxCmdHandler != null)
        {
            taxCmdHandler.obtainMessage(MSG_TAX_CMD, writeExtraResponse).sendToTarget();
        }
    }

    /**
     * Handles id 1, with the same recipients as tips and extras.
     */
    private static void parseDriverNumber(byte[] data)
    {
        Log.i(TAG, "DRIVER NUMBER");
        WriteDriverNumberResponse writeDriverNumberResponse = new WriteDriverNumberResponse(data);
        Log.d(TAG, "CMD: " + writeDriverNumberResponse.toString());
        if (taximeterInterface != null)
        {
            taximeterInterface.driverNumber(writeDriverNumberResponse);
        }
        if (localTaximeterInterface != null)
        {
            localTaximeterInterface.driverNumber(writeDriverNumberResponse);
        }
        if (taxCmdHandler != null)
        {
            taxCmdHandler.obtainMessage(MSG_TAX_CMD, writeDriverNumberResponse).sendToTarget();
        }
    }

    /**
     * Handles id 4, with the same recipients as the driver number response.
     */
    private static void parseTaximeterFunction(byte[] data)
    {
        Log.i(TAG, "TAXIMETER FUNCTION");
        WriteTaximeterFunctionResponse writeTaximeterFunctionResponse = new WriteTaximeterFunctionResponse(data);
        Log.d(TAG, "CMD: " + writeTaximeterFunctionResponse.toString());
        if (taximeterInterface != null)
        {
            taximeterInterface.functionResponse(writeTaximeterFunctionResponse);
        }
        if (localTaximeterInterface != null)
        {
            localTaximeterInterface.functionResponse(writeTaximeterFunctionResponse);
        }
        if (taxCmdHandler != null)
        {
            taxCmdHandler.obtainMessage(MSG_TAX_CMD, writeTaximeterFunctionResponse).sendToTarget();
        }
    }
    //endregion
}
