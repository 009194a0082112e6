/*
 * Displays one paycheck from the history, looked up in PaycheckContainer by the "id" extra, and
 * lets the driver close it, page to a neighbouring paycheck, print it or open its passengers
 * screen. onCreate calls initView before showPaycheck, which fills the labels and then runs
 * refreshButtons, refreshPayment and reCalculatePrice; the last of these may rewrite the total and
 * store the paycheck back in the container. Print buttons are disabled when pressed and enabled
 * again five seconds later by a delayed ReceiverHandler message. OK, back and both scroll buttons
 * end in shutdown, which drops that pending message and evicts an accepted paycheck from the
 * cache.
 */
package lorbetro.dev.taximeter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import lorbetro.cache.PaycheckContainer;
import lorbetro.clicktaxi.ui.HistoryReceiptRsoPassengersActivity;
import lorbetro.config.XBTConfig;
import lorbetro.dev.canprinter.ui.PrintActivity;
import lorbetro.dev.taximeter.structures.Paycheck;
import lorbetro.dev.taximeter.templates.TemplateManager;
import lorbetro.log.Log;
import lorbetro.ui.GetPaycheckActivity;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.utils.Base64;
import lorbetro.utils.Utils;
import lorbetro.xbt2.R;

/**
 * Shows a paycheck from the history
 */
public class HistoryReceipt extends XbtBaseActivity implements View.OnClickListener {
    private static final String TAG = "HistoryReceipt";

    /**
     * Views looked up once in initView and reused by showPaycheck, refreshButtons and
     * refreshPayment; they stay null until initView runs, so it must come first.
     */
    private TextView txtPaymentMethod;
    private TextView txtClientCard;
    private TextView txtDiscountCard;
    private TextView txtDiscount;
    private Button btnOK;
    private Button btnPrintPaycheck;
    private Button btnPrintCopy;
    private Button btnRsoPassengers;
    private ImageView btnScrollPrev;
    private ImageView btnScrollNext;

    /**
     * Milliseconds a print button stays disabled after a press before ReceiverHandler enables it
     * again.
     */
    private final int BUTTON_VISIBILITY_TIMEOUT = 5000;

    /**
     * Decides whether the OK and print buttons can appear; set once in onCreate and only read
     * afterwards.
     */
    private boolean isPayed = false;
    /**
     * Created in a field initializer, so the no-argument Handler binds to the looper of the thread
     * that builds the activity, the main thread, and its messages run there.
     */
    private ReceiverHandler receiverHandler = new ReceiverHandler();
    /**
     * The object held by PaycheckContainer, not a private copy made here, so edits such as
     * clearing DISCOUNT_CARD or setting TOTAL_PRICE act on that same object.
     */
    private Paycheck paycheck = null;

    /**
     * Position handed back to GetPaycheckActivity when paging; read from the "offset" extra, 0
     * when absent.
     */
    private int offset = 0;

    @Override
    public void onCreate(Bundle icicle) {
        Log.i(TAG, "PAYCHECK - onCreate()");
        super.onCreate(icicle);

        // Orientation and theme are applied before setContentView so the layout is inflated with
        // the chosen day or night style.
        setRequestedOrientation(XBTConfig.screenOrientation);
        if (XBTConfig.switchToNightMode) {
            setTheme(R.style.XBT_NIGHT);
        } else {
            setTheme(R.style.XBT_DAY);
        }
        setContentView(R.layout.history_receipt);
        setFinishOnTouchOutside(false);
        // Must run before showPaycheck, whose refresh methods use the cached fields.
        initView();

        Bundle bundle = getIntent().getExtras();
        // getInt gives 0 when "id" is missing, and that 0 is then looked up like any other id.
        int id = bundle.getInt("id");
        offset = bundle.getInt("offset", 0);
        paycheck = PaycheckContainer.get(id);
        // With no paycheck the method stops here, so the labels keep their layout defaults and no
        // refresh or price calculation runs.
        if (paycheck == null) {
            Log.e(TAG, "No paycheck for value " + id);
            return;
        }

        // A cancelled trip counts as paid whatever its PAYMENT; otherwise any non-zero payment
        // code does, e.g. PAYMENT 0 gives false and PAYMENT 2 gives true.
        if (paycheck.isStornofahrt()) {
            isPayed = true;
        } else {
            isPayed = paycheck.PAYMENT != 0;
        }

        showPaycheck();
    }

