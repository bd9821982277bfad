// Stand-in for Firebase Realtime Database's DatabaseReference: reads the value once with an
// OkHttp GET and hands it to the listener on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DatabaseReference {

    private final OkHttpClient client;
    private final String url;
    private final Set<ValueEventListener> listeners = Collections.synchronizedSet(new HashSet<>());

    DatabaseReference(OkHttpClient client, String url) {
        this.client = client;
        this.url = url;
    }

    /**
     * Starts one background read of the value; the listener gets onDataChange with it, or
     * onCancelled on an HTTP error or a failed connection, unless it was removed first.
     */
    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        listeners.add(listener);
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(listener, null, new DatabaseError(String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful()) {
                        deliver(listener, new DataSnapshot(body.string()), null);
                    } else {
                        deliver(listener, null, new DatabaseError("HTTP " + response.code() + " for " + url));
                    }
                }
            }
        });
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        listeners.remove(listener);
    }

    private void deliver(final ValueEventListener listener, final DataSnapshot snapshot, final DatabaseError error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!listeners.contains(listener)) {
                return;
            }
            if (error == null) {
                listener.onDataChange(snapshot);
            } else {
                listener.onCancelled(error);
            }
        });
    }
}
