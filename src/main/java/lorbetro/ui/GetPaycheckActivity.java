/*
 * Shows a progress dialog while one paycheck is requested from the server by offset, then opens
 * HistoryReceipt or shows an error panel with Try Again and Cancel. onCreate registers the
 * activity as the GetLastPaycheckInterface listener on TcpCommandHandler and sends the request
 * from a background thread. Replies arrive through the interface callbacks. The isWaitingCcsReply
 * flag lets the error and timeout callbacks act only while a request is outstanding. Error text
 * reaches the views through the Receiver handler, and back press, Cancel and a successful reply
 * all remove the listener through shutdown before finishing.
 */
package lorbetro.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.dev.taximeter.ui.HistoryReceipt;
import lorbetro.network.CcsSender;
import lorbetro.network.LCardServerConnection;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.interfaces.GetLastPaycheckInterface;
import lorbetro.ui.generics.XbtBaseActivity;
import lorbetro.xbt2.R;

/**
 * Class: GetPaycheckActivity
 * Description: Screen displays progress of paycheck data retrieving from server.
 * Extras  : paycheck offset (int)
 */
public class GetPaycheckActivity
        extends XbtBaseActivity
        implements GetLastPaycheckInterface, View.OnClickListener
{
    //=============================
    private static final String TAG = "GET_LAST_PAYCHECK";
    //=============================
    private static final int MSG_PAYCHECK_STATUS = 1;
    // ============================
    private int offset = 0;
    // ============================
    private Receiver receiver = new Receiver();
    /**
     * Screen elements
     */
    // ============================
    private LinearLayout layoutProgress;
    /**
     * The error panel and the button row both start hidden, and the Receiver shows them together
     * when a retry is offered.
     */
    private LinearLayout layoutError;
    private LinearLayout layoutControls;
    // ============================
    private TextView txtPaycheckState;
    /**
     * Receives the error description written by MSG_ENABLE_RETRY.
     */
    private TextView txtDescription;
    // ============================
    private boolean isWaitingCcsReply = false;
    // ============================
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Orientation is forced from the config on every SDK level except O (API 26).
        if(Build.VERSION.SDK_INT!= Build.VERSION_CODES.O)
            setRequestedOrientation(XBTConfig.screenOrientation);
        if(XBTConfig.switchToNightMode)
            this.setTheme(R.style.XBT_DIALOG_NIGHT);
        else
            this.setTheme(R.style.XBT_DIALOG_DAY);
        // The theme is set before setContentView, so the inflated layout picks up the day or night
        // dialog style.
        setContentView(R.layout.last_paycheck_progress);
        setTitle(R.string.label_paycheck);
        txtPaycheckState    = (TextView)findViewById(R.id.txt_paycheck_state);
        txtDescription  = (TextView)findViewById(R.id.txt_description);
        layoutProgress  = (LinearLayout)findViewById(R.id.layout_progress);
        layoutError     = (LinearLayout)findViewById(R.id.layout_error);layoutError.setVisibility(View.GONE);
        layoutControls  = (LinearLayout)findViewById(R.id.layout_controls);layoutControls.setVisibility(View.GONE);
        Button btnTryAgain = findViewById(R.id.btn_try_again);
        btnTryAgain.setOnClickListener(this);
        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);
        //======================
        Bundle extras = getIntent().getExtras();
        // Missing extras or a missing "offset" key both give offset 0. The field keeps this value,
        // so Try Again repeats the same request.
        offset = 0;
        if(extras != null)
            offset = extras.getInt("offset", 0);
        //======================
        TcpCommandHandler.setGetLastPaycheckInterface(this);
        // The listener is registered before the request goes out.
        requestLastPaycheck(offset);
    }
    // =============================================================================================
    /**
     * Set error layout
     * @param msg error message
     */
    private void enableRetry(String msg)
    {
        // Posts to the Receiver instead of touching views here. The Receiver is created with the
        // activity on the main thread, so the views are updated there whichever thread calls this.
        receiver.obtainMessage(receiver.MSG_ENABLE_RETRY, msg).sendToTarget();
    }
    // =============================================================================================
    /**
     * Request paycheck data from ccs
     * @param offset - paycheck offset
     */
    private void requestLastPaycheck(int offset)
    {
        txtPaycheckState.setText(getString(R.string.msg_obtain_receipt));
        // Set before the send, so an error or timeout that arrives from this point on produces the
        // retry panel.
        isWaitingCcsReply = true;
        // The connection is fetched on the calling thread and captured by the sender thread.
        final LCardServerConnection lcardServerConnection = CcsSender.getCcsConnection();
        Thread thread = new Thread("Sender")
        {
            @Override
            public void run()
            {
                // Here offset is the method parameter. For example, it is 2 when the screen is
                // started with extra offset=2, and the same 2 is resent on Try Again.
                byte[] msg = TcpCommandHandler.makeGET_PAYCHECK(offset);
                lcardServerConnection.sendData(msg);
            }
        };
        // The thread is not joined. The method returns at once, and the outcome comes back through
        // the interface callbacks.
        thread.start();
    }
    // =============================================================================================
    /**
     * Release interface
     */
    private void shutdown()
    {
        // Removes the paycheck listener registered in onCreate.
        Log.d(TAG, "shutdown()");
        TcpCommandHandler.removeGetLastPaycheckInterface();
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
    @Override // GetLastPaycheckInterface
    public void paycheckResponse(int id, int offset)
    {
        // Here offset is the value given by the reply, which shadows the field. It is passed to
        // HistoryReceipt together with id.
        isWaitingCcsReply = false;
        Bundle b = new Bundle();
        b.putInt("id", id);
        b.putInt("offset", offset);
        Intent intent = new Intent(this, HistoryReceipt.class);
        intent.putExtras(b);
        startActivity(intent);
        // The listener is removed before finish, as on the back and Cancel paths.
        shutdown();
        finish();
    }
    // =============================================================================================
    @Override // GetLastPaycheckInterface
    public void xserverError()
    {
        Log.e(TAG, "Server error");
        // Ignores errors while no request is outstanding, for example after a reply has already
        // cleared the flag.
        if(!isWaitingCcsReply)
            return;
        isWaitingCcsReply = false;
        enableRetry(getString(R.string.msg_connection_problems));
    }
    // =============================================================================================
    @Override // GetLastPaycheckInterface
    public void socketTimeout()
    {
        Log.e(TAG, "Socket timeout");
        if(!isWaitingCcsReply)
            return;
        isWaitingCcsReply = false;
        enableRetry(getString(R.string.msg_connection_timeout));
    }
    // =============================================================================================
    @Override // GetLastPaycheckInterface
    public void paycheckUnavailableResponse()
    {
        // Unlike the error and timeout callbacks, this one shows the retry panel without checking
        // the flag first.
        isWaitingCcsReply = false;
        enableRetry(getString(R.string.msg_paycheck_unavailable));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Try Again hides the error panel and buttons, shows the progress again and resends with
        // the stored offset.
        if(id == R.id.btn_try_again)
        {
            Log.d(TAG, "[onClick] - TRY AGAIN");
            layoutControls.setVisibility(View.GONE);
            layoutError.setVisibility(View.GONE);
            layoutProgress.setVisibility(View.VISIBLE);
            requestLastPaycheck(offset);
        }
        else if(id == R.id.btn_cancel)
        {
            Log.d(TAG, "[onClick] - CANCEL");
            // Cancel unregisters and closes without setting any result.
            shutdown();
            finish();
        }
    }
    // =============================================================================================
    // =============================================================================================
    private class Receiver extends Handler
    {
        // ========================================================================
        // Message codes
        // ========================================================================
        public final byte MSG_ENABLE_RETRY = 100;
        // ========================================================================
        @Override
        public void handleMessage(Message msg)
        {
            // msg.what is an int, and the byte constant 100 widens to match it.
            switch(msg.what)
            {
                case MSG_PAYCHECK_STATUS:
                    txtPaycheckState.setText(msg.obj.toString());
                    // Progress is made INVISIBLE, which keeps its space, while the retry case uses
                    // GONE.
                    layoutProgress.setVisibility(View.INVISIBLE);
                    break;
                case MSG_ENABLE_RETRY:
                    txtDescription.setText(msg.obj.toString());
                    // Swaps the progress for the error panel and buttons, the reverse of what Try
                    // Again does.
                    layoutProgress.setVisibility(View.GONE);
                    layoutError.setVisibility(View.VISIBLE);
                    layoutControls.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
