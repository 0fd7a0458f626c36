package com.lorrolio.apps.igub2.rvas;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.Topic;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for a module's topics: each row shows the topic's title. The list can be narrowed with
 * filterList; update and clear always act on the caller's full list.
 */
public class RVA_Topics extends RecyclerView.Adapter<RVA_Topics.ViewHolder> {

    private final ArrayList<Topic> mValues;
    // The rows on screen: mValues itself, or the matches of the last non-empty query.
    private ArrayList<Topic> mShown;
    private final OnListFragmentInteractionListener mListener;
    private final int from;
    private final ItemFilter filter = new ItemFilter();
    private String query = "";
    private int filterCount = 0;

    public RVA_Topics(ArrayList<Topic> items, int from, OnListFragmentInteractionListener listener) {
        this.mValues = items;
        this.mShown = items;
        this.from = from;
        this.mListener = listener;
    }

    /**
     * Size of the last filter result; it is 0 until a filter has run once.
     */
    public int getFilterCount() {
        return filterCount;
    }

    public void filterList(String text) {
        filter.filter(text);
    }

    public void update(ArrayList<Topic> ls) {
        int posicion = getItemCount();
        synchronized (mValues) {
            mValues.addAll(ls);
        }
        if (mShown == mValues) {
            notifyItemRangeInserted(posicion, ls.size());
        } else {
            int added = 0;
            for (Topic el : ls) {
                if (matches(el, query)) {
                    mShown.add(el);
                    added++;
                }
            }
            notifyItemRangeInserted(posicion, added);
        }
    }

    public void clear() {
        int posicion = getItemCount();
        synchronized (mValues) {
            mValues.clear();
        }
        if (mShown != mValues) {
            mShown.clear();
        }
        notifyItemRangeRemoved(0, posicion);
    }

    private static boolean matches(Topic el, String q) {
        return el.title != null && el.title.toLowerCase(Locale.getDefault()).contains(q);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_topics, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mShown.get(position);
        holder.mTitleView.setText(holder.mItem.title);

        holder.mView.setOnClickListener(v -> {
            if (null != mListener && holder.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                mListener.onListFragmentInteraction(holder.mItem, holder.getBindingAdapterPosition(), from);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mShown == null ? 0 : mShown.size();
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

    /**
     * Case-insensitive "contains" search over a copy of the full list taken when the search
     * starts; an empty query shows the full list again.
     */
    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String q = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
            ArrayList<Topic> source;
            synchronized (mValues) {
                source = new ArrayList<>(mValues);
            }
            ArrayList<Topic> result = new ArrayList<>();
            for (Topic el : source) {
                if (matches(el, q)) {
                    result.add(el);
                }
            }
            FilterResults results = new FilterResults();
            results.values = result;
            results.count = result.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
            filterCount = results.count;
            mShown = query.isEmpty() ? mValues : (ArrayList<Topic>) results.values;
            notifyDataSetChanged();
        }
    }
}
