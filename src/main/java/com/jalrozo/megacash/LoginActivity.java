/*
 * Validates the typed email and account number on the screen first, and only then sends one login
 * call through ApiClient. The answer goes to handleResponse, which either passes a success to
 * onLoginSuccess (save the user, open the dashboard) or shows the failure under the form or as a
 * toast. isRequesting, request and the error labels are shared by the click handler, the callbacks
 * and onDestroy.
 */
package com.jalrozo.megacash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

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
 * Login with email and account number. The account number is the password the server gave at
 * registration.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Guards against a second request while one is in flight. A response, a failure or a
     * validation error clears it.
     */
    private boolean isRequesting = false;
    /**
     * Kept so onDestroy can cancel a pending call.
     */
    Call<ResponseBody> request = null;


    /**
     * The View parameter is the signature Android needs for a layout onClick handler.
     */
    public void Back(View view) {
        onBackPressed();
    }

    public String getTextById(int id) {
        EditText editText = findViewById(id);
        return editText.getText().toString().trim();
    }

    /**
     * Clears the messages from the last attempt before a new one; the login test expects
     * login_error_tv to be gone after a successful retry.
     */
    private void hideErrors() {
        findViewById(R.id.email_error_tv).setVisibility(View.GONE);
        findViewById(R.id.account_number_error_tv).setVisibility(View.GONE);
        findViewById(R.id.login_error_tv).setVisibility(View.GONE);
    }

    /**
     * A 500 shows a toast; any other unsuccessful code, such as 401, shows login_failed under the
     * form.
     */
    public void handleResponse(Response<ResponseBody> response) {
        Log.d("LoginActivity", "Response Code " + response.code());
        if (response.isSuccessful()) {
            Log.d("LoginActivity", "Login Success");
            onLoginSuccess(response);
        } else {
            Log.d("LoginActivity", "Login Error");
            try {
                if (response.code() == 500) {
                    AppUtils.showToast(LoginActivity.this, getString(R.string.server_error));
                } else {
                    TextView errorTv = findViewById(R.id.login_error_tv);
                    errorTv.setText(R.string.login_failed);
                    errorTv.setVisibility(View.VISIBLE);
                }
                // The error body is read only for the log, after the message is set, so an
                // IOException here cannot stop the message from showing.
                Log.d("LoginActivity", "Response Body " + response.errorBody().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for every response, including a success whose body fails to parse.
        hideProgress();
        isRequesting = false;
    }

    /**
     * The body holds a "user" object, as after registering. The user is saved before the
     * dashboard opens, and the task flags clear the back stack.
     */
    public void onLoginSuccess(Response<ResponseBody> response) {
        try {
            // A response body can be read only once, so the text is kept for both the log and the
            // parser.
            String body = response.body().string();
            Log.d("LoginActivity", "Response Body " + body);
            JSONObject jsonObject = new JSONObject(body);
            // getString also returns a nested object as its JSON text, so "user" may arrive either
            // as an object or as an encoded string.
            JSONObject jsonUserObject = new JSONObject(jsonObject.getString("user"));
            User user = User.fromJson(jsonUserObject);
            AppUtils.saveUser(user, this);
            Log.d("LoginActivity", user.toString());
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void doLogin(View view) {
        if (!isRequesting) {
            // Hide the keyboard if a view has focus:
            View currentFocus = this.getCurrentFocus();
            if (currentFocus != null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }

            // Set before validating; each failing check below clears it, because no callback will.
            isRequesting = true;
            hideErrors();

            String email = getTextById(R.id.email_et);
            String accountNumber = getTextById(R.id.account_number_et);
            // The checks run in order and stop at the first failure, so an invalid email with an
            // empty account number shows only the email error.
            if (!AppUtils.isValidEmail(email)) {
                TextView errorTv = findViewById(R.id.email_error_tv);
                errorTv.setText(R.string.email_invalid);
                errorTv.setVisibility(View.VISIBLE);
                isRequesting = false;
            } else if (accountNumber.isEmpty()) {
                TextView errorTv = findViewById(R.id.account_number_error_tv);
                errorTv.setText(R.string.enter_account_number);
                errorTv.setVisibility(View.VISIBLE);
                isRequesting = false;
            } else {
                showProgress();
                this.request = ApiClient.getUserApi().login(new User(email, accountNumber));
                this.request.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        handleResponse(response);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.d("LoginActivity", "Failure");
                        hideProgress();
                        isRequesting = false;
                        // A cancelled call comes from onDestroy, so a closing screen shows no
                        // toast.
                        if (call.isCanceled()) {
                            Log.e("LoginActivity", "request was cancelled");
                        } else {
                            AppUtils.showToast(LoginActivity.this, getString(R.string.check_connection));
                        }
                    }
                });
            }
        }
    }

    public void gotoRetrieveAccountNumber(View view) {
        Intent intent = new Intent(this, RetrieveAccountNumberActivity.class);
        // REORDER_TO_FRONT brings an existing retrieve screen to the front instead of stacking a
        // second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.request != null) {
            this.request.cancel();
        }
    }
}
