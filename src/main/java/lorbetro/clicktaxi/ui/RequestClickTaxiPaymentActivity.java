/*
 * Asks, through ClickTaxiCommandHandler, for the payment method of an order and returns the chosen
 * method to the calling activity. onCreate reads the order, shared order and brand ids, the price,
 * the route, the forced flag, the preselected payment type and the session id from the intent. It
 * then registers ReceiverHandler and sends a NeedPaymentXtaxiRequest. A reply of type 1 or 3
 * finishes at once with that type in the result. Types 2 and 4 keep the dialog open until a
 * PaymentCompletedXtaxiEvent carries an LPB or AlfaBank payment, and errors or timeouts show Retry
 * and Cancel.
 */
package lorbetro.clicktaxi.ui;

import android.content.Intent;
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
import lorbetro.clicktaxi.cmds.NeedPaymentXtaxiRequest;
import lorbetro.clicktaxi.cmds.NeedPaymentXtaxiResponse;
import lorbetro.clicktaxi.cmds.PaymentCompletedXtaxiEvent;
import lorbetro.clicktaxi.structures.AlfaBankPayment;
import lorbetro.clicktaxi.structures.LpbPayment;
import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.Utils;
import lorbetro.xbt2.R;

public class RequestClickTaxiPaymentActivity extends XbtBaseActivity implements View.OnClickListener {
    private final String TAG = RequestClickTaxiPaymentActivity.class.getSimpleName();

    public static final String EXTRA_PRICE = "$price";
    public static final String EXTRA_BRAND_ID = "$brandid";
    public static final String EXTRA_ORDER_ID = "$orderid";
    public static final String EXTRA_RS_ORDER_ID = "$rsorderid";
    public static final String EXTRA_FROM = "$from";
    public static final String EXTRA_TO = "$to";
    public static final String EXTRA_PAYMENT_LPB = "$paylpb";
    public static final String EXTRA_PAYMENT_ALFABANK = "$payalfabank";
    public static final String EXTRA_PAYMENT_TYPE = "$paytype";
    public static final String EXTRA_FORCED = "$forced";
    public static final String EXTRA_PRE_SELECTED_PAYMENT = "$preselectedpayment";
    public static final String EXTRA_SESSION_ID = "$sessionid";
    public static final String EXTRA_CLIENT_CARD = "$clientcard";

    private LinearLayout layoutError, layoutProgress, layoutControls;
    private TextView txtState, txtError;

    private double price;
    private long orderId, brandId, rsOrderId;
    private String from, to;
    private boolean forced;
    private int preSelectedPayment;
    private Long sessionId;

