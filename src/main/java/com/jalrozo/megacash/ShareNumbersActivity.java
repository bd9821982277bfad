/*
 * Shows one row of lottery numbers and a jackpot amount, and shares a picture of that panel to
 * Facebook or Twitter. onCreate reads both values from the intent, asks for storage permission on
 * Android M and later, and creates the export folder. A tap on either button goes through onClick
 * to shareImage. shareImage draws share_image_layout into a bitmap, writes it to one fixed file
 * under storageDir and hands that path with the app's package name to AppUtils.shareImage. Each
 * share overwrites the same file.
 */
package com.jalrozo.megacash;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrozo.megacash.adapter.LatestWinningNumbersAdapter;
import com.jalrozo.megacash.util.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ShareNumbersActivity extends BaseActivity implements View.OnClickListener {

    LatestWinningNumbersAdapter adapter;
    ListView numbersList;
    String[] numbers;
    String storageDir = "/sdcard";
    String folderName = "MegaJackpot";
    String fileName = "megajackpot_numbers.jpg";
    String jackpotAmount = null;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Draws the view's current look onto a new ARGB_8888 bitmap of the given size. The view must
     * already be laid out, because createBitmap throws when the width or height is zero.
     */
    public static Bitmap captureView(View view, int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        view.draw(c);
        return bmp;
    }

    public void Back(View view) {
        onBackPressed();
    }

    public void saveBitmap(Bitmap bitmap) {
        String filePath = storageDir + "/" + folderName + "/" + fileName;
        File exportFile = new File(filePath);
        // The folder is made again here, as onCreate may have run before storage was allowed.
        exportFile.getParentFile().mkdir();
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(exportFile);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            Log.d("ShareNumbersActivity", "Saveimage");
        } catch (FileNotFoundException e) {
            Log.d("ShareNumbersActivity", e.getMessage(), e);
        } catch (IOException e) {
            Log.d("ShareNumbersActivity", e.getMessage(), e);
        }
    }

    public void shareImage(String platform) {
        String imagePath = storageDir + "/" + folderName + "/" + fileName;
        RelativeLayout shareImageLayout = findViewById(R.id.share_image_layout);
        // The panel is captured at share time, when it has been laid out, so its real width and
        // height are non-zero.
        Bitmap bitmap = captureView(shareImageLayout, shareImageLayout.getWidth(), shareImageLayout.getHeight());
        saveBitmap(bitmap);
        // Any platform other than "facebook", in any letter case, is sent to the Twitter package.
        if (platform.equalsIgnoreCase("facebook")) {
            AppUtils.shareImage(ShareNumbersActivity.this, "com.facebook.katana", "Sharing Numbers", imagePath);

        } else {
            AppUtils.shareImage(ShareNumbersActivity.this, "com.twitter.android", "Sharing Numbers", imagePath);

        }
    }


    public void shareToFacebook() {
        shareImage("facebook");
    }

    public void shareToTwitter() {
        shareImage("twitter");
    }


    private void setShareButtonIcons(){
        Button facebook = findViewById(R.id.facebook_share_btn);
        Button twitter = findViewById(R.id.twitter_share_btn);


        facebook.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_facebook, 0, 0, 0);
        twitter.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_twitter, 0, 0, 0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_numbers);
        numbersList = findViewById(R.id.share_numbers_listview);
        ArrayList<String[]> numbers = new ArrayList<String[]>();
        Intent intent = getIntent();
        this.numbers = intent.getStringArrayExtra("share_numbers");
        jackpotAmount = intent.getStringExtra("jackpot_amount");
        // The adapter takes a list of rows. Wrapping the one array shows it as a single row.
        numbers.add(this.numbers);
        adapter = new LatestWinningNumbersAdapter(this,numbers);
        numbersList.setAdapter(adapter);


        Button facebook = findViewById(R.id.facebook_share_btn);
        Button twitter = findViewById(R.id.twitter_share_btn);
        facebook.setOnClickListener(this);
        twitter.setOnClickListener(this);

        makeStatusBarTransparent();
        TextView jackpotView = findViewById(R.id.jackpot_amount);
        if(jackpotAmount != null) {
            // Parses the extra and regroups it in US style, so "1500000" becomes "1,500,000" and
            // is shown as "$1,500,000". A non-numeric extra throws NumberFormatException here.
            // With no extra, the layout's own text stays.
            jackpotAmount = NumberFormat.getNumberInstance(Locale.US).format(Double.valueOf(jackpotAmount));
            jackpotView.setText("$" + jackpotAmount);
        }

        Log.d("ShareNumbersActivity", storageDir);
        File folder = new File(storageDir + "/" + folderName);


        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    Log.v("ShareNumbersActivity","Permission is granted");
                } else {

                    Log.v("ShareNumbersActivity","Permission is revoked");
                    // The request does not block, so the mkdir below runs before the user answers.
                    // This is why saveBitmap creates the folder again.
                    requestPermissions(new String[]{
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE
                    }, 10);
                }
            }

            // mkdir creates only the last folder and returns false if it already exists, so the
            // "not created" log on later visits is expected.
            boolean success = folder.mkdir();
            if (success) {
                Log.d("ShareNumbersActivity", "Directory Created");
            } else {
                Log.d("ShareNumbersActivity", "Directory is not created");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("ShareNumbersActivity", e.getMessage());

        }

        setShareButtonIcons();

    }

    @Override
    public void onClick(View view) {

        // Taps on any other view fall through with no action.
        switch (view.getId()) {
            case R.id.facebook_share_btn:
                shareToFacebook();
                break;
            case R.id.twitter_share_btn:
                shareToTwitter();
                break;

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
