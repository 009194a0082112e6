/*
 * Sends one fixed test payload by passing the byte 5 and that array to
 * BluetoothCommand.makeCommand, then handing the resulting command to XbtService.sendCommand.
 */
package lorbetro.dev.test;

import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;

public class TestPortCommandMaker {
    
    public static void TEST() {
        byte[] data = new byte[] {
            0x02,0x00,0x10,(byte)0xA3,0x0C,0x00,0x01,0x0C,0x00,0x0C,0x01,0x01,0x0C,0x01,0x01,0x0C,
            0x01,0x01,0x0E,0x55,0x03
        };
        
        BluetoothCommand command = BluetoothCommand.makeCommand((byte) 5, data);
        XbtService.sendCommand(command);
    }
}
