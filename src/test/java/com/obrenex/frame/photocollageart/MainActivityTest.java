/*
 * Robolectric tests of the main screen. They cover launching, photos arriving from an intent
 * extra, from the camera and from the gallery, dragging and pinching the photo, saving the
 * collage, and the frames button. touch builds the touches and pngFile writes temporary PNG
 * photos. Background work is driven by waitFor or by idling the main looper. saveAfter holds back
 * the save's AsyncTask, so a test can break the target file between the click and the background
 * write.
 */
package com.obrenex.frame.photocollageart;

import static com.obrenex.frame.photocollageart.TestHelp.pngFile;
import static com.obrenex.frame.photocollageart.TestHelp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * setup takes the activity through create, start and resume, so its views exist before the
     * test touches them.
     */
    private static PhotoCollageArtMainActivity start(Intent intent) {
        return Robolectric.buildActivity(PhotoCollageArtMainActivity.class, intent).setup().get();
    }

    /**
     * Returns null when the photo view has no drawable. Otherwise it expects a BitmapDrawable.
     */
    private static Bitmap photo(Activity activity) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView1)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    @Test
    public void launcherOpensTheMainScreen() throws Exception {
        // The launcher intent is resolved through the package manager, so the manifest must name
        // the main activity as the launcher entry.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertEquals(PhotoCollageArtMainActivity.class.getName(), info.activityInfo.name);

        Activity activity = start(launcher);
        // Opened with no photo extra, the view has no drawable and the save button is still shown.
        assertNull(photo(activity));
        assertTrue(activity.findViewById(R.id.btn_save).isShown());
    }

    @Test
    public void aPhotoHandedInIsShownScaledByPowersOfTwo() throws Exception {
        // A 2600 by 1950 photo comes back as 650 by 487. Both sides are divided by 4, a power of
        // two, and 1950 / 4 = 487.5 rounds down.
        Intent intent = new Intent().putExtra("ID_Image_ShowID", pngFile(2600, 1950).getPath());
        Bitmap shown = photo(start(intent));
        assertEquals(650, shown.getWidth());
        assertEquals(487, shown.getHeight());

        // A path that does not exist leaves the view without a bitmap rather than failing.
        assertNull(photo(start(new Intent().putExtra("ID_Image_ShowID", "/no/such/photo.jpg"))));
    }

    @Test
    public void cameraPhotoComesBackThroughTheFileProvider() throws Exception {
        PhotoCollageArtMainActivity activity = start(new Intent());
        activity.findViewById(R.id.btn_take_camera).performClick();
        // While no activity resolves ACTION_IMAGE_CAPTURE, the click starts nothing.
        assertNull("no camera app, nothing started", shadowOf(activity).getNextStartedActivityForResult());

        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "camera.app.Capture";
        // A made-up camera activity is registered so that the capture intent now resolves.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        activity.findViewById(R.id.btn_take_camera).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1 is the camera request. Its EXTRA_OUTPUT must be a content Uri from the
        // app's file provider.
        assertEquals(1, started.requestCode);
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.obrenex.frame.photocollageart.provider", output.getAuthority());

        // Acts as the camera: it writes a 400 by 300 JPEG to the Uri the app handed out, then
        // returns RESULT_OK with no data. The app must therefore read the photo back from its own
        // output Uri.
        try (OutputStream camera = activity.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, camera);
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(400, photo(activity).getWidth());
    }

    /** The gallery's media store: answers DATA for the one picture it holds. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The only Uri this provider answers; any other Uri gets a null cursor.
         */
        static final Uri PICTURE = Uri.parse("content://media/external/images/media/7");
        /**
         * Set by the test before the pick; it is the one value the cursor reports.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (!PICTURE.equals(uri)) {
                return null;
            }
            // MatrixCursor needs as many values as columns, so the single value added here
            // requires the query to ask for exactly one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void galleryPickShowsTheMediaStorePath() throws Exception {
        MediaStoreProvider.path = pngFile(500, 400).getPath();
        // Registering under the media authority makes this provider answer the picked content Uri.
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider());
        PhotoCollageArtMainActivity activity = start(new Intent());
        activity.findViewById(R.id.btn_select_gallery).performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        // Request code 2 is the gallery pick, started with ACTION_PICK.
        assertEquals(2, started.requestCode);

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(MediaStoreProvider.PICTURE));
        Bitmap picked = photo(activity);
        assertEquals(500, picked.getWidth());

        // A Uri the provider does not know gets a null cursor. The app must keep the very same
        // bitmap object instead of clearing or reloading it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        assertTrue("an unanswered pick keeps the photo", picked == photo(activity));
    }

    /**
     * Builds a MotionEvent from x, y pairs, one pointer per pair with ids 0, 1 and so on. The
     * action is used as given, so a pointer-down action must already carry its pointer index.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. Meta and button state are 0, precision is 1, and
        // device id, edge flags, source and flags are all 0.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void oneFingerMovesAndTwoFingersZoomThePhoto() throws Exception {
        PhotoCollageArtMainActivity activity = start(new Intent().putExtra("ID_Image_ShowID", pngFile(400, 300).getPath()));
        ImageView view = activity.findViewById(R.id.imageView1);
        float[] fitted = new float[9];
        // The matrix FIT_CENTER gave the photo; every later check compares against it.
        view.getImageMatrix().getValues(fitted);

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // Moving from (100,100) to (130,140) must shift the translation by exactly 30 and 40 and
        // leave the scale unchanged.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 140));
        float[] moved = new float[9];
        view.getImageMatrix().getValues(moved);
        assertEquals(fitted[Matrix.MTRANS_X] + 30, moved[Matrix.MTRANS_X], 0.01);
        assertEquals(fitted[Matrix.MTRANS_Y] + 40, moved[Matrix.MTRANS_Y], 0.01);
        assertEquals(fitted[Matrix.MSCALE_X], moved[Matrix.MSCALE_X], 0.0001);

        // A second finger goes down at index 1. The fingers at (130,140) and (180,140) start 50
        // apart, with their midpoint at (155,140).
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 140, 180, 140));
        // Spreading the fingers to (105,140) and (205,140) puts them 100 apart, so the scale is
        // 100 / 50 = 2 about the same midpoint. The start scale was still the fitted one, so the
        // result is the fitted scale times 2.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 105, 140, 205, 140));
        float[] zoomed = new float[9];
        view.getImageMatrix().getValues(zoomed);
        assertEquals(fitted[Matrix.MSCALE_X] * 2, zoomed[Matrix.MSCALE_X], 0.0001);
    }

    @Test
    public void saveWritesTheCollageAndFinishesAfterTheAd() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PhotoCollageArtMainActivity activity = start(new Intent().putExtra("ID_Image_ShowID", pngFile(400, 300).getPath()));
        View layout = activity.findViewById(R.id.relativelayout_save);
        activity.findViewById(R.id.btn_save).performClick();
        // Waits until the save dialog with its img_save view is showing; by then the file must be
        // on disk.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.img_save) != null);

        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "PhotoCollageArt");
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        // The name is PhotoArt_ followed by month, day, four-digit year, hour, minute and second,
        // joined by underscores. It is the same pattern as the SimpleDateFormat used in the
        // failure test.
        assertTrue(saved[0].getName().matches("PhotoArt_\\d\\d_\\d\\d_\\d{4}_\\d\\d_\\d\\d_\\d\\d\\.png"));
        Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
        // The PNG has the size of relativelayout_save, so the whole collage layout is drawn, not
        // only the photo.
        assertEquals(layout.getWidth(), png.getWidth());
        assertEquals(layout.getHeight(), png.getHeight());
        // The saved path must have been handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        Dialog saveDialog = ShadowDialog.getLatestDialog();
        assertTrue(saveDialog.findViewById(R.id.img_save).getBackground() instanceof BitmapDrawable);

        // Back closes the save dialog and brings up an alert. Its positive button shows the
        // interstitial first, and the activity finishes only after the main looper runs.
        saveDialog.findViewById(R.id.btn_back).performClick();
        assertFalse(saveDialog.isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertFalse("the interstitial shows first", activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** Saves with the background step held back until breakTheFile has run. */
    private static PhotoCollageArtMainActivity saveAfter(Consumer<PhotoCollageArtMainActivity> breakTheFile) throws Exception {
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask given to the executor lands in held instead of running, so the save's
        // background step waits for the test.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        PhotoCollageArtMainActivity activity = start(new Intent().putExtra("ID_Image_ShowID", pngFile(400, 300).getPath()));
        activity.findViewById(R.id.btn_save).performClick();
        breakTheFile.accept(activity);
        // Runs the first held task, which is the save's background step, then idles the main
        // looper so its result is handled on the main thread.
        held.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aSaveThatCannotBeWrittenShowsTheErrorAndFinishes() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A directory at savedFile's path cannot be opened for writing, so the save fails. The
        // directory is deleted afterwards so it cannot block the later saves.
        PhotoCollageArtMainActivity cannotOpen = saveAfter(activity -> activity.savedFile.mkdir());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There was a problem"));
        assertTrue(cannotOpen.isFinishing());
        cannotOpen.savedFile.delete();

        // Every write to /dev/full fails for lack of space, which gives the second error toast.
        PhotoCollageArtMainActivity diskFull = saveAfter(activity -> activity.savedFile = new File("/dev/full"));
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(diskFull.isFinishing());

        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "PhotoCollageArt");
        long now = System.currentTimeMillis();
        // Creates a file for every second from one second ago to 29 seconds ahead, so the name the
        // next save picks is already taken whatever second it falls on.
        for (int s = -1; s < 30; s++) {
            new File(folder, "PhotoArt_" + new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss").format(new Date(now + s * 1000L)) + ".png").createNewFile();
        }
        PhotoCollageArtMainActivity nameExists = start(new Intent());
        nameExists.findViewById(R.id.btn_save).performClick();
        // The third error toast must show straight after the click, with no waiting or looper
        // idling in between.
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There was a problem"));
        assertTrue(nameExists.isFinishing());
    }

    @Test
    public void framesButtonShowsTheAdOnceThenOpensTheGrid() throws Exception {
        ActivityController<PhotoCollageArtMainActivity> controller = Robolectric.buildActivity(PhotoCollageArtMainActivity.class, new Intent()).setup();
        PhotoCollageArtMainActivity activity = controller.get();
        View frames = activity.findViewById(R.id.btn_gridview);
        frames.performClick();
        // The first click shows the interstitial and starts nothing yet. The grid opens only once
        // the main looper runs.
        assertNull("the interstitial shows before the grid", shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult grid = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, grid.requestCode);
        assertEquals(PhotoCollageArtGridViewPhotoFrame.class.getName(), grid.intent.getComponent().getClassName());

        // A second click opens the grid at once with request code 3, so the ad is shown only the
        // first time.
        frames.performClick();
        assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
