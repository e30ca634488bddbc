package com.ib.ibkey;

import android.content.Context;

/**
 * The web app's preferences for the prefs* actions, kept in a store of their own, apart from the
 * plug-in's settings.
 */
public class PhoneInfo {

    private final KeyValueStore store = new KeyValueStore();

    public void initialize(Context context) {
        store.open(context, "phone_info");
    }

    public void storePair(String key, String value) {
        store.set(key, value);
    }

    public void storeInt(String key, int value) {
        store.setInt(key, value);
    }

    public String readValue(String key) {
        return store.get(key);
    }

    public Integer getInt(String key) {
        return store.getInt(key);
    }

    public void removeValue(String key) {
        store.remove(key);
    }
}
