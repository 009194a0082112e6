/*
 * Decodes binary frames from the dispatch server, runs the text commands inside them, and builds
 * the replies and state-change messages the app sends back. parse reads the frame header and its
 * extensions and drops repeated sync indexes. It hands any text to processCommand, then reconciles
 * the server's state and iteration with the local ones. processCommand routes SETSTATE, TMSG and
 * SYNCCMD bodies to handlers that update the shared StateTaxi held by XConfiguration, save orders
 * through Serializer, notify TaxiManagerService.UI_UPDATE_LISTENER and answer with $OK or $ERR.
 * The public send methods drive the same state machine outward, each building a $STATE line
 * through generateStateChangeCmd.
 */
package belmeria.network;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dalrotro.xtaxi.R;

import lorbetro.config.XBTConfig;

import belmeria.navigation.NavigationService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.State;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.utils.ComplexRange;
import belmeria.utils.FPOrder;
import belmeria.utils.FPOrdersContainer;
import belmeria.utils.QueuePosition;
import belmeria.utils.Serializer;
import belmeria.utils.SimpleOrder;
import belmeria.utils.SimpleRange;
import belmeria.utils.SyncCmdCommandParams;
import belmeria.utils.TaximeterInfo;
import belmeria.utils.Utils;
import belmeria.utils.XLogger;
import belmeria.utils.XTrackManager;

/**
 * Holds no instance state: every member is static and reads or writes the shared XConfiguration
 * state.
 */
public class TaxiCommandManager {
    private static final String TAG = "COMMAND_MANAGER";
    /**
     * Log tag for the frame-level trace written by parse; TAG covers command handling.
     */
    private static final String XTAG = "EXT_TRAFFIC";

    /**
     * Splits a text command of the form "$ST+TITLE=body" and dispatches on TITLE; for example
     * "$ST+TMSG=xxxxxq,3,10,42" gives title "TMSG" and body "xxxxxq,3,10,42".
     */
    private static void processCommand(String cmd) {
        try {
            // Only the length of this prefix is used: the first four characters are skipped
            // without being compared.
            final String prefixStandard = "$ST+";
            String commandTitle;
            String commandBody;
            int sepPos;
            sepPos = cmd.indexOf("=");
            // A command without '=' is dropped silently, with no reply to the server.
            if (sepPos < 0) {
                return;
            } else {
                commandTitle = cmd.substring(prefixStandard.length(), sepPos);
                commandBody = cmd.substring(sepPos + 1);
            }
            // Titles other than these three are ignored and get no reply.
            if (commandTitle.equals("SETSTATE")) {
                processSetStateCommand(commandBody);
            } else if (commandTitle.equals("TMSG")) {
                processTMSGCommand(commandBody);
            } else if (commandTitle.equals("SYNCCMD")) {
                processSYNCCMDCommand(commandBody);
            }
        } catch (Exception ex) {
            // Any exception a handler throws ends here, so a malformed command is logged and gets
            // no answer from this level.
            XLogger.getInstance().e(TAG, ex.getMessage() + " " + ex.getStackTrace().toString(),true);
        }
    }

