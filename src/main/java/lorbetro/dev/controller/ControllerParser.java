/*
 * Decodes each controller message by turning its data into a String and taking the first matching
 * prefix in a fixed if/else chain. Order matters: "SRV " and "SPE=" are tested before the bare
 * "S", and "CHNR " before the bare "CH". Handlers update static flags in XBTConfig and
 * PaycheckContainer, reply through ControllerCommandMaker, and notify an optional
 * ControllerInterface listener and an optional Handler, each set by a static setter and
 * null-checked before use. A connect message starts authorization. A "GTA=" count then sets the
 * expected batch size, and each "CH" paycheck is cached until that count is reached, when the
 * batch is saved and the controller cleared.
 */
package lorbetro.dev.controller;

import android.os.Handler;

import java.util.Arrays;

import lorbetro.cache.PaycheckContainer;
import lorbetro.config.XBTConfig;
import lorbetro.dev.taximeter.commands.ReadTripInfoResponse;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.integration.XBT_Integration;
import lorbetro.log.Log;
import lorbetro.network.TcpCommandHandler;
import lorbetro.utils.Utils;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;

public class ControllerParser {

    public static final String TAG = "CONTROLLER";

    /**
     * Used as Message.what by the "S" branch, with the raw data array as the message object.
     */
    public static final int MSG_CMD_STATE = 1;
    private static Handler cmdHandler;
    /**
     * Both fields stay null until their setters run; removeControllerInterface puts the listener
     * back to null, which every callback site checks for.
     */
    private static ControllerInterface controllerInterface;

    public static void setControllerInterface(ControllerInterface controllerInterface) {
        ControllerParser.controllerInterface = controllerInterface;
    }

    public static void removeControllerInterface() {
        ControllerParser.controllerInterface = null;
    }

    public static void setCmdHandler(Handler handler) {
        cmdHandler = handler;
    }

