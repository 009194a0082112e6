/*
 * Base type letting PrinterController swap print senders behind one print method.
 */
package lorbetro.dev.canprinter;

public abstract class HalePrinter {

    public abstract void print(String str);

}
