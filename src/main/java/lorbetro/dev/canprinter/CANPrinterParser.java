/*
 * Turns a printer status reply into callbacks on one static PrintingStateReceiver. A screen
 * registers itself with setPrintingStateInterface, and status commands then arrive through
 * parseCommand. The printer senders report their own failures through broadcastPrintError. The
 * listener is shared static state, so registering a new one replaces the old one, and every
 * notification is skipped while none is set. parseCommand reads only the first data byte as the
 * status code.
 */
package lorbetro.dev.canprinter;

import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.interfaces.PrintingStateReceiver;
import lorbetro.log.Log;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt2.R;

public class CANPrinterParser {

    private static final String TAG = "CAN_PRINTER";
    /**
     * The single listener for all callers; while it is null, each notification is silently
     * dropped.
     */
    private static PrintingStateReceiver printingStateInterface;

    public static void setPrintingStateInterface(PrintingStateReceiver listener) {
        CANPrinterParser.printingStateInterface = listener;
    }

    public static void removePrintingStateInterafce() {
        CANPrinterParser.printingStateInterface = null;
    }

    /**
     * Used for failures that happen before anything reaches the printer, so no status code is
     * passed, only the text.
     */
    public static void broadcastPrintError(String message) {
        if (printingStateInterface != null)
            printingStateInterface.printError(message);
    }

    /**
     * Precondition: cmd.data has at least one byte. Code 0 reports completion. Codes 1 to 12, 14
     * and 15 report an error with that same number and a matching string resource. Code 13 reports
     * completion only when BT_TYPE is LIGHT. Any other value is reported with its raw number and
     * R.string.CPX.
     */
    public static void parseCommand(BluetoothCommand cmd) {
        Log.d(TAG, "CAN PRINTER command received");

        Log.i(TAG, "Printing state = " + cmd.data[0]);
        switch (cmd.data[0]) {
            case 0:
                Log.i(TAG, "Printer OK");
                if (printingStateInterface != null)
                    printingStateInterface.printCompleted();
                break;
            case 1:
                Log.e(TAG, "Cannot make a request");
                if (printingStateInterface != null)
                    printingStateInterface.printError(1, R.string.CP1);
                break;
            case 2:
                Log.e(TAG, "Cannot find printer");
                if (printingStateInterface != null)
                    printingStateInterface.printError(2, R.string.CP2);
                break;
            case 3:
                Log.e(TAG, "ERROR [Printer is busy]");
                if (printingStateInterface != null)
                    printingStateInterface.printError(3, R.string.CP3);
                break;
            case 4:
                Log.e(TAG, "ERROR (Cannot listen printer)");
                if (printingStateInterface != null)
                    printingStateInterface.printError(4, R.string.CP4);
                break;
            case 5:
                Log.e(TAG, "ERROR (Cannot open channel)");
                if (printingStateInterface != null)
                    printingStateInterface.printError(5, R.string.CP5);
                break;
            case 6:
                Log.e(TAG, "ERROR (Cannot write)");
                if (printingStateInterface != null)
                    printingStateInterface.printError(6, R.string.CP6);
                break;
            case 7:
                Log.e(TAG, "ERROR (Cannot flush)");
                if (printingStateInterface != null)
                    printingStateInterface.printError(7, R.string.CP7);
                break;
            case 8:
                Log.e(TAG, "ERROR (High temperature)");
                if (printingStateInterface != null)
                    printingStateInterface.printError(8, R.string.CP8);
                break;
            case 9:
                Log.e(TAG, "ERROR (Low temperature)");
                if (printingStateInterface != null)
                    printingStateInterface.printError(9, R.string.CP9);
                break;
            case 10:
                Log.e(TAG, "ERROR (Out of paper)");
                if (printingStateInterface != null)
                    printingStateInterface.printError(10, R.string.CP10);
                break;
            case 11:
                Log.e(TAG, "ERROR (Incorrect array size)");
                if (printingStateInterface != null)
                    printingStateInterface.printError(11, R.string.CP11);
                break;
            case 12:
                Log.e(TAG, "ERROR (Printer system is busy)");
                if (printingStateInterface != null)
                    printingStateInterface.printError(12, R.string.CP12);
                break;
            case 13:
                Log.e(TAG, "Finish printing");
                // For any other BT_TYPE, code 13 only logs, so completion has to come as code 0.
                if (XBTConfig.BT_TYPE.equals("LIGHT")) {
                    if (printingStateInterface != null)
                        printingStateInterface.printCompleted();
                }
                break;
            case 14:
                Log.e(TAG, "ERROR (Timeout)");
                if (printingStateInterface != null)
                    printingStateInterface.printError(14, R.string.CP14);
                break;
            case 15:
                Log.e(TAG, "ERROR (Printer disconnected)");
                if (printingStateInterface != null)
                    printingStateInterface.printError(15, R.string.CP15);
                break;
            default:
                // cmd.data[0] is a byte, so a code above 127 arrives negative; for example, 200
                // reaches printError as -56.
                Log.e(TAG, cmd.data[0] + " - Unknown code");
                if (printingStateInterface != null)
                    printingStateInterface.printError(cmd.data[0], R.string.CPX);
                break;
        }

        // Runs after every branch, including the default and a code 13 that sent nothing, so the
        // listener gets this call after completion and after errors alike.
        if (printingStateInterface != null)
            printingStateInterface.finishPrinting();
    }

    private static void parseData(BluetoothCommand cmd) {
        Log.d(TAG, "TAXIMETER data received!");
    }
}
