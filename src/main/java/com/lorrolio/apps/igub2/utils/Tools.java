package com.lorrolio.apps.igub2.utils;

import android.content.Context;

public class Tools {

    /**
     * dp to px with the display density: 8 dp on a density of 2 gives 16 px.
     */
    public static float convertDpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
