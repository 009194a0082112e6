/*
 * Sends the call request and shows progress, errors and retry controls. The worker task never
 * touches views directly. It reports through ReceiverHandler, which was created with the activity
 * on the main thread, so all view changes run on that thread.
 */
package belmeria.telephony;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import dalrotro.xtaxi.R;

import lorbetro.config.XBTConfig;
import lorbetro.dev.taximeter.TaximeterParser;
import lorbetro.log.Log;
import lorbetro.network.TcpCommandHandler;
import lorbetro.ui.generics.XbtBaseActivity;

import belmeria.preferences.CompanyInfo;
import belmeria.preferences.PrefsActivity;
import belmeria.preferences.XConfiguration;

public class RequestCallActivity extends XbtBaseActivity implements View.OnClickListener {
  private final String TAG = RequestCallActivity.class.getSimpleName();

  public static final String EXTRA_CALLTO = "$callto";
  private TodoCallback callbackInfo;

  private ReceiverHandler handler = new ReceiverHandler();
  private TodoCallback.CallbackTarget callTo;
  private LinearLayout layoutProgress;
  private LinearLayout layoutError;
  private LinearLayout layoutControls;
  private TextView txtState;
  private TextView txtError;

  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate()");
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
      int orient = PrefsActivity.getScreenOrientation(getApplicationContext());
      setRequestedOrientation(orient);
    }

    int resourceId = PrefsActivity.getDialogTheme(getApplicationContext());
    setTheme(resourceId);

    setContentView(R.layout.request_call);
    setTitle(R.string.label_telephony);
    setFinishOnTouchOutside(false);

    layoutProgress = (LinearLayout) findViewById(R.id.layout_progress);
    layoutError = (LinearLayout) findViewById(R.id.layout_error);
    layoutError.setVisibility(View.GONE);
    layoutControls = (LinearLayout) findViewById(R.id.layout_controls);
    layoutControls.setVisibility(View.GONE);
    txtState = (TextView) findViewById(R.id.txt_state);
    txtError = (TextView) findViewById(R.id.txt_error);

    Button btnRetry = (Button) findViewById(R.id.btn_retry);
    btnRetry.setOnClickListener(this);
    Button btnCancel = (Button) findViewById(R.id.btn_cancel);
    btnCancel.setOnClickListener(this);

    Bundle dataBundle = getIntent().getExtras();
    // getExtras() returns null when the intent has no extras, and the next call would then throw.
    callTo = (TodoCallback.CallbackTarget) dataBundle.getSerializable(EXTRA_CALLTO);

    callbackInfo = new TodoCallback();
    String carNumber = XConfiguration.getInstance().getState().getCurrentCarNumber();
    // Drops a bracketed suffix from the board number, e.g. "123 (A)" becomes "123".
    if (carNumber.contains("(")) {
      carNumber = carNumber.substring(0, carNumber.indexOf("(")).trim();
    }

    callbackInfo.BoardNr = carNumber;
    callbackInfo.CallbackTarget = callTo;

    if (callTo == null) {
      simpleExit();
    } else {
      txtState.setText(R.string.msg_request_call);
      requestCall();
    }
  }

  private void requestCall() {
    Log.d(TAG, "requesting call..");
    RequestCallTask task = new RequestCallTask();
    task.execute();
  }


  /**
   * Can be called from the worker thread; the message carries the text, and the view changes
   * happen in handleMessage.
   */
  private void enableRetry(String errMsg) {
    if (handler != null) {
      Message msg = handler.obtainMessage(handler.MSG_ENABLE_RETRY, errMsg);
      msg.sendToTarget();
    }
  }


  private void displayInfoMessage(String infoMsg) {
    if (handler != null) {
      Message msg = handler.obtainMessage(handler.MSG_INFO_SUCCESS, infoMsg);
      msg.sendToTarget();
    }
  }



  /**
   * Detaches the card interface and, for TAX85 builds only, the taximeter interface; both ways out
   * of the screen go through here.
   */
  private void shutDown() {
    TcpCommandHandler.removeLCardInterface();
    if (XBTConfig.TAX_TYPE.equals("TAX85")) {
      TaximeterParser.removeTaximeterInterface();
    }
  }


  /**
   * Reports RESULT_CANCELED on every exit, including the success path.
   */
  private void simpleExit() {
    shutDown();
    setResult(RESULT_CANCELED);
    finish();
  }

  /**
   * Back is ignored, so the screen closes only through Cancel, a successful reply or a missing
   * target.
   */
  @Override
  public void onBackPressed() {
    Log.d(TAG, "onBackPressed()");
  }



  @Override
  protected void onDestroy() {
    Log.d(TAG, "onDestroy()");
    super.onDestroy();
    finish();
  }


  /**
   * Applies the worker's results to the views on the main thread; a null msg.obj shows as an empty
   * string.
   */
  private class ReceiverHandler extends Handler {
    public final byte MSG_INFO_SUCCESS = 1;
    public final byte MSG_ENABLE_RETRY = 2;

    public void handleMessage(Message msg) {
      switch (msg.what) {

      case MSG_INFO_SUCCESS:
        String infoMsg = msg.obj != null ? msg.obj.toString() : "";
        txtState.setText(infoMsg);
        break;

      // Hides the progress area and shows the error text together with the Retry and Cancel
      // buttons.
      case MSG_ENABLE_RETRY:
        String errMsg = msg.obj != null ? msg.obj.toString() : "";
        txtError.setText(errMsg);
        layoutProgress.setVisibility(View.GONE);
        layoutError.setVisibility(View.VISIBLE);
        layoutControls.setVisibility(View.VISIBLE);
        break;
      }
    }
  }



  @Override
  public void onClick(View v) {
    int id = v.getId();
    switch (id) {
    // Puts the views back into the progress state before starting a fresh task; each retry uses a
    // new AsyncTask, since one instance can run only once.
    case R.id.btn_retry:
      Log.d(TAG, "[onClick] - TRY AGAIN");
      layoutControls.setVisibility(View.GONE);
      layoutError.setVisibility(View.GONE);
      layoutProgress.setVisibility(View.VISIBLE);
      txtState.setText(R.string.msg_request_call);
      requestCall();
      break;
    case R.id.btn_cancel:
      Log.d(TAG, "[onClick] - CANCEL");
      shutDown();
      finish();
      break;
    }
  }



  private class RequestCallTask extends AsyncTask<String, String, String> {
    @Override
    protected String doInBackground(String... params) {
      Log.d(TAG, "Make HTTP request to " + CompanyInfo.getCompany().getTelephonyConfig().requestCallUrl);

      try {
        URL url = new URL(CompanyInfo.getCompany().getTelephonyConfig().requestCallUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        Gson gson = new Gson();
        String json = gson.toJson(callbackInfo);

        conn.setRequestMethod("POST");
        conn.setRequestProperty("content-type", "application/json");
        conn.setDoOutput(true);
        conn.setConnectTimeout(20 * 1000);
        conn.setReadTimeout(20 * 1000);

        // The body must be written and closed before getResponseCode sends the request and waits
        // for the reply.
        DataOutputStream os = new DataOutputStream(conn.getOutputStream());
        // The JSON is encoded as UTF-8 so non-ASCII text is sent intact.
        os.write(json.getBytes("UTF-8"));
        os.flush();
        os.close();

        int responseCode = conn.getResponseCode();
        Log.d(TAG, "response code = " + responseCode);
        Log.d(TAG, "response = " + conn.getResponseMessage());

        // For HTTP error codes getInputStream throws IOException, which takes the retry path
        // below.
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String line = null;
        StringBuilder sb = new StringBuilder();
        while ((line = br.readLine()) != null) {
          sb.append(line);
        }
        br.close();
        Log.d(TAG, "response buffer = " + sb.toString());

        return sb.toString();
      } catch (MalformedURLException e) {
        Log.e(TAG, "IOException", e);
        enableRetry(e.getMessage());
      } catch (IOException e) {
        Log.e(TAG, "IOException", e);
        enableRetry(e.getMessage());
      }

      // Returned after a failure. onPostExecute then parses it to null and shows the generic
      // error, replacing the message set above.
      return "";
    }

    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      Log.d(TAG, "result = " + result);

      Gson gson = new Gson();
      try {
        // An empty body parses to null; non-JSON text throws JsonSyntaxException.
        CallbackResult r = gson.fromJson(result, CallbackResult.class);

        // Status 0 is success: the waiting dialog starts before this screen closes.
        if (r != null && r.Status == 0) {
          displayInfoMessage(result);

          Intent intent = new Intent(RequestCallActivity.this, CallWaitingActivity.class);
          startActivity(intent);
          simpleExit();
        } else {
          if (r != null) {
            enableRetry(r.getStatus(RequestCallActivity.this));
          } else {
            enableRetry(getString(R.string.ec_phone_xx));
          }
        }
      } catch (JsonSyntaxException jsex) {
        Log.e(TAG, "cannot parse result", jsex);
        enableRetry("cannot parse result");
      }
    }
  }

}
