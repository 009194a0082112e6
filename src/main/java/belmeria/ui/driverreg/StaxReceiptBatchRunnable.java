/*
 * Pushes locally cached paycheck receipts and then cached voids to the server on a background
 * thread, and reports the outcome to an IStaxReceiptBatch listener. run registers mCacheInterface
 * with TcpCommandHandler, works through the receipts and then the voids, and removes the callbacks
 * afterwards. Each send is followed by a ten-second sleep and a recheck of the same cache. A cache
 * that is still non-empty is sent again, and an empty one moves the chain on to the next stage.
 * The error callbacks clear the shared flags during the wait, and that stops the chain at the next
 * recheck.
 */
package belmeria.ui.driverreg;

import android.content.Context;

import dalrotro.xtaxi.R;

import lorbetro.cache.PaycheckContainer;
import lorbetro.cache.TransactionVoidPaychecks;
import lorbetro.dev.controller.ControllerCommandMaker;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.interfaces.CacheInterface;

import belmeria.utils.XLogger;

@SuppressWarnings("ALL")
public class StaxReceiptBatchRunnable implements Runnable {
    private final String TAG = StaxReceiptBatchRunnable.class.getSimpleName();
    private XLogger Log = XLogger.getInstance();
    /**
     * Delay between a send and the recheck of its cache, in milliseconds: 10 * 1000 = 10 seconds.
     */
    private final int CACHE_CHECK_TIME = 10 * 1000;
    private Context mContext;
    private IStaxReceiptBatch mListener;
    /**
     * Set whenever a batch or void send goes out, and cleared only by the callbacks.
     * connectionProblem and socketTimeout ignore events while it is false.
     */
    private boolean isWaitingCcsReply = false;
    /**
     * Cleared by errorPaycheckResponse or by a connection failure during the wait.
     * recheckReceiptCache then returns at once, so no further batch is sent and the voids are
     * never reached.
     */
    private boolean isReceiptCacheCheckRequired = false;
    private boolean isVoidCacheCheckRequired = false;

    public StaxReceiptBatchRunnable(Context context, IStaxReceiptBatch listener) {
        super();
        mContext = context;
        mListener = listener;
    }

    /**
     * The work runs on its own thread because every send blocks for the full ten-second wait.
     */
    public void start() {
        (new Thread(this, "STAX_RECEIPT_BATCH")).start();
    }

    @Override
    public void run() {
        // The callbacks are registered before any send so that replies during the waits change
        // this object's flags. The listener's success is called after the chain returns on every
        // path, including one where error was already reported.
        TcpCommandHandler.setCacheInterface(mCacheInterface);
        getPaycheckCache();
        TcpCommandHandler.removeCacheInterface();
        if (mListener != null) {
            mListener.success();
        }
    }

    private void getPaycheckCache() {
        Log.w(TAG, "get paycheck cache", true);
        // The container is loaded from file before refresh, so receipts saved by an earlier
        // session are counted.
        PaycheckContainer.loadFromFile();
        Log.d(TAG, "collecting receipts");
        PaycheckContainer.refresh();
        batchReceived();
    }

