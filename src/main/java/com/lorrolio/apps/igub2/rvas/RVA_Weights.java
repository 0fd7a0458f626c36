/*
 * Lists extra-weight entries, each row showing the entry's T and D, and reports a tapped entry to
 * the listener with its current position and the from value the adapter was built with.
 */
package com.lorrolio.apps.igub2.rvas;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.ExtraWeight;

import java.util.ArrayList;

/**
 * Adapter for the weights list: each row shows the entry's T and D. Search, update and clear are
 * {@link RVA_Filterable}'s.
 */
public class RVA_Weights extends RVA_Filterable<ExtraWeight, RVA_Filterable.EntryHolder<ExtraWeight>> {

    private final OnListFragmentInteractionListener mListener;

    public RVA_Weights(ArrayList<ExtraWeight> items, int from, OnListFragmentInteractionListener listener) {
        super(items, from);
        this.mListener = listener;
    }

    @Override
    protected boolean matches(ExtraWeight el, String q) {
        // An entry matches when the query is found in T or in D, using the base class's contains
        // helper.
        return contains(el.T, q) || contains(el.D, q);
    }

    @Override
    public EntryHolder<ExtraWeight> onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EntryHolder<>(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_weights, parent, false));
    }

    @Override
    public void onBindViewHolder(final EntryHolder<ExtraWeight> holder, int position) {
        // Kept on the holder so that the click listener uses the last item bound to it; each bind
        // replaces the listener rather than adding one.
        holder.mItem = mShown.get(position);
        holder.mTitleView.setText(holder.mItem.T);
        holder.mTextView.setText(holder.mItem.D);

        holder.mView.setOnClickListener(v -> {
            // A tap does nothing when the row has no adapter position or no listener is set.
            if (null != mListener && holder.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                mListener.onListFragmentInteraction(holder.mItem, holder.getBindingAdapterPosition(), from);
            }
        });
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ExtraWeight item, int position, int from);
    }
}
