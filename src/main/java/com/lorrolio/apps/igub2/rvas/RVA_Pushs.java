/*
 * Holds the caller's notification list and binds each entry's title, body and date text to a row.
 * update appends entries at the end and clear empties the list; each sends a notice for exactly
 * the range it changed. A click passes the entry and its current adapter position to the listener.
 */
package com.lorrolio.apps.igub2.rvas;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.Push;

import java.util.ArrayList;

/**
 * Adapter for the notifications list: each row shows the title, the text and the date.
 */
public class RVA_Pushs extends RecyclerView.Adapter<RVA_Pushs.ViewHolder> {

    /**
     * The caller's list itself is stored, so the caller and the adapter see the same entries.
     */
    private final ArrayList<Push> mValues;
    private final OnListFragmentInteractionListener mListener;

    public RVA_Pushs(ArrayList<Push> items, OnListFragmentInteractionListener listener) {
        this.mValues = items;
        this.mListener = listener;
    }

    public void update(ArrayList<Push> ls) {
        // The old size is read before adding, so the inserted range starts at the old end.
        int posicion = getItemCount();
        // New entries go after the existing ones. For example, 3 rows plus 2 new ones are reported
        // as inserts at 3 and 4.
        mValues.addAll(ls);
        notifyItemRangeInserted(posicion, ls.size());
    }

    public void clear() {
        // The count is read before clearing, because getItemCount returns 0 afterwards.
        int posicion = getItemCount();
        mValues.clear();
        // Removing from 0 to the old count covers every row that was on screen.
        notifyItemRangeRemoved(0, posicion);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is not attached here; RecyclerView attaches it, and the parent only supplies
        // layout params.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_pushs, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mTitleView.setText(holder.mItem.title);
        // The body goes in the middle text view, between the title and the date.
        holder.mTextView.setText(holder.mItem.body);
        holder.mDateView.setText(holder.mItem.created_at);

        holder.mView.setOnClickListener(v -> {
            // The position is taken at click time because rows can shift after binding without
            // being rebound; a holder with NO_POSITION does nothing.
            if (null != mListener && holder.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                mListener.onListFragmentInteraction(holder.mItem, holder.getBindingAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list means zero rows here; update and clear, by contrast, need a real list.
        return mValues == null ? 0 : mValues.size();
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Push item, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitleView;
        public final TextView mTextView;
        public final TextView mDateView;
        public Push mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.title);
            mTextView = view.findViewById(R.id.text);
            mDateView = view.findViewById(R.id.date);
        }
    }
}
