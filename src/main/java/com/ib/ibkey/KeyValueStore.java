/*
 * Wraps one app-private SharedPreferences file holding string and int values. initialize or open
 * must run before any read or write, because preferences stays null until then. Each write commits
 * synchronously.
 */
package com.ib.ibkey;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The plug-in's own settings, kept in app-private SharedPreferences. Reads of an absent key give
 * null.
 */
public class KeyValueStore {

    private SharedPreferences preferences;

    public void initialize(Activity activity) {
        open(activity, "activation_settings");
    }

    void open(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return preferences.getString(key, null);
    }

    public void set(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public Integer getInt(String key) {
        // The contains check lets an absent key give null instead of the default 0, so a stored 0
        // and a missing key stay distinct.
        return preferences.contains(key) ? Integer.valueOf(preferences.getInt(key, 0)) : null;
    }

    public void setInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
