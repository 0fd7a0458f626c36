/*
 * Holds a single shared list of ItemMusic entries, plus a timer and a flag that decide when
 * something may be shown. getInstance creates the instance lazily with an empty list, and destroy
 * drops it so the next getInstance starts over. renewDelay starts a fourteen-day window and clears
 * the flag, setShown sets the flag, and canShow combines both with a caller-supplied mailing flag.
 */
package com.lorrolio.apps.igub2.player;

import android.util.Log;

import com.lorrolio.apps.igub2.objects.ItemMusic;

import java.io.Serializable;
import java.util.ArrayList;

public class MusicLibraryOnline implements Serializable {
    private static final String TAG = "MusicLibraryOnline";

    private ArrayList<ItemMusic> items;
    private static MusicLibraryOnline musicLibraryOnline;

    private long timestamp;
    private int max;
    private static final int MAX_1 = 1000 * 60 * 60 * 48;  //48 horas
    private static final int MAX_2 = 1000 * 60 * 60 * 14 * 24; //336 horas = 14 días
    private boolean shown;

    public static MusicLibraryOnline getInstance() {
        if (musicLibraryOnline == null) {
            musicLibraryOnline = new MusicLibraryOnline();
            musicLibraryOnline.items = new ArrayList<>();
        }
        return musicLibraryOnline;
    }

    public void addItemMusic(ItemMusic item) {
        musicLibraryOnline.items.add(item);
        Log.e(TAG, "ADDED " + item.mediaId);
    }

    public ArrayList<ItemMusic> getItems() {
        return musicLibraryOnline.items;
    }

    public void destroy() {
        musicLibraryOnline = null;
    }

    /**
     * Before the first renewDelay call, timestamp and max are both 0, so any current time makes
     * this true.
     */
    private boolean delayed() {
        return System.currentTimeMillis() - timestamp > musicLibraryOnline.max;
    }

    public void renewDelay() {
        musicLibraryOnline.timestamp = System.currentTimeMillis();
        // 1000·60·60·14·24 = 1,209,600,000 ms, which still fits below the int limit of
        // 2,147,483,647.
        musicLibraryOnline.max = MAX_2;
        musicLibraryOnline.shown = false;
    }

    public void setShown() {
        musicLibraryOnline.shown = true;

    }

    /**
     * Example: after renewDelay at time T, a call with mailing false at T plus 15 days returns
     * true; after setShown it returns false until renewDelay runs again.
     */
    public boolean canShow(boolean mailing) {
        Log.e(TAG, "Mailing " + mailing);
        Log.e(TAG, "Comparem " + String.valueOf(System.currentTimeMillis() - timestamp) + " milis");
        Log.e(TAG, "Shown " + shown);
        return !mailing && delayed() && !shown;
    }
}
