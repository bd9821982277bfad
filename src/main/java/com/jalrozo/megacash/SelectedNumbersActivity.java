/*
 * Shows the numbers the player picked and leads on to a video ad, passing the same numbers along.
 * onCreate fills up to nine views from the "chooseNumberArray" extra and loads the saved session.
 * watchAd opens the video screen at once if ad data is already cached. Otherwise fetchAds requests
 * ads with the session token, caches a non-empty JSON array and then opens the video. isLoadingAds
 * stops a second fetch while one is pending. The pending call is cancelled in onDestroy.
 */
package com.jalrozo.megacash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.jalrozo.megacash.api.ApiClient;
import com.jalrozo.megacash.model.User;
import com.jalrozo.megacash.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectedNumbersActivity extends BaseActivity {

    private boolean isLoaded = false;
    private boolean isLoadingAds = false;
    Call<ResponseBody> request = null;
    /**
     * One slot for each view id below. With three picks, say [4, 17, 23], slots 0 to 2 become "4",
     * "17" and "23" and the rest stay null. This array goes to the video screen as it is.
     */
    String selectedNumbers[] = new String[9];
    /**
     * Loaded in onCreate. watchAd and fetchAds read its token without a null check, so a saved
     * user must exist.
     */
    User session;
    int numberViewIds[] = {
            R.id.savedNumber1,
            R.id.savedNumber2,
            R.id.savedNumber3,
            R.id.savedNumber4,
            R.id.savedNumber5,
            R.id.savedNumber6,
            R.id.savedNumber7,
            R.id.savedNumber8,
            R.id.savedNumber9
    };


    public void Back(View view) {
        onBackPressed();
    }

    /**
     * Called for every HTTP reply to the ads request. The progress indicator and isLoadingAds are
     * reset after either branch, including when the body cannot be read or parsed.
     */
    public void handleResponse(Response<ResponseBody> response) {

        Log.d("SelectedNumbersActivity", "Response Code " + response.code());
        if (response.isSuccessful()) {

            try {
                String responses = response.body().string();
                Log.d("SelectedNumbersActivity", "Response Body " + responses);

                JSONArray jsonarray = new JSONArray(responses);
                // An empty array caches nothing and opens no video, so the next watchAd fetches
                // again. A body that is not a JSON array throws JSONException and is only logged.
                if(jsonarray.length() > 0) {
                    // Stores the array as compact JSON text. Once cached, watchAd finds a
                    // non-empty string and skips the network.
                    AppUtils.saveAds(getApplicationContext(), String.valueOf(jsonarray));
                    openVideoAds();

                }else{
                    Log.d("SelectedNumbersActivity", "Get Ads array is empty");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }


        } else {
            Log.d("SelectedNumbersActivity", "Selected Number Error");
            try {
                if(response.code() == 500){
                    AppUtils.showToast(getApplicationContext(), getString(R.string.server_error));
                }
                Log.d("SelectedNumbersActivity", "Response Body " + response.errorBody().string());

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        hideProgress();
        isLoadingAds = false;
    }

    private void fetchAds() {
        if(!isLoadingAds) {
            showProgress();
            isLoadingAds  = true;
            // The session token is sent as a Bearer authorization value.
            String token = "Bearer " + session.getmToken();
            Log.d("SelectedNumbersActivity", token);
            this.request = ApiClient.getAdsApi().getAds(token);
            // The application context is captured so the failure toast does not hold a reference
            // to this activity.
            final Context context = getApplicationContext();

            this.request.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    handleResponse(response);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.d("SelectedNumbersActivity", "Failure");
                    if (call.isCanceled()) {
                        Log.e("SelectedNumbersActivity", "request was cancelled");
                    }else{
                        AppUtils.showToast(context, getString(R.string.check_connection));
                    }
                    isLoadingAds  = false;
                    hideProgress();
                }
            });
        }
    }

    public void openVideoAds() {
        Intent i = new Intent(SelectedNumbersActivity.this, VideoAdsPlayingActivity.class);
        i.putExtra("chooseNumbers", selectedNumbers);
        startActivity(i);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_numbers);
        Intent intent = getIntent();
        ArrayList<Integer> array = intent.getIntegerArrayListExtra("chooseNumberArray");
        // The extra must be present and hold at most nine numbers, since index i selects both a
        // slot and a view id.
        for (int i = 0; i < array.size(); i++) {
            selectedNumbers[i] = array.get(i).toString();
            TextView inputDigitField = findViewById(numberViewIds[i]);
            inputDigitField.setText(selectedNumbers[i]);
        }
        session = AppUtils.loadUser(this);
        makeStatusBarTransparent();

    }


    public void watchAd(View view) {
        Log.d("SelectedNumbersActivity", session.getmToken());
        String ads = AppUtils.getAds(this);
        // A stored text "null" counts as no cache, the same as null or empty, and leads to a
        // fetch.
        if(ads != null && !ads.isEmpty() && !ads.equals("null")){
            openVideoAds();
        }else{
            fetchAds();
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
