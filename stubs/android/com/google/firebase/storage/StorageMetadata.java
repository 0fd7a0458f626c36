// Stand-in for StorageMetadata of Cloud Storage for Firebase (firebase-storage), which the registry does not
// serve. The listing gives one time stamp ("created"), which is also the updated time.
package com.google.firebase.storage;

public class StorageMetadata {

    private final String name;
    private final String contentType;
    private final long creationTimeMillis;
    private final long sizeBytes;

    StorageMetadata(String name, String contentType, long creationTimeMillis, long sizeBytes) {
        this.name = name;
        this.contentType = contentType;
        this.creationTimeMillis = creationTimeMillis;
        this.sizeBytes = sizeBytes;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public long getCreationTimeMillis() {
        return creationTimeMillis;
    }

    public long getUpdatedTimeMillis() {
        return creationTimeMillis;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public static class Builder {

        private String contentType;

        public Builder() {
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /** Metadata for an upload: only the content type is set. */
        public StorageMetadata build() {
            return new StorageMetadata(null, contentType, 0L, 0L);
        }
    }
}
