// Stands in for Firebase Storage's StorageMetadata (com.google.firebase.storage), a file server no
// one can reach from here: the content type and custom key/value pairs given with an upload.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class StorageMetadata {
    private final String contentType;
    private final Map<String, String> custom;

    private StorageMetadata(String contentType, Map<String, String> custom) {
        this.contentType = contentType;
        this.custom = custom;
    }

    /**
     * This stub has no getContentType, unlike Firebase Storage's StorageMetadata, which has one.
     */
    public String getCustomMetadata(String key) {
        return custom.get(key);
    }

    public static class Builder {
        private String contentType;
        private final Map<String, String> custom = new HashMap<>();

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setCustomMetadata(String key, String value) {
            custom.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(contentType, new HashMap<>(custom));
        }
    }
}
