/*
 * Binds a list of Media items to alternating-colour rows of a RecyclerView and tracks which item
 * is playing or buffering. Playback state changes go through setAllStopAndPlay,
 * setAllStopAndBuffer or setAllStop, and each of them rewrites the isPlaying and isBuffer flags on
 * every item, then rebinds all rows. onBindViewHolder turns those flags, the row parity and the
 * from code into colours, a spinner, a status text and an enabled or locked row. Text search goes
 * through the nested Filter, which builds a new list from the list given to the constructor and
 * installs it as the adapter's data. Row clicks go to the listener together with from and the
 * row's current position.
 */
package com.lorrolio.apps.igub2.rvas;

import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.lorrolio.apps.igub2.R;
import com.lorrolio.apps.igub2.objects.Media;

import java.util.ArrayList;
import java.util.Locale;

public class RVA_Medias extends RecyclerView.Adapter<RVA_Medias.ViewHolder> {

    private final static String TAG = "RVA_TopicsPlay";
    /**
     * Current data list. setList replaces it whole when a filter publishes, so after a search it
     * is the filtered list rather than the one passed to the constructor.
     */
    private ArrayList<Media> mValues;
    private final OnListFragmentInteractionListener mListener;
    /**
     * Screen code supplied by the caller and passed back on every click. The value 34 turns on
     * locking for rows whose state is "private".
     */
    private int from = 0;
    /**
     * Keeps a reference to the constructor's list, so every search runs against those items even
     * after setList has swapped mValues.
     */
    private YourFilterClass filter;

    /**
     * Size of the last search result. It is 0 until a search has run.
     */
    public int getFilterCount(){
        return filter.getFiteretItemCount();
    }

    public RVA_Medias(ArrayList<Media> mValues, int from, OnListFragmentInteractionListener mListener) {
        this.mValues = mValues;
        this.mListener = mListener;
        this.from = from;
        this.filter = new YourFilterClass(mValues, this);
    }

    public void setList(ArrayList<Media> mValues){
        this.mValues = mValues;
    }

    /**
     * Filtering is asynchronous: Filter runs performFiltering off the main thread and
     * publishResults back on it. The list therefore changes after this call returns.
     */
    public void filterList(String text){
        filter.filter(text);
    }

    public void update(ArrayList<Media> ls){
        // The start index is read before addAll. With 10 items and 5 new ones, the notice covers
        // positions 10 to 14.
        int posicion = getItemCount();
        this.mValues.addAll(ls);
        notifyItemRangeInserted(posicion,ls.size());
        Log.e(TAG, "Updated");
    }

    public void clear(){
        // The count is captured first because after clear() getItemCount returns 0, which would
        // make the removal range empty.
        int posicion = getItemCount();
        this.mValues.clear();
        notifyItemRangeRemoved(0, posicion);
        Log.e(TAG, "Cleared");
    }