    /**
     * Built together with the activity, so its messages run on the thread that created the
     * activity, the same thread the views and the flag are used on.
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

        setContentView(R.layout.clicktaxi_payment);
        setFinishOnTouchOutside(false);
        setTitle(R.string.label_auto_client_card);

        // инициализация
        layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);

        // панель ошибки скрыта, пока ошибки нет
        layoutError = (LinearLayout) findViewById(R.id.layout_error);
        layoutError.setVisibility(View.GONE);

        // панель управления
        layoutControls = (LinearLayout) findViewById(R.id.layout_controls);
        // Retry and Cancel stay hidden until enableRetry posts an error.
        layoutControls.setVisibility(View.GONE);

        txtState = (TextView) findViewById(R.id.txt_state);
        txtError = (TextView) findViewById(R.id.txt_error);

        // кнопки
        Button btnRetry = (Button) findViewById(R.id.btn_retry);
        btnRetry.setOnClickListener(this);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);

        // идентификатор заказа
        orderId = getIntent().getExtras().getLong(EXTRA_ORDER_ID, 0);
        // идентификатор общего заказа
        rsOrderId = getIntent().getExtras().getLong(EXTRA_RS_ORDER_ID, 0);
        // идентификатор бренда
        brandId = getIntent().getExtras().getLong(EXTRA_BRAND_ID, 71);
        // цена
        price = getIntent().getExtras().getDouble(EXTRA_PRICE, 0);
        // откуда
        from = getIntent().getExtras().getString(EXTRA_FROM, "");
        // куда
        to = getIntent().getExtras().getString(EXTRA_TO, "");
        // принудительно требовать оплату
        forced = getIntent().getExtras().getBoolean(EXTRA_FORCED, false);
        // выбранный способ оплаты
        preSelectedPayment = getIntent().getExtras().getInt(EXTRA_PRE_SELECTED_PAYMENT, 0);
        // The field is a boxed Long but is filled from getLong, so it holds 0 rather than null
        // when the extra is missing.
        sessionId = getIntent().getExtras().getLong(EXTRA_SESSION_ID);

        // Handed over before the first request goes out; shutDown removes it again on back, on
        // cancel and on each of the four result paths.
        ClickTaxiCommandHandler.setHandler(handler);
        txtState.setText(R.string.msg_request_clicktaxi_payment);

        requestClickTaxiPayment();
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

    // отправить запрос на оплату
    private void requestClickTaxiPayment() {
        NeedPaymentXtaxiRequest cmd = new NeedPaymentXtaxiRequest();
        // Currency and CurrencyCode both come from XBTConfig.BASE_CURRENCY, and Currency is first
        // converted by Utils.getCurrencyByCode.
        cmd.Currency = Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY);
        cmd.CurrencyCode = XBTConfig.BASE_CURRENCY;
        cmd.Price = price;
        cmd.OrderId = orderId;
        cmd.SharedOrderId = rsOrderId;
        cmd.BrandId = brandId;
        cmd.From = from;
        cmd.To = to;
        cmd.Forced = forced;
        // This starts as the value from EXTRA_PRE_SELECTED_PAYMENT; after a reply of type 0 it is
        // set to that 0, so any resend sends 0.
        cmd.PaymentType = preSelectedPayment;
        cmd.SessionId = sessionId;

        ClickTaxiCommandHandler.sendCommand(cmd);
        // Armed after each send so that message 103 or 104 can open Retry.
        isWaitingSocketTimeout = true;
        // Only the first request carries the caller's forced flag; every retry through the button
        // sends Forced as false.
        forced = false;
    }

    private void enableRetry(String error) {
        ReceiverHandler h = handler;
        if (h != null)
            h.obtainMessage(h.MSG_ENABLE_RETRY, error).sendToTarget();
    }

    private void displayInfoMessage(String info) {
        ReceiverHandler h = handler;
        if (h != null)
            h.obtainMessage(h.MSG_INFO_SUCCESS, info).sendToTarget();
    }

    /**
     * Payment type 1 carries no payment object. The session id is added only when the response
     * supplied one, so a null leaves the key absent and the reader's getLong default applies.
     */
    private void returnCashResult(Long sessionId) {
        Log.d(TAG, "returnCashResult()");

        shutDown();

        Intent resultIntent = new Intent();
        Bundle arguments = new Bundle();
        // наличные
        arguments.putInt(EXTRA_PAYMENT_TYPE, 1);
        if (sessionId != null) arguments.putLong(EXTRA_SESSION_ID, sessionId);
        resultIntent.putExtras(arguments);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Works like the cash result but with type 3 and the client card string from the response,
     * which is stored even if it is null.
     */
    private void returnClientCardResult(Long sessionId, String clientCard) {
        Log.d(TAG, "returnClientCardResult()");

        shutDown();

        Intent resultIntent = new Intent();
        Bundle arguments = new Bundle();
        // клиентская карта
        arguments.putInt(EXTRA_PAYMENT_TYPE, 3);
        arguments.putString(EXTRA_CLIENT_CARD, clientCard);
        if (sessionId != null) arguments.putLong(EXTRA_SESSION_ID, sessionId);
        resultIntent.putExtras(arguments);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Takes a primitive long, so the session id is always written, unlike in the cash and client
     * card results.
     */
    private void returnLpbResult(long sessionId, LpbPayment payment) {
        Log.d(TAG, "returnLpbResult()");

        shutDown();

        // set result with payment parameters
        Intent resultIntent = new Intent();
        Bundle arguments = new Bundle();
        arguments.putInt(EXTRA_PAYMENT_TYPE, 2);
        arguments.putSerializable(EXTRA_PAYMENT_LPB, payment);
        arguments.putLong(EXTRA_SESSION_ID, sessionId);
        resultIntent.putExtras(arguments);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Has the same shape as the LPB result, with payment type 4 and the AlfaBank payment stored
     * under EXTRA_PAYMENT_ALFABANK.
     */
    private void returnAlfaBankResult(long sessionId, AlfaBankPayment payment) {
        Log.d(TAG, "returnAlfaBankPayment()");

        shutDown();

        // set result with payment parameters
        Intent resultIntent = new Intent();
        Bundle arguments = new Bundle();
        arguments.putInt(EXTRA_PAYMENT_TYPE, 4);
        arguments.putSerializable(EXTRA_PAYMENT_ALFABANK, payment);
        arguments.putLong(EXTRA_SESSION_ID, sessionId);
        resultIntent.putExtras(arguments);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void parseNeedPaymentResponse(NeedPaymentXtaxiResponse resp) {
        Log.i(TAG, "need payment received");

        // A non-zero ErrorCode skips the switch and shows the response's status text with Retry; a
        // zero code dispatches on PaymentType.
        if (resp.ErrorCode == 0) {
            // A PaymentType outside 0 to 4 matches no case and only re-arms the flag below.
            switch (resp.PaymentType) {
                // Type 0 keeps the dialog open with no payment chosen yet, and the stored
                // preselection becomes 0 for any later resend.
                case 0:
                    Log.e(TAG, "No payment selected!");
                    preSelectedPayment = resp.PaymentType;
                    break;
                case 1:
                    Log.w(TAG, "Cash selected!");
                    returnCashResult(resp.SessionId);
                    break;
                // Types 2 and 4 only log here; the activity stays open until message 102 delivers
                // the completed payment.
                case 2:
                    Log.w(TAG, "LPB selected! Waiting for payment!");
                    break;
                case 4:
                    Log.w(TAG, "ALFABANK selected! Waiting for payment!");
                    break;
                case 3:
                    Log.w(TAG, "client card selected!");
                    returnClientCardResult(resp.SessionId, resp.ClientCard);
                    break;
            }
            // Re-armed after every successful reply, including types 1 and 3 that have already
            // called finish, so a connection error or timeout while the dialog waits for the
            // payment event still opens Retry.
            isWaitingSocketTimeout = true;
        } else enableRetry(resp.getStatus(this));
    }

    private void parseClickTaxiPaymentResult(PaymentCompletedXtaxiEvent resp) {
        Log.i(TAG, "click taxi payment result received");

        // The LPB payment is checked first. An event carrying neither payment is only logged, and
        // the dialog keeps waiting with the flag already cleared by the handler.
        if (resp.Payment != null) returnLpbResult(resp.SessionId, resp.Payment);
        else if (resp.PaymentAlfaBank != null)
            returnAlfaBankResult(resp.SessionId, resp.PaymentAlfaBank);
        else Log.e(TAG, "Unknown payment received!");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_retry:
                Log.d(TAG, "[onClick] - TRY AGAIN");

                // Returns the dialog to its progress state, hiding the error text and the buttons,
                // before resending.
                layoutControls.setVisibility(View.GONE);
                layoutError.setVisibility(View.GONE);
                layoutProgress.setVisibility(View.VISIBLE);
                txtState.setText(R.string.msg_request_clicktaxi_payment);

                requestClickTaxiPayment();

                break;
            // Cancel removes the handler and reports RESULT_CANCELED even while a reply or a
            // payment event is still pending.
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

                    // Clearing the flag makes a second 103 or 104 for the same wait return early,
                    // so the error panel is shown only once.
                    isWaitingSocketTimeout = false;
                    enableRetry(getString(R.string.clicktaxi_payment_connection_problem));
                    break;
                case 104:
                    // таймаут сокета
                    if (!isWaitingSocketTimeout)
                        return;

                    isWaitingSocketTimeout = false;
                    enableRetry(getString(R.string.clicktaxi_payment_socket_timeout));
                    break;
                case 101:
                    // ответ на запрос оплаты
                    isWaitingSocketTimeout = false;
                    // Unlike 103 and 104, messages 101 and 102 are handled whether or not the flag
                    // is set, and they clear it first; parseNeedPaymentResponse may set it again.
                    parseNeedPaymentResponse((NeedPaymentXtaxiResponse) msg.obj);
                    break;
                case 102:
                    // оплата завершена
                    isWaitingSocketTimeout = false;
                    // The cast assumes that message 102 carries a PaymentCompletedXtaxiEvent as
                    // its obj.
                    parseClickTaxiPaymentResult((PaymentCompletedXtaxiEvent) msg.obj);
                    break;
            }
        }
    }
}
