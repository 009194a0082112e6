/*
 * Shows one shift's details (driver, car, company, balances, cash and card totals, paid distance)
 * from serialized responses stored in the fragment's argument bundle. A factory stores either a
 * balance response with driver shift info and a driver balance string, or a shift-history
 * response. onCreate reads them back. onCreateView inflates the layout, binds the views, and fills
 * each group of fields whose argument is present. Later data arrives through the overridden update
 * methods, and balance-info updates are posted to the UI thread. Both fill paths record the shift
 * id that a tap on the shift-balance row sends with a transaction-history command.
 */
package belmeria.ui.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import dalrotro.xtaxi.R;

import lorbetro.config.XBTConfig;
import lorbetro.network.TcpCommandHandler;
import lorbetro.network.commands.DriverFinanceInfoResponse;
import lorbetro.network.commands.GetShiftBalanceInfoResponse;
import lorbetro.network.commands.GetShiftHistoryResponse;
import lorbetro.network.commands.GetShiftTransactionHistoryResponse;
import lorbetro.utils.DriverShiftInfo;
import lorbetro.utils.Utils;

import belmeria.preferences.CompanyInfo;
import belmeria.utils.XLogger;

public class ShiftDetailsAdvancedFragment extends ShiftDetailsAbstractFragment {
    private String TAG = ShiftDetailsAdvancedFragment.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Bundle keys shared by the factories and onCreate; a key renamed on only one side leaves the
     * matching field null.
     */
    private static final String ARG_mGetShiftBalanceInfoResponse = "ARG_mGetShiftBalanceInfoResponse";
    private static final String ARG_mDriverShiftInfo = "ARG_mDriverShiftInfo";
    private static final String ARG_mDriverBalance = "ARG_mDriverBalance";
    private static final String ARG_mGetShiftHistoryResponse = "ARG_mGetShiftHistoryResponse";
    /**
     * These four fields are restored from arguments in onCreate, and each may be null, in which
     * case onCreateView skips the matching fill step.
     */
    private GetShiftBalanceInfoResponse mGetShiftBalanceInfoResponse;
    private DriverShiftInfo mDriverShiftInfo;
    private String mDriverBalance;
    private GetShiftHistoryResponse mGetShiftHistoryResponse;
    /**
     * Named Log so calls read like the platform logger, but they go to the XLogger instance.
     */
    private XLogger Log = XLogger.getInstance();

    private TextView txtVersion;
    private TextView txtCompany;
    private TextView txtCarNum;
    private TextView txtDriver;
    private TextView txtLicense;
    private TextView txtRegCode;
    private TextView txtVat;
    private TextView txtBalance;
    private TextView txtShiftBalance;
    private TextView txtUnaccShifts;
    private TextView txtUnaccBankShifts;
    private TextView txtShiftCash;
    private TextView txtShiftNonCash;
    private TextView txtShiftTotal;
    private TextView txtShiftPayedKm;

    /**
     * Row containers whose visibility is switched as a whole, label and value together.
     */
    private View rowVersion;
    private View rowUnaccShifts;
    private View rowUnaccBankShifts;
    private View rowLicense;
    private View rowRegCode;
    private View rowVat;

    /**
     * Set only by a successful fillBalanceFields call; it stays 0 until then, so a tap on the
     * balance row before that sends 0.
     */
    private long mShiftId;

    public ShiftDetailsAdvancedFragment() {
        // Required empty public constructor
    }

