package com.ib.ibkey;

import android.content.Context;

/**
 * The web app's preferences for the prefs* actions, kept in a store of their own, apart from the
 * plug-in's settings.
 */
public class Preferences {

    /**
     * A separate "phone_info" store, so keys here never clash with the plug-in's
     * "activation_settings".
     */
    private final KeyValueStore store = new KeyValueStore();

    /**
     * Must run before any other method, because the store stays unopened until then.
     */
    public void initialize(Context context) {
        store.open(context, "phone_info");
    }

    public void setString(String key, String value) {
        store.set(key, value);
    }

    public void setInt(String key, int value) {
        store.setInt(key, value);
    }

    public String getString(String key) {
        return store.get(key);
    }

    public Integer getInt(String key) {
        return store.getInt(key);
    }

    public void remove(String key) {
        store.remove(key);
    }
}
