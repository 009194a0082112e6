/*
 * Sends taximeter commands over Bluetooth one at a time, each waiting for its answer before the
 * next goes out. setMode picks the HaleTaximeter variant from the app package; each read or write
 * method asks it for a BluetoothCommand and hands that to a single watcher thread, which sends
 * through XbtService and then waits for mesageAccepted to report whether the command was accepted.
 * A rejected or unanswered command is sent again until it is accepted, cleared or terminated. init
 * must run before enqueueCommand, clear or mesageAccepted, since they use queueThread directly;
 * after terminate, taximeter is null and the read and write methods only log an error.
 */
package lorbetro.dev.taximeter;

import android.text.TextUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.xbt.BluetoothCommand;
import lorbetro.xbt.XbtService;

public class TaximeterController {

    final private static String TAG = "TaximeterController";

    /**
     * Null until setMode succeeds, and set back to null by an empty or unknown package or by
     * terminate; every read and write wrapper checks it before building a command.
     */
    public static HaleTaximeter taximeter = null;

    private static TaximeterQueueWatcherThread queueThread;

    private static class TaximeterQueueWatcherThread extends Thread {

        /**
         * Loop condition for run; terminate clears it and also interrupts, since a thread blocked
         * in the untimed wait would not otherwise see the change.
         */
        private boolean isAlive = false;

        /**
         * The command awaiting an answer, kept so the resend branch in run can send it again;
         * clearQueue drops it.
         */
        private BluetoothCommand cmd = null;

        /**
         * True when no command is outstanding; run sets it false before each send and acknak sets
         * it from the reported result, so false means the held cmd must be resent.
         */
        private boolean isAnswerReceived = true;

        private BlockingQueue<BluetoothCommand> msgQueue;

        public TaximeterQueueWatcherThread() {
            this.setName("QUEUE");
            msgQueue = new LinkedBlockingQueue<>();
            isAlive = true;
        }

        public synchronized void terminate() {
            isAlive = false;
            interrupt();
        }

        public synchronized void put(BluetoothCommand msg) {
            synchronized (msgQueue) {
                msgQueue.add(msg);
                // Notifies only when nothing is outstanding, so a new command wakes the idle wait
                // but does not cut short the wait for an answer to the command in flight.
                if(isAnswerReceived) {
                    msgQueue.notify();
                }
            }
            if(msgQueue.size() > 1) {
                Log.d(TAG, "PUT, QUEUE = " + msgQueue.size());
            }
            else {
                Log.v(TAG, "PUT, QUEUE = " + msgQueue.size());
            }
        }

        /**
         * Does not notify, so a thread waiting for an answer stays blocked until its 15 second
         * timeout or the next put, whose notify now fires because isAnswerReceived is true again.
         */
        public synchronized void clearQueue() {
            Log.v(TAG, "clear queue");
            synchronized (msgQueue) {
                msgQueue.clear();
                cmd = null;
                isAnswerReceived = true;
            }
        }

        public synchronized void acknak(boolean answerReceived) {

            synchronized(msgQueue) {
                // False wakes run straight into the resend branch; true lets it take the next
                // queued command.
                isAnswerReceived = answerReceived;
                msgQueue.notify();
            }
        }

        @Override
        public void run() {

            while(isAlive) {

                try {
                    // The last answer was a rejection or never came within the 15 second wait,
                    // since a timeout leaves the flag false; the same cmd is sent again, so an
                    // unanswered command repeats every 15 seconds.
                    if(!isAnswerReceived) {
                        Log.e(TAG, "not accepted, send again");

                        synchronized (msgQueue) {
                            XbtService.sendCommand(cmd);
                            android.util.Log.v(TAG, "wait on resend (15000)");
                            msgQueue.wait(15000);
                            android.util.Log.v(TAG, "notified on resend");
                        }

                        continue;
                    }

                    if(msgQueue.size() > 1) {
                        Log.d(TAG, "RUN, QUEUE = " + msgQueue.size());
                    }
                    else {
                        Log.v(TAG, "RUN, QUEUE = " + msgQueue.size());
                    }

                    if(msgQueue.size() > 0) {
                        synchronized (msgQueue) {
                            Log.v(TAG, "take");
                            // poll does not block; it returns null if clear emptied the queue
                            // after the size check.
                            cmd = msgQueue.poll();
                        }

                        if(cmd != null) {
                            Log.v(TAG, "send");

                            // Sent under the lock, so an answer's acknak waits until this wait
                            // has begun and its notify is not lost.
                            synchronized (msgQueue) {
                                // cmd is checked again under the lock in case clear ran meanwhile.
                                if(cmd == null) continue;
                                isAnswerReceived = false;
                                XbtService.sendCommand(cmd);
                                android.util.Log.v(TAG, "wait on send (15000)");
                                msgQueue.wait(15000);
                                android.util.Log.v(TAG, "notified after send");
                            }
                        }

                        // Loops back whether or not a command went out, so the answer flag is
                        // checked before anything else is taken.
                        continue;
                    }

                    synchronized (msgQueue) {
                        // Emptiness is checked again under the lock that put uses for add and
                        // notify, so a command put after the unlocked size check is sent at once
                        // rather than left behind the untimed wait.
                        if(msgQueue.size() == 0) {
                            android.util.Log.v(TAG, "wait");
                            msgQueue.wait();
                            android.util.Log.v(TAG, "notified");
                        }
                    }

                } catch (InterruptedException e) {
                    Log.e(TAG, "Error", e);
                    break;
                }
            }
        }
    }

