package com.lorrolio.apps.igub2.rvas;

import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * What the searchable list adapters share: the caller's full list, the rows on screen and the
 * search. The list can be narrowed with filterList; update and clear always act on the caller's
 * full list. Each adapter says what an entry matches and binds its rows.
 */
public abstract class RVA_Filterable<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected final ArrayList<T> mValues;
    // The rows on screen: mValues itself, or the matches of the last non-empty query.
    protected ArrayList<T> mShown;
    protected final int from;
    private final ItemFilter filter = new ItemFilter();
    private String query = "";
    private int filterCount = 0;

    protected RVA_Filterable(ArrayList<T> items, int from) {
        this.mValues = items;
        this.mShown = items;
        this.from = from;
    }

    /**
     * Whether the entry matches q, a trimmed lower-case query; every entry matches "".
     */
    protected abstract boolean matches(T el, String q);

    /**
     * Case-insensitive "contains"; a null text matches nothing.
     */
    protected static boolean contains(String text, String q) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(q);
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

    public void update(ArrayList<T> ls) {
        int posicion = getItemCount();
        synchronized (mValues) {
            mValues.addAll(ls);
        }
        if (mShown == mValues) {
            notifyItemRangeInserted(posicion, ls.size());
        } else {
            int added = 0;
            for (T el : ls) {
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

    @Override
    public int getItemCount() {
        return mShown == null ? 0 : mShown.size();
    }

    /**
     * A row of the reference lists: the entry's term over its text.
     */
    public static class EntryHolder<T> extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitleView;
        public final TextView mTextView;
        public T mItem;

        public EntryHolder(View view) {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.title);
            mTextView = view.findViewById(R.id.text);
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
            ArrayList<T> source;
            synchronized (mValues) {
                source = new ArrayList<>(mValues);
            }
            ArrayList<T> result = new ArrayList<>();
            for (T el : source) {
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
            mShown = query.isEmpty() ? mValues : (ArrayList<T>) results.values;
            notifyDataSetChanged();
        }
    }
}
