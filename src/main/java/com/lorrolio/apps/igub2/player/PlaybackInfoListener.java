package com.lorrolio.apps.igub2.player;

import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Receives playback events; subclasses must handle state changes, while completion does nothing
 * unless overridden.
 */
public abstract class PlaybackInfoListener {

    /**
     * Called whenever there is a change in the playback state.
     *
     * @param state The new state
     */
    public abstract void onPlaybackStateChange(PlaybackStateCompat state);

    /**
     * Called when playback has come to a complete stop. Any listeners that would like to release
     * data or UI elements can do so in this callback.
     */
    public void onPlaybackCompleted() { }
}
