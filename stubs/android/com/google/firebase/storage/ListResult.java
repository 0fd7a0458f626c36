// Stand-in for ListResult of Cloud Storage for Firebase (firebase-storage), which the registry does not
// serve.
package com.google.firebase.storage;

import java.util.List;

public class ListResult {

    private final List<StorageReference> items;

    ListResult(List<StorageReference> items) {
        this.items = items;
    }

    /** The files of the listed folder. */
    public List<StorageReference> getItems() {
        return items;
    }
}