    private void batchReceived() {
        Log.w(TAG, "Batch received", true);
        Log.d(TAG, "Cache size = " + PaycheckContainer.getActualSize(), true);
        Log.d(TAG, "receipts collected");
        // Receipts and voids go out in sequence: voids are handled only after the receipt cache
        // reads empty.
        if (PaycheckContainer.getActualSize() != 0) {
            Log.d(TAG, "sending receipts");
            Log.w(TAG, "Start to send batch...", true);
            ControllerCommandMaker.SEND_BATCH();
            isWaitingCcsReply = true;
            isReceiptCacheCheckRequired = true;
            Log.w(TAG, "wait for receipt cache recheck");
            try {
                // An interruption is only printed, and the recheck then runs at once instead of
                // after the full wait.
                Thread.sleep(CACHE_CHECK_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.w(TAG, "rechecking receipt cache after wait");
            // A retry goes back through batchReceived, so the call stack grows by a few frames for
            // each batch still non-empty after its wait.
            recheckReceiptCache();
        } else {
            sendVoids();
        }
    }

    private void sendVoids() {
        Log.w(TAG, "Send voids", true);
        Log.d(TAG, "Loading voids from file", true);
        // Voids are reloaded from file on each pass through here. recheckVoidCache reads the size
        // without loading it again.
        TransactionVoidPaychecks.loadFromFile();
        Log.d(TAG, "Void cache size = " + TransactionVoidPaychecks.getActualSize(), true);
        if (TransactionVoidPaychecks.getActualSize() != 0) {
            Log.d(TAG, "sending voids");
            ControllerCommandMaker.SEND_VOID_CACHE();
            isWaitingCcsReply = true;
            isVoidCacheCheckRequired = true;
            Log.w(TAG, "wait for void cache recheck");
            try {
                Thread.sleep(CACHE_CHECK_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.w(TAG, "rechecking void cache after wait");
            recheckVoidCache();
        } else {
            cacheEmpty();
        }
    }

    private void cacheEmpty() {
        Log.i(TAG, "Cache empty, shutting down...", true);
    }

    private void recheckReceiptCache() {
        // An early return here skips both the void stage and cacheEmpty.
        if (!isReceiptCacheCheckRequired) {
            Log.w(TAG, "no receipt cache check required");
            return;
        }
        Log.w(TAG, "Timeout. Checking cache again!", true);
        Log.w(TAG, "Refreshing cache...", true);
        PaycheckContainer.refresh();
        Log.d(TAG, "Cache size = " + PaycheckContainer.getActualSize(), true);
        if (PaycheckContainer.getActualSize() != 0) {
            batchReceived();
        } else {
            sendVoids();
        }
    }

    private void recheckVoidCache() {
        if (!isVoidCacheCheckRequired) {
            Log.w(TAG, "no receipt cache check required");
            return;
        }
        Log.w(TAG, "Void timeout. Checking cache again!", true);
        Log.d(TAG, "Cache size = " + TransactionVoidPaychecks.getActualSize(), true);
        if (TransactionVoidPaychecks.getActualSize() != 0) {
            sendVoids();
        } else {
            cacheEmpty();
        }
    }

    /**
     * Callbacks that TcpCommandHandler reaches while they are registered. They only clear the
     * flags that the batch thread reads after each sleep, and they pass a localized message to the
     * listener's error.
     */
    private CacheInterface mCacheInterface = new CacheInterface() {
        @Override
        public void errorPaycheckResponse(String p_sErrorDetail) {
            Log.e(TAG, "error paycheck response");
            isWaitingCcsReply = false;
            isReceiptCacheCheckRequired = false;
            if (mListener != null) {
                mListener.error(mContext.getString(R.string.msg_broken_receipt));
            }
        }

        @Override
        public void voidResponseError() {
            isWaitingCcsReply = false;
            Log.e(TAG, "error void response");
            isVoidCacheCheckRequired = false;
            if (mListener != null) {
                mListener.error(mContext.getString(R.string.msg_void_err));
            }
        }

        @Override
        public void connectionProblem() {
            Log.e(TAG, "Connection problems - [" + isWaitingCcsReply + "]");
            // Events that arrive while no send is pending are logged and dropped.
            if (!isWaitingCcsReply) {
                return;
            }
            isWaitingCcsReply = false;
            isReceiptCacheCheckRequired = false;
            isVoidCacheCheckRequired = false;
            if (mListener != null) {
                mListener.error(mContext.getString(R.string.msg_err_connect_problems));
            }
        }

        @Override
        public void socketTimeout() {
            Log.e(TAG, "Socket timeout - [" + isWaitingCcsReply + "]");
            if (!isWaitingCcsReply) {
                return;
            }
            isWaitingCcsReply = false;
            isReceiptCacheCheckRequired = false;
            isVoidCacheCheckRequired = false;
            if (mListener != null) {
                mListener.error(mContext.getString(R.string.msg_err_connect_timeout));
            }
        }
    };

    public interface IStaxReceiptBatch {
        void success();

        void error(String message);
    }
}
