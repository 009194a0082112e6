/*
 * Watchdog thread that waits for each terminal answer within a time window and, if the window
 * passes with no answer, marks the connection lost and ends. Callers start the thread, then call
 * startTimer or prolong whenever an answer arrives. Both set the answer flag and notify the shared
 * lock, so run begins a fresh wait. If a wait ends without that flag being set, the next loop pass
 * zeroes the HemsConfig destination indices, calls FirstDataParser.connectionLost and exits.
 * stopTimer ends the thread without reporting a loss.
 */
package lorbetro.dev.pos.fd;

import java.util.Locale;

import lorbetro.dev.pos.fd.hems.HemsConfig;
import lorbetro.log.Log;

public class TerminalResponseTimer extends Thread
{
    private final String TAG = TerminalResponseTimer.class.getSimpleName();

    public static final int TIMEOUT_SHORT = 10000;
    public static final int TIMEOUT_LONG = 100000;

    /**
     * Static, so a prolong call on any instance changes the wait length for every timer; it starts
     * at the long value of 100000 ms.
     */
    private static int timeout = TIMEOUT_LONG;
    private boolean isAlive = false;
    /**
     * Starts true so the first run pass begins a wait instead of reporting a timeout.
     */
    private boolean isAnswerReceived = true;

    /**
     * Guards the answer flag and timeout between callers and the timer thread; run waits on it,
     * and startTimer and prolong notify it.
     */
    private Object lock = new Object();

    public TerminalResponseTimer()
    {
        super();
        this.setName("TerminalResponseTimer");
        // run loops only while this is true; the thread still has to be started with start() after
        // construction.
        isAlive = true;
    }


    public void startTimer()
    {
        Log.d(TAG, "startTimer()");

        synchronized (lock)
        {
            // Setting the flag before notify is what tells run the wake-up came from an answer,
            // not from the wait running out.
            isAnswerReceived = true;

            if (isAnswerReceived)
            {
                lock.notify();
            }
        }
    }

    /**
     * Останавливаемся совсем
     */
    public void stopTimer()
    {
        Log.d(TAG, "stopTimer()");

        synchronized (lock)
        {
            // Keeps a pass that is already past its wait from taking the timeout branch; the
            // interrupt below then breaks any wait in progress.
            isAnswerReceived = true;
        }

        isAlive = false;
        // A thread blocked in lock.wait gets InterruptedException and leaves through the catch in
        // run.
        this.interrupt();
    }

    /**
     * Пролонгация таймера
     *
     * @param time_ms время в миллисекундах
     */
    public void prolong(int time_ms)
    {
        Log.d(TAG, String.format(Locale.getDefault(), "prolong (%d)", timeout));

        //Если ответ получен
        synchronized (lock)
        {
            isAnswerReceived = true;

            lock.notify();

            // Set while the lock is still held, so the woken thread cannot begin its next wait
            // until the new value is in place; a value of 0 makes the next wait unbounded, per
            // Object.wait.
            timeout = time_ms;
        }
    }

    @Override
    public void run()
    {
        while (isAlive)
        {
            try
            {
                if (isAnswerReceived)
                {
                    //очередной ответ был получен
                    Log.d(TAG, "run");
                    // Cleared before waiting; if nothing sets it back during the wait, the next
                    // pass takes the timeout branch. Example: timeout 10000, no answer for 10 s,
                    // wait returns, flag still false, connection reported lost.
                    isAnswerReceived = false; //ответ пока не получен

                    synchronized (lock)
                    {
                        Log.d(TAG, String.format(Locale.getDefault(), "wait (%d)", timeout));

                        // Returns on notify or after timeout ms; both lead back to the flag check
                        // at the top of the loop.
                        lock.wait(timeout);
                        //ждем либо таймаута обмена с пинпадом/терминалом,
                        //либо получения какого-то ответа...
                        // а он получен если isAnswerReceived стало TRUE

                        Log.d(TAG, "notified");
                    }
                }
                else
                {
                    Log.e(TAG, "no answer from pinpad!");
                    Log.w(TAG, "reset response required flag on timeout in " + Thread.currentThread().getName());
                    // Leaves the flag set so a restarted loop would begin with a wait.
                    isAnswerReceived = true;    //чтобы при таймауте флаг ожидания сбрасывался

                    //ошибка связи
                    Log.e(TAG, "Timeout! No answer from terminal");

                    //исходящий адрес сообщения
                    HemsConfig.BANK_DEST_IND = 0;
                    HemsConfig.ECR_DEST_IND = 0;

                    //сообщаем событием потере соединения
                    FirstDataParser.connectionLost();

                    isAlive = false;
                    Log.d(TAG, "interrupt, brake");
                    this.interrupt();
                    // Leaves the loop right after reporting the loss, so connectionLost is called
                    // once per timer thread.
                    break;
                }
            }
            catch (InterruptedException e)
            {
                Log.e(TAG, "InterruptedException");
                // The interrupt from stopTimer ends the thread here.
                break;
            }
        }
    }
}
