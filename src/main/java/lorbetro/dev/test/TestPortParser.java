/*
 * Logs the payload of an incoming command in printable form and passes that same string to the
 * registered TestPortInterface, if one is set.
 */
package lorbetro.dev.test;

import lorbetro.dev.test.interfaces.TestPortInterface;
import lorbetro.log.Log;
import lorbetro.utils.Utils;
import lorbetro.xbt.BluetoothCommand;

public class TestPortParser {
    public static final String TAG = "TEST_PORT";
    
    private static TestPortInterface testPortInterface;
    /**
     * A later call replaces the earlier listener, so only one receives commands at a time.
     */
    public static void setTestPortInterface(TestPortInterface _testPortInterface) {
        testPortInterface = _testPortInterface;
    }
    public static void removeTestPortInterface() {
        testPortInterface = null;
    }
    
    public static void parse(BluetoothCommand cmd) {
        Log.d(TAG, "CONTROLLER command detected!");
        String commandStr = Utils.binToPrintable(cmd.data);
        Log.d(TAG, "COMMAND = " + commandStr);
        
        // Without a registered listener the command is only logged.
        if (testPortInterface != null) {
            testPortInterface.commandReceived(commandStr);
        }
    }
}
