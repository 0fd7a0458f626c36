/*
 * Shows Menu items as image cards in a RecyclerView, and each item's type decides whether its card
 * can appear locked, expiring or on offer. Card heights come from screen metrics read from App.
 * Each bind first hides the lock, offer and expiry views so that recycled holders start clean. A
 * value read from Paper storage can switch every card to the plain, unlocked style. Taps go to the
 * listener with the item, its current position and the image view.
 */
package com.lorrolio.apps.igub2.rvas;

import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appolica.flubber.Flubber;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lorrolio.apps.igub2.App;
import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.Menu;
import com.lorrolio.apps.igub2.utils.Utils;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RVA_Menu extends RecyclerView.Adapter<RVA_Menu.ViewHolder> {

    private static final String TAG = "RVA_Menu";
    private final ArrayList<Menu> mValues;
    private final OnListFragmentInteractionListener mListener;
    /**
     * Half of the screen height minus the action bar and status bar, plus the navigation bar. With
     * 1920, 168, 72 and 126, it is (1920-168-72+126)/2 = 903.
     */
    int height = 0;

    public RVA_Menu(ArrayList<Menu> items, OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        height = (App.getScreen_height() - App.getActionbar_height() - App.getStatusbar_height() + App.getNavigation_height()) / 2;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_menu, parent, false));
    }

    public void update(ArrayList<Menu> ls){
        // The start index is taken before addAll, so the insert notice covers exactly the new
        // items.
        int posicion = getItemCount();
        this.mValues.addAll(ls);
        notifyItemRangeInserted(posicion,ls.size());
        Log.e(TAG, "Updated");
    }

    public void clear(){
        // The count is captured before clearing, because afterwards getItemCount returns 0.
        int posicion = getItemCount();
        this.mValues.clear();
        notifyItemRangeRemoved(0, posicion);
        Log.e(TAG, "Cleared");
    }

    public void addElemento(Menu object) {
        mValues.add(0, object);
        notifyItemInserted(0);
        // The rows after the new first one are marked changed so that they rebind.
        notifyItemRangeChanged(1, getItemCount() - 1);
    }

    public void setElemento(int position, Menu object) {
        mValues.set(position, object);
        notifyItemChanged(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from each item's type_menu. onCreateViewHolder ignores it and
        // inflates one layout, so it only separates the recycling pools.
        return mValues.get(position).type_menu;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(holder.getBindingAdapterPosition());

        // These views are reset first because the branches below show mImageOffer and mCC but
        // never hide them. Without the reset, a recycled holder would keep a previous item's offer
        // icon or expiry banner.
        holder.mImageLocked.setVisibility(View.GONE);
        holder.mImageOffer.setVisibility(View.GONE);
        holder.mCC.setVisibility(View.GONE);

        holder.mView.setOnClickListener(v -> {
            if (null != mListener) {
                // The position is read at click time, and the image view is handed over along with
                // the item.
                mListener.onListFragmentInteraction(holder.mItem, holder.getBindingAdapterPosition(), holder.mImageView);
            }
        });

        // When the value stored under reviewing_version equals this string, every item is drawn
        // with only its title and image, without lock, offer or expiry, whatever its type.
        if ("1.0.18".equals(Paper.book().read("reviewing_version"))){
            holder.mTitle.setText(holder.mItem.title);
            // A missing image clears the ImageView with resource 0, so a recycled holder does not
            // show the previous item's picture.
            if (!TextUtils.isEmpty(holder.mItem.image)){
                Glide.with(holder.mImageView.getContext()).load(holder.mItem.image).transition(DrawableTransitionOptions.withCrossFade(500)).apply(RequestOptions.centerCropTransform()).into(holder.mImageView);
            } else {
                holder.mImageLocked.setVisibility(View.GONE);
                holder.mImageView.setImageResource(0);
            }

            Utils.setBW(holder.mImageView,false);

        } else {

            // type decides the styling. A type other than 0, 1 or 2 gets only the resets and the
            // click listener above, so its title and image stay as the holder last showed them.
            switch (holder.mItem.type){
                case 0:
                    holder.mTitle.setText(holder.mItem.title);
                    if (!TextUtils.isEmpty(holder.mItem.image)){
                        Glide.with(holder.mImageView.getContext()).load(holder.mItem.image).transition(DrawableTransitionOptions.withCrossFade(500)).apply(RequestOptions.centerCropTransform()).into(holder.mImageView);
                    } else {
                        holder.mImageLocked.setVisibility(View.GONE);
                        holder.mImageView.setImageResource(0);
                    }

                    Utils.setBW(holder.mImageView,false);
                    break;
                case 1:
                    holder.mTitle.setText(holder.mItem.title);
                    if (!TextUtils.isEmpty(holder.mItem.image)){
                        Glide.with(holder.mImageView.getContext()).load(holder.mItem.image).transition(DrawableTransitionOptions.withCrossFade(500)).apply(RequestOptions.centerCropTransform()).into(holder.mImageView);
                    } else {
                        holder.mImageLocked.setVisibility(View.GONE);
                        holder.mImageView.setImageResource(0);
                    }

                    // Only enabled items with a non-negative caducidad, a millisecond time
                    // compared with the current time, can show an expiry banner. All other items
                    // take the locked look.
                    if (holder.mItem.enabled && holder.mItem.caducidad >= 0){
                        Log.e(TAG, holder.mItem.title + ": " + Utils.format_2.format(holder.mItem.caducidad));

                        // Both differences are absolute and truncated, so a time already past
                        // counts the same as one ahead. With caducidad 30 hours from now, diff_h
                        // is 30 and diff_d is 1, giving the days text with 1. At 5 hours ahead,
                        // diff_h is 5 and the hours text is used.
                        long diff_d = Math.abs(TimeUnit.MILLISECONDS.toDays(holder.mItem.caducidad - System.currentTimeMillis()));
                        long diff_h = Math.abs(TimeUnit.MILLISECONDS.toHours(holder.mItem.caducidad - System.currentTimeMillis()));

                        // The banner appears only within 7 days on either side of now. On this
                        // path the offer icon flashes only inside that window, whereas locked
                        // items flash it regardless.
                        if (diff_d <= 7) {
                            holder.mCC.setVisibility(View.VISIBLE);
                            if (diff_h <= 24){
                                holder.mTitle2.setText(String.format(Locale.getDefault(),holder.mTitle2.getContext().getString(R.string.caduca_hora),String.valueOf(diff_h)));
                            } else {
                                holder.mTitle2.setText(String.format(Locale.getDefault(),holder.mTitle2.getContext().getString(R.string.caduca_dias),String.valueOf(diff_d)));
                            }
                            if (holder.mItem.offer){
                                holder.mImageOffer.setVisibility(View.VISIBLE);
                                Flubber.with().animation(Flubber.AnimationPreset.FLASH).interpolator(Flubber.Curve.BZR_EASE_IN).duration(1000).autoStart(true).createFor(holder.mImageOffer);
                            }
                        }
                        Utils.setBW(holder.mImageView,false);
                    } else {
                        // For disabled items or a negative caducidad, the lock overlay is shown
                        // and setBW is called with true.
                        holder.mImageLocked.setVisibility(View.VISIBLE);
                        Utils.setBW(holder.mImageView,true);
                        if (holder.mItem.offer){
                            holder.mImageOffer.setVisibility(View.VISIBLE);
                            Flubber.with().animation(Flubber.AnimationPreset.FLASH).interpolator(Flubber.Curve.BZR_EASE_IN).duration(1000).autoStart(true).createFor(holder.mImageOffer);
                        }
                    }


                    break;
                case 2:
                    holder.mTitle.setText(holder.mItem.title);
                    if (!TextUtils.isEmpty(holder.mItem.image)){
                        Glide.with(holder.mImageView.getContext()).load(holder.mItem.image).transition(DrawableTransitionOptions.withCrossFade(500)).apply(RequestOptions.centerCropTransform()).into(holder.mImageView);
                    } else {
                        holder.mImageLocked.setVisibility(View.GONE);
                        holder.mImageView.setImageResource(0);
                    }
                    Utils.setBW(holder.mImageView,false);
                    // Type 2 has no expiry; it is locked only when the item is not enabled.
                    if (!holder.mItem.enabled) {
                        holder.mImageLocked.setVisibility(View.VISIBLE);
                        Utils.setBW(holder.mImageView,true);
                    }
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (mValues == null || mValues.size() <= 0) {
            return 0;
        }
        return mValues.size();
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Menu object, int position, View view);
    }

    /**
     * Looks up the card views once and sets the heights of the image, the enabled overlay and the
     * black content to half the screen width, for example 540 on a screen 1080 wide.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImageView;
        public final RelativeLayout mImageLocked,mBlackContentView, mCC;
        public final TextView mTitle;
        public final TextView mTitle2;
        public final View enabled;
        public final ImageView mImageOffer;
        public Menu mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            enabled = view.findViewById(R.id.enabled);
            mImageView = view.findViewById(R.id.image);
            mImageLocked = view.findViewById(R.id.locked);
            mImageOffer = view.findViewById(R.id.icon_offer);
            mBlackContentView = view.findViewById(R.id.black_content);

            mImageView.getLayoutParams().height = App.getScreen_width() / 2;
            enabled.getLayoutParams().height = App.getScreen_width() / 2;
            mBlackContentView.getLayoutParams().height = App.getScreen_width() / 2;

            mTitle = view.findViewById(R.id.title);
            mTitle2 = view.findViewById(R.id.title_2);
            mCC = view.findViewById(R.id.content_cad);
        }
    }
}