    /**
     * Displays paycheck
     */

    private void showPaycheck() {
        Log.i(TAG, "showPaycheck()");

        // A non-zero manual receipt number takes priority over RECEIPT_NUM, and the same number
        // goes into both receipt labels.
        if (paycheck.MAN_RECEIPT_NUM != 0) {
            ((TextView) findViewById(R.id.text_paycheck_check_no)).setText(String.valueOf(paycheck.MAN_RECEIPT_NUM));
            ((TextView) findViewById(R.id.text_paycheck_check_no2)).setText(String.valueOf(paycheck.MAN_RECEIPT_NUM));

        } else {
            ((TextView) findViewById(R.id.text_paycheck_check_no)).setText(String.valueOf(paycheck.RECEIPT_NUM));
            ((TextView) findViewById(R.id.text_paycheck_check_no2)).setText(String.valueOf(paycheck.RECEIPT_NUM));
        }

        ((TextView) findViewById(R.id.text_paycheck_trip_date)).setText(paycheck.DATE);
        ((TextView) findViewById(R.id.text_paycheck_trip_time)).setText(String.format("%s-%s", paycheck.START_TIME, paycheck.END_TIME));

        // Each optional row is explicitly shown or hidden, so its layout default never decides
        // whether an empty address appears.
        if (!TextUtils.isEmpty(paycheck.ADDR_FROM)) {
            findViewById(R.id.row_addr_from).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.text_paycheck_addr_from)).setText(paycheck.ADDR_FROM);
        } else {
            findViewById(R.id.row_addr_from).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(paycheck.ADDR_TO)) {
            findViewById(R.id.row_addr_to).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.text_paycheck_addr_to)).setText(paycheck.ADDR_TO);
        } else {
            findViewById(R.id.row_addr_to).setVisibility(View.GONE);
        }

        // A non-empty waypoint text loses its first two characters before display; an empty one
        // hides the row.
        String waypoints = paycheck.getWaypoints();
        if (!waypoints.equals("")) {
            // strip the first two characters
            waypoints = waypoints.substring(2);
            findViewById(R.id.row_waypoints).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.text_paycheck_waypoints)).setText(waypoints);
        } else {
            findViewById(R.id.row_waypoints).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(paycheck.CLIENT_NAME)) {
            findViewById(R.id.row_client_name).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.text_paycheck_client_name)).setText(paycheck.CLIENT_NAME);
        } else {
            findViewById(R.id.row_client_name).setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.text_paycheck_distance)).setText(String.valueOf(paycheck.DISTANCE));
        ((TextView) findViewById(R.id.text_paycheck_extras)).setText(String.format(Locale.getDefault(), XBTConfig.decformat, paycheck.EXTRA / XBTConfig.decimalCorrection));

        // Unlike the rows above there is no else, so with a null or empty extras list this row
        // keeps the visibility given in the layout. Money values here are divided by
        // XBTConfig.decimalCorrection and formatted with XBTConfig.decformat in the default
        // locale.
        if ((paycheck.extrasList != null) && (paycheck.extrasList.size() != 0)) {
            findViewById(R.id.row_extras_list).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.text_paycheck_extras_list)).setText(paycheck.getPredefinedExtras());
        }
        ((TextView) findViewById(R.id.text_paycheck_fare)).setText(String.format(Locale.getDefault(), XBTConfig.decformat, paycheck.FARE / XBTConfig.decimalCorrection));
        ((TextView) findViewById(R.id.text_paycheck_tips)).setText(String.format(Locale.getDefault(), XBTConfig.decformat, paycheck.TIPS / XBTConfig.decimalCorrection));

        // an empty or MOBILLY discount card is not shown
        if ((!paycheck.DISCOUNT_CARD.equals("")) && (!paycheck.DISCOUNT_CARD.equals("MOBILLY"))) {
            // The card label is set in both branches so it never keeps an older text.
            txtDiscountCard.setText(paycheck.DISCOUNT_CARD);
        } else {
            // The else branch also clears DISCOUNT_CARD on the paycheck itself, so the object
            // later passed to printing and to the passengers screen carries the empty value.
            txtDiscountCard.setText("");
            paycheck.DISCOUNT_CARD = "";
        }

        // The doubled percent sign prints one literal "%", e.g. a discount of 10 shows as "10 %".
        txtDiscount.setText(String.format("%s %%", paycheck.CLIENT_DISCOUNT));
        ((TextView) findViewById(R.id.text_paycheck_ccard)).setText(paycheck.CREDIT_CARD);
        txtClientCard.setText(paycheck.CLIENT_CARD);

        // refreshButtons and refreshPayment only read the paycheck; reCalculatePrice runs last
        // because it may rewrite TOTAL_PRICE before showing it.
        refreshButtons();
        refreshPayment();
        reCalculatePrice();
    }

    /**
     * Initializes the UI
     */

    private void initView() {
        txtPaymentMethod = (TextView) findViewById(R.id.txt_payment_method);
        txtClientCard = (TextView) findViewById(R.id.text_paycheck_client_card);
        txtDiscountCard = (TextView) findViewById(R.id.text_paycheck_discount_card);
        txtDiscount = (TextView) findViewById(R.id.text_paycheck_lcard_discount);

        btnOK = (Button) findViewById(R.id.button_paycheck_ok);
        btnScrollPrev = (ImageView) findViewById(R.id.btn_paycheck_prev);
        btnScrollNext = (ImageView) findViewById(R.id.btn_paycheck_next);
        btnPrintPaycheck = (Button) findViewById(R.id.button_paycheck_print);
        btnPrintCopy = (Button) findViewById(R.id.button_paycheck_print_copy);
        btnRsoPassengers = (Button) findViewById(R.id.button_rso_passengers);

        btnOK.setOnClickListener(this);
        btnScrollPrev.setOnClickListener(this);
        btnScrollNext.setOnClickListener(this);
        btnPrintPaycheck.setOnClickListener(this);
        btnPrintCopy.setOnClickListener(this);
        btnRsoPassengers.setOnClickListener(this);
    }

    /**
     * Shows corresponding buttons
     */

    private void refreshButtons() {

        // An unpaid paycheck hides OK, leaving back as the only way to close the screen.
        btnOK.setVisibility(isPayed ? View.VISIBLE : View.GONE);

        // Printing needs both the history-print setting and a package that does not require the
        // Xtaximeter; only then does the paid state decide.
        if ((XBTConfig.PRM_PRINT_HISTORY) && (!XBTConfig.requiresXtaximeter(getPackageName()))) {
            btnPrintPaycheck.setVisibility(isPayed ? View.VISIBLE : View.GONE);
        } else {
            btnPrintPaycheck.setVisibility(View.GONE);
        }

        if ((XBTConfig.PRM_PRINT_HISTORY) && (!XBTConfig.requiresXtaximeter(getPackageName()))) {
            // The copy button needs at least one stored sale or void receipt, e.g. SALE_RCPT empty
            // and VOID_RCPT set still shows it when paid.
            if (paycheck.SALE_RCPT.equals("") && paycheck.VOID_RCPT.equals("")) {
                btnPrintCopy.setVisibility(View.GONE);
            } else {
                btnPrintCopy.setVisibility(isPayed ? View.VISIBLE : View.GONE);
            }
        } else {
            btnPrintCopy.setVisibility(View.GONE);
        }

        // Payment code 111, the one refreshPayment labels as multipayment, shows the passengers
        // button regardless of the paid state.
        if (paycheck.PAYMENT == 111) {
            btnRsoPassengers.setVisibility(View.VISIBLE);

        } else {
            btnRsoPassengers.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the payment code into the label text; codes without a case leave the label as it was.
     * Codes 1 and 666 both read as cash, and 4 and 100 both as client card.
     */
    private void refreshPayment() {
        switch (paycheck.PAYMENT) {
            case 0:
                // For code 0 a cancelled trip gets its own label; otherwise RUNTIME false reads as
                // cash and RUNTIME true gets the generic payment-method text.
                if (paycheck.isStornofahrt())
                    txtPaymentMethod.setText(getString(R.string.txt_stornofahrt));
                else {
                    if (!paycheck.RUNTIME) txtPaymentMethod.setText(getString(R.string.txt_payed_by_cash));
                    else txtPaymentMethod.setText(getString(R.string.txt_payment_method));
                }
                break;
            case 1:
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_cash));
                break;
            case 666:
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_cash));
                break;
            case 2: // card
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_card));
                break;
            case 3: // mobility
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_mobility));
                break;
            case 4: // client card
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_client_card));
                break;
            case 100: // client card
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_client_card));
                break;
            case 5: // pinpad
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_external_pinpad));
                break;

            case 6: // paytailor
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_paytailor));
                break;

            case 7: // lpb
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_lpb_clicktaxi));
                break;

            case 10: // voucher
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_voucher));
                break;

            case 9:
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_payme));
                break;

            case 111:
                txtPaymentMethod.setText(getString(R.string.txt_payed_by_multipayment));
                break;
        }
    }

    /**
     * Disables the button at once and posts a message carrying the button as its object; after
     * BUTTON_VISIBILITY_TIMEOUT ReceiverHandler enables it again, so repeated taps cannot start
     * several prints.
     */
    private void disableButton(Button btn) {
        btn.setEnabled(false);
        Message msg = receiverHandler.obtainMessage(receiverHandler.MSG_BUTTON_TRIGGER, btn);
        receiverHandler.sendMessageDelayed(msg, BUTTON_VISIBILITY_TIMEOUT);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
    }

    /**
     * Back behaves like OK, closing through shutdown, which matters because OK is hidden while the
     * paycheck is unpaid.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "Paycheck onBackPressed() - turned off. xa-xa!");
        shutdown();
        finish();
    }

    /**
     * shutdown is not called here, so cache eviction happens only on the OK, back and scroll
     * paths.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        finish();
    }

    /**
     * Removing pending trigger messages keeps the handler from touching this screen's buttons
     * after it closes. An accepted paycheck is removed from the cache under RECEIPT_NUM, not under
     * the id used to fetch it.
     */
    private void shutdown() {
        if (receiverHandler != null) {
            receiverHandler.removeMessages(receiverHandler.MSG_BUTTON_TRIGGER);
        }

        if (paycheck != null) {
            if (paycheck.isAccepted()) {
                Log.w(TAG, "Paycheck is accepted. Removing from cache...");
                PaycheckContainer.remove(paycheck.RECEIPT_NUM);
            }
        }
    }

    /**
     * Click handlers
     */

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; every button registered in initView has a branch.
        if (v.getId() == R.id.button_paycheck_ok) {
            Log.d(TAG, "[onClick] - OK");
            shutdown();
            finish();
        } else if (v.getId() == R.id.btn_paycheck_prev) {
            Log.d(TAG, "[onClick] - scrollPrev()");
            scrollPrev();
        } else if (v.getId() == R.id.btn_paycheck_next) {
            Log.d(TAG, "[onClick] - scrollNext()");
            scrollNext();

        } else if (v.getId() == R.id.button_paycheck_print) {
            Log.d(TAG, "[onClick] - print paycheck");
            // The button is disabled before printing starts, so a second tap during the timeout
            // has no effect.
            disableButton(btnPrintPaycheck);
            printPaycheck();
        } else if (v.getId() == R.id.button_paycheck_print_copy) {
            Log.d(TAG, "[onClick] - print sale receipt");
            disableButton(btnPrintCopy);
            printTransactionCopy();
        } else if (v.getId() == R.id.button_rso_passengers) {
            Log.d(TAG, "[onClick] - rso passengers");
            openRsoPassengers();
        }
    }

    /**
     * Hands the whole paycheck, serialized under "$receipt", to the passengers screen; this screen
     * stays open underneath.
     */
    private void openRsoPassengers() {
        Intent intent = new Intent(this, HistoryReceiptRsoPassengersActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("$receipt", paycheck);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Picks the print path by XBTConfig.TAX_TYPE; any value other than "TAX85" or "SOFT" prints
     * nothing, though the button was already disabled for the timeout.
     */
    private void printPaycheck() {
        if (XBTConfig.TAX_TYPE.equals("TAX85")) {
            printPaycheckTAX6();
        } else if (XBTConfig.TAX_TYPE.equals("SOFT")) {
            printPaycheckSOFT();
        }
    }

    /**
     * Joins the decoded sale receipt and void receipt into one text. If either decode throws, the
     * whole text is reset to empty, e.g. a good sale receipt with a bad void receipt still prints
     * an empty string.
     */
    private void printTransactionCopy() {
        String receipt = "";
        try {
            receipt = new String(Base64.decode(paycheck.SALE_RCPT));
            receipt += new String(Base64.decode(paycheck.VOID_RCPT));

        } catch (IOException e) {
            Log.e(TAG, "Error decoding receipt!", e);
            receipt = "";
        }

        Intent intent = new Intent(this, PrintActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("$print_single", receipt);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Builds a list with the template receipt first, followed by the decoded sale and void copies.
     * A decode error keeps what was already added: if the sale copy fails neither copy is added,
     * if only the void copy fails the list holds the receipt and sale copy.
     */
    private void printPaycheckTAX6() {
        String receipt = TemplateManager.prepareTAX85Paycheck(paycheck, true);

        ArrayList<String> pieces = new ArrayList<>();
        pieces.add(receipt);

        // add sale and void receipt copies
        try {
            pieces.add(new String(Base64.decode(paycheck.SALE_RCPT_CPY)));
            pieces.add(new String(Base64.decode(paycheck.VOID_RCPT_CPY)));
        } catch (IOException e) {
            Log.e(TAG, "Error decoding receipt!", e);
        }

        Intent intent = new Intent(this, PrintActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("$is_list", true);
        bundle.putSerializable("$print_list", pieces);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The SOFT path only shows a dialog: one for a missing BlueBox, otherwise one saying printing
     * is not yet implemented.
     */
    private void printPaycheckSOFT() {
        if (!XBTConfig.BB_AVAILABLE) {
            showErrorDialog("No BlueBox!");
            return;
        }
        showErrorDialog("Not yet implemented!");
    }

    /**
     * Steps the offset back by one, e.g. 3 becomes 2, and passes it to GetPaycheckActivity, then
     * shuts down and finishes so only the new screen remains; scrollNext does the same with an
     * increment.
     */
    private void scrollPrev() {
        offset--;
        Intent intent = new Intent(this, GetPaycheckActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("offset", offset);
        intent.putExtras(bundle);
        startActivity(intent);
        shutdown();
        finish();
    }

    private void scrollNext() {
        offset++;
        Intent intent = new Intent(this, GetPaycheckActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("offset", offset);
        intent.putExtras(bundle);
        startActivity(intent);
        shutdown();
        finish();
    }

    /**
     * Recalculate the price from fare, extras and tips
     */
    private void reCalculatePrice() {
        // A locked paycheck keeps its stored TOTAL_PRICE; otherwise fare, extras and tips are
        // summed after scaling, e.g. with a correction of 100, FARE 1000, EXTRA 200 and TIPS 0
        // give 10 + 2 + 0 = 12.
        if (!paycheck.isLocked()) {
            float price = (paycheck.FARE / XBTConfig.decimalCorrection) +
                    (paycheck.EXTRA / XBTConfig.decimalCorrection) + (paycheck.TIPS / XBTConfig.decimalCorrection);

            paycheck.TOTAL_PRICE = Utils.round(price, XBTConfig.decimalPlaces);

            // The alternative price uses the unrounded sum times CURRENCY_RATE and is only set
            // when an alternative currency is configured.
            if (!XBTConfig.ALT_CURRENCY.equals("")) {
                price = price * XBTConfig.CURRENCY_RATE;
                paycheck.ALT_PRICE = Utils.round(price, XBTConfig.decimalPlaces);
            }
            // Stores the recomputed prices back in the cache so later readers of this paycheck see
            // them.
            PaycheckContainer.update(paycheck);
        }

        ((TextView) findViewById(R.id.text_paycheck_lcard_total)).setText(String.format(Locale.getDefault(), XBTConfig.decformat, paycheck.TOTAL_PRICE));
    }

    /**
     * General handler for all purposes
     */
    private class ReceiverHandler extends Handler {
        /**
         * Message code used by disableButton and cleared in shutdown.
         */
        private final byte MSG_BUTTON_TRIGGER = 6;

        @Override
        public void handleMessage(Message msg) {
            // Only the trigger message re-enables the button carried in obj; every message,
            // trigger or not, then refreshes the button visibility and payment label.
            if (msg.what == MSG_BUTTON_TRIGGER) {
                Log.i(TAG, "button trigger");
                ((Button) msg.obj).setEnabled(true);
            }
            refreshButtons();
            refreshPayment();
        }
    }

}
