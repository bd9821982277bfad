/*
 * Robolectric tests that drive the entry flow end to end: choosing nine numbers in
 * ChooseNumbersActivity, confirming them in SelectedNumbersActivity, fetching ads, playing them in
 * VideoAdsPlayingActivity and rating them in FeedbackActivity. Each test logs in a fresh user on
 * the one stub server that Host keeps for the whole run, so ad events and entries are filtered by
 * that user's email. Error answers come from a MockWebServer swapped in through Host.apiAt, and
 * Host.waitFor runs the main looper until network callbacks have landed. Playback uses
 * ShadowMediaPlayer with 10-second clips registered by play, and simulated time from idleFor
 * drives the countdown and the skip button.
 */
package com.jalrozo.megacash;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrozo.megacash.api.ApiClient;
import com.jalrozo.megacash.model.User;
import com.jalrozo.megacash.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    /**
     * The nine numbers the player tests submit; the stub server records them joined by commas,
     * which is what entries(email, 42) is compared against.
     */
    private static final String[] NUMBERS = {"3", "7", "12", "18", "25", "31", "36", "42", "49"};

    private Application app;
    /**
     * Made unique with nanoTime in setUp so this test's events and entries can be told apart on
     * the shared server.
     */
    private String email;
    private User user;
    /**
     * The MediaPlayer the activity created most recently, captured by the create listener set in
     * play; a skip makes a new one, so a changed reference shows the next clip started.
     */
    private MediaPlayer player;
    /**
     * Kept from play so a test can drive lifecycle steps such as pause and stop.
     */
    private ActivityController<VideoAdsPlayingActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Starts the shared stub server if needed, which also points the app's URL system
        // properties at it.
        Host.server();
        app = RuntimeEnvironment.getApplication();
        email = "entry" + System.nanoTime() + "@example.com";
        // addUser returns the new user's JSON; saving it makes the activities see a logged-in user
        // whose token ads() sends as a Bearer header.
        user = User.fromJson(new JSONObject(Host.server().addUser(email)));
        AppUtils.saveUser(user, app);
    }

    /**
     * Checks that the tap order is kept across a scroll: 5, then 46 after scrolling, then eight
     * more taps; that is ten taps, so the last one (6) is dropped and the list ends at 4.
     */
    @Test
    public void nineChosenNumbersGoToSelectedNumbers() {
        ChooseNumbersActivity activity = Robolectric.buildActivity(ChooseNumbersActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.numbers_grid);
        // With the grid at the top, number 5 is adapter position 4 and child 4.
        tap(grid, 5);
        assertTrue(chosen(grid, 5));
        assertFalse(chosen(grid, 4));
        // Position 45 is number 46; the loop below checks that every cell now on screen is
        // labelled with its position plus one.
        grid.setSelection(45);
        // Runs the main looper for a second so the scroll has been laid out before the first
        // visible position and the children are read.
        idleFor(1);
        assertTrue(grid.getFirstVisiblePosition() > 0);
        for (int i = 0; i < grid.getChildCount(); i++)
            assertEquals(String.valueOf(grid.getFirstVisiblePosition() + i + 1),
                    ((TextView) grid.getChildAt(i).findViewById(R.id.grid_text)).getText().toString());
        tap(grid, 46);
        assertTrue(chosen(grid, 46));
        // Scrolls back so numbers 1 to 9 are children again, because tap and chosen index children
        // by offset from the first visible position.
        grid.setSelection(0);
        idleFor(1);
        for (int n : new int[]{1, 9, 2, 8, 3, 7, 4, 6})
            tap(grid, n);
        activity.findViewById(R.id.continue_btn).performClick();
        Intent intent = started(activity, SelectedNumbersActivity.class);
        // The expected list is in tap order, not sorted.
        assertEquals(Arrays.asList(5, 46, 1, 9, 2, 8, 3, 7, 4), intent.getIntegerArrayListExtra("chooseNumberArray"));
    }

    /**
     * Eight numbers are refused with a toast; the ninth is taken and a tenth tap leaves its cell
     * unchosen.
     */
    @Test
    public void fewerThanNineRefusedAndTenthIgnored() {
        ChooseNumbersActivity activity = Robolectric.buildActivity(ChooseNumbersActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.numbers_grid);
        for (int n = 1; n <= 8; n++)
            tap(grid, n);
        activity.findViewById(R.id.continue_btn).performClick();
        assertEquals(activity.getString(R.string.choose_nine_numbers), ShadowToast.getTextOfLatestToast());
        // Nothing may have been started by the refused continue.
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(grid, 9);
        tap(grid, 10);
        assertTrue(chosen(grid, 9));
        assertFalse(chosen(grid, 10));
        activity.findViewById(R.id.continue_btn).performClick();
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9),
                started(activity, SelectedNumbersActivity.class).getIntegerArrayListExtra("chooseNumberArray"));
    }

    /**
     * The first ads request fails with a server error, the second gets an empty list; only after
     * the stub server is back does the third tap open the player with the chosen numbers.
     */
    @Test
    public void watchAdAfterAdsServerErrorThenFetchesAdsAndOpensPlayer() throws Exception {
        ArrayList<Integer> numbers = new ArrayList<>();
        for (String n : NUMBERS)
            numbers.add(Integer.valueOf(n));
        Intent intent = new Intent(app, SelectedNumbersActivity.class).putIntegerArrayListExtra("chooseNumberArray", numbers);
        SelectedNumbersActivity activity = Robolectric.buildActivity(SelectedNumbersActivity.class, intent).setup().get();
        int[] slots = {R.id.savedNumber1, R.id.savedNumber2, R.id.savedNumber3, R.id.savedNumber4,
                R.id.savedNumber5, R.id.savedNumber6, R.id.savedNumber7, R.id.savedNumber8, R.id.savedNumber9};
        for (int i = 0; i < slots.length; i++)
            assertEquals(NUMBERS[i], ((TextView) activity.findViewById(slots[i])).getText().toString());
        // Answers are used in queue order: 500 for the first request, an empty JSON array for the
        // second.
        MockWebServer mock = new MockWebServer();
        mock.enqueue(new MockResponse().setResponseCode(500));
        mock.enqueue(new MockResponse().setBody("[]"));
        Host.apiAt(mock.url("/").toString());
        try {
            Host.click(activity, R.string.watch_ad_button);
            String serverError = activity.getString(R.string.server_error);
            assertTrue(Host.waitFor(() -> serverError.equals(ShadowToast.getTextOfLatestToast())));
            // The progress dialog must be closed again after the error.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            Host.click(activity, R.string.watch_ad_button);
            // A request count of 2 proves the second tap fetched the ads again after the failure.
            assertTrue(Host.waitFor(() -> mock.getRequestCount() == 2 && !ShadowDialog.getLatestDialog().isShowing()));
        } finally {
            // Puts ApiClient back on the stub server even if an assertion failed, so later tests
            // are not left on the mock.
            Host.apiAt(null);
            mock.shutdown();
        }
        Host.click(activity, R.string.watch_ad_button);
        assertTrue(Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertArrayEquals(NUMBERS, started(activity, VideoAdsPlayingActivity.class).getStringArrayExtra("chooseNumbers"));
        // The ads the activity stored must equal the stub server's list, compared as normalised
        // JSON strings.
        assertEquals(ads().toString(), new JSONArray(AppUtils.getAds(app)).toString());
    }

    /**
     * Plays the first ad to its end: buffering progress, countdown, one impression, then the
     * feedback screen and a saved entry; afterwards a new surface resumes playback and the site
     * button opens a web link.
     */
    @Test
    public void adPlaysSavesImpressionAndNumbersThenFeedback() throws Exception {
        VideoAdsPlayingActivity activity = play(ads());
        View loader = activity.findViewById(R.id.loaderContainer);
        // Runs the work the activity posted while starting before buffering is reported.
        shadowOf(Looper.getMainLooper()).idle();
        // At 40% the loader stays up showing the percentage; at 100% it goes away and playback
        // starts.
        activity.onVideoSizeChanged(player, 640, 360);
        activity.onBufferingUpdate(player, 40);
        assertEquals("40%", text(activity, R.id.loadingCount));
        assertEquals(View.VISIBLE, loader.getVisibility());
        activity.onBufferingUpdate(player, 100);
        assertEquals(View.GONE, loader.getVisibility());
        assertTrue(player.isPlaying());
        // Three simulated seconds into the 10-second clip: 10 − 3 = 7 seconds left, which both the
        // label and the progress of 70 reflect.
        idleFor(3);
        assertEquals("7", text(activity, R.id.CountDownLeft));
        assertEquals(70, ((ProgressBar) activity.findViewById(R.id.CountDownProgressBar)).getProgress());
        // Exactly one impression for this user, for video 1.
        assertTrue(Host.waitFor(() -> events("impression").size() == 1));
        StubServer.AdEvent impression = events("impression").get(0);
        assertEquals(1, impression.videoId);
        // The feedback intent below must carry the ads_id from the impression answer, so the test
        // waits until it is in adsObject.
        waitForImpressionAnswer(activity);

        // Seven more seconds reach the clip's 10-second end, which opens FeedbackActivity.
        idleFor(7);
        assertTrue(Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent feedback = started(activity, FeedbackActivity.class);
        assertEquals(1, new JSONObject(feedback.getStringExtra("currentVideo")).getInt("video_id"));
        assertEquals(impression.adsId, new JSONObject(feedback.getStringExtra("adsId")).getInt("ads_id"));
        // The entry is stored for lottery 42 as the nine numbers joined by commas.
        assertEquals(Collections.singletonList(String.join(",", NUMBERS)), Host.server().entries(email, 42));
        // Creating the surface again after the feedback screen was started must still give a
        // playing player once buffered.
        activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.surfaceView)).getHolder());
        buffered(activity);
        assertTrue(player.isPlaying());

        // The site button must start an ACTION_VIEW intent with an https address.
        Host.click(activity, R.string.visit_site_button);
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https", site.getData().getScheme());
    }

    /**
     * With a single ad stored, skip is hidden at 3 s and shown from 4 s; skipping loads the list
     * again and replays video 1; on the replay skip is still shown at 7 s and gone at 8 s, and two
     * completions save only one entry.
     */
    @Test
    public void skipOnlyFrom4thTo7thSecondThenEndOfListLoadsMoreAndCompletionSavesOnce() throws Exception {
        JSONArray ads = ads();
        // Only the first ad is stored, so a skip reaches the end of the list.
        VideoAdsPlayingActivity activity = play(new JSONArray().put(ads.getJSONObject(0)));
        View skip = activity.findViewById(R.id.skip_ad_btn);
        buffered(activity);
        waitForImpressionAnswer(activity);
        idleFor(3);
        assertEquals(View.GONE, skip.getVisibility());
        idleFor(1);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // Keeps the old player to tell when the skip has created a new one.
        MediaPlayer before = player;
        skip.performClick();
        DataSource first = DataSource.toDataSource(ads.getJSONObject(0).getString("video"));
        // The new player must be on the first ad's video, which comes from the list loaded again
        // after the end.
        assertTrue(Host.waitFor(() -> player != before && first.equals(shadowOf(player).getDataSource())));
        // The skip event names video 1 and the same ads_id as its impression, and is sent only
        // once.
        StubServer.AdEvent skipped = events("skip").get(0);
        assertEquals(1, skipped.videoId);
        assertEquals(events("impression").get(0).adsId, skipped.adsId);
        assertEquals(1, events("skip").size());

        // The replay has to be buffered again before its countdown runs.
        buffered(activity);
        idleFor(7);
        assertEquals(View.VISIBLE, skip.getVisibility());
        idleFor(1);
        assertEquals(View.GONE, skip.getVisibility());
        // Completion is reported twice on purpose; the entry count checked below must still be 1.
        activity.onCompletion(player);
        activity.onCompletion(player);
        assertTrue(Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        started(activity, FeedbackActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Host.server().entries(email, 42).size());
    }

    /**
     * The first impression answer is a server error; a toast is shown, and after a skip the second
     * ad's impression is still sent.
     */
    @Test
    public void impressionErrorLeavesTheNextAdsImpressionToBeSaved() throws Exception {
        JSONArray ads = ads();
        VideoAdsPlayingActivity activity = play(ads);
        AtomicInteger impressions = new AtomicInteger();
        MockWebServer mock = new MockWebServer();
        // Impression requests get 500 the first time and an ads_id of 5 after that; every other
        // path gets an empty JSON object.
        mock.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!request.getPath().contains("impression"))
                    return new MockResponse().setBody("{}");
                return impressions.incrementAndGet() == 1 ? new MockResponse().setResponseCode(500)
                        : new MockResponse().setBody("{\"ads_id\":5}");
            }
        });
        Host.apiAt(mock.url("/").toString());
        try {
            // Buffering starts playback and with it the first impression, answered with 500.
            buffered(activity);
            String serverError = activity.getString(R.string.server_error);
            assertTrue(Host.waitFor(() -> serverError.equals(ShadowToast.getTextOfLatestToast())));
            // Four seconds make the skip button available.
            idleFor(4);
            activity.findViewById(R.id.skip_ad_btn).performClick();
            DataSource second = DataSource.toDataSource(ads.getJSONObject(1).getString("video"));
            assertTrue(Host.waitFor(() -> second.equals(shadowOf(player).getDataSource())));
            buffered(activity);
            // A second impression request shows the failure did not stop the next ad from saving
            // its own.
            assertTrue(Host.waitFor(() -> impressions.get() == 2));
        } finally {
            Host.apiAt(null);
            mock.shutdown();
        }
    }

    /**
     * Without stored ads the player finishes once its surface exists; with ads, pausing and
     * stopping right after a skip must still let the skip answer move the player to the second ad.
     */
    @Test
    public void playerClosesWithoutStoredAdsAndTakesASkipAnswerAfterItStopped() throws Exception {
        // No ads have been saved in this test at this point.
        VideoAdsPlayingActivity empty = Robolectric.buildActivity(VideoAdsPlayingActivity.class).setup().get();
        empty.surfaceCreated(((SurfaceView) empty.findViewById(R.id.surfaceView)).getHolder());
        assertTrue(empty.isFinishing());

        JSONArray ads = ads();
        VideoAdsPlayingActivity activity = play(ads);
        buffered(activity);
        waitForImpressionAnswer(activity);
        idleFor(4);
        activity.findViewById(R.id.skip_ad_btn).performClick();
        // Stops the activity before the skip answer arrives, so the answer is handled after it
        // stopped.
        controller.pause().stop();
        DataSource second = DataSource.toDataSource(ads.getJSONObject(1).getString("video"));
        assertTrue(Host.waitFor(() -> second.equals(shadowOf(player).getDataSource())));
    }

    /**
     * Rates video 2 with like and then dislike; each sends one event with the impression's ads_id,
     * opens the dashboard with rate_us set and raises the rate-us ad count from 3 to 4 and then 5.
     */
    @Test
    public void likeAndDislikeReachAdsServerAndReturnToDashboard() throws Exception {
        JSONObject video = ads().getJSONObject(1);
        AppUtils.saveRateUsAdCount(app, "3");
        int[] buttons = {R.id.like_btn, R.id.dislike_btn};
        String[] kinds = {"like", "dislike"};
        for (int i = 0; i < 2; i++) {
            // Gets an ads_id by saving an impression directly; the body is the JSON the feedback
            // screen receives as adsId.
            String adsId = ApiClient.getAdsApi().saveImpression(2, "Bearer " + user.getmToken()).execute().body().string();
            Intent intent = new Intent(app, FeedbackActivity.class)
                    .putExtra("currentVideo", video.toString()).putExtra("adsId", adsId);
            FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
            activity.findViewById(buttons[i]).performClick();
            assertTrue(Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
            // The dashboard must be asked to consider the rate-us popup.
            assertTrue(started(activity, DashboardActivity.class).getBooleanExtra("rate_us", false));
            List<StubServer.AdEvent> sent = events(kinds[i]);
            assertEquals(1, sent.size());
            assertEquals(2, sent.get(0).videoId);
            assertEquals(new JSONObject(adsId).getInt("ads_id"), sent.get(0).adsId);
            // The count is stored as a string: "4" after the first rating, "5" after the second.
            assertEquals(String.valueOf(4 + i), AppUtils.getRateUsAdCount(app));
        }
    }

    /**
     * Fetches the ad list from whatever ApiClient points at, normally the stub server, with this
     * user's token; each call is a new request.
     */
    private JSONArray ads() throws Exception {
        return new JSONArray(ApiClient.getAdsApi().getAds("Bearer " + user.getmToken()).execute().body().string());
    }

    /**
     * Opens the player with the given ads stored and the chosen numbers in the intent, and returns
     * it with its surface created.
     */
    private VideoAdsPlayingActivity play(JSONArray ads) throws Exception {
        // Every video in the full list is registered as 10-second media, so clips loaded later,
        // such as after a skip past the stored list, can be prepared too.
        JSONArray all = ads();
        for (int i = 0; i < all.length(); i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(all.getJSONObject(i).getString("video")),
                    new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Records each MediaPlayer the app creates into the player field.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        AppUtils.saveAds(app, ads.toString());
        Intent intent = new Intent(app, VideoAdsPlayingActivity.class).putExtra("chooseNumbers", NUMBERS);
        controller = Robolectric.buildActivity(VideoAdsPlayingActivity.class, intent).setup();
        VideoAdsPlayingActivity activity = controller.get();
        // Calls surfaceCreated by hand to start loading the way the surface callback would.
        activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.surfaceView)).getHolder());
        return activity;
    }

    /**
     * Reports a 640×360 video size and full buffering for the current player, after running
     * pending main-looper work.
     */
    private void buffered(VideoAdsPlayingActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.onVideoSizeChanged(player, 640, 360);
        activity.onBufferingUpdate(player, 100);
    }

    /**
     * Reads the activity's private adsObject by reflection until the impression answer has put an
     * ads_id into it.
     */
    private static void waitForImpressionAnswer(VideoAdsPlayingActivity activity) throws Exception {
        assertTrue(Host.waitFor(() -> ReflectionHelpers.<JSONObject>getField(activity, "adsObject").has("ads_id")));
    }

    /**
     * Filters the shared server's ad events by kind and by this test's email, since other tests'
     * events are kept on the same server.
     */
    private List<StubServer.AdEvent> events(String kind) {
        return Host.server().adEvents().stream().filter(e -> e.kind.equals(kind) && e.email.equals(email))
                .collect(Collectors.toList());
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Number n is adapter position n − 1 and child n − 1 − first visible; for example with the
     * first visible at 40, number 46 is position 45, child 5. The number must be on screen.
     */
    private static void tap(GridView grid, int number) {
        // Idles the main looper so work posted by the click has run before the next assertion.
        grid.performItemClick(grid.getChildAt(number - 1 - grid.getFirstVisiblePosition()), number - 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A number counts as chosen when its cell's image was made from number_btn_active.
     */
    private static boolean chosen(GridView grid, int number) {
        View cell = grid.getChildAt(number - 1 - grid.getFirstVisiblePosition());
        ImageView image = cell.findViewById(R.id.grid_image);
        return shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.number_btn_active;
    }

    /**
     * Takes the next started intent off the queue and checks its target class, so each call sees
     * the following start.
     */
    private static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

}
