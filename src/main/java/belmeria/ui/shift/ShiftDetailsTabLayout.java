/*
 * Shift-details panel that picks a basic or advanced details fragment from the company's finance
 * type and shows only the buttons that this finance and taximeter type allow. It registers its
 * IShiftFinanceInfo listener with TcpCommandHandler when it is built and again each time it
 * becomes visible, so balance and transaction-history replies reach it. Balance replies update the
 * current fragment. A good transaction-history reply puts a list fragment on the back stack, and
 * closing that list rebuilds the advanced fragment from the cached balance, shift info and driver
 * balance. The context must be an XXXTaxiActivity, because fragment transactions, dialogs and
 * runOnUiThread are all reached through that cast.
 */
package belmeria.ui.shift;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import dalrotro.xtaxi.R;

import lorbetro.config.XBTConfig;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.DriverFinanceInfoResponse;
import lorbetro.network.commands.GetShiftBalanceInfoResponse;
import lorbetro.network.commands.GetShiftHistoryResponse;
import lorbetro.network.commands.GetShiftRemainingTimeResponse;
import lorbetro.network.commands.GetShiftTransactionHistoryResponse;
import lorbetro.network.interfaces.IShiftFinanceInfo;
import lorbetro.ui.GetPaycheckActivity;
import lorbetro.ui.GetRemainingShiftTimeActivity;
import lorbetro.utils.DriverShiftInfo;

import belmeria.preferences.CompanyInfo;
import belmeria.preferences.StateTaxi;
import belmeria.preferences.XConfiguration;
import belmeria.ui.driverreg.DriverShiftContinueCard;
import belmeria.ui.driverreg.DriverShiftContinueKeyActivity;
import belmeria.ui.driverreg.DriverShiftContinuePin;
import belmeria.ui.driverreg.DriverUnregisterActivity;
import belmeria.ui.driverreg.SoftTaxFinishShiftActivity;
import belmeria.ui.main.ShiftDetailsAbstractFragment;
import belmeria.ui.main.ShiftDetailsAdvancedFragment;
import belmeria.ui.main.ShiftDetailsFragment;
import belmeria.ui.main.XXXTaxiActivity;
import belmeria.utils.FinanceType;
import belmeria.utils.XLogger;

public class ShiftDetailsTabLayout extends LinearLayout {
    private final String TAG = ShiftDetailsTabLayout.class.getSimpleName();
    private XLogger Log = XLogger.getInstance();
    private Context mContext;
    /**
     * Latest balance reply, cached so showShiftDetailsAdvancedFragment can rebuild the advanced
     * fragment after the transaction list closes.
     */
    private GetShiftBalanceInfoResponse mGetShiftBalanceInfoResponse;
    private DriverFinanceInfoResponse mDriverFinanceInfoResponse;
    /**
     * The details fragment now in the container; showShiftDetailsAdvancedFragment replaces it, so
     * update calls always go to the newest one.
     */
    private ShiftDetailsAbstractFragment mFragmentShiftDetails;

    private DriverShiftInfo mDriverShiftInfo;
    private String mDriverBalance;

