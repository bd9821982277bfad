/*
 * Robolectric tests of login and account-number recovery that talk to the server from
 * Host.server(). Each test builds a screen, follows the intent it started to build the next one,
 * types into fields and clicks, then polls with Host.waitFor because the network answers arrive
 * asynchronously. Emails carry System.nanoTime() so every run adds and asks about a fresh address.
 */
package com.jalrozo.megacash;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrozo.megacash.model.User;
import com.jalrozo.megacash.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        Host.server();
    }

    @Test
    public void loginWithAccountNumberOpensDashboard() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Drops the activities started during setup, so the next one taken is the login screen
        // opened by the link.
        shadowOf(register).clearNextStartedActivities();
        Host.click(register, R.string.register_login_link);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(register, LoginActivity.class))
                .setup().get();
        String email = "login" + System.nanoTime() + "@example.com";
        Host.server().addUser(email);
        type(login, R.id.email_et, email);
        type(login, R.id.account_number_et, "1");
        login.findViewById(R.id.login_btn).performClick();
        TextView error = login.findViewById(R.id.login_error_tv);
        // The error appears only once the asynchronous call answers, so the test waits for it.
        assertTrue(Host.waitFor(() -> error.getVisibility() == View.VISIBLE));
        assertEquals(login.getString(R.string.login_failed), error.getText().toString());
        assertNull(AppUtils.loadUser(login));

        type(login, R.id.account_number_et, Host.server().accountNumber(email));
        login.findViewById(R.id.login_btn).performClick();
        assertTrue(Host.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        started(login, DashboardActivity.class);
        User user = AppUtils.loadUser(login);
        assertEquals(email, user.getmEmail());
        assertNotNull(user.getmToken());
        // hideErrors on the second click cleared the first attempt's message.
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void progressShowsOnTheAskingScreenAfterAnotherClosedWhileShowingIt() {
        ActivityController<LoginActivity> closed = Robolectric.buildActivity(LoginActivity.class).setup();
        closed.get().showProgress();
        closed.pause().stop().destroy();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.showProgress();
        Dialog shown = ShadowDialog.getLatestDialog();
        login.hideProgress();
        // The dialog's context wraps the activity, so its base context shows which activity owns
        // the dialog.
        assertSame(login, ((ContextWrapper) shown.getContext()).getBaseContext());
        assertFalse(shown.isShowing());
    }

    @Test
    public void retrieveAccountNumberAnswersEachEmail() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot_account_number_tv).performClick();
        RetrieveAccountNumberActivity retrieve = Robolectric.buildActivity(RetrieveAccountNumberActivity.class,
                started(login, RetrieveAccountNumberActivity.class)).setup().get();
        TextView error = retrieve.findViewById(R.id.email_error_tv);
        TextView success = retrieve.findViewById(R.id.retrieve_success_tv);

        type(retrieve, R.id.email_et, "not-an-email");
        Host.click(retrieve, R.string.retrieve_button);
        assertEquals(retrieve.getString(R.string.email_invalid), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        // A null request shows that no call was sent for the malformed email.
        assertNull(retrieve.request);

        type(retrieve, R.id.email_et, "nobody" + System.nanoTime() + "@example.com");
        Host.click(retrieve, R.string.retrieve_button);
        String notRecognised = retrieve.getString(R.string.email_not_recognised);
        assertTrue(Host.waitFor(() -> notRecognised.equals(error.getText().toString())));
        assertEquals(View.VISIBLE, error.getVisibility());

        String email = "retrieve" + System.nanoTime() + "@example.com";
        Host.server().addUser(email);
        type(retrieve, R.id.email_et, email);
        Host.click(retrieve, R.string.retrieve_button);
        assertTrue(Host.waitFor(() -> success.getVisibility() == View.VISIBLE));
        assertEquals(retrieve.getString(R.string.resent_account_number), success.getText().toString());
        assertEquals(View.GONE, error.getVisibility());
        // A success also empties the email field.
        assertEquals("", ((EditText) retrieve.findViewById(R.id.email_et)).getText().toString());
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call checks the next screen
     * started, in order.
     */
    private static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

}
