package com.lorrolio.apps.igub2.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * App information: the background image URLs. timestamp is set by the client when it caches the
 * object (epoch ms).
 */
public class InfoApp {

    private List<String> bgs = new ArrayList<>();
    private long timestamp;

    public InfoApp() {
    }

    public List<String> getBgs() {
        return bgs;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
