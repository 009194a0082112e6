/*
 * Runs a background Android service that keeps one Bluetooth link to the device whose address is
 * in XBTConfig, sends commands to it one at a time and hands each decoded reply to a parser chosen
 * by the reply's port number. Connection state, the connection threads and both handlers are
 * static, so other classes can send commands and report events through static methods without a
 * service reference. Outgoing commands pass through QueueWatcherThread, which writes one command
 * and waits for its ACK or NAK before taking the next. State changes and error events are posted
 * to BroadcastHandler and sent out as broadcast intents. A separately bound AIDL taximeter service
 * is rebound one second after it drops.
 */
package lorbetro.xbt;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import dalrotro.xtaximeter.ITaximeterCommandMaker;

import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.CANPrinterParser;
import lorbetro.dev.canprinter.PrinterController;
import lorbetro.dev.controller.ControllerParser;
import lorbetro.dev.ecr.EcrParser;
import lorbetro.dev.halecardreader.HaleCardReaderParser;
import lorbetro.dev.pos.fd.FirstDataCommandManager;
import lorbetro.dev.pos.fd.FirstDataParser;
import lorbetro.dev.pos.inpas.InpasParser;
import lorbetro.dev.pos.inpas.InpassCommandManager;
import lorbetro.dev.pos.point.PointParser;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.dev.taximeter.TaximeterParser;
import lorbetro.dev.taximeter.ui.CheckoutActivity;
import lorbetro.dev.taximeter.ui.CheckoutReceiptActivity;
import lorbetro.dev.taximeter.ui.PaycheckActivity;
import lorbetro.dev.test.TestPortParser;
import lorbetro.log.Log;
import lorbetro.xbt2.R;

public class XbtService extends Service {
    private static final String TAG = "XbtService";

    /**
     * Used only to resolve the taximeter AIDL service into an explicit intent in
     * createExplicitIntent().
     */
    private static final String ACTION_AIDL = "dalrotro.xtaximeter.ITaximeterCommandMaker";

    /**
     * Message codes for the outside handler set by setHandler() and for BroadcastHandler;
     * MSG_CHECK_RECEIVED is also handled by TaximeterHandler.
     */
    public static final int MSG_NOTIFICATION = 1;
    public static final int MSG_DATA_RECEIVED = 2;
    public static final int MSG_DATA_SENT = 3;
    public static final int MSG_SET_BT_MAC_ADDRESS = 4;
    public static final int MSG_REQUEST_ENABLE_BT = 6;
    public static final int MSG_CHECK_RECEIVED = 10;
    public static final int MSG_WRONG_PASSWORD = 11;
    public static final int MSG_WRONG_HASH = 12;
    public static final int MSG_BT_STATE_CHANGE = 105;
    public static final int MSG_STOP_DRIVER_REG = 206;
    public static final int MSG_XTAXIMETER_STATE = 207;

    /**
     * Of these values, this class sets only ERROR, NONE, CONNECTING and CONNECTED; write() and
     * writeLight() send only in CONNECTED or AUTHORIZED.
     */
    public static final int STATE_ERROR = -1;
    public static final int STATE_NONE = 0;                // Idle
    public static final int STATE_LISTEN = 1;            // Listening for incoming connections
    public static final int STATE_CONNECTING = 2;        // Initiating connection
    public static final int STATE_CONNECTED = 3;        // Connected to remote device
    public static final int STATE_AUTHORIZED = 4;        // Everything is perfect to communicate with remote device

    public static final int XTAXIMETER_STATE_CONNECTED = 1;
    public static final int XTAXIMETER_STATE_DISCONNECTED = 2;

    public static final String ACTION_STATE_CHANGE = "lorbetro.xbt.ACTION_STATE_CHANGE";
    public static final String EXTRA_STATE = "$state";
    public static final String ACTION_WRONG_PASSWORD = "lorbetro.xbt.ACTION_WRONG_PASSWORD";
    public static final String ACTION_WRONG_HASH = "lorbetro.xbt.ACTION_WRONG_HASH";
    public static final String ACTION_XTAXIMETER_STATE = "lorbetro.xbt.ACTION_XTAXIMETER_STATE";

    public static final String ACTION_MSG_STOP_DRIVER_REG = "lorbetro.xbt.ACTION_MSG_STOP_DRIVER_REG";
    public static final String ACTION_FULL_RECEIPT_REFRESH = "lorbetro.xbt.xbtservice.ACTION_FULL_RECEIPT_REFRESH";

