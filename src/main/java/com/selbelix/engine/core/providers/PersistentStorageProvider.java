package com.selbelix.engine.core.providers;

/**
 * Typed key-value storage that is kept across restarts.
 */
public interface PersistentStorageProvider {

    public static enum StorageScope {
        Shared
    }

    Object get(String key, Class<?> type, StorageScope scope);

    void put(Object value, String key, Class<?> type, StorageScope scope);

    void remove(String key, StorageScope scope);
}
