/*
 * Sends text to the printer by having the taximeter AIDL service held by XbtService convert it,
 * then wrapping the result in a CLEAR_BUFFER command. print hands the work to a new thread on each
 * call. Failures are not thrown but passed to the status listener through
 * CANPrinterParser.broadcastPrintError.
 */
package lorbetro.dev.canprinter;

import android.os.RemoteException;

import dalrotro.xtaximeter.ITaximeterCommandMaker;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;

public class HalePrinterXtaximeter extends HalePrinter {

    private static final String TAG = HalePrinterXtaximeter.class.getSimpleName();

    public HalePrinterXtaximeter() {
    }

    @Override
    public void print(final String text) {
        new Thread() {
            @Override
            public void run() {
                printString(text);
            }
        }.start();
    }

    private static void printString(String text) {
        Log.i(TAG, "print string");

        ITaximeterCommandMaker taximeterAidlService = XbtService.getTaximeterAidlService();
        // With no bound service nothing is sent and the listener is told of the error.
        if (taximeterAidlService != null) {
            try {
                // The remote print call does the text conversion with the configured printer
                // encoding, and its return value becomes the command payload.
                XbtService.sendCommand(BluetoothCommand.makeCommand(Cmds.CLEAR_BUFFER, taximeterAidlService.print(text, XBTConfig.PRINTER_ENCODING)));
            } catch (RemoteException e) {
                Log.e(TAG, "Error making command", e);
                CANPrinterParser.broadcastPrintError(e.getLocalizedMessage());
            }
        } else {
            Log.e(TAG, "taximeterAidlService = null");
            CANPrinterParser.broadcastPrintError("XTaximeter service is not connected");
        }
    }
}
