package lorbetro.xbt;

import android.bluetooth.BluetoothSocket;

/**
 * Runs the link to the LIGHT box. It speaks the same frames as the FULL box; what differs is its
 * authorization (ID instead of PASW, in ControllerParser) and that the phone asks the taximeter
 * for the trip info itself (TaximeterParser).
 */
public class XbtLightConnectedThread extends XbtConnectedThread
{
    public XbtLightConnectedThread(BluetoothSocket socket)
    {
        // Framing, reading and writing are all the FULL box's.
        super(socket);
    }
}
