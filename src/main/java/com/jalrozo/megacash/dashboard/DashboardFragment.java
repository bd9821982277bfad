/*
 * Shows the current lottery on the dashboard: a jackpot amount, a live countdown to the draw's
 * end, a greeting, a company address chosen by country, and links to enter the draw or view the
 * odds. Lottery data first comes from the locally saved copy in onCreateView. It then comes from a
 * Firebase "lottery" listener started in onCreate, which saves each new value and re-renders the
 * jackpot or restarts the countdown only when they change. For a logged-in user with a valid
 * cached lottery, it asks the server whether they won and shows a congratulations popup, with
 * preference flags keeping it from repeating for the same draw. onResume drives the location
 * permission request, whose fix is geocoded into a country code for the address, and may show a
 * rate-us dialog. onDestroy detaches the Firebase and location listeners and cancels the timer and
 * the winner call.
 */
package com.jalrozo.megacash.dashboard;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jalrozo.megacash.BaseActivity;
import com.jalrozo.megacash.ChooseNumbersActivity;
import com.jalrozo.megacash.R;
import com.jalrozo.megacash.RegisterActivity;
import com.jalrozo.megacash.WinningsOddsActivity;
import com.jalrozo.megacash.api.ApiClient;
import com.jalrozo.megacash.model.Lottery;
import com.jalrozo.megacash.model.User;
import com.jalrozo.megacash.util.AppUtils;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DashboardFragment extends Fragment implements LocationListener {

    protected User user;
    LinearLayout addressAfterLoginLayout;
    LinearLayout addressBeforeLoginLayout;
    LocationManager locationManager;
    /**
     * Replaced wholesale by the cached copy in onCreateView and by each Firebase snapshot. Its end
     * date drives the countdown and its id the winner check.
     */
    private Lottery lottery;
    private TextView secondsText;
    private TextView minutesText;
    private TextView hoursText;
    private TextView jackpotText;
    private PopupWindow popupWindow;
    /**
     * Set once both location permissions are denied with no rationale left to show; from then on
     * onResume stops asking.
     */
    boolean locationPermissionDenied = false;
    /**
     * Kept so onDestroy can cancel an in-flight winner check. onRequestFailure then sees the
     * cancellation and skips the toast.
     */
    Call<ResponseBody> winnerCall = null;

    /**
     * Country code from preferences or the geocoder. Null or empty means it is still unresolved,
     * which keeps the location request running in onResume.
     */
    String countryCode = null;
    private DatabaseReference lotteryRef = null;
    private ValueEventListener lotteryListener = null;
    private DatabaseReference secondaryRef = null;
    private ValueEventListener secondaryListener = null;

    /**
     * Holds the running timer so cancelCountdown can stop it before a new one starts; otherwise
     * two timers would write into the same text views.
     */
    CountDownTimer countDownTimer = null;

    /**
     * Starts with an empty Lottery so the Firebase listener, registered in onCreate before
     * onCreateView loads the cache, has an object to call isStillValid on.
     */
    public static DashboardFragment newInstance() {
        DashboardFragment fragment = new DashboardFragment();
        fragment.lottery = new Lottery();
        return fragment;
    }


    /**
     * Inflates the congratulations layout into a full-screen, focusable popup that its
     * got_id_button dismisses. The popup is stored in the shared popupWindow field, replacing any
     * reference to a rate-us dialog.
     */
    private void showCongratulationsPopup() {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = null;
         if (inflater != null) {
            layout = inflater.inflate(R.layout.congratulations_dialog, null);
        } 

        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setIgnoreCheekPress();
        Button gotIdBtn = layout.findViewById(R.id.got_id_button);
        gotIdBtn.setOnClickListener((View view) -> {
            popupWindow.dismiss();
        });
    }




    /**
     * Calls the server only while the current lottery is still valid.
     */
    private void checkWinnerIfStillValid () {
        if (lottery != null && lottery.isStillValid()) {
            checkWinner();
        }

    }


    /**
     * Picks a text size by magnitude, then either animates or sets the amount. For example,
     * 12,000,000,000 exceeds 9,999,999,999, so it is drawn at 28 sp and, being above
     * 1,000,000,000, set at once as "$12,000,000,000". An amount of 2,500,000 is drawn at 34 sp
     * and counts up from oldJackpot over one second.
     */
    protected void updateJackpot(long jackpot, long oldJackpot) {

        if (jackpot > 9999999999L) {
            /* 10 Billion Dollar */
            jackpotText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        } else {
            jackpotText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
        }

        // ValueAnimator.ofInt works on int values, so only amounts up to 1,000,000,000 are
        // animated. onCreateView passes 0 as oldJackpot, so the first display counts up from $0.
        if (jackpot < 1000000001)
        {
            ValueAnimator valueAnimator = ValueAnimator.ofInt((int)oldJackpot, (int)jackpot);
            valueAnimator.setDuration(1000);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Locale.US grouping gives commas whatever the device locale, e.g. 1234567
                    // becomes "$1,234,567".
                    String jackpotStr = NumberFormat.getNumberInstance(Locale.US).format(animation.getAnimatedValue());
                    jackpotText.setText("$" + jackpotStr);
                }
            });
            valueAnimator.start();
        }
        else {
            String jackpotStr = NumberFormat.getNumberInstance(Locale.US).format(jackpot);
            jackpotText.setText("$" + jackpotStr);
        }
    }

    /**
     * Shared failure handler for the winner call. Requests cancelled in onDestroy are only logged,
     * and any other failure shows the connection toast.
     */
    public void onRequestFailure(Call<ResponseBody> call, Throwable t, String requestType) {
        Log.d("DashboardFragment", "Failure");
        if (call.isCanceled())
            Log.e("DashboardFragment", "request was cancelled");
        else {
            AppUtils.showToast(getContext(), getString(R.string.check_connection));
        }
    }

    /**
     * Decides from the is-winner reply whether to show the congratulations popup. It uses two
     * preference values: a flag saying the popup was shown and the lottery id it was shown for.
     */
    public void handleWinnerResponse(Response<ResponseBody> response) {
        Log.d("DashboardFragment", "Response Code " + response.code());
        if (response.isSuccessful()) {
            try {
                String responseBody = response.body().string();
                Log.d("DashboardFragment", "Response Body " + responseBody);
                JSONObject jObj = new JSONObject(responseBody);
                boolean is_winner = (boolean) jObj.get("is_winner");
                int winner_lottery_id = (int) jObj.get("lottery_id");
                // The winner is matched against the draw before the current one, so with a current
                // lottery id of 42 only a reply for lottery 41 can trigger the popup.
                int local_lottery_id = (int) (lottery.getId() - 1);
                boolean isAlreadyPopup = AppUtils.getWinnerPopupShown(getContext());
                // A reply for a lottery other than the stored one clears the shown flag, so a new
                // win can display the popup again. For example, with 40 stored and 41 in the
                // reply, the flag is reset before the check below.
                if (Integer.parseInt(AppUtils.getWinnerLotteryId(getContext())) != winner_lottery_id) {
                    if (isAlreadyPopup) {
                        Log.d("DashboardFragment", "Is popup visible to user remove from preference");
                        AppUtils.setWinnerPopupShown(getContext(), false);
                        isAlreadyPopup = false;
                    }
                }
                 // Shows the popup only for an actual win on the matching draw that has not been
                 // shown yet. It then records both the flag and the lottery id, so later replies
                 // for the same draw stay silent.
                 if (is_winner && winner_lottery_id == local_lottery_id && !isAlreadyPopup) {
                    Log.d("DashboardFragment", "Is popup visible to user add in preference");
                    showCongratulationsPopup();
                    AppUtils.setWinnerPopupShown(getContext(), true);
                    AppUtils.saveWinnerLotteryId(getContext(), String.valueOf(winner_lottery_id));
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("DashboardFragment", "Is Winner Success");

        } else {
            Log.d("DashboardFragment", "Is Winner Error");
            handleWinnerError(response);
        }
    }

    /**
     * Registers the listener on the "lottery" node and keeps both the reference and the listener,
     * so onDestroy can remove exactly this registration.
     */
    public void listenForLottery(FirebaseDatabase database) {
        lotteryRef = database.getReference("lottery");

        lotteryListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.

                boolean isValidBefore = lottery.isStillValid();
                // Captures the validity, jackpot and end date of the lottery being replaced so the
                // new snapshot can be compared against them. A missing end date becomes "", which
                // keeps the equalsIgnoreCase call below free of null.
                long oldJackpotAmount = lottery != null ? lottery.getJackpot_amount() : 0;
                String oldEndDate = lottery != null && !AppUtils.isNullOrEmpty(lottery.getEnd_date()) ? lottery.getEnd_date() : "";

                // Each snapshot is also saved to preferences, so the next onCreateView can render
                // it before Firebase answers.
                lottery = dataSnapshot.getValue(Lottery.class);
                Log.d("DashboardFragment", "Firebase Lottery - " + lottery.toString());
                AppUtils.saveLottery(lottery, getContext());

                // An invalid previous lottery, such as the empty one from newInstance, always
                // counts as changed, which forces a first render.
                if (isValidBefore && oldJackpotAmount == lottery.getJackpot_amount()) {
                    Log.d("DashboardFragment", "Local old and Firebase new Jackpot amount are same");
                }else {
                    Log.d("DashboardFragment", "Local old and Firebase new Jackpot amount are different");

                    /* Animate if Jackpot amount is changed */
                    updateJackpot(lottery.getJackpot_amount(), oldJackpotAmount);
                }

                // A changed or first end date cancels the running timer before starting one for
                // the new date, so only one timer runs.
                if (isValidBefore && oldEndDate.equalsIgnoreCase(lottery.getEnd_date()) ) {
                    Log.d("DashboardFragment", "Local end date & Firebase end date are same");
                }else {
                    Log.d("DashboardFragment", "Local end date & Firebase end date are different, Resetting Countdown");
                    cancelCountdown();
                    startCountdown();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.w("DashboardFragment", "Failed to read value.", error.toException());
            }
        };
        lotteryRef.addValueEventListener(lotteryListener);

    }

    /**
     * "GB" or "UK", in any letter case, selects the UK address; any other code, null or empty,
     * selects the USA one.
     */
    protected void updateAddress(boolean isUserLoggedIn){

        String address = "";
        if (AppUtils.isNullOrEmpty(countryCode)) {
            address = getString(R.string.company_address_usa);
        } else {
            if (countryCode.equalsIgnoreCase("GB") ||
                    countryCode.equalsIgnoreCase("UK")) {
                address = getString(R.string.company_address_uk);
            } else {
                address = getString(R.string.company_address_usa);
            }
        }


            // Logged-out users get the before-login layout with the after-login one hidden. The
            // logged-in branch makes the after-login layout visible and fills it.
            if (!isUserLoggedIn) {
                addressAfterLoginLayout.setVisibility(View.GONE);
                addressBeforeLoginLayout.setVisibility(View.VISIBLE);
                TextView address_tv = addressBeforeLoginLayout.findViewById(R.id.address_before_login_tv);
                address_tv.setText(address);
            } else {
                addressAfterLoginLayout.setVisibility(View.VISIBLE);
                TextView address_tv = addressAfterLoginLayout.findViewById(R.id.address_after_login_tv);
                address_tv.setText(address);
            }


    }

    /**
     * Shows "Hi" plus the first name only for a logged-in user with a non-empty first name.
     * Otherwise it hides the name and shows the alternate text view.
     */
    protected void updateGreeting(boolean isUserLoggedIn, View view){
        TextView displayName = view.findViewById(R.id.username_tv);
        TextView greetingText = view.findViewById(R.id.use_wifi_extra_space_tv);
        String userName = null;
        if (user != null)
            userName = user.getmFirstName();
        String humanGreet = getString(R.string.hi);

        if (isUserLoggedIn && !AppUtils.isNullOrEmpty(userName)) {
            displayName.setText(humanGreet + " " + userName);
            displayName.setVisibility(View.VISIBLE);
        } else {
            displayName.setVisibility(View.GONE);
            greetingText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Logged-in users go to number selection and anyone else goes to registration.
     */
    protected void enterDraw() {
        Log.d("Dashboard Fragment", "Enter Into Draw");

        Intent autoIntent = null;
        if (AppUtils.isUserLoggedIn(user)) {
            autoIntent = new Intent(getActivity(),
                    ChooseNumbersActivity.class);
            getActivity().startActivity(autoIntent);
        } else {


            autoIntent = new Intent(getActivity(),
                    RegisterActivity.class);
            getActivity().startActivity(autoIntent);


        }


    }

    /**
     * A 500 status also shows the server-error toast. The error body is read and logged for every
     * failed status.
     */
    public void handleWinnerError(Response<ResponseBody> response) {

        try {
            if (response.code() == 500) {
                AppUtils.showToast(getActivity(), getString(R.string.server_error));
            }
            Log.d("DashboardFragment", "Response Body " + response.errorBody().string());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts location updates only while the country is unknown. permissionRequested is true right
     * after a permission grant and suppresses the enable-location dialog in that case.
     */
    protected void requestLocation(boolean permissionRequested) {

        boolean isLocationEnabled = AppUtils.isLocationEnabled(getContext());
        if (isLocationEnabled) {
            if (AppUtils.isNullOrEmpty(countryCode)) {
                try {
                    locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    // Uses the network provider with at least 5000 ms and 5 m between updates, and
                    // onLocationChanged stops them after the first fix. A SecurityException,
                    // thrown when the permission is missing, is only printed.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000,
                        5, this);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Casts the host to BaseActivity, which owns the dialog asking the user to turn
            // location services on.
            if (!permissionRequested) {
                    ((BaseActivity)getActivity()).showLocationDialog();
            }
        }
    }

    protected void startLotteryListener() {

         FirebaseDatabase database = FirebaseDatabase.getInstance();

        listenForLottery(database);

    }

    /**
     * Counts down from now to the lottery end date with one tick per second. If the end date has
     * passed, it returns without creating a timer and leaves the displayed digits unchanged.
     */
    public void startCountdown() {

        Date endDate = AppUtils.parseDate(lottery.getEnd_date());
        Date currentDate = new Date();

        Log.d("DashboardFragment", endDate.toString());
        if (currentDate.after(endDate)) {
            return;
        }

        long diff = endDate.getTime() - currentDate.getTime();
        countDownTimer = new CountDownTimer(diff, 1000) {

            @Override
            public void onFinish() {

                hoursText.setText(R.string.double_zero);
                minutesText.setText(R.string.double_zero);
                secondsText.setText(R.string.double_zero);
            }

            @Override
            public void onTick(long millis) {

                // Hours are not wrapped at 24. For example, millis 90,061,000 gives hours 25,
                // minutes 1501 % 60 = 1 and seconds 90061 % 60 = 1, shown as "25", "01", "01".
                long hours = (millis / 3600000);



                long minutes = (millis / 60000) % 60;
                long seconds = (millis / 1000) % 60;

               /* Now format the string */

                hoursText.setText(String.format("%02d", hours));
                minutesText.setText(String.format("%02d", minutes));
                secondsText.setText(String.format("%02d", seconds));

            }
        };
        countDownTimer.start();
    }

    /**
     * Permission is requested only when neither coarse nor fine location is granted. If either one
     * is granted, the code goes straight to requestLocation.
     */
    protected void checkLocationPermission(){

        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            Log.d("DashboardFragment", "Permission not granted");
            // Request code 101 is the one onRequestPermissionsResult matches, and results arrive
            // in this order: coarse, then fine.
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION
            , Manifest.permission.ACCESS_FINE_LOCATION}, 101);
        } else {
            // Permission has already been granted
            Log.d("DashboardFragment", "Permission already granted");
            requestLocation(false);
        }

    }

    /**
     * Does nothing when no timer has been started yet.
     */
    void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Dispatches on the view id; only enter_draw_btn is handled.
     */
    View.OnClickListener enterDrawClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.enter_draw_btn: {
                    enterDraw();
                    break;
                }
            }
        }
    };

    /**
     * Reads and then removes the rate_us intent extra, so it is consumed once and later resumes of
     * the same activity see false.
     */
    public void showRateUsIfNeeded() {
        boolean showRateUs = getActivity().getIntent()
                .getBooleanExtra("rate_us", false);
        getActivity().getIntent().removeExtra("rate_us");
        Log.d("DashboardFragment", "Rate us: " + String.valueOf(showRateUs));
        Log.d("DashboardFragment", "Rate us Preference: "
                            + AppUtils.getRateUsStatus(getContext()));

        // Every condition must hold: the extra was set, the user is logged in, the stored status
        // is "later", and the stored ad count is a multiple of 4. For example, "8" passes, is
        // reset to "0" and shows the dialog, while "6" does not.
        if (showRateUs && AppUtils.isUserLoggedIn(user) && AppUtils.getRateUsStatus(getContext())
                .equalsIgnoreCase("later")
                && Integer.parseInt(AppUtils.getRateUsAdCount(getContext())) % 4 == 0) {

            AppUtils.saveRateUsAdCount(getContext(), "0");

            // The dialog is posted to this thread's message queue and shown 500 ms later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    showRateUsDialog();
                }
            }, 500);

        }
    }

    /**
     * Full-screen popup with three buttons, each saving a status before dismissing: "never",
     * "later" or "now". "now" also opens the store page for this app's package. Only "later" lets
     * showRateUsIfNeeded offer the dialog again.
     */
    public void showRateUsDialog() {

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = null;
         if (inflater != null) {
            layout = inflater.inflate(R.layout.rate_us_dialog, null);
        }

        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);

        popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setIgnoreCheekPress();
        Button neverBtn = layout.findViewById(R.id.never_btn);
        Button rate_laterBtn = layout.findViewById(R.id.rate_later_btn);
        Button rate_nowBtn = layout.findViewById(R.id.rate_now_btn);
        neverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.saveRateUsStatus(getContext(), "never");
                popupWindow.dismiss();
            }
        });
        rate_laterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.saveRateUsStatus(getContext(), "later");
                popupWindow.dismiss();
            }
        });
        rate_nowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.saveRateUsStatus(getContext(), "now");
                AppUtils.openPlayStore(getContext(), getActivity()
                        .getApplicationContext().getPackageName());
                popupWindow.dismiss();

            }
        });
    }


    /**
     * Needs a non-null user, since it prefixes the stored token with "Bearer ". Any HTTP reply,
     * including error statuses, goes to handleWinnerResponse, while network failure or
     * cancellation goes to onRequestFailure.
     */
    public void checkWinner() {
        String token = "Bearer " + user.getmToken();
        winnerCall = ApiClient.getUserApi().checkWinner(token);
        winnerCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                handleWinnerResponse(response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                onRequestFailure(call, t, "is_winner");
            }
        });
    }

    View.OnClickListener winningsOddsClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            Intent winningsOddsIntent = new Intent(getActivity(), WinningsOddsActivity.class);
            startActivity(winningsOddsIntent);
        }
    };

    /**
     * Loads the saved user and starts the Firebase listener before any view exists. On Lollipop
     * and later it also colours the status bar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        user = AppUtils.loadUser(getContext());
        startLotteryListener();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorStatusBar));
        }

        // The stored ads are cleared on every creation of the fragment.
        if (AppUtils.getAds(getActivity()) != null)
        { Log.d("DashboardFragment", "Ads preference clear");
            AppUtils.clearAds(getContext());
        }


    }

    /**
     * Binds the views and renders the greeting and address. It then shows the cached lottery if
     * still valid: the jackpot counts up from 0, the countdown starts and, for logged-in users, a
     * winner check is sent.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View  v= inflater.inflate(R.layout.fragment_dashboard, container, false);
        secondsText = v.findViewById(R.id.secs_tv);
        minutesText = v.findViewById(R.id.mins_tv);
        hoursText = v.findViewById(R.id.hours_tv);
        jackpotText = v.findViewById(R.id.jackpot_tv);
        Button enterDrawBtn = v.findViewById(R.id.enter_draw_btn);
        enterDrawBtn.setOnClickListener(enterDrawClickListener);
        TextView winningsOddsView = v.findViewById(R.id.winnings_odds_text);
        String winningsOdds = getResources().getString(R.string.winning_odds_text);
        SpannableString content = new SpannableString(winningsOdds);
        // Underlines the whole odds text so it reads as a link.
        content.setSpan(new UnderlineSpan(), 0, winningsOdds.length(), 0);
        winningsOddsView.setText(content);
        winningsOddsView.setOnClickListener(winningsOddsClickListener);

        Log.d("DashboardFragment", user != null ? user.toString() : "User not set");
        updateGreeting(AppUtils.isUserLoggedIn(user), v);

        // The saved country code lets updateAddress pick the right address at once; if it is
        // empty, onResume starts a location lookup.
        countryCode = AppUtils.getCountryCode(getActivity());
        addressAfterLoginLayout = v.findViewById(R.id.address_after_login_layout);
        addressBeforeLoginLayout = v.findViewById(R.id.address_before_login_layout);
        updateAddress(AppUtils.isUserLoggedIn(user));

        if (AppUtils.isUserLoggedIn(user) && AppUtils.getPushStatus(getContext())) {
            Log.d("DashboardFragment", "User Logged In & Push in On - subscribing to default topic");
            AppUtils.setJackpotUpdates(true);
        }

        // The cached lottery replaces whatever the field holds, and an empty Lottery is used when
        // nothing is cached, so the field is never null afterwards.
        lottery = AppUtils.loadLottery(getContext());
        if(lottery == null)
            lottery = new Lottery();

        Log.d("DashboardFragment", " Local Lottery - " + lottery.toString());
        if(lottery !=null && lottery.isStillValid()) {
            Log.d("DashboardFragment", "Local Lottery is valid");
            updateJackpot(lottery.getJackpot_amount(), 0);
            startCountdown();
            if (AppUtils.isUserLoggedIn(user)) {
                checkWinnerIfStillValid();
            }
        } else {
            Log.d("DashboardFragment", "Local Lottery is invalid");
        }

        return v;
    }

    /**
     * Detaching the listeners and cancelling the winner call stop Firebase, the location manager
     * and the server's answer from calling into a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelCountdown();
        if (lotteryRef != null)
            lotteryRef.removeEventListener(lotteryListener);
        if (secondaryRef != null)
            secondaryRef.removeEventListener(secondaryListener);
        if (winnerCall != null)
            winnerCall.cancel();
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    /**
     * The countdown writes into this view's text views, so it stops with the view. The Firebase
     * listener stays attached until onDestroy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelCountdown();
    }


    /**
     * Turns the first non-null fix into a country code with the geocoder, saves it and refreshes
     * the address. Any exception, including one from an empty result list, leaves the code
     * unchanged.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d("DashboardFragment", "onLocationChanged");

        if (location != null) {

                try {
                Geocoder gcd = new Geocoder(getActivity(), Locale.getDefault());
                List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                String country = addresses.get(0).getCountryCode();
                countryCode = country;
                    AppUtils.saveCountryCode(getActivity(), countryCode);
                    updateAddress(AppUtils.isUserLoggedIn(user));
                } catch (Exception e) {
                }
                // Updates stop after this first fix whether or not the lookup succeeded.
                locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }


    /**
     * Handles code 101 from checkLocationPermission. If both permissions are granted, location
     * updates start without the enable-location dialog. If both are denied and no rationale is to
     * be shown, the permission is marked as permanently denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 101 : {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    Log.d("DashboardFragment", "Permission granted now");
                    requestLocation(true);

                } else if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_DENIED)
                        && (grantResults[1] == PackageManager.PERMISSION_DENIED)) {

                    Log.d("DashboardFragment", "Permission denied");
                    if (shouldShowRequestPermissionRationale(permissions[0]) ||
                            shouldShowRequestPermissionRationale(permissions[1])) {
                        Log.d("DashboardFragment", "show Rational is false");
                    } else {
                        Log.d("DashboardFragment", "show Rational is true, You can not request permission again and can only redirect to settings");
                        locationPermissionDenied = true;
                    }

                }

            }
        }
    }

    /**
     * While the country is unknown and the permission is not permanently denied, each resume
     * re-checks permission and location. The rate-us check runs on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("DashboardFragment", "onResume");
        if (AppUtils.isNullOrEmpty(countryCode) && !locationPermissionDenied) {

            checkLocationPermission();

        }
        showRateUsIfNeeded();
    }
}
