package belmeria.auth.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.net.Socket;

import belmeria.auth.ui.AuthorizationActivity;
import belmeria.utils.XLogger;

/**
 * All connection state lives in static fields, so every instance, including the one built by
 * getInstance(), shares one state, one handler and one pair of worker threads.
 */
public class AuthConnectionService extends Service {

    private static final String TAG = "AUTH_SERVICE";
    private static final XLogger Log = XLogger.getInstance();
    /**
     * Set by disconnectFromServer() and cleared in onCreate(); while true, connectionLost() does
     * not schedule a reconnect.
     */
    private static boolean SHUTDOWN = false;

    // Message types sent to the handler
    public static final int MSG_NOTIFICATION = 1;
    public static final int MSG_STATE_CHANGE = 2;
    public static final int MSG_AUTH_SUCCESSFULL = 3;

    // Constants that indicate the current connection state
    public static final int STATE_ERROR = -1;
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to the server

    /**
     * Flipped on every lost connection so the next AuthReconnectThread starts on the other port.
     */
    private static boolean connectToAltPort = false;
    private static int state;
    private static AuthConnectionService thisPointer = null;
    private static Handler serviceHandler = null;
    public static AuthReconnectThread reconnectThread;
    public static AuthConnectedThread connectedThread;

    /**
     * May build an instance with new rather than through the system, so only static state and
     * methods that need no Context are used through it.
     */
    public static AuthConnectionService getInstance() {
        if (thisPointer == null)
            thisPointer = new AuthConnectionService();
        return thisPointer;
    }

    /**
     * Every message below is dropped while no handler is set, so UI updates are only seen after
     * this call.
     */
    public static void setHandler(Handler handler) {
        AuthConnectionService.serviceHandler = handler;
    }

