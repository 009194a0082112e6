/*
 * Asks the server for the time left in the driver's shift and shows that time, a status text, or
 * an error with retry. onCreate registers the activity as the shift-info listener on
 * TcpCommandHandler and sends a request carrying the IMEI and UID from XBTConfig. Three layout
 * helpers each set all seven views, so the screen is in one of three states: progress, result or
 * error. Replies and errors switch state through the ReceiverHandler, while a new request switches
 * directly. isWaitingCcsReply gates the connection-problem and timeout callbacks, and OK, Cancel
 * and back press unregister the listener through shutdown before finishing.
 */
package lorbetro.ui;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.GetShiftBalanceInfoResponse;
import lorbetro.network.commands.GetShiftHistoryResponse;
import lorbetro.network.commands.GetShiftRemainingTimeRequest;
import lorbetro.network.commands.GetShiftRemainingTimeResponse;
import lorbetro.network.commands.GetShiftTransactionHistoryResponse;
import lorbetro.network.interfaces.IShiftFinanceInfo;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt2.R;

/**
 * Implements IShiftFinanceInfo but acts only on the remaining-time reply and on connection
 * failures. The balance and history callbacks are left empty.
 */
public class GetRemainingShiftTimeActivity
        extends XbtBaseActivity
        implements IShiftFinanceInfo
{
    //=============================
    private final String TAG = GetRemainingShiftTimeActivity.class.getSimpleName();
    // ============================
    private ReceiverHandler handler = new ReceiverHandler();
    // ============================
    private LinearLayout layoutProgress;
    private LinearLayout layoutResult;
    private LinearLayout layoutError;
    private LinearLayout layoutControls;

    /**
     * txtState holds the progress text, txtResult holds either the formatted time or a status
     * text, and txtErrorDescription holds the error.
     */
    private TextView txtState;
    private TextView txtResult;
    private TextView txtErrorDescription;
    // ============================
    private boolean isWaitingCcsReply = false;
    // ============================
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(Build.VERSION.SDK_INT!= Build.VERSION_CODES.O)
            setRequestedOrientation(XBTConfig.screenOrientation);
        if(XBTConfig.switchToNightMode)
            this.setTheme(R.style.XBT_DIALOG_NIGHT);
        else
            this.setTheme(R.style.XBT_DIALOG_DAY);
        setContentView(R.layout.get_shift_time);
        txtState                = (TextView)findViewById(R.id.txt_state);
        txtResult               = (TextView)findViewById(R.id.txt_result);
        txtErrorDescription     = (TextView)findViewById(R.id.txt_description);
        layoutProgress  = (LinearLayout)findViewById(R.id.layout_progress);
        layoutResult    = (LinearLayout)findViewById(R.id.layout_result);
        layoutError     = (LinearLayout)findViewById(R.id.layout_error);
        // Initial visibility comes from the layout until requestRemainingShiftTime applies
        // setRequestingLayout.
        layoutControls  = (LinearLayout)findViewById(R.id.layout_controls);
        // ============================
        TcpCommandHandler.setShiftTimeInterface(this);
        // ============================
        requestRemainingShiftTime();
    }
    // =============================================================================================
    /**
     * Prepare UI for requesting
     */
    private void setRequestingLayout()
    {
        // Progress state: only the state text and the progress panel are shown.
        txtState.setVisibility(View.VISIBLE);
        txtResult.setVisibility(View.GONE);
        txtErrorDescription.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.VISIBLE);
        layoutResult.setVisibility(View.GONE);
        layoutError.setVisibility(View.GONE);
        layoutControls.setVisibility(View.GONE);
    }
    // =============================================================================================
    /**
     * Display result
     */
    private void setResultLayout()
    {
        // Result state: only the result text and its panel are shown, with no buttons row.
        txtState.setVisibility(View.GONE);
        txtResult.setVisibility(View.VISIBLE);
        txtErrorDescription.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.GONE);
        layoutResult.setVisibility(View.VISIBLE);
        layoutError.setVisibility(View.GONE);
        layoutControls.setVisibility(View.GONE);
    }
    // =============================================================================================
    /**
     * Set error layout
     */
    private void setErrorLayout()
    {
        // Error state is the only one that shows layoutControls.
        txtState.setVisibility(View.GONE);
        txtResult.setVisibility(View.GONE);
        txtErrorDescription.setVisibility(View.VISIBLE);
        layoutProgress.setVisibility(View.GONE);
        layoutResult.setVisibility(View.GONE);
        layoutError.setVisibility(View.VISIBLE);
        layoutControls.setVisibility(View.VISIBLE);
    }
    // =============================================================================================
    /**
     * Set error layout
     * @param msg error message
     */
    private void enableRetry(String msg)
    {
        // Views change only inside the ReceiverHandler, the same as on the result path.
        handler.obtainMessage(handler.MSG_ENABLE_RETRY, msg).sendToTarget();
    }
    // =============================================================================================
    /**
     * Request remaining shift time from ccs
     */
    private void requestRemainingShiftTime()
    {
        // Resets every view first, so calling this again from Try Again clears an earlier result
        // or error.
        setRequestingLayout();
        txtState.setText(getString(R.string.msg_obtain_shift_info));
        GetShiftRemainingTimeRequest remainingTimeRequest = new GetShiftRemainingTimeRequest();
        // The request carries the device identifiers held in XBTConfig.
        remainingTimeRequest.IMEI = XBTConfig.IMEI;
        remainingTimeRequest.UID = XBTConfig.UID;
        TcpCommandHandler.GET_SHIFT_TIME_REQUEST(remainingTimeRequest);
        // The flag is raised after the request call returns.
        isWaitingCcsReply = true;
    }
    // =============================================================================================
    /**
     * Release interface
     */
    private void shutdown()
    {
        // Removes the shift-time listener set in onCreate.
        Log.d(TAG, "shutdown()");
        TcpCommandHandler.removeShiftTimeInterface();
    }
    // =============================================================================================
    @Override
    public void onBackPressed()
    {
        Log.d(TAG, "onBackPressed()");
        shutdown();
        finish();
    }
    // =============================================================================================
    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        finish();
    }
    // =============================================================================================
    @Override
    public void connectionProblem()
    {
        Log.e(TAG, "Server error");
        // Drops connection problems that arrive when no request is outstanding.
        if(!isWaitingCcsReply)
            return;
        isWaitingCcsReply = false;
        enableRetry(getString(R.string.msg_connection_problems));
    }
    // =============================================================================================
    @Override
    public void socketTimeout()
    {
        Log.e(TAG, "Socket timeout");
        // Same gate as connectionProblem, but with the timeout message.
        if(!isWaitingCcsReply)
            return;
        isWaitingCcsReply = false;
        enableRetry(getString(R.string.msg_connection_timeout));
    }
    // =============================================================================================
    @Override // IShiftFinanceInfo
    public void driverShiftBalanceInfo(GetShiftBalanceInfoResponse shiftBalanceInfoResponse)
    {

    }
    // =============================================================================================
    @Override // IShiftFinanceInfo
    public void remainingShiftTimeResponse(GetShiftRemainingTimeResponse shiftRemainingTimeResponse)
    {
        Log.d(TAG, "remainingShiftTimeResponse received");
        // Cleared for every status, so a later timeout is ignored. For example, status 2 goes to
        // the result layout with its getStatus text, while status 7 goes to the error layout with
        // Try Again.
        isWaitingCcsReply = false;
        // status 0: time available; 1..3: informational status shown as result; other: error
        if(shiftRemainingTimeResponse.VALIDATION_STATUS == 0)
            handler.obtainMessage(handler.MSG_SHIFT_TIME_RESULT, shiftRemainingTimeResponse.getStringTime()).sendToTarget();
        else if(shiftRemainingTimeResponse.VALIDATION_STATUS == 1 ||
                shiftRemainingTimeResponse.VALIDATION_STATUS == 2 ||
                shiftRemainingTimeResponse.VALIDATION_STATUS == 3
        )
            handler.obtainMessage(handler.MSG_SHIFT_TIME_RESULT, shiftRemainingTimeResponse.getStatus(this)).sendToTarget();
        else
            enableRetry(shiftRemainingTimeResponse.getStatus(this));
    }
    // =============================================================================================
    @Override // IShiftFinanceInfo
    public void driverShiftHistory(GetShiftHistoryResponse shiftHistoryResponse)
    {

    }
    // =============================================================================================
    @Override // IShiftFinanceInfo
    public void driverShiftTransactionHistory(GetShiftTransactionHistoryResponse shiftTransactionHistory)
    {

    }
    // =============================================================================================
    // UI events
    // =============================================================================================
    /**
     * Click on 'OK' button
     * @param view view
     */
    public void click_btnOk(View view)
    {
        // OK unregisters and closes without setting a result.
        Log.d(TAG, "[onClick] - OK");
        shutdown();
        finish();
    }
    // =============================================================================================
    /**
     * Click on 'Try Again' button
     * @param view view
     */
    public void click_btnTryAgain(View view)
    {
        Log.d(TAG, "[onClick] - TRY AGAIN");
        // Reuses the full request path, which also rebuilds the progress layout.
        requestRemainingShiftTime();
    }
    // =============================================================================================
    /**
     * Click on 'Cancel' button
     * @param view view
     */
    public void click_btnCancel(View view)
    {
        // Same exit as OK.
        Log.d(TAG, "[onClick] - CANCEL");
        shutdown();
        finish();
    }
    // =============================================================================================
    private class ReceiverHandler extends Handler
    {
        /**
         * Both codes are byte constants compared against the int msg.what.
         */
        public final byte MSG_ENABLE_RETRY = 100;
        public final byte MSG_SHIFT_TIME_RESULT = 101;
        // ===========================================================
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case MSG_ENABLE_RETRY:
                    // The layout is switched first, then the text is set on the now visible view.
                    setErrorLayout();
                    txtErrorDescription.setText(msg.obj.toString());
                    break;
                case MSG_SHIFT_TIME_RESULT:
                    setResultLayout();
                    // obj is either the formatted time or the status text, depending on
                    // VALIDATION_STATUS.
                    txtResult.setText(msg.obj.toString());
                    break;
            }
        }
    }
}
