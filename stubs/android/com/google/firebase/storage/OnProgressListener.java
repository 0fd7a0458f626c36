// Stand-in for OnProgressListener of Cloud Storage for Firebase (firebase-storage), which the registry does
// not serve.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}
