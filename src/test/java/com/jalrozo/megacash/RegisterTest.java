/*
 * Exercises the registration screen in Robolectric: location updates stop when it closes, a valid
 * form registers and opens the dashboard, and fields are checked one at a time in a fixed order.
 * Server failures also surface as field errors or toasts while a second tap is ignored, and the
 * privacy and terms links show their lists. Each test starts from a freshly built activity; submit
 * goes through the confirmation dialog and idles the main looper, and the pickDate and pickGender
 * helpers drive the date picker and the gender popup. Tests that need failures point the API at
 * their own MockWebServer and reset it in tearDown.
 */
package com.jalrozo.megacash;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrozo.megacash.model.User;
import com.jalrozo.megacash.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /**
     * Listed in the order the screen validates the fields.
     */
    private static final int[] ERRORS = {R.id.first_name_error_tv, R.id.last_name_error_tv, R.id.dob_error_tv,
            R.id.gender_error_tv, R.id.email_error_tv, R.id.confirm_email_error_tv};

    private RegisterActivity activity;
    private MockWebServer mock;
    /**
     * Holds back the mock's responses until the test releases it, so the in-flight state can be
     * observed.
     */
    private final CountDownLatch answer = new CountDownLatch(1);

    @Before
    public void setUp() {
        Host.server();
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Cleared so later checks see only intents started by the test itself.
        shadowOf(activity).clearNextStartedActivities();
    }

    @After
    public void tearDown() throws Exception {
        Host.apiAt(null);
        // Releases the latch in case a test failed before doing so, so a mock thread still waiting
        // in await can finish before shutdown.
        answer.countDown();
        if (mock != null)
            mock.shutdown();
    }

    @Test
    public void closingBeforeTheFirstLocationFixStopsTheUpdates() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // With permissions granted and location on, the screen registers itself for location
        // updates when created.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
        ShadowLocationManager location = shadowOf(screen.get().getSystemService(LocationManager.class));
        assertTrue(location.getLocationUpdateListeners().contains(screen.get()));
        // Closing before any fix arrives must remove the activity as a listener.
        screen.pause().stop().destroy();
        assertFalse(location.getLocationUpdateListeners().contains(screen.get()));
    }

    @Test
    public void registerSavesUserAndOpensDashboard() throws Exception {
        String email = "reg" + System.nanoTime() + "@example.com";
        type(R.id.first_name_et, "Ann");
        type(R.id.last_name_et, "Lee");
        pickDate();
        pickGender(R.id.radio_female);
        // The field shows "Female" while the server stores "female".
        assertEquals("Female", text(R.id.gender_et));
        type(R.id.email_et, email);
        type(R.id.confirm_email_et, email);
        submit();

        // Registration is asynchronous; wait until the dashboard intent has been started.
        assertTrue(Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(activity.getString(R.string.registration_msg_success), ShadowToast.getTextOfLatestToast());
        User user = AppUtils.loadUser(activity);
        assertEquals(email, user.getmEmail());
        assertNotNull(user.getmToken());
        assertEquals("Ann", Host.server().field(email, "first_name"));
        assertEquals("female", Host.server().field(email, "gender"));
        assertEquals("1990-05-17", Host.server().field(email, "date_of_birth"));
    }

    @Test
    public void fieldsAreCheckedInOrderOneErrorAtATime() {
        int[] messages = {R.string.enter_first_name, R.string.enter_last_name, R.string.enter_valid_dob,
                R.string.enter_valid_gender, R.string.email_invalid, R.string.confirm_email_unmatched};
        Runnable[] fixes = {() -> type(R.id.first_name_et, "Ann"), () -> type(R.id.last_name_et, "Lee"),
                this::pickDate, () -> pickGender(R.id.radio_male), () -> type(R.id.email_et, "a@example.com"),
                () -> type(R.id.confirm_email_et, "a@example.com")};
        // A mismatching confirmation makes the last check fail once everything before it is fixed.
        type(R.id.confirm_email_et, "b@example.com");
        for (int i = 0; i < ERRORS.length; i++) {
            Host.click(activity, R.string.register_button);
            for (int j = 0; j < ERRORS.length; j++)
                assertEquals(i + "/" + j, i == j, activity.findViewById(ERRORS[j]).getVisibility() == View.VISIBLE);
            assertEquals(activity.getString(messages[i]), text(ERRORS[i]));
            fixes[i].run();
        }
        // With all fields valid the confirmation dialog appears; cancelling it must leave every
        // error hidden.
        confirmDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        for (int error : ERRORS)
            assertEquals(View.GONE, activity.findViewById(error).getVisibility());
    }

    @Test
    public void serverErrorsAreShownAndSecondTapIgnored() throws Exception {
        String email = "taken" + System.nanoTime() + "@example.com";
        // The address is already registered, so the server rejects it with a field error.
        Host.server().addUser(email);
        type(R.id.first_name_et, "Ann");
        type(R.id.last_name_et, "Lee");
        pickDate();
        pickGender(R.id.radio_male);
        type(R.id.email_et, email);
        type(R.id.confirm_email_et, email);
        submit();
        TextView emailError = activity.findViewById(R.id.email_error_tv);
        assertTrue(Host.waitFor(() -> emailError.getVisibility() == View.VISIBLE));
        assertEquals("The email has already been taken.", emailError.getText().toString());

        mock = new MockWebServer();
        mock.setDispatcher(new QueueDispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                answer.await();
                return super.dispatch(request);
            }
        });
        // The first request gets a 500; later ones are cut off after the request is read.
        mock.enqueue(new MockResponse().setResponseCode(500).setBody("{\"message\":\"Server error.\"}"));
        for (int i = 0; i < 3; i++)
            mock.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        Host.apiAt(mock.url("/").toString());
        submit();
        Dialog progress = ShadowDialog.getLatestDialog();
        // A second tap while the request is held must not start another request.
        Host.click(activity, R.string.register_button);
        // The latest dialog is still the progress dialog, so no new confirmation was opened.
        assertSame(progress, ShadowDialog.getLatestDialog());
        answer.countDown();
        String serverError = activity.getString(R.string.server_error);
        assertTrue(Host.waitFor(() -> serverError.equals(ShadowToast.getTextOfLatestToast())));
        // Only one request reached the server despite the second tap.
        assertEquals(1, mock.getRequestCount());

        submit();
        String noConnection = activity.getString(R.string.check_connection);
        assertTrue(Host.waitFor(() -> noConnection.equals(ShadowToast.getTextOfLatestToast())));
        // Neither failure saves a user.
        assertNull(AppUtils.loadUser(activity));
    }

    @Test
    public void privacyAndTermsLinksShowTheirLists() {
        showsList(R.string.privacy_policy_link, PrivacyPolicyActivity.class, R.id.privacy_policy_list,
                R.array.items_headings, R.array.items_contents);
        showsList(R.string.terms_link, TermsAndConditionsActivity.class, R.id.terms_list,
                R.array.terms_items_headings, R.array.terms_items_contents);
    }

    private void showsList(int link, Class<? extends Activity> page, int listId, int headingsId, int contentsId) {
        Host.click(activity, link);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        // Builds the target page from the started intent and compares each row with the two string
        // arrays, index by index.
        ListView list = Robolectric.buildActivity(page, intent).setup().get().findViewById(listId);
        String[] headings = activity.getResources().getStringArray(headingsId);
        String[] contents = activity.getResources().getStringArray(contentsId);
        assertEquals(headings.length, list.getAdapter().getCount());
        for (int i = 0; i < headings.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(headings[i], ((TextView) row.findViewById(R.id.policy_heading)).getText().toString());
            assertEquals(contents[i], ((TextView) row.findViewById(R.id.policy_content)).getText().toString());
        }
    }

    private void submit() {
        confirmDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted by the click, such as starting the request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog confirmDialog() {
        Host.click(activity, R.string.register_button);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.registration_alert_msg),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        return confirm;
    }

    private void pickDate() {
        activity.findViewById(R.id.dob_et).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so 4 is the fifth month and reaches the server as 05.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickGender(int radio) {
        activity.findViewById(R.id.gender_et).performClick();
        // The gender choices live in a popup window, found through the application shadow.
        View popup = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(radio).performClick();
        popup.findViewById(R.id.gender_confirm_btn).performClick();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

}