    /**
     * Builds a SimpleOrder from an order body made of "N:[value]" fields plus an optional trailing
     * phone, then stores it in StateTaxi.sOrder and in "ord.xmain". Always returns an empty
     * string; on a missing ']' in the positional part it returns early without saving the order.
     */
    private static String parseAddress(String cmd) {
        XLogger.getInstance().d(TAG, "parseAddress()");
        String curCmd;
        ((StateTaxi) XConfiguration.getInstance().getState()).clearStrings();
        // clearStrings runs before this length check, so even an empty body clears the previous
        // order text.
        if (cmd.length() == 0) {
            XLogger.getInstance().e(TAG, "cmd = 0, quit parser");
            return "";
        }

        int i = 0;
        String val = "";

        // The two-digit tags 12 to 24 are found anywhere in the body and cut out first, so the
        // positional loop below sees only single-digit tags at the front.
        int idx = cmd.indexOf("12:[");
        if (idx != -1) {
            curCmd = cmd.substring(idx + 4, cmd.indexOf("]", idx));
            // Tag 12 goes to StateTaxi.fpoOrder; processSetStateCommand compares it with 1 to
            // clear TaxiManagerService.FPO_WAITING_FLAG.
            int fpoOrder = Integer.parseInt(curCmd);
            cmd = cmd.replace("12:[" + fpoOrder + "]", "");
            ((StateTaxi) XConfiguration.getInstance().getState()).fpoOrder = fpoOrder;
        }

        SimpleOrder order = new SimpleOrder();

        idx = cmd.indexOf("13:[");
        if (idx != -1) {
            curCmd = cmd.substring(idx + 4, cmd.indexOf("]", idx));
            cmd = cmd.replace("13:[" + curCmd + "]", "");
            order.orderId = Long.parseLong(curCmd);
        }
        // Tag 14 holds "lat;lon" for the alternative pickup point; without ';' both coordinates
        // keep their defaults.
        idx = cmd.indexOf("14:[");
        if (idx != -1) {
            curCmd = cmd.substring(idx + 4, cmd.indexOf("]", idx));
            cmd = cmd.replace("14:[" + curCmd + "]", "");
            idx = curCmd.indexOf(';');
            String slat = "", slon = "";
            if (idx != -1) {
                slat = curCmd.substring(0, idx);
                slon = curCmd.substring(idx + 1);
            }
            if (idx != -1) {
                order.altFromLat = Double.parseDouble(slat);
                order.altFromLon = Double.parseDouble(slon);
            }
        }
        idx = cmd.indexOf("15:[");
        if (idx != -1) {
            curCmd = cmd.substring(idx + 4, cmd.indexOf("]", idx));
            cmd = cmd.replace("15:[" + curCmd + "]", "");
            // The raw value is turned into a price by Utils.getPriceFromString; no currency is
            // appended here, unlike tag 3.
            order.estBoarding = Utils.getPriceFromString(curCmd);
        }
        idx = cmd.indexOf("16:[");
        if (idx != -1) {
            curCmd = cmd.substring(idx + 4, cmd.indexOf("]", idx));
            cmd = cmd.replace("16:[" + curCmd + "]", "");
            order.specialNotes = curCmd;
        }
        idx = cmd.indexOf("17:[");
        if (idx != -1) {
            curCmd = cmd.substring(idx + 4, cmd.indexOf("]", idx));
            cmd = cmd.replace("17:[" + curCmd + "]", "");
            order.driverNotes = curCmd;
        }
        idx = cmd.indexOf("18:[");
        if (idx != -1) {
            curCmd = cmd.substring(idx + 4, cmd.indexOf("]", idx));
            cmd = cmd.replace("18:[" + curCmd + "]", "");
            order.autoOfferNr = curCmd;
        }
        idx = cmd.indexOf("19:[");
        if (idx != -1) {
            curCmd = cmd.substring(idx + 4, cmd.indexOf("]", idx));
            cmd = cmd.replace("19:[" + curCmd + "]", "");
            order.autoProductNr = curCmd;
        }
        // Tag 20 is removed from the body but its value is not stored on the order.
        idx = cmd.indexOf("20:[");
        if (idx != -1) {
            curCmd = cmd.substring(idx + 4, cmd.indexOf("]", idx));
            cmd = cmd.replace("20:[" + curCmd + "]", "");
        }
        // Tag 21 holds the destination as "lat;lon", split the same way as tag 14.
        idx = cmd.indexOf("21:[");
        if (idx != -1) {
            curCmd = cmd.substring(idx + 4, cmd.indexOf("]", idx));
            idx = curCmd.indexOf(';');
            String slat = "", slon = "";
            if (idx != -1) {
                slat = curCmd.substring(0, idx);
                slon = curCmd.substring(idx + 1);
            }
            if (idx != -1) {
                order.toLat = Double.parseDouble(slat);
                order.toLon = Double.parseDouble(slon);
            }
            cmd = cmd.replace("21:[" + curCmd + "]", "");
        }
        idx = cmd.indexOf("22:[");
        if (idx != -1) {
            curCmd = cmd.substring(idx + 4, cmd.indexOf("]", idx));
            cmd = cmd.replace("22:[" + curCmd + "]", "");
            order.clickTaxiBrandId = Long.parseLong(curCmd);
        }
        idx = cmd.indexOf("23:[");
        if (idx != -1) {
            curCmd = cmd.substring(idx + 4, cmd.indexOf("]", idx));
            cmd = cmd.replace("23:[" + curCmd + "]", "");
            order.sharedOrderId = Long.parseLong(curCmd);
        }
        idx = cmd.indexOf("24:[");

        if (idx != -1) {
            curCmd = cmd.substring(idx + 4, cmd.indexOf("]", idx));
            cmd = cmd.replace("24:[" + curCmd + "]", "");
            order.clickTaxiPaymentMethod = Integer.parseInt(curCmd);
        }


        // Each pass reads one "d:[value]" field from the front and cuts it off. The loop ends at
        // the first character outside '1' to '7'. Example: "1:[A]2:[B],555,x" sets from "A" and to
        // "B" and leaves ",555,x" for the phone step.
        while (cmd.length() != 0) {
            char ch = cmd.charAt(0);
            if (ch == '1' || ch == '2' || ch == '3' || ch == '4' || ch == '5' || ch == '6'
                    || ch == '7') {
                int chNumber = Character.getNumericValue(ch);
                if (chNumber == -1 || chNumber == -2) break;
                if (cmd.charAt(1) != ':' && cmd.charAt(2) != '[') break;
                // The value runs from index 3 to the first ']'; idx counts whether a ']' was found
                // at all.
                for (i = 3, val = "", idx = 0; i < cmd.length(); i++) {
                    if (cmd.charAt(i) == ']') {
                        val = cmd.substring(3, i);
                        idx++;
                        cmd = cmd.substring(i + 1);
                        break;
                    }
                }
                // No closing bracket means the field is incomplete, so parsing stops and nothing
                // is saved or stored.
                if (idx == 0) {
                    XLogger.getInstance().e(TAG, "emergency quit parser, wrong order pack");
                    return "";
                }

                // Tag 4 has no case here: its value is consumed and dropped.
                switch (chNumber) {
                    case 1:
                        order.from = val;
                        break;
                    case 2:
                        order.to = val;
                        break;
                    case 3:
                        // The converted price gets a space and the company's base currency sign
                        // appended.
                        order.estGain = (Utils.getPriceFromString(val) + " " + lorbetro.utils.Utils.getCurrencyByCode(CompanyInfo.getCompany().getBaseCurrency()));
                        break;
                    case 5:
                        // A four-character value is read as HHMM, so "0930" becomes "09:30"; any
                        // other length leaves time empty, and the current time is filled in after
                        // the loop.
                        if (val.length() == 4) order.time = val.substring(0, 2) + ":" + val.substring(2);
                        else order.time = "";

                        break;
                    case 6:
                        order.notes = val;
                        break;

                    case 7:

                        // The pickup coordinates come as "lat;lon"; without ';' the field is
                        // skipped and fromLat/fromLon keep their defaults.
                        idx = val.indexOf(';');

                        if (idx == -1) break;

                        String lat = val.substring(0, idx);

                        String lon = val.substring(idx + 1);

                        order.fromLat = Double.parseDouble(lat);

                        order.fromLon = Double.parseDouble(lon);

                        break;
                }
            } else break;
        }
        Log.d(TAG, "cmd remains = " + cmd);
        // if there's a phone, then we have a "," symbol
        if (cmd.startsWith(","))
            cmd = cmd.substring(1);
        // After one leading comma is dropped, the text up to the next comma is the client phone,
        // so ",555,x" gives "555"; with no further comma no phone is set.
        idx = cmd.indexOf(",");
        if (idx != -1) {
            String phone = cmd.substring(0, idx);
            Log.d(TAG, "phone = " + phone);
            order.clientPhone = phone;
        }

        if (TextUtils.isEmpty(order.time))
            order.time = Utils.getCurrentTime(new SimpleDateFormat("HH:mm", Locale.getDefault()));

        // The taximeter info is created if missing so the position at the time the order arrived
        // can always be recorded.
        TaximeterInfo taxInfo = ((StateTaxi) XConfiguration.getInstance().getState()).taxInfo;
        if (taxInfo == null) {
            taxInfo = new TaximeterInfo();
        }

        // Without a known location both coordinates are stored as 0.
        Location curLoc = NavigationService.getCurrentLocation();
        taxInfo.latGetOrder = curLoc != null ? curLoc.getLatitude() : 0;
        taxInfo.lonGetOrder = curLoc != null ? curLoc.getLongitude() : 0;

        // Both objects are written to their files and then put into the shared state, so the
        // in-memory and saved copies match.
        Serializer.save(taxInfo, "taxinfo.xmain");
        ((StateTaxi) XConfiguration.getInstance().getState()).taxInfo = taxInfo;

        Serializer.save(order, "ord.xmain");

        ((StateTaxi) XConfiguration.getInstance().getState()).sOrder = order;
        XLogger.getInstance().d(TAG, "parse address success");
        return "";
    }

    /**
     * Parses a free-processing order offered to several drivers, using single-digit tags 0 to 7
     * only. It returns the order id after adding the order to FPOrdersContainer, or null for an
     * empty body or any field it cannot read, in which case nothing is added.
     */
    public static String parseFreeProcessingOrderData(String cmd) {
        if (cmd.length() == 0) {
            return null;
        }

        FPOrder order = new FPOrder();

        // Unlike parseAddress, any character at the front that is not a tag from '0' to '7'
        // rejects the whole order, so no trailing phone is allowed.
        while (cmd.length() != 0) {
            char ch = cmd.charAt(0);
            if (ch == '0' || ch == '1' || ch == '2' || ch == '3' || ch == '4' || ch == '5' || ch == '6'
                    || ch == '7') {
                int chNumber = Character.getNumericValue(ch);
                if (chNumber == -1 || chNumber == -2) {
                    return null;
                }
                if (cmd.charAt(1) != ':' && cmd.charAt(2) != '[') {
                    return null;
                }

                int idx = 0;
                String val = "";
                int i;
                for (i = 3; i < cmd.length(); i++) {
                    if (cmd.charAt(i) == ']') {
                        val = cmd.substring(3, i);
                        idx++;
                        cmd = cmd.substring(i + 1);
                        break;
                    }
                }
                if (idx == 0) {
                    return null;
                }

                // Tag 0 is the order id that later FPO result messages refer to, and tag 4 is the
                // district text; coordinates stay as strings here.
                switch (chNumber) {
                    case 0:
                        order.id = val;
                        break;

                    case 1:
                        order.from = val;
                        break;
                    case 2:
                        order.to = val;
                        break;
                    case 3:
                        // No space is put between the price and the currency sign, unlike
                        // parseAddress.
                        order.estGain = (Utils.getPriceFromString(val) + lorbetro.utils.Utils.getCurrencyByCode(CompanyInfo.getCompany().getBaseCurrency()));
                        break;

                    case 4:
                        order.district = val;
                        break;
                    case 5:
                        if (val.length() == 4) order.time = val.substring(0, 2) + ":" + val.substring(2);
                        else order.time = "";

                        break;
                    case 6:
                        order.notes = val;
                        break;

                    case 7:

                        idx = val.indexOf(';');
                        if (idx == -1) break;
                        order.fromLat = val.substring(0, idx);
                        order.fromLon = val.substring(idx + 1);
                        break;
                }
            } else {
                return null;
            }
        }
        // The arrival time is stamped locally in HH:mm just before the order enters the shared
        // container.
        order.receivedTime = Utils.getCurrentTime(new SimpleDateFormat("HH:mm", Locale.getDefault()));
        FPOrdersContainer.add(order);
        return order.id;
    }

