/*
 * Declares native start, stop and signal calls from the TrHemsHems library, which is loaded once
 * when the class initializes.
 */
package com.alterel.trhems;

public class Native {
    static {System.loadLibrary("TrHemsHems");}

    public native static int HemsStart(final String settings, final HemsBluetoothAdapter bluetoothAdapter);
    public native static int HemsStop();
    public native static void HemsSignal(final String type, final boolean leText);
}
