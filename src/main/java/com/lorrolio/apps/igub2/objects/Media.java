/*
 * Serializable media record; GetTopicsPlayPreHandler fills id, title, theme, description, type,
 * state and duration, while both playback flags start false.
 */
package com.lorrolio.apps.igub2.objects;

import java.io.Serializable;

public class Media implements Serializable {

    public int id;
    public String title;
    public String description;
    public String file;
    public String theme;
    public String type;
    public String state;
    public int duration;
    public boolean isPlaying = false;
    public boolean isBuffer = false;

}
