/*
 * Keeps a UDP link to the server running and tracks whether the server is answering. The manager
 * thread creates the socket and polls it for packets. A sync thread, started by
 * startSynchronizator, sends a tracking report or a simple sync packet every ten seconds, and an
 * optional ping thread only logs whether a second host is reachable. inOutBallance is shared
 * across these threads: each successful sendData lowers it, each received packet resets it, and
 * below DEAD_PACKETS_COUNT the link is reported down and the socket rebuilt.
 */
package belmeria.network;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import lorbetro.dev.softtaximeter.SoftTaximeter;
import lorbetro.tariffswitcher.TariffSwitcher;

import belmeria.navigation.NavigationService;
import belmeria.preferences.CompanyInfo;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.rideshare.RideSharingManager;
import belmeria.utils.InternalTrackingParams;
import belmeria.utils.SimpleOrder;
import belmeria.utils.XLogger;

public class ConnectionManager extends Thread {
    // region : Const Definition
    private static final String TAG = "CONNECTION_MANAGER";

    private static final int SYNCHRONIZATION_INTERVAL = 10000;
    private static final int SOCKET_SLEEP_INTERVAL = 100;
    /**
     * The check is a strict less-than, so the balance must reach -4: four successful sends with no
     * reply in between.
     */
    private static final int DEAD_PACKETS_COUNT = -3;


    // endregion

    // region : Private Declarations

    private int inOutBallance = 0;
    /**
     * True while the server is answering; listeners are told only when this value flips.
     */
    private boolean avlStatus = false;
    /**
     * Set while patchSocket rebuilds the socket. Polling and sending skip their work while it is
     * true.
     */
    private boolean patchingSocket = false;
    private boolean pingAlive = false;
    /**
     * Guards the check-and-set of patchingSocket so only one thread rebuilds the socket at a time.
     */
    private final Object patchLock = new Object();


    // endregion

    // region : Listener Declaration
    public static ConnectionManagerListener CONNECTION_MANAGER_LISTENER;

    // endregion

    // region : Internal Thread - PingThread
    private class PingThread extends Thread {
        private final int TIMEOUT = 500;
        /**
         * 80 percent of TIMEOUT, which is 400 ms.
         */
        private final int REACH_TIMEOUT = (int) (TIMEOUT * 0.8);

        private boolean isPingOn = false;
        private InetAddress ip;
        private boolean isAlive = false;
        private String strIp;

        public PingThread(String ip) {
            setName("PING");
            isAlive = true;
            isPingOn = true;
            strIp = ip;
        }

        public void pause() {
            isPingOn = false;
        }

        public void unpause() {
            isPingOn = true;
        }

        public void stopPing() {
            isPingOn = false;
            isAlive = false;
        }

