/*
 * Stores typed values in shared preferences, with one file per scope named "storage-" plus the
 * scope name (Shared gives "storage-Shared"). get and put branch on the class token: Integer, Long
 * and Boolean use their typed accessors, and every other type is kept as a string. A null value
 * removes the key, and an absent key reads as null.
 */
package com.selbelix.engine.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.selbelix.engine.core.providers.PersistentStorageProvider;
import com.selbelix.engine.general.AppDelegate;

/**
 * The engine's storage: typed values in the app's shared preferences, one file a scope.
 */
public class PersistentStorageFactory implements PersistentStorageProvider {

    private static PersistentStorageFactory instance = null;

    public static synchronized PersistentStorageFactory getInstance() {
        if (instance == null) {
            instance = new PersistentStorageFactory();
        }
        return instance;
    }

    private SharedPreferences prefs(StorageScope scope) {
        return AppDelegate.getInstance().getApplicationContext().getSharedPreferences("storage-" + scope.name(), Context.MODE_PRIVATE);
    }

    @Override
    public Object get(String key, Class<?> type, StorageScope scope) {
        SharedPreferences p = prefs(scope);
        // Checked first, so an absent key gives null and not the typed default, such as 0 or
        // false.
        if (!p.contains(key)) return null;
        if (type == Integer.class) return p.getInt(key, 0);
        if (type == Long.class) return p.getLong(key, 0L);
        if (type == Boolean.class) return p.getBoolean(key, false);
        // Any type other than the three above is read as a string.
        return p.getString(key, null);
    }

    @Override
    public void put(Object value, String key, Class<?> type, StorageScope scope) {
        SharedPreferences.Editor e = prefs(scope).edit();
        if (value == null) e.remove(key);
        else if (type == Integer.class) e.putInt(key, (Integer) value);
        else if (type == Long.class) e.putLong(key, (Long) value);
        else if (type == Boolean.class) e.putBoolean(key, (Boolean) value);
        else e.putString(key, value.toString());
        // commit writes synchronously, so a get right after put sees the value.
        e.commit();
    }

    @Override
    public void remove(String key, StorageScope scope) {
        prefs(scope).edit().remove(key).commit();
    }
}
