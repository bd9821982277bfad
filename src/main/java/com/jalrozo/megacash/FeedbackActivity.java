/*
 * Reads the video and ad ids from two JSON extras when created, then lets one like or dislike go
 * out at a time with the saved user's bearer token. A successful answer raises the rate-us ad
 * count and restarts the task at DashboardActivity with rate_us set. An error or a failure keeps
 * the user on this screen and re-enables the buttons. isRequesting and request are shared by the
 * buttons, the callbacks and onDestroy.
 */
package com.jalrozo.megacash;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.jalrozo.megacash.api.ApiClient;
import com.jalrozo.megacash.model.User;
import com.jalrozo.megacash.util.AppUtils;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks whether the user liked the ad that just finished. VideoAdsPlayingActivity passes the ad as
 * "currentVideo" (with video_id) and its impression response as "adsId" (with ads_id).
 */
public class FeedbackActivity extends BaseActivity {

    /**
     * Blocks a second like or dislike while one is pending; handleResponse and onFailure clear it.
     */
    private boolean isRequesting = false;
    /**
     * Held so onDestroy can cancel a pending call; it stays null until a button is pressed.
     */
    Call<ResponseBody> request = null;
    /**
     * Both stay 0 when an extra is missing or holds no such key.
     */
    int videoId = 0;
    int adsId = 0;
    /**
     * Loaded in onCreate; both buttons read its token.
     */
    User session;


    public void like(View view) {
        if (!isRequesting) {
            isRequesting = true;
            showProgress();
            sendFeedback(ApiClient.getAdsApi().saveLike(videoId, adsId, "Bearer " + session.getmToken()));
        }
    }

    public void dislike(View view) {
        if (!isRequesting) {
            isRequesting = true;
            showProgress();
            sendFeedback(ApiClient.getAdsApi().saveDislike(videoId, adsId, "Bearer " + session.getmToken()));
        }
    }

    /**
     * Shared by like and dislike. Retrofit runs the callbacks on the main thread, so they can
     * touch the views.
     */
    private void sendFeedback(Call<ResponseBody> call) {
        this.request = call;
        this.request.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleResponse(response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("FeedbackActivity", "Failure");
                hideProgress();
                isRequesting = false;
                // A cancelled call comes from onDestroy, so no toast is shown for a screen that is
                // closing.
                if (call.isCanceled()) {
                    Log.e("FeedbackActivity", "request was cancelled");
                } else {
                    AppUtils.showToast(FeedbackActivity.this, getString(R.string.check_connection));
                }
            }
        });
    }

    public void handleResponse(Response<ResponseBody> response) {
        Log.d("FeedbackActivity", "Response Code " + response.code());
        if (response.isSuccessful()) {
            Log.d("FeedbackActivity", "Feedback Success");
            try {
                Log.d("FeedbackActivity", "Response Body " + response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // One more ad watched; DashboardFragment offers the rate-us dialog on every fourth.
            int adCount = Integer.parseInt(AppUtils.getRateUsAdCount(this)) + 1;
            // The count is kept as text: a saved "3" becomes 4 and is stored as "4".
            AppUtils.saveRateUsAdCount(this, String.valueOf(adCount));

            Intent intent = new Intent(this, DashboardActivity.class);
            intent.putExtra("rate_us", true);
            // Clearing the task leaves the dashboard as the only activity, so Back does not return
            // to the ad or to this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            Log.d("FeedbackActivity", "Feedback Error");
            try {
                // Only a 500 gets a toast; any other error code is only logged.
                if (response.code() == 500) {
                    AppUtils.showToast(FeedbackActivity.this, getString(R.string.server_error));
                }
                Log.d("FeedbackActivity", "Response Body " + response.errorBody().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Runs after both branches so the buttons work again.
        hideProgress();
        isRequesting = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        session = AppUtils.loadUser(this);

        Intent intent = getIntent();
        try {
            JSONObject currentVideo = new JSONObject(intent.getStringExtra("currentVideo"));
            // getString also turns a JSON number into text, so "video_id": 12 and "video_id": "12"
            // both give 12.
            videoId = Integer.parseInt(currentVideo.getString("video_id"));
            Log.d("FeedbackActivity", "Video " + videoId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONObject ads = new JSONObject(intent.getStringExtra("adsId"));
            adsId = Integer.parseInt(ads.getString("ads_id"));
            Log.d("FeedbackActivity", "Ads " + adsId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.request != null) {
            this.request.cancel();
        }
    }
}