    /**
     * Neither parameter is stored; the bundle is empty, so the view shows only version and company
     * until an update method is called.
     */
    public static ShiftDetailsAdvancedFragment newInstance(String param1, String param2) {
        ShiftDetailsAdvancedFragment fragment = new ShiftDetailsAdvancedFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Any of the three values may be null; a null or empty balance string is skipped when the view
     * is built.
     */
    public static ShiftDetailsAbstractFragment newInstance(GetShiftBalanceInfoResponse result, DriverShiftInfo info, String driverBalance) {
        ShiftDetailsAdvancedFragment fragment = new ShiftDetailsAdvancedFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_mGetShiftBalanceInfoResponse, result);
        args.putSerializable(ARG_mDriverShiftInfo, info);
        args.putString(ARG_mDriverBalance, driverBalance);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used for a recorded shift; filling from this response hides the version and unaccepted-shift
     * rows.
     */
    public static ShiftDetailsAdvancedFragment newInstance(GetShiftHistoryResponse result) {
        ShiftDetailsAdvancedFragment fragment = new ShiftDetailsAdvancedFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_mGetShiftHistoryResponse, result);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is created through the constructor alone, and then
        // every restored field stays null.
        if (getArguments() != null) {
            // A key the chosen factory did not write reads back as null, so a fragment built from
            // a history response has no balance response, and the reverse.
            mGetShiftBalanceInfoResponse = (GetShiftBalanceInfoResponse) getArguments().getSerializable(ARG_mGetShiftBalanceInfoResponse);
            mDriverShiftInfo = (DriverShiftInfo) getArguments().getSerializable(ARG_mDriverShiftInfo);
            mDriverBalance = getArguments().getString(ARG_mDriverBalance);
            mGetShiftHistoryResponse = (GetShiftHistoryResponse) getArguments().getSerializable(ARG_mGetShiftHistoryResponse);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_shift_details_advanced, container, false);
        // Version and company name come from CompanyInfo, not from arguments; a history fill later
        // overwrites the company text.
        txtVersion = (TextView) view.findViewById(R.id.txt_version);
        txtVersion.setText(CompanyInfo.SOFT_VERSION);
        txtCompany = (TextView) view.findViewById(R.id.txt_company);
        txtCompany.setText(CompanyInfo.getCompany().getName());
        txtDriver = (TextView) view.findViewById(R.id.txt_driver);
        txtCarNum = (TextView) view.findViewById(R.id.txt_car_number);
        txtBalance = (TextView) view.findViewById(R.id.txt_balance);
        txtLicense = (TextView) view.findViewById(R.id.txt_license);
        txtRegCode = (TextView) view.findViewById(R.id.txt_regcode);
        txtVat = (TextView) view.findViewById(R.id.txt_vat);
        txtShiftBalance = (TextView) view.findViewById(R.id.txt_shift_balance);
        txtUnaccShifts = (TextView) view.findViewById(R.id.txt_unacc_shifts);
        txtUnaccBankShifts = (TextView) view.findViewById(R.id.txt_unacc_bank_shifts);
        txtShiftCash = (TextView) view.findViewById(R.id.txt_shift_cash);
        txtShiftNonCash = (TextView) view.findViewById(R.id.txt_shift_non_cash);
        txtShiftTotal = (TextView) view.findViewById(R.id.txt_shift_total);
        txtShiftPayedKm = (TextView) view.findViewById(R.id.txt_shift_payed_km);

        View rowShiftBalance = view.findViewById(R.id.row_shift_balance);
        // A tap requests the transaction history for mShiftId through TcpCommandHandler; the reply
        // is handled outside this method.
        rowShiftBalance.setOnClickListener(v -> clickUpdateBalance());
        rowVersion = view.findViewById(R.id.row_version);
        rowUnaccShifts = view.findViewById(R.id.row_unacc_shifts);
        rowUnaccBankShifts = view.findViewById(R.id.row_unacc_bank_shifts);
        rowLicense = view.findViewById(R.id.row_license);
        rowRegCode = view.findViewById(R.id.row_regcode);
        rowVat = view.findViewById(R.id.row_vat);

        // Fill order is balance response, driver shift info, driver balance, then history; a later
        // step overwrites text views an earlier one shares, such as the car number.
        if (mGetShiftBalanceInfoResponse != null) {
            fillBalanceFields(mGetShiftBalanceInfoResponse);
        }

        if (mDriverShiftInfo != null) {
            updateDriverShiftInfo(mDriverShiftInfo);
        }

        if (!TextUtils.isEmpty(mDriverBalance)) {
            updateDriverBalance(mDriverBalance);
        }
        
        // Goes through updateShiftHistory, which only logs when the fragment has no activity.
        if (mGetShiftHistoryResponse != null)
            updateShiftHistory(mGetShiftHistoryResponse);

        return view;
    }

