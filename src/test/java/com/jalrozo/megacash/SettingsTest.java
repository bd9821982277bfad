/*
 * Robolectric tests of the settings tab of DashboardActivity, covering the profile and language,
 * the push switch, the ad-category popup and the account buttons. They also cover what happens
 * when a request is left pending or fails. setUp saves a fresh user for each test with login and
 * sets the country code to US. Most tests talk to Host.server() and assert on the state it stores,
 * while three point the app at a MockWebServer through Host.apiAt to script unusual answers;
 * tearDown hands Host.apiAt null after every test.
 */
package com.jalrozo.megacash;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.jalrozo.megacash.dashboard.SettingsFragment;
import com.jalrozo.megacash.model.User;
import com.jalrozo.megacash.util.AppUtils;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Topic name the push tests expect in FirebaseMessaging.getTopics() while push is on, and
     * expect gone while it is off.
     */
    private static final String TOPIC = "jackpot_updates";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Address of the user setUp logs in; the server-side assertions look it up by this.
     */
    private String email;

    @Before
    public void setUp() throws Exception {
        email = login("set");
        AppUtils.saveCountryCode(app, "US");
    }

    @After
    public void tearDown() throws Exception {
        Host.apiAt(null);
    }

    /**
     * Registers the address on the server, which answers with the user JSON including its token,
     * then adds profile fields locally and saves the result as the app's signed-in user. The
     * server itself never receives these profile fields.
     */
    private String login(String prefix) throws Exception {
        String address = prefix + System.nanoTime() + "@example.com";
        JSONObject json = new JSONObject(Host.server().addUser(address)).put("first_name", "Ana")
                .put("last_name", "Ruiz").put("date_of_birth", "1990-03-04").put("gender", "female");
        AppUtils.saveUser(User.fromJson(json), app);
        return address;
    }

    /**
     * Builds a fully started dashboard and selects the settings tab; idling the main looper lets
     * the fragment switch finish before views are looked up by id.
     */
    private static DashboardActivity settings() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_settings);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(DashboardActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Marks the switch pressed only for the duration of the click, as a finger tap would, then
     * releases it.
     */
    private static void tap(SwitchCompat toggle) {
        toggle.setPressed(true);
        toggle.performClick();
        toggle.setPressed(false);
    }

    /**
     * Compares the latest toast with a string resource in the current locale.
     */
    private boolean toasted(int id) {
        return app.getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Waits for a popup other than before that holds the category list. Passing the popup from the
     * previous opening makes the wait skip it, and null accepts the first one shown.
     */
    private PopupWindow categories(PopupWindow before) throws InterruptedException {
        assertTrue(Host.waitFor(() -> shadowOf(app).getLatestPopupWindow() != before
                && shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.checkboxListing) != null));
        return shadowOf(app).getLatestPopupWindow();
    }

    /** The categories popups on screen. */
    private static long categoryPopups(DashboardActivity activity) {
        // Counts every window view on the activity's window manager that contains the category
        // list, so a second popup stacked on the first is counted even though getLatestPopupWindow
        // returns only one.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        return windows.getViews().stream().filter(view -> view.findViewById(R.id.checkboxListing) != null).count();
    }

    /**
     * Selects a tab and idles the main looper so the fragment change completes before the caller
     * continues.
     */
    private static void show(DashboardActivity activity, int page) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(page);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CheckBox category(PopupWindow popup, int position) {
        ListView list = popup.getContentView().findViewById(R.id.checkboxListing);
        // Asks the adapter for the row with no view to reuse, so the returned CheckBox shows the
        // adapter's current state rather than a row already on screen.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.cb);
    }

    @Test
    public void profileShownAndSpanishChangesTextsAndIsKept() {
        DashboardActivity activity = settings();
        assertEquals("Ana", text(activity, R.id.first_name_info));
        assertEquals("Ruiz", text(activity, R.id.last_name_info));
        // The saved date_of_birth 1990-03-04 is shown formatted as Mar 04, 1990, and the gender
        // female as Female.
        assertEquals("Mar 04, 1990", text(activity, R.id.dob_info));
        assertEquals("Female", text(activity, R.id.gender_info_tv));
        assertEquals(email, text(activity, R.id.email_info));

        activity.findViewById(R.id.language_selected_tv).performClick();
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        ((RadioButton) popup.findViewById(R.id.radio_es)).performClick();
        // Confirming applies Spanish; the idle lets the page redraw before the texts are read.
        popup.findViewById(R.id.language_confirm_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Page texts, the gender value and the tab titles are all now in Spanish.
        assertEquals("Cerrar sesión", text(activity, R.id.logout_btn));
        assertEquals("Español", text(activity, R.id.language_selected_tv));
        assertEquals("Mujer", text(activity, R.id.gender_info_tv));
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu();
        assertEquals("Ajustes", menu.findItem(R.id.navigation_settings).getTitle().toString());
        assertEquals("Mis números", menu.findItem(R.id.navigation_my_numbers).getTitle().toString());

        // A new activity started with English qualifiers still shows Spanish titles, so the chosen
        // language is stored rather than taken from the device locale.
        RuntimeEnvironment.setQualifiers("en");
        DashboardActivity later = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        menu = ((BottomNavigationView) later.findViewById(R.id.navigation)).getMenu();
        assertEquals("Participar", menu.findItem(R.id.navigation_enter_again).getTitle().toString());
        assertEquals("Participar en el sorteo", text(later, R.id.enter_draw_btn));
    }

    @Test
    public void pushSwitchTellsServerThenSavesAndSubscribes() throws Exception {
        DashboardActivity activity = settings();
        SwitchCompat push = activity.findViewById(R.id.push_switch);
        // A user saved by login starts with push on and subscribed to the topic.
        assertTrue(push.isChecked());
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains(TOPIC));

        tap(push);
        // The test waits for the saved status to flip to off, then checks the server's push_on,
        // the topic and the toast, which reads push_turned filled in with the off string.
        assertTrue(Host.waitFor(() -> !AppUtils.getPushStatus(app)));
        assertEquals("off", Host.server().field(email, "push_on"));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains(TOPIC));
        assertEquals(app.getString(R.string.push_turned, app.getString(R.string.off)), ShadowToast.getTextOfLatestToast());

        // Tapping again reverses each effect: the saved status, the server field, the subscription
        // and the switch state.
        tap(push);
        assertTrue(Host.waitFor(() -> AppUtils.getPushStatus(app)));
        assertEquals("on", Host.server().field(email, "push_on"));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains(TOPIC));
        assertTrue(push.isChecked());
    }

    @Test
    public void categoriesPopupOpensEmptyWhenTheAdsServerHasNone() throws Exception {
        MockWebServer mock = new MockWebServer();
        // Answers any path containing preferences with an empty category list, and every other
        // request, including the category list itself, with an empty array, so the popup opens
        // with zero rows.
        mock.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(request.getPath().contains("preferences") ? "{\"categories\":[]}" : "[]");
            }
        });
        Host.apiAt(mock.url("/").toString());
        try {
            settings().findViewById(R.id.select_preferred_categories).performClick();
            PopupWindow popup = categories(null);
            assertEquals(0, ((ListView) popup.getContentView().findViewById(R.id.checkboxListing)).getCount());
        } finally {
            mock.shutdown();
        }
    }

    @Test
    public void categoriesNeedFiveAndAreSavedAndShownChecked() throws Exception {
        DashboardActivity activity = settings();
        activity.findViewById(R.id.select_preferred_categories).performClick();
        PopupWindow popup = categories(null);
        // The server offers ten categories; four checked is one short of the five required, so
        // confirming only shows a toast.
        assertEquals(10, ((ListView) popup.getContentView().findViewById(R.id.checkboxListing)).getCount());
        for (int i = 0; i < 4; i++)
            category(popup, i).performClick();
        popup.getContentView().findViewById(R.id.categories_confirm_btn).performClick();
        assertTrue(toasted(R.string.select_at_least_5_categories));
        // Cancel discards the four ticks, so the next opening shows row 0 unchecked.
        popup.getContentView().findViewById(R.id.categories_cancel_btn).performClick();

        activity.findViewById(R.id.select_preferred_categories).performClick();
        popup = categories(popup);
        assertFalse(category(popup, 0).isChecked());
        // Checking rows 0 to 4 and confirming saves category ids 1 to 5, the ids of the first five
        // rows.
        for (int i = 0; i < 5; i++)
            category(popup, i).performClick();
        popup.getContentView().findViewById(R.id.categories_confirm_btn).performClick();
        assertTrue(Host.waitFor(() -> !Host.server().categories(email).isEmpty()));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), Host.server().categories(email));

        activity.findViewById(R.id.select_preferred_categories).performClick();
        popup = categories(popup);
        // Reopening reads the saved preferences back: row 4, which is id 5, is checked and row 5
        // is not.
        assertTrue(category(popup, 4).isChecked());
        assertFalse(category(popup, 5).isChecked());

        View window = popup.getContentView().getRootView();
        // A full Back key press, down then up, sent to the popup's root view closes it.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(popup.isShowing());
        activity.findViewById(R.id.select_preferred_categories).performClick();
        // The pause gives any second popup time to appear before the count, which must stay at
        // one.
        Thread.sleep(500);
        categories(popup);
        assertEquals(1, categoryPopups(activity));
    }

    @Test
    public void leavingWhileARequestIsPendingDropsItsAnswer() throws Exception {
        CountDownLatch left = new CountDownLatch(1);
        String[] token = new String[1];
        MockWebServer mock = new MockWebServer();
        // Scripted server: the category list has one entry, and the preferences request blocks
        // until the latch is released or 10 seconds pass. push/status records its Authorization
        // header. Every request that reaches the last line gets no response at all and so stays
        // pending.
        mock.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().contains("get-categories"))
                    return new MockResponse().setBody("[{\"category_id\":1,\"title\":\"Cars\"}]");
                // If await times out it returns false, and the request falls through to the
                // no-response answer.
                if (request.getPath().contains("get-category-preferences") && left.await(10, TimeUnit.SECONDS))
                    return new MockResponse().setBody("{\"categories\":[1]}");
                if (request.getPath().contains("push/status"))
                    token[0] = request.getHeader("Authorization");
                return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
            }
        });
        Host.apiAt(mock.url("/").toString());
        DashboardActivity activity = settings();
        SettingsFragment page = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        tap(activity.findViewById(R.id.push_switch));
        // The hanging push/status call shows the request carried the saved user's token as a
        // Bearer header.
        assertTrue(Host.waitFor(() -> token[0] != null));
        assertEquals("Bearer " + AppUtils.loadUser(app).getmToken(), token[0]);
        // Leaving the page while push/status is still pending must clear requestInProgress and
        // hide the progress dialog.
        show(activity, R.id.navigation_faq);
        assertTrue(Host.waitFor(() -> !page.requestInProgress));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        show(activity, R.id.navigation_settings);
        // Opening the categories again starts the blocked preferences request; the test leaves the
        // page before it answers.
        activity.findViewById(R.id.select_preferred_categories).performClick();
        assertTrue(Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        show(activity, R.id.navigation_faq);
        // Releasing the latch lets the preferences answer arrive after the page is gone; the sleep
        // and idle deliver it, and no category popup may open from it.
        left.countDown();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, categoryPopups(activity));
        mock.shutdown();
    }

    @Test
    public void resendLogoutAndDeleteEndTheSession() throws Exception {
        DashboardActivity activity = settings();
        activity.findViewById(R.id.forgot_account_btn).performClick();
        // Resending the account number ends in the resent_account_number toast.
        assertTrue(Host.waitFor(() -> toasted(R.string.resent_account_number)));
        activity.findViewById(R.id.logout_btn).performClick();
        // Logout clears the saved user, ends the server session for the address and starts
        // DashboardActivity again.
        assertTrue(Host.waitFor(() -> AppUtils.loadUser(app) == null));
        assertFalse(Host.server().loggedIn(email));
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A second user is logged in for the delete case, since the first one is already logged
        // out.
        String deleted = login("del");
        activity = settings();
        activity.findViewById(R.id.delete_account_btn).performClick();
        // Deletion needs the confirmation dialog; accepting it removes the user from the server
        // and from the device.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> !Host.server().hasUser(deleted)));
        assertTrue(Host.waitFor(() -> AppUtils.loadUser(app) == null));
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rejectedPushKeepsStatusAndFailedLogoutStillEndsSession() throws Exception {
        MockWebServer mock = new MockWebServer();
        mock.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // push/status and logout fail with 500, and every other request gets 404.
                boolean failing = request.getPath().contains("push/status") || request.getPath().contains("logout");
                return new MockResponse().setResponseCode(failing ? 500 : 404);
            }
        });
        Host.apiAt(mock.url("/").toString());
        DashboardActivity activity = settings();
        SwitchCompat push = activity.findViewById(R.id.push_switch);

        tap(push);
        // A rejected change shows push_status_not_changed and leaves both the switch and the saved
        // status on.
        assertTrue(Host.waitFor(() -> toasted(R.string.push_status_not_changed)));
        assertTrue(push.isChecked());
        assertTrue(AppUtils.getPushStatus(app));

        // Logout still clears the saved user and starts DashboardActivity even though the server
        // failed the request.
        activity.findViewById(R.id.logout_btn).performClick();
        assertTrue(Host.waitFor(() -> AppUtils.loadUser(app) == null));
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        mock.shutdown();
    }
}
