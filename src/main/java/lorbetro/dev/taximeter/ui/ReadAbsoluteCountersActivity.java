/*
 * Reads the taximeter's absolute counters, parameters 1 to 20, one request at a time and returns
 * them as text. onCreate registers the activity with TaximeterParser and requests parameter 1;
 * each taximeterParameter callback appends a line and requests the next parameter until the last,
 * then unregisters, puts the text under EXTRA_RESULT with RESULT_OK and finishes. A command error
 * is sent through ReceiverHandler to an error dialog, and no further parameter is requested after
 * it. The other listener callbacks do nothing here.
 */
package lorbetro.dev.taximeter.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import java.util.Locale;

import lorbetro.config.XBTConfig;
import lorbetro.dev.taximeter.TaximeterController;
import lorbetro.dev.taximeter.TaximeterParser;
import lorbetro.dev.taximeter.commands.HaleResponse;
import lorbetro.dev.taximeter.commands.ReadTaximeterDataResponse;
import lorbetro.dev.taximeter.commands.ReadTaximeterParameterResponse;
import lorbetro.dev.taximeter.commands.ReadTripInfoResponse;
import lorbetro.dev.taximeter.commands.TaxCmdAnswer;
import lorbetro.dev.taximeter.commands.WriteDiscountResponse;
import lorbetro.dev.taximeter.commands.WriteDriverNumberResponse;
import lorbetro.dev.taximeter.commands.WriteExtraResponse;
import lorbetro.dev.taximeter.commands.WriteFixedPriceResponse;
import lorbetro.dev.taximeter.commands.WriteFutureTariffResponse;
import lorbetro.dev.taximeter.commands.WriteTariffNumResponse;
import lorbetro.dev.taximeter.commands.WriteTaximeterFunctionResponse;
import lorbetro.dev.taximeter.commands.WriteTipsResponse;
import lorbetro.dev.taximeter.interfaces.TaximeterInterface;
import lorbetro.log.Log;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt2.R;

/**
 * <h3>ReadAbsoluteCountersActivity</h3>
 * <p>
 * Reads the absolute counters of the taximeter one by one
 * and returns them as the activity result.
 */

public class ReadAbsoluteCountersActivity extends XbtBaseActivity implements TaximeterInterface {
    private final String TAG = ReadAbsoluteCountersActivity.class.getSimpleName();

    /**
     * The no-argument Handler binds to the looper of the thread building the activity, so the
     * dialogs it opens run on the main thread.
     */
    private ReceiverHandler handler = new ReceiverHandler();

    /**
     * Intent extra key under which the caller finds the collected counter text.
     */
    public static final String EXTRA_RESULT = "$absres";

    /**
     * Collects one "AKZ nn = value" line per parameter, each ending in a newline.
     */
    StringBuffer strCounters = new StringBuffer();
    /**
     * Number of the parameter whose response is awaited; advanced only in taximeterParameter.
     */
    short currentCounter = 1;
    /**
     * Last parameter read; with the count starting at 1 the result holds up to 20 lines.
     */
    final short maxCounter = 20;

    /**
     * Create
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "LOYALTY READING - onCreate()");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Orientation is forced on every Android version except API level 26 (O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(XBTConfig.screenOrientation);
        }

        if (XBTConfig.switchToNightMode) {
            setTheme(R.style.XBT_DIALOG_NIGHT);
        } else {
            setTheme(R.style.XBT_DIALOG_DAY);
        }
        setContentView(R.layout.abs_counters_reading);
        setFinishOnTouchOutside(false);

        // The listener is registered before the first request so its response is routed to this
        // activity.
        currentCounter = 1;
        TaximeterParser.setTaximeterInterface(this);
        TaximeterController.readTaximeterParameter(currentCounter);
    }

    @Override
    public void onBackPressed() {
        // Back unregisters and closes without calling setResult, so the caller receives
        // RESULT_CANCELED and no counters.
        Log.w(TAG, "onBackPressed() - turned off!!!");
        shutdown();
        finish();
    }

    private void shutdown() {
        Log.d(TAG, "shutdown()");
        TaximeterParser.removeTaximeterInterface();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Unregistering again on destroy covers exits that skip onBackPressed; after a normal
        // finish shutdown has already run once.
        shutdown();
        super.onDestroy();
        finish();
    }

    /* (non-Javadoc)
     * @see lorbetro.dev.taximeter.interfaces.TaximeterInterface#taximeterStatus(byte, byte)
     */
    @Override
    public void taximeterStatus(byte status, byte statusDetail) {

    }