    private void clickUpdateBalance() {
        Log.d(TAG, "[click] - update balance");
        TcpCommandHandler.MAKE_DRIVER_TRANSACTION_HISTORY(mShiftId);
    }

    @Override
    public void updateDriverShiftInfo(final DriverShiftInfo info) {
        Log.i(TAG, "updating driver shift info...");

        // Requires the views bound in onCreateView; before that these fields are null.
        txtCarNum.setText(info.car);
        txtDriver.setText(info.driverName);
        if (!TextUtils.isEmpty(info.license)) {
            rowLicense.setVisibility(View.VISIBLE);
            txtLicense.setText(info.license);
        }
        if (!TextUtils.isEmpty(info.regCode)) {
            rowRegCode.setVisibility(View.VISIBLE);
            txtRegCode.setText(info.regCode);
        }
        if (!TextUtils.isEmpty(info.vat)) {
            rowVat.setVisibility(View.VISIBLE);
            txtVat.setText(info.vat);
        }
    }

    @Override
    public void updateDriverBalance(final String balance) {
        Log.i(TAG, "updating driver balance...");
        txtBalance.setText(balance);
    }

    @Override
    public void updateDriverFinanceInfo(DriverFinanceInfoResponse response) {

    }

    /**
     * May be called from a non-UI thread, so the fill is posted with runOnUiThread; without an
     * activity the response is dropped after logging.
     */
    @Override
    public void updateDriverBalanceInfo(GetShiftBalanceInfoResponse response) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                Log.i(TAG, "updating driver balance info... ec = " + response.Error);
                fillBalanceFields(response);
            });
        } else {
            Log.e(TAG, "activity = null");
        }
    }

    @Override
    public void updateDiverShiftTransactionHistory(GetShiftTransactionHistoryResponse response) {
        Log.i(TAG, "updating driver shift transaction history...");
        int error = response.Error;
    }

    /**
     * An Error of 0 means success. The shift id comes from the global XBTConfig.driverShiftInfo
     * rather than the response, and Long.parseLong throws NumberFormatException if that id is null
     * or not numeric.
     */
    public void fillBalanceFields(GetShiftBalanceInfoResponse response) {
        Log.d(TAG, "fillBalanceFields");
        if (response.Error == 0) {
            mShiftId = Long.parseLong(XBTConfig.driverShiftInfo.shiftId);
            // Two decimals in the default locale, a space, then the base currency text: a Balance
            // of -12.5 gives "-12.50", or "-12,50" in a decimal-comma locale.
            txtShiftBalance.setText(String.format("%s %s", String.format(Locale.getDefault(), "%.2f", response.Balance), Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY)));
            // Without a context the colour step is skipped, but the text is still set.
            if (getContext() != null) {
                // A negative balance gets a red background; zero or positive clears it, so a red
                // left by an earlier negative value does not linger.
                if (response.Balance < 0) {
                    txtShiftBalance.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.xred));
                } else {
                    txtShiftBalance.setBackground(null);
                }
            }
            txtUnaccShifts.setText(String.valueOf(response.NotAcceptedShiftsCount));
            txtShiftCash.setText(String.format("%s %s", String.format(Locale.getDefault(), "%.2f", response.TotalPriceWithoutCard), Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY)));
            txtShiftNonCash.setText(String.format("%s %s", String.format(Locale.getDefault(), "%.2f", response.TotalPriceWithCard), Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY)));
            // The total is card plus non-card price: 30.10 + 19.90 shows "50.00".
            txtShiftTotal.setText(String.format("%s %s", String.format(Locale.getDefault(), "%.2f", (response.TotalPriceWithCard + response.TotalPriceWithoutCard)), Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY)));
            // Distances are summed and shown with three decimals and no unit: 12.3456 + 1 gives
            // "13.346".
            txtShiftPayedKm.setText(String.format(Locale.getDefault(), "%.3f", response.TotalDistanceWithoutCard + response.TotalDistanceWithCard));
        } else {
            // On any non-zero error, every balance field shows the not-available string and the
            // red background is cleared; driver identity fields keep their text.
            txtShiftBalance.setText(R.string.txt_not_available);
            txtShiftBalance.setBackground(null);
            txtUnaccShifts.setText(R.string.txt_not_available);
            txtShiftCash.setText(R.string.txt_not_available);
            txtShiftNonCash.setText(R.string.txt_not_available);
            txtShiftTotal.setText(R.string.txt_not_available);
            txtShiftPayedKm.setText(R.string.txt_not_available);
        }
    }

    /**
     * Hides the version, unaccepted-shift and unaccepted-bank-shift rows whatever the error value,
     * then fills from the history response.
     */
    private void fillBalanceFields(GetShiftHistoryResponse response) {
        Log.d(TAG, "fillBalanceFields");
        rowVersion.setVisibility(View.GONE);
        rowUnaccShifts.setVisibility(View.GONE);
        rowUnaccBankShifts.setVisibility(View.GONE);

        if (response.Error == 0) {
            // Here the shift id comes from the response itself, not from the global config.
            mShiftId = response.ShiftId;
            // These identity values overwrite the CompanyInfo name and any driver-info text, and
            // this method does not change the visibility of the license, reg-code or VAT rows.
            txtCompany.setText(response.DriverSecondCompany);
            txtCarNum.setText(response.CarNr);
            txtRegCode.setText(response.DriverCode);
            txtVat.setText(response.DriverVat);
            txtLicense.setText(response.DriverLicence);
            // In this view the balance text shows the trip count, not an amount.
            txtBalance.setText(String.valueOf(response.TotalTrips));
            txtShiftBalance.setText(String.format("%s %s", String.format(Locale.getDefault(), "%.2f", response.Balance), Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY)));
            if (getContext() != null) {
                if (response.Balance < 0) {
                    txtShiftBalance.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.xred));
                } else {
                    txtShiftBalance.setBackground(null);
                }
            }
            txtShiftCash.setText(String.format("%s %s", String.format(Locale.getDefault(), "%.2f", response.TotalPriceWithoutCard), Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY)));
            txtShiftNonCash.setText(String.format("%s %s", String.format(Locale.getDefault(), "%.2f", response.TotalPriceWithCard), Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY)));
            txtShiftTotal.setText(String.format("%s %s", String.format(Locale.getDefault(), "%.2f", (response.TotalPriceWithCard + response.TotalPriceWithoutCard)), Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY)));
            txtShiftPayedKm.setText(String.format(Locale.getDefault(), "%.3f", response.TotalDistanceWithoutCard + response.TotalDistanceWithCard));
        } else {
            txtShiftBalance.setText(R.string.txt_not_available);
            txtShiftBalance.setBackground(null);
            txtUnaccShifts.setText(R.string.txt_not_available);
            txtShiftCash.setText(R.string.txt_not_available);
            txtShiftNonCash.setText(R.string.txt_not_available);
            txtShiftTotal.setText(R.string.txt_not_available);
            txtShiftPayedKm.setText(R.string.txt_not_available);
        }
    }

    /**
     * Same threading rule as updateDriverBalanceInfo: runs on the UI thread through the activity,
     * or is dropped with a log when there is none.
     */
    private void updateShiftHistory(GetShiftHistoryResponse response) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                Log.i(TAG, "updating driver balance info... ec = " + response.Error);
                fillBalanceFields(response);
            });
        } else {
            Log.e(TAG, "activity = null");
        }
    }
}
