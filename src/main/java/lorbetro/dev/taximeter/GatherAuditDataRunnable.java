/*
 * Reads parameter 0x0700 and then counters 1 to 20 from the taximeter, one request at a time, and
 * hands the results to a listener. run() registers this object with TaximeterParser, sends the
 * first request and then only sleeps. Each taximeterParameter callback stores the answer and sends
 * the next request, so the chain of responses drives the whole read. After counter 20 is answered,
 * run() unregisters and calls success. Counters 1, 2, 3, 4 and 12 are re-read until two reads in a
 * row match the value already stored.
 */
package lorbetro.dev.taximeter;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import lorbetro.dev.taximeter.commands.ReadTaximeterParameterResponse;
import lorbetro.dev.taximeter.commands.TaxCmdAnswer;
import lorbetro.dev.taximeter.interfaces.TaxCountersInterface;
import lorbetro.dev.taximeter.structures.AbsCounters;
import lorbetro.log.Log;

public class GatherAuditDataRunnable implements Runnable, TaxCountersInterface {
    public final String TAG = GatherAuditDataRunnable.class.getSimpleName();
    private AbsCounters mCounters;
    private GatherAuditDataInterface mListener;
    private Context mContext;
    private short currentCounter = 0x0001;
    /**
     * Counters 1 through 20 inclusive are requested.
     */
    private final short maxCounter = 20;
    private int mCurrentImportantCounter;
    /**
     * Set to Integer.MIN_VALUE if the 0x0700 read answers with an error.
     */
    private int mPCSU;

    private final ArrayList<Integer> IMPORTANT_COUNTERS = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 12));
    /**
     * Consecutive reads of an important counter that matched the stored value; reset to 0 on a
     * mismatch and after each counter is finished.
     */
    private int mSuccessfulTries = 0;
    private boolean isCompleted = false;
    private boolean isTerminated = false;

    public GatherAuditDataRunnable(Context context, GatherAuditDataInterface listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    public void start() {
        new Thread(this, "GETDATA").start();
    }

    /**
     * The wait loop sees the flag within about one second and returns without calling success.
     */
    public void terminate() {
        isTerminated = true;
    }

    @Override
    public void run() {
        TaximeterParser.setTaxCountersInterface(this);
        mCounters = new AbsCounters();

        // Parameter 0x0700 is read first, and the callback recognises its answer by this value.
        currentCounter = 0x0700;
        TaximeterController.readTaximeterParameter(currentCounter);

        while (!isCompleted && !isTerminated) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        TaximeterParser.removeTaxCountersInterface();

        if (isTerminated) {
            return;
        }
        if (mListener != null) {
            mListener.success(mPCSU, mCounters);
        }

    }

    @Override
    public void commandError(TaxCmdAnswer answer) {
        Log.e(TAG, String.format(Locale.US, "cmd error = %d - %s", answer.result, answer.getMessageByCode()));
        if (mListener != null) {
            mListener.error(answer.result, answer.getMessageByCode());
        }
    }

    @Override
    public void taximeterParameter(ReadTaximeterParameterResponse response) {
        Log.i(TAG, "Taximeter parameter response!");
        // Later counters stay within 1 to 20, so this branch handles only the first response.
        if (currentCounter == 0x0700) { //1792
            if (response.isErrorResponse()) {
                Log.e(TAG, String.format(Locale.US, "P.CSU %02d = %s", currentCounter, response.getFercErc()));
                mPCSU = Integer.MIN_VALUE;
            } else {
                short pin = response.getPinCode();
                int value = response.getValue();
                Log.d(TAG, String.format(Locale.US, "P.CSU %02d = %d", pin, value));
                mPCSU = value;
            }

            currentCounter = 1;
            TaximeterController.readTaximeterParameter(currentCounter);
            return;
        }

        if (response.isErrorResponse()) {
            Log.e(TAG, String.format(Locale.US, "AKZ %02d = %s", currentCounter, response.getFercErc()));
            // A failed counter is stored as Integer.MIN_VALUE and not retried, even when it is an
            // important one.
            mCounters.setCounter(currentCounter, Integer.MIN_VALUE);
            if (currentCounter < maxCounter) {
                currentCounter++;
                TaximeterController.readTaximeterParameter(currentCounter);
                return;
            }
            Log.d(TAG, "ALL COUNTERS READ");
            isCompleted = true;
        } else {
            short pin = response.getPinCode();
            int value = response.getValue();
            Log.d(TAG, String.format(Locale.US, "AKZ %02d = %d", pin, value));

            // Example, with counter 2 answering 500 each time and another value stored: the first
            // read mismatches, stores 500 and re-reads; the second sets tries to 1 and re-reads;
            // the third sets tries to 2 and falls through to advance.
            if (IMPORTANT_COUNTERS.contains(Integer.valueOf(currentCounter))
                    && mSuccessfulTries >= 0 && mSuccessfulTries < 2) {
                mCurrentImportantCounter = currentCounter;
                if (mCounters.getCounterValue(currentCounter) == value) {
                    mSuccessfulTries++;

                    Log.w(TAG, String.format(Locale.US, "AKZ %02d, tries completed = %d", pin, mSuccessfulTries));
                    if (mSuccessfulTries < 2) {
                        TaximeterController.readTaximeterParameter(currentCounter);
                        return;
                    }
                } else {
                    // Logged only when the stored value is nonzero; either way the new read
                    // replaces it and counting restarts.
                    if (mCounters.getCounterValue(currentCounter) != 0) {
                        Log.e(TAG, "INCORRECT PARAMETER VALUE DETECTED!");
                    }
                    mCounters.setCounter(currentCounter, value);

                    mSuccessfulTries = 0;
                    Log.w(TAG, String.format(Locale.US, "AKZ %02d, tries completed = %d", pin, mSuccessfulTries));
                    TaximeterController.readTaximeterParameter(currentCounter);
                    return;
                }
            }


            mSuccessfulTries = 0;
            mCounters.setCounter(currentCounter, value);

            // After counter 20, no request is sent, and isCompleted lets run() report success.
            if (currentCounter < maxCounter) {
                currentCounter++;
                TaximeterController.readTaximeterParameter(currentCounter);
                return;
            }
            Log.d(TAG, "ALL COUNTERS READ");
            isCompleted = true;
        }
    }

    @Override
    public void taximeterStatus(byte status, byte errCount) {

    }

    /**
     * success receives P.CSU and the counters, with Integer.MIN_VALUE wherever a read failed.
     * error may be called once per failed command.
     */
    public interface GatherAuditDataInterface {
        void success(int pcsu, AbsCounters mCounters);

        void error(int errCode, String errMsg);
    }
}