    @Override
    public void onCreate() {
        this.Log.i(AuthConnectionService.TAG, "Creating AUTH Connection Service", true);
        super.onCreate();
        thisPointer = this;
        AuthConnectionService.SHUTDOWN = false;
        // Resets the static state left from any earlier instance before the first connect attempt.
        AuthConnectionService.setState(AuthConnectionService.STATE_NONE, "");
        this.connectToServer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification in the status bar
        String input = intent.getStringExtra("inputExtra");
        // The channel must exist before the notification is built on API 26 and later; creating it
        // again with the same id is harmless.
        createNotificationChannel();

        Intent notificationIntent = new Intent(this, AuthorizationActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Foreground Service")
                .setContentText(input)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(pendingIntent)
                .build();

        // Called on each start command; the notification uses the fixed id 1, so repeated starts
        // replace one notification.
        startForeground(1, notification);
        return START_NOT_STICKY;
    }

    public static final String CHANNEL_ID = "AuthorizationServiceChannel";
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    private void connectToServer() {
        // Delay 0 makes the first attempt immediate; later attempts from connectionLost() wait
        // 7000 ms.
        this.reconnect(0);
    }

    public static void disconnectFromServer() {
        Log.d(AuthConnectionService.TAG, "Disconnecting from server...", true);
        // Set before stop() so the connectionLost() that follows a cancelled socket does not start
        // a reconnect.
        AuthConnectionService.SHUTDOWN = true;
        AuthConnectionService.getInstance().stop();
    }

    public static void connectionEstablished(Socket socket) {
        Log.i(AuthConnectionService.TAG, "Connection established!", true);
        AuthConnectionService.getInstance().connected(socket);
    }

    public static void reconnectIterationStarted() {
        if (serviceHandler != null)
            serviceHandler.obtainMessage(MSG_NOTIFICATION, "- reconnect started")
                    .sendToTarget();
    }

    public static void reconnectIterationFailed(String message) {
        if (serviceHandler != null)
            serviceHandler.obtainMessage(MSG_NOTIFICATION, "- reconnect failed: " + message)
                    .sendToTarget();
    }


    /**
     * Set the current state of the connection
     *
     * @param _state An integer defining the current connection state
     */
    private static synchronized void setState(int _state, String stateInfo) {
        // Messages carry the new state as arg1 and stateInfo as obj under MSG_STATE_CHANGE.
        AuthConnectionService.Log.d(AuthConnectionService.TAG, "setState() " + AuthConnectionService.state + " -> " + _state, false);
        AuthConnectionService.state = _state;
        // Give the new state to the Handler so the UI Activity can update
        if (AuthConnectionService.serviceHandler != null)
            AuthConnectionService.serviceHandler.obtainMessage(MSG_STATE_CHANGE, AuthConnectionService.state, -1, stateInfo)
                    .sendToTarget();
    }


    /**
     * Return the current connection state.
     */
    public synchronized int getState() {
        return AuthConnectionService.state;
    }

    /**
     * Start the AuthReconnectThread to initiate a connection to the server.
     *
     * @param delay - delay in ms
     */
    private synchronized void reconnect(int delay) {
        // Both worker threads are cancelled first, so at most one reconnect or connected thread is
        // held at a time.
        this.Log.i(AuthConnectionService.TAG, "RECONNECT", true);

        // Cancel any thread currently trying to connect
        if (AuthConnectionService.reconnectThread != null) {
            AuthConnectionService.reconnectThread.cancel();
            AuthConnectionService.reconnectThread = null;
        }

        // Cancel any thread currently running a connection
        if (AuthConnectionService.connectedThread != null) {
            AuthConnectionService.connectedThread.cancel();
            AuthConnectionService.connectedThread = null;
        }

        Log.d(TAG, "use alt port = " + AuthConnectionService.connectToAltPort);
        // Start the thread to connect to the server
        AuthConnectionService.reconnectThread = new AuthReconnectThread(delay, AuthConnectionService.connectToAltPort);
        AuthConnectionService.reconnectThread.setName("RECONNECTING THREAD");
        AuthConnectionService.reconnectThread.start();
        // Set after the thread starts, still under the lock connected() takes, so STATE_CONNECTED
        // always comes after STATE_CONNECTING.
        AuthConnectionService.setState(AuthConnectionService.STATE_CONNECTING, "");
    }


    /**
     * Start the AuthConnectedThread to begin managing the server connection
     *
     * @param socket The socket on which the connection was made
     */
    private synchronized void connected(Socket socket) {
        // Called from the reconnect thread's own run(), which has already cleared reconnectThread
        // under this same lock.
        Log.i(AuthConnectionService.TAG, "CONNECTED", true);

        // Cancel any thread currently running a connection
        if (AuthConnectionService.connectedThread != null) {
            AuthConnectionService.connectedThread.cancel();
            AuthConnectionService.connectedThread = null;
        }

        // Cancel the reconnect thread, the connection is already made
        if (AuthConnectionService.reconnectThread != null) {
            AuthConnectionService.reconnectThread.cancel();
            AuthConnectionService.reconnectThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        AuthConnectionService.connectedThread = new AuthConnectedThread(socket);
        AuthConnectionService.connectedThread.setName("CONNECTED THREAD");
        AuthConnectionService.connectedThread.start();

        AuthConnectionService.setState(AuthConnectionService.STATE_CONNECTED, "");
    }

    /**
     * Write to the ConnectedThread in an unsynchronized manner
     *
     * @param _cmd The cmd bytes to write
     * @see AuthConnectedThread#write(byte[])
     */
    public static void sendCmd(String _cmd) {
        byte[] out = _cmd.getBytes();
        AuthConnectionService.getInstance().write(out);
    }

    public static void sendCmd(byte[] out) {
        AuthConnectionService.getInstance().write(out);
    }

    private void write(byte[] out) {
        AuthConnectedThread r;

        // Synchronize a copy of the ConnectedThread
        AuthConnectionService.Log.d(AuthConnectionService.TAG, "ConnectionService:write() " + out.toString(), false);
        // State and thread are read together under the lock, so a write only goes out while
        // STATE_CONNECTED is set.
        synchronized (this) {
            if (AuthConnectionService.state != AuthConnectionService.STATE_CONNECTED) return;
            r = AuthConnectionService.connectedThread;
        }
        // Perform the write unsynchronized
        r.write(out);
    }

    public static void connectionLost() {
        // State goes to NONE first, so writes are dropped from here until the new connection is
        // up.
        Log.w(AuthConnectionService.TAG, "SHIT!!! Connection lost!!!", true);
        AuthConnectionService.setState(AuthConnectionService.STATE_NONE, "");
        // Send a failure message back to the Activity
        if (!SHUTDOWN) {
            if (AuthConnectionService.serviceHandler != null)
                AuthConnectionService.serviceHandler.obtainMessage(MSG_NOTIFICATION, "Connection was lost")
                        .sendToTarget();
            Log.w(AuthConnectionService.TAG, "SHUTDOWN != true, reconnect, switching ports", true);
            // Each lost connection alternates the start port, then waits 7000 ms before the next
            // attempt.
            AuthConnectionService.connectToAltPort = !AuthConnectionService.connectToAltPort;
            Log.w(AuthConnectionService.TAG, "use alt port = " + AuthConnectionService.connectToAltPort);
            AuthConnectionService.getInstance().reconnect(7000);
        }
    }

    /**
     * Stop all threads
     */
    public synchronized void stop() {
        Log.d(AuthConnectionService.TAG, "AuthConnectionService:stop()", true);

        if (AuthConnectionService.connectedThread != null) {
            AuthConnectionService.connectedThread.cancel();
            // Only the connected thread is also interrupted; the reconnect thread stops through
            // its flags and socket close.
            AuthConnectionService.connectedThread.interrupt();
            AuthConnectionService.connectedThread = null;
        }
        if (AuthConnectionService.reconnectThread != null) {
            AuthConnectionService.reconnectThread.cancel();
            AuthConnectionService.reconnectThread = null;
        }

        AuthConnectionService.setState(AuthConnectionService.STATE_NONE, "");
    }

    public static void parseReceivedData(byte[] buffer){
        AuthCommandHandler.parseData(buffer);
    }
}
