/*
 * Holds the TRHEMS settings in a Properties table, can write them to trhems.ini, and then starts
 * the native server with a fresh HemsBluetoothAdapter as its Bluetooth channel. If
 * Native.HemsStart succeeds, it registers a receiver for ACL, bond and adapter-state broadcasts.
 * Connections are reported by the adapter through onConnect, which remembers the device and
 * forwards it to every ITerminalStateListener. A disconnect of that same device arrives as an ACL
 * broadcast; listeners are told, and the channel is reset through restartBluetooth. Call start
 * before stop: stop unregisters the receiver only when start succeeded.
 */
package com.alterel.trhems;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.alterel.common.settings.DebugEnum;
import com.alterel.common.settings.storage.IniFileStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Hems implements HemsBluetoothAdapter.ITerminalConnectListener {

    private static final String LOG_TAG = "Hems";

    private BroadcastReceiver mBTReceiver;
    /**
     * Becomes true only after Native.HemsStart returned a positive value and the receiver was
     * registered. It makes a repeated start a no-op, and it decides whether stop unregisters the
     * receiver and calls Native.HemsStop.
     */
    private boolean mStarted;
    private final String mDirectory;
    private final Context mContext;
    /**
     * Определяет, будут ли настройки записаны в файл при запуске.
     */
    private boolean mUseProperties;

    public interface ITerminalStateListener {
        void onConnect(BluetoothDevice device);
        void onDisconnect(BluetoothDevice device);
    }

    /**
     * Plain list with no locking, iterated on every connect and disconnect, so a listener must not
     * add or remove listeners from inside its callback or the loop throws
     * ConcurrentModificationException.
     */
    private List<ITerminalStateListener> mListeners = new ArrayList<ITerminalStateListener>();
    private HemsBluetoothAdapter mBluetoothAdapter;


    /**
     * Keys into properties, read only by start and only when mUseProperties is true.
     */
    public static final String PROPERTY_SERVER_IP = "settings.serverIp";
    public static final String PROPERTY_SERVER_PORT = "settings.serverPort";
    public static final String PROPERTY_SERVER_TIMEOUT = "settings.serverTimeout";
    public static final String PROPERTY_PORT_NUMBER = "settings.portNumber";
    public static final String PROPERTY_PORT_SPEED = "settings.portSpeed";
    public static final String PROPERTY_PORT_SETTINGS = "settings.portSettings";
    public static final String PROPERTY_PORT_ICT = "settings.portIct";
    public static final String PROPERTY_DEFAULT_HOST_IP = "settings.defaultHostIp";
    public static final String PROPERTY_DEFAULT_HOST_PORT = "settings.defaultHostPort";
    public static final String PROPERTY_DEFAULT_HOST_TIMEOUT = "settings.defaultHostTimeout";
    public static final String PROPERTY_LOG_LEVEL = "settings.logLevel";

    public static final String TRHEMS_CONFIG_FILENAME = "trhems.ini";
    /**
     * Set by onConnect and cleared after the matching ACL disconnect; disconnects of any other
     * device are only logged.
     */
    private BluetoothDevice mLastConnectedDevice;

    /**
     * Перечень настраиваемых параметров
     */
    public Properties properties = new Properties();

    public void addListener(ITerminalStateListener listener) {
        mListeners.add(listener);
    }
    public void removeListener(ITerminalStateListener listener) {
        mListeners.remove(listener);
    }

    public Hems(String directory, Context context) {
        this(directory, context, true);
    }

    /**
     * Defaults are seeded here, so a caller can override entries in properties between
     * construction and start. The receiver is only built here; start registers it.
     */
    public Hems(String directory, Context context, boolean useProperties) {
        mUseProperties = useProperties;
        properties.setProperty(PROPERTY_SERVER_IP, "127.0.0.1");
        properties.setProperty(PROPERTY_SERVER_PORT, "28500");
        properties.setProperty(PROPERTY_SERVER_TIMEOUT, "0");
        properties.setProperty(PROPERTY_PORT_NUMBER, "/bluetooth");
        properties.setProperty(PROPERTY_PORT_SPEED, "115200");
        properties.setProperty(PROPERTY_PORT_SETTINGS, "8n1");
        properties.setProperty(PROPERTY_PORT_ICT, "250");
        properties.setProperty(PROPERTY_DEFAULT_HOST_IP, "127.0.0.1");
        properties.setProperty(PROPERTY_DEFAULT_HOST_PORT, "800");
        properties.setProperty(PROPERTY_DEFAULT_HOST_TIMEOUT, "30");
        properties.setProperty(PROPERTY_LOG_LEVEL, "4");

        mDirectory = directory;
        mContext = context;

        mBTReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.d(LOG_TAG, "Device " + device.getName() + " has disconnected by ACL" );
                    if( mLastConnectedDevice != null) {
                        Log.d(LOG_TAG, "LastConnected " + mLastConnectedDevice.getName() + " equals current " + device.getName() + ": " +
                                (mLastConnectedDevice != null && device.equals(mLastConnectedDevice)));
                        // Only the device last reported by the adapter counts; listeners hear of
                        // it before the channel reset, and the field is cleared afterwards so a
                        // second broadcast for it is ignored.
                        if( device.equals(mLastConnectedDevice) ) {
                            for (ITerminalStateListener l : mListeners) {
                                l.onDisconnect(mLastConnectedDevice);
                            }
                            restartBluetooth();
                            mLastConnectedDevice = null;
                        }
                    }

                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.d(LOG_TAG, "Device " + device.getName() + " has connected by ACL" );
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    // If the extra is missing, the state reads as BOND_NONE; the event is only
                    // logged.
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.d(LOG_TAG, "Device " + device.getName() + " has bond " + state );
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // A missing extra reads as STATE_OFF. Transitional states such as turning on
                    // or off match neither branch and are ignored.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    if( state == BluetoothAdapter.STATE_ON ) {
                        restartBluetooth();
                    } else if( state == BluetoothAdapter.STATE_OFF ) {
                        // With the adapter off, the sockets are dropped and the "/bluetooth"
                        // signal is set false without raising it again, unlike restartBluetooth.
                        if( mBluetoothAdapter != null) mBluetoothAdapter.Close();
                        Native.HemsSignal("/bluetooth", false);
                    }


                }
            }
        };
    }


    /**
     * Returns true at once if already started. Otherwise it optionally saves settings, then
     * creates and hands over the adapter; mStarted reports the outcome.
     */
    public boolean start() {
        if( mStarted ) return true;
        if( mUseProperties ) {
            // The path is built by plain concatenation, so mDirectory must end with a separator;
            // for example "…/hems/config/" gives "…/hems/config/trhems.ini".
            IniFileStorage storage = new IniFileStorage(mDirectory + TRHEMS_CONFIG_FILENAME);
            HemsSettings.ParameterTemplate param;
            param = HemsSettings.createServerParameter(properties.getProperty(PROPERTY_SERVER_IP),
                    Integer.valueOf(properties.getProperty(PROPERTY_SERVER_PORT)),
                    Integer.valueOf(properties.getProperty(PROPERTY_SERVER_TIMEOUT)));
            storage.addParameter(param.parameter, param.saveName);
            param = HemsSettings.createDefHostParameter(properties.getProperty(PROPERTY_DEFAULT_HOST_IP),
                    Integer.valueOf(properties.getProperty(PROPERTY_DEFAULT_HOST_PORT)),
                    Integer.valueOf(properties.getProperty(PROPERTY_DEFAULT_HOST_TIMEOUT)));
            storage.addParameter(param.parameter, param.saveName);
            param = HemsSettings.createDesktopParameter();
            storage.addParameter(param.parameter, param.saveName);
            param = HemsSettings.createComParameter();
            storage.addParameter(param.parameter, param.saveName);
            param = HemsSettings.createDebugParameter(DebugEnum.getByValue(properties.getProperty(PROPERTY_LOG_LEVEL)));
            storage.addParameter(param.parameter, param.saveName);
            // Writes all five parameters registered above to the file in a single save.
            storage.saveAll();
        }
        // A new adapter is made on each start; registering this object is what routes its accepted
        // connections into onConnect.
        mBluetoothAdapter = new HemsBluetoothAdapter();
        mBluetoothAdapter.addListener(this);
        if (Native.HemsStart(mDirectory, mBluetoothAdapter) > 0) {
            mStarted = true;

            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            mContext.registerReceiver(mBTReceiver, filter);

        } else {
            // On failure the adapter is terminated and dropped, no receiver is registered, and
            // start returns false.
            stopBluetooth();
        }
        return mStarted;
    }

    private void restartBluetooth() {
        // Closing the sockets first makes any blocked accept in Open fail; the signal then goes
        // false and true in that order.
        if( mBluetoothAdapter != null) mBluetoothAdapter.Close();
        Native.HemsSignal("/bluetooth", false);
        Native.HemsSignal("/bluetooth", true);
    }

    private void stopBluetooth() {
        // Terminate sets the adapter's terminated flag, so any later Open call sleeps instead of
        // listening; removing this listener first keeps late connects from reaching onConnect.
        if( mBluetoothAdapter != null) {
            mBluetoothAdapter.removeListener(this);
            mBluetoothAdapter.Terminate();
            mBluetoothAdapter = null;
        }
    }

    public boolean stop() {
        // The adapter is always torn down. The result is true only when the server was running and
        // Native.HemsStop returned a positive value, so a second stop returns false.
        stopBluetooth();
        if( mStarted ) {
            mContext.unregisterReceiver( mBTReceiver );
            boolean stopped = Native.HemsStop() > 0;
            mStarted = false;
            return stopped;
        }
        return false;
    }

    @Override
    public void onConnect(BluetoothDevice device) {
        mLastConnectedDevice = device;
        for (ITerminalStateListener l : mListeners) {
            l.onConnect(device);
        }
    }
}