    /**
     * Cleared in onCreate() and set by disconnectFromServer(); connectionLost() reconnects only
     * while it is false.
     */
    private static boolean SHUTDOWN = false;

    /**
     * Outside handler from setHandler(); it receives state changes with error text, received-data
     * log lines, the local MAC and loss notices. When it is null, those messages are not sent.
     */
    private static Handler btServiceHandler;
    /**
     * Created in onCreate() and nulled in onDestroy(), so the static event methods post nothing
     * once the service is gone.
     */
    private static BroadcastHandler broadcastHandler;

    /**
     * Turns posted event codes into broadcast intents. Its default constructor binds it to the
     * looper of the thread that creates it, the main thread in onCreate(), so broadcasts are sent
     * there whatever thread raised the event.
     */
    public class BroadcastHandler extends Handler {
        public void handleMessage (Message msg)
        {
            switch (msg.what) {
                case MSG_BT_STATE_CHANGE:
                    broadcastState(msg.arg1);
                    break;

                case MSG_WRONG_PASSWORD:
                    broadcastWrongPassword();
                    break;

                case MSG_WRONG_HASH:
                    broadcastWrongHash();
                    break;

                case MSG_XTAXIMETER_STATE:
                    broadcastXtaximeterState(msg.arg1);
                    break;
            }
        }
    }

    private static int state = STATE_NONE;
    private static int mXtaximeterState;

    /**
     * After connected() runs, at most one of these two threads is set, chosen by
     * XBTConfig.BT_TYPE; reconnect(), connected() and stop() cancel both before going on.
     */
    public static XbtConnectedThread connectedThread = null;
    public static XbtLightConnectedThread lightConnectedThread = null;
    public static XbtReconnectThread reconnectThread = null;

    private static QueueWatcherThread queueThread;

    public static BluetoothAdapter bluetoothAdapter;

    private static XbtService thisPointer;
    /**
     * Static entry points use this to reach instance methods; onCreate() stores the running
     * service here.
     */
    public static XbtService getInstance()
    {
        if (thisPointer == null)
            thisPointer = new XbtService();
        return thisPointer;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Set by the taximeter ServiceConnection and nulled on disconnect; a non-null value is what
     * isXtaximeterServiceConnected() reports.
     */
    private static ITaximeterCommandMaker taximeterAidlService = null;

    public static ITaximeterCommandMaker getTaximeterAidlService()
    {
        return taximeterAidlService;
    }

    public static boolean isXtaximeterServiceConnected()
    {
        return taximeterAidlService != null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        thisPointer = this;

        Log.i(TAG, "========================================================");
        Log.i(TAG, "             STARTING XBT SERVICE");
        Log.i(TAG, "========================================================");

        SHUTDOWN = false;
        broadcastHandler = new BroadcastHandler();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Without an adapter or with Bluetooth off, the method returns after setting STATE_ERROR,
        // so the queue thread is never started and no connection is tried.
        if (bluetoothAdapter == null)
        {
            Log.e(TAG, "Device does not support Bluetooth!");
            setState(STATE_ERROR, getString(R.string.msg_txt_bluetooth_not_supported));
            return;
        }

        if (!bluetoothAdapter.isEnabled())
        {
            Log.e(TAG, "Bluetooth is not switched on!");
            setState(STATE_ERROR, getString(R.string.msg_txt_bluetooth_off));
            return;
        }

        // The local MAC reaches the outside handler only if setHandler() was called before the
        // service was created.
        if (btServiceHandler != null)
            btServiceHandler.obtainMessage(MSG_SET_BT_MAC_ADDRESS, getDeviceBtMacAddress()).sendToTarget();
        setState(STATE_NONE, "");
        // The taximeter state starts as disconnected and changes only in the ServiceConnection
        // callbacks.
        setXtaximeterState(XTAXIMETER_STATE_DISCONNECTED);

        // Parsers and controllers are set up before the queue thread starts and the connection
        // begins, so replies arriving on the new link have a taximeter handler to reach.
        setupParsers();

        queueThread = new QueueWatcherThread();
        queueThread.start();

        connectToServer(getApplicationContext());
    }

    /**
     * Gives TaximeterParser this service's TaximeterHandler, sets the controller modes from the
     * package name and binds the taximeter service only when XBTConfig requires it for this
     * package.
     */
    private void setupParsers()
    {
        TaximeterParser.setHandler(new TaximeterHandler());

        TaximeterController.setMode(getPackageName());
        TaximeterController.init();
        PrinterController.setMode(getPackageName());

        if (XBTConfig.requiresXtaximeter(getPackageName()))
            connectToTaximeterService();
    }

    /**
     * Retry job posted on broadcastHandler after the taximeter service drops.
     */
    private Runnable runnableXtaximeterRestart = new Runnable() {
        @Override
        public void run()
        {
            connectToTaximeterService();
        }
    };

    ServiceConnection taximeterServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Log.i(TAG, "XTAXIMETER Service connected!");

            // Wraps the binder in the AIDL proxy that getTaximeterAidlService() hands out.
            taximeterAidlService = ITaximeterCommandMaker.Stub.asInterface(service);
            if (broadcastHandler != null)
            {
                // The link is back, so a pending retry from an earlier drop is dropped to avoid
                // binding a second time.
                broadcastHandler.removeCallbacks(runnableXtaximeterRestart);
            }
            setXtaximeterState(XTAXIMETER_STATE_CONNECTED);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log.e(TAG, "XTAXIMETER Service disconnected!");

            taximeterAidlService = null;
            setXtaximeterState(XTAXIMETER_STATE_DISCONNECTED);
            if (broadcastHandler != null)
            {
                // Only this callback schedules a retry; if the rebind in
                // connectToTaximeterService() itself fails, no further attempt is queued here.
                broadcastHandler.postDelayed(runnableXtaximeterRestart, 1000);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.e(TAG, "onStartCommand()");
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "Saving paycheck cache to file");
        // Removing the retry and nulling the handler stop any later static event call from posting
        // to a dead service.
        broadcastHandler.removeCallbacks(runnableXtaximeterRestart);
        broadcastHandler = null;

        // TaximeterParser stops sending messages to this service's TaximeterHandler.
        TaximeterParser.setHandler(null);
        TaximeterController.terminate();
        PrinterController.terminate();
        unbindXtaximeterService();
        Log.i(TAG, "XBluetoothService destroyed!");
    }

