/*
 * Binds each question of a list to a row that shows its number and title and, when the question
 * names a correct answer that exists, that answer's text. The adapter has no update or clear, so
 * its rows are fixed to the list given at construction. A click passes the question and its
 * current adapter position to the listener.
 */
package com.lorrolio.apps.igub2.rvas;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.Question;

import java.util.ArrayList;

/**
 * Adapter for the questions of a corrected test: each row shows the question with its number and, when the
 * test carries the answers, the correct one. The list may be null (no rows).
 */
public class RVA_Questions extends RecyclerView.Adapter<RVA_Questions.ViewHolder> {

    /**
     * The list may be null; only getItemCount guards against that, and with zero rows no bind ever
     * reads from it.
     */
    private final ArrayList<Question> mValues;
    private final OnListFragmentInteractionListener mListener;

    public RVA_Questions(ArrayList<Question> items, OnListFragmentInteractionListener listener) {
        this.mValues = items;
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_questions, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        // The number and title are joined as text; for example, n 3 and title "X" show "3. X".
        holder.mTitleView.setText(holder.mItem.n + ". " + holder.mItem.title);
        // getCorrectAnswer is 1-based; a test without answers shows only the question.
        int correct = holder.mItem.getCorrectAnswer();
        // The check keeps getAnswer in range. For example, with 4 answers, a correct value of 2
        // shows getAnswer(1), while 0 or 5 hides the line.
        if (correct > 0 && correct <= holder.mItem.getAnswersSize()) {
            holder.mTextView.setText(holder.mItem.getAnswer(correct - 1).getTitle());
            holder.mTextView.setVisibility(View.VISIBLE);
        } else {
            // Hiding is required because a recycled holder may still be showing the previous
            // question's answer.
            holder.mTextView.setVisibility(View.GONE);
        }

        holder.mView.setOnClickListener(v -> {
            if (null != mListener && holder.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                // The position is read on click, since the bind-time position can go stale;
                // NO_POSITION is ignored.
                mListener.onListFragmentInteraction(holder.mItem, holder.getBindingAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so the list stays empty without crashing.
        return mValues == null ? 0 : mValues.size();
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Question item, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitleView;
        public final TextView mTextView;
        public Question mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.title);
            mTextView = view.findViewById(R.id.text);
        }
    }
}
