/*
 * BaseActivity is the base screen that activities such as VideoAdsPlayingActivity and
 * WinningsOddsActivity extend. It attaches a context passed through LocaleWrapper.wrap, and it
 * offers shared helpers: reading the installed version name, prompting the user to open location
 * settings, tinting the status bar, and showing or hiding the shared loading dialog. Only the
 * context wrapping runs on its own; subclasses call the helpers when needed.
 */
package com.jalrozo.megacash;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.jalrozo.megacash.util.LoadingDialog;
import com.jalrozo.megacash.util.LocaleWrapper;

public class BaseActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    // The wrapped context is attached before onCreate runs, so resources that subclasses load
    // later are looked up through it.
    super.attachBaseContext(LocaleWrapper.wrap(newBase));
    Log.d("BaseActivity", "attachBaseContext");
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
  }

  /**
   * Reads versionName from this app's own package info. If the lookup throws, the stack trace is
   * printed and the empty string is returned, so callers get a String either way.
   */
  public String getVersionName(){
    String version = "";
    try {
      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    Log.d("BaseActivity", "version name " + version);

    return version;
  }

  /**
   * The positive button starts the system location-source settings screen by its action string,
   * and the negative button only cancels. Nothing here reports back whether location was turned
   * on.
   */
  public void showLocationDialog(){
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.activate_location_title)
        .setMessage(R.string.activate_location_message)
        .setPositiveButton(R.string.activate_location_btn_title, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(
                "android.settings.LOCATION_SOURCE_SETTINGS");
            startActivity(intent);
          }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
    builder.create().show();
  }

  public void makeStatusBarTransparent(){
    // setStatusBarColor exists only from API 21. Clearing the translucent flag and adding the
    // system-bar-background flag let the colour show, and on older versions the bar is left as it
    // is.
    if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.setStatusBarColor(getResources().getColor(R.color.colorStatusBar));
    }
  }

  /**
   * Both calls go to LoadingDialog.showProgress, with true or false for this activity, so each
   * show should be matched by a hide.
   */
  public void showProgress()
  {
    LoadingDialog.showProgress(this, true);
  }
  public void hideProgress() {
    LoadingDialog.showProgress(this, false);
  }
}
