package com.alterel.common.util;

import android.app.IntentService;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.alterel.common.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An Android Service implemented using a {@link Messenger} which can communicate with clients.
 */
public abstract class MessengerService extends IntentService {
    /**
     * Command to the service to stop.
     */
    public static final int MSG_STOP_SERVICE = 5;
    /**
     * Command to the service to register a client, receiving callbacks
     * from the service.  The Message's replyTo field must be a Messenger of
     * the client where callbacks should be sent.
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    /**
     * Command to the service to unregister a client, or stop receiving callbacks
     * from the service.  The Message's replyTo field must be a Messenger of
     * the client as previously given with MSG_REGISTER_CLIENT.
     */
    public static final int MSG_UNREGISTER_CLIENT = 2;
    /**
     * Command sent to a new client to notify that the connection is established
     */
    public static final int MSG_CONNECT_ESTABLISHED = 3;
    /**
     * Command to indicate the status has changed
     */
    public static final int MSG_STATUS_CHANGED = 4;

    /**
     * Shared across all instances, so ids handed out from it never repeat within the process.
     */
    protected final static AtomicInteger notificationIds = new AtomicInteger(0);

    /**
     * Only touched from IncomingHandler and from sendToClients. The handler runs on the thread
     * that created the service, while setStatus may be called from the worker thread, so every
     * access locks on the list itself.
     */
    ArrayList<Messenger> mClients = new ArrayList<>(); // Keeps track of all current registered clients.
    protected final Messenger messenger = new Messenger(new IncomingHandler()); // Target we publish for clients to send messages to IncomingHandler.
    private Status status = Status.STOPPED;

    /**
     * @see IntentService#IntentService(String)
     */
    public MessengerService(String name) {
        super(name);
    }

    public synchronized void setStatus(Status status) {
        this.status = status;
        // Runs under the instance lock, so a status change and its broadcast to clients are not
        // interleaved with another setStatus.
        sendToClients(Message.obtain(null, MSG_STATUS_CHANGED, status.getCode(), 0));
    }

    public synchronized Status getStatus() {
        return status;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each queued intent only reports STARTING here. Subclasses are expected to move the
        // status on, such as to STARTED.
        setStatus(Status.STARTING);
    }

    /**
     * Stop the service IntentService-style
     */
    protected void stop() {
        setStatus(Status.STOPPING);
    }

    /**
     * Send a message to all the clients.
     */
    public void sendToClients(Message message) {
        // A fresh Message is obtained per client because a Message cannot be sent twice. Only
        // what, arg1 and arg2 are carried over, so obj, data and replyTo are dropped.
        synchronized (mClients) {
            for (int i = mClients.size() - 1; i >= 0; i--) {
                try {
                    mClients.get(i).send(Message.obtain(null, message.what, message.arg1, message.arg2));
                } catch (RemoteException e) {
                    // The client is dead. Remove it from the list; we are going through the list from back to front so this is safe to do inside the loop.
                    mClients.remove(i);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(getLogTag(), "onCreate();");
        // Enters the foreground as soon as the service is created, before any intent is handled.
        showNotification(getString(getServiceLabelId()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * When the service is created, show a notification
     *
     * @param text The text for the notification to show
     */
    protected void showNotification(String text) {
        Notification notification = new Notification.Builder(this).setContentTitle(getServiceName()).setContentText(text).setSmallIcon(getSmallIcon()).setAutoCancel(true).build();
        startForeground(getServiceNotificationId(), notification);
    }

    /**
     * The states a {@link MessengerService} can be in, with their codes and display texts.
     */
    public enum Status {
        STOPPED(0, R.string.com_alterel_common_service_stopped),
        STARTED(1, R.string.com_alterel_common_service_started),
        STARTING(2, R.string.com_alterel_common_service_starting),
        STOPPING(3, R.string.com_alterel_common_service_stopping);

        private final int code;
        private final int textId;

        /**
         * Filled once in the static block from the declared codes, so each code must be unique or
         * later constants overwrite earlier ones.
         */
        private static Map<Integer, Status> map = new HashMap<>();

        static {
            for (Status status : Status.values()) {
                map.put(status.getCode(), status);
            }
        }

        /**
         * Returns null for a code that matches no constant, and callers check for that.
         */
        public static Status valueOf(int code) {
            return map.get(code);
        }

        Status(int code, int textId) {
            this.code = code;
            this.textId = textId;
        }

        public int getCode() {
            return code;
        }

        public int getTextId() {
            return textId;
        }
    }

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // Add it to the list of clients so we can send callback messages to it.
                    synchronized (mClients) {
                        mClients.add(msg.replyTo);
                    }
                    try {
                        // Replies with the current status code in arg1, so a new client learns the
                        // state without waiting for a change.
                        msg.replyTo.send(Message.obtain(null, MSG_CONNECT_ESTABLISHED, status.getCode(), 0));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_UNREGISTER_CLIENT:
                    // Removes only the first matching entry.
                    synchronized (mClients) {
                        mClients.remove(msg.replyTo);
                    }
                    break;
                case MSG_STOP_SERVICE:
                    stop();
                    break;
                default:
                    // Pass the message on.
                    sendToClients(Message.obtain(null, msg.what, msg.arg1, msg.arg2));
                    break;
            }
        }
    }

    public static class Connection implements ServiceConnection {
        private Messenger serviceMessenger;
        private Messenger clientMessenger;

        public Connection(Messenger clientMessenger) {
            this.clientMessenger = clientMessenger;
        }

        /**
         * Sends a message to the service.
         */
        public void sendMessage(int messageType) {
            // replyTo is always set because the service identifies the client by it when
            // unregistering.
            Message msg = Message.obtain(null, messageType);
            msg.replyTo = clientMessenger;
            try {
                // Messages sent before onServiceConnected, or after a disconnect, are silently
                // dropped.
                if (serviceMessenger != null) {
                    serviceMessenger.send(msg);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * Unregisters this client from the service
         */
        public void sendUnregisterMessage() {
            sendMessage(MSG_UNREGISTER_CLIENT);
        }

        /**
         * ServiceConnection implementation
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceMessenger = new Messenger(service);
            try {
                Message msg = Message.obtain(null, MSG_REGISTER_CLIENT);
                msg.replyTo = clientMessenger;
                // Registration happens right after binding, so the client gets
                // MSG_CONNECT_ESTABLISHED with the current status.
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }

        /**
         * ServiceConnection implementation
         */
        @Override
        public void onServiceDisconnected(ComponentName className) { // This is called when the connection with the service has been unexpectedly disconnected - process crashed.
            serviceMessenger = null;
        }
    }

    protected abstract String getLogTag();

    protected abstract String getServiceName();

    protected abstract int getServiceLabelId();

    protected abstract int getServiceNotificationId();

    protected abstract int getSmallIcon();
}