    //state management
    private static void processSetStateCommand(String arg) {
        // Handles SETSTATE: after skipping five characters the body reads "state[,orderData]",
        // e.g. "4,1:[A]2:[B]" gives state 4 and order data "1:[A]2:[B]". Each accepted change is
        // answered with a batch of the $STATE line and $OK:SETSTATE; an unknown state gets
        // $ERR:SETSTATE.
        XLogger.getInstance().w(TAG, "Processing SETSTATE command: " + arg);
        int state;
        int idx;
        XConfiguration conf = XConfiguration.getInstance();

        arg = arg.substring(5);
        // 44 is the char code of ','; when there is no comma, idx stays -1 and substring(idx + 1)
        // later yields the whole remainder.
        idx = arg.indexOf(44);
        if (idx == -1) {
            state = Integer.parseInt(arg);
        } else {
            state = Integer.parseInt(arg.substring(0, idx));
        }
        Log.w(TAG, "SETSTATE command id = " + state);
        switch (state) {
            // Server asks for the not-ready state 3.
            case 3://it's a command for not ready state

                Log.w(TAG, "Processing TAXI_STATUS_NOT_READY");

                byte currentState = conf.getState().getCurrentState();

                Log.w(TAG, "    CurrentState =  " + currentState);

                // A repeated request is acknowledged without changing the state or the UI.
                if (currentState == 3) {

                    Log.w(TAG, "    Patch: already in this state");

                    String cmd = generateServerOKCmd("SETSTATE");

                    sendDataToServer(cmd, "");

                    return;

                }

                // State 3 has already returned above, so this fires for every state except ready
                // (2), closing any order shown in the UI.
                if (currentState != 3 && currentState != 2) {

                    TaxiManagerService.UI_UPDATE_LISTENER.orderCanceled();

                }

                // With an order being offered (4), the driver's reject path is used instead: it
                // sends its own 2-to-3 change, and no $OK:SETSTATE follows.
                if (currentState == 4) {

                    sendRejectOrder();

                    return;

                }

                // The state is set before sending because sendDataToServer stamps the message with
                // the current state; the old state captured above still goes into the $STATE line.
                conf.getState().setState((byte) 3);

                Log.w(TAG, "    SETSTATE:=>Taxi_STATUS_NOT_READY  successfully proceded");

                List<String> cmds = new ArrayList<>();

                cmds.add(generateStateChangeCmd(3, currentState, null));

                cmds.add(generateServerOKCmd("SETSTATE"));

                sendDataToServer(cmds);

                cmds.clear();

                TaxiManagerService.UI_UPDATE_LISTENER.setState((byte) 3, false, true, true);
                break;

            case 2:

                // Server asks for the ready state 2.
                Log.w(TAG, "Processing TAXI_STATUS_READY_FOR_ORDER");

                byte taxiState = XConfiguration.getInstance().getState().getCurrentState();

                Log.w(TAG, "    CurrentState = " + taxiState);

                // The iteration is bumped before the duplicate check, so even a repeated request
                // moves it forward.
                conf.getState().incrementIteration();

                // A repeated ready request returns here without any reply to the server.
                if (taxiState == 2) {
                    Log.w(TAG, "Status already is TAXI_STATUS_READY_FOR_ORDER. Sending error msg.");
                    return;
                }

                if (taxiState != 3 && taxiState != 2) {
                    TaxiManagerService.UI_UPDATE_LISTENER.orderCanceled();
                    TaxiManagerService.UI_UPDATE_LISTENER.showInfoMessage(R.string.msg_order_cancelled, true);
                }
                conf.getState().setState((byte) 2);
                Log.w(TAG, "    SETSTATE:=> 2 successfully proceeded");

                List<String> commands = new ArrayList<>();
                // With district enqueueing allowed and a district picked, the params add an empty
                // field and the district, e.g. "$STATE:uid,seq,3,2,,7"; chosenDistrict is reset so
                // it is sent once.
                if (CompanyInfo.getCompany().hasPermissionEnqueueAtDistrict()
                        && TaxiManagerService.chosenDistrict != -1) {
                    int chosenDistrict = TaxiManagerService.chosenDistrict;
                    TaxiManagerService.chosenDistrict = -1;
                    commands.add(generateStateChangeCmd(2, taxiState,
                            new String[]{"", Integer.toString(chosenDistrict)}));
                } else {
                    commands.add(generateStateChangeCmd(2, taxiState, null));
                }
                commands.add(generateServerOKCmd("SETSTATE"));
                sendDataToServer(commands);
                commands.clear();
                ((StateTaxi) XConfiguration.getInstance().getState()).clearStrings();
                // The cleared order is saved so the stored copy no longer holds the previous trip,
                // and trip settings are cleared and saved too when present.
                Serializer.save(((StateTaxi) XConfiguration.getInstance().getState()).sOrder, "ord.xmain");
                if (XBTConfig.tripRuntimeSettings != null) {
                    XBTConfig.tripRuntimeSettings.clear();
                    Serializer.save(XBTConfig.tripRuntimeSettings, "trip.xmain");
                }
                TaxiManagerService.UI_UPDATE_LISTENER.setState((byte) 2, false, true, false);
                break;

            case 4:

                // Server offers a new order (state 4) with the order fields after the comma.
                XLogger.getInstance().w(TAG, "Processing TAXI_STATUS_NEW_ORDER_REQUEST");

                byte newOrderTaxiState = XConfiguration.getInstance().getState()
                        .getCurrentState();

                XLogger.getInstance().w(TAG, "    CurrentState =  " + newOrderTaxiState);

                // Already in 4: the request is acknowledged, and if no order is held yet the data
                // is parsed and the UI is forced to reload it.
                if (newOrderTaxiState == 4) {
                    XLogger.getInstance().w(TAG, "    PATCH: already in this state");
                    sendDataToServer(generateServerOKCmd("SETSTATE"), "");
                    if (((StateTaxi) XConfiguration.getInstance().getState()).sOrder == null) {
                        XLogger.getInstance().w(TAG, "MEGAHACK!!! Parse address already in 4 state!");
                        parseAddress(arg.substring(idx + 1));
                        XLogger.getInstance().w(TAG, "MEGAHACK!!! Broadcasting forced order refresh!");
                        TaxiManagerService.UI_UPDATE_LISTENER.refreshOrderForced();
                    }
                    return;
                }

                // While an accepted order is in progress (5, 6, 7 or 9) a new offer is
                // acknowledged but otherwise ignored.
                if (newOrderTaxiState == 5
                        || newOrderTaxiState == 7
                        || newOrderTaxiState == 6
                        || newOrderTaxiState == 9) {
                    XLogger.getInstance().w(TAG, "    PATCH: Try set new order in invalid state " +
                            newOrderTaxiState);
                    sendDataToServer(generateServerOKCmd("SETSTATE"), "");
                    return;
                }

                String newOrderData = arg.substring(idx + 1);
                conf.getState().setState((byte) 4);
                XLogger.getInstance().w(TAG, "    SETSTATE:=>TAXI_STATUS_NEW_ORDER_REQUEST  " +
                        "successfully proceded");

                List<String> cmds2 = new ArrayList<>();

                cmds2.add(generateStateChangeCmd(4,
                        newOrderTaxiState, null));

                cmds2.add(generateServerOKCmd("SETSTATE"));

                sendDataToServer(cmds2);
                cmds2.clear();
                // The order is parsed only after the state change and acknowledgement have been
                // sent.
                parseAddress(newOrderData);
                // During a shift prolongation the offer is handed to
                // TaxiManagerService.handleUICmd(4) instead of being shown to the driver.
                if (XBTConfig.isProlongingShift) {
                    XLogger.getInstance().w(TAG, "Auto order reject during shift prolong", true);
                    TaxiManagerService.handleUICmd(4);
                } else {
                    // An offer marked with tag 12 equal to 1 clears the FPO waiting flag that
                    // processFPO sets when the driver wins a free order.
                    if (((StateTaxi) XConfiguration.getInstance().getState()).fpoOrder == 1) {
                        TaxiManagerService.FPO_WAITING_FLAG = false;
                    }

                    TaxiManagerService.UI_UPDATE_LISTENER.setState((byte) 4,
                            false, true, true);
                    TaxiManagerService.wakeUpXTAXI();
                }
                break;
            // Server sets state 10; the order data after the comma is read but not used in this
            // branch.
            case 10:
                Log.w(TAG, "TAXI_STATUS_ACTIVE_ORDER_CALLBACK_DONE");
                byte newState = conf.getState().getCurrentState();
                Log.w(TAG, "    CurrentState =  " + newState);
                if (newState == 10) {
                    Log.w(TAG, "PATCH: Status already is TAXI_STATUS_ACTIVE_ORDER_CALLBACK_DONE. Sending OK msg.");
                    sendDataToServer(generateServerOKCmd("SETSTATE"), "");
                    return;
                }

                String newOrderDat = arg.substring(idx + 1);
                conf.getState().setState((byte) 10);
                Log.w(TAG, "    SETSTATE:=>TAXI_STATUS_ACTIVE_ORDER_CALLBACK_DONE  successfully proceded");
                List<String> cmds22 = new ArrayList<>();
                cmds22.add(generateStateChangeCmd(10, newState, null));
                cmds22.add(generateServerOKCmd("SETSTATE"));
                sendDataToServer(cmds22);
                cmds22.clear();
                TaxiManagerService.UI_UPDATE_LISTENER.setState((byte) 10, false, true, true);
                break;
            default:
                sendServerError("SETSTATE");
                break;
        }
    }

