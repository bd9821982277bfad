/*
 * VideoAdsPlayingActivity plays a batch of video ads, stored as JSON, one after another and
 * reports each step to the server. onCreate loads the stored ads and the chosen numbers;
 * surfaceCreated picks the clip at adIndex and calls prepareVideo. The player callbacks set
 * readiness flags, and startCountdown starts playback, a countdown and the impression request once
 * all of those flags are met. A skip request advances to the next ad on success, and passing the
 * end of the batch fetches a new one. Completion sends the chosen numbers, and a successful reply
 * opens FeedbackActivity.
 */
package com.jalrozo.megacash;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.jalrozo.megacash.api.ApiClient;
import com.jalrozo.megacash.model.User;
import com.jalrozo.megacash.util.AppUtils;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the listener for its MediaPlayer and for the SurfaceHolder, so
 * every playback and surface event lands in the methods below.
 */
public class VideoAdsPlayingActivity extends BaseActivity implements MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
    MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback,
    MediaPlayer.OnErrorListener{

  private static final String TAG = "VideoAdPlay";

  private MediaPlayer mediaPlayer = null;

  /**
   * The width, height, size flag, prepared flag and buffer percentage are the gates that
   * startCountdown checks. They are filled in by onVideoSizeChanged, onPrepared and
   * onBufferingUpdate.
   */
  private int videoWidth = 0;
  private int videoHeight = 0;
  private boolean videoSizeReady = false;
  private boolean prepared = false;
  private int bufferPercent = 0;
  /**
   * While this is null, startCountdown builds a new timer for the current clip. resetState sets it
   * back to null for each clip.
   */
  CountDownTimer countDownTimer = null;

  /**
   * This holds the current batch of ads. Each entry is read for its "video" path and its
   * "video_id".
   */
  private JSONArray adsArray = null;
  private JSONObject adsObject = new JSONObject();
  /**
   * adIndex is the position in adsArray that is playing. It moves in playNextAd and is set to 0
   * for a new batch or on destroy.
   */
  private int adIndex = 0;

  private SurfaceView surfaceView;
  private SurfaceHolder surfaceHolder;
  private RelativeLayout loaderContainer;
  private Button skipButton;
  private String videoPath;

  /**
   * onCreate replaces this array with the intent extra, which is null when the extra is absent.
   */
  String[] chooseNumbers = new String[9];
  User session;

  /**
   * playbackEnded is set by onCompletion. It stops startCountdown from starting the clip again and
   * lets surfaceDestroyed leave the screen open.
   */
  private boolean playbackEnded = false;
  /**
   * Each flag keeps at most one request of its kind in flight. It is set before the call is
   * enqueued and cleared in the response or failure handler.
   */
  private boolean impressionRequested = false;
  private boolean numbersRequested = false;
  private boolean loadMoreRequested = false;
  private boolean skipImpressionRequested = false;
  /**
   * saveCall is shared by saveImpression and saveNumbers, and onCompletion logs its isExecuted
   * state.
   */
  Call<ResponseBody> saveCall = null;
  Call<ResponseBody> loadMoreCall = null;
  Call<ResponseBody> skipCall = null;

  /**
   * Rebuilds the player for the clip in videoPath. The only case reached from this class is 5,
   * which keeps the path already set by surfaceCreated or playNextAd. Any exception during setup
   * is logged and closes the screen, as onError does, so the loader is not left on screen.
   */
  private void prepareVideo(Integer state) {
    // Resetting first means nothing from the previous clip can satisfy startCountdown's gates for
    // this one.
    resetState();

    try {
      switch(state) {
        case 4:
          videoPath = "";
          if("".equals(videoPath)){
            Log.d(TAG, "Video path is empty");
          }
          break;
        case 5:
          if("".equals(videoPath)){
            Log.d(TAG, "Video path is empty");
          }
          break;
      }

      // A new player is created on every call. playNextAd and onStop release the previous one
      // before this point is reached again.
      mediaPlayer = new MediaPlayer();

      mediaPlayer.setDataSource(videoPath);
      mediaPlayer.setDisplay(surfaceHolder);
      mediaPlayer.setLooping(false);
      mediaPlayer.prepareAsync();
      mediaPlayer.setOnBufferingUpdateListener(this);
      mediaPlayer.setOnCompletionListener(this);
      mediaPlayer.setOnPreparedListener(this);
      mediaPlayer.setOnVideoSizeChangedListener(this);
      mediaPlayer.setOnErrorListener(this);

    } catch (Exception e) {
      Log.e(TAG, "error: " + e.getMessage(), e);
      finish();
    }
  }

  /**
   * The field is nulled after release, so a second call does nothing and the null checks in
   * startPlayback and onStart skip the released player.
   */
  private void releasePlayer() {
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  /**
   * Clears the readiness gates that startCountdown checks, so the next clip waits for its own
   * prepare, size and buffering callbacks. The running timer is cancelled, and nulling
   * countDownTimer makes startCountdown build a new timer sized to the next clip.
   */
  private void resetState() {
    videoWidth = 0;
    videoHeight = 0;
    bufferPercent = 0;
    prepared = false;
    videoSizeReady = false;
    if (countDownTimer != null) countDownTimer.cancel();
    countDownTimer = null;
  }

  private void startPlayback() {
    Log.v(TAG, "startVideoPlayback");
    // The size recorded by onVideoSizeChanged fixes the surface buffer to the clip's dimensions.
    surfaceHolder.setFixedSize(videoWidth, videoHeight);
    if(mediaPlayer != null)
      mediaPlayer.start();
  }

  public void updateProgress(int percent){
    // The value 100 is not drawn, so the label keeps the last lower percentage; startCountdown
    // hides the loader when it starts playback.
    if (percent != 100) {
      ((TextView)findViewById(R.id.loadingCount)).setText(String.valueOf(percent) + "%");
      ((ProgressBar)findViewById(R.id.circularProgressbar)).setProgress(percent);
    }
  }

  @SuppressWarnings("deprecation")
  public void onSkipResponse(Response<ResponseBody> response) {
    Log.d(TAG, "Response Code "+ response.code());
    skipImpressionRequested = false;

    if (response.isSuccessful()) {
      playNextAd();
    } else {
      Log.d(TAG, "Skip Ad Error");

      try {
        if(response.code() == 500){
          AppUtils.showToast(getApplicationContext(), getString(R.string.server_error));
        }
        Log.d(TAG, "Response Body "+ response.errorBody().string());
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @SuppressWarnings("deprecation")
  public void onSaveImpressionResponse(Response<ResponseBody> response) {
    Log.d(TAG, "Response Code "+ response.code());
    impressionRequested = false;
    if (response.isSuccessful()) {

      try {
        String responseStr = response.body().string();
        //データ取得
        Log.d(TAG, "Response Body "+ responseStr);
        // This response body is later read for "ads_id" in skipAd and passed to FeedbackActivity.
        adsObject = new JSONObject(responseStr);
      } catch (IOException e) {
        e.printStackTrace();
      } catch (JSONException e) {
        e.printStackTrace();
      }

    } else {
      Log.d(TAG, "Save Impression Error");
      try {
        if(response.code() == 500){
          AppUtils.showToast(getApplicationContext(), getString(R.string.server_error));
        }
        Log.d(TAG, "Response Body "+ response.errorBody().string());
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @SuppressWarnings("deprecation")
  public void onSaveNumbersResponse(Response<ResponseBody> response) {
    Log.d(TAG, "Response Code "+ response.code());
    if (response.isSuccessful()) {
      Log.d(TAG, "Save Numbers Success");
      try {
        String responseStr = response.body().string();
        Log.d(TAG, "Response Body "+ responseStr);

        Intent intent = new Intent(this, FeedbackActivity.class);
        try {
          // For an org.json object, String.valueOf gives its JSON text. A JSONException here is
          // only printed, and the intent is still started without the extra.
          intent.putExtra("currentVideo", String.valueOf(adsArray.get(adIndex)));
          intent.putExtra("adsId", String.valueOf(adsObject));
        } catch (JSONException e) {
          e.printStackTrace();
        }
        startActivity(intent);
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else {
      Log.d(TAG, "Save Numbers Error");
      try {
        Log.d(TAG, "Response Body "+ response.errorBody().string());
        hideLoader();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    hideLoader();
    hideProgress();
    numbersRequested = false;

  }

  @SuppressWarnings("deprecation")
  public void onLoadMoreResponse(Response<ResponseBody> response) {
    Log.d(TAG, "Response Code "+ response.code());
    if (response.isSuccessful()) {
      try {
        Log.d(TAG, "Ad More ads with load more");
        String responseStr = response.body().string();
        // A fresh batch replaces the exhausted one, and its first clip plays.
        adsArray = new JSONArray(responseStr);
        adIndex = 0;
        loadMoreRequested = false;
        // An empty batch makes get(0) throw a JSONException, which is printed, and no clip is
        // prepared.
        videoPath = ((JSONObject) adsArray.get(adIndex)).getString("video");
        prepareVideo(5);
      } catch (IOException e) {
        e.printStackTrace();
      } catch (JSONException e) {
        e.printStackTrace();
      }

    } else {
      Log.d(TAG, "Load More Ads Error");
      try {
        if(response.code() == 500){
          AppUtils.showToast(getApplicationContext(), getString(R.string.server_error));
        }
        Log.d(TAG, "Response Body "+ response.errorBody().string());
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public void startCountdown(){
    // All gates must hold: the player is not playing, the clip has not ended, it is prepared, its
    // size is known and buffering has reached 100 percent.
    if (!mediaPlayer.isPlaying() && !playbackEnded && prepared && videoSizeReady && bufferPercent == 100) {
      hideLoader();
      startPlayback();
      final TextView countDownLeft = findViewById(R.id.CountDownLeft);
      final ProgressBar countDownProgressBar = findViewById(R.id.CountDownProgressBar);
      // Whole seconds of the clip. For example, a 15 000 ms clip gives 15001 / 1000 = 15.
      final long totalSeconds = (mediaPlayer.getDuration() + 1) / 1000;

      // The timer is built only once per clip, because resetState nulls it before each new clip.
      if(countDownTimer  == null){
        // The timer runs for the clip's duration in milliseconds and ticks once a second.
        countDownTimer = new CountDownTimer(mediaPlayer.getDuration(), 1000) {

          public void onTick(long millisUntilFinished) {
            //Here you can update UI
            long value = millisUntilFinished / 1000;
            float percentage = value;
            percentage = percentage / totalSeconds;
            percentage = percentage * 100;
            long finalpercentage = (long) percentage;
            countDownLeft.setText(String.valueOf(value));
            countDownProgressBar.setProgress((int) finalpercentage);

            // the skip button is only offered between the 4th and 7th elapsed second
            long elapsedSeconds = totalSeconds - value;
            if(elapsedSeconds > 3 && elapsedSeconds < 8){
              skipButton.setVisibility(View.VISIBLE);
            }else{
              skipButton.setVisibility(View.GONE);
            }

          }

          // This only resets the display. onCompletion handles the end of the clip itself.
          public void onFinish() {
            countDownLeft.setText(String.valueOf(0));
            countDownProgressBar.setProgress(0);
          }
        };

        countDownTimer.start();
      }

      // This runs on every pass through the gates. impressionRequested keeps a single impression
      // request in flight.
      saveImpression();
    }
  }

  public void showLoader(){
    loaderContainer.setVisibility(View.VISIBLE);
  }

  public void hideLoader(){
    loaderContainer.setVisibility(View.GONE);
  }

  public void skipAd(){
    // The loader is shown at 0 percent, and the request carries the current ad's video_id and the
    // ads_id from adsObject. A missing key leaves that id at 0.
    Log.d(TAG, "Skip Ad");
    updateProgress(0);
    showLoader();

    if(!skipImpressionRequested){
      skipImpressionRequested = true;
      Log.d(TAG, "Save Impression");
      int videoID = 0;
      int adsID = 0;
      try {
        videoID = Integer.parseInt(((JSONObject) adsArray.get(adIndex)).getString("video_id"));
        adsID = Integer.parseInt(adsObject.getString("ads_id"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // Every request in this class sends the session token in this same Bearer form.
      String token = "Bearer " + session.getmToken();
      skipCall = ApiClient.getAdsApi().skipAd(videoID, adsID, token);
      skipCall.enqueue(new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
          onSkipResponse(response);
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
          // A network failure still moves on to the next ad, unlike an unsuccessful response.
          Log.d(TAG, "Failure");
          skipImpressionRequested = false;
          playNextAd();
          if (call.isCanceled()) {
            Log.e(TAG, "request was cancelled");
          } else {
            AppUtils.showToast(getApplicationContext(), getString(R.string.check_connection));
          }
        }
      });
    }
  }

  public void playNextAd(){
    // The timer and player of the current clip are stopped before the index moves. With a batch of
    // 3 ads, index 2 becomes 3, which equals the length, so loadMoreAds runs instead of preparing
    // a clip.
    if (countDownTimer != null) countDownTimer.cancel();
    releasePlayer();
    try {
      Log.d(TAG, "Old Index" + adIndex);
      adIndex = adIndex + 1;
      Log.d(TAG, "CurrentIndex:- "+adIndex);
      Log.d(TAG, "Total:  "+adsArray.length());
      if(adIndex == adsArray.length()){
        loadMoreAds();
      }else{
        videoPath = ((JSONObject) adsArray.get(adIndex)).getString("video");
        prepareVideo(5);
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onBackPressed() {

  }

  @Override
  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    Log.d(TAG, "onBufferingUpdate percent:" + percent);
    Log.d(TAG, String.valueOf(mediaPlayer.isPlaying()));
    updateProgress(percent);
    // The percentage is stored before the check, and startCountdown re-checks every gate itself.
    bufferPercent = percent;
    if (!mediaPlayer.isPlaying() && prepared && percent == 100){
      startCountdown();
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    Log.d(TAG, "onCompletion called");
    Log.d(TAG, String.valueOf(adsObject));
    Log.d(TAG, "Save Inpression: "+saveCall.isExecuted());
    mediaPlayer.pause();
    // playbackEnded is set before saveNumbers so that startCountdown cannot start this clip again.
    playbackEnded = true;
    saveNumbers();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The window feature must be requested before setContentView, because Android rejects the
    // request once content is set.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.video_ads_playing);

    surfaceView = findViewById(R.id.surfaceView);
    loaderContainer = findViewById(R.id.loaderContainer);
    // The loader stays visible until startCountdown starts playback.
    showLoader();

    surfaceHolder = surfaceView.getHolder();
    // Registering the callback makes surfaceCreated start the first clip once the surface exists.
    surfaceHolder.addCallback(this);

    session = AppUtils.loadUser(this);

    final String storedAds = AppUtils.getAds(getApplicationContext());
    // With nothing stored, adsArray stays null, and surfaceCreated then closes the screen.
    if (storedAds != null) {
      try {
        adsArray = new JSONArray(storedAds);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    Intent intent = getIntent();
    chooseNumbers = intent.getStringArrayExtra("chooseNumbers");

    skipButton = findViewById(R.id.skip_ad_btn);

    skipButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        skipAd();
      }
    });

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // The player is released, the gates are cleared and adIndex returns to 0.
    releasePlayer();
    resetState();
    adIndex = 0;
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    Log.d(TAG, String.format("Error(%s%s)", what, extra));
    switch (extra) {
      case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
        Log.d(TAG, "Video file format is not supported");
        break;
      default:
        break;
    }
    finish();
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    Log.d(TAG, "onPrepared called");
    // If buffering reached 100 before preparation finished, bufferPercent is set back to 0.
    // startCountdown then waits for a 100 reported after preparation.
    if(bufferPercent == 100){
      mediaPlayer.start();
      mediaPlayer.pause();
      bufferPercent = 0;
    }
    prepared = true;
    mediaPlayer.start();
    mediaPlayer.pause();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // After onStop the player is null and nothing happens; surfaceCreated prepares the clip again
    // instead.
    if(mediaPlayer != null) mediaPlayer.start();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Releasing the player here means a return to the screen goes through surfaceCreated, which
    // prepares the clip at the same adIndex from the start.
    releasePlayer();
    resetState();
  }

  @Override
  public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    Log.v(TAG, "onVideoSizeChanged called");

    // A zero dimension is ignored, which leaves videoSizeReady false, so playback waits for a
    // valid size.
    if (width == 0 || height == 0) {
      Log.e(TAG, "invalid video width(" + width + ") or height(" + height
          + ")");
      return;
    }
    videoSizeReady = true;
    videoWidth = width;
    videoHeight = height;
  }

  @SuppressWarnings("deprecation")
  public void saveImpression(){

    if(!impressionRequested){
      impressionRequested = true;
      Log.d(TAG, "Save Impression");
      int videoID = 0;
      try {
        // If the JSON key is missing, videoID stays 0 and the request is still sent.
        videoID = Integer.parseInt(((JSONObject) adsArray.get(adIndex)).getString("video_id"));
        Log.d(TAG, String.valueOf(videoID));
      } catch (JSONException e) {
        e.printStackTrace();
      }
      String token = "Bearer " + session.getmToken();
      saveCall = ApiClient.getAdsApi().saveImpression(videoID, token);
      saveCall.enqueue(new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
          onSaveImpressionResponse(response);
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
          Log.d(TAG, "Failure");
          impressionRequested = false;
          if (call.isCanceled()) {
            Log.e(TAG, "request was cancelled");
          } else {
            AppUtils.showToast(getApplicationContext(), getString(R.string.check_connection));
          }
        }
      });
    }
  }

  @SuppressWarnings("deprecation")
  protected void saveNumbers() {
    if(!numbersRequested){
      numbersRequested = true;
      showProgress();
      // The chosen numbers are joined by AppUtils.joinStrings. The progress dialog stays up until
      // onSaveNumbersResponse or onFailure hides it.
      String strNumbers = AppUtils.joinStrings(chooseNumbers);
      Log.d(TAG, strNumbers);
      String token = "Bearer " + session.getmToken();
      saveCall = ApiClient.getUserApi().saveUserInput(strNumbers, token);
      saveCall.enqueue(new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
          onSaveNumbersResponse(response);
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
          Log.d(TAG, "Failure");
          hideProgress();
          numbersRequested = false;
          if (call.isCanceled()) {
            Log.e(TAG, "request was cancelled");
          } else {
            AppUtils.showToast(getApplicationContext(), getString(R.string.check_connection));
          }
        }
      });
    }

  }

  public void loadMoreAds(){

    // The flag is cleared on failure and by a successful onLoadMoreResponse.
    if(!loadMoreRequested){
      loadMoreRequested = true;
      String token = "Bearer " + session.getmToken();
      loadMoreCall = ApiClient.getAdsApi().getAds(token);
      loadMoreCall.enqueue(new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
          onLoadMoreResponse(response);
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
          Log.d(TAG, "Failure");
          loadMoreRequested = false;
          if (call.isCanceled()) {
            Log.e(TAG, "request was cancelled");
          } else {
            AppUtils.showToast(getApplicationContext(), getString(R.string.check_connection));
          }
        }
      });
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
    Log.d(TAG, "surfaceChanged called");
  }

  @Override
  public void surfaceCreated(SurfaceHolder surfaceholder) {
    Log.d(TAG, "surfaceCreated called");
    // Nothing stored to play: the screen closes, as onError does.
    if (adsArray == null) {
      finish();
      return;
    }

    try {
      // adIndex survives surface recreation, so the same ad is replayed. If the lookup throws,
      // videoPath keeps its previous value.
      videoPath = ((JSONObject) adsArray.get(adIndex)).getString("video");
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // The clip is played anew, also when the user comes back after it ended.
    playbackEnded = false;
    prepareVideo(5);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceholder) {
    Log.d(TAG, "surfaceDestroyed called");
    // When the surface goes away before the clip ends, the screen closes through the superclass
    // back handling.
    if(!playbackEnded)
    super.onBackPressed();
  }

  /**
   * The method takes a View so it can serve as a click handler, and it opens a fixed sponsor page
   * through ACTION_VIEW.
   */
  public void visitSite(View view){
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sponsor.example/"));
    startActivity(intent);
  }
}
