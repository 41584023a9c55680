/*
 * Drives the launcher end to end under Robolectric: a red 400x200 PNG is written to a temporary
 * file and the launcher's button is clicked twice. The first pick is cancelled and the second is
 * answered with the file's Uri. The editor built from the started intent is then rendered to check
 * that the photo arrives fitted.
 */
package com.solvetro.photos.background.changer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics give Bitmap, Canvas and PNG compression real pixels, which the colour checks
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActivityTest {

    /** The gallery's photo opens in the editor, fitted into the free area. */
    @Test
    public void pickedPhotoOpensFittedInEditor() throws Exception {
        File file = File.createTempFile("photo", ".png");
        file.deleteOnExit();
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ShadowActivity shadow = shadowOf(home);

        ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0).performClick();
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A cancelled result must start nothing, so the second click needs a fresh pick intent.
        shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());

        ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0).performClick();
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());

        // Built from the captured intent, so MainActivity starts as the launcher started it and
        // reads the photo Constant now holds.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, editor).setup().get();
        ViewGroup canvasView = main.findViewById(R.id.canvasView);
        Bitmap shown = MainActivityTest.render(canvasView.getChildAt(canvasView.getChildCount() - 1));
        // 400x200 fitted into 320 by (470 - 2 * 64) gives 320x160.
        assertEquals(Color.RED, shown.getPixel(319, 159));
        // The first row past the fitted height reads as transparent: render draws into a fresh
        // transparent bitmap, and the fitted photo ends at row 159.
        assertEquals(Color.TRANSPARENT, shown.getPixel(319, 160));
        main.finish();
    }
}
