/*
 * Sends text to the printer by encoding it locally with XBTConfig.PRINTER_ENCODING and wrapping
 * the bytes in a CLEAR_BUFFER command for XbtService.
 */
package lorbetro.dev.canprinter;

import java.io.UnsupportedEncodingException;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;

public class HalePrinterDirect extends HalePrinter {

    private static final String TAG = HalePrinterDirect.class.getSimpleName();

    public HalePrinterDirect() {
    }

    @Override
    public void print(final String text) {
        // Each call starts its own thread, so print returns at once, and two quick calls run with
        // no ordering between them.
        new Thread() {
            @Override
            public void run() {
                printString(text);
            }
        }.start();
    }

    private static void printString(String aText) {
        try {
            XbtService.sendCommand(BluetoothCommand.makeCommand(Cmds.CLEAR_BUFFER, aText.getBytes(XBTConfig.PRINTER_ENCODING)));
        } catch (UnsupportedEncodingException e1) {
            Log.e(TAG, "Cannot convert to bytes", e1);
            CANPrinterParser.broadcastPrintError(e1.getLocalizedMessage());
        }
    }
}
