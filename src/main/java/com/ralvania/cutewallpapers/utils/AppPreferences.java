/*
 * Wraps one private SharedPreferences file that holds a set of favorite file names and the grid's
 * column count. The favorites are kept as an in-memory copy. Each add or remove changes that copy,
 * then writes a fresh copy back in the background with apply. The column count is read from
 * storage on every call.
 */
package com.ralvania.cutewallpapers.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings and the user's favorite wallpapers, kept in SharedPreferences. The favorites
 * are read once; loadFavorites reads them again after another screen has changed them.
 */
public class AppPreferences {
    private static final String FAVORITES = "favorites";
    private static final String COLUMN_COUNT = "column_count";
    private static final int DEFAULT_COLUMN_COUNT = 3;

    private final SharedPreferences preferences;
    private Set<String> favorites;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        loadFavorites();
    }

    public void loadFavorites() {
        // The stored set is copied because the set from getStringSet must not be modified; when
        // nothing is stored, an empty set is used.
        favorites = new HashSet<String>(preferences.getStringSet(FAVORITES, new HashSet<String>()));
    }

    public Set<String> getFavorites() {
        return favorites;
    }

    public boolean isFavorite(String fileName) {
        return favorites.contains(fileName);
    }

    public void addFavorite(String fileName) {
        favorites.add(fileName);
        // A new HashSet is written, not the kept instance, so the editor sees a changed value;
        // adding a name already present still writes the set again.
        preferences.edit().putStringSet(FAVORITES, new HashSet<String>(favorites)).apply();
    }

    public void removeFavorite(String fileName) {
        favorites.remove(fileName);
        preferences.edit().putStringSet(FAVORITES, new HashSet<String>(favorites)).apply();
    }

    public int getColumnCount() {
        // Falls back to 3 columns while no count has been saved.
        return preferences.getInt(COLUMN_COUNT, DEFAULT_COLUMN_COUNT);
    }
}
