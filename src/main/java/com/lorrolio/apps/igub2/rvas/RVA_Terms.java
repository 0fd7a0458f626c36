/*
 * Lets the shared searchable list show term entries: matches sets which entries a query keeps, and
 * rows bind from the list on screen. Clicks return the item, its current position and the from
 * value passed at construction.
 */
package com.lorrolio.apps.igub2.rvas;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.ExtraTerm;

import java.util.ArrayList;

/**
 * Adapter for the terms list: each row shows the entry's T and D. Search, update and clear are
 * {@link RVA_Filterable}'s.
 */
public class RVA_Terms extends RVA_Filterable<ExtraTerm, RVA_Filterable.EntryHolder<ExtraTerm>> {

    private final OnListFragmentInteractionListener mListener;

    public RVA_Terms(ArrayList<ExtraTerm> items, int from, OnListFragmentInteractionListener listener) {
        super(items, from);
        this.mListener = listener;
    }

    @Override
    protected boolean matches(ExtraTerm el, String q) {
        // Case does not matter, since q is lower-cased before the call and contains lower-cases
        // each field; either field may match, and a null field never does.
        return contains(el.T, q) || contains(el.D, q);
    }

    @Override
    public EntryHolder<ExtraTerm> onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EntryHolder<>(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_terms, parent, false));
    }

    @Override
    public void onBindViewHolder(final EntryHolder<ExtraTerm> holder, int position) {
        // mShown is read, not mValues, because under a search the positions count only the
        // matching entries.
        holder.mItem = mShown.get(position);
        holder.mTitleView.setText(holder.mItem.T);
        holder.mTextView.setText(holder.mItem.D);

        holder.mView.setOnClickListener(v -> {
            if (null != mListener && holder.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                // The position is taken on click, within mShown, so it may not be the entry's
                // index in the full list; NO_POSITION sends nothing.
                mListener.onListFragmentInteraction(holder.mItem, holder.getBindingAdapterPosition(), from);
            }
        });
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ExtraTerm item, int position, int from);
    }
}
