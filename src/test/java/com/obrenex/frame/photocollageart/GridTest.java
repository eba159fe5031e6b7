/*
 * Robolectric tests of the frame grid screen and of ImageshackClient. They run against an
 * ImageshackServer that serves album answers from stubs/imageshack/albums and is set as the proxy.
 * Each test gets a fresh server from startImageshack, which stopImageshack stops afterwards, so a
 * test that swaps servers must leave one in the server field. waitFor runs the main looper until
 * background downloads and image loads have shown their result.
 */
package com.obrenex.frame.photocollageart;

import static com.obrenex.frame.photocollageart.TestHelp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import app.storage.ImageshackClient;
import imageshack.ImageshackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridTest {
    private ImageshackServer server;

    @Before
    public void startImageshack() throws Exception {
        server = new ImageshackServer(new File("stubs/imageshack/albums"));
        server.useAsProxy();
    }

    @After
    public void stopImageshack() {
        server.stop();
    }

    private static PhotoCollageArtGridViewPhotoFrame openGrid() {
        return Robolectric.buildActivity(PhotoCollageArtGridViewPhotoFrame.class).setup().get();
    }

    private static GridView grid(Activity activity) {
        return activity.findViewById(R.id.gridviewfill);
    }

    /**
     * The grid counts as shown only when at least three cells exist and every cell has its image
     * set and its own progress bar gone.
     */
    private static boolean framesShown(GridView grid) {
        if (grid.getAdapter() == null || grid.getChildCount() < 3) {
            return false;
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ImageView) grid.getChildAt(i).findViewById(R.id.imageresizegridview)).getDrawable() == null
                    || grid.getChildAt(i).findViewById(R.id.loadkhunghinhienthi).getVisibility() != View.GONE) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void firstOpenDownloadsAndStoresTheAlbumLaterOpensReadTheStore() throws Exception {
        PhotoCollageArtGridViewPhotoFrame first = openGrid();
        waitFor(() -> framesShown(grid(first)));
        assertEquals(3, grid(first).getAdapter().getCount());
        // The toast and the hidden grid progress bar mark the end of the first download; the ad
        // view stays visible.
        assertEquals("Frames updated", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, first.findViewById(R.id.progresbar_showloadgv_id).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.adViewGrid).getVisibility());

        // A second open must fill the grid at once from what the first open stored, with no
        // waiting, and the server must still have seen just one album request.
        PhotoCollageArtGridViewPhotoFrame again = openGrid();
        assertEquals(3, grid(again).getAdapter().getCount());
        assertEquals(1, server.albumRequests.get());
    }

    @Test
    public void offlineShowsThePanelAndRetryFillsTheGrid() throws Exception {
        // The server is restarted over an albums folder whose frames album is empty, and the
        // offline panel is still expected to show.
        server.stop();
        File emptyAlbums = Files.createTempDirectory("albums").toFile();
        new File(emptyAlbums, "frames").mkdir();
        server = new ImageshackServer(emptyAlbums);
        server.useAsProxy();
        View panel = openGrid().findViewById(R.id.load_internetnotconnect);
        waitFor(() -> panel.getVisibility() == View.VISIBLE);

        server.stop();
        // Binding port 0 takes a free port, and closing it leaves nothing listening there, so
        // every request through the proxy is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        PhotoCollageArtGridViewPhotoFrame activity = openGrid();
        View offline = activity.findViewById(R.id.load_internetnotconnect);
        waitFor(() -> offline.getVisibility() == View.VISIBLE);
        // The failure panel replaces the spinner, so the grid's progress bar must be hidden once
        // the panel shows.
        assertEquals(View.GONE, activity.findViewById(R.id.progresbar_showloadgv_id).getVisibility());

        server = new ImageshackServer(new File("stubs/imageshack/albums"));
        server.useAsProxy();
        // Retry must hide the panel at once, before the reload finishes, and then fill the grid
        // from the restored server.
        activity.findViewById(R.id.btn_thulai_internet).performClick();
        assertEquals(View.GONE, offline.getVisibility());
        waitFor(() -> framesShown(grid(activity)));
    }

    @Test
    public void aPickedFrameIsLoadedOverThePhoto() throws Exception {
        PhotoCollageArtMainActivity main = Robolectric.buildActivity(PhotoCollageArtMainActivity.class, new Intent()).setup().get();
        main.findViewById(R.id.btn_gridview).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent gridIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        PhotoCollageArtGridViewPhotoFrame picker = Robolectric.buildActivity(PhotoCollageArtGridViewPhotoFrame.class, gridIntent).setup().get();
        GridView grid = grid(picker);
        waitFor(() -> framesShown(grid));
        // Picks the second cell (position 1, id 1). The result must carry that frame's URL as
        // FrameID, and the picker must finish.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("http://imagizer.imageshack.us/a/img100/1/green_frame.png", result.getStringExtra("FrameID"));
        assertTrue(picker.isFinishing());

        ImageView frame = main.findViewById(R.id.img_frame);
        View progress = main.findViewById(R.id.loadhienthiframe);
        // Handing the result back to the main screen starts the frame load: its progress bar shows
        // at once and hides once the 64-pixel-wide frame is in.
        shadowOf(main).receiveResult(gridIntent, Activity.RESULT_OK, result);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(64, frame.getDrawable().getIntrinsicWidth());

        // A frame that can't be fetched still ends its progress bar.
        main.findViewById(R.id.btn_gridview).performClick();
        // Reuses the same result with a URL the server does not have, so the fetch gives null; the
        // bar still ends and the frame view stays empty.
        result.putExtra("FrameID", "http://imagizer.imageshack.us/a/img100/9/gone.png");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertNull(frame.getDrawable());
    }

    @Test
    public void malformedOrRefusedAnswersGiveNothing() {
        // Text that is not JSON, and JSON without a result object, both reach parsePhotos's catch
        // and give an empty list.
        assertEquals(0, ImageshackClient.parsePhotos("<html>busy</html>").size());
        assertEquals(0, ImageshackClient.parsePhotos("{\"success\":false,\"error\":{}}").size());
        // An album the server does not know must come back from download as null.
        assertNull(ImageshackClient.download("http://api.imageshack.us/v2/albums/nosuchalbum?limit=10000"));
    }
}
