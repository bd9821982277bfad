/*
 * Lets the user ask for their account number to be resent by entering an email address.
 * doRetrieveAccountNumber checks the address locally, then sends it wrapped in a User to the user
 * API's forgetPassword call without blocking the screen. The reply reaches handleResponse, or the
 * callback's onFailure if the call fails, and each path updates the inline messages and toasts.
 * The isRequesting flag blocks a second send while one is pending and is cleared on every outcome.
 * The pending call is kept in request so onDestroy can cancel it.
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
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetrieveAccountNumberActivity extends BaseActivity {

    /**
     * True from the moment a tap is accepted until validation fails or the call answers or fails,
     * so repeated taps on the button do nothing in between.
     */
    private boolean isRequesting = false;
    private EditText emailEditText;
    /**
     * Holds the last call sent so onDestroy can cancel it. It stays null until the first valid
     * email is sent.
     */
    Call<ResponseBody> request = null;


    public void Back(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public String getTextById(int id) {
        EditText editText = findViewById(id);
        return editText.getText().toString().trim();
    }

    /**
     * Runs for every HTTP reply, whatever the status code. Only 2xx replies count as success. Both
     * branches end by hiding the progress indicator and clearing isRequesting.
     */
    public void handleResponse(Response<ResponseBody> response) {
        Log.d("RetrieveAccountNumber", "Response Code " + response.code());
        if (response.isSuccessful()) {
            Log.d("RetrieveAccountNumber", "Success");
            try {
                // The body is read only to log it. Reading it uses up the stream, so it cannot be
                // read a second time.
                Log.d("RetrieveAccountNumber", "Response Body " + response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }

            TextView successTv = findViewById(R.id.retrieve_success_tv);
            successTv.setText(R.string.resent_account_number);
            successTv.setVisibility(View.VISIBLE);
            // Clearing the field after a resend means a second tap fails local validation instead
            // of sending the same address again.
            emailEditText.setText("");
            AppUtils.showToast(RetrieveAccountNumberActivity.this, getString(R.string.resent_account_number));
        } else {
            Log.d("RetrieveAccountNumber", "Error");
            try {
                // A 500 adds a server-error toast on top of the inline "not recognised" message.
                // The message is shown before the error body is read, so a failed read skips only
                // the log.
                if(response.code() == 500){
                    AppUtils.showToast(RetrieveAccountNumberActivity.this, getString(R.string.server_error));
                }
                TextView errorTv = findViewById(R.id.email_error_tv);
                errorTv.setText(R.string.email_not_recognised);
                errorTv.setVisibility(View.VISIBLE);
                Log.d("RetrieveAccountNumber", "Response Body " + response.errorBody().string());
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        hideProgress();
        isRequesting = false;
    }


    public void doRetrieveAccountNumber(View view) {
        if (!isRequesting) {
            // Hide the keyboard if a view has focus:
            View currentFocus = this.getCurrentFocus();
            if (currentFocus != null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }

            // Set before validation. On an invalid address it is cleared at once, because no
            // network call follows.
            isRequesting = true;
            TextView errorTv = findViewById(R.id.retrieve_success_tv);
            errorTv.setVisibility(View.GONE);

            errorTv = findViewById(R.id.email_error_tv);
            errorTv.setVisibility(View.GONE);

            String email = getTextById(R.id.email_et);
            boolean isEmail = AppUtils.isValidEmail(email);
            if (!isEmail) {
                errorTv.setText(R.string.email_invalid);
                errorTv.setVisibility(View.VISIBLE);
                isRequesting = false;
            } else {
                User user = new User(email);

                showProgress();
                this.request = ApiClient.getUserApi().forgetPassword(user);

                // On Android, Retrofit runs these callbacks on the main thread, so handleResponse
                // and the toasts can change views directly.
                this.request.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        handleResponse(response);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.d("RetrieveAccountNumber", "Failure");
                        hideProgress();
                        isRequesting = false;
                        // A call cancelled by onDestroy ends up here. It is only logged, so no
                        // connection toast appears for a screen that is closing.
                        if (call.isCanceled()) {
                            Log.e("RetrieveAccountNumber", "request was cancelled");
                        }else{
                            AppUtils.showToast(RetrieveAccountNumberActivity.this, getString(R.string.check_connection));
                        }
                    }
                });
            }

        }


    }

    public void gotoTermsPage(View view) {
        Intent intent = new Intent(this, TermsAndConditionsActivity.class);
        // If the terms screen is already in the back stack, it is moved to the front rather than
        // created again.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }


    public void gotoPrivacy(View view) {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_retrieve_account_number);
        emailEditText = findViewById(R.id.email_et);
        TextView errorTv = findViewById(R.id.email_error_tv);
        // The arrow icon is attached once here, so every later showing of the error message,
        // invalid or not recognised, carries it.
        errorTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_up_float, 0, 0, 0);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.request != null) {
            this.request.cancel();
        }
    }
}
