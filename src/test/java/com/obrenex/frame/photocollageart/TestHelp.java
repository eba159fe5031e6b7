/*
 * Shared test helpers: one waits on the main looper for a condition, and the other writes a blank
 * PNG of a given size to a temporary file.
 */
package com.obrenex.frame.photocollageart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

final class TestHelp {

    /** Runs the main looper while background work (AsyncTask, image loads) finishes. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds, each a 25 ms sleep plus 20 ms of looper time, which is about ten
        // seconds of real sleep. The final assert fails the test if the condition never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    static File pngFile(int width, int height) throws IOException {
        File file = File.createTempFile("photo", ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // A new ARGB_8888 bitmap is fully transparent, so only the file's pixel size carries
            // information.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
