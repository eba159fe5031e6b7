/*
 * Thin subclass of ImageLoader. loadFrame only calls displayImage, so frames get the same
 * background fetch, latest-request check and progress-bar handling.
 */
package loader;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.image.ImageLoader;

/**
 * Loads a picked frame over the photo on the main screen.
 */
public class FrameLoader extends ImageLoader {

    public FrameLoader(Activity activity) {
        super(activity);
    }

    public void loadFrame(String url, ImageView imageView, ProgressBar progressBar) {
        displayImage(url, imageView, progressBar);
    }
}