    /**
     * At most one item ends up playing, because every flag is cleared before the item at position
     * is marked. position must be a valid index in mValues. All rows are rebound because the index
     * of the previously playing row is not tracked.
     */
    public void setAllStopAndPlay(int position){
        for (Media m: mValues){
            m.isPlaying = false;
            m.isBuffer = false;
        }
        mValues.get(position).isPlaying = true;
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Works like setAllStopAndPlay, but marks the chosen item as buffering. That row then shows
     * the loading text instead of the spinner.
     */
    public void setAllStopAndBuffer(int position){
        for (Media m: mValues){
            m.isBuffer = false;
            m.isPlaying = false;
        }
        mValues.get(position).isBuffer = true;
        notifyItemRangeChanged(0, getItemCount());
    }

    public void setAllStop(){
        for (Media m: mValues){
            m.isPlaying = false;
            m.isBuffer = false;
        }
        notifyItemRangeChanged(0, getItemCount());
    }

    public void addElemento(Media object) {
        this.mValues.add(0, object);
        notifyItemInserted(0);
        // Row colours depend on position parity, so inserting at 0 flips every later row between
        // even and odd. Rebinding positions 1 to the end repaints them; with 4 rows after the
        // insert, the range is 1 to 3.
        notifyItemRangeChanged(1, getItemCount() - 1);
    }

    public void setElemento(int position, Media object) {
        this.mValues.set(position, object);
        notifyItemChanged(position);
    }

    @Override
    public RVA_Medias.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_play_1, parent, false));
            default:
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_play_1, parent, false));
        }
    }

    /**
     * Returns 0 and 1 alternately by position. onCreateViewHolder inflates the same layout for
     * both, so the split only keeps even and odd holders in separate recycling pools.
     */
    @Override
    public int getItemViewType(int position) {
        return position % 2;
    }

    @Override
    public void onBindViewHolder(final RVA_Medias.ViewHolder holder, int position) {
        // The item is taken from getBindingAdapterPosition, while the colour parity below uses the
        // position argument.
        holder.mItem = mValues.get(holder.getBindingAdapterPosition());

        // Every branch sets clickable, enabled and the icon explicitly. Holders are recycled and
        // would otherwise keep a previous row's locked state.
        if (from == 34){
            if (holder.mItem.state.equals("private")){
                holder.mView.setClickable(false);
                holder.mView.setEnabled(false);
                holder.mArrow.setImageResource(R.drawable.locked);
            } else {
                holder.mView.setClickable(true);
                holder.mView.setEnabled(true);
                holder.mArrow.setImageResource(R.drawable.arrow);
            }
        } else {
            holder.mView.setClickable(true);
            holder.mView.setEnabled(true);
            holder.mArrow.setImageResource(R.drawable.arrow);
        }

        // Even rows get a row_2 circle and a row_1 side bar; odd rows get the reverse. A playing
        // item overrides both with answer_correct, whatever its parity.
        if (position % 2 == 0){
            holder.mCircleView.getBackground().setColorFilter(ContextCompat.getColor(holder.mCircleView.getContext(), R.color.row_2_color), PorterDuff.Mode.SRC_ATOP);
            holder.mB.setBackgroundColor(ContextCompat.getColor(holder.mB.getContext(), R.color.row_1_color));
            if (holder.mItem.isPlaying){
                holder.mCircleView.getBackground().setColorFilter(ContextCompat.getColor(holder.mCircleView.getContext(), R.color.answer_correct), PorterDuff.Mode.SRC_ATOP);
                holder.mB.setBackgroundColor(ContextCompat.getColor(holder.mB.getContext(), R.color.answer_correct));
            }
        } else {
            holder.mCircleView.getBackground().setColorFilter(ContextCompat.getColor(holder.mCircleView.getContext(), R.color.row_1_color), PorterDuff.Mode.SRC_ATOP);
            holder.mB.setBackgroundColor(ContextCompat.getColor(holder.mB.getContext(), R.color.row_2_color));
            if (holder.mItem.isPlaying){
                holder.mCircleView.getBackground().setColorFilter(ContextCompat.getColor(holder.mCircleView.getContext(), R.color.answer_correct), PorterDuff.Mode.SRC_ATOP);
                holder.mB.setBackgroundColor(ContextCompat.getColor(holder.mB.getContext(), R.color.answer_correct));
            }
        }

        holder.mNameView.setText(holder.mItem.title);
        // Falls back to the title when theme is null or empty.
        holder.mObsView.setText(TextUtils.isEmpty(holder.mItem.theme) ? holder.mItem.title : holder.mItem.theme);

        // A playing item shows the spinner with no text. A buffering item hides the spinner and
        // shows the loading text. An idle item hides the spinner and clears the text.
        if (holder.mItem.isPlaying){
            holder.mObs2View.setText("");
            holder.mObs2View.setTextColor(ContextCompat.getColor(holder.mObs2View.getContext(), R.color.answer_correct));
            holder.mSpinView.setVisibility(View.VISIBLE);
        } else if (holder.mItem.isBuffer) {
            holder.mObs2View.setText("Carregant");
            holder.mObs2View.setTextColor(ContextCompat.getColor(holder.mObs2View.getContext(), R.color.answer_normal));
            holder.mSpinView.setVisibility(View.GONE);
        } else {
            holder.mObs2View.setText("");
            holder.mSpinView.setVisibility(View.GONE);
        }

        // duration is treated as seconds, but only minutes and seconds are formatted. For example,
        // 3725 gives minutes 2 and seconds 5 and shows as 02:05.
        int horas = holder.mItem.duration / 3600;
        int minutes = (holder.mItem.duration % 3600) /60;
        int segundos = holder.mItem.duration % 60;
        String timeString = String.format(Locale.getDefault(), "%02d:%02d",minutes, segundos);
        holder.mMinutesView.setText(timeString);

        // The position is read when the row is clicked, not when it is bound, so later inserts
        // above the row are reflected. No call is made when the listener is null.
        holder.mView.setOnClickListener(v -> {
            if (null != mListener) {
                mListener.onListFragmentInteraction(holder.mItem, from, holder.getBindingAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (mValues == null || mValues.size() == 0) {
            return 0;
        }
        return mValues.size();
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Media object, int from, int position);
    }

    /**
     * Looks up the row's views once per holder. It also applies the fixed white tint to the letter
     * icon and the light-gray tint to the arrow when the holder is created.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final RelativeLayout mB;
        public final ImageView mLetterView;
        public final RelativeLayout mCircleView;
        public final ImageView mArrow;
        public final TextView mCreatedView;
        public final TextView mNameView;
        public final TextView mObsView;
        public final TextView mObs2View;
        public final TextView mMinutesView;
        public final SpinKitView mSpinView;
        public Media mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mB = view.findViewById(R.id.lateral);
            mLetterView = view.findViewById(R.id.icon_item);
            mCircleView = view.findViewById(R.id.content_icon);
            mArrow = view.findViewById(R.id.arrow);
            mCreatedView = view.findViewById(R.id.created_at);
            mNameView = view.findViewById(R.id.name);
            mObsView = view.findViewById(R.id.obs);
            mObs2View = view.findViewById(R.id.obs2);
            mMinutesView = view.findViewById(R.id.minutes);
            mSpinView = view.findViewById(R.id.spin_kit);

            mLetterView.setColorFilter(ContextCompat.getColor(mLetterView.getContext(), R.color.white));
            mArrow.setColorFilter(ContextCompat.getColor(mArrow.getContext(), R.color.gray_light));
        }
    }

    /**
     * Matches Media titles against the search text without regard to case, and hands the matches
     * to the adapter as its new list.
     */
    static class YourFilterClass extends Filter {

        private ArrayList<Media> elements;
        private ArrayList<Media> filteredElements;
        private RVA_Medias adapter;

        YourFilterClass(ArrayList<Media> elements, RVA_Medias adapter) {
            this.adapter = adapter;
            this.elements = elements;
            filteredElements = new ArrayList<>();
        }

        public int getFiteretItemCount(){
            return filteredElements.size();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Each search fills a new list, so the list the adapter shows is never changed here.
            filteredElements = new ArrayList<>();
            final FilterResults results = new FilterResults();
            Log.e(TAG, "filter: " + constraint);

            for (final Media el : elements) {
                // The title is lower-cased and trimmed, but the search text is only lower-cased.
                // An empty text matches every item, so clearing the search brings back all
                // entries.
                if (el.title.toLowerCase().trim().contains(constraint.toString().toLowerCase())) {
                    filteredElements.add(el);
                }
            }

            // results carries the new list to publishResults, which runs on the main thread.
            results.values = filteredElements;
            results.count = filteredElements.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Installs this search's result list as the adapter data.
            adapter.setList((ArrayList<Media>) results.values);
            // Any number of rows may have changed, so the adapter rebinds everything instead of
            // specific ranges.
            adapter.notifyDataSetChanged();
        }
    }
}
