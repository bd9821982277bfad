/*
 * Drives the sign-up screen: it validates the form fields, builds a User with app version, push
 * token and any known location, and posts it through ApiClient's user API with Retrofit. A
 * submitting flag, set in doRegister and cleared on every validation failure, response, failure or
 * dialog cancel, makes taps during a pending submission do nothing. On each resume it checks
 * location permission and starts network-provider updates, and the first fix fills latitude,
 * longitude and, through Geocoder, the country fields that later submissions read. A successful
 * response saves the returned user and opens the dashboard as a fresh task, while error responses
 * are parsed for an email message.
 */
package com.jalrozo.megacash;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalrozo.megacash.api.ApiClient;
import com.jalrozo.megacash.model.User;
import com.jalrozo.megacash.util.AppUtils;
import com.jalrozo.megacash.util.LoadingDialog;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends BaseActivity implements LocationListener, View.OnClickListener {

    /**
     * Set once the user denies both location permissions with no rationale left to show; onResume
     * then stops requesting them.
     */
    boolean permissionDenied = false;
    /**
     * Guards doRegister against double taps; every path that ends a submission attempt must reset
     * it, or the register button stays inert.
     */
    public boolean submitting = false;
    /**
     * The in-flight register request, kept so onDestroy can cancel it.
     */
    Call<ResponseBody> registerCall = null;
    /**
     * Chooses between the email-only form and the full form; onCreate sets it false.
     */
    private boolean shortForm;
    private EditText firstNameEt, lastNameEt, dobEt, genderEt, emailEt, confirmEmailEt;

    private DatePickerDialog datePickerDialog;
    private PopupWindow genderPopup;
    private RadioGroup genderGroup;
    LocationManager locationManager;
    /**
     * Filled by onLocationChanged; they stay null until a fix arrives, and null values are passed
     * to the User as they are.
     */
    private String latitude = null, longitude = null, country = null, countryCode = null;
    /**
     * Birth date picked in the dialog, or null when none has been chosen, which submitFullForm
     * treats as missing.
     */
    private Calendar dob = null;

    static {
        // Lets vector drawables referenced from resources be inflated through the support library;
        // being static, it runs before any instance is created.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Converts density-independent pixels to pixels with the screen's metrics; at a density of
     * 3.0, 200 dp gives 600 px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        shortForm = false;

        firstNameEt = findViewById(R.id.first_name_et);
        lastNameEt = findViewById(R.id.last_name_et);
        dobEt = findViewById(R.id.dob_et);
        genderEt = findViewById(R.id.gender_et);
        emailEt = findViewById(R.id.email_et);
        confirmEmailEt = findViewById(R.id.confirm_email_et);

        // With shortForm set false just above, this takes the full-form branch unless isShortForm
        // is overridden.
        if (isShortForm()) {
            hideFullFormFields();
            hideLongFormDescription();
        } else {
            initDatePicker();
            hideShortFormDescription();
            // Only the full form wires the birth-date field to onClick, which opens the picker.
            dobEt.setOnClickListener(this);
        }
        // Runs for both forms, so all six error labels must exist in the layout even when their
        // fields are hidden.
        setErrorIcons();
        final View rootView = findViewById(R.id.activityRoot);
        final Context appContext = getApplicationContext();
        final LinearLayout bottomLinks = findViewById(R.id.bottomLinks);

        // hide the bottom links while the soft keyboard is shown
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {

                // The activity root shrinks while the keyboard takes screen space, so its gap to
                // the window's root view approximates the keyboard height; a 900 px gap at density
                // 3.0 exceeds 600 px (200 dp) and hides the links.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                if (heightDiff > dpToPx(appContext, 200)) {
                    bottomLinks.setVisibility(View.GONE);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bottomLinks.setVisibility(View.VISIBLE);
                        }
                    }, 10);
                }
            }
        });
    }


    /**
     * Upper-cases the first character and lower-cases the rest, so "fEMALE" becomes "Female"; an
     * empty string makes substring(0, 1) throw.
     */
    public static String capitalize(String str) {
        return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
    }

    public void Back(View view) {
        onBackPressed();
    }

    private void initDatePicker() {
        // The dialog opens on today's date.
        final Calendar dobCal = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(this, R.style.DatePickerDialogTheme,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        Calendar calendar = Calendar.getInstance();
                        // Hour, minute and second are zeroed so the chosen day is what gets
                        // formatted.
                        calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                        // The field shows the display format, while submitFullForm formats the
                        // same Calendar with AppUtils.dateFormat for the request.
                        dob = calendar;
                        String selectedDate = AppUtils.displayDateFormat.format(dob.getTime());
                        dobEt.setText(selectedDate);
                        Log.d("RegisterActivity", "Selected DOB " + selectedDate);
                    }
                },
                dobCal.get(Calendar.YEAR), dobCal.get(Calendar.MONTH), dobCal.get(Calendar.DAY_OF_MONTH));
        // An upper bound of now keeps future birth dates out of the picker.
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
    }

    private void hideFullFormFields() {
        firstNameEt.setVisibility(View.GONE);
        lastNameEt.setVisibility(View.GONE);
        dobEt.setVisibility(View.GONE);
        genderEt.setVisibility(View.GONE);
    }

    private void hideShortFormDescription() {
        LinearLayout layout = findViewById(R.id.short_form_description);
        layout.setVisibility(View.GONE);
    }

    private void hideLongFormDescription() {
        LinearLayout layout = findViewById(R.id.long_form_description);
        layout.setVisibility(View.GONE);
    }

    /**
     * Clears earlier messages before a new validation run; the name, birth date and gender labels
     * are touched only in the full form, where those fields are visible.
     */
    private void hideErrors() {
        TextView emailErrorTv = findViewById(R.id.email_error_tv);
        TextView confirmEmailErrorTv = findViewById(R.id.confirm_email_error_tv);
        emailErrorTv.setVisibility(View.GONE);
        confirmEmailErrorTv.setVisibility(View.GONE);
        if (!isShortForm()) {
            TextView firstNameErrorTv = findViewById(R.id.first_name_error_tv);
            TextView lastNameErrorTv = findViewById(R.id.last_name_error_tv);
            TextView dobErrorTv = findViewById(R.id.dob_error_tv);
            TextView genderErrorTv = findViewById(R.id.gender_error_tv);
            firstNameErrorTv.setVisibility(View.GONE);
            lastNameErrorTv.setVisibility(View.GONE);
            dobErrorTv.setVisibility(View.GONE);
            genderErrorTv.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the same arrow drawable on the left of every error label, whichever form is shown.
     */
    private void setErrorIcons() {
        TextView firstNameErrorTv = findViewById(R.id.first_name_error_tv);
        TextView lastNameErrorTv = findViewById(R.id.last_name_error_tv);
        TextView dobErrorTv = findViewById(R.id.dob_error_tv);
        TextView genderErrorTv = findViewById(R.id.gender_error_tv);
        TextView emailErrorTv = findViewById(R.id.email_error_tv);
        TextView confirmEmailErrorTv = findViewById(R.id.confirm_email_error_tv);

        firstNameErrorTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_up_float, 0, 0, 0);
        lastNameErrorTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_up_float, 0, 0, 0);
        dobErrorTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_up_float, 0, 0, 0);
        genderErrorTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_up_float, 0, 0, 0);
        emailErrorTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_up_float, 0, 0, 0);
        confirmEmailErrorTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_up_float, 0, 0, 0);
    }

    public String readField(int id) {
        EditText editText = findViewById(id);
        return editText.getText().toString().trim();
    }

    /**
     * Shared by both forms' callbacks: any 2xx goes to success handling, everything else to error
     * handling, and both end by hiding progress and re-enabling submission.
     */
    public void onRegisterResponse(Response<ResponseBody> response) {
        Log.d("RegisterActivity", "Response Code " + response.code());
        if (response.isSuccessful()) {
            Log.d("RegisterActivity", "Register Success");
            onRegisterSuccess(response);
        } else {
            Log.d("RegisterActivity", "Register Error");
            onRegisterError(response);
        }
        hideProgress();
        submitting = false;
    }


    //start location updates, or ask the user to turn location on
    protected void requestLocation(boolean requested) {
        // requested is true when called right after a permission grant, and then a disabled
        // location setting is left alone instead of opening the dialog. Updates come from the
        // network provider no more often than every 5000 ms and 5 m, with this activity as
        // listener.
        if (AppUtils.isLocationEnabled(this)) {
            Log.d("RegisterActivity", "bindLocationFetchService");
            try {
                locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, this);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } else {
            if (!requested)
                showLocationDialog();
        }
    }

    //on signup success
    public void onRegisterSuccess(Response<ResponseBody> response) {
        // The success toast is shown before parsing, so an IO or JSON error only prints a trace
        // and leaves the user on this screen.
        try {
            // A ResponseBody can be read once, so its text is kept for both logging and parsing.
            String body = response.body().string();
            Log.d("RegisterActivity", "Response Body " + body);
            AppUtils.showToast(this, getString(R.string.registration_msg_success));
            JSONObject jsonObject = new JSONObject(body);
            // getString on the "user" member yields its JSON text, which is parsed again into an
            // object for User.fromJson.
            JSONObject jsonUserObject = new JSONObject(jsonObject.getString("user"));
            User user = User.fromJson(jsonUserObject);
            AppUtils.saveUser(user, this);
            Log.d("RegisterActivity", "User");
            Log.d("RegisterActivity", user.toString());
            Intent intent = new Intent(this, DashboardActivity.class);
            // Clearing the task means Back from the dashboard does not return to this form.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onRegisterError(Response<ResponseBody> response) {
        try {
            // A 500 shows the server-error toast, and the error body is still parsed below.
            if (response.code() == 500) {
                AppUtils.showToast(RegisterActivity.this, getString(R.string.server_error));
            }
            String rErrorBody = response.errorBody().string();
            Log.d("RegisterActivity", "Response Body " + rErrorBody);
            JSONObject jErrorBody = new JSONObject(rErrorBody);
            // getString throws JSONException when "errors" or "email" is absent, which the catch
            // prints, so such a body changes no view; only the first email message is displayed.
            if (jErrorBody.getString("errors") != null) {
                Log.d("RegisterActivity", jErrorBody.getString("errors"));
                JSONObject jErrors = new JSONObject(jErrorBody.getString("errors"));
                if (jErrors.getString("email") != null) {
                    JSONArray emailArray = jErrors.getJSONArray("email");
                    TextView emailErrorTv = findViewById(R.id.email_error_tv);
                    emailErrorTv.setText(emailArray.get(0).toString());
                    emailErrorTv.setVisibility(View.VISIBLE);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard and clears old errors before validating, so labels from a previous
     * attempt never linger.
     */
    public void doRegister(View view) {
        if (!submitting) {
            submitting = true;
            View focus = getCurrentFocus();
            if (focus != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
            hideErrors();
            if (isShortForm())
                submitShortForm();
            else
                submitFullForm();
        }
    }

    public void gotoPrivacy(View view) {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        // REORDER_TO_FRONT brings an existing instance of the screen forward instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    public void gotoTermsPage(View view) {
        Intent intent = new Intent(this, TermsAndConditionsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    protected boolean isShortForm() {
        return shortForm;
    }

    //short form register. Requires user's email only.
    protected void submitShortForm() {
        // The email must pass AppUtils.isValidEmail and equal the trimmed confirmation exactly,
        // case included; each failure shows one message and re-enables submission.
        final String email = readField(R.id.email_et);
        if (!AppUtils.isValidEmail(email)) {
            TextView emailErrorTv = findViewById(R.id.email_error_tv);
            emailErrorTv.setText(R.string.email_invalid);
            emailErrorTv.setVisibility(View.VISIBLE);
            submitting = false;
        } else if (!email.equals(readField(R.id.confirm_email_et))) {
            TextView confirmEmailErrorTv = findViewById(R.id.confirm_email_error_tv);
            confirmEmailErrorTv.setText(R.string.confirm_email_unmatched);
            confirmEmailErrorTv.setVisibility(View.VISIBLE);
            submitting = false;
        } else {

            final User user = new User(email);
            user.setmAppVersion(getVersionName());
            user.setmPushToken(AppUtils.getFcmToken(getApplicationContext()));

            user.setmLat(latitude);
            user.setmLong(longitude);
            user.setmCountry(country);

            // The geocoded country code is preferred; without a fix or geocoder result,
            // AppUtils.getCountryCode supplies one.
            if (!AppUtils.isNullOrEmpty(countryCode)) {
                user.setmCountryCode(countryCode);
            } else {
                user.setmCountryCode(AppUtils.getCountryCode(RegisterActivity.this));
            }
            showProgress();
            registerCall = ApiClient.getUserApi().register(user);
            registerCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    onRegisterResponse(response);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A cancelled call, as onDestroy produces, only logs; other failures such as
                    // no network show the connection toast.
                    submitting = false;
                    hideProgress();
                    Log.d("RegisterActivity", "Register Failure");

                    if (call.isCanceled())
                        Log.e("RegisterActivity", "request was cancelled");
                    else {
                        AppUtils.showToast(RegisterActivity.this, getString(R.string.check_connection));
                    }
                }
            });
        }
    }

    //complete register form. Requires user's name, email, gender, and dob.
    protected void submitFullForm() {
        // Checks run in the order first name, last name, birth date, gender, email, confirmation
        // and stop at the first failure, so at most one error label shows per attempt.
        final String firstName = readField(R.id.first_name_et);
        if (firstName.isEmpty()) {
            TextView firstNameErrorTv = findViewById(R.id.first_name_error_tv);
            firstNameErrorTv.setText(R.string.enter_first_name);
            firstNameErrorTv.setVisibility(View.VISIBLE);
            submitting = false;
        } else {
            final String lastName = readField(R.id.last_name_et);
            if (lastName.isEmpty()) {
                TextView lastNameErrorTv = findViewById(R.id.last_name_error_tv);
                lastNameErrorTv.setText(R.string.enter_last_name);
                lastNameErrorTv.setVisibility(View.VISIBLE);
                submitting = false;
            } else {
                // date stays empty when no date was picked, which fails the check below.
                String date = "";
                if (dob != null)
                    date = AppUtils.dateFormat.format(dob.getTime());
                Log.d("RegisterActivity", date);
                if (!AppUtils.isNotEmpty(date)) {
                    TextView dobErrorTv = findViewById(R.id.dob_error_tv);
                    dobErrorTv.setText(R.string.enter_valid_dob);
                    dobErrorTv.setVisibility(View.VISIBLE);
                    submitting = false;
                } else {
                    final String dobString = date;
                    String gender = readField(R.id.gender_et).toLowerCase();
                    Log.d("RegisterActivity", gender);
                    if (gender.isEmpty()) {
                        TextView genderErrorTv = findViewById(R.id.gender_error_tv);
                        genderErrorTv.setText(R.string.enter_valid_gender);
                        genderErrorTv.setVisibility(View.VISIBLE);
                        submitting = false;
                    } else {

                        // The lowercased field text is mapped by AppUtils.getGenderValue to the
                        // value sent in the request.
                        final String genderVal = AppUtils.getGenderValue(RegisterActivity.this, gender);
                        final String email = readField(R.id.email_et);
                        if (!AppUtils.isValidEmail(email)) {
                            TextView emailErrorTv = findViewById(R.id.email_error_tv);
                            emailErrorTv.setText(R.string.email_invalid);
                            emailErrorTv.setVisibility(View.VISIBLE);
                            submitting = false;
                        } else if (!email.equals(readField(R.id.confirm_email_et))) {
                            TextView confirmEmailErrorTv = findViewById(R.id.confirm_email_error_tv);
                            confirmEmailErrorTv.setText(R.string.confirm_email_unmatched);
                            confirmEmailErrorTv.setVisibility(View.VISIBLE);
                            submitting = false;
                        } else {
                            // The dialog cannot be dismissed by tapping outside or Back, so
                            // submitting stays true until one of its buttons is pressed; only the
                            // positive button sends the request.
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.registration_alert_title)
                                    .setMessage(R.string.registration_alert_msg)
                                    .setCancelable(false)
                                    .setIconAttribute(android.R.attr.alertDialogIcon)
                                    .setPositiveButton(R.string.registration_alert_confirm_btn, (dialog, which) -> {
                                        // Location fields are read at confirmation time, so a fix
                                        // that arrives while the dialog is open is included.
                                        final User user = new User(firstName, lastName, dobString, genderVal, email);
                                        user.setmAppVersion(getVersionName());
                                        user.setmPushToken(AppUtils.getFcmToken(getApplicationContext()));

                                        user.setmLat(latitude);
                                        user.setmLong(longitude);
                                        user.setmCountry(country);

                                        if (!AppUtils.isNullOrEmpty(countryCode)) {
                                            user.setmCountryCode(countryCode);
                                        } else {
                                            user.setmCountryCode(AppUtils.getCountryCode(RegisterActivity.this));
                                        }
                                        showProgress();
                                        registerCall = ApiClient.getUserApi().register(user);
                                        registerCall.enqueue(new Callback<ResponseBody>() {
                                            @Override
                                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                onRegisterResponse(response);
                                            }

                                            @Override
                                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                Log.d("RegisterActivity", "Register Failure");
                                                LoadingDialog.showProgress(RegisterActivity.this, false);
                                                submitting = false;
                                                if (call.isCanceled())
                                                    Log.e("RegisterActivity", "request was cancelled");
                                                else {
                                                    AppUtils.showToast(RegisterActivity.this, getString(R.string.check_connection));
                                                }
                                            }
                                        });

                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Declining re-enables submission without sending
                                            // anything.
                                            submitting = false;
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            }
        }
    }

    //ask for the location permissions unless already granted
    protected void requestLocationPermission() {
        // Both permissions are requested only when neither coarse nor fine is granted; if either
        // is, location updates start at once. Request code 101 is the one
        // onRequestPermissionsResult matches.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            Log.d("RegisterActivity", "Permission not granted");
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION},
                    101);
        } else {
            Log.d("RegisterActivity", "Permission already granted");
            requestLocation(false);
        }
    }

    //move user to login screen
    public void navigateToLoginScreen(View view) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        Log.d("RegisterActivity", String.valueOf(view.getId()));
        // Only the birth-date field is registered with this listener, and only in the full form,
        // where initDatePicker has created the dialog.
        switch (view.getId()) {
            case R.id.dob_et:
                Log.d("RegisterActivity", "Dob clicked");
                datePickerDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling makes the pending callback's onFailure see isCanceled and only log, rather
        // than toasting over a finished screen.
        if (registerCall != null) {
            registerCall.cancel();
        }
        // Location updates still waiting for a first fix stop with the screen.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("RegisterActivity", "onLocationChanged");
        if (location != null) {
            // Coordinates are stored as decimal strings, the form the User setters receive.
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                // One address is requested; any failure, including an empty result list, is
                // swallowed and leaves country and countryCode as they were.
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                country = addresses.get(0).getCountryName();
                countryCode = addresses.get(0).getCountryCode();
            } catch (Exception e) {
            }
            locationManager.removeUpdates(this); // remove it after location changes
            Log.d("RegisterActivity", latitude + " - " + longitude + " - " + country + " - " + countryCode);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            // Location Permission
            case 101: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // With both granted, updates start with requested true, so a disabled location
                    // setting does not raise the dialog straight after the grant.
                    Log.d("RegisterActivity", "Permission granted now");
                    requestLocation(true);

                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED && grantResults[1] == PackageManager.PERMISSION_DENIED) {
                    Log.d("RegisterActivity", "Permission denied");

                    // If either permission can still show a rationale, permissionDenied stays
                    // false and the next resume asks again.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1]);
                    if (!showRationale) {// user denied with "never ask again", so stop asking
                        Log.d("RegisterActivity", "show Rational is true, You can not request permission again and can only redirect to settings");
                        permissionDenied = true;
                    } else {
                        Log.d("RegisterActivity", "show Rational is false");
                    }

                }

            }
            // Mixed results, one permission granted and one denied, match neither branch and
            // change nothing.
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so permission is rechecked and, when granted,
        // location updates are requested again each time.
        if (!permissionDenied) { //if permission denied by user, don't ask it again
            requestLocationPermission();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }



    /**
     * Shows the gender choice in a focusable full-screen popup and, on confirm, writes the chosen
     * option back to the gender field.
     */
    public void showGenderPopup(final View view) {

        LayoutInflater inflater = (LayoutInflater)
                getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.gender_selector_dialog, null);

        genderPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        genderPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        genderPopup.setOutsideTouchable(true);
        genderPopup.setIgnoreCheekPress();

        genderGroup = popupView.findViewById(R.id.gender_rg);

        // The field text is matched against "male" and "female"; anything else, including an empty
        // field, preselects male.
        String currentGender = ((EditText) (findViewById(R.id.gender_et))).getText().toString().toLowerCase();

        switch (currentGender) {
            case "male":
                genderGroup.check(R.id.radio_male);
                break;
            case "female":
                genderGroup.check(R.id.radio_female);
                break;
            default:
                genderGroup.check(R.id.radio_male);
        }


        Button cancelBtn = popupView.findViewById(R.id.gender_cancel_btn);
        Button confirmBtn = popupView.findViewById(R.id.gender_confirm_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText genderEt = findViewById(R.id.gender_et);
                // The choice is stored as the capitalized localized string, which submitFullForm
                // later lowercases and maps through AppUtils.getGenderValue.
                switch (genderGroup.getCheckedRadioButtonId()) {
                    case R.id.radio_male:
                        genderEt.setText(capitalize(getResources().getString(R.string.male_text)));
                        break;
                    case R.id.radio_female:
                        genderEt.setText(capitalize(getResources().getString(R.string.female_text)));
                        break;
                }
                genderPopup.dismiss();

            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the popup and leaves the field unchanged.
                genderPopup.dismiss();

            }
        });
    }

}
