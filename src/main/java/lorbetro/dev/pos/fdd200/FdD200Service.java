/*
 * Runs an Android service that starts a Hems instance and an ECR3Connection linked to it, both
 * using the temphems folder on external storage, and then carries out card operations over that
 * connection. Callers use the static make* methods. Each spawns a fresh named thread that calls a
 * private worker on the shared instance. The worker builds an ECR3Transaction or ECR3Command, runs
 * one library call, logs the outcome and receipts, and hands the object to the registered
 * ID200Transaction listener. The connection and listener are static shared state, so onCreate must
 * have run before any operation or status query.
 */
package lorbetro.dev.pos.fdd200;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import com.alterel.trhems.Hems;

import java.io.File;
import java.io.PrintStream;

import lv.welronor.ecremv.lib.android.ECR3Command;
import lv.welronor.ecremv.lib.android.ECR3Connection;
import lv.welronor.ecremv.lib.android.ECR3Transaction;

import lorbetro.config.XBTConfig;
import lorbetro.dev.pos.fdd200.interfaces.ID200Transaction;
import lorbetro.log.Log;
import lorbetro.utils.Utils;

public class FdD200Service extends Service {

    private static final String TAG = FdD200Service.class.getSimpleName();

    /**
     * Holds the instance returned by getInstance; it is assigned only there, and it is static so
     * the make* methods can reach it without a Context.
     */
    private static FdD200Service thisPointer;
    /**
     * Created only in onCreate; every worker and getEcrConnectionStatus read it, so it is null
     * until the service has been created.
     */
    private static ECR3Connection ecrConnection;
    /**
     * Optional result callback, static and cleared by removeTransactionInterface; workers read it
     * only after their library call returns, on their own thread.
     */
    private static ID200Transaction transactionInterface;
    /**
     * Instance field set in onCreate; stop() reads it on whichever instance getInstance returns
     * and skips stopping Hems when it is null.
     */
    private Hems hems;
    
    /**
     * Returns the stored instance, building one with a plain constructor the first time it is
     * asked for.
     */
    public static FdD200Service getInstance() {
        if (thisPointer == null) {
            thisPointer = new FdD200Service();
        }
        return thisPointer;
    }

    /**
     * Replaces any previous listener, since only one is held; operations still running report to
     * whichever listener is set when they finish.
     */
    public static void setTransactionInterface(ID200Transaction transactionInterface) {
        FdD200Service.transactionInterface = transactionInterface;
    }

    /**
     * After this, finished operations are still logged but their results go nowhere.
     */
    public static void removeTransactionInterface() {
        FdD200Service.transactionInterface = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "STARTING FDL D200 SERVICE");
        // The directory is made up front because Hems and the ECR connection are both given this
        // same path.
        File hemsDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/temphems/");
        if (!hemsDir.exists()) {
            hemsDir.mkdirs();
        }

        // Initialization
        hems = new Hems(Environment.getExternalStorageDirectory().getAbsolutePath() + "/temphems/", this);
        // The properties are written before hems.start() runs, and the full property set is then
        // printed to standard output.
        hems.properties.setProperty("settings.serverIp", "0.0.0.0");
        hems.properties.setProperty("settings.serverPort", "60009");
        // The stream wraps System.out and is flushed but not closed, because closing it would also
        // close standard output.
        PrintStream stream = new PrintStream(System.out);
        hems.properties.list(stream);
        stream.flush();

        Log.d(TAG, "Starting HEMS");
        boolean started = hems.start();
        Log.d(TAG, "HEMS started = " + started);

        // The listener only logs Bluetooth connects and disconnects; it does not touch the
        // connection or notify transactionInterface.
        hems.addListener(new Hems.ITerminalStateListener() {

            public void onConnect(BluetoothDevice device) {
                Log.d(TAG, "Terminal connected!");
            }

            public void onDisconnect(BluetoothDevice device) {
                Log.d(TAG, "Terminal disconnected!");
            }
        });

