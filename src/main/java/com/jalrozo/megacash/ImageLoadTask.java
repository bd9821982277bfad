/*
 * ImageLoadTask fetches an image from a URL off the main thread and shows it in the ImageView
 * given at construction. doInBackground passes the URL arguments to downloadBitmap, which opens
 * the stream and decodes it, and onPostExecute hands the result to showBitmap. Any exception
 * during the download yields null, and that null is set on the view.
 */
package com.jalrozo.megacash;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    ImageView imageView;

    public ImageLoadTask(ImageView imageView) {
        this.imageView = imageView;
    }

    /**
     * Only url[0] is read. The stream is closed by try-with-resources, and the result is null when
     * decoding fails or anything throws.
     */
    protected Bitmap downloadBitmap(String... url) {

        Bitmap bm  = null;
        try{
            URL link = new URL(url[0]);
            try (InputStream is = link.openStream()) {
                bm = BitmapFactory.decodeStream(is);
            }
        }
        catch(Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

        return bm;
    }

    // This is run in the UI thread so it's safe to do UI stuff here
    protected void showBitmap(Bitmap bm) {
        imageView.setImageBitmap(bm);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        return downloadBitmap(params);
    }
    @Override
    protected void onPostExecute(Bitmap result)
    {
        showBitmap(result);
    }
}
