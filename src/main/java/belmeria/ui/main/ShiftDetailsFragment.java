/*
 * Shows driver and shift details in a fragment that takes no data from its arguments. onCreateView
 * sets only the version and company name and binds the views; everything else comes through the
 * update methods called from outside. Finance info fills the money rows and makes each one
 * visible, whether the answer succeeded or not. Driver shift info fills car and driver and reveals
 * optional identity rows, and the balance string fills one text. The balance-info and
 * transaction-history updates change nothing. The update methods touch views directly, so they
 * must run on the UI thread after onCreateView.
 */
package belmeria.ui.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import dalrotro.xtaxi.R;

import lorbetro.config.XBTConfig;
import lorbetro.network.commands.DriverFinanceInfoResponse;
import lorbetro.network.commands.GetShiftBalanceInfoResponse;
import lorbetro.network.commands.GetShiftTransactionHistoryResponse;
import lorbetro.utils.DriverShiftInfo;
import lorbetro.utils.Utils;

import belmeria.preferences.CompanyInfo;
import belmeria.utils.XLogger;

public class ShiftDetailsFragment extends ShiftDetailsAbstractFragment {
    private String TAG = ShiftDetailsFragment.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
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
     * Rows that updateDriverFinanceInfo makes visible on both success and failure.
     */
    private View rowShiftBalance;
    private View rowUnaccShifts;
    private View rowShiftCash;
    private View rowShiftNonCash;
    private View rowShiftTotal;
    private View rowShiftPayedKm;

    /**
     * Rows shown only when updateDriverShiftInfo receives a non-empty value for them.
     */
    private View rowLicense;
    private View rowRegCode;
    private View rowVat;

    public ShiftDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Neither parameter is stored, and the bundle is left empty.
     */
    public static ShiftDetailsFragment newInstance(String param1, String param2) {
        ShiftDetailsFragment fragment = new ShiftDetailsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is discarded, so no argument value is read.
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_shift_details, container, false);
        // The view fields are bound only here; an update method called before onCreateView
        // dereferences null.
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

        rowShiftBalance = view.findViewById(R.id.row_shift_balance);
        rowUnaccShifts = view.findViewById(R.id.row_unacc_shifts);
        rowShiftCash = view.findViewById(R.id.row_shift_cash);
        rowShiftNonCash = view.findViewById(R.id.row_shift_non_cash);
        rowShiftTotal = view.findViewById(R.id.row_shift_total);
        rowShiftPayedKm = view.findViewById(R.id.row_shift_payed_km);
        rowLicense = view.findViewById(R.id.row_license);
        rowRegCode = view.findViewById(R.id.row_regcode);
        rowVat = view.findViewById(R.id.row_vat);

        return view;
    }

    /**
     * An ANSWER of 0 means success. Every row is made visible in both branches, so after the first
     * call all six rows show, with either numbers or the not-available text.
     */
    @Override
    public void updateDriverFinanceInfo(DriverFinanceInfoResponse result) {
        Log.i(TAG, "updating driver finance info...");
        if (result.ANSWER == 0) {
            rowShiftBalance.setVisibility(View.VISIBLE);
            // Two decimals in the default locale, then the base currency text: a BALANCE of 7
            // gives "7.00".
            txtShiftBalance.setText(String.format("%s %s", String.format(Locale.getDefault(), "%.2f", result.BALANCE), Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY)));
            rowUnaccShifts.setVisibility(View.VISIBLE);
            // The unaccepted-shift count is shown as a plain integer with no currency.
            txtUnaccShifts.setText(String.valueOf(result.COUNT_NO_ACCEPT_SHIFT));

            rowShiftCash.setVisibility(View.VISIBLE);
            txtShiftCash.setText(String.format("%s %s", String.format(Locale.getDefault(), "%.2f", result.WITHOUT_CARD_PRICE), Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY)));

            rowShiftNonCash.setVisibility(View.VISIBLE);
            txtShiftNonCash.setText(String.format("%s %s", String.format(Locale.getDefault(), "%.2f", result.WITH_CARD_PRICE), Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY)));

            rowShiftTotal.setVisibility(View.VISIBLE);
            // The total is card plus non-card price: 12.5 + 7.5 gives "20.00".
            txtShiftTotal.setText(String.format("%s %s", String.format(Locale.getDefault(), "%.2f", (result.WITH_CARD_PRICE + result.WITHOUT_CARD_PRICE)), Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY)));

            rowShiftPayedKm.setVisibility(View.VISIBLE);
            // Distances are summed and shown with three decimals and no unit: 4.2 + 0.05 gives
            // "4.250".
            txtShiftPayedKm.setText(String.format(Locale.getDefault(), "%.3f", result.WITHOUT_CARD_DISTANCE + result.WITH_CARD_DISTANCE));

        } else {
            // On a non-zero answer the rows still show, but each value reads not available, so the
            // previous figures are replaced.
            rowShiftBalance.setVisibility(View.VISIBLE);
            txtShiftBalance.setText(R.string.txt_not_available);
            rowUnaccShifts.setVisibility(View.VISIBLE);
            txtUnaccShifts.setText(R.string.txt_not_available);
            rowShiftCash.setVisibility(View.VISIBLE);
            txtShiftCash.setText(R.string.txt_not_available);
            rowShiftNonCash.setVisibility(View.VISIBLE);
            txtShiftNonCash.setText(R.string.txt_not_available);
            rowShiftTotal.setVisibility(View.VISIBLE);
            txtShiftTotal.setText(R.string.txt_not_available);
            rowShiftPayedKm.setVisibility(View.VISIBLE);
            txtShiftPayedKm.setText(R.string.txt_not_available);
        }
    }

    @Override
    public void updateDriverShiftInfo(final DriverShiftInfo info) {
        Log.i(TAG, "updating driver shift info...");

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
        // The balance string is shown as given, with no number formatting or currency.
        txtBalance.setText(balance);
    }

    @Override
    public void updateDriverBalanceInfo(GetShiftBalanceInfoResponse response) {

    }

    @Override
    public void updateDiverShiftTransactionHistory(GetShiftTransactionHistoryResponse response) {

    }
}