    /**
     * Builds "$ERR:" plus the command title, e.g. "$ERR:TMSG", and sends it with no parameters.
     */
    private static void sendServerError(String cmd) {
        String error = "$ERR:" + cmd;
        sendDataToServer(error, "");
    }

    /**
     * Handles TMSG: after skipping five characters the message is matched by prefix, and anything
     * unmatched is shown to the driver as plain text. A NumberFormatException from any handler
     * becomes $ERR:TMSG; other exceptions reach processCommand.
     */
    private static void processTMSGCommand(String arg) {
        String msg;
        Log.w(TAG, "Processing TMSG command");

        msg = arg.substring(5);

        Log.w(TAG, "TMSG>>" + msg);

        try {
            // Each prefix strips its own tag and comma before the handler runs, e.g. "q,3,10,42"
            // passes "3,10,42" to processQueueCommand.
            if (msg.startsWith("q,")) {
                processQueueCommand(msg.substring(2));
            } else if (msg.startsWith("b,")) {
                processBalanceCommand(msg.substring(2));
            } else if (msg.startsWith("cc,")) {
                Log.d(TAG, msg);
                String cmd = generateServerOKCmd("TMSG");
                sendDataToServer(cmd, "");
            } else if (msg.startsWith("car,")) {
                String cmd = generateServerOKCmd("TMSG");
                sendDataToServer(cmd, "");
                // "car,0" opens the car chooser, "car,1" sends the pending paycheck batch; any
                // other value is only acknowledged.
                if (msg.substring(4).equals("0")) {
                    Log.i(TAG, "No car, opening Choose Car dialog");
                    TaxiManagerService.UI_UPDATE_LISTENER.showChangeCarDialog("NO CAR");
                } else if (msg.substring(4).equals("1")) {
                    Log.i(TAG, "Car is OK, sending batch of checks");
                    TaxiManagerService.processPaycheckBatch();
                }
            } else if (msg.startsWith("cd,")) {
                processCardResult(msg.substring(3), false);
            } else if (msg.startsWith("pch,")) {
                processPaycheckResult(msg.substring(4));
            } else if (msg.startsWith("bpch,")) {
                String cmd = generateServerOKCmd("TMSG");
                sendDataToServer(cmd, "");
                // The text between "bpch," and the last character is parsed only to log a bad
                // check number; the result is not kept.
                String numStr = msg.substring(5, msg.length() - 1);
                try {
                    Integer.parseInt(numStr);
                } catch (NumberFormatException ex) {
                    Log.e(TAG, "Cannot parse check number! " + numStr);
                }
            } else if (msg.equals("bpchnc")) {
                String cmd = generateServerOKCmd("TMSG");
                sendDataToServer(cmd, "");
                TaxiManagerService.UI_UPDATE_LISTENER.showInfoMessage(R.string.msg_err_batch_no_car, true);
            } else if (msg.startsWith("qs,")) {
                processQueueStates(msg.substring(3));
            } else if (msg.startsWith("fpodr,")) {
                processFPO(msg.substring(6));
            } else if (msg.startsWith("la,")) {
                processLocationAdjustment(msg.substring(3));
            } else if (msg.startsWith("chat,")) {
                processChatMessage(msg.substring(5));
            } else {
                processSimpleTMSG(msg);
            }
        } catch (NumberFormatException nfe) {
            // Number errors are logged and answered with an error so the server knows the message
            // was not applied.
            XLogger.getInstance().e(TAG, "Cannot parse command "+ msg + " " + nfe.getStackTrace(),true);
            sendServerError("TMSG");
        }
    }

    /**
     * Handles SYNCCMD: a comma-separated list of sequence numbers and "a-b" ranges, passed as one
     * SyncCmdCommandParams to AVLCommandProcessor. For example "3,5-8" gives SimpleRange(3) and
     * ComplexRange(5, 8).
     */
    private static void processSYNCCMDCommand(String arg) {
        String msg;
        Log.w(TAG, "Processing SYNCCMD command");

        msg = arg.substring(5);

        Log.w(TAG, "SYNCCMD>>" + msg);

        String nextPart;
        int sepIdx;
        SyncCmdCommandParams params = new SyncCmdCommandParams();
        // Each pass takes the text up to the next comma, so "3,5-8" is handled as "3" and then
        // "5-8".
        while (msg.length() > 0) {
            sepIdx = msg.indexOf(",");
            if (sepIdx == -1) {
                nextPart = msg;
                msg = "";
            } else {
                nextPart = msg.substring(0, sepIdx);
                msg = msg.substring(sepIdx + 1);
            }

            // Items that do not parse as a short are logged and skipped, and the rest of the list
            // still goes through.
            sepIdx = nextPart.indexOf("-");
            if (sepIdx == -1) {
                try {
                    short sequence = Short.parseShort(nextPart);
                    params.rangeList.add(new SimpleRange(sequence));
                } catch (NumberFormatException ex) {
                    Log.e(TAG, "Cannot convert " + nextPart + " to integer!\n" + ex.getMessage());
                }
            } else {
                // An item starting with '-' is skipped, so negative numbers cannot be given.
                if (sepIdx == 0 || sepIdx >= nextPart.length()) {
                    continue;
                }

                String leftPart = nextPart.substring(0, sepIdx);
                nextPart = nextPart.substring(sepIdx + 1);
                if (nextPart.indexOf(",") != -1) {
                    nextPart = nextPart.substring(0, sepIdx);
                }

                try {
                    short sequence1 = Short.parseShort(leftPart);
                    short sequence2 = Short.parseShort(nextPart);
                    // A range is kept only when its start is below its end, so "8-5" and "5-5" are
                    // dropped.
                    if (sequence1 < sequence2) {
                        params.rangeList.add(new ComplexRange(sequence1, sequence2));
                    }
                } catch (NumberFormatException ex) {
                    Log.e(TAG, "Cannot convert " + nextPart + " to integer!\n" + ex.getMessage());
                }
            }
        }

        // Nothing is sent to AVLCommandProcessor when no valid item remains, and SYNCCMD gets no
        // reply here.
        if (params.rangeList.size() > 0)
            AVLCommandProcessor.processCommand(params);
    }

