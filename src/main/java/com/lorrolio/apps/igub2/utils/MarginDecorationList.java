/*
 * Adds fixed left, top and right margins around every RecyclerView item. Only the last item gets
 * the separate bottom margin; every other item uses its own bottom padding as the bottom offset.
 */
package com.lorrolio.apps.igub2.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class MarginDecorationList extends RecyclerView.ItemDecoration{
    private int left_m;
    private int top_m;
    private int right_m;
    private int bottom_m;

    public MarginDecorationList(int left, int top, int right, int bottom){
        this.left_m = left;
        this.top_m = top;
        this.right_m = right;
        this.bottom_m = bottom;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        final int itemCount = state.getItemCount();

        int pos_view = parent.getChildAdapterPosition(view);

        if(pos_view == RecyclerView.NO_POSITION)
            return;

        // With 5 items, positions 0 to 3 get the view's bottom padding as the bottom offset and
        // position 4 gets bottom_m. With a single item, position 0 takes this first branch, so
        // bottom_m is never applied. Views with no adapter position were skipped above and keep
        // whatever super set.
        if(pos_view == 0){
            outRect.set(left_m, top_m, right_m, view.getPaddingBottom());
        } else if(itemCount > 0 && pos_view < itemCount - 1){
            outRect.set(left_m, top_m, right_m, view.getPaddingBottom());
        } else {
            outRect.set(left_m, top_m, right_m, bottom_m);
        }
    }

}
