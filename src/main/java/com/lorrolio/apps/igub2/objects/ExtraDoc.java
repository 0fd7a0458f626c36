package com.lorrolio.apps.igub2.objects;

import android.net.Uri;

/**
 * A document in Firebase Storage. downloadId is the DownloadManager id while a download runs,
 * 0 otherwise; downloaded tells whether the file is in the app's Documents directory.
 */
public class ExtraDoc {

    public String name;
    public String type;
    public long timestamp_creation;
    public long size;
    public Uri uri;
    public long downloadId = 0;
    public boolean downloaded;

    public ExtraDoc(String name, String type, long timestamp_creation, long size, Uri uri, boolean downloaded) {
        this.name = name;
        this.type = type;
        this.timestamp_creation = timestamp_creation;
        this.size = size;
        this.uri = uri;
        this.downloaded = downloaded;
    }
}
