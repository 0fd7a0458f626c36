/*
 * Holds the caller's module list and binds each module to a row with its title and an expiry line
 * worked out at bind time. update and clear change that same list and send matching insert or
 * remove notices, so the views stay in step with it. A click passes the module and its current
 * adapter position to the listener.
 */
package com.lorrolio.apps.igub2.rvas;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.Module;
import com.lorrolio.apps.igub2.utils.Utils;

import java.util.ArrayList;

/**
 * Adapter for the user's modules: each row shows the title and when the subscription expires or expired.
 */
public class RVA_Modules extends RecyclerView.Adapter<RVA_Modules.ViewHolder> {

    /**
     * This is the caller's own list, not a copy, so changes the caller makes to it directly appear
     * on screen only after a matching notify call.
     */
    private final ArrayList<Module> mValues;
    private final OnListFragmentInteractionListener mListener;

    public RVA_Modules(ArrayList<Module> items, OnListFragmentInteractionListener listener) {
        this.mValues = items;
        this.mListener = listener;
    }

    public void update(ArrayList<Module> ls) {
        // The old size is read before adding, so the inserted range starts at the old end.
        int posicion = getItemCount();
        // addAll appends at the end, so the new rows take positions posicion to posicion +
        // ls.size() - 1; for example, 5 rows plus 3 new ones are announced as inserts at 5, 6 and
        // 7.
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
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params are resolved against it.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_modules, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mTitleView.setText(holder.mItem.title);
        // expired_at is epoch ms; 0 means the module has no expiry date.
        long expiry = holder.mItem.getExpired_at();
        // Zero or any negative value hides the line. A positive value is compared with the clock
        // only when the row is bound, so a row already on screen keeps its text until it is
        // rebound.
        if (expiry > 0) {
            // Only an expiry strictly earlier than now picks the expired text; an expiry equal to
            // the current time still reads as expiring.
            int text = expiry < System.currentTimeMillis() ? R.string.row_module_expired : R.string.row_module_expires;
            holder.mDateView.setText(holder.mView.getContext().getString(text, Utils.format_3.format(expiry)));
            holder.mDateView.setVisibility(View.VISIBLE);
        } else {
            // The line must be hidden explicitly because a recycled holder keeps whatever
            // visibility it had for its previous module.
            holder.mDateView.setVisibility(View.GONE);
        }

        holder.mView.setOnClickListener(v -> {
            // The position is read when the click happens, not taken from position, because later
            // inserts or removals can move the row without a rebind. NO_POSITION, which is
            // reported while the row is being removed or updates are pending, is ignored.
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
        void onListFragmentInteraction(Module item, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitleView;
        public final TextView mDateView;
        public Module mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.title);
            mDateView = view.findViewById(R.id.date);
        }
    }
}