    /**
     * Null and empty packages (TextUtils.isEmpty covers both) and packages XBTConfig rejects leave
     * taximeter null; others get the xtaximeter or direct implementation as
     * XBTConfig.requiresXtaximeter decides.
     */
    public static void setMode(String app_pkg) {

        Log.d(TAG, "setting mode for " + app_pkg);

        if(TextUtils.isEmpty(app_pkg)) {
            Log.e(TAG, "no app package defined!");
            taximeter = null;
            return;
        }

        if(!XBTConfig.validateAppPackage(app_pkg)) {
            Log.e(TAG, "unknown package!");
            taximeter = null;
            return;
        }

        if(XBTConfig.requiresXtaximeter(app_pkg)) {
            Log.w(TAG, "setting xtaximeter mode!");
            taximeter = new HaleTaximeterXtaximeter();
        }
        else {
            Log.w(TAG, "setting direct mode!");
            taximeter = new HaleTaximeterDirect();
        }
    }
    public static void readTripInfo() {
        if (taximeter != null) {
            enqueueCommand(taximeter.readTripInfo());
        } else {
            Log.e(TAG, "taximeter = null, probably terminated");
        }
    }

    public static void readTaximeterData() {

        if(taximeter != null) {
            enqueueCommand(taximeter.readTaximeterData());
        }
        else {
            Log.e(TAG, "taximeter = null, probably terminated");
        }
    }

    public static void readTaximeterParameter(short param_id) {

        if(taximeter != null) {
            enqueueCommand(taximeter.readTaximeterParameter(param_id));
        }
        else {
            Log.e(TAG, "taximeter = null, probably terminated");
        }
    }

    public static void writeFutureTariff(String tariff_list) {

        if(taximeter != null) {
            enqueueCommand(taximeter.writeFutureTariff(tariff_list));
        }
        else {
            Log.e(TAG, "taximeter = null, probably terminated");
        }
    }

    public static void writeFixedPrice(byte tariff_id, int value) {
        if(taximeter != null) {
            enqueueCommand(taximeter.writeFixedPrice(tariff_id, value));
        }
        else {
            Log.e(TAG, "taximeter = null, probably terminated");
        }
    }

    public static void writeTariffNumber(byte tariff_id) {
        if(taximeter != null) {
            enqueueCommand(taximeter.writeTariffNumber(tariff_id));
        }
        else {
            Log.e(TAG, "taximeter = null, probably terminated");
        }
    }


    public static void writeTips(short tips) {

        if(taximeter != null) {
            enqueueCommand(taximeter.writeTips(tips));
        }
        else {
            Log.e(TAG, "taximeter = null, probably terminated");
        }
    }

    public static void writeDiscount(short discount) {

        if(taximeter != null) {
            enqueueCommand(taximeter.writeDiscount(discount));
        }
        else {
            Log.e(TAG, "taximeter = null, probably terminated");
        }
    }

    public static void writeExtras(byte extra_id, short extra_value) {

        if(taximeter != null) {
            enqueueCommand(taximeter.writeExtras(extra_id, extra_value));
        }
        else {
            Log.e(TAG, "taximeter = null, probably terminated");
        }
    }

    public static void writeDriverNumber(short driver_number) {

        if(taximeter != null) {
            enqueueCommand(taximeter.writeDriverNumber(driver_number));
        }
        else {
            Log.e(TAG, "taximeter = null, probably terminated");
        }
    }

    public static void writeTaxFunction(short tax_function) {

        if(taximeter != null) {
            enqueueCommand(taximeter.writeTaxFunction(tax_function));
        }
        else {
            Log.e(TAG, "taximeter = null, probably terminated");
        }
    }

    public static void init() {
        Log.i(TAG, "init()");
        // Each call starts a fresh watcher thread with an empty queue and stores it in
        // queueThread, which enqueueCommand, clear and mesageAccepted use.
        queueThread = new TaximeterQueueWatcherThread();
        queueThread.start();
    }

    public static void terminate() {

        Log.i(TAG, "terminate()");

        if(queueThread != null) {
            // Pending and in-flight commands are discarded before the thread is stopped.
            queueThread.clearQueue();
            queueThread.terminate();
        }

        taximeter = null;
    }

    public static void clear() {
        Log.i(TAG, "clear()");
        queueThread.clearQueue();
    }


    /**
     * A null command is logged and dropped, never queued.
     */
    private static void enqueueCommand(BluetoothCommand cmd) {
        Log.v(TAG, "enqueue command");
        if(cmd == null) {
            Log.e(TAG, "CMD IS NULL !!!");
            return;
        }
        queueThread.put(cmd);
    }

    /**
     * Forwards the answer to the watcher thread: true releases the next queued command, false
     * makes it resend the held one immediately.
     */
    public static void mesageAccepted(boolean isAccepted) {
        Log.d(TAG, "message accepted = " + isAccepted);
        queueThread.acknak(isAccepted);
    }
}
