/*
 * Robolectric tests of SplashActivity and the dashboard: the notification channel and routing at
 * launch, the jackpot and countdown from the lottery fetched from the stub server and kept for the
 * next start, the greeting and company address chosen by country code, the country taken from a
 * location fix, and the winner and rate-us popups. Users are created on the shared stub server
 * through logIn; a MockWebServer holds back one answer where timing matters. Started activities
 * are read in order from the application's queue, so each nextStarted or getNextStartedActivity
 * call consumes one.
 */
package com.jalrozo.megacash;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrozo.megacash.dashboard.DashboardFragment;
import com.jalrozo.megacash.model.User;
import com.jalrozo.megacash.util.AppUtils;

import okhttp3.ResponseBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndDashboardTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.server();
    }

    /**
     * Launch must create the default notification channel, start the dashboard and finish the
     * splash; a winner launch opens the given link before the dashboard.
     */
    @Test
    public void launchMakesTheChannelAndOpensTheDashboardAndTheWinnersPage() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(app.getString(R.string.default_notification_channel_id)));
        assertEquals(DashboardActivity.class.getName(), nextStarted());
        assertTrue(splash.isFinishing());

        // http and https links are kept as given, the scheme matched in any case; an ftp link is
        // replaced by the winners page.
        assertEquals("https://lottery.example/won/41", winnerLaunch("https://lottery.example/won/41"));
        assertEquals("HTTP://lottery.example/won", winnerLaunch("HTTP://lottery.example/won"));
        assertEquals("https://lottery.example/winners/", winnerLaunch("ftp://lottery.example/won"));
    }

    /**
     * The jackpot is shown formatted as dollars and the hours left follow the lottery's end date;
     * a second dashboard with the database address made unreachable still shows the jackpot from
     * the stored lottery.
     */
    @Test
    public void dashboardShowsTheJackpotAndCountdownAndKeepsTheLotteryForTheNextStart() throws Exception {
        DashboardActivity first = dashboard(new Intent());
        assertTrue(Host.waitFor(() -> AppUtils.loadLottery(app) != null));
        idle(1500);
        assertEquals("$1,500,000", text(first, R.id.jackpot_tv));
        // Whole hours from now to the stored end date; the delta of 1 below allows for an hour
        // boundary passing between the two readings.
        long hours = (AppUtils.parseDate(AppUtils.loadLottery(app).getEnd_date()).getTime() - new Date().getTime()) / 3600000;
        assertEquals(hours, Long.parseLong(text(first, R.id.hours_tv)), 1);
        assertTrue(text(first, R.id.mins_tv).matches("\\d\\d") && text(first, R.id.secs_tv).matches("\\d\\d"));

        // Port 1 on the local host is not the stub server, so the next dashboard cannot fetch the
        // lottery from it.
        System.setProperty("megacash.databaseUrl", "http://127.0.0.1:1/");
        try {
            DashboardActivity next = dashboard(new Intent());
            idle(1500);
            assertEquals("$1,500,000", text(next, R.id.jackpot_tv));
        } finally {
            // Restored in finally so later tests reach the stub server again.
            System.setProperty("megacash.databaseUrl", Host.server().url());
        }
    }

    /**
     * A guest gets no greeting and the USA address; a logged-in user is greeted by first name, and
     * the address is the UK one for "GB" and for lowercase "uk", and the USA one for "FR".
     */
    @Test
    public void dashboardGreetsByFirstNameAndPicksTheAddressByCountryCode() throws Exception {
        DashboardActivity guest = dashboard(new Intent());
        assertEquals(View.GONE, guest.findViewById(R.id.username_tv).getVisibility());
        assertEquals(app.getString(R.string.company_address_usa), text(guest, R.id.address_before_login_tv));

        logIn("Ann");
        AppUtils.saveCountryCode(app, "GB");
        DashboardActivity user = dashboard(new Intent());
        assertEquals("Hi Ann", text(user, R.id.username_tv));
        assertEquals(app.getString(R.string.company_address_uk), text(user, R.id.address_after_login_tv));
        AppUtils.saveCountryCode(app, "uk");
        assertEquals(app.getString(R.string.company_address_uk), text(dashboard(new Intent()), R.id.address_after_login_tv));
        AppUtils.saveCountryCode(app, "FR");
        assertEquals(app.getString(R.string.company_address_usa), text(dashboard(new Intent()), R.id.address_after_login_tv));
    }

    /**
     * With location permissions granted and location on, a network fix is geocoded through
     * HostGeocoder to "GB", which is saved and switches the shown address to the UK one.
     */
    @Test
    public void locationFixSetsTheCountryCodeAndTheAddress() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Address address = new Address(Locale.UK);
        address.setCountryCode("GB");
        // HostGeocoder keeps its answer in a static field shared by every Geocoder instance.
        HostGeocoder.addresses = Collections.singletonList(address);
        DashboardActivity dashboard = dashboard(new Intent());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        shadowOf(dashboard.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Gives the location callback and the geocoding time to run.
        idle(100);
        assertEquals("GB", AppUtils.getCountryCode(app));
        assertEquals(app.getString(R.string.company_address_uk), text(dashboard, R.id.address_before_login_tv));
        // Clears the static answer so later tests do not get this address.
        HostGeocoder.addresses = Collections.emptyList();
    }

    /**
     * The user has an entry for lottery 41 with the winning numbers; the second dashboard shows
     * the congratulation, and after it is dismissed the same winner answer does not bring it back.
     */
    @Test
    public void winnerOfThePreviousLotteryIsCongratulatedOnce() throws Exception {
        String email = logIn(null);
        // The first dashboard below stores the lottery, which the winner check of the second
        // dashboard needs.
        Host.server().addEntry(email, 41, "3,7,12,18,25,31,36,42,49");
        dashboard(new Intent());
        assertTrue(Host.waitFor(() -> AppUtils.loadLottery(app) != null));

        DashboardActivity next = dashboard(new Intent());
        assertTrue(Host.waitFor(() -> shownPopup() != null));
        PopupWindow popup = shownPopup();
        popup.getContentView().findViewById(R.id.got_id_button).performClick();
        assertFalse(popup.isShowing());
        // Delivers the same winner answer by hand; the popup must stay closed.
        fragment(next).handleWinnerResponse(winnerAnswer(true, 41));
        assertNull(shownPopup());
    }

    /**
     * With the stub server's current lottery, only a win of lottery 41 shows the popup; it shows
     * once, and an answer for lottery 42 clears the shown flag.
     */
    @Test
    public void winnerPopupOnlyForTheLotteryBeforeTheCurrentAndFlagClearedForAnother() throws Exception {
        DashboardFragment fragment = fragment(dashboard(new Intent()));
        assertTrue(Host.waitFor(() -> AppUtils.loadLottery(app) != null));
        // A win for lottery 40 and a non-win for 41 must both leave no popup.
        fragment.handleWinnerResponse(winnerAnswer(true, 40));
        fragment.handleWinnerResponse(winnerAnswer(false, 41));
        assertNull(shownPopup());
        fragment.handleWinnerResponse(winnerAnswer(true, 41));
        shownPopup().dismiss();
        fragment.handleWinnerResponse(winnerAnswer(true, 41));
        assertNull(shownPopup());
        // A non-win for another lottery must reset the flag so a later win can be shown.
        fragment.handleWinnerResponse(winnerAnswer(false, 42));
        assertFalse(AppUtils.getWinnerPopupShown(app));
    }

    /**
     * The winner check carries the user's token as a Bearer header; its answer is held back until
     * the dashboard page has been left and must then show no popup.
     */
    @Test
    public void winnerCheckSendsTheTokenAndItsAnswerIsDroppedOnceTheDashboardIsLeft() throws Exception {
        logIn(null);
        dashboard(new Intent());
        assertTrue(Host.waitFor(() -> AppUtils.loadLottery(app) != null));
        CountDownLatch left = new CountDownLatch(1);
        MockWebServer mock = new MockWebServer();
        // Each request blocks until the latch is released, for at most ten seconds, then answers
        // that the user won lottery 41.
        mock.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                left.await(10, TimeUnit.SECONDS);
                return new MockResponse().setBody("{\"is_winner\":true,\"lottery_id\":41}");
            }
        });
        Host.apiAt(mock.url("/").toString());
        try {
            DashboardActivity activity = dashboard(new Intent());
            RecordedRequest check = mock.takeRequest(5, TimeUnit.SECONDS);
            // The held request is read first, so the dashboard is still showing while the header
            // is checked.
            assertEquals("Bearer " + AppUtils.loadUser(app).getmToken(), check.getHeader("Authorization"));
            ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_faq);
            idle(0);
            left.countDown();
            // Gives OkHttp time to deliver the released answer before the looper is run again.
            Thread.sleep(300);
            idle(0);
            assertNull(shownPopup());
        } finally {
            // Releases the latch also when an assertion failed, so the mock's dispatcher is not
            // left waiting.
            left.countDown();
            Host.apiAt(null);
            mock.shutdown();
        }
    }

    /**
     * With the count at 4, each popup button saves its status: later, never and, after the status
     * is set back to later, now, which opens the app's store page.
     */
    @Test
    public void rateUsAfterTheFourthAdSavesNeverLaterOrNow() throws Exception {
        logIn(null);
        AppUtils.saveRateUsAdCount(app, "4");
        rateUsPopup().getContentView().findViewById(R.id.rate_later_btn).performClick();
        assertEquals("later", AppUtils.getRateUsStatus(app));
        rateUsPopup().getContentView().findViewById(R.id.never_btn).performClick();
        assertEquals("never", AppUtils.getRateUsStatus(app));
        // The popup is only offered while the status is "later".
        AppUtils.saveRateUsStatus(app, "later");
        rateUsPopup().getContentView().findViewById(R.id.rate_now_btn).performClick();
        assertEquals("now", AppUtils.getRateUsStatus(app));
        assertEquals("market://details?id=com.jalrozo.megacash",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * Count 3 shows nothing, count 8 with "never" shows nothing, count 8 with "later" shows the
     * popup and resets the count to "0".
     */
    @Test
    public void rateUsOnlyWhenTheAdCountIsAMultipleOfFourAndTheChoiceIsLater() throws Exception {
        logIn(null);
        AppUtils.saveRateUsAdCount(app, "3");
        assertNull(rateUsPopup());
        AppUtils.saveRateUsAdCount(app, "8");
        AppUtils.saveRateUsStatus(app, "never");
        assertNull(rateUsPopup());
        AppUtils.saveRateUsStatus(app, "later");
        assertNotNull(rateUsPopup());
        // Because showing resets the count to "0", a following check starts from a multiple of
        // four.
        assertEquals("0", AppUtils.getRateUsAdCount(app));
    }

    /**
     * The odds link opens WinningsOddsActivity, and its back button finishes it.
     */
    @Test
    public void winningsOddsLinkOpensThePageAndBackClosesIt() {
        dashboard(new Intent()).findViewById(R.id.winnings_odds_text).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WinningsOddsActivity.class.getName(), next.getComponent().getClassName());
        WinningsOddsActivity odds = Robolectric.buildActivity(WinningsOddsActivity.class, next).setup().get();
        Host.click(odds, R.string.back_button);
        assertTrue(odds.isFinishing());
    }

    /**
     * Logged out, enter draw starts RegisterActivity; logged in, it starts ChooseNumbersActivity.
     */
    @Test
    public void enterDrawOpensRegisterWhenLoggedOutAndChooseNumbersWhenLoggedIn() throws Exception {
        dashboard(new Intent()).findViewById(R.id.enter_draw_btn).performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted());
        logIn(null);
        dashboard(new Intent()).findViewById(R.id.enter_draw_btn).performClick();
        assertEquals(ChooseNumbersActivity.class.getName(), nextStarted());
    }

    /**
     * Launches the splash as a winner notification for url; the first start must be a view intent
     * and the second the dashboard, and the view intent's address is returned.
     */
    private String winnerLaunch(String url) {
        Intent intent = new Intent(app, SplashActivity.class).putExtra("type", "winner").putExtra("url", url);
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(DashboardActivity.class.getName(), nextStarted());
        return view.getDataString();
    }

    private String nextStarted() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Creates a new user on the stub server, optionally replacing the first name in its JSON,
     * saves it as the logged-in user and returns the email.
     */
    private String logIn(String firstName) throws Exception {
        String email = "dash" + System.nanoTime() + "@example.com";
        JSONObject json = new JSONObject(Host.server().addUser(email));
        if (firstName != null)
            json.put("first_name", firstName);
        AppUtils.saveUser(User.fromJson(json), app);
        return email;
    }

    /**
     * setClass keeps the intent's extras while aiming it at the dashboard.
     */
    private DashboardActivity dashboard(Intent intent) {
        return Robolectric.buildActivity(DashboardActivity.class, intent.setClass(app, DashboardActivity.class)).setup().get();
    }

    private static DashboardFragment fragment(DashboardActivity activity) {
        return (DashboardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Opens a dashboard flagged with rate_us, gives it half a second, and returns the popup that
     * is then showing, or null.
     */
    private PopupWindow rateUsPopup() {
        dashboard(new Intent().putExtra("rate_us", true));
        idle(500);
        return shownPopup();
    }

    /**
     * Only the latest popup counts, and only while it is showing; a dismissed one gives null.
     */
    private PopupWindow shownPopup() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    /**
     * A successful winner-check answer with the given result and lottery id, for feeding
     * handleWinnerResponse directly.
     */
    private static Response<ResponseBody> winnerAnswer(boolean won, int lotteryId) {
        return Response.success(ResponseBody.create(null, "{\"is_winner\":" + won + ",\"lottery_id\":" + lotteryId + "}"));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