    /**
     * Shows the message text as is and acknowledges it.
     */
    private static void processSimpleTMSG(String msg) {
        TaxiManagerService.UI_UPDATE_LISTENER.showInfoMessage(msg, true);
        String cmd = generateServerOKCmd("TMSG");
        sendDataToServer(cmd, "");
    }

    /**
     * The balance text goes to the UI unparsed; it is not stored in the shared state.
     */
    private static void processBalanceCommand(String msg) {
        TaxiManagerService.UI_UPDATE_LISTENER.setBalance(msg);
        String cmd = generateServerOKCmd("TMSG");
        sendDataToServer(cmd, "");
    }

    /**
     * Reads the queue position "place,count,district", e.g. "3,10,42" gives place 3 of 10 in
     * district 42, and stores it in StateTaxi.qPosition. It is accepted only in the ready state 2.
     */
    private static void processQueueCommand(String msg) {
        if (XConfiguration.getInstance().getState().getCurrentState() != 2) {
            sendServerError("TMSG");
            return;
        }
        QueuePosition qPos;
        int idx1, idx2;
        String num_str, num2_str, zone_str;
        qPos = null;
        idx1 = msg.indexOf(',');
        idx2 = msg.indexOf(',', idx1 + 1);
        // With fewer than two commas an error is sent; the code then still clears the UI queue
        // with null and sends $OK:TMSG.
        if (idx1 == -1 || idx2 == -1) {
            sendServerError("TMSG");
        } else {
            num_str = msg.substring(0, idx1);
            num2_str = msg.substring(idx1 + 1, idx2);
            zone_str = msg.substring(idx2 + 1);
            qPos = new QueuePosition();
            qPos.qPlace = Integer.parseInt(num_str);
            qPos.qCount = Integer.parseInt(num2_str);
            qPos.districtId = Integer.parseInt(zone_str);
            ((StateTaxi) XConfiguration.getInstance().getState()).qPosition = qPos;
        }
        // A number that does not parse throws before this point, so the UI is not updated and
        // processTMSGCommand sends $ERR:TMSG.
        TaxiManagerService.UI_UPDATE_LISTENER.setQueue(qPos);
        String cmd = generateServerOKCmd("TMSG");
        sendDataToServer(cmd, "");
    }

    /**
     * Stores the result of a card check in StateTaxi and shows it. Fields come in the order
     * status, client name, type name, notes, work time, and later fields may be missing.
     */
    private static void processCardResult(String cmd, boolean noPaycheck) {
        Log.w(TAG, "Processing card result command");
        //1. Make array of parameters
        if (cmd.length() == 0) {
            return;
        }
        ((StateTaxi) XConfiguration.getInstance().getState()).clearCardInfo();
        // String.split drops trailing empty strings, so "1,,," counts as one field.
        String[] params = cmd.split(",");
        Log.d(TAG, "Parameters = " + params.length);
        // The cases fall through on purpose: n fields fill fields n-1 down to 0, e.g. "1,X" sets
        // client name "X" and status 1; more than five fields returns with no reply.
        switch (params.length) {
            case 5:
                ((StateTaxi) XConfiguration.getInstance().getState()).currentCheckCardWorkTime = params[4];
            case 4:
                ((StateTaxi) XConfiguration.getInstance().getState()).currentCheckCardNotes = params[3];
            case 3:
                ((StateTaxi) XConfiguration.getInstance().getState()).currentCheckCardTypeName = params[2];
            case 2:
                ((StateTaxi) XConfiguration.getInstance().getState()).currentCheckCardClientName = params[1];
            case 1:
                ((StateTaxi) XConfiguration.getInstance().getState()).currentCheckCardStatus = Integer.parseInt(params[0]);
                break;
            default:
                return;
        }
        // Status 6 marks the client name with "ACC:" in front, e.g. "6,X" shows "ACC:X".
        if (((StateTaxi) XConfiguration.getInstance().getState()).currentCheckCardStatus == 6 &&
                params.length > 1) {
            ((StateTaxi) XConfiguration.getInstance().getState()).currentCheckCardClientName = "ACC:" + params[1];
        }
        TaxiManagerService.UI_UPDATE_LISTENER.displayCardInfo();
        String ansCmd = generateServerOKCmd("TMSG");
        sendDataToServer(ansCmd, "");
    }

    /**
     * Stores a paycheck result "checkNo?,status[,client]". The first field has one trailing
     * character cut before being parsed only to log a bad number. Exactly two or three fields are
     * required; otherwise it returns with no reply.
     */
    private static void processPaycheckResult(String cmd) {
        Log.w(TAG, "Processing paycheck result command");
        //1. Make array of parameters
        if (cmd.length() == 0) {
            return;
        }
        ((StateTaxi) XConfiguration.getInstance().getState()).clearCardInfo();
        String[] params = cmd.split(",");
        Log.d(TAG, "Parameters = " + params.length);
        String numStr = params[0].substring(0, params[0].length() - 1);
        try {
            Integer.parseInt(numStr);
        } catch (NumberFormatException ex) {
            Log.e(TAG, "Cannot parse check number! " + numStr);
        }
        // Falls through so three fields set the client and then the status; two fields set only
        // the status.
        switch (params.length) {
            case 3:
                ((StateTaxi) XConfiguration.getInstance().getState()).currentCheckCardClientName = params[2];
            case 2:
                ((StateTaxi) XConfiguration.getInstance().getState()).currentCheckCardStatus = Integer.parseInt(params[1]);
                break;

            default:
                return;
        }
        if (((StateTaxi) XConfiguration.getInstance().getState()).currentCheckCardStatus == 6 &&
                params.length > 2) {
            ((StateTaxi) XConfiguration.getInstance().getState()).currentCheckCardClientName = "ACC:" + params[2];
        }
        // Status 2 is shown unless the company may ignore invalid cards; other statuses are shown
        // unless that permission is set and no client name arrived.
        if (((StateTaxi) XConfiguration.getInstance().getState()).currentCheckCardStatus == 2) {
            if (!CompanyInfo.getCompany().hasPermissionIgnoreInvalidCard()) {
                TaxiManagerService.UI_UPDATE_LISTENER.displayCardInfo();
            }
        } else {
            if (!CompanyInfo.getCompany().hasPermissionIgnoreInvalidCard() ||
                    !((StateTaxi) XConfiguration.getInstance().getState()).currentCheckCardClientName.equals("")) {
                TaxiManagerService.UI_UPDATE_LISTENER.displayCardInfo();
            }
        }
        String ansCmd = generateServerOKCmd("TMSG");
        sendDataToServer(ansCmd, "");
    }

