/*
 * Hosts the photo background editor screen. It loads the bitmap held by Constant, scales it to fit
 * the screen minus twice the header image height, and places it in a DrawView inside canvasView,
 * which also holds canvasImageView for the chosen background. Toolbar clicks all go through one
 * onClick switch: the mode buttons set DrawView's zoom and manual flags and the seek bars' enabled
 * state, and undo and redo move entries between the static DrawView.paths and undonePaths lists
 * and then rebuild the DrawView. The background button starts a gallery pick followed by a crop,
 * and both results arrive in onActivityResult. Save and share encode canvasView's drawing cache as
 * JPEG, banner and interstitial ads load in onCreate, and onDestroy clears the static path lists.
 */
package com.solvetro.photos.background.changer;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.solvetro.photos.background.changer.constant.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Folder name that saveImage appends to the external storage root or to getFilesDir(); the
     * leading slash lets it be concatenated directly.
     */
    private static String newFolder = "/Photo_background_changer";
    /**
     * Read once, when the class is initialised, so saveImage always uses the storage root found at
     * that time.
     */
    private static String extStorageDirectory = Environment
            .getExternalStorageDirectory().toString();
    ImageView back;
    ImageView bgBtn;
    ImageView manualBtn;
    ImageView resetBtn;
    ImageView shareBtn;
    ImageView saveBtn;
    ImageView zoomBtn;
    /**
     * Current drawing layer. Undo, redo and reset replace it with a new instance, so code that
     * holds it must read the field again after those actions.
     */
    private DrawView drawView;
    private RelativeLayout canvasView;
    private ImageView canvasImageView;
    LinearLayout redoLayout;
    LinearLayout undoLayout;
    /**
     * Set from the gallery result and read by performCrop.
     */
    private Uri imageUri;
    /**
     * Together with screenHeight, the box every DrawView bitmap is scaled into; set once in
     * onCreate and reused by each rebuild.
     */
    private int screenWidth;
    private int screenHeight;
    private SeekBar seekCursorDistance;
    private SeekBar seekCursorStroke;
    /**
     * Request code for the crop activity; it must differ from LIBRARY_PIC_REQUEST (2) so
     * onActivityResult can tell the two results apart.
     */
    private int PIC_CROP = 3;
    // ad mob

    InterstitialAd mInterstitialAd;
    /**
     * Mode snapshot taken before undo or redo replace drawView, so the new instance gets the same
     * zoom and manual flags.
     */
    boolean wasManualSelected = true;

    /**
     * super is not called, so Back alone never closes the screen; only the dialog's confirm does.
     * The interstitial is shown over the dialog if it is loaded, otherwise a new load starts for
     * next time.
     */
    @Override
    public void onBackPressed() {
        showWarningDialog();
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            requestNewInterstitial();
        }
    }

    /**
     * Only starts a load; callers show the ad later, and only after isLoaded returns true.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

    }

    /**
     * Cancel only closes the dialog; confirm closes it and finishes the activity with a custom
     * transition.
     */
    void showWarningDialog() {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Are you sure?")
                .setContentText(getString(R.string.undon_message))
                .setCancelText("No,cancel it!")
                .setConfirmText("Yes,delete it!")
                .showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                        finish();
                        // Called after finish so the transition applies to this exit.
                        overridePendingTransition(R.anim.open_main, R.anim.close_next);
                    }
                })
                .show();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        LinearLayout adlayout = findViewById(R.id.adlayout);
        // The banner is built only when a network is active. Otherwise its container is made
        // INVISIBLE, not GONE, so it still takes its space in the layout.
        if (isNetworkConnected()) {
            AdView adView = new AdView(this);
            adView.setBackgroundColor(Color.TRANSPARENT);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(getString(R.string.adMob_baner));
            adlayout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            adlayout.setVisibility(View.INVISIBLE);
        }

        // The interstitial is created and loaded even without a network, since onBackPressed and
        // the save dialog call it unconditionally.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.adMob_interstitial));
        requestNewInterstitial();
        zoomBtn = findViewById(R.id.zoomBtn);
        manualBtn = findViewById(R.id.manualBtn);
        zoomBtn.setOnClickListener(this);
        manualBtn.setOnClickListener(this);
        undoLayout = findViewById(R.id.undoLayout);
        redoLayout = findViewById(R.id.redoLayout);
        resetBtn = findViewById(R.id.resetBtn);
        bgBtn = findViewById(R.id.bgBtn);
        saveBtn = findViewById(R.id.saveBtn);
        back = findViewById(R.id.back);
        shareBtn = findViewById(R.id.myShare);
        shareBtn.setOnClickListener(this);
        seekCursorDistance = findViewById(R.id.seekCursorDistance);
        seekCursorStroke = findViewById(R.id.seekCursorStroke);
        canvasView = findViewById(R.id.canvasView);
        canvasImageView = findViewById(R.id.canvasImageView);
        // The header drawable is decoded only to measure its height.
        Bitmap downBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.header1);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        // Canvas height leaves room for two header-sized bars, e.g. a 1920 px screen with a 150 px
        // header gives 1920 - 300 = 1620 px.
        screenHeight = displaymetrics.heightPixels - (downBitmap.getHeight() * 2);
        Bitmap bitmap = Constant.getBitmap();
        // FIT scaling into screenWidth by screenHeight; undo, redo and reset repeat the same call
        // so rebuilt views have the same size.
        bitmap = Constant.createScaledBitmap(bitmap, ScalingUtilities.ScalingLogic.FIT, screenWidth,
                screenHeight);
        drawView = new DrawView(this, bitmap);
        canvasView.addView(drawView);
        undoLayout.setOnClickListener(this);
        redoLayout.setOnClickListener(this);
        resetBtn.setOnClickListener(this);
        bgBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        back.setOnClickListener(this);
        seekCursorDistance
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Every progress change is forwarded as the raw progress value, whether or
                        // not the user made it.
                        drawView.onCursorDistance(progress);
                    }
                });

        seekCursorStroke
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        drawView.onStrokeWidth(progress);
                    }
                });

    }

    /**
     * Checks only that some active network exists, not whether it is connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            // There are no active networks.
            return false;
        } else
            return true;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back:
                showWarningDialog();
                break;
            case R.id.myShare:
                // The drawing cache of canvasView captures the background image view and the draw
                // layer together. It is encoded at quality 100 and written to one fixed file name
                // in the storage root, so each share overwrites the last file.
                canvasView.setDrawingCacheEnabled(true);
                canvasView.buildDrawingCache();
                Bitmap bm = canvasView.getDrawingCache();
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                File f = new File(Environment.getExternalStorageDirectory()
                        + File.separator + "temporary_file.jpg");
                try {
                    f.createNewFile();
                    FileOutputStream fo = new FileOutputStream(f);
                    fo.write(bytes.toByteArray());
                    fo.close();
                } catch (IOException e) {
                      e.printStackTrace();
                      // On a write failure, break leaves the switch without opening the share
                      // chooser.
                      break;
                }

                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message));
                startActivity(Intent.createChooser(share, getString(R.string.share_image)));

                break;
            case R.id.saveBtn:
                try {
                    saveImage();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.undoLayout:


                // Remember the mode now, because drawView is replaced below.
                if (drawView.isManualSelected) {
                    wasManualSelected = true;
                } else {
                    wasManualSelected = false;
                }
                // When paths holds an odd count (size - 1 is even), two entries are moved, else
                // one. For example, size 5 gives 4 % 2 == 0, so entries 4 and 3 move and 3 remain;
                // size 4 gives 3 % 2 == 1, so only entry 3 moves.
                if (DrawView.paths.size() > 0) {
                    if ((DrawView.paths.size() - 1) % 2 == 0) {
                        DrawView.undonePaths.add(DrawView.paths.remove(DrawView.paths
                                .size() - 1));
                        // Covers size 1: after removing the only entry, the list is empty and a
                        // second remove would throw.
                        if (DrawView.paths.size() > 0)
                            DrawView.undonePaths.add(DrawView.paths
                                    .remove(DrawView.paths.size() - 1));
                    } else {
                        DrawView.undonePaths.add(DrawView.paths.remove(DrawView.paths
                                .size() - 1));
                    }
                    // The view is rebuilt from the freshly scaled base bitmap rather than edited
                    // in place; the remaining entries stay in the static paths list.
                    canvasView.removeView(drawView);
                    Bitmap bitmap = Constant.getBitmap();
                    bitmap = Constant.createScaledBitmap(bitmap, ScalingUtilities.ScalingLogic.FIT, screenWidth,
                            screenHeight);
                    drawView = new DrawView(this, bitmap);
                    canvasView.addView(drawView);
                    // This value is always overwritten by the if/else below, which restores the
                    // mode saved above.
                    drawView.isZoomSelected = true;

                    if (wasManualSelected == true) {
                        drawView.isZoomSelected = false;
                        drawView.isManualSelected = true;
                    } else {
                        drawView.isManualSelected = false;
                        drawView.isZoomSelected = true;
                    }
                }
                break;
            case R.id.redoLayout:

                if (drawView.isManualSelected) {
                    wasManualSelected = true;
                } else {
                    wasManualSelected = false;
                }
                // Redo uses the same odd/even rule on undonePaths. Popping from the end reverses
                // the order undo pushed in, e.g. undo of [a,b,c] pushes c then b, giving [c,b];
                // redo then moves b back (size 2, one entry), then c, so paths becomes [a,b,c]
                // again.
                if (DrawView.undonePaths.size() > 0) {
                    if ((DrawView.undonePaths.size() - 1) % 2 == 0) {
                        DrawView.paths.add(DrawView.undonePaths
                                .remove(DrawView.undonePaths.size() - 1));
                        if (DrawView.undonePaths.size() > 0)
                            DrawView.paths.add(DrawView.undonePaths
                                    .remove(DrawView.undonePaths.size() - 1));
                    } else {
                        DrawView.paths.add(DrawView.undonePaths
                                .remove(DrawView.undonePaths.size() - 1));
                    }
                    canvasView.removeView(drawView);
                    Bitmap bitmap = Constant.getBitmap();
                    bitmap = Constant.createScaledBitmap(bitmap, ScalingUtilities.ScalingLogic.FIT, screenWidth,
                            screenHeight);
                    drawView = new DrawView(this, bitmap);
                    canvasView.addView(drawView);
                    // Asks for a redraw of the new view; postInvalidate may be called from any
                    // thread.
                    drawView.postInvalidate();

                    if (wasManualSelected == true) {
                        drawView.isZoomSelected = false;
                        drawView.isManualSelected = true;
                    } else {
                        drawView.isManualSelected = false;
                        drawView.isZoomSelected = true;
                    }
                }
                break;
            case R.id.bgBtn:
                // Only the background button is shown pressed; the picked image then goes through
                // onActivityResult and the crop.
                manualBtn.setImageResource(R.drawable.manual);
                zoomBtn.setImageResource(R.drawable.zoom);
                bgBtn.setImageResource(R.drawable.background_btn_pressed);
                resetBtn.setImageResource(R.drawable.reset);
                Intent libraryIntent = new Intent(Intent.ACTION_PICK);
                libraryIntent.setType("image/*");
                // LIBRARY_PIC_REQUEST is declared further down, but instance fields are
                // initialised at construction, so it is already 2 here.
                startActivityForResult(libraryIntent, LIBRARY_PIC_REQUEST);
                break;

            case R.id.resetBtn:
                manualBtn.setImageResource(R.drawable.manual);
                zoomBtn.setImageResource(R.drawable.zoom);
                bgBtn.setImageResource(R.drawable.background_btn);
                resetBtn.setImageResource(R.drawable.rest_btnpress);
                resetPopup();
                break;

            case R.id.zoomBtn:
                // Zoom mode disables both seek bars, and manual mode below enables them, so cursor
                // distance and stroke width change only in manual mode.
                drawView.isManualSelected = false;
                drawView.isZoomSelected = true;
                manualBtn.setImageResource(R.drawable.manual);
                zoomBtn.setImageResource(R.drawable.zoom_press);
                bgBtn.setImageResource(R.drawable.background_btn);
                resetBtn.setImageResource(R.drawable.reset);
                seekCursorDistance.setEnabled(false);
                seekCursorStroke.setEnabled(false);

                break;
            case R.id.manualBtn:
                drawView.isManualSelected = true;
                drawView.isZoomSelected = false;
                manualBtn.setImageResource(R.drawable.manual_press);
                zoomBtn.setImageResource(R.drawable.zoom);
                bgBtn.setImageResource(R.drawable.background_btn);
                resetBtn.setImageResource(R.drawable.reset);
                seekCursorDistance.setEnabled(true);
                seekCursorStroke.setEnabled(true);

                break;

            default:
                break;
        }
    }

    /**
     * Request code for the gallery pick; checked in onActivityResult against PIC_CROP (3).
     */
    private int LIBRARY_PIC_REQUEST = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("MakeMachine", "resultCode: " + resultCode);
        // Any result code other than RESULT_OK and RESULT_CANCELED is ignored.
        switch (resultCode) {
            case RESULT_CANCELED:
                break;
            case RESULT_OK:

                // The crop result carries the bitmap inline under "data" because performCrop sets
                // return-data. Clearing the background drawable first leaves only the cropped
                // image visible.
                if (requestCode == PIC_CROP) {

                    Bundle extras = data.getExtras();
                    Bitmap thePic = extras == null ? null : extras.getParcelable("data");
                    if (thePic != null) {

                        canvasImageView.setBackgroundDrawable(null);
                        canvasImageView.setImageBitmap(thePic);
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.no_image), Toast.LENGTH_LONG).show();
                    }

                } else if (requestCode == LIBRARY_PIC_REQUEST) {
                    // The Uri is only stored here and the crop is launched, so the background
                    // changes only after the crop returns.
                    imageUri = data.getData();
                    performCrop();
                }
                break;
        }
    }

    private void performCrop() {
        // call the standard crop action intent
        Intent cropIntent = new Intent("com.android.camera.action.CROP");

        cropIntent.setDataAndType(imageUri, "image/*");

        // Aspect 0 leaves the crop ratio free, and the output is requested at 256 by 256 pixels.
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", 0);
        cropIntent.putExtra("aspectY", 0);
        cropIntent.putExtra("outputX", 256);
        cropIntent.putExtra("outputY", 256);
        cropIntent.putExtra("return-data", true);

        try {
            // If no activity handles the crop action, a toast is shown and the background stays as
            // it was.
            startActivityForResult(cropIntent, PIC_CROP);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.crop_not_supported), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only for MEDIA_MOUNTED (read and write); a read-only mount reports a different state
     * and uses the internal folder.
     */
    private boolean isSdPresent() {
        return Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Picks an external or internal folder, names the file by time, and writes canvasView as JPEG.
     * An IOException from close propagates to the catch in onClick.
     */
    private void saveImage() throws IOException {
        String _location;

        if (isSdPresent()) {
            // yes SD-card is present
            File folder = new File(extStorageDirectory + newFolder);
            if (!folder.exists()) {
                // mkdirs also creates any missing parent folders.
                folder.mkdirs();
            }
            _location = extStorageDirectory + newFolder;
        } else// Not present
        {
            // Internal fallback; a single mkdir is enough because getFilesDir() already exists.
            try {
                File myNewFolder = new File(getFilesDir()
                        + newFolder);
                if (!myNewFolder.exists()) {
                    myNewFolder.mkdir();
                }
            } catch (Exception e1) {
                Toast.makeText(MainActivity.this,
                        getString(R.string.folder_not_found),
                        Toast.LENGTH_LONG).show();
                e1.printStackTrace();
            }
            _location = getFilesDir() + newFolder;
        }

        // Creating an instance of File
        Calendar currentDate = Calendar.getInstance();
        // Gives year, abbreviated month, day, unpadded hour, minutes and seconds, so names are
        // unique only to the second, and a second save within the same second reuses the same
        // path.
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyyMMMddHmmss");
        String dateNow = formatter.format(currentDate.getTime());
        File file = new File(_location + "/" + dateNow + ".JPEG");

        try {
            FileOutputStream fos = new FileOutputStream(file);
            // The cache is copied with createBitmap so the bitmap stays usable after the cache is
            // disabled on the next step.
            canvasView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(canvasView
                    .getDrawingCache());
            canvasView.setDrawingCacheEnabled(false);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            // Confirming shows the interstitial if it is ready, otherwise starts a new load, and
            // then always finishes the activity.
            new SweetAlertDialog(MainActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                    .setTitleText("Saved?")
                    .setContentText("Picture Saved Successfully!")
                    .setConfirmText("Got it!")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            if (mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                            } else {
                                requestNewInterstitial();
                            }
                            MainActivity.this.finish();
                        }
                    })
                    .show();
        } catch (FileNotFoundException e) {
            // Only FileNotFoundException, such as a folder that could not be created, shows this
            // dialog; any other IOException propagates to the caller.
            new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Oops?")
                    .setContentText("Something went wrong!")
                    .setConfirmText("Got it!")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Confirming rebuilds drawView from the base bitmap, clears the cropped background, restores
     * the default bg resource, then calls resetView on the new instance.
     */
    private void resetPopup() {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Are you sure?")
                .setContentText("Reset All Changes!")
                .setCancelText("No!")
                .setConfirmText("Yes!")
                .showCancelButton(true).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.cancel();
            }
        })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                        canvasView.removeView(drawView);
                        canvasImageView.setImageDrawable(null);
                        Bitmap bitmap = Constant.getBitmap();
                        bitmap = Constant.createScaledBitmap(bitmap, ScalingUtilities.ScalingLogic.FIT, screenWidth,
                                screenHeight);
                        drawView = new DrawView(MainActivity.this, bitmap);
                        canvasView.addView(drawView);
                        canvasView.setBackgroundResource(R.drawable.bg);
                        drawView.resetView();
                    }
                })
                .show();
    }

    @Override
    protected void onDestroy() {
         super.onDestroy();

        // paths and undonePaths are static, so they would outlive this activity; clearing them
        // means the next editor instance starts with no undo or redo history.
        DrawView.paths.clear();
        DrawView.undonePaths.clear();


    }
}
