/*
 * Receives each refreshed Firebase Instance ID token and saves it in app preferences through
 * AppUtils under fcm_token, where getFcmToken can read it later.
 */
package com.jalrozo.megacash.service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.jalrozo.megacash.util.AppUtils;

public class AppFirebaseIDService extends FirebaseInstanceIdService {

    private void storeToken(String token) {
        AppUtils.saveFcmToken(getApplicationContext(), token);
        Log.d("FirebaseIDService", "Token from preference");
        // Reads the value back from preferences so the log shows what was actually stored.
        Log.d("FirebaseIDService", AppUtils.getFcmToken(getApplicationContext()));

    }

    @Override
    public void onTokenRefresh() {

        // Get the updated Instance ID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("FirebaseIDService", "Refreshed token: " + refreshedToken);

        // Store the token locally
        storeToken(refreshedToken);

    }

}
