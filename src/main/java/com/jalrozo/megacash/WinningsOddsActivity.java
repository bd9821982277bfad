/*
 * WinningsOddsActivity shows the winnings-odds layout with the status bar tinted, and Back(View)
 * leaves the screen just as the back key does.
 */
package com.jalrozo.megacash;

import android.os.Bundle;
import android.view.View;

public class WinningsOddsActivity extends BaseActivity {

  public void Back(View view){
    onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_winnings_odds);
    makeStatusBarTransparent();
  }
}
