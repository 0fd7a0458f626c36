package com.lorrolio.apps.igub2.rvas;

import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.ExtraDoc;
import com.lorrolio.apps.igub2.utils.Utils;

import java.util.ArrayList;

/**
 * Adapter for the documents list: each row shows the file name, its date and size, and whether
 * it is downloading or downloaded. The rows keep the ExtraDoc instances the caller gave, since the
 * caller writes downloadId and downloaded on them. Search, update and clear are
 * {@link RVA_Filterable}'s.
 */
public class RVA_Documents extends RVA_Filterable<ExtraDoc, RVA_Documents.ViewHolder> {

    private final OnListFragmentInteractionListener mListener;

    public RVA_Documents(ArrayList<ExtraDoc> items, int from, OnListFragmentInteractionListener listener) {
        super(items, from);
        this.mListener = listener;
    }

    @Override
    protected boolean matches(ExtraDoc el, String q) {
        return contains(el.name, q);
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
}
