/*
 * Runs a worker thread that sends queued InpasMessages to the pinpad one at a time and waits for
 * each to be acknowledged. After a send it waits up to five seconds on the msgQueue monitor, and
 * acknak records whether the reply was ACK and wakes the worker. A NAK or a timeout leaves the
 * message unaccepted and triggers a resend. After three transmissions without an ACK it reports no
 * response, drops every pending message and idles until put adds more.
 */
package lorbetro.dev.pos.inpas;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import lorbetro.dev.pos.inpas.commands.InpasMessage;

public class InpasQueue extends Thread {

    private final String TAG = InpasQueue.class.getSimpleName();

    private BlockingQueue<InpasMessage> msgQueue;
    private boolean isAlive = false;

    /**
     * The message currently awaiting ACK, kept so it can be resent.
     */
    private InpasMessage msg = null;

    /**
     * True when no message is waiting for a reply; it starts true so the first pass takes a
     * message from the queue.
     */
    private boolean isAccepted = true;
    /**
     * Counts transmissions including the first, so the worker sends once, resends twice, then
     * gives up.
     */
    private final int RESEND_TRIES = 3;
    private int resendTries = 0;
    
    public InpasQueue() {
        setName("INPAS_QUEUE");
        msgQueue = new LinkedBlockingQueue<InpasMessage>();
        isAlive = true;
    }

    public void terminate() {
        isAlive = false;
        this.interrupt();
    }

    /**
     * Wakes the worker only when it is idle; while a message awaits ACK the timed wait keeps
     * running, and the new message waits its turn.
     */
    public void put(InpasMessage msg) {
        synchronized (msgQueue) {
            msgQueue.add(msg);
            if(isAccepted)
                msgQueue.notify();
        }
        Log.d(TAG, "PUT, INPAS Q = " + msgQueue.size());
    }

    public void clearQueue() {
        Log.d(TAG, "clear queue");
        synchronized (msgQueue) {
            msgQueue.clear();
            msg = null;
            isAccepted = true;
        }
    }

    /**
     * Any byte other than 6 (ACK) counts as rejected, and notify ends the 5000 ms wait early in
     * either case.
     */
    public void acknak(byte b) {
        synchronized (msgQueue) {
            isAccepted = b == 6;
            msgQueue.notify();
        }
    }

    public void run() {
        while (isAlive) {
            try {
                // After clearQueue there is nothing to resend, so the worker goes back to taking
                // new messages.
                if(!isAccepted && msg == null) {
                    isAccepted = true;
                }
                if(!isAccepted) {
                    resendTries++;
                    Log.e(TAG, String.format("not accepted, send again [%d]:\r\n%s", resendTries, msg.toString()));
                    // Trace: the first send sets resendTries to 0, a NAK or timeout raises it to 1
                    // and then 2 with a resend each time, and the third failure reaches 3 and
                    // gives up.
                    if(resendTries >= RESEND_TRIES) {
                        InpasParser.noResponseFromPinpad();
                        clearQueue();
                        synchronized (msgQueue) {
                            Log.d(TAG, "wait");
                            // The size check keeps the worker from sleeping while a message that
                            // put added after clearQueue is already waiting.
                            if(msgQueue.size() == 0)
                                msgQueue.wait();
                        }
                    } else {
                        InpassCommandManager.sendDataToPos(msg);
                        synchronized (msgQueue) {
                            Log.d(TAG, "wait on resend (5000)");
                            msgQueue.wait(5000);
                            Log.d(TAG, "notified on resend");
                        }
                    }
                } else {
                    Log.d(TAG, "RUN, INPAS Q = " + msgQueue.size());
                    if(msgQueue.size() > 0) {
                        synchronized (msgQueue) {
                            Log.d(TAG, "take");
                            msg = msgQueue.poll();
                        }
                        if (msg != null) {
                            Log.d(TAG, "send");
                            isAccepted = false;
                            resendTries = 0;
                            InpassCommandManager.sendDataToPos(msg);
                            synchronized (msgQueue) {
                                Log.d(TAG, "wait on send (5000)");
                                msgQueue.wait(5000);
                                Log.d(TAG, "notified after send");
                            }
                        }
                    } else {
                        synchronized (msgQueue) {
                            if(msgQueue.size() == 0) {
                                Log.d(TAG, "wait");
                                msgQueue.wait();
                                Log.d(TAG, "notified");
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // terminate interrupts the wait, so this is the normal way the loop ends.
                Log.e(TAG, "Error", e);
                break;
            }
        }

    }



}
