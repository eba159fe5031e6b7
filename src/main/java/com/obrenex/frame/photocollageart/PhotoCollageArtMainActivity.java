/*
 * Shows one photo inside a decorative frame, lets the user swap that photo for a camera shot or a
 * gallery pick and swap the frame from a grid screen, then saves the framed result as a PNG.
 * Photos from intents, the camera or the gallery all go through loadScaledBitmap before reaching
 * the gesture view. Request codes tie each started activity to its branch in onActivityResult: 1
 * is the camera, 2 the gallery and 3 the frame grid. Saving renders the saveLayout container into
 * a bitmap on a background thread, writes it under the public Downloads folder and shows a preview
 * dialog whose back button leads to an ad and then to finish(). A single interstitialAd field is
 * loaded once in onCreate, may be loaded again after the grid ad closes, and is cleared whenever
 * an ad is dismissed or fails.
 */
package com.obrenex.frame.photocollageart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.obrenex.frame.photocollageart.showimagezoomrouter.PhotoCollageArtImageMapGestureView;

import loader.FrameLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PhotoCollageArtMainActivity extends Activity
{
    /**
     * Loads the frame chosen on the grid screen into frameImageView while frameProgress is shown;
     * it is created in onCreate and used only from onActivityResult.
     */
    FrameLoader frameLoader;
    /**
     * decodedBitmap holds the last result of loadScaledBitmap; collageBitmap holds the rendered
     * collage, set in doInBackground and read again in onPostExecute for the preview.
     */
    Bitmap decodedBitmap, collageBitmap;
    /**
     * imagePath is written by createImageFile and read when the camera returns on API 24 and
     * above; fileName is the name of the PNG being saved and is reused to build the media scan
     * path.
     */
    String fileName, imagePath = "";
    private PhotoCollageArtImageMapGestureView collageView;
    BitmapDrawable collageDrawable;
    private FrameLayout saveLayout;
    private ImageView cameraButton,frameImageView = null, galleryButton, saveButton;
    ProgressDialog progressDialog;
    private ImageView gridButton;
    private ImageView saveImageView;
    /**
     * The target of the current save; saveCollage sets it and scanMediaFile scans this file.
     */
    File savedFile;
    /**
     * Null when no ad is ready; every place that shows an ad checks it first, and each callback
     * that ends an ad sets it back to null.
     */
    private InterstitialAd interstitialAd;
    private ProgressBar frameProgress;
    private Button backButton;
    /**
     * Starts at 1, and each grid click adds one, so only the first click makes it equal 2; an ad
     * can therefore appear before the grid screen at most once per activity instance.
     */
    private int gridClickCount = 1;

    private Dialog saveDialog;

    /**
     * Builds the full-screen, non-cancelable preview dialog but does not show it; onPostExecute
     * puts the collage into it and shows it after a successful write.
     */
    private void createSaveDialog() {
        saveDialog = new Dialog(PhotoCollageArtMainActivity.this);
        saveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background with MATCH_PARENT sizing lets the dialog layout cover
        // the whole screen without the default dialog frame.
        saveDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.transperant));
        saveDialog.setCancelable(false);
        saveDialog.setContentView(R.layout.photocollageart_dialog_save);
        saveDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        backButton = saveDialog.findViewById(R.id.btn_back);
        // Back closes the preview and opens a non-cancelable alert; its OK button is the only way
        // out, and that path ends the activity either at once or after the ad closes.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog alertDialog = new AlertDialog.Builder(PhotoCollageArtMainActivity.this).create();
                alertDialog.setTitle(getResources().getString(R.string.Thanh_Cong));
                alertDialog.setMessage(getResources().getString(R.string.Save_File_Sucsecfull));
                alertDialog.setCancelable(false);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (interstitialAd != null) {
                            interstitialAd.show(PhotoCollageArtMainActivity.this);
                            // This replaces the callback installed in loadInterstitialAd, so
                            // closing this ad dismisses the alert and finishes the activity
                            // instead of only clearing the field.
                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent();
                                    alertDialog.dismiss();
                                    finish();
                                    interstitialAd = null;
                                }
                            });
                        } else {
                            alertDialog.dismiss();
                            finish();
                        }
                    }
                });
                alertDialog.show();
                saveDialog.dismiss();
            }
        });
    }

    /**
     * Returns a bitmap decoded from a file path and reduced by a power-of-two sample size, or null
     * when the file cannot be opened or read; the result is also kept in decodedBitmap.
     */
    @SuppressWarnings("deprecation")
    private Bitmap loadScaledBitmap(String path)
    {
        try
        {
            decodedBitmap = null;
            BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
            // The first pass reads only the image size, so no pixel memory is allocated yet; the
            // stream is then reopened because the first decode has consumed it.
            scaleOptions.inJustDecodeBounds = true;
            final int maxSize = 650;
            int outWidth;
            int outHeight;
            int inWidth;
            int inHeight;
            FileInputStream fis = new FileInputStream(path);
            BitmapFactory.decodeStream(fis, null, scaleOptions);
            fis.close();
            inWidth = scaleOptions.outWidth;
            inHeight = scaleOptions.outHeight;
            // Lam nho anh theo luy thua cua 2
            int scaleRatio = 1;
            outWidth = inWidth;
            outHeight = inHeight;
            // Halving continues only while both sides are still at least 650. A 2000x1500 photo
            // goes to 1000x750 with ratio 2, then to 500x375 with ratio 4 and stops; a 3000x600
            // photo keeps ratio 1 because its height is already below 650.
            while((outWidth >= maxSize) && (outHeight >= maxSize))
            {
                outWidth /= 2;
                outHeight /= 2;
                scaleRatio *= 2;
            }

            // Giai ma bitmap voi ti le lam nho
            scaleOptions = new BitmapFactory.Options();
            // The decoder treats inSampleSize as a power of two, which the loop always produces,
            // so the 2000x1500 example decodes at about 500x375.
            scaleOptions.inSampleSize = scaleRatio;

            // Lay ti le dau ra cua anh tinh be bog
            fis = new FileInputStream(path);
            decodedBitmap = BitmapFactory.decodeStream(fis, null, scaleOptions);
            fis.close();
            return decodedBitmap;
        }
        catch (FileNotFoundException e)
        {
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates an empty JPEG in the app's own Pictures folder for the camera to write into;
     * createTempFile appends random digits after the "Image_" + yyyyMMdd_HHmmss + "_" prefix, so
     * two shots in the same second still get different names.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "Image_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // The camera result carries no path, so this stored path is how onActivityResult finds the
        // photo for request code 1 on API 24 and above.
        imagePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Saves only when external storage is mounted; otherwise nothing happens beyond building the
     * preview dialog.
     */
    private void saveCollage()
    {
        // onPostExecute needs the dialog to exist so it can fill R.id.img_save before showing it.
        createSaveDialog();
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            final File rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The target folder is Downloads followed by the R.string.File_Name text, created with
            // any missing parents.
            final File myDir = new File(rootPath + File.separator + "/" + getResources().getString(R.string.File_Name) + "/");
            if (!myDir.exists())
            {
                myDir.mkdirs();
            }

            // Create a name for the saved image
            final Calendar c = Calendar.getInstance();
            final SimpleDateFormat dateFormat = new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss");
            // The name carries the time down to the second, for example a save at 14:05:09 ends in
            // "_14_05_09.png".
            fileName = "PhotoArt_" + dateFormat.format(c.getTime()) + ".png";

            // Save the new Bitmap
            savedFile = new File(myDir, fileName);
            // The write runs only for a new name in a writable folder; an existing file or an
            // unwritable folder ends the activity with a toast that shows the target path.
            if (savedFile.exists() == false && myDir.canWrite())
            {
                // The progress dialog is shown in onPreExecute and dismissed in onPostExecute on
                // both the success and the failure branch, so it never stays up after the task
                // ends.
                AsyncTask<Void, Void, Integer> saveBitmap = new AsyncTask<Void, Void, Integer>()
                {
                    private FileOutputStream outputStream;
                    @Override
                    protected void onPreExecute() {
                        progressDialog = new ProgressDialog(PhotoCollageArtMainActivity.this);
                        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        progressDialog.setMessage("Saving image...");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }

                    @Override
                    protected Integer doInBackground(Void... params) {
                        collageBitmap = null;
                        try
                        {
                            // The bitmap matches the container's current pixel size at four bytes
                            // per pixel, so a 1080x1080 layout needs 4,665,600 bytes; an
                            // OutOfMemoryError leaves collageBitmap null and the task returns 0.
                            collageBitmap = Bitmap.createBitmap(saveLayout.getWidth(), saveLayout.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(collageBitmap);
                            saveLayout.draw(canvas);
                        }
                        catch (OutOfMemoryError e)
                        {
                            e.printStackTrace();
                        }
                        catch (NullPointerException e)
                        {
                            e.printStackTrace();
                        }
                        // A result of 1 means the PNG was written; a file that cannot be opened,
                        // compressed into or closed gives 0.
                        if (collageBitmap != null)
                        {
                            boolean written = false;
                            try
                            {
                                outputStream = new FileOutputStream(savedFile, true);
                            }
                            catch (FileNotFoundException e)
                            {
                                e.printStackTrace();
                                return 0;
                            }
                            try
                            {
                                // Quality 100 is passed, but PNG is lossless and ignores it;
                                // compress reports false when the data could not be written.
                                written = collageBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            }
                            catch (NullPointerException e)
                            {
                                e.printStackTrace();
                            }
                            try
                            {
                                outputStream.flush();
                                outputStream.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // A failed flush or close counts as a failed save even when
                                // compress reported success.
                                written = false;
                            }
                            return written ? 1 : 0;
                        }
                        else
                        {
                            return 0;
                        }
                    }
                    @Override
                    protected void onPostExecute(Integer result)
                    {
                        if (result == 1)
                        {
                            // After a successful write the file is handed to the media scanner so
                            // other apps can list it, then the same bitmap is shown as the
                            // dialog's preview.
                            scanMediaFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "/" + getResources().getString(R.string.File_Name) + "/" + fileName);
                            try {
                                collageDrawable = new BitmapDrawable(collageBitmap);
                                saveImageView = saveDialog.findViewById(R.id.img_save);
                                // A missing img_save view in the dialog layout throws a
                                // NullPointerException here; it is caught, so the dialog is still
                                // shown, only without the preview.
                                saveImageView.setBackgroundDrawable(collageDrawable);
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            progressDialog.dismiss();
                            saveDialog.show();
                        }
                        else
                        {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "There was a problem ! Please try again later !", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                };
                saveBitmap.execute();
            }
            else
            {
                Toast.makeText(getApplicationContext(), "There was a problem ! Please try again later !" + savedFile, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Asks the media scanner to index savedFile; the path argument is not read, and the scan
     * always uses the current savedFile.
     */
    private void scanMediaFile(final String path)
    {
        try
        {
            // A null MIME array lets the scanner take the type from the file extension; the
            // completion listener is empty and any exception is dropped, so a failed scan does not
            // affect the saved file.
            MediaScannerConnection.scanFile(this, new String[]{savedFile.toString()}, null, //mime
                    new MediaScannerConnection.OnScanCompletedListener()
                    {
                        public void onScanCompleted(final String path, final Uri uri)
                        {

                        }
                    });
        }
        catch (Exception e) {}
    }

    /**
     * Used on API 24 and above, where a content URI from FileProvider is handed to the camera;
     * nothing starts when no app can handle the capture intent or the output file cannot be
     * created.
     */
    private void dispatchTakePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                // Error occurred while creating the File
                return;
            }
            // Continue only if the File was successfully created

            Uri photoURI = FileProvider.getUriForFile(this,
                    getPackageName() + ".provider",
                    photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, 1);
        }
    }

    /**
     * Requests one interstitial. On success the ad is stored and given a default callback that
     * clears the field when the ad closes or fails to show; on failure the field is cleared, so
     * callers just see no ad.
     */
    public void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        String adUnitId = getResources().getString(R.string.Unit_Admob_To_ID);
        InterstitialAd.load(
                this, adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                        ad.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {

                                        interstitialAd = null;
                                        Log.d("TAG", "The ad was dismissed.");
                                    }
                                    @Override
                                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                        interstitialAd = null;
                                        Log.d("TAG", "The ad failed to show." + adError.getMessage());
                                    }
                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        Log.d("TAG", "The ad was shown.");
                                    }
                                });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.e("Error Load Full Panner ", "onAdFailedToLoad: " + loadAdError.getMessage());
                        interstitialAd = null;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 3 comes from the frame grid, which returns the chosen frame under the "FrameID"
        // extra.
        if ((requestCode == 3) && (resultCode == Activity.RESULT_OK))
        {
            String imageframe = data.getStringExtra("FrameID");
            frameLoader.loadFrame(imageframe, frameImageView,frameProgress);
        }
        else
        {
            if ((requestCode == 1) && (resultCode == Activity.RESULT_OK))
            {
                // On API 24 and above the photo is in the file made by createImageFile. Older
                // versions had the camera write Image_Date.jpg in the external storage root, so
                // that listing is searched for the name and a match is loaded.
                if(Build.VERSION.SDK_INT >= 24) {
                    collageView.setImageBitmap(loadScaledBitmap(imagePath));
                }else {
                    File f = new File(Environment.getExternalStorageDirectory().toString());
                    File[] files = f.listFiles();
                    for (File temp : files != null ? files : new File[0])
                    {
                        if (temp.getName().equals("Image_Date.jpg"))
                        {
                            File f1 = new File(Environment.getExternalStorageDirectory(), "Image_Date.jpg");
                            collageView.setImageBitmap(loadScaledBitmap(f1.toString()));
                        }
                    }
                }
            }
            else if ((requestCode == 2) && (resultCode == Activity.RESULT_OK) && (data != null))
            {
                try
                {
                    // Lay anh duoc chon tu bo nho trong
                    Uri selectedImage = data.getData();
                    // The gallery returns a content URI; its DATA column gives a file path that
                    // loadScaledBitmap can open. Any failure, such as a null cursor, is logged and
                    // the current photo stays.
                    String[] filePath = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getContentResolver().query(selectedImage, filePath, null, null, null);
                    cursor.moveToFirst();
                    // This local variable shadows the field, so a gallery pick does not change the
                    // path kept for the camera.
                    String imagePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
                    cursor.close();
                    // Thiet lap anh tu bo nho trong)
                    collageView.setImageBitmap(loadScaledBitmap(imagePath));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Binds the views, shows the photo passed in by the starting intent if there is one, wires the
     * four buttons to their request codes, and starts loading the first ad last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photocollageart_activity_main);
        frameLoader = new FrameLoader(this);
        collageView = findViewById(R.id.imageView1);
        saveLayout = findViewById(R.id.relativelayout_save);
        frameImageView = findViewById(R.id.img_frame);
        frameProgress = findViewById(R.id.loadhienthiframe);

        // Thiet lap anh mac dinh
        String imagePath = getIntent().getStringExtra("ID_Image_ShowID");
        // Without the "ID_Image_ShowID" extra the gesture view keeps whatever its layout gives it.
        if (imagePath != null) {
            try {
                collageView.setImageBitmap(loadScaledBitmap(imagePath));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Khoi tao cac thanh phan giao dien
        cameraButton = findViewById(R.id.btn_take_camera);
        galleryButton = findViewById(R.id.btn_select_gallery);
        saveButton = findViewById(R.id.btn_save);
        gridButton = findViewById(R.id.btn_gridview);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                saveCollage();
            }
        });
        gridButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                gridClickCount++;
                // The ad is shown only when one is loaded and this is the first click; in every
                // other case the grid opens at once.
                if(interstitialAd != null && gridClickCount == 2) {
                    interstitialAd.show(PhotoCollageArtMainActivity.this);
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            // The grid is opened only after the ad closes, and a new ad is
                            // requested so the save flow can still show one.
                            Intent intentGrid = new Intent(PhotoCollageArtMainActivity.this, PhotoCollageArtGridViewPhotoFrame.class);
                            startActivityForResult(intentGrid, 3);
                            interstitialAd = null;
                            loadInterstitialAd();
                        }
                    });
                } else {
                    Intent intentGrid = new Intent(PhotoCollageArtMainActivity.this, PhotoCollageArtGridViewPhotoFrame.class);
                    startActivityForResult(intentGrid, 3);
                }
            }
        });
        cameraButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(Build.VERSION.SDK_INT >= 24) {
                    dispatchTakePicture();
                }else {
                    try {
                        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Before API 24 the camera gets a plain file URI to a fixed name in the
                        // external storage root, which onActivityResult looks for under that same
                        // name.
                        File f = new File(Environment.getExternalStorageDirectory(), "Image_Date.jpg");
                        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                        startActivityForResult(intentCamera, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        galleryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // Code 2 routes the pick to the branch in onActivityResult that turns the
                    // returned content URI into a file path.
                    Intent intentGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intentGallery, 2);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        loadInterstitialAd();
    }
}