    public static void parse(BluetoothCommand cmd) {
        Log.d(TAG, "CONTROLLER command detected!");
        // The string uses the platform default charset and serves only for prefix matching and
        // text codes; numeric fields of ID=, SPE= and CH messages are read from cmd.data directly.
        String command = new String(cmd.data);
        Log.d(TAG, "COMMAND = " + command);
        if (command.startsWith("CONNECTED")) {
            // FULL mode authenticates with the password; LIGHT mode either asks for the ID or
            // sends BT_PASSW as a long, where Long.parseLong throws NumberFormatException on
            // non-decimal text; any other BT_TYPE sends nothing here.
            if (XBTConfig.BT_TYPE.equals("FULL")) {
                ControllerCommandMaker.PASSW(XBTConfig.BT_PASSW);
            } else if (XBTConfig.BT_TYPE.equals("LIGHT")) {
                if (XBTConfig.APP_PACKAGE.equals("dalrotro.xbtctrlplus")) {
                    ControllerCommandMaker.GET_ID();
                } else {
                    ControllerCommandMaker.ID(Long.parseLong(XBTConfig.BT_PASSW));
                }
            }

            // Both flags are reset on every connect, so authorization is set again only by a later
            // "PASW " or "ID " reply.
            XBTConfig.isAuthorized = false;
            XBTConfig.isBatchChecked = false;

            if (XBTConfig.POS_TERMINAL == 2 ||
                    XBTConfig.POS_TERMINAL == 6 ||
                    XBTConfig.POS_TERMINAL == 3) {
                TcpCommandHandler.GET_RECEIPT_NUMBER();
            }
        } else if (command.startsWith("TEST")) {
            Log.w(TAG, command);
        } else if (command.startsWith("GTA=")) {
            // The count is always the last byte, whatever the message length; with 3 paychecks
            // cached and a byte of 0xC8, estimatedAmount becomes 3 + 200 = 203.
            byte amount = cmd.data[cmd.data.length - 1];
            Log.w(TAG, "GTA = " + (amount & 0xFF));
            // The amount is added unsigned, masked with 0xFF as in the log line.
            PaycheckContainer.estimatedAmount = PaycheckContainer.getActualSize() + (amount & 0xFF);
            if (controllerInterface != null) {
                // The listener gets the raw signed byte, so a count of 200 arrives as -56.
                controllerInterface.batchAvailable(amount);
            }
        } else if (command.startsWith("WATCH_DOG")) {
            Log.e(TAG, "SHIT!!! WATCH DOG!!!");
        } else if (command.startsWith("REINIT")) {
            Log.e(TAG, "SHIT!!! " + command);
        } else if (command.startsWith("CLA ")) {
            // Only the exact codes "0" and "1" are logged; any other code after "CLA " is ignored.
            String error = command.substring(4);
            if (error.equals("0")) {
                Log.i(TAG, "Cleared successfully!");
            } else if (error.equals("1")) {
                Log.e(TAG, "Error cleaning address!");
            }
        } else if (command.startsWith("CHNR ")) {
            String error = command.substring(5);
            if (error.equals("0")) {
                Log.i(TAG, "Shift id is set correctly!");
                if (controllerInterface != null) {
                    controllerInterface.shiftIdResult(true);
                }
            } else if (error.equals("1")) {
                Log.e(TAG, "Error setting shift id!");
                if (controllerInterface != null) {
                    controllerInterface.shiftIdResult(false);
                }
            }
        } else if (command.startsWith("MAC2 ")) {
            String error = command.substring(5);
            if (error.equals("0")) {
                Log.i(TAG, "MAC address is set successfully!");
            } else if (error.equals("1")) {
                Log.e(TAG, "Error setting MAC address!");
            }
        } else if (command.startsWith("NAME ")) {
            String error = command.substring(5);
            if (error.equals("0")) {
                Log.i(TAG, "NAME is set successfully!");
            } else if (error.equals("1")) {
                Log.e(TAG, "Error setting NAME!");
            }
        } else if (command.startsWith("PASW ")) {
            String error = command.substring(5);
            // "0" authorizes, sets service state 4 and sends POS_INITIALIZE with the terminal
            // number; "1" and "2" both clear authorization but notify XBT_Integration and
            // XbtService through different callbacks.
            if (error.equals("0")) {
                Log.i(TAG, "Password OK!");
                XbtService.setState(4, "");
                XBTConfig.isAuthorized = true;

                ControllerCommandMaker.POS_INITIALIZE(XBTConfig.POS_TERMINAL);
            } else if (error.equals("1")) {
                Log.e(TAG, "Password not OK!");
                XBTConfig.isAuthorized = false;

                XBT_Integration.wrongPassword();
                XbtService.wrongPassword();
            } else if (error.equals("2")) {
                Log.e(TAG, "XTAXIMETER HASH not OK!");
                XBTConfig.isAuthorized = false;

                XBT_Integration.wrongXtaximeterHash();
                XbtService.wrongXtaximeterHash();
            }
        } else if (command.startsWith("ID=")) {
            Log.d(TAG, "ID received!");
            long id = 0;
            // Reads four big-endian bytes at offsets 3 to 6, so 00 00 01 02 gives 258; ID then
            // re-encodes the same four bytes and appends the hash, so data must hold at least 7
            // bytes.
            for (int offset = 3; offset < 7; offset++) {
                id <<= 8;
                id |= (cmd.data[offset] & 0xFF);
            }
            ControllerCommandMaker.ID(id);
        } else if (command.startsWith("ID ")) {
            String error = command.substring(3);
            // Same codes as the "PASW " branch, except that success does not send POS_INITIALIZE.
            if (error.equals("0")) {
                Log.i(TAG, "ID OK!");
                XbtService.setState(4, "");
                XBTConfig.isAuthorized = true;
            } else if (error.equals("1")) {
                Log.e(TAG, "Password not OK!");
                XBTConfig.isAuthorized = false;

                XBT_Integration.wrongPassword();
                XbtService.wrongPassword();
            } else if (error.equals("2")) {
                Log.e(TAG, "XTAXIMETER HASH not OK!");
                XBTConfig.isAuthorized = false;

                XBT_Integration.wrongXtaximeterHash();
                XbtService.wrongXtaximeterHash();
            }
        } else if (command.startsWith("SPE=")) {
            // Bytes 4 to 7 are read last to first, so the value is little-endian: 10 27 00 00
            // becomes "00002710", which is 10000; each byte goes through Utils.zeroPad2, and the
            // result is only logged.
            byte[] rawData = new byte[4];
            System.arraycopy(cmd.data, 4, rawData, 0, 4);
            String hex = "";
            for (int i = rawData.length - 1; i >= 0; i--) {
                String s = (rawData[i] < 0) ? Integer.toHexString(rawData[i] + 256) : Integer.toHexString(rawData[i]);
                s = Utils.zeroPad2(s);
                hex += s;
            }
            int speed = Integer.parseInt(hex, 16);
            Log.d("TAG", "SpeedImpulse = " + speed);
        } else if (command.startsWith("SRV ")) {
            Log.d(TAG, command);
            String error = command.substring(4);
            if (error.equals("0")) {
                Log.i(TAG, "SRV ON!");
            } else {
                Log.i(TAG, "SRV OFF!");
            }
            // Any code other than "0" counts as off, and that boolean is passed to
            // XBT_Integration.dataServiceStatus.
            XBT_Integration.dataServiceStatus(error.equals("0"));
        } else if (command.startsWith("S")) {
            Log.d(TAG, "PIN   = " + cmd.data[1]);
            Log.d(TAG, "STATE = " + cmd.data[2]);
            // Byte 0 is the 'S' itself; the whole data array, not just the two logged bytes, is
            // handed to cmdHandler.
            if (cmdHandler != null) {
                cmdHandler.obtainMessage(MSG_CMD_STATE, cmd.data).sendToTarget();
            }
        } else if (command.startsWith("POS")) {
            Log.d(TAG, command);
        } else if (command.startsWith("ERROR")) {
            Log.e(TAG, command);
        } else if (command.startsWith("BLOCK")) {
            Log.d(TAG, command);
        } else if (command.startsWith("UNBLOCK")) {
            Log.d(TAG, command);
        } else if (command.startsWith("BOOTLOADER")) {
            Log.d(TAG, command);
        } else if (command.startsWith("MEMORY")) {
            Log.d(TAG, command);
        } else if (command.startsWith("CH")) {
            Log.i(TAG, "PCH: " + command);
            // Byte 2 holds the position right after "CH", and the paycheck record runs from byte 3
            // to the end, parsed by ReadTripInfoResponse with its flag set to true.
            Log.d(TAG, "Position = " + (cmd.data[2] & 0xFF));
            ReadTripInfoResponse r = new ReadTripInfoResponse(Arrays.copyOfRange(cmd.data, 3, cmd.data.length), true);
            Paycheck paycheck = r.getPaycheck();

            paycheck.acceptedByCQ = true;
            // Storno paychecks get PAYMENT 0; others get 666 and a TOTAL_PRICE of FARE, EXTRA and
            // TIPS each divided by decimalCorrection, then rounded; with a correction of 100,
            // values of 1200, 200 and 100 give 12 + 2 + 1 = 15.
            if (paycheck.isStornofahrt()) {
                paycheck.PAYMENT = 0;
            } else {
                paycheck.PAYMENT = 666;
                paycheck.TOTAL_PRICE = Utils.round(
                        paycheck.FARE / XBTConfig.decimalCorrection +
                        paycheck.EXTRA / XBTConfig.decimalCorrection +
                        paycheck.TIPS / XBTConfig.decimalCorrection,
                        XBTConfig.decimalPlaces);
            }

            PaycheckContainer.add(paycheck);

            // Compares against the estimate set by the "GTA=" branch; the batch is written to file
            // before CLEAR_ALL, so the records are stored before the controller is told to clear
            // its copy.
            if (PaycheckContainer.getActualSize() == PaycheckContainer.estimatedAmount) {
                Log.w(TAG, "Start paychecks batch processing");
                PaycheckContainer.saveToFile();
                ControllerCommandMaker.CLEAR_ALL();
                if (controllerInterface != null) {
                    controllerInterface.batchReceived();
                }
            }
        }

    }

}
