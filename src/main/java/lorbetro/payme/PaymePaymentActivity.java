/*
 * Runs a Payme payment inside a dialog-themed activity: it converts the requested amount to cents,
 * posts it to the server's create-payment page in a WebView, and waits for that page to call back
 * with an order id through a JavaScript bridge. The callback is accepted only from a page on the
 * configured Payme scheme, host and port, and it starts a background task that polls the status
 * endpoint every 30 seconds for up to nine rounds. A final status that is no longer in progress
 * goes back to the caller as a serializable result extra with RESULT_OK. A status still in
 * progress, a missing response with a known order, or a back press during polling leads to a
 * server-side cancellation request, and its parsed response becomes the result instead. Failures
 * before any order id exists end in a non-cancelable error dialog that returns RESULT_CANCELED.
 */
package lorbetro.payme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import lorbetro.config.XBTConfig;
import lorbetro.log.Log;
import lorbetro.xbt2.R;

/**
 * Activity for interacting with Payme.uz service
 */
public class PaymePaymentActivity extends AppCompatActivity {
    private final String TAG = PaymePaymentActivity.class.getSimpleName();

    /**
     * Keys for the result extra returned to the caller and for the incoming amount, which is read
     * as a double in major units.
     */
    public static final String EXTRA_RESULT = "$payresult";
    public static final String EXTRA_SUMM = "$summ";

    /**
     * Each polling round sleeps this long before its request, including the first, so the first
     * status check comes 30 seconds after the order id arrives.
     */
    private final int STATUS_CHECK_INTERVAL = 30000; // milliseconds
    /**
     * Upper bound on status requests per polling task; together with the interval this gives about
     * 4.5 minutes of waiting, plus up to 10 s connect and 10 s read time per request.
     */
    private final int STATUS_CHECK_ITERATIONS = 9; // 30 sec x 9 = 4.5 min
    /**
     * Endpoint names are appended directly to PAYME_URL with no separator, so that value needs to
     * end with a slash.
     */
    private final String URL_CREATE_PAYMENT = "createPayment.php";
    private final String URL_CHECK_STATUS = "checkPayStatus.php";
    private final String URL_CANCEL_PAYMENT = "cancelPayment.php";

