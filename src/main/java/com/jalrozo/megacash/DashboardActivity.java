/*
 * Inflates the dashboard layout, hooks the bottom navigation to a listener that swaps one fragment
 * in fragment_container, and sets the navigation's visibility from the saved user. On a fresh
 * start it shows the main page itself; after that, each tab builds a new fragment through its
 * newInstance factory.
 */
package com.jalrozo.megacash;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.jalrozo.megacash.dashboard.DashboardFragment;
import com.jalrozo.megacash.dashboard.MyNumbersFragment;
import com.jalrozo.megacash.dashboard.RulesFaqFragment;
import com.jalrozo.megacash.dashboard.SettingsFragment;
import com.jalrozo.megacash.util.AppUtils;

/**
 * Hosts the four dashboard pages in fragment_container. The bottom navigation switches between
 * them and is shown only to a logged-in user, because My numbers and Settings need the token.
 */
public class DashboardActivity extends BaseActivity {

    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        // Returning true marks the tapped item as selected; an unknown item id returns false and
        // leaves the selection unchanged.
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_enter_again:
                    showFragment(DashboardFragment.newInstance());
                    return true;
                case R.id.navigation_my_numbers:
                    showFragment(MyNumbersFragment.newInstance());
                    return true;
                case R.id.navigation_faq:
                    showFragment(RulesFaqFragment.newInstance());
                    return true;
                case R.id.navigation_settings:
                    showFragment(SettingsFragment.newInstance());
                    return true;
            }
            return false;
        }
    };

    /**
     * replace drops whatever page is in the container, and the transaction is not added to the
     * back stack, so Back leaves the activity instead of stepping back through pages.
     */
    private void showFragment(Fragment fragment) {
        Log.d("DashboardActivity", "Show " + fragment.getClass().getSimpleName());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(navigationListener);
        // Checked once per onCreate, so logging in while this screen is open does not show the
        // navigation until the activity is created again.
        if (AppUtils.isUserLoggedIn(AppUtils.loadUser(this))) {
            navigation.setVisibility(View.VISIBLE);
        } else {
            navigation.setVisibility(View.GONE);
        }

        // After a recreation the fragment manager restores the page that was showing.
        if (savedInstanceState == null) {
            showFragment(DashboardFragment.newInstance());
        }
    }
}
