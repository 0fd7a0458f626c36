/*
 * Serializable play mode choice: id, title, description and icon as public text fields.
 */
package com.lorrolio.apps.igub2.objects;

import java.io.Serializable;

public class PlayMode implements Serializable {

    public String id;
    public String title;
    public String description;
    public String icon;

    public PlayMode() {
    }
}