    /**
     * Formats queue positions for several districts, items split by '|' and each
     * "queue,pos,district", into one text: "2,5,7|1,3,9" gives "2/5 <district 7>" and "1/3
     * <district 9>" on separate lines. An empty argument returns with no reply.
     */
    private static void processQueueStates(String argString) {
        Log.w(TAG, "Processing Queue States command: " + argString);
        if (argString.length() == 0) {
            return;
        }
        StringBuilder qs = new StringBuilder();
        int startIndex;
        int endIndex;
        int idx2;
        String qString;
        String posString;
        String districtString;
        int districtNum;
        while (argString.length() != 0) {
            districtNum = -1;
            // The last item has no '|', so it takes the rest of the string and ends the loop.
            startIndex = argString.indexOf('|');
            if (startIndex != -1) {
                qString = argString.substring(0, startIndex);
                argString = argString.substring(startIndex + 1, argString.length());
            } else {
                qString = argString;
                argString = "";
            }
            startIndex = qString.indexOf(',');
            idx2 = qString.indexOf(',', startIndex + 1);
            // Items with fewer than two commas are skipped without a trace in the output.
            if (startIndex == -1 || idx2 == -1) {
                continue;
            }
            endIndex = startIndex + 1;
            posString = qString.substring(endIndex, idx2);
            districtString = qString.substring(idx2 + 1);
            qString = qString.substring(0, startIndex);
            // A district that does not parse stays -1 and is still passed to getDistrictById.
            try {
                districtNum = Integer.parseInt(districtString);
            } catch (NumberFormatException ex) {

            }
            qs.append(qString + "/" + posString + " " + CompanyInfo.getCompany().getDistrictById(districtNum));
            qs.append("\n");
        }
        Log.w(TAG, "End processing QS cmd. QS=" + qs);
        if (qs.length() > 0) {

            // A pending district choice turns the list into a chooser, shown only in state 3; the
            // pending flag is cleared either way. Otherwise the list is shown as an info message.
            if (CompanyInfo.getCompany().hasPermissionEnqueueAtDistrict()
                    && TaxiManagerService.processingChooseDistrict) {
                TaxiManagerService.processingChooseDistrict = false;

                if (XConfiguration.getInstance().getState().getCurrentState() == 3) {
                    TaxiManagerService.UI_UPDATE_LISTENER.showChooseDistrict(qs.toString());
                }
            } else {
                TaxiManagerService.UI_UPDATE_LISTENER.showInfoMessage(qs.toString(), false);
            }
        }
        String ansCmd = generateServerOKCmd("TMSG");
        sendDataToServer(ansCmd, "");
    }

    /**
     * Handles free-processing order messages "kind,data": kind 1 offers a new order, kind 2
     * reports who won one, kind 3 reports a refused take. A missing comma or tag returns with no
     * reply; an unknown kind gets $ERR:TMSG.
     */
    private static void processFPO(String msg) {

        int idx3;
        int idx1;
        int idx2;
        int idx4;
        String cmd;
        String fpoCmd;
        String fpoId;
        String resultCode;
        idx3 = msg.indexOf(',');
        if (idx3 == -1) {
            return;
        }
        cmd = msg.substring(0, idx3);
        fpoCmd = msg.substring(idx3 + 1);
        // A new offer is acknowledged even if it fails to parse; the list is refreshed only when
        // it was added.
        if (cmd.equals("1")) {
            if (parseFreeProcessingOrderData(fpoCmd) != null) {
                TaxiManagerService.refreshFPO(true);
            }
            String sentMsg = generateServerOKCmd("TMSG");
            sendDataToServer(sentMsg, "");
        } else if (cmd.equals("2")) {
            idx1 = fpoCmd.indexOf("0:[");
            if (idx1 == -1) {
                return;
            } else {
                fpoId = fpoCmd.substring(idx1 + 3, fpoCmd.indexOf("]", idx1));
            }
            idx2 = fpoCmd.indexOf("11:[");
            if (idx2 == -1) {
                return;
            }
            resultCode = fpoCmd.substring(idx2 + 4, fpoCmd.indexOf("]", idx2));
            // The waiting flag set here is cleared when the matching order arrives through
            // SETSTATE 4 with tag 12 equal to 1.
            if (resultCode.equals("1")) {
                TaxiManagerService.FPO_WAITING_FLAG = true;
                TaxiManagerService.UI_UPDATE_LISTENER.showInfoMessage(R.string.msg_txt_fpo_winner, true);
            }
            String ansCmd2 = generateServerOKCmd("TMSG");
            sendDataToServer(ansCmd2, "");
            FPOrdersContainer.remove(fpoId);
            TaxiManagerService.refreshFPO(false);
        } else if (cmd.equals("3")) {
            idx1 = fpoCmd.indexOf("0:[");
            if (idx1 == -1) {
                return;
            }
            fpoId = fpoCmd.substring(idx1 + 3, fpoCmd.indexOf("]", idx1));
            idx4 = fpoCmd.indexOf("10:[");
            if (idx4 == -1) {
                return;
            }
            resultCode = fpoCmd.substring(idx4 + 4, fpoCmd.indexOf("]", idx4));
            if (resultCode.equals("1")) {
                FPOrdersContainer.remove(fpoId);
                TaxiManagerService.refreshFPO(false);
                TaxiManagerService.UI_UPDATE_LISTENER.showInfoMessage(R.string.msg_err_fpo_occupied, true);
            }
            if (resultCode.equals("2")) {
                TaxiManagerService.UI_UPDATE_LISTENER.showInfoMessage(R.string.msg_err_two_fpo, true);
            }
            String ansCmd3 = generateServerOKCmd("TMSG");
            sendDataToServer(ansCmd3, "");
        } else {
            sendServerError("TMSG");
        }
    }

    /**
     * Applies a pickup correction "address,lat,lon" while the order is accepted (5) or the driver
     * is waiting for the client (6); other states get $ERR:TMSG. Coordinates are whole numbers,
     * and a bad one throws NumberFormatException, which processTMSGCommand turns into $ERR:TMSG.
     */
    private static void processLocationAdjustment(String arg) throws NumberFormatException {
        Log.i(TAG, "Processing location adjustment command");
        if (XConfiguration.getInstance().getState().getCurrentState() != 5 &&
                XConfiguration.getInstance().getState().getCurrentState() != 6) {
            sendServerError("TMSG");
            return;
        }
        //1. Make array of parameters
        String[] params = arg.split(",");
        // Any count other than three fields is only logged, with no reply; split drops trailing
        // empties, so "addr,1," has two.
        if (params.length != 3) {
            Log.e(TAG, "Wrong arguments count: " + arg);
            return;
        }
        // An empty address keeps the stored adjFrom but the coordinates still reach the UI.
        if (!params[0].equals("")) {
            ((StateTaxi) XConfiguration.getInstance().getState()).sOrder.adjFrom = params[0];
        }
        int adjLat = Integer.parseInt(params[1]);
        int adjLon = Integer.parseInt(params[2]);
        TaxiManagerService.UI_UPDATE_LISTENER.locationAdjustment(params[0], adjLat, adjLon);
        String ansCmd = generateServerOKCmd("TMSG");
        sendDataToServer(ansCmd, "");
    }

    /**
     * Chat text reaches the UI only when the company chat type is 1, but the server always gets
     * $OK:TMSG.
     */
    private static void processChatMessage(String arg) {
        //xtaxi chat available in any mode if server company is switched to chat type = 1
        if (CompanyInfo.getCompany().getChatType() == 1) {
            Log.i(TAG, "Processing chat message");
            TaxiManagerService.UI_UPDATE_LISTENER.chatMessage(arg);
        }
        String ansCmd = generateServerOKCmd("TMSG");
        sendDataToServer(ansCmd, "");
    }

    //generate commands for server
    private static String generateServerOKCmd(String id) {
        // Builds "$OK:" plus the title, e.g. "$OK:SETSTATE".
        String errMsg = "$OK:" + id;
        Log.w(TAG, "Cmd: " + id);
        return errMsg;
    }