        /**
         * Resolves the host once and gives up if that fails. After that, every 500 ms it checks
         * reachability and only logs failures, never touching the link state.
         */
        @Override
        public void run() {
            try {
                ip = InetAddress.getByName(strIp);
            } catch (UnknownHostException e1) {
                XLogger.getInstance().e(TAG, "Cannot get address by name", e1, true);
                return;
            }

            Log.i("PING", "Starting ping thread");
            while (isAlive) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {
                    if (!ip.isReachable(REACH_TIMEOUT)) {
                        String errmsg = String.format("PING FAILED addr=%s, host=%s", ip.getHostAddress(), strIp);
                        XLogger.getInstance().e("PING", errmsg, true);
                    }
                } catch (IOException e) {
                    XLogger.getInstance().e(TAG, "Cannot ping", e, true);
                }
            }
        }
    }

    // endregion

    // region : SyncThread Declaration
    private Thread pingerThread = new Thread("SYNC THREAD") {
        // Each cycle sends tracking through AVLCommandProcessor when a new location is available,
        // otherwise a simple sync packet. It then passes a null fix to the enabled taximeters,
        // requests a fare update for shared orders, and checks the send balance.
        @Override
        public void run() {
            while (pingAlive) {
                XConfiguration config = XConfiguration.getInstance();

                if (NavigationService.isLocationUpdateAvailable()) {
                    InternalTrackingParams ipar = new InternalTrackingParams();
                    ipar.commandId = 9;
                    AVLCommandProcessor.processCommand(ipar);
                    if (CONNECTION_MANAGER_LISTENER != null) {
                        CONNECTION_MANAGER_LISTENER.saveSequence();
                    }
                } else {
                    // This path goes through sendData, which lowers inOutBallance on each
                    // successful send.
                    byte data[] = XCommand.makeSimpleSync(config.getState().getCurrentState(), config.getState().getIteration());

                    sendData(data);
                }

                if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
                    SoftTaximeter.putGpsFix(null);
                }

                if (CompanyInfo.getCompany().hasPermissionTariffSwitcher()) {
                    TariffSwitcher.putGpsFix(null);
                }

                SimpleOrder order = (((StateTaxi) XConfiguration.getInstance().getState()).sOrder);
                if ((order != null) && (order.sharedOrderId != 0)) {
                    RideSharingManager.requestFareUpdate();
                }

                // Checked once per cycle. patchSocket runs on this thread and blocks the next
                // cycle for at least five seconds.
                if (inOutBallance < DEAD_PACKETS_COUNT) {
                    if (avlStatus) {
                        avlStatus = false;
                        if (CONNECTION_MANAGER_LISTENER != null) {
                            CONNECTION_MANAGER_LISTENER.updateAVLstatus(avlStatus);
                        }
                    }

                    patchSocket();
                }

                try {
                    Thread.sleep(SYNCHRONIZATION_INTERVAL);
                } catch (InterruptedException e) {
                    XLogger.getInstance().e(TAG, "Pinger thread sleep error: " + e.getMessage() + " " + e.getStackTrace().toString(), true);
                }
            }
        }
    };


    // endregion

    // region : ConnectionManager Stuff
    public void addConnectionManagerListener(ConnectionManagerListener l) {
        // The listener is a static field, so all instances share it and a new listener replaces
        // the old one.
        CONNECTION_MANAGER_LISTENER = l;
    }

    public void removeConnectionManagerListener() {
        CONNECTION_MANAGER_LISTENER = null;
    }


    private boolean aliveFlag = false;
    private SocketUDP socket = null;
    private String ipAddress = null;
    private String port = null;
    private PingThread pingThread;

    // endregion

    // region : Construction and socket handling

    public ConnectionManager(String ip, String port) {
        XLogger.getInstance().d(TAG, "Creating ConnectionManager", true);

        this.ipAddress = ip;
        this.port = port;

        setName(TAG);

        // The ping thread starts here, before startConnection, whenever a ping address is
        // configured.
        if (!CompanyInfo.getCompany().getPingIp().equals("")) {
            pingThread = new PingThread(CompanyInfo.getCompany().getPingIp());
            pingThread.start();
        }
    }

    /**
     * Wraps to -5 instead of overflowing past Integer.MIN_VALUE. -5 is still below
     * DEAD_PACKETS_COUNT, so the link stays counted as dead.
     */
    private void decInOutBalance() {
        if (inOutBallance == Integer.MIN_VALUE) {
            inOutBallance = -5;
        } else {
            inOutBallance--;
        }
    }

    /**
     * Creates a new socket on every call and attaches the listener that drives the link status.
     */
    private void initSocket() {
        XLogger.getInstance().w("SOCKET", "initSocket()");
        socket = new SocketUDP(ipAddress, port);
        //------- set listeners ---------------
        SocketListener listener = new SocketListener() {
            @Override
            public void dataReceived(Object bs) {
                // Any packet shows the server is answering, so the count of unanswered sends
                // starts over.
                inOutBallance = 0;

                if (avlStatus == false) {
                    avlStatus = true;
                    if (CONNECTION_MANAGER_LISTENER != null) {
                        CONNECTION_MANAGER_LISTENER.updateAVLstatus(avlStatus);
                    }
                }

                // Parse command
                String message = CommandManager.parse((byte[]) bs);

                // +++++++++++++++++++++ Inform about data receiving ++++++++++++++++++++++
                if (CONNECTION_MANAGER_LISTENER != null) {
                    // The listener gets the string from CommandManager.parse, which is empty for
                    // non-taxi companies.
                    CONNECTION_MANAGER_LISTENER.dataReceived(message);
                }
            }

            // A crash only reports the link down. The socket is rebuilt later, by the sync thread
            // or by a failed send.
            @Override
            public void socketCrashed() {
                XLogger.getInstance().e(TAG, "socket crashed event");

                if (avlStatus == true) {
                    avlStatus = false;

                    if (CONNECTION_MANAGER_LISTENER != null) {
                        CONNECTION_MANAGER_LISTENER.updateAVLstatus(avlStatus);
                    }
                }
            }
        };
        socket.addSocketListener(listener);
    }

    /**
     * Returns early when there is no socket, so a second call does nothing.
     */
    private void destroySocket() {
        XLogger.getInstance().w("SOCKET", "destroySocket()");
        if (socket == null) {
            XLogger.getInstance().w("SOCKET", "socket is null, exit");
            return;
        }
        socket.removeSocketListener();
        socket.close();
        socket = null;
        XLogger.getInstance().w("SOCKET", "socket destroyed!");
    }

    /**
     * Resets the balance first so the sync thread does not start another patch right away. While
     * one patch runs, later callers return at once. The socket is closed, five seconds pass, then
     * a new socket is made, and the calling thread is blocked the whole time.
     */
    private void patchSocket() {
        inOutBallance = 0;
        synchronized (patchLock) {
            if (patchingSocket) {
                return;
            }
            patchingSocket = true;
        }
        XLogger.getInstance().w(
                "SOCKET", "PATCH: Trying to fix socket! " + Thread.currentThread().getName(), true
        );
        XLogger.getInstance().w("SOCKET", "PATCH: Destroying socket...", true);
        destroySocket();
        XLogger.getInstance().w("SOCKET", "PATCH: socket destroyed, waiting...", true);
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            XLogger.getInstance().e("SOCKET", "error sleeping thread during patch", e, true);
        }
        XLogger.getInstance().w("SOCKET", "PATCH: Initializing socket...", true);
        initSocket();
        synchronized (patchLock) {
            patchingSocket = false;
        }
    }

    // endregion

    // region : Life Cycle
    public int startSynchronizator() {
        XLogger.getInstance().d(TAG, "Starting Synchronizator", true);
        pingAlive = true;
        // A Java thread can be started only once, so a second call throws
        // IllegalThreadStateException.
        pingerThread.start();
        return 0;
    }

    public void startConnection() {
        XLogger.getInstance().d(TAG, "Starting ConnectionManager", true);
        aliveFlag = true;
        start();
    }

    /**
     * Stops the ping thread and ends the sync loop. It then clears aliveFlag and destroys the
     * socket on a helper thread, and interrupts this thread to cut short its sleep.
     */
    public void stopConnection() {
        XLogger.getInstance().d(TAG, "Stopping ConnectionManager", true);

        if (pingThread != null) {
            pingThread.stopPing();
            pingThread.interrupt();
            pingThread = null;
        }

        pingAlive = false;
        if (pingerThread != null) {
            pingerThread.interrupt();
        }

        Runnable r = new Runnable() {
            public void run() {
                aliveFlag = false;
                destroySocket();
            }
        };
        Thread t = new Thread(r, "STOPPER HELPER");
        t.start();

        interrupt();
    }

    /**
     * Creates the socket, then polls it for packets every 100 ms while aliveFlag holds. The poll
     * is skipped during a patch or when there is no socket.
     */
    @Override
    public void run() {
        initSocket();
        while (aliveFlag) {
            if (socket != null && patchingSocket == false) {
                if (aliveFlag) {
                    socket.waitForPackets();
                }
            }
            try {
                Thread.sleep(SOCKET_SLEEP_INTERVAL);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // endregion


    public void sendData(final byte[] data) {
        // Each send runs on its own new thread, so the caller never waits on socket I/O.
        Runnable r = new Runnable() {
            public void run() {
                sendDataFromNonMainThread(data);
            }
        };
        Thread t = new Thread(r, "SENDER HELPER");
        t.start();
    }

    /**
     * During a patch the data is dropped, not queued. A missing socket or a failed send starts a
     * patch and also drops the data; only a successful send lowers the balance.
     */
    private void sendDataFromNonMainThread(byte[] data) {

        if (patchingSocket == true) {
            XLogger.getInstance().e(TAG, "data not sent during socket patch");
            return;
        }

        if (socket == null) {
            XLogger.getInstance().e(TAG, "data not sent, socket = null");
            patchSocket();
            return;
        }

        if (socket.sendData(data) == true) {
            decInOutBalance();

            if (CONNECTION_MANAGER_LISTENER != null) {
                CONNECTION_MANAGER_LISTENER.registerDataSent();
            }
        } else {
            patchSocket();
        }
    }
}
