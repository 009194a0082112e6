/*
 * Holds the one active printer sender in a static field and chooses it by app package. setMode
 * must run before print. An empty or unvalidated package leaves printer null. A package that
 * XBTConfig says requires the taximeter service gets the AIDL sender, and every other valid
 * package gets the direct sender. terminate clears the sender again.
 */
package lorbetro.dev.canprinter;

import android.text.TextUtils;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;

public class PrinterController {
    private static final String TAG = PrinterController.class.getSimpleName();

    public static HalePrinter printer;

    public static void setMode(String forApp) {
        Log.d(TAG, "setting mode for " + forApp);
        if (TextUtils.isEmpty(forApp)) {
            Log.e(TAG, "no app package defined!");
            printer = null;
        } else if (!XBTConfig.validateAppPackage(forApp)) {
            Log.e(TAG, "unknown package!");
            printer = null;
        } else if (XBTConfig.requiresXtaximeter(forApp)) {
            Log.w(TAG, "setting xtaximeter mode!");
            printer = new HalePrinterXtaximeter();
        } else {
            Log.w(TAG, "setting direct mode!");
            printer = new HalePrinterDirect();
        }
    }

    /**
     * Precondition: setMode has set a non-null printer since it was last cleared.
     */
    public static void print(String str) {
        printer.print(str);
    }

    public static void terminate() {
        Log.i(TAG, "terminate()");
        printer = null;
    }
}
