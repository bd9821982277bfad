/*
 * Drives the dashboard's My Numbers tab and the share screen in Robolectric. Each test saves a
 * fresh user with a unique address and a country code before any activity starts, then either
 * seeds entries on the shared Host server or points the API at its own MockWebServer through
 * Host.apiAt. The myNumbers helper opens the tab and waits for the asynchronous load; shown
 * renders a row and reads its visible number slots; tap and answer replay a row click and the
 * user's reply to the storage permission request. Together they cover entry and result lists, row
 * recycling, the permission and share flow, partial server answers and reloading or leaving
 * mid-load.
 */
package com.jalrozo.megacash;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrozo.megacash.adapter.PreviousResultsAdapter;
import com.jalrozo.megacash.dashboard.MyNumbersFragment;
import com.jalrozo.megacash.model.User;
import com.jalrozo.megacash.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyNumbersTest {
    private static final String WINNING = "3,7,12,18,25,31,36,42,49";
    /**
     * Order matters: the requested permissions are compared as an array.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * One slot per number, in display order, so a nine-number row fills every slot.
     */
    private static final int[] IDS = {R.id.number1_tv, R.id.number2_tv, R.id.number3_tv, R.id.number4_tv,
            R.id.number5_tv, R.id.number6_tv, R.id.number7_tv, R.id.number8_tv, R.id.number9_tv};
    private final Application app = RuntimeEnvironment.getApplication();
    private String email;

    @Before
    public void setUp() throws Exception {
        // nanoTime keeps each test's entries apart on the shared server.
        email = "mine" + System.nanoTime() + "@example.com";
        AppUtils.saveUser(User.fromJson(new JSONObject(Host.server().addUser(email))), app);
        AppUtils.saveCountryCode(app, "US");
    }

    @After
    public void tearDown() throws Exception {
        // Drops the API address set by tests that use their own MockWebServer so it does not reach
        // the next test.
        Host.apiAt(null);
    }

    private static DashboardActivity myNumbers() throws InterruptedException {
        // setup() runs create, start and resume, so the activity is fully on screen before the tab
        // is switched.
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_my_numbers);
        // Loading is asynchronous; the test fails here if the list never appears or never gets an
        // adapter.
        assertTrue(Host.waitFor(() -> list(activity, R.id.my_numbers_listview) != null
                && list(activity, R.id.my_numbers_listview).getAdapter() != null));
        return activity;
    }

    private static ListView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** The numbers a row of the list shows, joined with commas; hidden slots are left out. */
    private static String shown(ListView list, int position) {
        // A null convert view makes the adapter inflate a fresh row each time.
        View row = list.getAdapter().getView(position, null, list);
        StringBuilder text = new StringBuilder();
        for (int id : IDS) {
            TextView slot = row.findViewById(id);
            // Hidden slots are skipped, so a winning row with three matches reads "3,7,12".
            if (slot.getVisibility() == View.VISIBLE)
                text.append(text.length() > 0 ? "," : "").append(slot.getText());
        }
        return text.toString();
    }

    private static void tap(ListView list, int position) {
        // Calls the list's item click listener directly for that row.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /** Plays the user's answer to the pending permission dialog. */
    private static void answer(Activity activity, int result) {
        // The permission request shows up as a started intent carrying the permission names.
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every permission gets the same answer, granted or denied.
        Arrays.fill(results, result);
        // Delivering the names and results back makes the activity receive it as a permission
        // result.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void myNumbersShowsEntriesWinningNumbersAndWinningRows() throws Exception {
        String other = "winner" + System.nanoTime() + "@example.com";
        Host.server().addUser(other);
        // Another user holds WINNING in draw 41, so that draw has published winning numbers for
        // this tab to show.
        Host.server().addEntry(other, 41, WINNING);
        Host.server().addEntry(email, 42, "1,2,4,5,6,8,9,10,11");
        Host.server().addEntry(email, 42, "50,49,48,47,46,45,44,43,41");
        // Shares 3, 7 and 12 with WINNING, so this entry should surface as a winning row, not as
        // one of my numbers.
        Host.server().addEntry(email, 41, "3,7,12,1,2,4,5,6,8");
        DashboardActivity activity = myNumbers();

        ListView mine = list(activity, R.id.my_numbers_listview);
        // Only the two draw-42 entries count here; the draw-41 entry is left out.
        assertEquals(2, mine.getAdapter().getCount());
        assertEquals("1,2,4,5,6,8,9,10,11", shown(mine, 0));
        // The numbers keep their stored order and are not sorted.
        assertEquals("50,49,48,47,46,45,44,43,41", shown(mine, 1));
        assertEquals(WINNING, shown(list(activity, R.id.latest_winning_numbers_listview), 0));
        ListView won = list(activity, R.id.previous_results_listview);
        assertEquals(1, won.getAdapter().getCount());
        // Only the matched numbers of the draw-41 entry stay visible.
        assertEquals("3,7,12", shown(won, 0));
        String winners = ((TextView) activity.findViewById(R.id.total_winners_count)).getText().toString();
        // At least one, not exactly one, because other tests may have added winners to the shared
        // server.
        assertTrue(winners, Integer.parseInt(winners) >= 1);
    }

    @Test
    public void recycledWinningRowShowsEveryNumberOfALongerRow() {
        ArrayList<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"3", "7"});
        rows.add(WINNING.split(","));
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        PreviousResultsAdapter adapter = new PreviousResultsAdapter(activity, rows);
        ListView list = new ListView(activity);
        // Row 0 has two numbers and hides seven slots; reusing it as the convert view for the
        // nine-number row must make all nine visible again.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        for (int i = 0; i < IDS.length; i++)
            assertEquals(View.VISIBLE, row.findViewById(IDS[i]).getVisibility());
    }

    @Test
    public void tappingRowAsksForStorageThenOpensShareScreenWithJackpot() throws Exception {
        Host.server().addEntry(email, 42, "5,10,15,20,25,30,35,40,45");
        DashboardActivity activity = myNumbers();
        ListView mine = list(activity, R.id.my_numbers_listview);

        // The first tap asks for storage before anything else.
        tap(mine, 0);
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(activity, PackageManager.PERMISSION_DENIED);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.storage_permission_alert_msg), shadowOf(settings).getMessage().toString());
        // The positive button of the denial alert leads to the app's settings page.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click so the settings intent is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        tap(mine, 0);
        // The grant is also applied to the application so later permission checks report it.
        shadowOf(app).grantPermissions(STORAGE);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareNumbersActivity.class.getName(), share.getComponent().getClassName());
        ShareNumbersActivity screen = Robolectric.buildActivity(ShareNumbersActivity.class, share).setup().get();
        // The raw amount is shown as currency, e.g. "1500000" becomes "$1,500,000".
        assertEquals("$1,500,000", ((TextView) screen.findViewById(R.id.jackpot_amount)).getText().toString());
        assertEquals("5,10,15,20,25,30,35,40,45", shown(list(screen, R.id.share_numbers_listview), 0));
    }

    @Test
    public void shareButtonsSendImageToInstalledAppOrOpenItsStorePage() {
        // Storage is granted up front so the share screen can attach its image without asking.
        shadowOf(app).grantPermissions(STORAGE);
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Only the first share target is installed; the second is not.
        shadowOf(app.getPackageManager()).installPackage(facebook);
        Intent intent = new Intent(app, ShareNumbersActivity.class).putExtra("jackpot_amount", "1500000")
                .putExtra("share_numbers", new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9"});
        ShareNumbersActivity screen = Robolectric.buildActivity(ShareNumbersActivity.class, intent).setup().get();

        screen.findViewById(R.id.facebook_share_btn).performClick();
        // An installed target gets an ACTION_SEND intent aimed at its package.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.facebook.katana", sent.getPackage());
        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content Uri whose authority is the app package plus a fixed
        // suffix.
        assertEquals(app.getPackageName() + ".my.package.name.provider", image.getAuthority());

        screen.findViewById(R.id.twitter_share_btn).performClick();
        assertEquals(app.getString(R.string.app_not_installed), ShadowToast.getTextOfLatestToast());
        // A target that is not installed gives a toast and a store page for its package.
        assertEquals("market://details?id=com.twitter.android", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void answerWithoutResultsShowsOnlyMyNumbers() throws Exception {
        // splitNumbers turns a JSON array string into its elements, e.g. ["7","14"] into 7 and 14.
        assertArrayEquals(new String[]{"7", "14"}, new MyNumbersFragment().splitNumbers("[\"7\",\"14\"]"));
        MockWebServer mock = new MockWebServer();
        mock.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the selected-numbers call is answered, and its body has one lottery element
                // with no results part; every other path gets 404.
                return request.getPath().contains("selected_numbers") ? new MockResponse().setBody(
                        "{\"lottery\":[{\"jackpot_amount\":\"900\",\"inputs\":[{\"inputs\":"
                                + "\"[\\\"11\\\",\\\"2\\\",\\\"33\\\",\\\"4\\\",\\\"5\\\",\\\"6\\\",\\\"7\\\",\\\"8\\\",\\\"9\\\"]\"}]}]}")
                        : new MockResponse().setResponseCode(404);
            }
        });
        Host.apiAt(mock.url("/").toString());
        DashboardActivity activity = myNumbers();

        assertEquals("11,2,33,4,5,6,7,8,9", shown(list(activity, R.id.my_numbers_listview), 0));
        // Without results the two result lists get no adapter at all and the winner count shows
        // "-".
        assertNull(list(activity, R.id.latest_winning_numbers_listview).getAdapter());
        assertNull(list(activity, R.id.previous_results_listview).getAdapter());
        assertEquals("-", ((TextView) activity.findViewById(R.id.total_winners_count)).getText().toString());
        mock.shutdown();
    }

    @Test
    public void todaysNumbersWithTheTokenSkipEmptyListsAndSurviveReloadAndLeaving() throws Exception {
        // Holds the last selected-numbers request so its header and query can be checked
        // afterwards.
        RecordedRequest[] asked = new RecordedRequest[1];
        boolean[] hang = {false};
        MockWebServer mock = new MockWebServer();
        mock.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Once hang is set, and for any other path, the server never replies, so a load
                // stays in progress.
                if (hang[0] || !request.getPath().contains("selected_numbers"))
                    return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
                asked[0] = request;
                // The first element has one real entry and one empty one; the second has empty
                // winning and user-winning lists and zero winners.
                return new MockResponse().setBody("{\"lottery\":[{\"jackpot_amount\":\"900\",\"inputs\":[{\"inputs\":"
                        + "\"[\\\"1\\\",\\\"2\\\",\\\"3\\\",\\\"4\\\",\\\"5\\\",\\\"6\\\",\\\"7\\\",\\\"8\\\",\\\"9\\\"]\"},"
                        + "{\"inputs\":\"[]\"}]},{\"winning_numbers\":\"[]\",\"user_winning_numbers\":[{\"inputs\":\"[]\"}],"
                        + "\"total_winners\":\"0\"}]}");
            }
        });
        Host.apiAt(mock.url("/").toString());
        DashboardActivity activity = myNumbers();
        // The saved user's token is sent as a Bearer Authorization header.
        assertEquals("Bearer " + AppUtils.loadUser(app).getmToken(), asked[0].getHeader("Authorization"));
        // The query asks for entries from today, in AppUtils.dateFormat.
        assertEquals(AppUtils.dateFormat.format(new Date()), asked[0].getRequestUrl().queryParameter("start_date"));

        MyNumbersFragment page = (MyNumbersFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // Detaching and attaching the fragment rebuilds its view, which starts a new load.
        activity.getSupportFragmentManager().beginTransaction().detach(page).attach(page).commitNow();
        assertTrue(Host.waitFor(() -> list(activity, R.id.my_numbers_listview).getAdapter() != null));
        assertEquals("1,2,3,4,5,6,7,8,9", shown(list(activity, R.id.my_numbers_listview), 0));
        // The empty entry is skipped, leaving one row.
        assertEquals(1, list(activity, R.id.my_numbers_listview).getAdapter().getCount());
        // Empty lists get adapters with zero rows, unlike a missing results part, which leaves the
        // adapter null.
        assertEquals(0, list(activity, R.id.latest_winning_numbers_listview).getAdapter().getCount());
        assertEquals(0, list(activity, R.id.previous_results_listview).getAdapter().getCount());
        assertEquals("0", ((TextView) activity.findViewById(R.id.total_winners_count)).getText().toString());

        hang[0] = true;
        // This reload never gets an answer, so the fragment stays loading.
        activity.getSupportFragmentManager().beginTransaction().detach(page).attach(page).commitNow();
        assertTrue(page.loading);
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_faq);
        // Leaving for another tab must end the pending load and clear the loading flag.
        assertTrue(Host.waitFor(() -> !page.loading));
        // The most recent dialog must no longer be showing after leaving.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        mock.shutdown();
    }
}
