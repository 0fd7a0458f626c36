/*
 * Shows code entries in a RecyclerView. matches feeds the filtering of RVA_Filterable, and
 * onBindViewHolder fills rows from the shown list mShown. A row click reports the entry, its
 * position and from to the listener.
 */
package com.lorrolio.apps.igub2.rvas;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.ExtraCode;

import java.util.ArrayList;

/**
 * Adapter for the codes list: each row shows the entry's T and D. Search, update and clear are
 * {@link RVA_Filterable}'s.
 */
public class RVA_Codes extends RVA_Filterable<ExtraCode, RVA_Filterable.EntryHolder<ExtraCode>> {

    private final OnListFragmentInteractionListener mListener;

    public RVA_Codes(ArrayList<ExtraCode> items, int from, OnListFragmentInteractionListener listener) {
        super(items, from);
        this.mListener = listener;
    }

    @Override
    protected boolean matches(ExtraCode el, String q) {
        // An entry matches when contains holds for either its T or its D text.
        return contains(el.T, q) || contains(el.D, q);
    }

    @Override
    public EntryHolder<ExtraCode> onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EntryHolder<>(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_codes, parent, false));
    }

    @Override
    public void onBindViewHolder(final EntryHolder<ExtraCode> holder, int position) {
        // Reads mShown, not the list given to the constructor, so positions follow the filtered
        // rows.
        holder.mItem = mShown.get(position);
        holder.mTitleView.setText(holder.mItem.T);
        holder.mTextView.setText(holder.mItem.D);

        holder.mView.setOnClickListener(v -> {
            // Ignores clicks when there is no listener or while the holder is not bound to an
            // adapter position, such as during removal.
            if (null != mListener && holder.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                mListener.onListFragmentInteraction(holder.mItem, holder.getBindingAdapterPosition(), from);
            }
        });
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ExtraCode item, int position, int from);
    }
}
