/*
 * Shows chat history in a RecyclerView, with one layout for the user's own messages, one for other
 * users' messages and one for welcome, login and logout notices. getItemViewType picks the row
 * kind from the message's class. onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it, looking at the previous item to merge runs of messages from one
 * sender. update, clear, addElemento and setElemento change the list and send the matching
 * fine-grained notification, so rows animate instead of the whole list being redrawn.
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
import com.lorrolio.apps.igub2.objects.ChatLoginMessage;
import com.lorrolio.apps.igub2.objects.ChatLogoutMessage;
import com.lorrolio.apps.igub2.objects.ChatMessage;
import com.lorrolio.apps.igub2.objects.ChatMyMessage;
import com.lorrolio.apps.igub2.objects.ChatUserMessage;
import com.lorrolio.apps.igub2.objects.ChatWelcomeMessage;
import com.lorrolio.apps.igub2.ui.MyCircleTransform;
import com.lorrolio.apps.igub2.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ChatMessage} and makes a call to the
 * specified {@link RVA_ChatMessages.OnListFragmentInteractionListener}.
 */
public class RVA_ChatMessages extends RecyclerView.Adapter<RVA_ChatMessages.ViewHolder> {
    private static final String TAG = "RVA_ChatMessages";
    /**
     * This is the caller's list itself, so changes made to it outside this adapter are not
     * announced to the RecyclerView.
     */
    private final ArrayList<ChatMessage> mValues;
    private final OnListFragmentInteractionListener mListener;

    public RVA_ChatMessages(ArrayList<ChatMessage> items, OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    /**
     * Appends at the end; the inserted range starts at the old size. Example: 10 rows plus 5 new
     * gives notifyItemRangeInserted(10, 5).
     */
    public void update(ArrayList<ChatMessage> items) {
        int size = getItemCount();
        mValues.addAll(items);
        notifyItemRangeInserted(size, items.size());
        Log.e(TAG, "Updated");
    }

    public void clear() {
        // The size is read before clearing, because after clear() it would be 0 and the removal
        // would cover no rows.
        int size = getItemCount();
        mValues.clear();
        notifyItemRangeRemoved(0, size);
        Log.e(TAG, "Cleared");
    }

    public void addElemento(final ChatMessage elemento) {
        mValues.add(elemento);
        notifyItemInserted(mValues.size() - 1);
    }

    public void setElemento(final int index, final ChatMessage elemento) {
        mValues.set(index, elemento);
        notifyItemChanged(index);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // 1 is the user's own message, 2 is another user's message, and any other value falls back
        // to the notice layout.
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.my_message, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.user_message, parent, false);
                break;
            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.bot_message, parent, false);
                break;
        }
        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Notices are checked first. Every class other than these four gets 2 and is bound as a
        // ChatUserMessage.
        if (mValues.get(position) instanceof ChatWelcomeMessage || mValues.get(position) instanceof ChatLoginMessage || mValues.get(position) instanceof ChatLogoutMessage) {
            return 3;
        }
        if (mValues.get(position) instanceof ChatMyMessage) {
            return 1;
        }

        return 2;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);

        if (getItemViewType(position) == 1) {
            holder.message.setText(((ChatMyMessage) holder.mItem).getContent());
        } else if (getItemViewType(position) == 2) {

            // consecutive messages from the same user hide the name and avatar
            boolean exception = false;
            // Position 0 has no predecessor, so the first message always shows its name and
            // avatar.
            if (position > 0) {
                if (mValues.get(position - 1) != null) {
                    // Grouping compares user ids, not objects, so two ChatUserMessage instances
                    // from the same sender still merge.
                    if ((mValues.get(position - 1) instanceof ChatUserMessage) && (((ChatUserMessage) mValues.get(position - 1)).getUser().getId().equals(((ChatUserMessage) holder.mItem).getUser().getId()))) {
                        exception = true;
                        holder.message.setText(((ChatUserMessage) holder.mItem).getMessage().getContent());
                        holder.text_message_time.setText(Utils.format_hour.format(holder.mItem.getTimestamp()));

                        holder.name.setVisibility(View.GONE);
                        // INVISIBLE rather than GONE keeps the avatar's space, so grouped messages
                        // stay aligned under the first one.
                        holder.avatar.setVisibility(View.INVISIBLE);
                    }
                }
            }

            if (!exception) {
                // A recycled holder may have been bound as a grouped message.
                holder.name.setVisibility(View.VISIBLE);
                holder.avatar.setVisibility(View.VISIBLE);
                holder.name.setText(((ChatUserMessage) holder.mItem).getUser().getName());
                holder.message.setText(((ChatUserMessage) holder.mItem).getMessage().getContent());
                holder.text_message_time.setText(Utils.format_hour.format(holder.mItem.getTimestamp()));


                // A non-empty avatar URL is loaded cropped to a circle, with the local avatar
                // drawable shown if loading fails; otherwise a fixed default image is loaded.
                if (!TextUtils.isEmpty(((ChatUserMessage) holder.mItem).getUser().getAvatar())) {
                    RequestOptions requestOptions = new RequestOptions()
                            .transform(new MyCircleTransform())
                            .error(R.drawable.avatar)
                            .circleCrop();

                    Glide.with(holder.avatar.getContext())
                            .load(((ChatUserMessage) holder.mItem).getUser().getAvatar())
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
            }
        } else {
            // Each notice fills its formatted string resource with the name the message carries,
            // using the device locale.
            if (holder.mItem instanceof ChatWelcomeMessage) {
                holder.message.setText(String.format(
                        Locale.getDefault(),
                        holder.message.getContext().getString(R.string.chat_welcome),
                        ((ChatWelcomeMessage) holder.mItem).getName()
                ));
            } else if (holder.mItem instanceof ChatLoginMessage) {
                holder.message.setText(String.format(
                        Locale.getDefault(),
                        holder.message.getContext().getString(R.string.chat_login),
                        ((ChatLoginMessage) holder.mItem).getName()
                ));
            } else {
                // View type 3 only covers the three notice classes, so anything reaching this
                // branch is a logout notice.
                holder.message.setText(String.format(
                        Locale.getDefault(),
                        holder.message.getContext().getString(R.string.chat_logout),
                        ((ChatLogoutMessage) holder.mItem).getName()
                ));
            }
        }

        holder.mView.setOnClickListener(v -> {
            if (null != mListener) {
                // The position is read when the click happens, so it stays correct after rows
                // above have been inserted or removed since binding.
                mListener.onListFragmentInteraction(holder.mItem, holder.getBindingAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (mValues == null || mValues.size() == 0) return 0;
        return mValues.size();
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ChatMessage item, int pos);
    }

    /**
     * One holder class serves all three layouts; ids missing from a layout leave their fields
     * null, and only view type 2 uses name, avatar and time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView name;
        public final TextView message;
        public final ImageView avatar;
        public final TextView text_message_time;
        public ChatMessage mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            name = view.findViewById(R.id.name);
            message = view.findViewById(R.id.message);
            avatar = view.findViewById(R.id.avatar);
            text_message_time = view.findViewById(R.id.text_message_time);
        }
    }
}
