package com.lorrolio.apps.igub2.objects;

import com.lorrolio.apps.igub2.player.MusicLibraryOnline;

/**
 * The newsletter prompt's timing (14-day delay, shown once per window). Its logic is
 * MusicLibraryOnline's, under the name its callers use.
 */
public class NewsLetterLogic extends MusicLibraryOnline {
}