    //message sender
    public static void sendDataToServer(String cmdTitle, String cmdParams) {
        // Sends one command wrapped by XCommand.makeComplexMessage with the state and iteration
        // current at the time of the call, so callers decide which state is reported by when they
        // call setState.
        Log.w(TAG, "Cmd: " + cmdTitle);
        XConfiguration conf = XConfiguration.getInstance();

        TaxiManagerService.sendData(XCommand.makeComplexMessage(conf.getState().getCurrentState(),
                conf.getState().getIteration(), cmdTitle, cmdParams));
    }

    /**
     * Batch form of the sender; every command in the list goes out under the same state and
     * iteration.
     */
    public static void sendDataToServer(List<String> cmds) {
        Log.w(TAG, "Batch cmd: " + cmds.toString());
        XConfiguration conf = XConfiguration.getInstance();

        TaxiManagerService.sendData(XCommand.makeComplexBatchMessage(conf.getState().getCurrentState(),
                conf.getState().getIteration(), cmds));
    }

    //switching to not ready state
    public static void switchToNotReady() {
        // Reports the change from 2 to 3 whatever the current state is, and sends before setState,
        // so the message header still carries the old state.
        String cmd = generateStateChangeCmd(3, 2, null);
        sendDataToServer(cmd, "");
        XConfiguration.getInstance().getState().setState((byte) 3);
        TaxiManagerService.UI_UPDATE_LISTENER.setBalance("Not Avaliable");
        TaxiManagerService.UI_UPDATE_LISTENER.setQueue(null);
        TaxiManagerService.UI_UPDATE_LISTENER.setState((byte) 3, false, true, false);
    }

    /**
     * Driver accepts the offered order: reports a change from the current state to 5 and sends
     * before switching locally.
     */
    public static void sendAcceptOrder() {
        String cmd = generateStateChangeCmd(5,
                XConfiguration.getInstance().getState().getCurrentState(), null);
        sendDataToServer(cmd, "");
        XConfiguration.getInstance().getState().setState((byte) 5);
        TaxiManagerService.UI_UPDATE_LISTENER.setState((byte) 5,
                false, true, false);
    }

    /**
     * Same steps as switchToNotReady; processSetStateCommand uses it when the server forces
     * not-ready during an offer.
     */
    public static void sendRejectOrder() {
        String cmd = generateStateChangeCmd(3, 2, null);
        sendDataToServer(cmd, "");
        XConfiguration.getInstance().getState().setState((byte) 3);
        TaxiManagerService.UI_UPDATE_LISTENER.setBalance("Not Avaliable");
        TaxiManagerService.UI_UPDATE_LISTENER.setQueue(null);
        TaxiManagerService.UI_UPDATE_LISTENER.setState((byte) 3, false, true, false);
    }

    /**
     * Moves to state 6, reporting the current state as the old one.
     */
    public static void sendSwitchToWaitClient() {
        String cmd = generateStateChangeCmd(6,
                XConfiguration.getInstance().getState().getCurrentState(), null);
        sendDataToServer(cmd, "");
        XConfiguration.getInstance().getState().setState((byte) 6);
        TaxiManagerService.UI_UPDATE_LISTENER.setState((byte) 6,
                false, true, false);
    }

    /**
     * Moves to state 7, reporting the current state as the old one.
     */
    public static void sendSwitchToWithClient() {
        String cmd = generateStateChangeCmd(7,
                XConfiguration.getInstance().getState().getCurrentState(), null);
        sendDataToServer(cmd, "");
        XConfiguration.getInstance().getState().setState((byte) 7);
        TaxiManagerService.UI_UPDATE_LISTENER.setState((byte) 7,
                false, true, false);
    }


    /**
     * Moves to state 9, reporting the current state as the old one.
     */
    public static void sendSwitchToClientDelivered() {
        String cmd = generateStateChangeCmd(9,
                XConfiguration.getInstance().getState().getCurrentState(), null);
        sendDataToServer(cmd, "");
        XConfiguration.getInstance().getState().setState((byte) 9);
        TaxiManagerService.UI_UPDATE_LISTENER.setState((byte) 9,
                false, true, false);
    }

    //generate general state change command
    public static String generateStateChangeCmd(int newState, int oldState, String[] params) {
        // Builds "$STATE:uid,seq,old,new[,param...]"; uid 17, sequence 42, old 2, new 5 and no
        // params give "$STATE:17,42,2,5". Null params are skipped, empty strings still add a
        // comma.
        StringBuffer answer = new StringBuffer();
        answer.append("$STATE:");
        answer.append(CompanyInfo.getCompany().getUID());
        answer.append(',');
        short sequence = XConfiguration.getInstance().getCurrentSequence();
        answer.append(sequence);
        answer.append(',');
        answer.append(oldState);
        answer.append(',');
        answer.append(newState);
        if (params != null) {
            for (int idx = 0; idx < params.length; idx++) {
                if (params[idx] != null) {
                    answer.append(',');
                    answer.append(params[idx]);
                }
            }
        }
        // Each line is also handed to XTrackManager under its sequence number as text, so the
        // command can be looked up later by that sequence.
        XTrackManager.getInstance().saveCommand(Short.toString(sequence), answer.toString());
        return answer.toString();
    }

    /**
     * Called from parse when the server's iteration is ahead: adopts that iteration and moves to
     * ready (2) the way SETSTATE 2 does, but without the district or order clearing. If already
     * ready it answers $ERR:SETSTATE.
     */
    private static void getReadyByIteration(short iteration) {
        XConfiguration conf = XConfiguration.getInstance();
        Log.w(TAG, "GETTING READY WITH ITERATION");

        // The server's iteration is adopted before any sending, so the replies below carry it.
        conf.getState().correctIteration(iteration);


        byte state = XConfiguration.getInstance().getState().getCurrentState();

        Log.w(TAG, "    CurrentState = " + state);

        if (state == 2) {
            Log.w(TAG, "Status already is TAXI_STATUS_READY_FOR_ORDER. Sending error msg.");
            sendServerError("SETSTATE");
            return;
        }

        if (state != 3 && state != 2) {
            TaxiManagerService.UI_UPDATE_LISTENER.orderCanceled();
        }
        conf.getState().setState((byte) 2);
        Log.w(TAG, "    SETSTATE:=> 2 successfully proceeded");

        List<String> cmds = new ArrayList<>();
        cmds.add(generateStateChangeCmd(2, state, null));
        cmds.add(generateServerOKCmd("SETSTATE"));
        sendDataToServer(cmds);
        cmds.clear();
        TaxiManagerService.UI_UPDATE_LISTENER.setState((byte) 2, false, true, true);
    }

