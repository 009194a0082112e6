/*
 * Result codes placed under EXTRA_PRINT_RESULT; error paths put raw printer codes there instead.
 */
package lorbetro.dev.canprinter;

public class PrintResult {

    public static int SUCCESS = 0;
    public static int CANCELED = 100;
    public static int NEXT_TRIP = 101;
    public static int UNKNOWN = 666;
}
