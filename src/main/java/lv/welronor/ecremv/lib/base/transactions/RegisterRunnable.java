/*
 * Runs a background keep-alive loop that repeats the register exchange with the POS about every
 * keepAliveTimeout milliseconds. Each pass sleeps at most 500 ms and then tries to take the
 * connection's transaction lock. The countdown is reduced only while the lock is held. When the
 * countdown reaches zero, the register transaction runs and the next countdown is derived from how
 * long the exchange took. Lost POS connections are retried after a short wait, while interruption
 * or a TransactionException ends the thread after a failed event.
 */
package lv.welronor.ecremv.lib.base.transactions;

import lv.welronor.ecremv.lib.base.EcrConnection;
import lv.welronor.ecremv.lib.base.events.ecrConnection.FailedEvent;
import lv.welronor.ecremv.lib.base.events.ecrConnection.PongEvent;
import lv.welronor.ecremv.lib.base.events.ecrConnection.PongTimeoutEvent;
import lv.welronor.ecremv.lib.base.exceptions.connection.PosConnectionException;
import lv.welronor.ecremv.lib.base.exceptions.flow.RequestTimeoutException;
import lv.welronor.ecremv.lib.base.exceptions.flow.ResponseTimeoutException;
import lv.welronor.ecremv.lib.base.exceptions.message.BadReceivedMessageException;
import lv.welronor.ecremv.lib.base.exceptions.message.BadSentMessageException;

public class RegisterRunnable implements Runnable {

    private final RegisterTransaction registerTransaction;
    private final int keepAliveTimeout;

    /**
     * Milliseconds left before the next keep-alive. It goes negative when an exchange outlasts
     * keepAliveTimeout, and it restarts from the full timeout whenever the lock cannot be taken.
     */
    private int timeToSleep;


    public RegisterRunnable(RegisterTransaction registerTransaction, int keepAliveTimeout) {
        this.registerTransaction = registerTransaction;
        this.keepAliveTimeout = keepAliveTimeout;
        this.timeToSleep = keepAliveTimeout;
    }

    @Override
    public void run() {

        final EcrConnection ecrConnection = registerTransaction.getEcrConnection();
        long lastAccessTime = System.currentTimeMillis();
        long currentTime;

        ecrConnection.log("RR START");
        try {

            while (true) {

                try {

                    long sleepTime;

                    // An overrun shortens this tick. For example, -200 sleeps 300 ms, then keeps
                    // alive in this same pass. An overrun of 500 or more, such as -700, gives -200
                    // here and falls back to 500 below.
                    if (timeToSleep < 0) {
                        sleepTime = timeToSleep + 500;
                        timeToSleep = 0;
                    } else if (timeToSleep < 500) {
                        sleepTime = timeToSleep;
                        timeToSleep = 0;
                    } else {
                        sleepTime = 500;
                    }
                    if (sleepTime <= 0) {
                        sleepTime = 500;
                    }
                    Thread.sleep(sleepTime);

                    // Go on only when the transaction lock could be taken (it needs REGISTERED)
                    boolean isInProgress = ecrConnection.grabTransactionInProgress();
                    // The loop skips the release at the end of the pass because it does not hold
                    // the lock.
                    if (!isInProgress) {
                        timeToSleep = keepAliveTimeout;
                        continue;
                    }

                    if (timeToSleep > 0) {
                        // Reduce time to sleep while no keepalive is needed
                        timeToSleep -= 500;
                        ecrConnection.log("RR + " + timeToSleep);
                    } else {
                        // Now it is time to do keepAlive. First save current time, so we can tell how long exchange took
                        currentTime = System.currentTimeMillis();
                        ecrConnection.log("RR !");

                        ecrConnection.log("KeepAlive waited: " + (currentTime - lastAccessTime));

                        lastAccessTime = currentTime;

                        // Keep alive is needed, so do keep alive transaction and check how long it took.
                        doKeepAliveExchange(ecrConnection);

                        long keepAliveDuration = System.currentTimeMillis() - currentTime;
                        ecrConnection.log("KeepAlive exchange: " + keepAliveDuration);
                        // For example, a 5000 ms timeout and a 1200 ms exchange leave 3800. An
                        // exchange longer than the timeout leaves a negative value, which the top
                        // of the loop handles.
                        timeToSleep = (int)(keepAliveTimeout - keepAliveDuration);
                    }

                    // Releases the lock for this pass so that other transactions can take it
                    // before the next tick.
                    ecrConnection.setTransactionInProgress(false);
                } catch (InterruptedException | TransactionException e) {
                    // Either failure is fatal for the loop. The finally block then releases the
                    // lock.
                    ecrConnection.log("RR IE/TE");
                    ecrConnection.fireEvent(new FailedEvent(ecrConnection, "Register runnable thread ended with an exception", e));
                    break;
                } catch (PosConnectionException ignore) {
                    ecrConnection.log("RR F");
                    // A POS connection failure is not fatal. A countdown of 500 makes the next
                    // locked pass drop it to 0, so the keep-alive is retried on the pass after
                    // that.
                    timeToSleep = 500;
                }
            }
        } finally {
            ecrConnection.log("RR ENDED");
            ecrConnection.setTransactionInProgress(false);
        }
    }

    /**
     * Repeats the register exchange until it succeeds, firing a pong event on success. A request
     * timeout is only logged and retried at once. A bad message or a response timeout marks the
     * connection FAILED, fires a pong timeout event and reconnects before the next try.
     * PosConnectionException and TransactionException propagate to run.
     */
    private void doKeepAliveExchange(EcrConnection ecrConnection) throws PosConnectionException, TransactionException {

        while (true) {
            try {
                registerTransaction.execute();
                ecrConnection.fireEvent(new PongEvent(ecrConnection));
                return;
            } catch (RequestTimeoutException ignored) {
                ecrConnection.log("RR TIMEOUT");
            } catch (BadReceivedMessageException | BadSentMessageException | ResponseTimeoutException e) {

                ecrConnection.setStatus(EcrConnection.ConnectionStatus.FAILED);

                ecrConnection.log("RR FAIL");
                ecrConnection.fireEvent(new PongTimeoutEvent(ecrConnection));
                ecrConnection.reconnectToPos();
            }
        }
    }
}
