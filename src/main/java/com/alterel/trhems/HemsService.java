/*
 * Runs the TRHEMS server for as long as the service task lives and shows a toast when a Bluetooth
 * terminal connects or disconnects. onHandleIntent builds a Hems, starts it, subscribes to it, and
 * polls mShutDown every 500 ms until stop sets it, then stops Hems. Connect and disconnect
 * callbacks are re-sent as package-only broadcasts; the receiver registered in onCreate runs on
 * the main thread and shows the toasts there, whatever thread raised the event.
 */
package com.alterel.trhems;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.alterel.common.util.MessengerService;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Служба, запускающая сервер TRHEMS и сообщающая о подключении и отключении устройств Bluetooth.
 */
public class HemsService extends MessengerService implements Hems.ITerminalStateListener {

    private static final String LOG_TAG = "HemsService";
    private static final String SOCKET_WAS_CONNECTED = "com.alterel.trhems.HemsService.SOCKET_WAS_CONNECTED";
    private static final String EXTRA_DEVICE = "com.alterel.trhems.HemsService.EXTRA_DEVICE";
    private static final String DEVICE_DISCONNECTED = "com.alterel.trhems.HemsService.DEVICE_DISCONNECTED";
    private Hems mHems;
    private BroadcastReceiver mInnerReceiver;

    /**
     * One id per service class, taken from the shared notificationIds counter when the class
     * loads.
     */
    private static final int NOTIFICATION_SERVICE_ID = notificationIds.incrementAndGet();

    /**
     * Set by stop and polled by the wait loop in onHandleIntent; atomic because the two run on
     * different calls into the service.
     */
    private AtomicBoolean mShutDown = new AtomicBoolean( false );

    public HemsService() {
        super(LOG_TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both actions carry the device under EXTRA_DEVICE; a broadcast without it is dropped.
        mInnerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if( SOCKET_WAS_CONNECTED.equals(action) ) {
                    BluetoothDevice device = intent.getParcelableExtra(EXTRA_DEVICE);
                    if( device == null ) {
                        return;
                    }
                    String txt = device.getName() +
                            " " + getApplicationContext().getString(R.string.com_alterel_trhems_bt_connected);
                    Log.d(LOG_TAG, txt);
                    Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT).show();
                } else if( DEVICE_DISCONNECTED.equals(action) ) {
                    BluetoothDevice device = intent.getParcelableExtra(EXTRA_DEVICE);
                    if( device == null ) {
                        return;
                    }
                    String txt = device.getName() +
                            " " + getApplicationContext().getString(R.string.com_alterel_trhems_bt_disconnected);
                    Log.d(LOG_TAG, txt);
                    Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT).show();
                }
            }
        };

        IntentFilter filter = new IntentFilter( SOCKET_WAS_CONNECTED );
        filter.addAction(DEVICE_DISCONNECTED);
        getApplicationContext().registerReceiver( mInnerReceiver, filter );
    }

    @Override
    public void onConnect(BluetoothDevice device) {

        Intent intent = new Intent(SOCKET_WAS_CONNECTED);
        // Restricting the broadcast to this package keeps it inside the app.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_DEVICE, device);
        getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void onDisconnect(BluetoothDevice device) {
        Intent intent = new Intent(DEVICE_DISCONNECTED);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_DEVICE, device);
        getApplicationContext().sendBroadcast(intent);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        // Get init arguments
        String configDirectory = intent.getStringExtra("configDirectory");

        Log.i(LOG_TAG, "onHandleIntent");
        // Cleared on each start so a new intent after an earlier stop runs again.
        mShutDown.set(false);
        boolean started = false;
        try {
            // With useProperties false, start does not rewrite trhems.ini, so the default
            // properties are never saved from here.
            mHems = new Hems(configDirectory, getApplicationContext(), false);
            if( mHems.start() ) {
                // Subscribed only after a successful start, so a device that connects before this
                // line is not toasted.
                mHems.addListener(this);
                setStatus(Status.STARTED);
                started = true;
                Log.d(LOG_TAG, "TRHEMS server started...");
                // Бесконечное ожидание сообщения о завершении работы службы.
                while (!mShutDown.get()) {
                    Thread.sleep(500);
                }
            } else {
                Log.e(LOG_TAG, "TRHEMS server NOT started...");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, String.valueOf(e.getMessage()));
        }
        finally {
            // Hems.stop is called only when start succeeded; otherwise the error branch is logged.
            if(started && mHems.stop() ) {
                Log.d(LOG_TAG, "TRHEMS server stopped.");
            } else {
                Log.e(LOG_TAG, "Error during TRHEMS stopping.");
            }
        }
        setStatus(Status.STOPPED);
        Log.i(LOG_TAG, "onHandleIntent finished");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate on the same application context.
        getApplicationContext().unregisterReceiver( mInnerReceiver );
    }

    @Override
    protected void stop() {
        super.stop();
        Log.d(LOG_TAG, "Stop TRHEMS task.");
        if( mHems != null ) {
            mHems.removeListener(this);
        }
        mShutDown.set(true);
    }

    @Override
    protected int getServiceLabelId() {
        return R.string.com_alterel_trhems_trhems_label;
    }

    @Override
    protected int getServiceNotificationId() {
        return NOTIFICATION_SERVICE_ID;
    }

    @Override
    protected String getServiceName() {
        return getString(R.string.com_alterel_trhems_trhems_name);
    }

    @Override
    protected int getSmallIcon() {
        return R.drawable.ic_launcher;
    }

    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }
}
