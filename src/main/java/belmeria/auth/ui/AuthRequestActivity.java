/*
 * Collects the device's build details and an optional UUID from the launching intent into an
 * AuthRequest, and on the send click posts it as JSON to an auth service on a worker thread.
 * onCreate builds the request once and shows it, and each click starts a new AuthRequestAsyncTask
 * with it. The task swaps the info and button for a progress bar, sends the request wrapped in two
 * layers of JSON and unwraps a reply built the same way. It ends in a success dialog or in
 * showError, which brings the info and button back so the user can retry.
 */
package belmeria.auth.ui;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import dalrotro.xtaxi.R;

import lorbetro.log.Log;
import lorbetro.ui.generics.XbtBaseActivity;

import belmeria.auth.structure.AuthRequest;
import belmeria.auth.structure.AuthRequestResponse;
import belmeria.auth.structure.AuthWebRequest;
import belmeria.auth.structure.AuthWebResponse;
import belmeria.auth.structure.SaveDeviceKeyRequest;
import belmeria.preferences.PrefsActivity;

public class AuthRequestActivity extends XbtBaseActivity {
    private final String TAG = AuthRequestActivity.class.getSimpleName();

    // intent
    public static final String ARG_UUID = "$uuid";

    /**
     * Built once in onCreate and reused by every send, so it is not null once onCreate has run.
     */
    private AuthRequest mAuthRequest;
    private TextView txtInfo;
    private Button btnSend;
    private ProgressBar mProgress;

    /**
     * Orientation and theme are applied before setContentView so the layout is inflated with that
     * theme, and the views are looked up only after it, since findViewById finds nothing before a
     * layout is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
        setTheme(PrefsActivity.getTheme(getApplicationContext()));
        setContentView(R.layout.activity_auth_request);

        // init views
        txtInfo = (TextView)findViewById(R.id.txt_info);
        btnSend = (Button)findViewById(R.id.btn_send);
        mProgress = (ProgressBar)findViewById(R.id.progress);

        // gather data
        mAuthRequest = gatherData();

        // fill info
        txtInfo.setText(mAuthRequest.toString());
    }

    /**
     * UUID stays null when the intent has no extras or no ARG_UUID entry, while the build fields
     * are always filled.
     */
    private AuthRequest gatherData() {
        AuthRequest request = new AuthRequest();

        // build info
        request.release = Build.VERSION.RELEASE;
        request.sdk = Build.VERSION.SDK_INT;
        request.manufacturer = Build.MANUFACTURER;
        request.model = Build.MODEL;
        request.brand = Build.BRAND;

        // UUID if partner
        Bundle bundle = getIntent().getExtras();
        if (bundle !=null) {
            request.UUID = bundle.getString(ARG_UUID, null);
        }

        return request;
    }

    /**
     * The button is gone while a request runs, so no second task can be started from it until
     * showError shows it again.
     */
    public void click_send(View view) {
        Log.d(TAG, "click_send()");
        new AuthRequestAsyncTask().execute(mAuthRequest);
    }

    private void showProgress() {
        mProgress.setVisibility(View.VISIBLE);
        txtInfo.setVisibility(View.GONE);
        btnSend.setVisibility(View.GONE);
    }

    private void showError(String message) {
        mProgress.setVisibility(View.GONE);
        txtInfo.setVisibility(View.VISIBLE);
        btnSend.setVisibility(View.VISIBLE);

        showErrorDialog(message);
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * which is why the catch blocks post showError through runOnUiThread; a null result means the
     * error was already shown, so onPostExecute then does nothing.
     */
    private class AuthRequestAsyncTask extends AsyncTask <AuthRequest, Void, AuthRequestResponse> {

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected AuthRequestResponse doInBackground(AuthRequest... params) {
            HttpURLConnection urlConnection;
            OutputStream outputStream;
            BufferedWriter wr;

            try {
                URL url = new URL("https://auth-service.example/xjs_standart");
                urlConnection = (HttpURLConnection) url.openConnection();

                Gson gson = new Gson();
                // The request is serialized twice, first on its own and then as a string field of
                // AuthWebRequest, so the body is JSON holding an escaped JSON string.
                String requestXJS = gson.toJson(new SaveDeviceKeyRequest(params[0]));
                Log.d(TAG, "requesting auth");
                Log.d(TAG, "request = " +requestXJS);
                final String requestBody = gson.toJson(new AuthWebRequest(requestXJS));

                // Connect and read each time out after 10000 ms, that is 10 seconds, and a timeout
                // arrives as an IOException with the connection message.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);

                // write data
                outputStream = urlConnection.getOutputStream();
                wr = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                wr.write(requestBody);
                wr.flush();
                // Closing the writer completes the body, which must happen before getResponseCode
                // sends the request and waits for the reply.
                wr.close();

                // read response
                int code = urlConnection.getResponseCode();
                Log.d(TAG, "response code = " + code);
                Log.d(TAG, "response = " + urlConnection.getResponseMessage());
                // getInputStream throws an IOException for error statuses such as 404 or 500, so
                // those also end in the connection message; readLine drops line breaks, which the
                // JSON parse does not need.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder responseBuffer = new StringBuilder();
                String responseLine = null;
                while ((responseLine = reader.readLine()) != null) {
                    responseBuffer.append(responseLine);
                }
                reader.close();
                Log.d(TAG, "response buffer = " + responseBuffer.toString());

                // parse response
                AuthWebResponse webResponse = gson.fromJson(responseBuffer.toString(), AuthWebResponse.class);
                // Gson returns null for an empty body, so this turns it into an IOException to
                // take the same error path.
                if (webResponse == null) throw new IOException("empty response");
                // The reply mirrors the request: its Response field is itself a JSON string and is
                // parsed a second time into the result.
                AuthRequestResponse response = gson.fromJson(webResponse.Response, AuthRequestResponse.class);
                return response;

            } catch (final MalformedURLException e) {
                Log.e(TAG, "MalformedURLException", e);

                // show error message
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(e.getMessage());
                    }
                });
            } catch (final IOException ioException) {
                Log.e(TAG, "IOException", ioException);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(getString(lorbetro.xbt2.R.string.common_ec_connection_problems));
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(AuthRequestResponse response) {
            if (response!=null) {
                if (response.isSuccess()) {
                    showSuccessDialog(response.getError(AuthRequestActivity.this), true);
                } else {
                    showError(response.getError(AuthRequestActivity.this));
                }
            }
        }
    }
}
