/*
 * Shows the image at a URL in an ImageView: a pool thread fetches the bytes with
 * ImageshackClient.fetch and decodes them, and the main thread then hides the progress bar and
 * sets the bitmap. The requested map links the calling side and the callback. A finished load
 * touches its view only if that URL is still the one last asked for.
 */
package app.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.storage.ImageshackClient;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads the image at a URL into an ImageView: downloaded and decoded off the main thread, shown
 * on it. The progress bar shows while the image loads.
 */
public class ImageLoader {
    private final Activity activity;
    // The URL last asked of each view, so a recycled grid cell shows only its latest image.
    private final Map<ImageView, String> requested = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public ImageLoader(Activity activity) {
        this.activity = activity;
    }

    public void displayImage(final String url, final ImageView imageView, final ProgressBar progressBar) {
        requested.put(imageView, url);
        // The old picture is cleared at once, so a reused view shows nothing while the new load
        // runs.
        imageView.setImageDrawable(null);
        progressBar.setVisibility(View.VISIBLE);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                byte[] data = ImageshackClient.fetch(url);
                // Both a failed fetch (data null) and bytes that will not decode give a null
                // bitmap.
                final Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A stale result is dropped and the later load owns the progress bar. A
                        // null bitmap still hides the bar but leaves the view empty.
                        if (url.equals(requested.get(imageView))) {
                            progressBar.setVisibility(View.GONE);
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            }
        });
    }
}
