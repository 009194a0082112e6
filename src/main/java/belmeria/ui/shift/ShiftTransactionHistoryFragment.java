/*
 * Shows a list of shift transactions in a RecyclerView; the list and the close callback come in
 * through the constructor. The close button only reports the click, and the screen that owns the
 * callback removes the fragment.
 */
package belmeria.ui.shift;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import dalrotro.xtaxi.R;

import lorbetro.network.structures.ShiftHistoryTransaction;

import belmeria.ui.shift.content.ShiftTransactionsAdapter;
import belmeria.utils.XLogger;

/**
 * Lists the transactions of one shift; its close button hands the container back to the screen
 * through the callback.
 */
public class ShiftTransactionHistoryFragment extends Fragment {
    private String TAG = ShiftTransactionHistoryFragment.class.getSimpleName();
    private XLogger Log = XLogger.getInstance();

    private ArrayList<ShiftHistoryTransaction> mTransactions;
    private ICallback mCallback;

    public interface ICallback {
        void close();
    }

    public ShiftTransactionHistoryFragment() {
        // The no-argument form, which the framework uses when it recreates the fragment, gives an
        // empty list and no callback. The button then only logs.
        this(new ArrayList<>(), null);
    }

    public ShiftTransactionHistoryFragment(ArrayList<ShiftHistoryTransaction> transactions, ICallback callback) {
        mTransactions = transactions;
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_shift_transaction_history, container, false);

        RecyclerView listTransactions = (RecyclerView) view.findViewById(R.id.list_transactions);
        listTransactions.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets the list this fragment holds, so later changes to that list appear only
        // after the adapter is notified.
        listTransactions.setAdapter(new ShiftTransactionsAdapter(mTransactions));

        view.findViewById(R.id.btn_close).setOnClickListener(v -> {
            Log.d(TAG, "[click] - close");
            // With no callback set, the click is only logged.
            if (mCallback != null) {
                mCallback.close();
            }
        });

        return view;
    }
}
