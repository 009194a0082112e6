package standins;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.alterel.trhems.HemsBluetoothAdapter;

/**
 * Stand-in for the native HEMS bridge, libTrHemsHems (com.alterel.trhems.Native, which can't be
 * had): a Robolectric shadow of Native, registered in src/test/resources/robolectric.properties
 * (shadows=), so that Native's static block loads no library. HemsStart(settings, adapter) reads
 * the "server" line of the trhems.ini that Hems.start() has just written in that directory
 * ("server = <ip>; <port>; <timeout>", FdD200Service's 0.0.0.0 and 60009), and starts the D200
 * card terminal that the bridge would link to the ECR3 library's socket there (D200); the
 * Bluetooth side (the adapter) is not used: the terminal is this JVM's. HemsStop stops it;
 * HemsSignal (the Bluetooth port's up/down) is taken and logged.
 */
@Implements(className = "com.alterel.trhems.Native")
public class HemsNative {

    private static D200 terminal;

    @Implementation
    protected static void __staticInitializer__() {
        // no native library
    }

    @Implementation
    protected static synchronized int HemsStart(String settings, HemsBluetoothAdapter adapter) {
        try {
            for (String line : Files.readAllLines(Path.of(settings + "trhems.ini"))) {
                String[] kv = line.split("=", 2);
                if (!kv[0].trim().equals("server")) continue;
                String[] server = kv[1].split(";");
                if (terminal != null) terminal.stop();
                terminal = new D200(server[0].trim(), Integer.parseInt(server[1].trim()), System.out);
                return 1;
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("--- HEMS: no settings in " + settings + ": " + e);
        }
        return 0;
    }

    @Implementation
    protected static synchronized int HemsStop() {
        if (terminal == null) return 0;
        terminal.stop();
        terminal = null;
        return 1;
    }

    @Implementation
    protected static void HemsSignal(String type, boolean leText) {
        System.out.println("--- HEMS: signal " + type + " " + (leText ? "up" : "down"));
    }

    /** The running terminal, or null while HEMS is not started. */
    public static synchronized D200 terminal() {
        return terminal;
    }
}
