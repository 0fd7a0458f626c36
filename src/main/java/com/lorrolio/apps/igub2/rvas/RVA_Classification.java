/*
 * Shows a ranking in a RecyclerView: each row has a position label, alias, points and avatar, with
 * medals on the first three rows and alternating background stripes. Row appearance depends on the
 * item's "me" and "stealth" string flags and on the current User's stealth flag. Medals and
 * stripes are worked out from the adapter position during binding, so addElemento inserts at the
 * top and then rebinds every shifted row. Clicks pass the item and its current position to the
 * listener.
 */
package com.lorrolio.apps.igub2.rvas;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.Classification;
import com.lorrolio.apps.igub2.objects.User;
import com.lorrolio.apps.igub2.ui.MyCircleTransform;
import com.lorrolio.apps.igub2.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Classification} and makes a call to the
 * specified {@link RVA_Classification.OnListFragmentInteractionListener}.
 */
public class RVA_Classification extends RecyclerView.Adapter<RVA_Classification.ViewHolder> {
    private static final String TAG = "RVA_Classification";
    private final ArrayList<Classification> mValues;
    private final OnListFragmentInteractionListener mListener;

    public RVA_Classification(ArrayList<Classification> items, OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    /**
     * Appends after the current rows; with 20 rows and 10 new ones the inserted range is 20 to 29.
     */
    public void update(ArrayList<Classification> items) {
        int size = getItemCount();
        mValues.addAll(items);
        notifyItemRangeInserted(size, items.size());
        Log.e(TAG, "Updated");
    }

    public void clear() {
        // The size is taken before clearing, because afterwards getItemCount would return 0.
        int size = getItemCount();
        mValues.clear();
        notifyItemRangeRemoved(0, size);
        Log.e(TAG, "Cleared");
    }

    public void addElemento(final Classification elemento) {
        mValues.add(0, elemento);
        // Medal colour and stripe colour are derived from position in onBindViewHolder, so shifted
        // rows must be rebound. Example: 4 rows before the insert gives 5 after it, so rows 1 to 4
        // are marked changed.
        notifyItemInserted(0);

        //actualizamos todos, ya que se han desplazado una posición
        notifyItemRangeChanged(1, getItemCount()-1);
    }

    public void setElemento(final int index, final Classification elemento) {
        mValues.set(index, elemento);
        notifyItemChanged(index);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_classification, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        holder.mItem = mValues.get(position);

        holder.mB.setBackgroundColor(Utils.getGreen2RedColor(holder.getBindingAdapterPosition(), getItemCount()));

        // "me" and "stealth" must be non-null strings, because equals is called on them directly.
        if (holder.mItem.me.equals("1")) {
            // The row background is tinted with SRC_ATOP rather than replaced, which keeps the
            // drawable's shape while changing its colour.
            holder.mView.getBackground().setColorFilter(ContextCompat.getColor(holder.mView.getContext(), R.color.colorPrimaryLight1), PorterDuff.Mode.SRC_ATOP);

            if (!TextUtils.isEmpty(holder.mItem.avatar)) {
                RequestOptions requestOptions = new RequestOptions()
                        .transform(new MyCircleTransform())
                        .error(R.drawable.avatar)
                        .circleCrop();

                Glide.with(holder.mAvatar.getContext())
                        .load(holder.mItem.avatar)
                        .transition(DrawableTransitionOptions.withCrossFade(500))
                        .apply(requestOptions)
                        .into(holder.mAvatar);
            } else {
                RequestOptions requestOptions = new RequestOptions()
                        .transform(new MyCircleTransform());

                Glide.with(holder.mAvatar.getContext())
                        .load(Uri.parse("https://media.example/cms/resources/images/avatar.png"))
                        .transition(DrawableTransitionOptions.withCrossFade(500))
                        .apply(requestOptions)
                        .into(holder.mAvatar);
            }

        } else {
            holder.mView.getBackground().setColorFilter(ContextCompat.getColor(holder.mView.getContext(), R.color.bg_row_1), PorterDuff.Mode.SRC_ATOP);

            if (!TextUtils.isEmpty(holder.mItem.avatar)) {

                RequestOptions requestOptions;

                // A row is drawn in stealth style when either that row or the current user has
                // stealth set to "1". Stealth rows skip the circular crop and keep only the error
                // fallback.
                if (holder.mItem.stealth.equals("1") || User.getInstance().stealth.equals("1")) {
                    requestOptions = new RequestOptions()
                            .error(R.drawable.avatar);
                } else {
                    requestOptions = new RequestOptions()
                            .transform(new MyCircleTransform())
                            .error(R.drawable.avatar)
                            .circleCrop();
                }


                Glide.with(holder.mAvatar.getContext())
                        .load(holder.mItem.avatar)
                        .transition(DrawableTransitionOptions.withCrossFade(500))
                        .apply(requestOptions)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Returning false in both callbacks lets Glide go on to show the
                                // result or the error drawable itself.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(holder.mAvatar);
            } else {
                RequestOptions requestOptions;
                if (holder.mItem.stealth.equals("1") || User.getInstance().stealth.equals("1")) {
                    requestOptions = new RequestOptions()
                            .error(R.drawable.avatar);
                } else {
                    requestOptions = new RequestOptions()
                            .transform(new MyCircleTransform())
                            .error(R.drawable.avatar)
                            .circleCrop();
                }
                Glide.with(holder.mAvatar.getContext())
                        .load(Uri.parse("https://media.example/cms/resources/images/avatar.png"))
                        .transition(DrawableTransitionOptions.withCrossFade(500))
                        .apply(requestOptions)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // This runs only when the default image has loaded. Utils.setBW
                                // gets whether the row is stealth, and returning false still lets
                                // Glide place the drawable.
                                Utils.setBW(holder.mAvatar, holder.mItem.stealth.equals("1"));
                                return false;
                            }
                        })
                        .into(holder.mAvatar);
            }
        }

        holder.mNameView.setText(holder.mItem.alias);

        // "points" must parse as an integer, or parseInt and valueOf throw. In snapshot mode 999
        // is added before formatting: "1500" becomes 2499, shown with the locale's grouping, for
        // example 2,499.
        if (holder.mObsView.getResources().getInteger(R.integer.mode_snapshots) == 1) {
            holder.mObsView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(Integer.parseInt(holder.mItem.points) + 999));
        } else {
            holder.mObsView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(Integer.valueOf(holder.mItem.points)));
        }

        holder.p.setText(holder.mItem.position);

        // Positions 0, 1 and 2 get gold, silver and bronze. Every other row hides the medal
        // explicitly, because a recycled holder may still show one from an earlier binding.
        if (position == 0) {
            holder.mMedal.setColorFilter(ContextCompat.getColor(holder.mMedal.getContext(), R.color.gold));
            holder.mMedal.setVisibility(View.VISIBLE);
        } else if (position == 1) {
            holder.mMedal.setColorFilter(ContextCompat.getColor(holder.mMedal.getContext(), R.color.silver));
            holder.mMedal.setVisibility(View.VISIBLE);
        } else if (position == 2) {
            holder.mMedal.setColorFilter(ContextCompat.getColor(holder.mMedal.getContext(), R.color.bronze));
            holder.mMedal.setVisibility(View.VISIBLE);
        } else {
            holder.mMedal.setVisibility(View.INVISIBLE);
        }

        //alternamos los colores de las filas
        if (position % 2 == 0) {
            holder.mB.setBackgroundColor(ContextCompat.getColor(holder.mB.getContext(), R.color.row_1_color));
        } else {
            holder.mB.setBackgroundColor(ContextCompat.getColor(holder.mB.getContext(), R.color.row_2_color));
        }

        holder.mView.setOnClickListener(v -> {
            if (null != mListener) {
                // The position is read at click time, so it follows rows moved down by
                // addElemento.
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
        void onListFragmentInteraction(Classification item, int pos);
    }

    /**
     * Each view is looked up once when the holder is created, so rebinding a recycled row does no
     * further findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final RelativeLayout mB;
        public final ImageView mAvatar;
        public final TextView mObsView;
        public final TextView p;
        public final ImageView mMedal;
        public final TextView mNameView;
        public final TextView mCreatedView;
        public Classification mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mB = view.findViewById(R.id.lateral);
            mAvatar = view.findViewById(R.id.avatar);
            p = view.findViewById(R.id.p);
            mMedal = view.findViewById(R.id.medal);
            mCreatedView = view.findViewById(R.id.created_at);
            mNameView = view.findViewById(R.id.name);
            mObsView = view.findViewById(R.id.obs);
        }
    }
}
