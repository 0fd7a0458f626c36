package com.lorrolio.apps.igub2.rvas;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.Test;

import java.util.ArrayList;

/**
 * Adapter for the history of finished tests: each row shows the topic, the date and the grade.
 */
public class RVA_Historico extends RecyclerView.Adapter<RVA_Historico.ViewHolder> {

    private final ArrayList<Test> mValues;
    private final OnListFragmentInteractionListener mListener;

    public RVA_Historico(ArrayList<Test> items, OnListFragmentInteractionListener listener) {
        this.mValues = items;
        this.mListener = listener;
    }

    public void update(ArrayList<Test> ls) {
        // The old size is read before adding, so the inserted range starts at the old end.
        int posicion = getItemCount();
        mValues.addAll(ls);
        notifyItemRangeInserted(posicion, ls.size());
    }

    public void clear() {
        // The count is read before clearing, because getItemCount returns 0 afterwards.
        int posicion = getItemCount();
        mValues.clear();
        notifyItemRangeRemoved(0, posicion);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_historico, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        // Tests from the history carry the topic's title in topic_text; a test with a Topic
        // object but no text falls back to the topic's title.
        String topic = holder.mItem.topic_text;
        if (TextUtils.isEmpty(topic) && holder.mItem.topic != null) {
            topic = holder.mItem.topic.title;
        }
        holder.mTitleView.setText(topic);
        holder.mDateView.setText(holder.mItem.created_at);
        holder.mValueView.setText(holder.mItem.grade);

        holder.mView.setOnClickListener(v -> {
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
        void onListFragmentInteraction(Test item, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitleView;
        public final TextView mDateView;
        public final TextView mValueView;
        public Test mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.title);
            mDateView = view.findViewById(R.id.date);
            mValueView = view.findViewById(R.id.value);
        }
    }
}
