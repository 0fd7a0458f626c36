package com.lorrolio.apps.igub2.rvas;

import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.ExtraDoc;
import com.lorrolio.apps.igub2.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for the documents list: each row shows the file name, its date and size, and whether
 * it is downloading or downloaded. The rows keep the ExtraDoc instances the caller gave, since the
 * caller writes downloadId and downloaded on them. The list can be narrowed with filterList;
 * update and clear always act on the caller's full list.
 */
public class RVA_Documents extends RecyclerView.Adapter<RVA_Documents.ViewHolder> {

    private final ArrayList<ExtraDoc> mValues;
    // The rows on screen: mValues itself, or the matches of the last non-empty query.
    private ArrayList<ExtraDoc> mShown;
    private final OnListFragmentInteractionListener mListener;
    private final int from;
    private final ItemFilter filter = new ItemFilter();
    private String query = "";
    private int filterCount = 0;

    public RVA_Documents(ArrayList<ExtraDoc> items, int from, OnListFragmentInteractionListener listener) {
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

    public void update(ArrayList<ExtraDoc> ls) {
        int posicion = getItemCount();
        synchronized (mValues) {
            mValues.addAll(ls);
        }
        if (mShown == mValues) {
            notifyItemRangeInserted(posicion, ls.size());
        } else {
            int added = 0;
            for (ExtraDoc el : ls) {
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

    private static boolean matches(ExtraDoc el, String q) {
        return el.name != null && el.name.toLowerCase(Locale.getDefault()).contains(q);
    }

    /**
     * Marks the row of this DownloadManager id as downloading (its downloadId is already set).
     */
    public void searchAndChangeToDownloading(long downloadId) {
        for (ExtraDoc el : mValues) {
            if (el.downloadId == downloadId) {
                refresh(el);
            }
        }
    }

    /**
     * The download of this id has finished: the file is there and nothing is downloading.
     */
    public void searchAndChangeToDownloaded(long downloadId) {
        for (ExtraDoc el : mValues) {
            if (el.downloadId == downloadId) {
                el.downloaded = true;
                el.downloadId = 0;
                refresh(el);
            }
        }
    }

    /**
     * The download of this id failed or was cancelled: the row is back to not downloaded.
     */
    public void searchAndChangeToDeleted(long downloadId) {
        for (ExtraDoc el : mValues) {
            if (el.downloadId == downloadId) {
                el.downloaded = false;
                el.downloadId = 0;
                refresh(el);
            }
        }
    }

    /**
     * The local file of this name was deleted: the row is back to not downloaded.
     */
    public void searchAndChangeToDeleted(String name) {
        for (ExtraDoc el : mValues) {
            if (el.name != null && el.name.equals(name)) {
                el.downloaded = false;
                el.downloadId = 0;
                refresh(el);
            }
        }
    }

    private void refresh(ExtraDoc el) {
        int index = mShown.indexOf(el);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_documents, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mShown.get(position);
        holder.mTitleView.setText(holder.mItem.name);
        holder.mDateView.setText(Utils.format_docs.format(holder.mItem.timestamp_creation) + " · "
                + Formatter.formatShortFileSize(holder.mView.getContext(), holder.mItem.size));

        // A non-zero downloadId means a download is running (FRAG_LIST reads it the same way).
        if (holder.mItem.downloadId != 0) {
            holder.mProgress.setVisibility(View.VISIBLE);
            holder.mStatusView.setVisibility(View.VISIBLE);
            holder.mStatusView.setText(R.string.row_doc_downloading);
        } else if (holder.mItem.downloaded) {
            holder.mProgress.setVisibility(View.GONE);
            holder.mStatusView.setVisibility(View.VISIBLE);
            holder.mStatusView.setText(R.string.row_doc_downloaded);
        } else {
            holder.mProgress.setVisibility(View.GONE);
            holder.mStatusView.setVisibility(View.GONE);
        }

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
        void onListFragmentInteraction(ExtraDoc item, int position, int from);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitleView;
        public final TextView mDateView;
        public final TextView mStatusView;
        public final ProgressBar mProgress;
        public ExtraDoc mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.title);
            mDateView = view.findViewById(R.id.date);
            mStatusView = view.findViewById(R.id.status);
            mProgress = view.findViewById(R.id.progress);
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
            ArrayList<ExtraDoc> source;
            synchronized (mValues) {
                source = new ArrayList<>(mValues);
            }
            ArrayList<ExtraDoc> result = new ArrayList<>();
            for (ExtraDoc el : source) {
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
            mShown = query.isEmpty() ? mValues : (ArrayList<ExtraDoc>) results.values;
            notifyDataSetChanged();
        }
    }
}
