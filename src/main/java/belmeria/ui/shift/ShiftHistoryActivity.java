/*
 * Screen that pages through the driver's past shifts one at a time. Each page request shows a
 * progress fragment and sends the request. The reply fills the header texts and an advanced
 * details fragment built from it. The screen takes over the shift listener while open, and a good
 * transaction-history reply pushes a list fragment whose close pops it and rebuilds the details
 * from the last shift reply.
 */
package belmeria.ui.shift;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.util.Locale;

import dalrotro.xtaxi.R;

import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.GetShiftBalanceInfoResponse;
import lorbetro.network.commands.GetShiftHistoryResponse;
import lorbetro.network.commands.GetShiftRemainingTimeResponse;
import lorbetro.network.commands.GetShiftTransactionHistoryResponse;
import lorbetro.network.interfaces.IShiftFinanceInfo;
import lorbetro.ui.generics.ProgressFragment;
import lorbetro.ui.generics.XbtBaseActivity;

import belmeria.preferences.PrefsActivity;
import belmeria.ui.main.ShiftDetailsAdvancedFragment;
import belmeria.utils.XLogger;

public class ShiftHistoryActivity extends XbtBaseActivity {
    private final String TAG = ShiftHistoryActivity.class.getSimpleName();
    private XLogger Log = XLogger.getInstance();

    private TextView txtShiftNumber;
    private TextView txtShiftNumber2;
    private GetShiftHistoryResponse mGetShiftHistoryResponse;
    private ShiftDetailsAdvancedFragment mFragmentShiftDetails;

    /**
     * Page position. The request sends its negation, and onCreate starts it at -1, which asks for
     * 1. Next moves it back toward 0, and it has no bound here: after 0 come -1 and then further
     * negative values.
     */
    private int offset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated layout uses it.
        setRequestedOrientation(PrefsActivity.getScreenOrientation(getApplicationContext()));
        setTheme(PrefsActivity.getTheme(getApplicationContext()));

        setContentView(R.layout.activity_shift_history);

        txtShiftNumber = (TextView) findViewById(R.id.txt_shift_no);
        txtShiftNumber2 = (TextView) findViewById(R.id.txt_shift_no2);

        // Takes over the shared shift listener from the details panel; shutdown removes it on
        // close or on the back that leaves the screen.
        TcpCommandHandler.setShiftTimeInterface(iShiftFinanceInfo);

        scrollPrevious();
    }

    /**
     * Replaces the container without the back stack, so back never returns to a progress fragment.
     */
    private void showProgress(String message) {
        ProgressFragment progressFragment = ProgressFragment.newInstance(message);

        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container_shift_details, progressFragment);

        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Back also shuts down when it closes the screen, so the details panel gets no history
        // responses after that. Back that only pops the transaction list keeps the listener.
        super.onBackPressed();

        if (isFinishing())
            shutdown();
    }

    public void click_btnClose(View view) {
        Log.d(TAG, "[onClick] - OK");
        // Removes the listener before finishing, as the back path does.
        shutdown();
        finish();
    }

    private void shutdown() {
        TcpCommandHandler.removeShiftTimeInterface();
    }

    public void click_scrollPrev(View view) {
        Log.d(TAG, "[onClick] - scroll prev");

        scrollPrevious();
    }

    private void scrollPrevious() {
        showProgress("get prev");
        // Prev moves offset down. From 0 it becomes -1 and requests 1; a second press requests 2.
        offset--;
        Log.d(TAG, "request offset = " + offset);
        TcpCommandHandler.MAKE_DRIVER_SHIFT_HISTORY(offset * -1);
    }

    public void click_scrollNext(View view) {
        Log.d(TAG, "[onClick] - scroll next");

        scrollNext();
    }

    private void scrollNext() {
        showProgress("get next");
        // Next moves offset up. From -2 it becomes -1 and requests 1.
        offset++;
        Log.d(TAG, "request offset = " + offset);
        TcpCommandHandler.MAKE_DRIVER_SHIFT_HISTORY(offset * -1);
    }

    private IShiftFinanceInfo iShiftFinanceInfo = new IShiftFinanceInfo() {
        @Override
        public void driverShiftBalanceInfo(GetShiftBalanceInfoResponse dto) {
        }

        @Override
        public void driverShiftTransactionHistory(GetShiftTransactionHistoryResponse dto) {
            // Same handling as the details panel: a failed reply changes nothing.
            if (dto.Error == 0) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container_shift_details,
                        new ShiftTransactionHistoryFragment(dto.CreatedTransactions, iTransactionHistory));
                fragmentTransaction.addToBackStack(null);

                fragmentTransaction.commit();
            }
        }

        @Override
        public void remainingShiftTimeResponse(GetShiftRemainingTimeResponse dto) {
        }

        @Override
        public void driverShiftHistory(GetShiftHistoryResponse dto) {
            Log.d(TAG, "driver shift history received");
            // On error, a dialog is shown and the form keeps the previous shift's data.
            if (dto.Error != 0) {
                Log.d(TAG, "error = " + dto.getStatus(ShiftHistoryActivity.this));
                ShiftHistoryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(dto.getStatus(ShiftHistoryActivity.this), true);
                    }
                });

                return;
            }

            ShiftHistoryActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // fillForm touches views and fragments, so it runs on the UI thread.
                    fillForm(dto);
                }
            });
        }

        @Override
        public void connectionProblem() {

        }

        @Override
        public void socketTimeout() {

        }
    };

    private ShiftTransactionHistoryFragment.ICallback iTransactionHistory = new ShiftTransactionHistoryFragment.ICallback() {
        @Override
        public void close() {
            // show main fragment
            mFragmentShiftDetails = ShiftDetailsAdvancedFragment.newInstance(mGetShiftHistoryResponse);

            // The list was pushed on the back stack; it is popped so back does not bring the old
            // details back.
            ShiftHistoryActivity.this.getSupportFragmentManager().popBackStack();
            FragmentTransaction fragmentTransaction = ShiftHistoryActivity.this.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container_shift_details, mFragmentShiftDetails);

            fragmentTransaction.commit();
        }
    };

    /**
     * Stores the reply so the transaction-list close can rebuild the details from it, then fills
     * the header and replaces the container. For example, ShiftId 12 gives the header "12. "
     * followed by the start, " - " and the end. Locale.US keeps the number formatting fixed.
     */
    private void fillForm(GetShiftHistoryResponse dto) {

        mGetShiftHistoryResponse = dto;

        txtShiftNumber.setText(String.format(Locale.US, "%d. %s - %s", dto.ShiftId, dto.ShiftStart, dto.ShiftEnd));

        txtShiftNumber2.setText(String.valueOf(dto.ShiftId));

        // A new fragment is built for each reply rather than updating the shown one.
        mFragmentShiftDetails = ShiftDetailsAdvancedFragment.newInstance(mGetShiftHistoryResponse);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container_shift_details, mFragmentShiftDetails);

        fragmentTransaction.commit();
    }
}
