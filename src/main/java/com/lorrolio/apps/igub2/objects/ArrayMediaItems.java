/*
 * Serializable holder for a Media list; it keeps and returns the very list passed to the
 * constructor.
 */
package com.lorrolio.apps.igub2.objects;

import java.io.Serializable;
import java.util.ArrayList;

public class ArrayMediaItems implements Serializable {
    private ArrayList<Media> items;

    public ArrayMediaItems(ArrayList<Media> items) {
        this.items = items;
    }

    public ArrayList<Media> getItems() {
        return items;
    }
}
