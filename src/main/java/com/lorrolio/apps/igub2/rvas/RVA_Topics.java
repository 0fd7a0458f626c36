/*
 * Lists topics in a RecyclerView, one title per row. A tapped row's topic goes to the listener
 * with its position and the from value given at construction. Rows come from mShown, which the
 * base class keeps, and matches gives the base class the test for its search.
 */
package com.lorrolio.apps.igub2.rvas;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.Topic;

import java.util.ArrayList;

/**
 * Adapter for a module's topics: each row shows the topic's title. Search, update and clear are
 * {@link RVA_Filterable}'s.
 */
public class RVA_Topics extends RVA_Filterable<Topic, RVA_Topics.ViewHolder> {

    /**
     * May be null; taps are then ignored.
     */
    private final OnListFragmentInteractionListener mListener;

    public RVA_Topics(ArrayList<Topic> items, int from, OnListFragmentInteractionListener listener) {
        super(items, from);
        this.mListener = listener;
    }

    @Override
    protected boolean matches(Topic el, String q) {
        return contains(el.title, q);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_topics, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The item is kept on the holder so that the click listener reads whatever the holder was
        // last bound to.
        holder.mItem = mShown.get(position);
        holder.mTitleView.setText(holder.mItem.title);

        holder.mView.setOnClickListener(v -> {
            // NO_POSITION means the row was removed or its update is still pending, so the tap is
            // dropped. The position sent is read at tap time, not the one bound here.
            if (null != mListener && holder.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                mListener.onListFragmentInteraction(holder.mItem, holder.getBindingAdapterPosition(), from);
            }
        });
    }

    public interface OnListFragmentInteractionListener {
        /**
         * from is the list type the adapter was made with (24 or 25); the adapter knows no module.
         */
        void onListFragmentInteraction(Topic item, int position, int from);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitleView;
        public Topic mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.title);
        }
    }
}