    /* (non-Javadoc)
     * @see lorbetro.dev.taximeter.interfaces.TaximeterInterface#tripInfo(lorbetro.dev.taximeter.commands.ReadTripInfoResponse)
     */
    @Override
    public void tripInfo(ReadTripInfoResponse response) {

    }

    /* (non-Javadoc)
     * @see lorbetro.dev.taximeter.interfaces.TaximeterInterface#commandError(lorbetro.dev.taximeter.commands.TaxCmdAnswer)
     */
    @Override
    public void commandError(TaxCmdAnswer answer) {
        // The error text comes from the answer's code; the message is posted to the handler so the
        // dialog opens on its thread. Nothing here requests another parameter, so reading stops
        // after an error.
        Log.e(TAG, "Taximeter command error");
        if (handler != null) {
            Message msg = handler.obtainMessage(ReceiverHandler.MSG_INFO_ERROR,
                    answer.getMessageByCode(this));
            msg.sendToTarget();
        }
    }

    /* (non-Javadoc)
     * @see lorbetro.dev.taximeter.interfaces.TaximeterInterface#functionResponse(lorbetro.dev.taximeter.commands.WriteTaximeterFunctionResponse)
     */
    @Override
    public void functionResponse(WriteTaximeterFunctionResponse response) {

    }

    /* (non-Javadoc)
     * @see lorbetro.dev.taximeter.interfaces.TaximeterInterface#tripExtras(lorbetro.dev.taximeter.commands.WriteExtraResponse)
     */
    @Override
    public void tripExtras(WriteExtraResponse response) {

    }

    /* (non-Javadoc)
     * @see lorbetro.dev.taximeter.interfaces.TaximeterInterface#tripTips(lorbetro.dev.taximeter.commands.WriteTipsResponse)
     */
    @Override
    public void tripTips(WriteTipsResponse response) {

    }

    /* (non-Javadoc)
     * @see lorbetro.dev.taximeter.interfaces.TaximeterInterface#tripDiscount(lorbetro.dev.taximeter.commands.WriteDiscountResponse)
     */
    @Override
    public void tripDiscount(WriteDiscountResponse response) {

    }

    /* (non-Javadoc)
     * @see lorbetro.dev.taximeter.interfaces.TaximeterInterface#taximeterDataResponse(lorbetro.dev.taximeter.commands.ReadTaximeterDataResponse)
     */
    @Override
    public void taximeterDataResponse(ReadTaximeterDataResponse response) {

    }

    /* (non-Javadoc)
     * @see lorbetro.dev.taximeter.interfaces.TaximeterInterface#startTariffNumResponse(lorbetro.dev.taximeter.commands.WriteTariffNumResponse)
     */
    @Override
    public void startTariffNumResponse(WriteTariffNumResponse response) {

    }

    /* (non-Javadoc)
     * @see lorbetro.dev.taximeter.interfaces.TaximeterInterface#futureTariffResponse(lorbetro.dev.taximeter.commands.WriteFutureTariffResponse)
     */
    @Override
    public void futureTariffResponse(WriteFutureTariffResponse response) {

    }

    /* (non-Javadoc)
     * @see lorbetro.dev.taximeter.interfaces.TaximeterInterface#driverNumber(lorbetro.dev.taximeter.commands.WriteDriverNumberResponse)
     */
    @Override
    public void driverNumber(WriteDriverNumberResponse response) {

    }

