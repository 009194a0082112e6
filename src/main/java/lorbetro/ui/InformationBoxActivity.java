/*
 * Shows a text message from the EXTRA_INFO extra in a dialog that can appear over the lock screen.
 * The dialog closes on OK or after 40 seconds. The close timer posted in onCreate is cancelled in
 * onDestroy.
 */
package lorbetro.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.xbt2.R;

/**
 * Class: InformationBoxActivity
 * Description: Display message
 */
public class InformationBoxActivity extends Activity implements View.OnClickListener
{
    /**
     * Activity extra
     */
    public final static String EXTRA_INFO = "$info";
    /**
     * Auto-close timeout, ms
     */
    private final static long TIMEOUT = 40000;

    // =========================================
    private final Handler handler = new Handler();
    /**
     * Posted with a 40000 ms delay on a handler bound to the main thread.
     */
    private Runnable finishRunnable = new Runnable()
    {
        public void run()
        {
            finish();
        }
    };

    /**
     * Screen elements
     */
    private TextView txtInfo;
    private Button btnOK;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT!= Build.VERSION_CODES.O)
            setRequestedOrientation(XBTConfig.screenOrientation);
        if(XBTConfig.switchToNightMode)
            this.setTheme(R.style.XBT_DIALOG_NIGHT);
        else
            this.setTheme(R.style.XBT_DIALOG_DAY);
        setContentView(R.layout.info_box);
        // A touch outside the dialog does not close it.
        setFinishOnTouchOutside(false);
        // API 27 and later use setShowWhenLocked, while earlier levels use the window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            setShowWhenLocked(true);
        else
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // ========================================
        String message="";
        // With no extras the message stays empty. getString returns null for an absent key, and
        // the null check below leaves the layout's text unchanged in that case.
        Bundle extras = getIntent().getExtras();
        if(extras != null)
            message = extras.getString(EXTRA_INFO);

        txtInfo = (TextView)findViewById(R.id.txt_info);
        // ======================================
        btnOK = (Button)findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(this);
        if(message != null)
            txtInfo.setText(message);
        // close window after 40 seconds if no actions (auto-hide)
        handler.postDelayed(finishRunnable, TIMEOUT);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending finish so it does not run after the activity has already closed
        // through OK or back.
        handler.removeCallbacks(finishRunnable);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_ok) {
            finish();
        }
    }
}