    //parse all server commands
    public static String parse(byte[] cmd) {
        // Decodes one server frame: bytes 0-1 header, 2-3 total length, 4 sync index, 5-8 UID, 9
        // extension count, extensions from byte 10, multi-byte numbers little-endian. Returns
        // "RCV:length;sync;text", an "ERR:Sync" string for a repeated frame, or null when the text
        // cannot be read.
        Log.w(XTAG, "==============================================================================");
        Log.w(XTAG, "Starting to parse command");
        byte[] header = new byte[2];
        System.arraycopy(cmd, 0, header, 0, 2);
        // Each byte is masked after the shift so sign extension is removed: bytes {0x34, 0x12}
        // give 0x34 + 0x1200 = 4660, and a byte 0x80 counts as 128, not -128.
        int msgHeader = (0x000000FF & ((int) header[0] << 0)) + (0x0000FF00 & ((int) header[1] << 8));
        Log.w(XTAG, "    Header: " + msgHeader);
        //Length
        byte[] length = new byte[2];
        System.arraycopy(cmd, 2, length, 0, 2);
        int overallLength = (0x000000FF & ((int) length[0] << 0)) + (0x0000FF00 & ((int) length[1] << 8));
        Log.w(XTAG,"    Length: " + overallLength);
        //SyncId
        byte syncIdx = cmd[4];
        // cmd[4] is a signed byte, so sync indexes above 127 read as negative in the checks below.
        Log.w(XTAG, "    SyncId: " + syncIdx);

        //UID
        byte[] UIDBytes = new byte[4];
        System.arraycopy(cmd, 5, UIDBytes, 0, 4);
        // The top byte is masked with 0xFF000000, so a UID with its high bit set comes out as a
        // negative int.
        int UID = (0x000000FF & ((int) UIDBytes[0] << 0)) + (0x0000FF00 & ((int) UIDBytes[1] << 8)) +
                (0x00FF0000 & ((int) UIDBytes[2] << 16)) + (0xFF000000 & ((int) UIDBytes[3] << 24));
        Log.w(XTAG, "    UID: " + UID);

        //Extensions count
        byte extensionsCounter = cmd[9];
        Log.w(XTAG, "    ExtCnt: " + extensionsCounter);

        // Only the first frame with sync index 0 seen while wasZeroSync is false bumps syncIndex.
        if (!XConfiguration.getInstance().wasZeroSync && syncIdx == 0) {
            XConfiguration.getInstance().wasZeroSync = true;
            Log.w(TAG, "Incrementing syncIndex!");
            XConfiguration.getInstance().syncIndex++;
            if (XConfiguration.getInstance().syncIndex < 0) {
                Log.e(TAG, "SHIT! Overflow happened!");
            }
        }
        // A nonzero index at or below the last one is a repeat and returns before any processing:
        // last 5 and incoming 3 give "ERR:Sync:3;Last:5". Index 0 is always accepted and stored,
        // which turns this check off for the next frame.
        if ((XConfiguration.getInstance().lastReceivedSyncIndex != 0)
                && syncIdx != 0
                && syncIdx <= XConfiguration.getInstance().lastReceivedSyncIndex) {
            return "ERR:Sync:" + syncIdx + ";Last:" +
                    XConfiguration.getInstance().lastReceivedSyncIndex;
        } else {

            XConfiguration.getInstance().lastReceivedSyncIndex = syncIdx;
        }

        // These defaults stand for "not sent": -1 when there is no state extension, and "xxx" when
        // there is no text extension.
        byte state = -1;
        byte businessState = -1;
        int offset = 10;
        String text = "xxx";
        short iteration = -1;
        byte extType;
        int length1;
        int i;
        XConfiguration conf = XConfiguration.getInstance();
        for (i = 0; i < extensionsCounter; i++) {
            extType = cmd[offset];
            switch (extType) {
                // State extension, four bytes: type 1, server state, iteration low byte, iteration
                // high byte; the server state is mapped to the app's business state.
                case 1://state extension
                    Log.w(XTAG, "    State extension found");
                    state = cmd[offset + 1];
                    businessState = State.getBusinessStateBySyncServer(state);
                    //iteration
                    byte iter1 = cmd[offset + 2];
                    byte iter2 = cmd[offset + 3];
                    // The cast to short makes iterations above 32767 negative: bytes {0x00, 0x80}
                    // give -32768.
                    iteration =
                            (short) ((0x000000FF & ((int) iter1 << 0)) + (0x0000FF00 & ((int) iter2 << 8)));
                    //Correct offset
                    offset = offset + 4;
                    Log.w(XTAG, "        State: " + state);
                    Log.w(XTAG, "        Iteration: " + iteration);
                    break;
                case 2://text extension
                    Log.w(XTAG, "    Text extension found");
                    byte len1 = cmd[offset + 1];
                    byte len2 = cmd[offset + 2];
                    // Text extension: type 2, a two-byte length, then that many UTF-8 bytes;
                    // length bytes {0x05, 0x00} move the offset on by 3 + 5 = 8.
                    length1 = ((0x000000FF & ((int) len1 << 0)) + (0x0000FF00 & ((int) len2 << 8)));
                    try {
                        text = new String(cmd, offset + 3, length1, "UTF8");
                    } catch (UnsupportedEncodingException ex) {
                        XLogger.getInstance().e(XTAG, "Cannot parse command. Encoding problems.", ex, true);
                        return null;
                    } catch (IndexOutOfBoundsException ex) {
                        XLogger.getInstance().e(XTAG, String.format(Locale.getDefault(), "Cannot parse command.\nExpected " +
                                        "length = %d, data length = %d, offset = %d", length1, cmd.length, offset), ex,
                                true);
                        return null;
                    }
                    // Trimming drops padding and line ends the server may add around the command.
                    text = text.trim();
                    Log.w(XTAG, "        Length: " + length1);
                    Log.w(XTAG, "        Cmd: " + text);
                    offset = offset + 3 + length1;
                    break;
                default:
                    break;

            }
        }

        //Report command to UI
        String result = "RCV:" + overallLength + ";";//RCV;
        // With length 16, sync 3 and no text the result is "RCV:16;3;xxx".
        result = result + syncIdx + ";";//SyncId;
        result = result + text;//Text

        // The text command runs before the iteration checks, so any state it sets is what those
        // checks compare against.
        if (!text.equals("xxx")) {
            XLogger.getInstance().w("OUT", "SYNC_RCV: SyncId:" + syncIdx + "; State:" + businessState + "; Iteration:" + iteration +
                    "; TEXT: " + text, true);
            processCommand(text);
        } else {
            XLogger.getInstance().w("OUT", "SYNC_RCV: SyncId:" + syncIdx + "; State:" + businessState + "; Iteration:" + iteration,true);
        }

        // Iteration 0 means no iteration has been set locally yet, so the server's values are
        // taken directly in the else branch.
        if (conf.getState().getIteration() != 0) {
            // Server ahead, e.g. local 7 and server 9: state 10 is adopted silently with the new
            // iteration; any other state goes through getReadyByIteration, which reports a change
            // to ready.
            if (iteration > conf.getState().getIteration()) {
                if (businessState == 10) {
                    conf.getState().correctIteration(iteration);
                    conf.getState().setState(businessState);
                } else {
                    getReadyByIteration(iteration);
                }
            } else if (iteration == conf.getState().getIteration() &&
                    text.equals("xxx") &&
                    (state >= State.getSyncServerStateByBusinessState(conf.getState().getCurrentState()))) {

                // Same iteration and no text: only a server state higher in sync order than the
                // local one is pushed back as a $STATE change and adopted; equal states need
                // nothing.
                if (state > State.getSyncServerStateByBusinessState(conf.getState()
                        .getCurrentState())) {
                    XLogger.getInstance().w("OUT", "Received state > current state!, " +
                            state + " > " + State.getSyncServerStateByBusinessState(conf.getState()
                            .getCurrentState()), true);
                    sendDataToServer(generateStateChangeCmd(businessState,
                            conf.getState().getCurrentState(), null), "");
                    conf.getState().setState(businessState);
                    TaxiManagerService.UI_UPDATE_LISTENER.setState(businessState,
                            false, true, false);
                }
            }
        } else {
            //simple get ready
            conf.getState().correctIteration(iteration);
            // First sync: iteration and state are taken from the server and the UI is updated
            // without reporting a change.
            conf.getState().setState(businessState);
            TaxiManagerService.UI_UPDATE_LISTENER.setState(businessState,
                    false, true, false);
        }
        // The summary string is returned even when the command inside the frame failed, since
        // processCommand only logs errors.
        return result;
    }
}