    public static void setHandler(Handler handler)
    {
        btServiceHandler = handler;
    }

    /**
     * Returns an empty string when there is no adapter.
     */
    public static String getDeviceBtMacAddress()
    {
        if (bluetoothAdapter != null)
        {
            return bluetoothAdapter.getAddress();
        }
        return "";
    }

    /**
     * Expects bluetoothAdapter to have been set by onCreate(). An empty MAC gives the no-MAC
     * error. checkBluetoothAddress accepts only the form XX:XX:XX:XX:XX:XX with upper-case hex, so
     * "aa:bb:cc:dd:ee:ff" gives the invalid-MAC error. A valid address goes to reconnect().
     */
    public static void connectToServer(Context context)
    {
        if (TextUtils.isEmpty(XBTConfig.BT_MAC_ADDRESS))
        {
            setState(STATE_ERROR, context.getString(R.string.msg_txt_no_mac));
            return;
        }

        Log.d(TAG, "Connecting to server...");

        if(!BluetoothAdapter.checkBluetoothAddress(XBTConfig.BT_MAC_ADDRESS))
        {
            setState(STATE_ERROR, context.getString(R.string.msg_txt_invalid_mac));
            return;
        }

        BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice(XBTConfig.BT_MAC_ADDRESS);
        btDevice.getBondState();

        getInstance().reconnect(btDevice);
    }

    /**
     * The queue thread is ended here and is not restarted by a later connectToServer(); only
     * onCreate() creates it.
     */
    public static void disconnectFromServer()
    {
        Log.d(TAG, "Disconnecting from server...");
        if (queueThread != null)
            queueThread.terminate();

        // clearing parsers queues
        TaximeterController.terminate();
        PrinterController.terminate();
        InpassCommandManager.terminateQueue();
        // SHUTDOWN is set before stop(), so a connectionLost() call arriving during or after the
        // stop does not start a new reconnect.
        SHUTDOWN = true;
        getInstance().stop();
    }

    public static void unbindXtaximeter()
    {
        getInstance().unbindXtaximeterService();
    }

