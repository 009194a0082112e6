package standins;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Part of the stand-ins (not of the app): a TCP server on this machine that takes the frame the
 * app's auth and CCS clients share: 0xBB 0xAA, the whole frame's length as u32 little-endian
 * (6 + payload), then the payload. Each connection gets a thread of its own. BankHost uses only
 * its connections (its requests are lines).
 */
abstract class FramedServer {

    private final String name;
    private final ServerSocket server;

    /** port 0 takes a free port (tests). */
    FramedServer(String name, int port) throws IOException {
        this.name = name;
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts accepting; called once the subclass is set up. */
    void start() {
        Thread t = new Thread(this::acceptLoop, name + "-server");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    /** Talks to one client until it goes; an exception ends the connection. */
    abstract void serve(DataInputStream in, OutputStream out) throws Exception;

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> connection(s), name + "-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void connection(Socket s) {
        log("connection from " + s.getRemoteSocketAddress());
        try (Socket socket = s) {
            serve(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
        } catch (Exception e) {
            log("connection closed (" + e + ")");
        }
    }

    static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] head = new byte[6];
        in.readFully(head);
        int len = (head[2] & 0xff) | (head[3] & 0xff) << 8 | (head[4] & 0xff) << 16 | (head[5] & 0xff) << 24;
        byte[] payload = new byte[len - 6];
        in.readFully(payload);
        return payload;
    }

    static void writeFrame(OutputStream out, byte[] payload) throws IOException {
        int len = payload.length + 6;
        byte[] frame = new byte[len];
        frame[0] = (byte) 0xbb;
        frame[1] = (byte) 0xaa;
        for (int i = 0; i < 4; i++) frame[2 + i] = (byte) (len >> (8 * i));
        System.arraycopy(payload, 0, frame, 6, payload.length);
        out.write(frame);
        out.flush();
    }

    void log(String s) {
        System.out.println("[" + name + "] " + s);
    }
}
