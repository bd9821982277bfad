// Stand-in for Firebase Realtime Database's DataSnapshot: holds the JSON read at a path and maps
// it to a class with Gson.
package com.google.firebase.database;

import com.google.gson.Gson;

public class DataSnapshot {

    private final String json;

    DataSnapshot(String json) {
        this.json = json;
    }

    /**
     * Null when nothing is stored at the path (the JSON is "null").
     */
    public <T> T getValue(Class<T> valueType) {
        return new Gson().fromJson(json, valueType);
    }
}