    private IShiftFinanceInfo iShiftFinanceInfo = new IShiftFinanceInfo() {
        @Override
        public void driverShiftBalanceInfo(GetShiftBalanceInfoResponse dto) {
            Log.i(TAG, "updating driver finance info...");
            // The reply is cached and passed to the fragment even when it carries an error; only
            // the toast depends on Error.
            mGetShiftBalanceInfoResponse = dto;
            mFragmentShiftDetails.updateDriverBalanceInfo(dto);

            // display error message, but don't remove the text
            ((XXXTaxiActivity) ShiftDetailsTabLayout.this.getContext()).runOnUiThread(() -> {
                // A non-zero Error only shows a short toast, so whatever the fragment already
                // shows stays on screen.
                if (dto.Error != 0) {
                    Toast.makeText(getContext(), dto.getStatus(getContext()), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void driverShiftTransactionHistory(GetShiftTransactionHistoryResponse dto) {
            Log.i(TAG, "updating driver shift transaction history...");

            // A failed reply changes nothing on screen.
            if (dto.Error == 0) {
                FragmentTransaction fragmentTransaction = ((XXXTaxiActivity) getContext()).getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.container_shift_details,
                        new ShiftTransactionHistoryFragment(dto.CreatedTransactions, iTransactionHistory));
                // On the back stack, so back returns to the details fragment that the list
                // replaced.
                fragmentTransaction.addToBackStack(null);

                fragmentTransaction.commit();
            }
        }

        @Override
        public void remainingShiftTimeResponse(GetShiftRemainingTimeResponse dto) {
        }

        @Override
        public void driverShiftHistory(GetShiftHistoryResponse dto) {
        }

        @Override
        public void connectionProblem() {

        }

        @Override
        public void socketTimeout() {

        }

    };

    public ShiftDetailsTabLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        LayoutInflater.from(context).inflate(R.layout.layout_shift_details, this, true);


        // Only ADVANCED gets the advanced fragment; every other finance type, STANDARD included,
        // gets the basic one.
        if (CompanyInfo.getCompany().getFinanceType() == FinanceType.ADVANCED) {
            mFragmentShiftDetails = new ShiftDetailsAdvancedFragment();
        } else {
            mFragmentShiftDetails = new ShiftDetailsFragment();
        }

        FragmentTransaction fragmentTransaction = ((XXXTaxiActivity) this.getContext()).getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container_shift_details, mFragmentShiftDetails);

        fragmentTransaction.commit();

        // Registers here so replies that arrive before the panel first turns visible are still
        // handled.
        TcpCommandHandler.setShiftTimeInterface(iShiftFinanceInfo);
    }

    private ShiftTransactionHistoryFragment.ICallback iTransactionHistory = new ShiftTransactionHistoryFragment.ICallback() {
        @Override
        public void close() {
            // Closing the list always rebuilds the advanced fragment from the three cached values
            // rather than popping the back stack.
            showShiftDetailsAdvancedFragment();
        }
    };

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        XLogger.getInstance().d(TAG, "visibility change to " + visibility);
        // ShiftHistoryActivity also calls setShiftTimeInterface with its own listener, so
        // registering again whenever this panel turns visible makes it the receiver once more.
        if (visibility == VISIBLE) {
            TcpCommandHandler.setShiftTimeInterface(iShiftFinanceInfo);
        }
    }

    @Override
    protected void onFinishInflate() {
        Log.d(TAG, "onFinishInflate()");
        super.onFinishInflate();

        // The finance button is shown only for STANDARD or ADVANCED, matching the two cases
        // click_refreshFinanceInfo handles.
        if (CompanyInfo.getCompany().getFinanceType() == FinanceType.STANDARD || CompanyInfo.getCompany().getFinanceType() == FinanceType.ADVANCED) {
            findViewById(R.id.btn_finance_info).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_finance_info).setOnClickListener(view -> click_refreshFinanceInfo());

        } else {
            findViewById(R.id.btn_finance_info).setVisibility(View.GONE);

        }

        findViewById(R.id.btn_paychecks).setOnClickListener(view -> click_getHistoryReceipt());

        // Prolonging is offered only for the TAX85 taximeter type; for any other type the button
        // is hidden and gets no listener.
        if (CompanyInfo.getCompany().getTaximeterType().equals("TAX85")) {
            findViewById(R.id.btn_prolong_shift).setOnClickListener(view -> click_prolongShift());
        } else {
            findViewById(R.id.btn_prolong_shift).setVisibility(View.GONE);
        }

        findViewById(R.id.btn_end_shift).setOnClickListener(view -> click_endShift());

        // Remaining shift time is offered only for the SOFT taximeter type.
        if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
            findViewById(R.id.btn_get_shift_time).setOnClickListener(view -> click_getShiftTime());
        } else {
            findViewById(R.id.btn_get_shift_time).setVisibility(View.GONE);
        }

