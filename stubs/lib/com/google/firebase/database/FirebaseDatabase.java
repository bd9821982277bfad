// Stand-in for Firebase Realtime Database's FirebaseDatabase: the database is read over HTTP
// from the URL in the system property "megacash.databaseUrl" (value at path P is at <url>P.json).
package com.google.firebase.database;

import okhttp3.OkHttpClient;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final OkHttpClient client = new OkHttpClient();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * The URL is read from the setting each time, so a reference made after the setting changes
     * points at the new database.
     */
    public DatabaseReference getReference(String path) {
        String databaseUrl = System.getProperty("megacash.databaseUrl", "https://database.example/");
        return new DatabaseReference(client, databaseUrl + path + ".json");
    }
}
