package belmeria.auth.network;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import belmeria.utils.DESedeEncryption;
import standins.AuthServer;

/**
 * The app's own pieces of the auth protocol (AuthCommand's frame, DESedeEncryption) against the auth server
 * stand-in, reached by the code's host name through the hosts file of the runs: HELL0 first, then
 * the CMD 1 answer gives a listed device its UID and any other device UID 0.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthProtocolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listedDeviceGetsItsUidOthersGetZero() throws Exception {
        Path devices = tmp.newFile("devices.txt").toPath();
        Files.writeString(devices, "dev-1 42\n");
        // The client below connects to server.getPort(), so the test needs no fixed port.
        AuthServer server = new AuthServer(Path.of("stubs/auth/company-soft.json"), devices, 0);
        try {
            JSONObject listed = auth(server.getPort(), "dev-1");
            assertEquals("dev-1", listed.getString("IMEI"));
            assertEquals(42, Integer.parseInt(listed.getString("UID")));
            assertEquals("SOFT", listed.getString("TXTYPE"));
            assertEquals(0, Integer.parseInt(auth(server.getPort(), "dev-2").getString("UID")));
        } finally {
            server.close();
        }
    }

    private static JSONObject auth(int port, String id) throws Exception {
        try (Socket socket = new Socket("auth-server.example", port)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The server speaks first. HELL0 must be read before CMD 1 is written, or the reply
            // read below would be the greeting.
            assertEquals("HELL0", read(in));
            socket.getOutputStream().write(AuthCommand.makeSndCommand(new JSONObject().put("CMD", 1).put("IMEI", id).toString()));
            JSONObject reply = new JSONObject(read(in));
            assertEquals(1, reply.getInt("CMD"));
            return reply;
        }
    }

    // the frame as AuthConnectedThread reads it: 2 header bytes, u32 LE length of the whole frame
    private static String read(DataInputStream in) throws Exception {
        byte[] head = new byte[6];
        in.readFully(head);
        // Bytes 2 to 5 hold the length of the whole frame, little-endian. For example, 26 00 00 00
        // gives 38, which leaves a 32-byte payload after the 6 header bytes.
        int len = (head[2] & 0xff) | (head[3] & 0xff) << 8 | (head[4] & 0xff) << 16 | (head[5] & 0xff) << 24;
        // A length below 6 makes this size negative, and the array allocation throws.
        byte[] payload = new byte[len - 6];
        in.readFully(payload);
        // trim drops characters up to U+0020 at both ends of the decrypted text before it is
        // compared or parsed.
        return DESedeEncryption.getInstance().decrypt(payload).trim();
    }
}
