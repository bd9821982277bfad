/*
 * Drives the account settings screen: it shows the stored user's profile and turns taps into
 * asynchronous Retrofit calls for push status, logout, account-number resend, account deletion,
 * language change and ad category preferences. onCreateView loads the user, whose token goes out
 * as a Bearer header on every call except the resend, and routes taps to onClick. onClick then
 * dispatches to the request and dialog methods. Each request enqueues a call whose callback hands
 * the response to a matching on...Response method, or to handleFailure, and those clear
 * requestInProgress and hide the progress indicator. The category popup waits for two parallel
 * calls, joined by the categoriesLoaded and categoryIdsLoaded flags, and onDestroy cancels
 * whatever is held in call and categoriesCall.
 */
package com.jalrozo.megacash.dashboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalrozo.megacash.BaseActivity;
import com.jalrozo.megacash.DashboardActivity;
import com.jalrozo.megacash.R;
import com.jalrozo.megacash.adapter.CheckBoxAdapter;
import com.jalrozo.megacash.api.ApiClient;
import com.jalrozo.megacash.model.Category;
import com.jalrozo.megacash.model.User;
import com.jalrozo.megacash.util.AppUtils;
import com.jalrozo.megacash.util.LocaleWrapper;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements View.OnClickListener itself, so a single onClick switch serves the five tappable
 * views wired up in onCreateView.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView. The request methods read its token, so they can only run once the view
     * has been created.
     */
    protected User user;
    private RadioGroup languageGroup;
    /**
     * Holds whichever popup was opened last, language or categories. The confirm and cancel
     * listeners and onSaveCategoriesResponse close it through this reference or the one passed
     * along.
     */
    private PopupWindow popup;
    private TextView languageText;
    SwitchCompat pushSwitch;
    /**
     * Kept in a field so resetPushSwitch can detach and then reattach this same listener.
     */
    CompoundButton.OnCheckedChangeListener pushSwitchListener;
    /**
     * Checked by setPushStatus, logout, resendAccountNumber and the delete dialog before they
     * start a request. Every response handler and handleFailure sets it back to false.
     */
    public boolean requestInProgress = false;
    /**
     * Stays null until the first successful onCategoryIdsResponse. buildCategoryItems and
     * showCategoriesDialog read it only after categoryIdsLoaded is true.
     */
    private int[] selectedCategoryIds;
    /**
     * Holds the raw category list from the categories endpoint. It starts empty, so building items
     * before a response yields an empty list.
     */
    private JSONArray categories = new JSONArray();
    /**
     * Each flag is set by its own response handler. The popup is built only when both are true,
     * and they are cleared again when the popup is confirmed or cancelled, or when the categories
     * button is tapped.
     */
    private boolean categoriesLoaded = false, categoryIdsLoaded = false;
    /**
     * Shared by most requests. Each new request overwrites it, so onDestroy can cancel only the
     * most recent one.
     */
    Call<ResponseBody> call = null;
    /**
     * Kept apart from call because fetchCategoryIds runs at the same time as fetchCategories, and
     * both calls must stay reachable for cancellation.
     */
    Call<ResponseBody> categoriesCall = null;
    CheckBoxAdapter categoryAdapter = null;

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    /**
     * Linear scan that stops at the first match. For example, contains({3, 7}, 7) returns true and
     * contains({}, 7) returns false. A null array makes the for-each throw NullPointerException.
     */
    public static boolean contains(int[] array, int key) {
        boolean result = false;
        for(int a : array) {
            if(a == key) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Turns each object in categories into a Category and marks it selected when its category_id
     * appears in selectedCategoryIds. For example, [{"category_id":3,"title":"Sports"}] with
     * selected ids {3, 7} gives one selected item titled Sports. The casts throw
     * ClassCastException if category_id is not an Integer or title is not a String, and a missing
     * key throws JSONException.
     */
    private ArrayList<Category> buildCategoryItems() throws JSONException {
        String text;
        ArrayList<Category> categoryList = new ArrayList<Category>();
        for (int i = 0; i < categories.length(); i++) {
            Category item = new Category();
            item.setSelected(contains(selectedCategoryIds,(Integer) categories.getJSONObject(i).get("category_id")));
            text = (String) categories.getJSONObject(i).get("title");
            item.setCategory(text);
            item.setCategoryId((Integer) categories.getJSONObject(i).get("category_id"));
            categoryList.add(item);
        }
        return categoryList;
    }

    /**
     * Common failure path for every enqueued call. It resets the loading state and the request
     * flag, then reports the failure unless the call was cancelled.
     */
    public void handleFailure(Call<ResponseBody> call, Throwable t, String type) {
        Log.d("SettingsFragment", "Failure");
        setLoading(false);
        requestInProgress = false;
        // A cancelled call, as from onDestroy, only logs, so no toast is shown for a screen that
        // is going away.
        if(call.isCanceled()) {
            Log.e("SettingsFragment", "request was cancelled");
        }
        else {
            AppUtils.showToast(getContext(), getString(R.string.check_connection));
        }
        // Only push_status does extra work here: the switch has already moved under the user's
        // finger and is flipped back. The other types add nothing.
        switch(type) {
            case "logout":
                break;
            case "push_status":
                resetPushSwitch();
                break;
            case "delete_account":
                break;
        }
    }

    /**
     * On success it confirms the resend with a toast. Any other code goes to handleErrorResponse,
     * and both paths release the request flag and the indicator.
     */
    public void onResendResponse(Response<ResponseBody> response) {
        Log.d("SettingsFragment", "Response Code " + response.code());
        if(response.isSuccessful()) {
            Log.d("SettingsFragment", "Success");
            try {
                // Reading the body consumes it, and here it is read only for the log.
                Log.d("SettingsFragment", "Response Body " + response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
            AppUtils.showToast(getActivity(), getString(R.string.resent_account_number));
        }
        else {
            Log.d("SettingsFragment", "Error");
            handleErrorResponse(response);
        }
        requestInProgress = false;
        setLoading(false);
    }

    /**
     * The popup is closed only on success and only after the body was read without an IOException.
     * On an error response it stays open, so the user can try again.
     */
    public void onSaveCategoriesResponse(Response<ResponseBody> response, PopupWindow popup) {
        Log.d("SettingsFragment", "Response Code " + response.code());
        if(response.isSuccessful()) {
            Log.d("SettingsFragment", "Save Categories Success");
            try {
                Log.d("SettingsFragment", "Response Body " + response.body().string());
                popup.dismiss();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.d("SettingsFragment", "Save Categories Error");
            handleErrorResponse(response);
        }
        requestInProgress = false;
        setLoading(false);
    }

    /**
     * Receives the isChecked value captured when the request started, so the toast and the saved
     * state match what the user asked for.
     */
    public void onPushStatusResponse(Response<ResponseBody> response, boolean isChecked) {
        Log.d("SettingsFragment", "Response Code " + response.code());
        if(response.isSuccessful()) {
            Log.d("SettingsFragment", "Push Status Success");
            String status = isChecked ? getString(R.string.on) : getString(R.string.off);
            String message = getString(R.string.push_turned, status);
            AppUtils.showToast(getContext(), message);
            try {
                Log.d("SettingsFragment", "Response Body " + response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The local preference and the jackpot update setting change only after the server
            // accepts the new status.
            AppUtils.setPushStatus(getContext(), isChecked);
            AppUtils.setJackpotUpdates(isChecked);
        }
        else {
            Log.d("SettingsFragment", "Push Status Error");
            // The server refused, so the switch is moved back to match the status still stored.
            resetPushSwitch();
            handleErrorResponse(response);
            AppUtils.showToast(getContext(), getString(R.string.push_status_not_changed));
        }
        requestInProgress = false;
        setLoading(false);
    }

    /**
     * Fills the profile fields and shows "-" for a null user or for any empty field. It writes to
     * languageText, so it must run after that field is assigned.
     */
    protected void bindUserInfo(User user, View view) {
        String text;
        // Get user info textviews
        TextView firstName = view.findViewById(R.id.first_name_info);
        text = (user != null && !AppUtils.isNullOrEmpty(user.getmFirstName())) ? user.getmFirstName() : "-";
        firstName.setText(text);

        TextView lastName = view.findViewById(R.id.last_name_info);
        text = (user != null && !AppUtils.isNullOrEmpty(user.getmLastName())) ? user.getmLastName() : "-";
        lastName.setText(text);

        TextView dob = view.findViewById(R.id.dob_info);
        text = (user != null && !AppUtils.isNullOrEmpty(user.getmDOB())) ? user.getmDOB() : "-";
        // Only a real value is reformatted. If parsing with AppUtils.dateFormat fails, the raw
        // stored string is shown unchanged.
        if(!text.equalsIgnoreCase("-")) {
            try {
                Date date = AppUtils.dateFormat.parse(text);
                text = AppUtils.displayDateFormat.format(date);

            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }
        dob.setText(text);

        TextView gender = view.findViewById(R.id.gender_info_tv);
        text = (user != null && !AppUtils.isNullOrEmpty(user.getmGender())) ? user.getmGender() : "-";
        // Any value other than "male" (compared without case) is shown as the female text.
        if(!text.equalsIgnoreCase("-")) {
            text = text.equalsIgnoreCase("male") ? getString(R.string.male_text) : getString(R.string.female_text);
        }
        gender.setText(text);

        TextView email = view.findViewById(R.id.email_info);
        text = (user != null && !AppUtils.isNullOrEmpty(user.getmEmail())) ? user.getmEmail() : "-";
        email.setText(text);
        // Only "en" and "es" set a label. For any other locale, the text set in the layout stays
        // as it is.
        switch (LocaleWrapper.getLocale(getContext())) {
            case "en":
                languageText.setText(R.string.english);
                break;
            case "es":
                languageText.setText(R.string.spanish);
                break;
        }
    }

    /**
     * Ignores an empty string and the language already in use. Otherwise it stores the new locale
     * and refreshes the text that lives outside this fragment's rebuilt view.
     */
    public void setLanguage(String langString) {
        if(!langString.equalsIgnoreCase("") && !LocaleWrapper.getLocale(getContext()).equalsIgnoreCase(langString)) {
            LocaleWrapper.setLocale(getContext(), langString);
            FragmentManager fm = getFragmentManager();
            // Detaching and reattaching the fragment in one transaction recreates its view, so
            // onCreateView runs again and picks up strings in the new locale.
            FragmentTransaction ft = fm.beginTransaction().detach(SettingsFragment.this);
            ft.attach(SettingsFragment.this).commit();
            // The bottom navigation belongs to the activity and is not rebuilt by the reattach, so
            // its titles are reloaded here.
            updateMenuTitles();
            updatePushText();
        }
    }

    /**
     * Posts the chosen ids with the user's token. It does not check requestInProgress. The popup
     * is passed along so the success handler can close it.
     */
    public void saveCategories(ArrayList<Integer> categories, PopupWindow popup) {
        String token = "Bearer " + user.getmToken();
        setLoading(true);
        call = ApiClient.getAdsApi().saveCategoryPreferences(categories, token);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                onSaveCategoriesResponse(response, popup);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // With this type, handleFailure only logs or shows a toast, and the category popup
                // stays open.
                handleFailure(call, t, "delete_account");
            }
        });
    }

    /**
     * Sends "on" or "off" to the server. A tap made while another request is pending is dropped
     * without reverting the switch.
     */
    public void setPushStatus(boolean isChecked) {
        if(!requestInProgress) {
            requestInProgress = true;
            String token = "Bearer " + user.getmToken();
            String status = isChecked ? "on" : "off";
            setLoading(true);
            call = ApiClient.getUserApi().updatePushStatus(status, token);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    onPushStatusResponse(response, isChecked);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    handleFailure(call, t, "push_status");
                }
            });
        }
    }

    /**
     * Sends the logout request. Whatever the outcome, onLogoutResponse ends in
     * navigateToDashboard.
     */
    public void logout() {
        if(!requestInProgress) {
            requestInProgress = true;
            String token = "Bearer " + user.getmToken();
            setLoading(true);
            call = ApiClient.getUserApi().logout(token);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    onLogoutResponse(response);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    handleFailure(call, t, "logout");
                }
            });
        }
    }

    /**
     * Both branches call navigateToDashboard, so the local session is cleared even when the server
     * rejects the logout.
     */
    public void onLogoutResponse(Response<ResponseBody> response) {
        Log.d("SettingsFragment", "Response Code " + response.code());
        if(response.isSuccessful()) {
            Log.d("SettingsFragment", "Logout Success");
            AppUtils.showToast(getContext(), getString(R.string.logout_success));
            try {
                Log.d("SettingsFragment", "Response Body " + response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
            navigateToDashboard();
        }
        else {
            Log.d("SettingsFragment", "Logout Error");
            handleErrorResponse(response);
            navigateToDashboard();
        }
        requestInProgress = false;
        setLoading(false);
    }

    /**
     * Assumes the host activity is a BaseActivity, which owns the progress indicator. Does nothing
     * once the fragment is detached, which is where the failure of a call cancelled in onDestroy
     * arrives.
     */
    public void setLoading(boolean enabled) {
        if(getActivity() == null) {
            return;
        }
        if(enabled) {
            ((BaseActivity) getActivity()).showProgress();
        }else {
            ((BaseActivity) getActivity()).hideProgress();
        }
    }

    /**
     * Asks the server to send the account number again by posting a User built from the stored
     * email alone. The local user declared below shadows the field for the rest of this method.
     */
    public void resendAccountNumber() {
        if(!requestInProgress) {
            requestInProgress = true;
            String token = "Bearer" + user.getmToken();
            String email = user.getmEmail();
            User user = new User(email);
            setLoading(true);
            call = ApiClient.getUserApi().forgetPassword(user);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    onResendResponse(response);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // handleFailure takes no type-specific action for this request beyond the
                    // common reset and toast.
                    handleFailure(call, t, "logout");
                }
            });
        }
    }

    /**
     * Only success clears the session and leaves the screen. On an error the user stays in
     * settings, with the server's error logged.
     */
    public void onDeleteAccountResponse(Response<ResponseBody> response) {
        Log.d("SettingsFragment", "Response Code " + response.code());
        if(response.isSuccessful()) {
            Log.d("SettingsFragment", "Delete Account Success");
            AppUtils.showToast(getContext(), getString(R.string.account_deleted));
            try {
                Log.d("SettingsFragment", "Response Body " + response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
            navigateToDashboard();
        }
        else {
            Log.d("SettingsFragment", "Delete Account Error");
            handleErrorResponse(response);
        }
        requestInProgress = false;
        setLoading(false);
    }

    /**
     * Nothing is sent until the positive button is pressed. The negative button has no listener,
     * so it only closes the dialog.
     */
    public void showDeleteAccountDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.account_delete_title)
                .setMessage(R.string.account_delete_msg)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setPositiveButton(R.string.account_delete_button_text, (dialog, which) -> {
                    // The request starts only if no other request from this screen is pending.
                    if(!requestInProgress) {
                        String token = "Bearer " + user.getmToken();
                        setLoading(true);
                        call = ApiClient.getUserApi().deactivate(token);
                        call.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                onDeleteAccountResponse(response);
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                handleFailure(call, t, "delete_account");
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }


    /**
     * Only a 500 response shows a toast. Any other error code is just logged with its error body.
     */
    public void handleErrorResponse(Response<ResponseBody> response) {
        try {
            if(response.code() == 500)
                AppUtils.showToast(getActivity(), getString(R.string.server_error));
            Log.d("SettingsFragment", "Response Body " + response.errorBody().string());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the stored user and jackpot updates, then restarts DashboardActivity. Used after
     * logout and after a successful account deletion.
     */
    public void navigateToDashboard(){
        AppUtils.clearUser(getContext());
        AppUtils.setJackpotUpdates(false);
        setLoading(false);
        Intent intent = new Intent(getActivity(), DashboardActivity.class);
        // NEW_TASK together with CLEAR_TASK removes the existing activities of the task, so Back
        // cannot return to this signed-in settings screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getActivity().startActivity(intent);
    }

    /**
     * Parses the body as a JSON array and marks the list as loaded. The popup appears only if the
     * preference response has already arrived. An IOException or JSONException leaves the flag
     * false, so the popup never opens for this attempt.
     */
    public void onCategoriesResponse(Response<ResponseBody> response) {
        Log.d("SettingsFragment", "Response Code " + response.code());
        if(response.isSuccessful()) {
            Log.d("SettingsFragment", "Get Categories Success");
            try {
                String responseStr = response.body().string();
                categories = new JSONArray(responseStr);
                categoriesLoaded = true;
                // Whichever of the two category responses arrives second is the one that actually
                // builds the popup.
                showCategoriesDialog();
                Log.d("SettingsFragment", "Response Body " + responseStr);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.d("SettingsFragment", "Get Categories Error");
            handleErrorResponse(response);
        }
        requestInProgress = false;
        setLoading(false);
    }

    /**
     * Fetches every available category through call. It runs in parallel with fetchCategoryIds,
     * and neither one checks requestInProgress.
     */
    public void fetchCategories() {
        String token = "Bearer " + user.getmToken();
        setLoading(true);
        call = ApiClient.getAdsApi().getCategories(token);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                onCategoriesResponse(response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleFailure(call, t, "delete_account");
            }
        });
    }

    /**
     * Expects an object with a "categories" array of ids. For example, {"categories":[3,7,12]}
     * becomes selectedCategoryIds = {3, 7, 12}.
     */
    public void onCategoryIdsResponse(Response<ResponseBody> response) {
        Log.d("SettingsFragment", "Response Code " + response.code());
        if(response.isSuccessful()) {
            Log.d("SettingsFragment", "Get Categories Success");
            try {
                String responseStr = response.body().string();
                Log.d("SettingsFragment", "Response Body " + responseStr);
                JSONObject responseJson = new JSONObject(responseStr);
                JSONArray selectedCategories = (JSONArray) responseJson.get("categories");
                selectedCategoryIds = new int[selectedCategories.length()];
                for(int i = 0; i < selectedCategories.length(); i++) {
                    // org.json optInt gives 0 for an entry that cannot be read as a number.
                    selectedCategoryIds[i] = selectedCategories.optInt(i);
                }
                categoryIdsLoaded = true;
                showCategoriesDialog();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.d("SettingsFragment", "Get Categories Error");
            handleErrorResponse(response);
        }
        requestInProgress = false;
        setLoading(false);
    }

    /**
     * Fetches the user's saved category ids through categoriesCall, so this call does not
     * overwrite the one made by fetchCategories.
     */
    public void fetchCategoryIds() {
        String token = "Bearer " + user.getmToken();
        setLoading(true);
        categoriesCall = ApiClient.getAdsApi().getCategoryPreferences(token);
        categoriesCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                onCategoryIdsResponse(response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                handleFailure(call, t, "delete_account");
            }
        });
    }

    /**
     * Opens a full-screen language picker with the current locale pre-checked. Confirming applies
     * the choice through setLanguage, and either button closes the popup.
     */
    protected void showLanguageDialog() {
        View popupLayout = null;
        LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(layoutInflater != null)
            popupLayout = layoutInflater.inflate(R.layout.language_selector_dialog, null);
        // The last argument makes the popup focusable, so it takes key events such as Back while
        // it is open.
        popup = new PopupWindow(popupLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.showAtLocation(popupLayout, Gravity.CENTER, 0, 0);
        popup.setOutsideTouchable(true);
        popup.setIgnoreCheekPress();

        languageGroup = popupLayout.findViewById(R.id.language_rg);
        switch (LocaleWrapper.getLocale(getContext())) {
            case "en":
                languageGroup.check(R.id.radio_en);
                break;
            case "es":
                languageGroup.check(R.id.radio_es);
                break;
        }
        Button cancelBtn = popupLayout.findViewById(R.id.language_cancel_btn);
        Button confirmBtn = popupLayout.findViewById(R.id.language_confirm_btn);

        confirmBtn.setOnClickListener((View view) -> {
            // If no radio button is checked, the switch matches no case and English is applied.
            String selectedLanguage = "en";
            switch (languageGroup.getCheckedRadioButtonId()) {
                case R.id.radio_en:
                    selectedLanguage = "en";
                    languageText.setText(R.string.english);
                    break;
                case R.id.radio_es:
                    selectedLanguage = "es";
                    languageText.setText(R.string.spanish);
                    break;
            }
            setLanguage(selectedLanguage);
            popup.dismiss();
        });
        cancelBtn.setOnClickListener((View view) -> {
            popup.dismiss();
        });

    }

    /**
     * Builds the category picker from the two fetched results. It needs getActivity() to be
     * non-null, because it reads the inflater service from it.
     */
    protected void showCategoriesDialog() {
        View popupLayout = null;
        // Shown only once both the category list and the user's selection have arrived
        if(categoriesLoaded && categoryIdsLoaded) {
            LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null)
                popupLayout = layoutInflater.inflate(R.layout.categories_selector_dialog, null);
            popup = new PopupWindow(popupLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            popup.showAtLocation(popupLayout, Gravity.CENTER, 0, 0);//show at center
            popup.setOutsideTouchable(true);
            popup.setIgnoreCheekPress();

            ListView lv = popupLayout.findViewById(R.id.checkboxListing);

            if (lv != null) {
                try {
                    // The list is stored in CheckBoxAdapter's static field as well as passed to
                    // the constructor.
                    CheckBoxAdapter.categories = buildCategoryItems();
                    categoryAdapter = new CheckBoxAdapter(popupLayout.getContext(), CheckBoxAdapter.categories);
                    // The adapter's selected-id set is seeded from the server's ids, so confirming
                    // without changes sends the same ids back.
                    for (int id : selectedCategoryIds) {
                        categoryAdapter.addSelectedId(id);
                    }
                    lv.setAdapter(categoryAdapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Button cancelBtn = popupLayout.findViewById(R.id.categories_cancel_btn);
            Button confirmBtn = popupLayout.findViewById(R.id.categories_confirm_btn);
            // Captured into a local variable so the confirm listener keeps using the adapter built
            // for this popup.
            CheckBoxAdapter adapter = categoryAdapter;
            confirmBtn.setOnClickListener((View view) -> {
                // At least five categories must be chosen. With four, a toast is shown and the
                // popup stays open with nothing sent.
                if (adapter.getSelectedIds().size() < 5) {
                    AppUtils.showToast(getActivity(), getString(R.string.select_at_least_5_categories));
                } else {
                    saveCategories(adapter.getSelectedIds(), popup);
                    // Cleared at once, so a later category response cannot reopen the popup before
                    // a new fetch pair completes.
                    categoriesLoaded = false;
                    categoryIdsLoaded = false;
                }
            });

            cancelBtn.setOnClickListener((View view) -> {
                popup.dismiss();
                categoriesLoaded = false;
                categoryIdsLoaded = false;
            });
        }

    }

    /**
     * Reloads the four bottom-navigation titles from resources, so after a locale change they show
     * in the new language.
     */
    public void updateMenuTitles() {
        BottomNavigationView navigation = getActivity().findViewById(R.id.navigation);
        Menu navMenu = navigation.getMenu();
        MenuItem enterAgain = navMenu.findItem(R.id.navigation_enter_again);
        enterAgain.setTitle(getString(R.string.title_enter_again));

        MenuItem myNumbers = navMenu.findItem(R.id.navigation_my_numbers);
        myNumbers.setTitle(getString(R.string.title_my_numbers));

        MenuItem rulesFaq = navMenu.findItem(R.id.navigation_faq);
        rulesFaq.setTitle(getString(R.string.title_rules_faq));

        MenuItem settings = navMenu.findItem(R.id.navigation_settings);
        settings.setTitle(getString(R.string.title_settings));
    }

    /**
     * Sets the push switch label again from resources under the current locale.
     */
    public void updatePushText() {
        pushSwitch.setText(R.string.push_notifications_text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The listener is removed around toggle() so the programmatic flip does not reach
     * onCheckedChanged. Then the same listener is put back.
     */
    public void resetPushSwitch() {
        pushSwitch.setOnCheckedChangeListener(null);
        pushSwitch.toggle();
        pushSwitch.setOnCheckedChangeListener(pushSwitchListener);
    }

    /**
     * Reloads the user every time the view is built, including the rebuild after a language
     * change. It then restores the push switch from stored state and wires every control.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        user = AppUtils.loadUser(getContext());
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        pushSwitch = view.findViewById(R.id.push_switch);
        // The saved status is applied before the listener is attached, so setting it does not send
        // a request.
        pushSwitch.setChecked(AppUtils.getPushStatus(getContext()));
        pushSwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed() separates a tap from programmatic changes such as resetPushSwitch,
                // so only a real tap starts a request.
                if (buttonView.isPressed()) {
                    Log.d("SettingsFragment", "Push status manual change requested to " + isChecked);
                    setPushStatus(isChecked);
                }
            }
        };
        pushSwitch.setOnCheckedChangeListener(pushSwitchListener);
        languageText = view.findViewById(R.id.language_selected_tv);
        languageText.setOnClickListener(this);
        TextView logoutBtn = view.findViewById(R.id.logout_btn);
        logoutBtn.setOnClickListener(this);
        TextView forgotAccountBtn = view.findViewById(R.id.forgot_account_btn);
        forgotAccountBtn.setOnClickListener(this);
        TextView selectCategoriesBtn = view.findViewById(R.id.select_preferred_categories);
        selectCategoriesBtn.setOnClickListener(this);
        TextView deleteAccountBtn = view.findViewById(R.id.delete_account_btn);
        deleteAccountBtn.setOnClickListener(this);
        // Must come after languageText is assigned above, because bindUserInfo writes the language
        // label.
        bindUserInfo(user, view);
        return view;
    }

    /**
     * Dispatches each tap by view id to its dialog or request method.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.language_selected_tv:
                showLanguageDialog();
                break;
            case R.id.logout_btn:
                logout();
                break;
            case R.id.forgot_account_btn:
                resendAccountNumber();
                break;
            case R.id.select_preferred_categories:
                // A popup closed by back or an outside touch leaves the flags set, so both start
                // cleared here.
                categoriesLoaded = false;
                categoryIdsLoaded = false;
                // Both fetches start together. Their handlers join through the two loaded flags,
                // so the order in which they finish does not matter.
                fetchCategories();
                fetchCategoryIds();
                break;
            case R.id.delete_account_btn:
                showDeleteAccountDialog();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling a call sends its failure path into the cancelled branch of handleFailure.
        // That runs after the detach, so the indicator is hidden here.
        if(call != null) {
            call.cancel();
        }
        if(categoriesCall != null) {
            categoriesCall.cancel();
        }
        setLoading(false);
    }

}