    /**
     * unbindService throws when the connection is not bound, as when XBTConfig never required the
     * taximeter service, so the exception is logged and ignored.
     */
    private void unbindXtaximeterService()
    {
        Log.d(TAG, "unbinding xtaximeter service...");
        try {
            getApplicationContext().unbindService(taximeterServiceConnection);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "xtaximeter unbind exception", ex);
        }
    }

    /**
     * Callable from any thread. The outside handler gets the state in arg1 and the error text in
     * obj; BroadcastHandler gets only the state and turns it into an ACTION_STATE_CHANGE
     * broadcast.
     */
    public static synchronized void setState(int newState, String error)
    {
        Log.d(TAG, "BluetoothService:setState " + newState);
        Log.d(TAG, "setState() " + state + " -> " + newState);
        state = newState;
        if (btServiceHandler != null)
            btServiceHandler.obtainMessage(MSG_BT_STATE_CHANGE, state, -1, error).sendToTarget();

        if (broadcastHandler != null)
            broadcastHandler.obtainMessage(MSG_BT_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Callable from any thread; the broadcast is sent later on BroadcastHandler's thread and does
     * nothing after onDestroy().
     */
    public static synchronized void wrongPassword()
    {
        Log.d(TAG, "wrongPassword");

        if (broadcastHandler != null)
            broadcastHandler.obtainMessage(MSG_WRONG_PASSWORD).sendToTarget();
    }

    public static synchronized void wrongXtaximeterHash()
    {
        Log.d(TAG, "wrongXtaximeterHash");

        if (broadcastHandler != null)
            broadcastHandler.obtainMessage(MSG_WRONG_HASH).sendToTarget();
    }

    private void broadcastWrongPassword()
    {
        Log.d(TAG, "broadcast Wrong Password");
        Intent intent = new Intent(ACTION_WRONG_PASSWORD);
        sendBroadcast(intent);
    }

    private void broadcastWrongHash()
    {
        Log.d(TAG, "broadcast Wrong Hash");
        Intent intent = new Intent(ACTION_WRONG_HASH);
        sendBroadcast(intent);
    }

    /**
     * Receivers read the new state as an int under EXTRA_STATE.
     */
    private void broadcastState(int newState)
    {
        Intent intent = new Intent(ACTION_STATE_CHANGE);
        Bundle params = new Bundle();
        params.putInt(EXTRA_STATE, newState);
        intent.putExtras(params);
        sendBroadcast(intent);
    }

    /**
     * The value is stored at once, and the ACTION_XTAXIMETER_STATE broadcast follows on
     * BroadcastHandler's thread.
     */
    public static synchronized void setXtaximeterState(int newState)
    {
        Log.d(TAG, "xtaximeterState()");
        mXtaximeterState = newState;

        if (broadcastHandler != null)
            broadcastHandler.obtainMessage(MSG_XTAXIMETER_STATE, mXtaximeterState, -1).sendToTarget();
    }

    private void broadcastXtaximeterState(int newState)
    {
        Log.d(TAG, "broadcast Xtaximeter state");
        Intent intent = new Intent(ACTION_XTAXIMETER_STATE);
        Bundle params = new Bundle();
        params.putInt(EXTRA_STATE, newState);
        intent.putExtras(params);
        sendBroadcast(intent);
    }

    public static synchronized int getState()
    {
        return state;
    }

    public static synchronized int getXtaximeterState()
    {
        return mXtaximeterState;
    }

    /**
     * Returns as soon as the command is queued; delivery and the wait for its ACK happen on
     * QueueWatcherThread.
     */
    public static void sendCommand(BluetoothCommand cmd)
    {
        Log.i(TAG, "SND: " + cmd.toString());
        getInstance().enqueueCommand(cmd);
    }

    /**
     * queueThread exists only after onCreate() has passed its Bluetooth checks.
     */
    private void enqueueCommand(BluetoothCommand cmd)
    {
        Log.v(TAG, "enqueue command");
        queueThread.put(cmd);
    }

    @Deprecated
    public static void parseReceivedData(String data)
    {
        Log.d("BT_IN", data);
        btServiceHandler.obtainMessage(MSG_DATA_RECEIVED, data).sendToTarget();
    }

    /**
     * Expects at least one data byte. That byte is the answer code; acknak() applies it to
     * whichever command is in flight.
     */
    private static void parseAck(BluetoothCommand msg)
    {
        boolean accepted = msg.data[0] == (byte) 0x30;
        Log.d(TAG, accepted ? "XBT ACK" : "XBT NAK");

        queueThread.acknak(msg.packNum, msg.data[0]);
    }

    /**
     * Bytes that BluetoothCommand.fromBytes cannot decode are dropped. Decoded commands go to the
     * parser for their port, and then every decoded command, ACKs included, goes to the outside
     * handler as a log line.
     */
    public static void parseReceivedData(byte[] data)
    {
        Log.w("BT_IN", "Data received!");
        BluetoothCommand cmd = BluetoothCommand.fromBytes(data);
        if (cmd == null)
        {
            Log.d("BT_IN", "CMD is NULL!!! Some shit is received!");
            return;
        }

        // ACK/NAK frames are frequent, so they are left out of the detailed log.
        if (cmd.port != 99)
            Log.d("BT_IN", cmd.toString());

        switch (cmd.port)
        {
            case 99: // ACK / NAK
                parseAck(cmd);
                break;

            case 2: // POS terminal
                // The parser depends on XBTConfig.POS_TERMINAL. For example, 3 sends the payload
                // to InpasParser, while 0 or 5 only logs an unknown type.
                if (XBTConfig.POS_TERMINAL == 1)
                    PointParser.parse(cmd);
                else if (XBTConfig.POS_TERMINAL == 2)
                    FirstDataParser.parse(cmd.data);
                else if (XBTConfig.POS_TERMINAL == 3)
                    InpasParser.parse(cmd.data);
                else if (XBTConfig.POS_TERMINAL == 4)
                    HaleCardReaderParser.parse(cmd.data);
                else
                    Log.e("BT_IN", "Unknown terminal type " + XBTConfig.POS_TERMINAL);
                break;

            case 1:
                ControllerParser.parse(cmd);
                break;

            case 4:
                TaximeterParser.parse(cmd);
                break;

            case 3:
                CANPrinterParser.parseCommand(cmd);
                break;

            case 6:
                EcrParser.parse(cmd);
                break;

            case 5:
                TestPortParser.parse(cmd);
                break;

            default:
                Log.d("BT_IN", cmd.port + " - Unknown port!");
                break;
        }

        if (btServiceHandler != null)
            btServiceHandler.obtainMessage(MSG_DATA_RECEIVED, cmd.toStringLog()).sendToTarget();
    }

    /**
     * The thread reference is copied under the lock and written outside it, so a blocking socket
     * write does not hold the instance lock that reconnect(), connected() and stop() need. When
     * the state is not CONNECTED or AUTHORIZED, the bytes are dropped; the queue thread then waits
     * out its 15 s limit and sends them again.
     */
    private void write(byte[] out)
    {
        // Create temporary object
        XbtConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if ((state != STATE_CONNECTED)&&(state != STATE_AUTHORIZED)) return;
            r = connectedThread;
        }
        // Perform the write unsynchronized
        r.write(out);
    }

    /**
     * Same pattern as write(), for the LIGHT connection thread.
     */
    private void writeLight(byte[] out)
    {
        // Create temporary object
        XbtLightConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if ((state != STATE_CONNECTED)&&(state != STATE_AUTHORIZED)) return;
            r = lightConnectedThread;
        }
        // Perform the write unsynchronized
        r.write(out);
    }

    /**
     * Older threads are cancelled first so that only one thread ever owns the socket. Discovery is
     * cancelled because an active scan slows Bluetooth connection attempts. The state is set to
     * CONNECTING after the thread has started.
     */
    public synchronized void reconnect(BluetoothDevice device)
    {
        Log.d(TAG, "RECONNECT");

        // Cancel any thread attempting to make a connection
        if (reconnectThread != null)
        {
            reconnectThread.cancel();
            reconnectThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null)
        {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Cancel any thread currently running a LIGHT connection
        if (lightConnectedThread != null)
        {
            lightConnectedThread.cancel();
            lightConnectedThread = null;
        }

        // Cancel any thread doing discovery
        bluetoothAdapter.cancelDiscovery();

        // Start the thread to connect with the given device
        reconnectThread = new XbtReconnectThread(device);
        reconnectThread.setName("RECONNECTING THREAD");
        reconnectThread.start();
        setState(STATE_CONNECTING, "");
    }

    /**
     * Replaces any existing connection threads with a new one for this socket, chosen by BT_TYPE:
     * "FULL" or "LIGHT".
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device)
    {
        Log.d(TAG, "BluetoothService:connected()");

        // Cancel any thread currently running a connection
        if (connectedThread != null)
        {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Cancel any thread currently running a LIGHT connection
        if (lightConnectedThread != null)
        {
            lightConnectedThread.cancel();
            lightConnectedThread = null;
        }

        // Cancel the thread that completed the connection
        if (reconnectThread != null)
        {
            reconnectThread.cancel();
            reconnectThread = null;
        }

        // Start the thread to manage the connection and perform transmissions

        if (XBTConfig.BT_TYPE.equals("FULL")) {
            connectedThread = new XbtConnectedThread(socket);
            connectedThread.setName("CONNECTED THREAD");
            connectedThread.start();
        }

        else if (XBTConfig.BT_TYPE.equals("LIGHT")) {
            lightConnectedThread = new XbtLightConnectedThread(socket);
            lightConnectedThread.setName("LIGHT CONNECTED THREAD");
            lightConnectedThread.start();
        }

        else {
            // With an unknown type, no thread takes the socket and the state stays at CONNECTING.
            Log.e(TAG, "Unknown Bluetooth device type");
            return;
        }

        setState(STATE_CONNECTED, "");

        // Establish parser-specific stuff
        if (XBTConfig.POS_TERMINAL == 3)
        {
            // The Inpas command queue is set up again for each new link; connectionLost() and
            // stop() deal with it when a link ends.
            InpassCommandManager.initializeQueue();
        }
    }

    /**
     * Public entry that hands a freshly opened socket to connected() on the running instance.
     */
    public static void connectionEstablished(BluetoothSocket socket, BluetoothDevice device)
    {
        Log.i(TAG, "Connection established!");
        getInstance().connected(socket, device);
    }

    /**
     * First stops the POS-specific background work that needs the link, then cancels the
     * connection threads, then reports STATE_NONE.
     */
    public synchronized void stop()
    {
        Log.d(TAG, "BluetoothService:stop()");

        // In case of First Data terminal stop the ECR ping
        if (XBTConfig.POS_TERMINAL == 2)
            FirstDataCommandManager.stopEcrPing();

        // Stop pending queue
        if (XBTConfig.POS_TERMINAL == 3)
            InpassCommandManager.terminateQueue();

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Cancel any thread currently running a LIGHT connection
        if (lightConnectedThread != null) {
            lightConnectedThread.cancel();
            lightConnectedThread = null;
        }

        // Cancel any thread attempting to make a connection
        if (reconnectThread != null) {
            reconnectThread.cancel();
            reconnectThread = null;
        }

        // Update state
        setState(STATE_NONE, "");
    }

    /**
     * Resets per-link state and, unless a shutdown was asked for, starts a new reconnect to the
     * configured MAC.
     */
    public static void connectionLost()
    {
        Log.w(TAG, "SHIT!!! BluetoothService connection lost!!!");

        TaximeterController.clear();
        // Queued commands are dropped. The queue thread is not woken, so a wait already in
        // progress runs to its 15 s limit, then finds isAccepted true and moves on to new
        // commands.
        queueThread.clearQueue();

        if (XBTConfig.POS_TERMINAL == 3)
            InpassCommandManager.initializeQueue();

        setState(STATE_NONE, "");

        if (!SHUTDOWN)
        {
            if (btServiceHandler != null)
                btServiceHandler.obtainMessage(MSG_NOTIFICATION, "BT connection was lost!").sendToTarget();
            getInstance().reconnect(bluetoothAdapter.getRemoteDevice(XBTConfig.BT_MAC_ADDRESS));
        }
    }

    /**
     * Returns false when the action does not resolve to exactly one service or when bindService
     * refuses; on success, onServiceConnected() follows later.
     */
    private boolean connectToTaximeterService()
    {
        Log.d(TAG, "connectToTaximeterService()");
        boolean bound;

        Intent updatedIntent;

        updatedIntent = createExplicitIntent(this, new Intent(ACTION_AIDL));
        if (updatedIntent != null)
        {
            Log.d(TAG, "binding service...");
            bound = getApplicationContext().bindService(updatedIntent, taximeterServiceConnection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "binding result = " + bound);
        }
        else
        {
            Log.e(TAG, "updatedIntent = null");
            Log.e(TAG, "NOTIFY null!");
            return false;
        }

        if (!bound) {
            Log.e(TAG, "NOTIFY not bound!");
            return false;
        }

        return true;
    }

    /**
     * Recent Android versions reject implicit intents in bindService, so the single matching
     * service is named explicitly. Zero matches, or two packages that both export the action, log
     * the candidates and return null. The copy keeps the action and any extras of the original
     * intent.
     */
    public Intent createExplicitIntent(Context context, Intent implicitIntent) {

        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        // Make sure only one match was found
        if (resolveInfo.size() != 1) {
            Log.e(TAG, "Service not found or contains more than one element");
            Log.e(TAG, "resolve info size = " + resolveInfo.size());
            if (resolveInfo.size() != 1)
            {
                for (ResolveInfo info : resolveInfo)
                    Log.e(TAG, "resolve info = " + info.serviceInfo.packageName);
            }
            return null;
        }
        // Get component info and create ComponentName
        ResolveInfo serviceInfo = resolveInfo.get(0);
        Log.d(TAG, "serviceInfo = " + serviceInfo.toString());
        Log.d(TAG, "resolve package = " + serviceInfo.resolvePackageName);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        Log.d(TAG, String.format("component: package = %s, class = %s", packageName, className));
        ComponentName component = new ComponentName(packageName, className);

        // Create a new intent. Use the old one for extras and such reuse
        Intent explicitIntent = new Intent(implicitIntent);

        // Set the component to be explicit
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    /**
     * Runs on the main thread, since it is created in onCreate(), and turns TaximeterParser
     * messages into screens or broadcasts.
     */
    public class TaximeterHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 3: // checkout
                    Log.i(TAG, "Launching CHECKOUT");
                    if (XBTConfig.requiresXtaximeter(getPackageName()))
                    {
                        Log.d(TAG, "Launching checkout-receipt");
                        Intent checkoutReceiptIntent = new Intent(XbtService.this, CheckoutReceiptActivity.class);
                        // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK,
                        // because there is no calling task.
                        checkoutReceiptIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(checkoutReceiptIntent);
                    }
                    else
                    {
                        Log.d(TAG, "Launching simple checkout");
                        Intent intent = new Intent(XbtService.this, CheckoutActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    break;

                case 2: // receipt print
                    Log.i(TAG, "Prepare to launch RECEIPT...");
                    if (XBTConfig.requiresXtaximeter(getPackageName()))
                    {
                        Log.d(TAG, String.format("Full receipt update [%s]", getPackageName()));
                        Intent intent = new Intent();
                        // msg.obj must be an Integer holding the receipt id; it is sent under the
                        // key "id".
                        int last_hwid = (int) msg.obj;
                        intent.setAction(ACTION_FULL_RECEIPT_REFRESH); //"lorbetro.xbt.xbtservice.ACTION_FULL_RECEIPT_REFRESH"
                        Bundle params = new Bundle();
                        params.putInt("id", last_hwid);
                        intent.putExtras(params);
                        sendBroadcast(intent);
                    }
                    else
                    {
                        Log.d(TAG, String.format("Launching simple receipt [%s]", getPackageName()));

                        int hwid = (int) msg.obj;
                        Bundle params = new Bundle();
                        params.putInt("id", hwid);

                        Intent receiptIntent = new Intent(XbtService.this, PaycheckActivity.class);
                        receiptIntent.putExtras(params);
                        receiptIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(receiptIntent);
                    }
                    break;

                case MSG_CHECK_RECEIVED:
                    // Not a break-terminated case, but it is the last one, so nothing falls
                    // through.
                    Toast.makeText(getApplicationContext(), "Cannot parse paycheck!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stop-and-wait sender. For example, with A and B queued, A is polled, isAccepted is set to
     * false, A is written, and the thread waits. An ACK (0x30) sets isAccepted to true and the
     * loop takes B. A NAK, or no answer within 15 s, leaves isAccepted false, so the resend branch
     * writes A again.
     */
    private class QueueWatcherThread extends Thread
    {
        private BlockingQueue<BluetoothCommand> msgQueue;
        private boolean isAlive = false;
        /**
         * The command in flight, kept so it can be resent; clearQueue() nulls it.
         */
        private BluetoothCommand cmd = null;
        /**
         * True when no command is waiting for an answer; guarded by the msgQueue lock.
         */
        private boolean isAccepted = true;

        public QueueWatcherThread()
        {
            setName("QUEUE");
            msgQueue = new LinkedBlockingQueue<>();
            isAlive = true;
        }

        public void terminate()
        {
            isAlive = false;
            interrupt();
        }

        /**
         * put() wakes the thread only when nothing is in flight. Otherwise the notify would end
         * the 15 s ACK wait early and, with isAccepted still false, cause a resend.
         */
        public void put(BluetoothCommand msg)
        {
            synchronized (msgQueue) {
                msgQueue.add(msg);
                if (isAccepted)
                    msgQueue.notify();
            }
            Log.v(TAG, "PUT, QUEUE = " + msgQueue.size());
        }

        /**
         * Resets to the idle state, so the next loop neither resends the old command nor waits for
         * its answer.
         */
        public void clearQueue()
        {
            Log.v(TAG, "clear queue");
            synchronized (msgQueue) {
                msgQueue.clear();
                cmd = null;
                isAccepted = true;
            }
        }

        /**
         * packNum is not compared; any answer applies to the command in flight. The notify ends
         * that command's wait.
         */
        public void acknak(byte packNum, byte code)
        {
            synchronized (msgQueue) {
                // 0x30 ('0') is ACK, anything else is NAK
                isAccepted = code == 0x30;
                msgQueue.notify();
            }
        }

        @Override
        public void run()
        {
            while (isAlive)
            {
                try {
                    // Reached after a NAK or a timed-out wait.
                    if (!isAccepted)
                    {
                        Log.e(TAG, "not accepted, send again");

                        // The write is made under the lock acknak() takes, so an answer cannot
                        // come before wait() begins and be missed.
                        synchronized (msgQueue)
                        {
                            // clearQueue() ran after the last send, so there is nothing to resend
                            // and the thread returns to normal sending.
                            if (cmd == null)
                            {
                                isAccepted = true;
                                continue;
                            }
                            if (XBTConfig.BT_TYPE.equals("FULL"))
                                write(cmd.getBytes());

                            else if (XBTConfig.BT_TYPE.equals("LIGHT"))
                                writeLight(cmd.getBytes());

                            else
                                Log.e(TAG, "Unknown BlueBox type!");

                            android.util.Log.v(TAG, "wait on resend (15000)");
                            msgQueue.wait(15000);
                            android.util.Log.v(TAG, "notified on resend");
                        }
                        continue;
                    }

                    Log.v(TAG, "RUN, QUEUE = " + msgQueue.size());

                    // LinkedBlockingQueue.size() is thread-safe, so this check needs no lock; the
                    // empty branch checks the size again under the lock.
                    if (msgQueue.size() > 0)
                    {
                        synchronized (msgQueue)
                        {
                            Log.d(TAG, "take");
                            cmd = msgQueue.poll();
                        }

                        if (cmd != null)
                        {
                            Log.v(TAG, "send");

                            // The write is made under the lock acknak() takes, so an ACK or NAK
                            // cannot come before wait() begins and be missed. cmd is checked again
                            // under the lock in case clearQueue() ran meanwhile.
                            synchronized (msgQueue)
                            {
                                if (cmd == null) continue;
                                // Cleared before the write, so an answer that arrives right after
                                // it sets the real result.
                                isAccepted = false;
                                if (XBTConfig.BT_TYPE.equals("FULL"))
                                    write(cmd.getBytes());
                                else if (XBTConfig.BT_TYPE.equals("LIGHT"))
                                    writeLight(cmd.getBytes());
                                else
                                    Log.e(TAG, "Unknown BlueBox type!");

                                android.util.Log.v(TAG, "wait on send (15000)");
                                // Waits at most 15 s; a timeout is treated like a NAK, because
                                // isAccepted is still false.
                                msgQueue.wait(15000);
                                android.util.Log.v(TAG, "notified after send");
                            }
                        }
                    }
                    else
                    {
                        synchronized (msgQueue)
                        {
                            // Checked again under the lock, so a put() between the size check and
                            // here is not slept through.
                            if (msgQueue.size() == 0)
                            {
                                android.util.Log.v(TAG, "wait");
                                msgQueue.wait();
                                android.util.Log.v(TAG, "notified");
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error", e);
                    break;
                }
            }
        }
    }

}
