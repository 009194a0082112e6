/*
 * Shows an alert whose title and message come from the launching intent, in a dialog-themed window
 * that also appears over the lock screen. It closes when click_ok runs or, otherwise, after 20
 * seconds through a delayed runnable; onDestroy removes that runnable so it cannot run later.
 */
package belmeria.ui;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import dalrotro.xtaxi.R;

import lorbetro.ui.generics.XbtBaseActivity;

import belmeria.preferences.PrefsActivity;

public class ProhibitedAppAlertActivity extends XbtBaseActivity {

    /**
     * 1000 * 20 = 20,000 ms before the window closes itself.
     */
    private static final long TIMEOUT = 1000 * 20;
    /**
     * Uses the same key string as MessageBoxActivity.EXTRA_INFO, so one extra carries the message
     * for either activity.
     */
    public static final String EXTRA_MSG = "$info";
    public static final String EXTRA_TITLE = "$title";
    private final Handler handler = new Handler();
    private TextView txtInfo;
    private TextView txtTitle;

    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // On API 26 only, the preferred orientation is not requested.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(PrefsActivity
                .getScreenOrientation(getApplicationContext()));
        }

        setTheme(PrefsActivity.getDialogTheme(getApplicationContext()));
        setContentView(R.layout.prohibited_alert);
        setTitle(R.string.info_text_title);
        setFinishOnTouchOutside(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        String message = "";
        String title = "";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Missing keys give null; the checks below then leave the layout text in place.
            title = extras.getString(EXTRA_TITLE);
            message = extras.getString(EXTRA_MSG);
        }

        // The title view id comes from the lorbetro.xbt2 resources, not from this app's R.
        txtTitle = (TextView)findViewById(lorbetro.xbt2.R.id.txt_title);
        txtInfo = (TextView)findViewById(R.id.txt_info);

        if (message != null) {
            txtInfo.setText(message);
        }
        if (title != null) {
            txtTitle.setText(title);
        }

        // Starts the 20 second auto-close countdown.
        handler.postDelayed(finishRunnable, TIMEOUT);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(finishRunnable);
        super.onDestroy();
    }


    /**
     * No listener is set in code; a public method taking a View is the form an XML onClick
     * attribute calls.
     */
    public void click_ok(View v) {
        finish();
    }
}
