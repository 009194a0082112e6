/*
 * Shows an error text from EXTRA_INFO in a dialog with a single OK button, and closes either on OK
 * or after 30 seconds. The delayed finish is posted in onCreate and removed in onDestroy, so
 * closing early leaves no callback queued. The activity sets no result.
 */
package lorbetro.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import lorbetro.config.XBTConfig;
import lorbetro.xbt2.R;

@Deprecated
public class ErrorDialogActivity extends Activity implements View.OnClickListener {
	private static final long TIMEOUT = 30000;

	// Входные параметры
	public final static String EXTRA_INFO = "$info";

	private TextView txtInfo;
	private Button btnOK;

	private final Handler handler = new Handler();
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
		// на Android 8.0 ориентацию не задаём
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(XBTConfig.screenOrientation);
		}

		if (XBTConfig.switchToNightMode)
			setTheme(R.style.XBT_DIALOG_NIGHT);
		else
			setTheme(R.style.XBT_DIALOG_DAY);

		setContentView(R.layout.dialog_error);
		setFinishOnTouchOutside(false);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}

		Bundle extras = getIntent().getExtras();
		// Stays empty when there are no extras. getString can still return null when the key is
		// absent; the check below then keeps the layout's text.
		String info = "";
		if(extras != null) {
			info = extras.getString(EXTRA_INFO);
		}

		txtInfo = findViewById(R.id.txt_info);
		btnOK = findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(this);

		if(info != null) {
			txtInfo.setText(info);
		}

		handler.postDelayed(finishRunnable, TIMEOUT);
	}

	@Override
	protected void onDestroy() {
		// убираем finishRunnable, если юзер сам закрыл активити
		handler.removeCallbacks(finishRunnable);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		int i = view.getId();
		if (i == R.id.btn_ok) {
			finish();
		}
	}
}