        Log.d(TAG, "Creating ECR connection");
        // The defaults are logged before ConnectionType and ReceiptLineLength are overwritten.
        ecrConnection = new ECR3Connection(this, new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/temphems/"));
        Log.d(TAG, "ECR ConnectionType = " + ecrConnection.ConnectionType);
        Log.d(TAG, "ECR IncomingPort = " + ecrConnection.IncomingPort);
        ecrConnection.ReceiptLineLength = 28;
        ecrConnection.ConnectionType = 1;

        Log.d(TAG, "Setting HEMS for ECR connection");
        // The Hems link is set before Start() runs on the starter thread, so the connection is
        // fully configured when it starts.
        ecrConnection.Hems = hems;

        // Start() runs off the main thread, where onCreate executes, so onCreate returns without
        // waiting; the Status logged after thread.start() may be read before Start() has finished.
        Thread thread = new Thread("ECR_STARTER") {
            @Override
            public void run() {
                Log.d(TAG, "Starting ECR");
                ecrConnection.Start();
                Log.d(TAG, "ECR started");
                Log.d(TAG, "ECR Status = " + ecrConnection.Status);
            }
        };
        thread.start();

        Log.d(TAG, "ECR Status = " + ecrConnection.Status);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start only logs; all setup happens once, in onCreate.
        Log.e(TAG, "onStartCommand()");

        // START_NOT_STICKY tells Android not to recreate the service after its process is killed
        // unless start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only logs; the ECR connection and Hems are stopped through disconnect(), not here.
        Log.d(TAG, "onDestroy()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started, not bound; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /***************************************************
     * METHODS
     ***************************************************/
    
    public static void disconnect() {
        Log.d(TAG, "disconnect()");
        // Runs stop() synchronously on the caller's thread, on the instance from getInstance.
        getInstance().stop();
    }

    /**
     * Each call starts a new thread, and nothing queues operations, so two calls made close
     * together run at once on the one shared connection; amount reaches Purchase unchanged.
     */
    public static void makePurchase(final Context context, final String amount) {
        Log.d(TAG, "makePurchase()");
        Thread thread = new Thread("Purchase") {
            @Override
            public void run() {
                getInstance().purchase(context, amount);
            }
        };
        thread.start();
    }

    /**
     * Same threading as makePurchase; the caller's receipt number picks the transaction to void.
     */
    public static void makeVoid(final Context context, final String receiptNum) {
        Log.d(TAG, "makeVoid()");
        Thread thread = new Thread("Void") {
            @Override
            public void run() {
                getInstance().voidTransaction(context, receiptNum);
            }
        };
        thread.start();
    }

    /**
     * Same threading as makeVoid, but the worker calls Invalidate.
     */
    public static void makeReversal(final Context context, final String receiptNum) {
        Log.d(TAG, "makeReversal()");
        Thread thread = new Thread("Reversal") {
            @Override
            public void run() {
                getInstance().reversal(context, receiptNum);
            }
        };
        thread.start();
    }

    /**
     * Takes no receipt argument; the worker uses the configured ECR_RECEIPT_NUM.
     */
    public static void makeSettlement(final Context context) {
        Log.d(TAG, "makeSettlement()");
        Thread thread = new Thread("Settlement") {
            @Override
            public void run() {
                getInstance().settlement(context);
            }
        };
        thread.start();
    }

    public static void makeReadCard(final Context context) {
        Log.d(TAG, "makeReadCard()");
        Thread thread = new Thread("ReadCard") {
            @Override
            public void run() {
                getInstance().readLoyaltyCard(context);
            }
        };
        thread.start();
    }

    /**
     * The result arrives through commandResult rather than transactionResult, because the worker
     * sends an ECR3Command.
     */
    public static void makeInitialization(final Context context) {
        Log.d(TAG, "makeInitialization()");
        Thread thread = new Thread("Initialization") {
            @Override
            public void run() {
                getInstance().initialization(context);
            }
        };
        thread.start();
    }

    /**
     * Reads the static connection directly, so it throws NullPointerException if onCreate has not
     * yet run.
     */
    public static int getEcrConnectionStatus() {
        Log.d(TAG, "");
        return ecrConnection.Status;
    }
    
    /***************************************************
     * TRANSACTION METHODS
     ***************************************************/
    private void stop() {
        Log.d(TAG, "stop()");
        Log.d(TAG, "Stopping ECR");
        // The null check lets disconnect() run before onCreate without throwing; the ECR
        // connection is stopped before Hems, the reverse of start order.
        if (ecrConnection != null) {
            ecrConnection.Stop();
            Log.d(TAG, "ECR Status = " + ecrConnection.Status);
        }
        if(hems != null) {
            Log.d(TAG, "Stopping HEMS");
            boolean result = hems.stop();
            Log.d(TAG, "HEMS stopped = " + result);
        }
    }
    
    private void purchase(Context context, String amount) {
        Log.d(TAG, "make purchase for " + amount);
        Log.d(TAG, "ecr connection status = " + ecrConnection.Status);
        Log.d(TAG, "current thread = " + Thread.currentThread().getName());
        try {
            // Each operation gets a new transaction bound to the shared connection, with request
            // fields set before Purchase, which leaves ErrorCode, ErrorMessage and the receipts on
            // the object.
            ECR3Transaction tran = new ECR3Transaction(context);
            tran.Connection = ecrConnection;
            tran.ReqExtendedAuthorizationResultFlag = true;
            tran.ReqCurrencyCode = XBTConfig.BASE_CURRENCY;
            // The receipt number comes from XBTConfig, turned into text and passed to
            // Utils.zeroPad with width 10.
            tran.Purchase(Utils.zeroPad(String.valueOf(XBTConfig.ECR_RECEIPT_NUM), 10), amount);
            
            Log.d(TAG, "error code = " + tran.ErrorCode);
            Log.d(TAG, "error msg = " + tran.ErrorMessage);
            
            // A missing receipt is only logged; the transaction still goes to the listener, which
            // must check ErrorCode itself.
            if (!TextUtils.isEmpty(tran.ReceiptMerchant)) {
                Log.d(TAG, "merchant's receipt:\n" + tran.ReceiptMerchant);
            } else {
                Log.e(TAG, "ReceiptMerchant is null!");
            }
            
            if (!TextUtils.isEmpty(tran.ReceiptCardHolder)) {
                Log.d(TAG, "cardholder's receipt:\n" + tran.ReceiptCardHolder);
            } else {
                Log.e(TAG, "ReceiptCardHolder is null!");
            }
            
            // The listener runs on this worker thread, not the main thread, and gets the result
            // whether or not the operation succeeded.
            if(transactionInterface != null) {
                transactionInterface.transactionResult(tran);
            }
            
        } catch (Exception e) {
            // When an exception is thrown here, it is only logged and the listener receives
            // nothing.
            Log.e(TAG, "Cannot make PURCHASE", e);
        }
    }
    
    private void voidTransaction(Context context, String receiptNum) {
        Log.d(TAG, "make reversal for receipt = " + receiptNum);
        Log.d(TAG, "ecr connection status = " + ecrConnection.Status);
        Log.d(TAG, "current thread = " + Thread.currentThread().getName());
        try {
            ECR3Transaction tran = new ECR3Transaction(context);
            tran.Connection = ecrConnection;
            tran.ReqExtendedAuthorizationResultFlag = true;
            tran.ReqCurrencyCode = XBTConfig.BASE_CURRENCY;
            // The caller's receipt number goes through Utils.zeroPad with width 10 before Void.
            tran.Void(Utils.zeroPad(receiptNum, 10));
            
            Log.d(TAG, "error code = " + tran.ErrorCode);
            Log.d(TAG, "error msg = " + tran.ErrorMessage);
            
            if (!TextUtils.isEmpty(tran.ReceiptMerchant)) {
                Log.d(TAG, "merchant's receipt:\n" + tran.ReceiptMerchant);
            } else {
                Log.e(TAG, "ReceiptMerchant is null!");
            }
            
            if (!TextUtils.isEmpty(tran.ReceiptCardHolder)) {
                Log.d(TAG, "cardholder's receipt:\n" + tran.ReceiptCardHolder);
            } else {
                Log.e(TAG, "ReceiptCardHolder is null!");
            }
            
            if(transactionInterface != null) {
                transactionInterface.transactionResult(tran);
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot make VOID", e);
            if(transactionInterface != null) {
                // The listener still gets a result on failure: a fresh transaction with no
                // connection, the exception text as its message and empty receipts, so it can be
                // handled like any failed reply.
                ECR3Transaction tran = new ECR3Transaction(context);
                // E701 is the code the ECR library gives a failure it has no code of its own for.
                tran.ErrorCode = "E701";
                tran.ErrorMessage = e.toString();
                tran.ReceiptMerchant = "";
                tran.ReceiptCardHolder = "";
                transactionInterface.transactionResult(tran);
            }
        }
    }

    private void reversal(Context context, String receiptNum) {
        Log.d(TAG, "make reversal for receipt = " + receiptNum);
        Log.d(TAG, "ecr connection status = " + ecrConnection.Status);
        Log.d(TAG, "current thread = " + Thread.currentThread().getName());
        try {
            ECR3Transaction tran = new ECR3Transaction(context);
            tran.Connection = ecrConnection;
            tran.ReqExtendedAuthorizationResultFlag = true;
            tran.ReqCurrencyCode = XBTConfig.BASE_CURRENCY;
            // Invalidate takes the caller's receipt number, passed through Utils.zeroPad with
            // width 10.
            tran.Invalidate(Utils.zeroPad(receiptNum, 10));
            
            Log.d(TAG, "error code = " + tran.ErrorCode);
            Log.d(TAG, "error msg = " + tran.ErrorMessage);
            
            if (!TextUtils.isEmpty(tran.ReceiptMerchant)) {
                Log.d(TAG, "merchant's receipt:\n" + tran.ReceiptMerchant);
            } else {
                Log.e(TAG, "ReceiptMerchant is null!");
            }
            
            if (!TextUtils.isEmpty(tran.ReceiptCardHolder)) {
                Log.d(TAG, "cardholder's receipt:\n" + tran.ReceiptCardHolder);
            } else {
                Log.e(TAG, "ReceiptCardHolder is null!");
            }
            
            if(transactionInterface != null) {
                transactionInterface.transactionResult(tran);
            }
            
        } catch (Exception e) {
            // As with purchase, a failure here reaches only the log.
            Log.e(TAG, "Cannot make REVERSAL", e);
        }
    }
    
    private void settlement(Context context) {
        Log.d(TAG, "settlement()");
        Log.d(TAG, "current thread = " + Thread.currentThread().getName());
        try {
            ECR3Transaction tran = new ECR3Transaction(context);
            tran.Connection = ecrConnection;
            // Unlike the payment paths, no currency code or extended result flag is set before the
            // call.
            tran.SettlementForAllHost(Utils.zeroPad(String.valueOf(XBTConfig.ECR_RECEIPT_NUM), 10));

            Log.d(TAG, "error code = " + tran.ErrorCode);
            Log.d(TAG, "error msg = " + tran.ErrorMessage);

            if (!TextUtils.isEmpty(tran.ReceiptMerchant)) {
                Log.d(TAG, "merchant's receipt:\n" + tran.ReceiptMerchant);
            } else {
                Log.e(TAG, "ReceiptMerchant is null!");
            }

            if (!TextUtils.isEmpty(tran.ReceiptCardHolder)) {
                Log.d(TAG, "cardholder's receipt:\n" + tran.ReceiptCardHolder);
            } else {
                Log.e(TAG, "ReceiptCardHolder is null!");
            }

            if(transactionInterface != null) {
                transactionInterface.transactionResult(tran);
            }

        } catch (Exception e) {
            Log.e(TAG, "Cannot make SETTLEMENT", e);
        }
    }
    
    private void initialization(Context context) {
        Log.d(TAG, "initialization()");
        Log.d(TAG, "current thread = " + Thread.currentThread().getName());
        try {
            ECR3Command cmd = new ECR3Command(context);
            cmd.Connection = ecrConnection;
            
            // TerminalInit runs as a command rather than a transaction, so there are no receipts
            // to log.
            cmd.TerminalInit();
            
            Log.d(TAG, "error code = " + cmd.ErrorCode);
            Log.d(TAG, "error msg = " + cmd.ErrorMessage);
            
            if(transactionInterface != null) {
                transactionInterface.commandResult(cmd);
            }

        } catch (Exception e) {
            Log.e(TAG, "Cannot make INITIALIZATION", e);
        }
    }

    private void readLoyaltyCard(Context context) {
        Log.d(TAG, "readLoyaltyCard()");
        Log.d(TAG, "current thread = " + Thread.currentThread().getName());
        try {
            ECR3Transaction tran = new ECR3Transaction(context);
            tran.Connection = ecrConnection;
            // CardVerify takes the configured receipt number, and its result is handled the same
            // way as a purchase.
            tran.CardVerify(Utils.zeroPad(String.valueOf(XBTConfig.ECR_RECEIPT_NUM), 10));

            Log.d(TAG, "error code = " + tran.ErrorCode);
            Log.d(TAG, "error msg = " + tran.ErrorMessage);

            if (!TextUtils.isEmpty(tran.ReceiptMerchant)) {
                Log.d(TAG, "merchant's receipt:\n" + tran.ReceiptMerchant);
            } else {
                Log.e(TAG, "ReceiptMerchant is null!");
            }

            if (!TextUtils.isEmpty(tran.ReceiptCardHolder)) {
                Log.d(TAG, "cardholder's receipt:\n" + tran.ReceiptCardHolder);
            } else {
                Log.e(TAG, "ReceiptCardHolder is null!");
            }

            if(transactionInterface != null) {
                transactionInterface.transactionResult(tran);
            }

        } catch (Exception e) {
            // An exception here is logged and the listener is not called.
            Log.e(TAG, "Cannot make SETTLEMENT", e);
        }
    }
}