    private TextView txtError;
    private ProgressBar progressBar;
    private WebView web;
    /**
     * Set only when the web page reports an order id; onBackPressed treats null as "no polling
     * started yet" and closes the activity directly.
     */
    private CheckPaymentStatusTask checkStatusTask;
    /**
     * Zero means no order has been reported; the result handlers use this to choose between
     * showing an error and asking the server to cancel.
     */
    private long mOrderId;
    private int mSumm;
    /**
     * Request counter shared by both tasks; each task's onPreExecute resets it to zero, and its
     * value plus one is copied into the parsed status as that status's iteration number.
     */
    private int mCheckIteration = 0;
    private PaymePayStatus mPayStatus;
    private PaymeCancellationStatus mCancellationStatus;
    /**
     * Set on the UI thread and read by the polling thread after each sleep to end the loop early.
     */
    private boolean isBackPressed;
    /**
     * Written on the UI thread in onPageStarted and read from the JavaScript bridge method, which
     * runs on a different thread, hence volatile.
     */
    private volatile String mPageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation from config is applied on every API level except 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(XBTConfig.screenOrientation);
        }

        // The theme is chosen before setContentView so the inflated layout picks it up.
        if (XBTConfig.switchToNightMode)
            setTheme(R.style.XBT_DIALOG_NIGHT);
        else
            setTheme(R.style.XBT_DIALOG_DAY);

        setContentView(R.layout.activity_payme_payment);
        setTitle(R.string.btn_payme);

        // window does not finished on touch outside
        setFinishOnTouchOutside(false);

        // check for payme URL, show error and exit if not defined
        if (TextUtils.isEmpty(XBTConfig.PAYME_URL)) {
            Log.e(TAG, "PAYME_URL not defined!");
            showErrorAndExit(getString(R.string.msg_err_no_payme_url));
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Formatting with Locale.US to two decimals and stripping the separators turns the
            // amount into cents: 12.5 becomes "12.50" and then 1250, and 1234.567 rounds to
            // "1234.57" and then 123457. A missing extra gives 0.0, which becomes 0 and is still
            // sent.
            double summ = extras.getDouble(EXTRA_SUMM, 0.0);
            // we should transmit summ in cents
            mSumm = Integer.parseInt(String.format(Locale.US, "%.2f", summ).replace(",", "").replace(".", ""));

            // init values from layout
            web = findViewById(R.id.web);
            txtError = findViewById(R.id.txt_error);
            progressBar = findViewById(R.id.progressBar);

            // The WebView, including its JavaScript bridge, is set up before the first page is
            // posted, so the page's order id callback is registered by the time it can fire.
            configureWebView();
            // start payment request
            startPayment();
        } else {
            // extras are null, show closing error...
            showErrorAndExit(getString(R.string.msg_err_no_payme_params));
        }
    }

    /**
     * Without a status task the activity simply closes. Otherwise cancel(true) interrupts the
     * polling thread, and the activity stays open while onCancelled may start a server-side
     * cancellation whose result finishes it.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        isBackPressed = true;

        // on back button pressed we should cancel checkStatusAsync task
        if (checkStatusTask != null)
            checkStatusTask.cancel(true);
        else
            finish();
    }

    /**
     * Clearing the cache, history, form data and SSL decisions gives each payment a fresh WebView
     * state; JavaScript must be enabled for the page to reach the "Android" bridge object.
     */
    private void configureWebView() {
        web.clearCache(true);
        web.clearHistory();
        web.clearFormData();
        web.clearSslPreferences();
        web.getSettings().setJavaScriptEnabled(true);

        // any link click should be opened inside web client activity
        web.setWebChromeClient(new WebChromeClient());
        // Every navigation is kept inside this WebView, and each page start records its URL so the
        // bridge can check which page a callback came from.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // any link would be opened inside web client activity
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }
        });

        // add interface for callback from website
        web.addJavascriptInterface(new WebViewInterface(), "Android");
    }

    /**
     * Compares scheme and host case-insensitively and the port exactly against PAYME_URL, ignoring
     * path and query. Uri returns -1 for a missing port, so a page with an explicit port does not
     * match a base without one, even when it is the scheme's default port.
     */
    private boolean isPaymePage(String url) {
        if (url == null) return false;
        Uri page = Uri.parse(url);
        Uri base = Uri.parse(XBTConfig.PAYME_URL);
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(base.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(base.getHost())
                && page.getPort() == base.getPort();
    }

    /**
     * Posts the amount as a form body to the create-payment page; the order id is not known here
     * and arrives later through WebViewInterface.orderResult.
     */
    private void startPayment() {
        Log.d(TAG, "starting payment for " + mSumm);

        String postData = "Amount=" + mSumm;

        // we really don't know what is order_id, but it is passed through interface
        web.postUrl(
                XBTConfig.PAYME_URL + URL_CREATE_PAYMENT,
                postData.getBytes()
        );
    }

    private void checkPaymentStatus() {
        Log.d(TAG, "checkPaymentStatus()");

        mCheckIteration = 0;
        mPayStatus = null;

        do {
            // User press back button on main screen - exit
            if (isBackPressed) {
                Log.w(TAG, "back pressed, stop checking");
                break;
            }

            mCheckIteration++;
            Log.d(TAG, "check payment status #" + mCheckIteration);

            // check payment result asynchronously
            new CheckPaymentStatusTask().execute(XBTConfig.PAYME_URL + URL_CHECK_STATUS);
        } while (
                mCheckIteration < STATUS_CHECK_ITERATIONS
                        || mPayStatus.isPaid()
                        || mPayStatus.isCanceled()
                        || !isBackPressed
        );

        Log.d(TAG, "stopped checking payment status");
    }

    /**
     * The dialog cannot be dismissed by back or by an outside touch, so its OK button is the only
     * way out, and that always ends the activity with RESULT_CANCELED.
     */
    private void showErrorAndExit(String errorMessage) {
        Log.d(TAG, "show error dialog with message = " + errorMessage);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(PaymePaymentActivity.this);
        alertBuilder.setTitle(getString(android.R.string.dialog_alert_title))
                .setMessage(errorMessage)
                .setIcon(ContextCompat.getDrawable(PaymePaymentActivity.this, android.R.drawable.ic_dialog_alert))
                .setNegativeButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            }
                        });

        AlertDialog alert = alertBuilder.create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Polls the status endpoint on a background thread until the status is paid or canceled, the
     * round limit is reached, or back is pressed; the UI-thread callbacks then either return the
     * status or start a cancellation.
     */
    private class CheckPaymentStatusTask extends AsyncTask<String, PaymePayStatus, PaymePayStatus> {
        private boolean isCancelledTask = false;

        /**
         * Resets the shared counter and the last status so each polling run starts counting from
         * the first round.
         */
        @Override
        protected void onPreExecute() {
            mCheckIteration = 0;
            mPayStatus = null;
        }

        @Override
        protected PaymePayStatus doInBackground(String... strings) {
            BufferedReader responseReader;
            StringBuilder responseBuffer;
            String reqString;

            try {
                // Each round sleeps first. An interrupt from cancel(true) only cuts the sleep
                // short, and the request still runs; a back press noticed after the sleep ends the
                // loop once this round's response is parsed.
                do {
                    try {
                        Thread.sleep(STATUS_CHECK_INTERVAL);
                    } catch (InterruptedException e) {
                        Log.d(TAG, "error sleeping thread", e);
                    }

                    // User press back button on main screen - exit
                    if (isBackPressed) isCancelledTask = true;

                    Log.d(TAG, "checking payment status #" + mCheckIteration);

                    // A new connection is opened for every round, sending orderId as a form-style
                    // POST body.
                    URL url = new URL(strings[0]);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    reqString = "orderId=" + mOrderId;
                    Log.d(TAG, "status request = " + reqString);

                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.writeBytes(reqString);
                    wr.flush();
                    wr.close();

                    // For an error status of 400 or above, getInputStream throws IOException,
                    // which ends polling with a null result.
                    int status = connection.getResponseCode();
                    Log.d(TAG, "response code = " + status);
                    Log.d(TAG, "response = " + connection.getResponseMessage());

                    responseReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    responseBuffer = new StringBuilder();

                    String line;
                    while ((line = responseReader.readLine()) != null) {
                        responseBuffer.append(line);
                    }
                    responseReader.close();
                    Log.d(TAG, "response buffer = " + responseBuffer.toString());

                    Gson gson = new Gson();
                    // An empty body makes Gson return null, which ends polling at once. Otherwise
                    // the round number, starting at 1, is stored in the status before the counter
                    // advances.
                    mPayStatus = gson.fromJson(responseBuffer.toString(), PaymePayStatus.class);
                    if (mPayStatus == null) return null;
                    mPayStatus.iteration = mCheckIteration + 1;
                    mCheckIteration++;
                } while (
                        mCheckIteration < STATUS_CHECK_ITERATIONS
                                && !mPayStatus.isPaid()
                                && !mPayStatus.isCanceled()
                                && !isCancelledTask
                );

                return mPayStatus;
            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException", e);
            } catch (IOException e) {
                Log.e(TAG, "IO exception", e);
            }

            // Reached only after a URL or I/O failure; onPostExecute treats null with a known
            // order id as a reason to cancel.
            return null;
        }

        /**
         * Runs instead of onPostExecute after cancel() and receives whatever doInBackground
         * returned. It asks the server to cancel when that status is still in progress or an order
         * id exists; otherwise it does nothing further.
         */
        @Override
        protected void onCancelled(PaymePayStatus result) {
            super.onCancelled(result);

            Log.d(TAG, "AsyncTask - onCancelled()");
            isCancelledTask = true;
            Log.d(TAG, "onCancelled result = " + result);
            // payment is in progress, so cancel it
            if (result != null && result.isInProgress()) {
                Log.w(TAG, "payment in progress, trying to cancel...");
                new CancelPaymentStatusTask().execute(XBTConfig.PAYME_URL + URL_CANCEL_PAYMENT);
            } else {
                // orderId is not null, but result is - so we should cancel it
                if (mOrderId != 0) {
                    Log.w(TAG, "orderId not null, trying to cancel...");
                    new CancelPaymentStatusTask().execute(XBTConfig.PAYME_URL + URL_CANCEL_PAYMENT);
                }
            }
        }

        /**
         * No result and no order shows the error dialog; no result with an order, or a status
         * still in progress after the last round, requests cancellation. Any other status is
         * returned with RESULT_OK: for example, a paid status on round 3 ends the activity with
         * iteration 3.
         */
        @Override
        protected void onPostExecute(PaymePayStatus result) {
            super.onPostExecute(result);
            Log.d(TAG, "payment result = " + result);
            // we got an error or null response, but there were an orderId - so payment is in progress
            // and we should cancel it
            if (result == null && mOrderId == 0) {
                Log.e(TAG, "result = null");
                showErrorAndExit(getString(R.string.msg_err_payme_noresponse));
            } else if (result == null && mOrderId != 0) {
                Log.w(TAG, "orderId not null, trying to cancel...");
                new CancelPaymentStatusTask().execute(XBTConfig.PAYME_URL + URL_CANCEL_PAYMENT);
            } else {
                if (result != null && result.isInProgress()) {
                    Log.w(TAG, "payment in progress, trying to cancel...");
                    new CancelPaymentStatusTask().execute(XBTConfig.PAYME_URL + URL_CANCEL_PAYMENT);
                } else {
                    Intent intent = new Intent();
                    Bundle extras = new Bundle();
                    extras.putSerializable(EXTRA_RESULT, result);
                    intent.putExtras(extras);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    /**
     * Cancel payment on server side
     */
    private class CancelPaymentStatusTask extends AsyncTask<String, PaymePayStatus, PaymeCancellationStatus> {
        /**
         * Resets the shared counter and replaces the WebView with the cancellation message and a
         * spinner while the request runs.
         */
        @Override
        protected void onPreExecute() {
            mCheckIteration = 0;
            mCancellationStatus = null;

            web.setVisibility(View.INVISIBLE);
            txtError.setVisibility(View.VISIBLE);
            txtError.setText(R.string.txt_payme_cancellation);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected PaymeCancellationStatus doInBackground(String... strings) {
            try {
                Log.d(TAG, "checking cancellation status #" + mCheckIteration);

                URL url = new URL(strings[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                String reqString = "orderId=" + mOrderId;
                Log.d(TAG, "cancellation request = " + reqString);

                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);

                // Makes up to three attempts to send the body and read the response code on the
                // same connection, sleeping 10 s after each IOException. The body is then read
                // from that connection, and an IOException there returns null.
                for (int i = 0; i < 3; i++) {
                    try {
                        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                        wr.writeBytes(reqString);
                        wr.flush();
                        wr.close();

                        int status = connection.getResponseCode();
                        Log.d(TAG, "response code = " + status);
                        Log.d(TAG, "response = " + connection.getResponseMessage());

                        break;
                    } catch (IOException e) {
                        Log.w(TAG, "cancellation timeout, iteration = " + i);

                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException ie) {
                            Log.w(TAG, "Error sleeping thread (cancellation sleep)");
                        }
                    }
                }

                BufferedReader responseReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder responseBuffer = new StringBuilder();

                String line;
                while ((line = responseReader.readLine()) != null) {
                    responseBuffer.append(line);
                }
                responseReader.close();
                Log.d(TAG, "response buffer = " + responseBuffer.toString());

                Gson gson = new Gson();
                // An empty body yields null. Otherwise iteration records 1 for this single
                // request, because the counter was reset in onPreExecute.
                mCancellationStatus = gson.fromJson(responseBuffer.toString(), PaymeCancellationStatus.class);
                if (mCancellationStatus == null) return null;
                mCancellationStatus.iteration = mCheckIteration + 1;
                mCheckIteration++;
                return mCancellationStatus;
            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException", e);
            } catch (IOException e) {
                Log.e(TAG, "IO exception", e);
            }

            return null;
        }

        /**
         * A null result shows the error dialog and returns RESULT_CANCELED. A parsed cancellation
         * status is returned with RESULT_OK under the same extra key as a payment status, so that
         * extra may hold either type.
         */
        @Override
        protected void onPostExecute(PaymeCancellationStatus result) {
            super.onPostExecute(result);

            Log.d(TAG, "cancellation result = " + result);

            if (result == null) {
                Log.e(TAG, "result = null");
                showErrorAndExit(getString(R.string.msg_err_payme_noresponse));
            } else {
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                extras.putSerializable(EXTRA_RESULT, result);
                intent.putExtras(extras);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }


    /**
     * JavaScript interface to get information about order id
     */
    private class WebViewInterface {
        /**
         * Called by page JavaScript as Android.orderResult(id), on a WebView bridge thread rather
         * than the UI thread. Callbacks from pages outside the Payme origin are ignored; otherwise
         * the id is stored and a new polling task starts.
         */
        @JavascriptInterface
        public void orderResult(long orderId) {
            Log.d(TAG, "order id = " + orderId);

            if (!isPaymePage(mPageUrl)) {
                Log.w(TAG, "order result ignored from page " + mPageUrl);
                return;
            }

            mOrderId = orderId;
            checkStatusTask = new CheckPaymentStatusTask();
            checkStatusTask.execute(XBTConfig.PAYME_URL + URL_CHECK_STATUS);
        }
    }
}
