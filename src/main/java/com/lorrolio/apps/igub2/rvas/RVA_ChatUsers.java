/*
 * Lists chat users in a RecyclerView, one row per user with a name and a circular avatar. The
 * adapter works on the list passed to its constructor. update replaces the whole content and
 * redraws everything, while clear, addElemento and setElemento send narrower notifications. A
 * click on a row reports the user and its current position to the listener.
 */
package com.lorrolio.apps.igub2.rvas;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.ChatUser;
import com.lorrolio.apps.igub2.ui.MyCircleTransform;

import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ChatUser} and makes a call to the
 * specified {@link RVA_ChatUsers.OnListFragmentInteractionListener}.
 */
public class RVA_ChatUsers extends RecyclerView.Adapter<RVA_ChatUsers.ViewHolder> {
    private static final String TAG = "RVA_ChatUsers";
    private final ArrayList<ChatUser> mValues;
    private final OnListFragmentInteractionListener mListener;

    public RVA_ChatUsers(ArrayList<ChatUser> items, OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    /**
     * The list is replaced rather than appended, so a full notifyDataSetChanged is used instead of
     * a range notification.
     */
    public void update(ArrayList<ChatUser> items) {
        mValues.clear();
        mValues.addAll(items);

        this.notifyDataSetChanged();
        Log.e(TAG, "Updated");
    }

    public void clear() {
        // Read before clearing so the removal covers every row that was shown.
        int size = getItemCount();
        mValues.clear();
        notifyItemRangeRemoved(0, size);
        Log.e(TAG, "Cleared");
    }

    /**
     * New users go at the end, so only the last position is reported as inserted.
     */
    public void addElemento(final ChatUser elemento) {
        mValues.add(elemento);
        notifyItemInserted(mValues.size() - 1);
    }

    public void setElemento(final int index, final ChatUser elemento) {
        mValues.set(index, elemento);
        notifyItemChanged(index);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_chat_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.name.setText(holder.mItem.getName());

        // A non-empty avatar URL is loaded directly; an empty or null one loads a fixed default
        // image. Both are cropped by MyCircleTransform and fade in over 500 ms.
        if (!TextUtils.isEmpty(holder.mItem.getAvatar())) {
            RequestOptions requestOptions = new RequestOptions()
                    .transform(new MyCircleTransform());

            Glide.with(holder.avatar.getContext())
                    .load(holder.mItem.getAvatar())
                    .transition(DrawableTransitionOptions.withCrossFade(500))
                    .apply(requestOptions)
                    .into(holder.avatar);
        } else {
            RequestOptions requestOptions = new RequestOptions()
                    .transform(new MyCircleTransform());

            Glide.with(holder.avatar.getContext())
                    .load(Uri.parse("https://media.example/cms/resources/images/avatar.png"))
                    .transition(DrawableTransitionOptions.withCrossFade(500))
                    .apply(requestOptions)
                    .into(holder.avatar);
        }

        holder.mView.setOnClickListener(v -> {
            if (null != mListener) {
                // getBindingAdapterPosition is read at click time, so it reflects any inserts or
                // removals made after the row was bound.
                mListener.onListFragmentInteraction(holder.mItem, holder.getBindingAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list reports 0 rows.
        if (mValues == null || mValues.size() == 0) return 0;
        return mValues.size();
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ChatUser item, int pos);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView name;
        public final ImageView avatar;
        public ChatUser mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            name = view.findViewById(R.id.name);
            avatar = view.findViewById(R.id.avatar);
        }
    }
}
