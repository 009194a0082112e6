/*
 * Keeps trying to open a TCP socket to the auth server, then hands the connected socket to
 * AuthConnectionService. Each attempt waits the optional delay, picks the default or alternative
 * port, sets a 5-second read timeout and, on failure, reports the error to the service, closes any
 * half-made socket, sleeps RECONNECT_INTERVAL and tries again. On exit it clears the service's
 * reconnectThread field under the service's lock and, unless cancel() was called, passes the
 * socket to connectionEstablished.
 */
package belmeria.auth.network;

import java.io.IOException;
import java.net.Socket;

import belmeria.utils.XLogger;

public class AuthReconnectThread extends Thread {

    private final String TAG = "RECONNECT_THREAD";
    private final XLogger Log = XLogger.getInstance();
    private final int RECONNECT_INTERVAL = 5000;
    private final int RECONNECT_TRIES_TO_CHANGE_PORT = 3;

    private Socket mmSocket;
    private boolean alive = false;
    private boolean cancel = false;
    private int delay = 0;
    private boolean changePortToAlt = false;
    /**
     * Failures left before the port flips; it resets to 3 after each flip, so ports alternate
     * every third failed attempt.
     */
    private int connectToPortCountdown = RECONNECT_TRIES_TO_CHANGE_PORT;

    public AuthReconnectThread(int _delay, boolean _changePortToAlt) {
        this.delay = _delay;
        this.changePortToAlt = _changePortToAlt;
    }

    @Override
    public void run() {
        this.setName("RECONNECT THREAD");
        this.alive = true;

        while (this.alive) {
            try {

                // The delay is never reset, so it is slept on every pass, retries included:
                // started with 7000 ms, each retry waits 5000 + 7000 = 12000 ms.
                if (this.delay != 0)
                    try {
                        sleep(this.delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                this.Log.d(TAG, "RECONNECTING...", true);
                AuthConnectionService.reconnectIterationStarted();

                // Create a new socket and connect to the server
                if (!this.changePortToAlt) {
                    Log.i(TAG, "Connecting to default port");
                    this.mmSocket = new Socket("auth-server.example", 11110);
                    this.mmSocket.setSoTimeout(5000);
                } else {
                    Log.i(TAG, "Connecting to alternative port");
                    this.mmSocket = new Socket("auth-server.example", 80);
                    this.mmSocket.setSoTimeout(5000);
                }

                // Reached only when the socket constructor connected, which ends the loop.
                this.alive = false;
            } catch (Exception e) {
                e.printStackTrace();
                this.Log.e(TAG, "RECONNECT FAILED", e, true);

                AuthConnectionService.reconnectIterationFailed(e.getMessage());

                // After several failed tries switch to the other port
                this.connectToPortCountdown--;
                if (this.connectToPortCountdown == 0) {
                    this.Log.w(TAG, "SWITCHING PORTS!");
                    this.changePortToAlt = !this.changePortToAlt;
                    this.connectToPortCountdown = RECONNECT_TRIES_TO_CHANGE_PORT;
                }

                // Close the socket
                try {
                    if (this.mmSocket != null)
                        this.mmSocket.close();
                } catch (IOException e2) {
                    this.Log.e(TAG, "SOCKET CLOSING FAILED", e2, true);
                }
                this.mmSocket = null;
                try {
                    sleep(this.RECONNECT_INTERVAL);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                continue;
            }

            break;
        }
        // Uses the same lock as the service's synchronized reconnect() and connected(), so
        // clearing the field cannot interleave with them replacing it.
        synchronized (AuthConnectionService.getInstance()) {
            AuthConnectionService.reconnectThread = null;
        }

        // A cancelled thread does not report its socket, which cancel() has already closed.
        if (!this.cancel)
            AuthConnectionService.connectionEstablished(this.mmSocket);
    }

    public void cancel() {
        this.Log.w(TAG, "ReconnectThread - cancel()", true);
        this.cancel = true;
        this.alive = false;
        Socket socket = this.mmSocket;
        if (socket != null)
            try {
                socket.close();
            } catch (IOException e) {
                this.Log.e(TAG, "close() of connect socket failed", e, true);
            }
    }

}
