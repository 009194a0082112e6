/*
 * Shows shift history transactions in a RecyclerView, one row per ShiftHistoryTransaction.
 * onCreateViewHolder inflates the row layout, and ViewHolder looks up its three text views once.
 * onBindViewHolder then fills those views from the list entry at the given position. The adapter
 * keeps the list it was given rather than a copy, so getItemCount and binding follow later changes
 * to that list.
 */
package belmeria.ui.shift.content;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import dalrotro.xtaxi.R;

import lorbetro.network.structures.ShiftHistoryTransaction;

public class ShiftTransactionsAdapter extends RecyclerView.Adapter<ShiftTransactionsAdapter.ViewHolder> {
    private final String TAG = ShiftTransactionsAdapter.class.getSimpleName();
    /**
     * Held by reference from the constructor; getItemCount and every bind read it directly.
     */
    private ArrayList<ShiftHistoryTransaction> mTransactionsList;

    public ShiftTransactionsAdapter(ArrayList<ShiftHistoryTransaction> items) {
        mTransactionsList = items;
    }

    @NonNull
    @Override
    public ShiftTransactionsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself while the
        // row still gets the parent's layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_shift_transaction, parent, false);
        return new ShiftTransactionsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ShiftTransactionsAdapter.ViewHolder holder, int position) {
        ShiftHistoryTransaction item = mTransactionsList.get(position);
        // Records which entry this recycled holder is now showing.
        holder.mItem = item;
        holder.mTextName.setText(item.Name);
        holder.mTextSourceCode.setText(item.SourceCode);
        // Amount is shown through String.valueOf, so no currency or decimal formatting is applied.
        holder.mTextAmount.setText(String.valueOf(item.Amount));
    }

    @Override
    public int getItemCount() {
        return mTransactionsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public ShiftHistoryTransaction mItem;
        public TextView mTextName, mTextSourceCode, mTextAmount;

        /**
         * Looks the text views up once per holder, so rebinding a recycled row needs no
         * findViewById.
         */
        public ViewHolder(@NonNull View view) {
            super(view);
            this.mView = view;
            this.mTextName = mView.findViewById(R.id.txt_name);
            this.mTextSourceCode = mView.findViewById(R.id.txt_source_code);
            this.mTextAmount = mView.findViewById(R.id.txt_amount);
        }
    }
}
