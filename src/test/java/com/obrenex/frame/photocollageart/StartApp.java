/*
 * A runnable start-up rather than a check. It launches the app as the launcher would, with an
 * ImageshackServer as proxy, and draws the main screen and the frame grid into PNG files. The
 * activity class is loaded by name from the resolved launcher entry, so the picture shows whatever
 * the manifest marks as the launcher. The server is stopped in finally even if a step fails.
 */
package com.obrenex.frame.photocollageart;

import static com.obrenex.frame.photocollageart.TestHelp.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import imageshack.ImageshackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the app as the launcher does, with the Imageshack stand-in up, and writes
 * pictures of its screens: target/start.png (main screen), target/start-grid.png (frame grid).
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Draws the whole window's decor view into a bitmap of its laid-out size and writes it as a
     * lossless PNG. The view must already have a size, because a zero width or height makes
     * createBitmap throw.
     */
    private static void picture(Activity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + new File(file).getAbsolutePath());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ImageshackServer imageshack = new ImageshackServer(new File("stubs/imageshack/albums"));
        imageshack.useAsProxy();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
            // setClassName makes the intent explicit, the way it is when the launcher starts the
            // activity.
            launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            Activity main = Robolectric.buildActivity((Class<Activity>) Class.forName(info.activityInfo.name), launcher).setup().get();
            picture(main, "target/start.png");

            main.findViewById(R.id.btn_gridview).performClick();
            // The grid starts only after the interstitial, so this waits until a started intent
            // has been recorded.
            waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
            Activity grid = Robolectric.buildActivity(PhotoCollageArtGridViewPhotoFrame.class,
                    shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
            GridView frames = grid.findViewById(R.id.gridviewfill);
            // Waits until at least one cell exists and the last cell's image load has ended before
            // taking the picture.
            waitFor(() -> frames.getChildCount() > 0 && frames.getChildAt(frames.getChildCount() - 1)
                    .findViewById(R.id.loadkhunghinhienthi).getVisibility() == View.GONE);
            picture(grid, "target/start-grid.png");
        } finally {
            imageshack.stop();
        }
    }
}
