/*
 * A watchdog thread that ends itself when the terminal stays silent longer than the timeout. run
 * waits on lock, and startTimer and prolong mark an answer as received and wake it so a new wait
 * begins. stopTimer ends the thread by interruption.
 */
package lorbetro.dev.pos.point;

import lorbetro.log.Log;

/**
 * Контроль за прошествием таймаута до получения ответа от терминала
 */
public class TerminalResponseTimer extends Thread {
    private static final String TAG = TerminalResponseTimer.class.getSimpleName();

    /**
     * Timeouts are in milliseconds, 180 s and 10 s; timeout is static, so prolong on any instance
     * changes the wait for every timer.
     */
    public static final int TIMEOUT_LONG = 180 * 1000;
    public static final int TIMEOUT_SHORT = 10 * 1000;

    private static int timeout = TIMEOUT_LONG;

    private boolean isAlive = false;
    /**
     * Starts true so the first pass of run begins a wait instead of reporting a timeout.
     */
    private boolean isAnswerReceived = true;

    private Object lock = new Object();

    public TerminalResponseTimer() {
        this.setName("TerminalResponseTimer");
        isAlive = true;
    }

    public void startTimer() {
        Log.d(TAG, "startTimer()");
        synchronized (lock) {
            isAnswerReceived = true;
            if (isAnswerReceived == true) {
                lock.notify();
            }
        }
    }

    public void stopTimer() {
        Log.d(TAG, "stopTimer()");
        synchronized (lock) {
            isAnswerReceived = true;
        }
        isAlive = false;
        // Interrupting breaks run out of lock.wait through InterruptedException, which ends the
        // loop.
        interrupt();
    }

    public void prolong(int timeout) {
        Log.d(TAG, String.format("prolong (%d)", TerminalResponseTimer.timeout));
        synchronized (lock) {
            isAnswerReceived = true;
            lock.notify();
            // The woken run cannot retake lock until this block ends, so its next wait already
            // uses the new value.
            TerminalResponseTimer.timeout = timeout;
        }
    }

    @Override
    public void run() {
        while (isAlive) {
            try {
                synchronized (lock) {
                // Each pass clears the flag and waits; if the wait ends with the flag still false,
                // no startTimer or prolong came in time and the next pass takes the timeout
                // branch, e.g. with TIMEOUT_SHORT ten silent seconds end the thread.
                if (isAnswerReceived == true) {
                    Log.d(TAG, "run");
                    isAnswerReceived = false;
                    synchronized (lock) {
                        Log.d(TAG, String.format("wait (%d)", TerminalResponseTimer.timeout));
                        lock.wait(TerminalResponseTimer.timeout);
                        Log.d(TAG, "notified");
                    }
                } else {
                    Log.e(TAG, "no answer from pinpad!");
                    Log.w(TAG, "reset response required flag on timeout in " + Thread.currentThread().getName());
                    isAnswerReceived = true;
                    Log.e(TAG, "Timeout! No answer from terminal");
                    isAlive = false;
                    Log.d(TAG, "interrupt, brake");

                    interrupt();
                    break;
                }
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "InterruptedException");
                break;
            }
        }
    }
}