        // Shift history is offered only for ADVANCED, the only type that builds the advanced
        // fragment the history screen fills.
        if (CompanyInfo.getCompany().getFinanceType() == FinanceType.ADVANCED) {
            findViewById(R.id.btn_shifts).setOnClickListener(view -> click_getShiftHistory());
        } else {
            findViewById(R.id.btn_shifts).setVisibility(View.GONE);

        }
    }

    private void click_getHistoryReceipt() {
        Log.d(TAG, "PAYCHECKS PRESSED");
        mContext.startActivity(new Intent(mContext, GetPaycheckActivity.class));
    }

    private void click_prolongShift() {
        Log.d(TAG, "PROLONG SHIFT PRESSED");

        // A shift can't be prolonged during an active order; an error dialog is shown and nothing
        // starts.
        if (((StateTaxi) XConfiguration.getInstance().getState()).isActiveOrder()) {
            XLogger.getInstance().e(TAG, "Cannot prolong shift on active order!");
            ((XXXTaxiActivity) this.getContext()).showErrorDialog(this.getContext().getString(R.string.msg_prolong_shift_order));
        } else {

            // Registration types 1, 2 and 3 open the PIN, card and key continue screens. The
            // prolonging flag is set just before each launch. Any other value shows a message box
            // and leaves the flag unchanged.
            if (CompanyInfo.getCompany().getDriverRegistrationType() == 1) {
                XLogger.getInstance().d("XTAXI", "Set REJECT_ORDER flag to TRUE", true);
                XBTConfig.isProlongingShift = true;
                getContext().startActivity(new Intent(getContext(), DriverShiftContinuePin.class));
            } else if (CompanyInfo.getCompany().getDriverRegistrationType() == 2) {
                XLogger.getInstance().d("XTAXI", "Set RJCTT_ORDER flag to TRUE", true);
                XBTConfig.isProlongingShift = true;
                getContext().startActivity(new Intent(getContext(), DriverShiftContinueCard.class));
            } else if (CompanyInfo.getCompany().getDriverRegistrationType() == 3) {
                XLogger.getInstance().d("XTAXI", "Set RJCTT_ORDER flag to TRUE", true);
                XBTConfig.isProlongingShift = true;
                getContext().startActivity(new Intent(getContext(), DriverShiftContinueKeyActivity.class));
            } else {
                ((XXXTaxiActivity) this.getContext()).showMessageBox(this.getContext().getString(R.string.msg_unknown_drv_reg_type));
            }
        }
    }

    private void click_endShift() {
        Log.d(TAG, "END SHIFT PRESSED");
        // Ending a shift is refused during an active order, the same guard used for prolonging.
        if (!((StateTaxi) XConfiguration.getInstance().getState()).isActiveOrder()) {
            // SOFT taximeters end through SoftTaxFinishShiftActivity and all others through
            // DriverUnregisterActivity. Both are started for a result with the same request code,
            // 51.
            if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
                ((Activity) getContext()).startActivityForResult(new Intent(getContext(), SoftTaxFinishShiftActivity.class), 51);
            } else {
                ((Activity) getContext()).startActivityForResult(new Intent(getContext(), DriverUnregisterActivity.class), 51);
            }
        } else {
            XLogger.getInstance().e(TAG, "Cannot end shift on active order!");
            ((XXXTaxiActivity) this.getContext()).showErrorDialog(this.getContext().getString(R.string.msg_end_shift_order));
        }
    }

    private void click_getShiftTime() {
        Log.d(TAG, "GET SHIFT TIME PRESSED");

        // This repeats the check that gave the button its listener, so a press always passes it.
        if (CompanyInfo.getCompany().getTaximeterType().equals("SOFT")) {
            mContext.startActivity(new Intent(mContext, GetRemainingShiftTimeActivity.class));
        }
    }

    private void click_refreshFinanceInfo() {
        Log.d(TAG, "[click] - refresh FinanceInfo");

        // STANDARD sends one request. ADVANCED sends the balance request and, if the details
        // fragment is no longer attached (for example, the transaction list replaced it), rebuilds
        // the advanced fragment so the reply has somewhere to show.
        if (CompanyInfo.getCompany().getFinanceType() == FinanceType.STANDARD) {
            TcpCommandHandler.makeDRIVER_FINANCE_INFO();
        } else if (CompanyInfo.getCompany().getFinanceType() == FinanceType.ADVANCED) {
            TcpCommandHandler.MAKE_DRIVER_BALANCE_INFO();
            if (!mFragmentShiftDetails.isAdded()) {
                showShiftDetailsAdvancedFragment();
            }
        }
    }

    /**
     * Each update method caches its value and forwards it to the current fragment.
     */
    public void updateDriverFinanceInfo(DriverFinanceInfoResponse finance) {
        mDriverFinanceInfoResponse = finance;
        mFragmentShiftDetails.updateDriverFinanceInfo(finance);
    }

    /**
     * The cached shift info is one of the values showShiftDetailsAdvancedFragment passes to the
     * new fragment.
     */
    public void updateDriverShiftInfo(DriverShiftInfo driverShiftInfo) {
        this.mDriverShiftInfo = driverShiftInfo;
        mFragmentShiftDetails.updateDriverShiftInfo(driverShiftInfo);
    }

    /**
     * Cached for the same rebuild as the shift info above.
     */
    public void updateDriverBalance(String driverBalance) {
        this.mDriverBalance = driverBalance;
        mFragmentShiftDetails.updateDriverBalance(driverBalance);
    }

    private void click_getShiftHistory() {
        Log.d(TAG, "SHIFTS PRESSED");
        mContext.startActivity(new Intent(mContext, ShiftHistoryActivity.class));
    }

    /**
     * Builds a new advanced fragment from the cached values and replaces the container without
     * adding to the back stack.
     */
    private void showShiftDetailsAdvancedFragment() {
        // show main fragment
        mFragmentShiftDetails = ShiftDetailsAdvancedFragment.newInstance(mGetShiftBalanceInfoResponse, mDriverShiftInfo, mDriverBalance);

        FragmentTransaction fragmentTransaction = ((XXXTaxiActivity) this.getContext()).getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container_shift_details, mFragmentShiftDetails);

        fragmentTransaction.commit();
    }

}
