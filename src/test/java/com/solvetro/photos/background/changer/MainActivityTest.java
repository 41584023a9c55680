/*
 * Robolectric tests of the editor, MainActivity, run with native graphics so that rendered pixels
 * can be read back. Each test starts from empty static stroke lists and a 320x320 red photo in
 * Constant, then builds the activity and drives it through small helpers. drag sends a down, a
 * move and an up to the topmost canvas child; render draws a view into a fresh bitmap;
 * pickBackground answers the gallery and crop requests with a green bitmap. The checks read erased
 * pixels, dialogs, toasts, started intents, written files and the interstitial's loaded flag.
 */
package com.solvetro.photos.background.changer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdView;
import com.solvetro.photos.background.changer.constant.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Kept so that a test can destroy the activity it started.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The lists are static and outlive each activity, so without this, strokes from an earlier
        // test would be redrawn into the next one.
        DrawView.paths.clear();
        DrawView.undonePaths.clear();
        // 320x320 fits the 320x342 free area as it is, so view and photo pixels line up.
        Bitmap photo = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Constant.setBitmap(photo);
    }

    /**
     * Separate from setUp so that a test can set the storage state or the network before the
     * activity is built; calling it again builds a new activity.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Idling the main looper first runs pending main-thread work, such as layout, before drawing.
     * The fresh bitmap starts transparent, so any pixel the view leaves undrawn reads as alpha 0.
     * HomeActivityTest uses this helper too.
     */
    static Bitmap render(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Looked up on every call rather than held in a field, since undo, redo and reset can put a
     * new DrawView in its place.
     */
    private DrawView drawView() {
        ViewGroup canvasView = activity.findViewById(R.id.canvasView);
        return (DrawView) canvasView.getChildAt(canvasView.getChildCount() - 1);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * All three events share the same y and go straight to the DrawView; the down and the up fix
     * the stroke's ends, and the move adds one midpoint.
     */
    private void drag(float fromX, float toX, float y) {
        long time = SystemClock.uptimeMillis();
        DrawView view = drawView();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * A pixel counts as erased when its alpha is 0, whether a stroke cleared it or the photo never
     * covered it.
     */
    private static boolean erased(Bitmap shown, int x, int y) {
        return Color.alpha(shown.getPixel(x, y)) == 0;
    }

    private SweetAlertDialog dialog() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * When confirm is true this clicks the dialog's confirm button, otherwise its cancel button.
     */
    private void press(boolean confirm) {
        dialog().findViewById(confirm ? R.id.confirm_button : R.id.cancel_button).performClick();
    }

    /**
     * Returns the resource id that the ImageView's current drawable was created from, used to
     * check pressed-state images.
     */
    private int shownDrawable(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Picks a green background through bgBtn, the gallery and the crop step. */
    private void pickBackground() {
        ShadowActivity shadow = shadowOf(activity);
        click(R.id.bgBtn);
        // The first result answers the gallery pick with a content Uri; the second answers the
        // crop request, which hands back its picture in the data extra.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Bitmap green = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", green));
    }

    /** A JPEG of the canvas: the background where the stroke at y 160 erased, the photo below. */
    private static void assertComposed(File jpeg) throws IOException {
        // JPEG is lossy, so colours are checked against thresholds rather than for exact values.
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int erased = saved.getPixel(150, 160);
        int kept = saved.getPixel(150, 250);
        assertTrue(Color.green(erased) > 200 && Color.red(erased) < 60);
        assertTrue(Color.red(kept) > 200 && Color.green(kept) < 60);
    }

    @Test
    public void fitKeepsTheAspectRatioOfWideAndTallPhotos() {
        // Wide: 400*400 = 160000 beats 200*320 = 64000, so the width is fixed at 320 and the
        // height becomes 200*320/400 = 160. Tall: 300*400 = 120000 does not beat 600*320 = 192000,
        // so the height is fixed at 400 and the width becomes 300*400/600 = 200.
        Bitmap wide = Constant.createScaledBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888),
                ScalingUtilities.ScalingLogic.FIT, 320, 400);
        assertEquals(320, wide.getWidth());
        assertEquals(160, wide.getHeight());
        Bitmap tall = Constant.createScaledBitmap(Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888),
                ScalingUtilities.ScalingLogic.FIT, 320, 400);
        assertEquals(200, tall.getWidth());
        assertEquals(400, tall.getHeight());
    }

    /** A drag erases at the cursor distance above the finger, as wide as the stroke. */
    @Test
    public void manualDragErasesAtCursorDistanceAndStrokeWidth() {
        start();
        // With the starting distance 40 and width 20, the stroke runs along y 160 from x 50 to 250
        // and clears rows 150 to 170. So row 169 is erased, row 171 is kept, and the finger's own
        // row 200 is untouched.
        drag(50, 250, 200);
        Bitmap shown = render(drawView());
        assertTrue(erased(shown, 150, 160 + 9));
        assertFalse(erased(shown, 150, 160 + 11));
        assertFalse(erased(shown, 150, 200));

        ((SeekBar) activity.findViewById(R.id.seekCursorDistance)).setProgress(100);
        ((SeekBar) activity.findViewById(R.id.seekCursorStroke)).setProgress(60);
        // These checks expect the seek bars' progress to be used as is: distance 100 puts the
        // stroke on y 200, and width 60 clears 30 rows on each side.
        drag(50, 250, 300);
        shown = render(drawView());
        assertTrue(erased(shown, 150, 200 + 29));
        assertFalse(erased(shown, 150, 200 + 31));
        assertEquals(2, DrawView.paths.size());

        // Leaving zoom mode and returning must re-enable both seek bars and show the pressed
        // manual image.
        click(R.id.zoomBtn);
        click(R.id.manualBtn);
        assertTrue(activity.findViewById(R.id.seekCursorDistance).isEnabled());
        assertTrue(activity.findViewById(R.id.seekCursorStroke).isEnabled());
        assertEquals(R.drawable.manual_press, shownDrawable(R.id.manualBtn));
    }

    /** In zoom mode a drag moves the photo and erases nothing. */
    @Test
    public void zoomDragMovesThePhotoWithoutErasing() {
        start();
        click(R.id.zoomBtn);
        assertFalse(activity.findViewById(R.id.seekCursorDistance).isEnabled());
        assertFalse(activity.findViewById(R.id.seekCursorStroke).isEnabled());
        // Only ACTION_MOVE translates the photo. The down at x 100 sets lastX, the move at 125
        // shifts the photo 25 px right, and the up at 150 only updates lastX, so columns 0 to 24
        // are left empty.
        drag(100, 150, 200);
        Bitmap shown = render(drawView());
        // The move event is 25 px right of the down event.
        assertTrue(erased(shown, 24, 100));
        assertFalse(erased(shown, 25, 100));
        // No stroke was recorded, so the row a manual drag would have erased is intact.
        assertFalse(erased(shown, 150, 160));
        assertEquals(0, DrawView.paths.size());
    }

    /** Undo moves two of three strokes, redo one of two, and the mode survives. */
    @Test
    public void undoAndRedoRebuildTheViewWithTheRemainingStrokes() {
        start();
        // Each stroke lies 40 px above its finger row, so the three strokes run along y 60, 120
        // and 180 in the photo.
        drag(50, 250, 100);
        drag(50, 250, 160);
        drag(50, 250, 220);
        // Zoom mode is chosen before undo so that the checks can see the rebuilt view keeps it.
        click(R.id.zoomBtn);

        click(R.id.undoLayout);
        assertEquals(1, DrawView.paths.size());
        assertEquals(2, DrawView.undonePaths.size());
        Bitmap shown = render(drawView());
        assertTrue(erased(shown, 150, 60));
        assertFalse(erased(shown, 150, 120));
        assertFalse(erased(shown, 150, 180));
        assertTrue(drawView().isZoomSelected);
        assertFalse(drawView().isManualSelected);

        // Redo brings back only the stroke along y 120; the one along y 180 stays undone.
        click(R.id.redoLayout);
        assertEquals(2, DrawView.paths.size());
        assertEquals(1, DrawView.undonePaths.size());
        shown = render(drawView());
        assertTrue(erased(shown, 150, 120));
        assertFalse(erased(shown, 150, 180));
        assertTrue(drawView().isZoomSelected);
    }

    /** The cropped picture shows where the photo is erased; no picture, a toast. */
    @Test
    public void croppedBackgroundShowsThroughTheErasedPhoto() {
        start();
        drag(50, 250, 200);
        ShadowActivity shadow = shadowOf(activity);
        click(R.id.bgBtn);
        assertEquals(R.drawable.background_btn_pressed, shownDrawable(R.id.bgBtn));
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A cancelled pick starts no crop.
        shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(null, shadow.getNextStartedActivity());

        Uri picked = Uri.parse("content://media/external/images/media/1");
        // The same pick intent is answered again; the picked Uri goes to the crop action with
        // return-data set.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadow.getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        assertTrue(crop.getBooleanExtra("return-data", false));
        // A crop result whose data extra holds no bitmap shows the no_image toast.
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", (Bitmap) null));
        assertEquals(activity.getString(R.string.no_image), ShadowToast.getTextOfLatestToast());
        // With no app for the crop action, the pick ends in a toast instead of a crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(activity.getString(R.string.crop_not_supported), ShadowToast.getTextOfLatestToast());
        // Checking is turned off again so that intents started later need no matching app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        pickBackground();
        // The whole canvasView is drawn, so the picked green shows through the stroke at row 160
        // while the red photo stays at row 250.
        Bitmap shown = render(activity.findViewById(R.id.canvasView));
        assertEquals(Color.GREEN, shown.getPixel(150, 160));
        assertEquals(Color.RED, shown.getPixel(150, 250));
    }

    /** "No!" keeps everything; "Yes!" brings the photo back whole without the background. */
    @Test
    public void resetAsksThenRestoresThePhotoAndClearsTheBackground() {
        start();
        drag(50, 250, 200);
        pickBackground();
        ImageView canvasImageView = activity.findViewById(R.id.canvasImageView);
        click(R.id.resetBtn);
        assertEquals(R.drawable.rest_btnpress, shownDrawable(R.id.resetBtn));
        assertEquals("Are you sure?", dialog().getTitleText());
        // Cancelling the dialog keeps both the stroke and the background picture.
        press(false);
        assertEquals(1, DrawView.paths.size());
        assertTrue(canvasImageView.getDrawable() != null);

        click(R.id.resetBtn);
        // Confirming empties both stroke lists, removes the picture, restores the bg background
        // and shows the photo unerased.
        press(true);
        assertEquals(0, DrawView.paths.size());
        assertEquals(0, DrawView.undonePaths.size());
        assertEquals(null, canvasImageView.getDrawable());
        assertEquals(R.drawable.bg,
                shadowOf(activity.findViewById(R.id.canvasView).getBackground()).getCreatedFromResId());
        assertFalse(erased(render(drawView()), 150, 160));
    }

    /** The composed canvas is saved as a JPEG, and the success dialog closes the editor. */
    @Test
    public void saveWritesTheCanvasToExternalStorageThenCloses() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        drag(50, 250, 200);
        pickBackground();
        click(R.id.saveBtn);
        // The folder is read once, when MainActivity's class loads.
        java.lang.reflect.Field folder = MainActivity.class.getDeclaredField("extStorageDirectory");
        folder.setAccessible(true);
        File[] saved = new File(folder.get(null) + "/Photo_background_changer").listFiles();
        assertEquals(1, saved.length);
        assertComposed(saved[0]);
        assertEquals("Saved?", dialog().getTitleText());
        // Confirming the success dialog finishes the editor. InterstitialAd's show clears its
        // loaded flag, so isLoaded is expected to be false afterwards.
        press(true);
        assertTrue(activity.isFinishing());
        assertFalse(activity.mInterstitialAd.isLoaded());
    }

    @Test
    public void saveWithoutMountedStorageWritesUnderTheAppFiles() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start();
        click(R.id.saveBtn);
        // Exactly one file is expected in the app's own files folder when external storage is not
        // mounted.
        assertEquals(1, new File(activity.getFilesDir(), "Photo_background_changer").listFiles().length);
    }

    /** The canvas goes to temporary_file.jpg and a chooser for a JPEG share starts. */
    @Test
    public void shareWritesTheCanvasAndStartsTheChooser() throws IOException {
        start();
        drag(50, 250, 200);
        pickBackground();
        click(R.id.myShare);
        // The share file sits at the root of external storage, not in the save folder.
        File written = new File(Environment.getExternalStorageDirectory(), "temporary_file.jpg");
        assertComposed(written);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_image),
                chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser wraps the actual ACTION_SEND intent, which carries the file's Uri as its
        // stream.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(activity.getString(R.string.share_message), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(written), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Both backs ask first; only confirming closes, and the interstitial is shown or reloaded. */
    @Test
    public void backAsksBeforeClosingAndShowsOrReloadsTheInterstitial() {
        start();
        click(R.id.back);
        assertEquals("Are you sure?", dialog().getTitleText());
        press(false);
        assertFalse(activity.isFinishing());

        // InterstitialAd's loadAd sets its flag and show clears it. The checks expect the first
        // back to use up the ad loaded at start, and a later back that finds none loaded to load
        // one, with neither back closing the editor.
        activity.onBackPressed();
        assertFalse(activity.mInterstitialAd.isLoaded());
        press(false);
        activity.onBackPressed();
        assertTrue(activity.mInterstitialAd.isLoaded());
        assertFalse(activity.isFinishing());
        press(true);
        assertTrue(activity.isFinishing());
        // Closing is expected to set open_main as the enter animation and close_next as the exit
        // animation.
        assertEquals(R.anim.open_main, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.close_next, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    /** A banner with a network, an invisible adlayout without one. */
    @Test
    public void bannerNeedsANetwork() {
        start();
        ViewGroup adlayout = activity.findViewById(R.id.adlayout);
        assertTrue(adlayout.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, adlayout.getVisibility());

        // With no active network, the second start adds no banner and hides adlayout.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        adlayout = activity.findViewById(R.id.adlayout);
        assertEquals(0, adlayout.getChildCount());
        assertEquals(View.INVISIBLE, adlayout.getVisibility());
    }

    /** Closing the editor clears the stroke history. */
    @Test
    public void closingTheEditorClearsTheStrokeHistory() {
        start();
        drag(50, 250, 200);
        drag(50, 250, 260);
        // The undo leaves a stroke in each list, so the checks after destroy show that both lists
        // are cleared.
        click(R.id.undoLayout);
        controller.destroy();
        assertEquals(0, DrawView.paths.size());
        assertEquals(0, DrawView.undonePaths.size());
    }
}
