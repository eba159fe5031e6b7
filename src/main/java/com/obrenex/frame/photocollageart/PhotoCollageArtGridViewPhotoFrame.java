/*
 * Shows a grid of remote photos for the user to pick one from, and returns the picked photo's
 * address to the calling activity in the FrameID extra. On create it loads a banner ad and fills
 * the grid from the local photo table. When that table is empty, LoadPhotosTask downloads the
 * album listing on a background thread and stores each record, then rebuilds the grid from the
 * table on the UI thread. A failed or empty download shows an offline panel whose button starts
 * the task again. The grid, the click handler and the task share the photo list through a static
 * field.
 */
package com.obrenex.frame.photocollageart;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.grid.GridImageAdapter;
import app.storage.ImageshackClient;
import app.storage.PhotoDatabase;
import app.storage.PhotoRecord;
import app.util.StringResolver;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class PhotoCollageArtGridViewPhotoFrame extends Activity implements AdapterView.OnItemClickListener {
    private GridImageAdapter adapter;
    private GridView gridView;
    /**
     * Static, so it outlives a single activity instance; click positions index into it, so it must
     * be the same list the adapter shows.
     */
    private static List photos;
    private PhotoDatabase database;

    private LinearLayout offlineLayout;
    private Button retryButton;
    private ProgressBar progressBar;
    private AdView adView ;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photocollageart_gridview_photo_frame);

        progressBar =  findViewById(R.id.progresbar_showloadgv_id);
        offlineLayout = findViewById(R.id.load_internetnotconnect);
        retryButton = findViewById(R.id.btn_thulai_internet);

        setupAds();
        setupGrid();

    }


    private void setupAds() {
        adView = findViewById(R.id.adViewGrid);
        // Request for Ads
        AdRequest adRequest = new AdRequest.Builder().build();

        // Load ads into Banner Ads
        adView.loadAd(adRequest);
        // Set Ad Listener to use the callbacks below
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                // The banner is hidden when the ad is closed and shown again once an ad loads.
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

        });
    }
    private void setupGrid()
    {
        database = new PhotoDatabase(this);
        gridView = findViewById(R.id.gridviewfill);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {

                // Position indexes the static list directly, which matches the grid because the
                // adapter was built from this same list.
                PhotoRecord record = (PhotoRecord) photos.get(position);
                String urlImg = "http://imagizer.imageshack.us/a/img" + String.valueOf(record.server) + "/" + String.valueOf(record.bucket) + "/" + record.filename;

                // The caller gets the full image address under FrameID with RESULT_OK, and
                // finish() returns control to it.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("FrameID", urlImg);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });
        PhotoCollageArtGridViewPhotoFrame.this.registerForContextMenu(gridView);
        // A non-empty table means an earlier download was stored, so the grid fills from it
        // without network access.
        if (database.loadAll().size()>0) {
            photos =  database.loadAll();
            adapter = new GridImageAdapter(PhotoCollageArtGridViewPhotoFrame.this, photos);
            gridView.setAdapter(adapter);
        }
        else {
            // Nothing cached yet, download the list
            new LoadPhotosTask().execute();

        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    public class LoadPhotosTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Runs on the background thread. All inserts share the one transaction begun by open() and
         * are committed together. Returns 1 only when the download listed photos.
         */
        protected Integer loadPhotos(Void... args) {
            // The album id comes from a string resource passed through StringResolver; the limit
            // parameter asks for up to 10000 photos in one reply.
            String jsonQuery = ImageshackClient.download("http://api.imageshack.us/v2/albums/" + (String) StringResolver.resolve(getResources().getString(R.string.ID_JVIEW)) + "?limit=10000");

            // A new instance on the application context replaces the activity's field, so
            // handleResult later reads through this same instance.
            database = new PhotoDatabase(getApplicationContext());
            int result = 0;
            // A null download skips storing and leaves the result at 0, which leads to the offline
            // panel.
            if (jsonQuery != null) {

                photos = ImageshackClient.parsePhotos(jsonQuery);
                database.open();
                for (int i =0 ;i<photos.size() ;i++)
                {
                    PhotoRecord photoRecord = (PhotoRecord) photos.get(i);
                    database.insertRecord(photoRecord);
                }
                database.commitTransaction();
                result = photos.size() > 0 ? 1 : 0;
            }
            return result;
        }

        protected void handleResult(Integer result) {
            if (result == 1) {
               if (photos.size()>0 && photos!= null)
                {
                    // Runs when download is completed
                    // Hide progress bar
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(  PhotoCollageArtGridViewPhotoFrame.this,  getResources().getString(R.string.Update_Data_ThanhCong),Toast.LENGTH_LONG).show();
                    // The grid is rebuilt from the table, not from the parsed list, so it shows
                    // what was actually stored.
                    photos = database.loadAll();
                    // Init new adapter with pictures from the database
                    adapter = new GridImageAdapter(PhotoCollageArtGridViewPhotoFrame.this, photos);
                    gridView.setAdapter(adapter);
                }

            } else {
                // Show "Offline" screen when something goes wrong
                progressBar.setVisibility(View.GONE);
                offlineLayout.setVisibility(View.VISIBLE);
                // The panel stays until the button is pressed; each press hides it and starts a
                // new task, whose onPreExecute shows the progress bar again.
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        do {
                            // Retry to load the pictures
                            new LoadPhotosTask().execute();
                            offlineLayout.setVisibility(View.GONE);
                        } while (result == 1);

                    }
                });

            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Runs off the UI thread, so no views are touched here; the result reaches
            // handleResult on the UI thread through onPostExecute.
            return loadPhotos(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Hand result
            this.handleResult(result);

        }

        @Override
        protected void onPreExecute() {
            // Show progress bar
            super.onPreExecute();
            // Shown before the download starts; handleResult hides it again on both the success
            // and the offline path.
            progressBar.setVisibility(View.VISIBLE);

        }
    }

    /* pause, resume và destroy advertisement */

    @Override
    public void onResume() {
        super.onResume();

        // The banner follows the activity lifecycle: it resumes after super and pauses or is
        // destroyed before super.
        if (adView != null)
            adView.resume();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }


}
