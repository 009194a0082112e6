package standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the Bluetooth box (a device: plain stand-in) that the taximeter, printer, POS
 * terminals and ECR sit behind. It runs in the app's JVM on the socket Robolectric's Bluetooth
 * shadows give the app: once the app connects it says CONNECTED, takes frames as BluetoothCommand
 * writes them and answers each with a port-99 ACK. The controller's commands (port 1) it answers
 * itself: PASW and ID against the password it is given, CHNR (keeps the shift id), MAC2 and ATN
 * (NAME) with success, and the batch: it keeps each paycheck the taximeter prints (a port-4 frame
 * of type 0) until CLA, GTA= gives their count and CH=i the i-th. Frames for the other ports go to a pluggable handler, which
 * answers them and picks the ACK code (ACK by default).
 */
public class BlueBox {

    public static final byte ACK = '0';
    public static final byte NAK = '1';

    /** Answers a frame for ports 2 to 6 (through send) and returns the ACK code for it. */
    public interface PortHandler {
        byte frameReceived(BlueBox box, BluetoothCommand cmd);
    }

    /** A device behind the box that a person acts at: `box` lines of the runner, answered with what to print. */
    public interface Device extends PortHandler {
        String command(String line);
    }

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String password;
    private volatile PortHandler portHandler = (box, cmd) -> ACK;
    private final List<BluetoothCommand> received = new ArrayList<>();
    // The paychecks the taximeter printed (port-4 type-0 frames), kept for the batch until CLA.
    private final List<byte[]> paychecks = new ArrayList<>();
    private String shiftId = String.format("%020d", 0);
    // Answers sent while a frame is being handled go out after its ACK, as the box's would.
    private List<BluetoothCommand> pending;
    // Until the app has linked, what the box sends reaches no phone (a printed paycheck is kept).
    private boolean linked;
    private BluetoothSocket socket;
    private OutputStream toApp;
    private InputStream fromApp;
    private Thread thread;

    public BlueBox(String password) {
        this.password = password;
    }

    public void setPortHandler(PortHandler handler) {
        portHandler = handler;
    }

    /**
     * Switches the adapter on and waits on the socket the app's RFCOMM connect to this MAC gets;
     * call before XbtService starts.
     */
    public void start(String mac) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The shadows hand every RFCOMM connect the same socket.
        socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID);
        ShadowBluetoothSocket shadow = shadowOf(socket);
        toApp = shadow.getInputStreamFeeder();
        fromApp = shadow.getOutputStreamSink();
        thread = new Thread(this::run, "BLUE BOX");
        thread.start();
    }

    /** Ends the link: the app reads the end of the stream and loses the connection. */
    public void stop() throws InterruptedException {
        thread.interrupt();
        thread.join();
        try {
            toApp.close();
        } catch (IOException ignored) {
        }
    }

    /** Every frame the app has written, ACK frames of the box's own excepted. */
    public synchronized List<BluetoothCommand> received() {
        return new ArrayList<>(received);
    }

    /** The shift id the app last gave the box (CHNR=), 20 digits. */
    public synchronized String shiftId() {
        return shiftId;
    }

    public synchronized void send(byte port, byte[] data) {
        if (port == 4 && data[0] == 0) {
            paychecks.add(data);
        }
        BluetoothCommand cmd = BluetoothCommand.makeCommand(port, data);
        if (!linked) {
            return;
        }
        if (pending != null) {
            pending.add(cmd);
        } else {
            write(cmd);
        }
    }

    private void write(BluetoothCommand cmd) {
        try {
            toApp.write(cmd.getBytes());
            toApp.flush();
        } catch (IOException e) {
            throw new IllegalStateException("app side of the link is gone", e);
        }
    }

    private void run() {
        try {
            // The box greets once the app runs its side of the link: XbtService drops what it
            // writes before it is CONNECTED, and would answer CONNECTED only 15 s later.
            while (!socket.isConnected() || XbtService.getState() < XbtService.STATE_CONNECTED) {
                Thread.sleep(10);
            }
            synchronized (this) {
                linked = true;
            }
            send((byte) 1, "CONNECTED".getBytes());
            while (true) {
                BluetoothCommand cmd = BluetoothCommand.fromBytes(readFrame());
                if (cmd == null) {
                    continue;
                }
                synchronized (this) {
                    received.add(cmd);
                    pending = new ArrayList<>();
                }
                byte code = cmd.port == 1 ? controller(cmd) : portHandler.frameReceived(this, cmd);
                synchronized (this) {
                    BluetoothCommand ack = BluetoothCommand.makeCommand((byte) 99, new byte[] {code});
                    ack.packNum = cmd.packNum;
                    write(ack);
                    for (BluetoothCommand answer : pending) {
                        write(answer);
                    }
                    pending = null;
                }
            }
        } catch (IOException | InterruptedException | IllegalStateException e) {
            // stop() or the app closed the link
        }
    }

    private byte[] readFrame() throws IOException {
        int b;
        do {
            b = fromApp.read();
            if (b == -1) {
                throw new IOException("closed");
            }
        } while (b != 0x02);
        byte[] head = readBytes(2);
        int len = ((head[0] & 0xFF) << 8) | (head[1] & 0xFF);
        byte[] rest = readBytes(len + 3);
        byte[] frame = new byte[len + 6];
        frame[0] = (byte) b;
        frame[1] = head[0];
        frame[2] = head[1];
        System.arraycopy(rest, 0, frame, 3, rest.length);
        return frame;
    }

    private byte[] readBytes(int len) throws IOException {
        byte[] buf = new byte[len];
        for (int off = 0; off < len; ) {
            int n = fromApp.read(buf, off, len - off);
            if (n == -1) {
                throw new IOException("closed");
            }
            off += n;
        }
        return buf;
    }

    private byte controller(BluetoothCommand cmd) {
        String text = new String(cmd.data);
        if (text.startsWith("PASW=")) {
            String given = text.substring(5).split(" ", 2)[0];
            reply(given.equals(password) ? "PASW 0" : "PASW 1");
        } else if (text.startsWith("ID?")) {
            long id = Long.parseLong(password);
            send((byte) 1, new byte[] {'I', 'D', '=', (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id});
        } else if (text.startsWith("ID=")) {
            long id = 0;
            for (int i = 3; i < 7; i++) {
                id = (id << 8) | (cmd.data[i] & 0xFF);
            }
            reply(id == (Long.parseLong(password) & 0xFFFFFFFFL) ? "ID 0" : "ID 1");
        } else if (text.equals("GTA")) {
            send((byte) 1, new byte[] {'G', 'T', 'A', '=', (byte) paychecks.size()});
        } else if (text.startsWith("CH=")) {
            // the i-th kept paycheck: "CH", i, then the frame after its type byte
            byte[] p = paychecks.get(cmd.data[3]);
            byte[] answer = new byte[p.length + 2];
            answer[0] = 'C';
            answer[1] = 'H';
            answer[2] = cmd.data[3];
            System.arraycopy(p, 1, answer, 3, p.length - 1);
            send((byte) 1, answer);
        } else if (text.equals("CLA")) {
            paychecks.clear();
            reply("CLA 0");
        } else if (text.startsWith("CHNR=")) {
            shiftId = text.substring(5);
            reply("CHNR 0");
        } else if (text.startsWith("MAC2=")) {
            reply("MAC2 0");
        } else if (text.startsWith("ATN=")) {
            reply("NAME 0");
        }
        return ACK;
    }

    private void reply(String text) {
        send((byte) 1, text.getBytes());
    }
}
