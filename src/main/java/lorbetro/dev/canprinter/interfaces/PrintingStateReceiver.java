/*
 * Callbacks CANPrinterParser gives a print screen: coded errors, text errors, completion and a
 * final call.
 */
package lorbetro.dev.canprinter.interfaces;

public interface PrintingStateReceiver {

    void printError(int code, int idRes);

    void printError(String message);

    void printCompleted();

    void finishPrinting();
}
