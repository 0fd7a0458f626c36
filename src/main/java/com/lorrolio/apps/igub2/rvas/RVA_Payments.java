/*
 * Holds the caller's payment list and binds each payment's title, date text and price to a row.
 * update and clear change that list in place and report the exact changed range, so RecyclerView
 * can animate the change instead of redrawing everything. A click passes the payment and its
 * current adapter position to the listener.
 */
package com.lorrolio.apps.igub2.rvas;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.Payment;

import java.util.ArrayList;

/**
 * Adapter for the user's payments: each row shows what was paid for, the date and the amount.
 */
public class RVA_Payments extends RecyclerView.Adapter<RVA_Payments.ViewHolder> {

    /**
     * This is the list passed to the constructor, shared with the caller. The adapter reads rows
     * from it directly.
     */
    private final ArrayList<Payment> mValues;
    private final OnListFragmentInteractionListener mListener;

    public RVA_Payments(ArrayList<Payment> items, OnListFragmentInteractionListener listener) {
        this.mValues = items;
        this.mListener = listener;
    }

    public void update(ArrayList<Payment> ls) {
        // The old size is read before adding, so the inserted range starts at the old end.
        int posicion = getItemCount();
        // Appending keeps earlier rows at their positions, so only the new tail is announced. For
        // example, 2 rows plus 5 new ones gives inserts at 2 to 6.
        mValues.addAll(ls);
        notifyItemRangeInserted(posicion, ls.size());
    }

    public void clear() {
        // The count is read before clearing, because getItemCount returns 0 afterwards.
        int posicion = getItemCount();
        mValues.clear();
        // A list that was already empty sends a removal of zero items.
        notifyItemRangeRemoved(0, posicion);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot stays false because the RecyclerView attaches rows on its own.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_payments, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mTitleView.setText(holder.mItem.title);
        holder.mDateView.setText(holder.mItem.created_at);
        // All three fields are set on every bind, so a recycled holder shows none of its previous
        // payment's text.
        holder.mValueView.setText(holder.mItem.price);

        holder.mView.setOnClickListener(v -> {
            // The click reads the holder's position at that moment, because the bind-time position
            // can be stale after later inserts or removals; NO_POSITION is skipped.
            if (null != mListener && holder.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                mListener.onListFragmentInteraction(holder.mItem, holder.getBindingAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues == null ? 0 : mValues.size();
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Payment item, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitleView;
        public final TextView mDateView;
        public final TextView mValueView;
        public Payment mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.title);
            mDateView = view.findViewById(R.id.date);
            mValueView = view.findViewById(R.id.value);
        }
    }
}
