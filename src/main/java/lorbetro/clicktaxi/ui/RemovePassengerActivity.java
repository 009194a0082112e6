/*
 * Sends one request to remove a passenger from a shared ride and waits in a dialog for the answer.
 * onCreate reads the order id and the RSPassenger from the intent, hands ReceiverHandler to
 * ClickTaxiCommandHandler and calls requestKickPassenger; replies come back as messages to that
 * handler. A successful reply finishes with RESULT_OK, while a failure, connection error or
 * timeout shows the error panel with Retry and Cancel. Retry resends the same request and Cancel
 * finishes with RESULT_CANCELED. The isWaitingSocketTimeout flag lets only the first 103, 104 or
 * 106 message after each send take effect.
 */
package lorbetro.clicktaxi.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import lorbetro.clicktaxi.ClickTaxiCommandHandler;
import lorbetro.clicktaxi.cmds.RideSharedPassengerKickRequest;
import lorbetro.clicktaxi.cmds.RideSharedPassengerKickResponse;
import lorbetro.clicktaxi.structures.RSPassenger;
import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.xbt2.R;

public class RemovePassengerActivity extends Activity implements View.OnClickListener {
    private final String TAG = RemovePassengerActivity.class.getSimpleName();
    public static final String EXTRA_PASSENGER = "$passenger";
    public static final String EXTRA_ORDER_ID = "$orderid";

    private LinearLayout layoutError, layoutProgress, layoutControls;
    private TextView txtState, txtError;

    private RSPassenger passenger;
    private long orderId;

    /**
     * Built together with the activity, so its messages are handled on the thread that created the
     * activity, where both the view updates and the flag checks run.
     */
    private ReceiverHandler handler = new ReceiverHandler();

    @Override
    public void onCreate(Bundle icicle) {
        Log.d(TAG, "onCreate()");
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // On API level 26 the requested orientation is left unset; every other level uses the
        // configured one.
        if (Build.VERSION.SDK_INT != 26)
            setRequestedOrientation(XBTConfig.screenOrientation);
        if (XBTConfig.switchToNightMode)
            setTheme(R.style.XBT_DIALOG_NIGHT);
        else
            setTheme(R.style.XBT_DIALOG_DAY);

        setContentView(R.layout.clicktaxi_get_passengers);
        setFinishOnTouchOutside(false);

        // идентификатор заказа
        orderId = getIntent().getExtras().getLong(EXTRA_ORDER_ID, 0);
        // пассажир
        passenger = (RSPassenger) getIntent().getSerializableExtra(EXTRA_PASSENGER);

        // инициализация
        layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);

        // панель ошибки скрыта, пока ошибки нет
        layoutError = (LinearLayout) findViewById(R.id.layout_error);
        layoutError.setVisibility(View.GONE);

        // панель управления
        layoutControls = (LinearLayout) findViewById(R.id.layout_controls);
        // Retry and Cancel stay hidden until an error arrives, so the dialog starts out showing
        // only progress.
        layoutControls.setVisibility(View.GONE);

        txtState = (TextView) findViewById(R.id.txt_state);
        txtError = (TextView) findViewById(R.id.txt_error);

        // кнопки
        Button btnRetry = (Button) findViewById(R.id.btn_retry);
        btnRetry.setOnClickListener(this);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);

        // Set before requestKickPassenger so the handler is already in place when the command goes
        // out.
        ClickTaxiCommandHandler.setHandler(handler);
        txtState.setText(R.string.msg_request_clicktaxi_passengers);

        requestKickPassenger();
    }

    private void shutDown() {
        Log.d(TAG, "shutDown()");

        ClickTaxiCommandHandler.removeHandler();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        shutDown();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        finish();
    }

    private boolean isWaitingSocketTimeout = false;

    // отправить запрос на исключение пассажира
    private void requestKickPassenger(){
        RideSharedPassengerKickRequest cmd = new RideSharedPassengerKickRequest();
        cmd.OrderSharedId = orderId;
        // The passenger extra is read without a null check, so it must be present or this line
        // throws; a missing order id is sent as 0.
        cmd.SessionId = passenger.SessionId;
        ClickTaxiCommandHandler.sendCommand(cmd);
        // Armed after each send; the first connection error, timeout or kick response clears it,
        // so later messages of those kinds are ignored until the next request.
        isWaitingSocketTimeout = true;
    }

    private void enableRetry(String error){
        // Posts the error as a message instead of touching the views directly, so the panel switch
        // happens in a later pass of the handler.
        ReceiverHandler h = handler;
        if (h != null)
            h.obtainMessage(h.MSG_ENABLE_RETRY, error).sendToTarget();
    }

    private void displayInfoMessage(String info){
        ReceiverHandler h = handler;
        if (h != null)
            h.obtainMessage(h.MSG_INFO_SUCCESS, info).sendToTarget();
    }

    private void parseClickTaxiKickPassenger(RideSharedPassengerKickResponse resp){
        Log.d(TAG, "passenger kick response received");

        // On success the handler is removed before finishing. On failure the response's status
        // text is shown and the handler stays in place for a retry.
        if (resp.isSuccess()) {
            shutDown();
            this.setResult(RESULT_OK);
            this.finish();
        } else
            enableRetry(resp.getStatus(this));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_retry:
                Log.d(TAG, "[onClick] - TRY AGAIN");

                // Returns the dialog to its progress state, hiding both the error text and the
                // buttons, before resending.
                layoutControls.setVisibility(View.GONE);
                layoutError.setVisibility(View.GONE);
                layoutProgress.setVisibility(View.VISIBLE);
                txtState.setText(R.string.msg_request_clicktaxi_payment);

                requestKickPassenger();

                break;
            // Cancel ends the activity with RESULT_CANCELED after removing the handler, whether or
            // not a request is still outstanding.
            case R.id.btn_cancel:
                Log.d(TAG, "[onClick] - CANCEL");

                shutDown();
                this.setResult(RESULT_CANCELED);
                this.finish();
                break;
        }
    }

    private class ReceiverHandler extends Handler {
        /**
         * These byte constants widen to int in the switch below; 1 and 2 are the codes that
         * displayInfoMessage and enableRetry post.
         */
        public final byte MSG_INFO_SUCCESS = 1;
        public final byte MSG_ENABLE_RETRY = 2;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INFO_SUCCESS:
                    txtState.setText(msg.obj.toString());
                    break;
                case MSG_ENABLE_RETRY:
                    // display error
                    txtError.setText(msg.obj.toString());

                    layoutProgress.setVisibility(View.GONE);
                    layoutError.setVisibility(View.VISIBLE);
                    layoutControls.setVisibility(View.VISIBLE);
                    break;
                case 103:
                    // ошибка соединения
                    if (!isWaitingSocketTimeout)
                        return;

                    // Clearing the flag makes any later 103, 104 or 106 for the same request
                    // return early, so the error panel is shown once.
                    isWaitingSocketTimeout = false;
                    enableRetry(getString(R.string.clicktaxi_payment_connection_problem));
                    break;
                case 104:
                    // таймаут сокета
                    if (!isWaitingSocketTimeout)
                        return;

                    isWaitingSocketTimeout = false;
                    enableRetry(getString(R.string.common_ec_socket_timeout));
                    break;
                case 106:
                    // ответ на исключение пассажира
                    if (!isWaitingSocketTimeout)
                        return;

                    isWaitingSocketTimeout = false;
                    // The cast assumes that message 106 carries a RideSharedPassengerKickResponse
                    // as its obj.
                    parseClickTaxiKickPassenger((RideSharedPassengerKickResponse) msg.obj);
                    break;
            }
        }
    }
}