    /* (non-Javadoc)
     * @see lorbetro.dev.taximeter.interfaces.TaximeterInterface#fixedPriceResponse(lorbetro.dev.taximeter.commands.WriteFixedPriceResponse)
     */
    @Override
    public void fixedPriceResponse(WriteFixedPriceResponse response) {

    }

    /* (non-Javadoc)
     * @see lorbetro.dev.taximeter.interfaces.TaximeterInterface#taximeterParameter(lorbetro.dev.taximeter.commands.ReadTaximeterParameterResponse)
     */
    @Override
    public void taximeterParameter(ReadTaximeterParameterResponse response) {
        Log.i(TAG, "Taximeter parameter response!");
        // A response flagged as an error still counts: its line uses currentCounter as the number
        // and getFercErc as the value, and reading moves on.
        if (response.isErrorResponse()) {
            if (currentCounter < maxCounter) {
                Log.d(TAG, String.format(Locale.getDefault(), "AKZ %02d = %s", currentCounter, response.getFercErc()));
                strCounters.append(String.format(Locale.getDefault(), "AKZ %02d = %s\n", currentCounter, response.getFercErc()));
                currentCounter++;

                // Only one request is outstanding at a time; the next one is sent from within this
                // callback.
                TaximeterController.readTaximeterParameter(currentCounter);
            } else {
                Log.d(TAG, "ALL COUNTERS READ");
                shutdown();
                Log.d(TAG, strCounters.toString());

                Intent i = new Intent();
                i.putExtra(EXTRA_RESULT, strCounters.toString());
                setResult(RESULT_OK, i);
                finish();
            }
        } else {
            // On success the line is numbered by the code the response carries, not by
            // currentCounter.
            short code = response.getPinCode();
            int value = response.getValue();
            Log.d(TAG, String.format(Locale.getDefault(), "AKZ %02d = %d", code, value));
            strCounters.append(String.format(Locale.getDefault(), "AKZ %02d = %d\n", code, value));

            // The check runs after appending, e.g. a response with currentCounter at 19 raises it
            // to 20 and requests parameter 20, and that response ends the reading.
            if (currentCounter < maxCounter) {
                currentCounter++;
                TaximeterController.readTaximeterParameter(currentCounter);
            } else {
                Log.d(TAG, "ALL COUNTERS READ");
                // Unregistering before finishing keeps later taximeter responses from reaching
                // this closing activity.
                shutdown();
                Log.d(TAG, strCounters.toString());

                Intent i = new Intent();
                i.putExtra(EXTRA_RESULT, strCounters.toString());
                setResult(RESULT_OK, i);
                finish();
            }
        }
    }

    /**
     * Posts the response's error message to the handler for a dialog and returns true for an error
     * response, false otherwise.
     */
    private boolean isErrorResponse(HaleResponse response) {
        if (response.isErrorResponse()) {
            if (handler != null) {
                Message msg = handler.obtainMessage(ReceiverHandler.MSG_INFO_ERROR, response.getErrorMessage());
                msg.sendToTarget();
            }
            return true;
        }
        return false;
    }

    /**
     * Shows success and error dialogs on the UI thread
     */
    private class ReceiverHandler extends Handler {
        public static final byte MSG_INFO_SUCCESS = 1;
        public static final byte MSG_INFO_ERROR = 2;

        @Override
        public void handleMessage(Message msg) {
            // Success and error codes map to the matching dialog with obj's text; any other code
            // is ignored.
            switch (msg.what) {
                case MSG_INFO_SUCCESS:
                    // Show success
                    showSuccessDialog(msg.obj.toString());
                    break;
                case MSG_INFO_ERROR:
                    // Show error
                    showErrorDialog(msg.obj.toString());
                    break;
            }
        }
    }


}
