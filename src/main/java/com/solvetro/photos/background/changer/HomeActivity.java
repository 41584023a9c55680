/*
 * Launcher screen whose whole content is one button: a click starts a gallery pick of any image,
 * and only a successful answer to that request is decoded into Constant's shared bitmap before
 * MainActivity starts, so the editor finds the photo already set.
 */
package com.solvetro.photos.background.changer;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.solvetro.photos.background.changer.constant.Constant;

import java.io.IOException;
import java.io.InputStream;

/**
 * Launcher screen: one button opens the gallery, and the picked photo opens in the editor.
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Matched in onActivityResult so that results of other requests are ignored.
     */
    private static final int PICK_PHOTO_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button pickBtn = new Button(this);
        pickBtn.setText(R.string.pick_photo);
        pickBtn.setOnClickListener(this);
        setContentView(pickBtn);
    }

    @Override
    public void onClick(View v) {
        Intent libraryIntent = new Intent(Intent.ACTION_PICK);
        libraryIntent.setType("image/*");
        startActivityForResult(libraryIntent, PICK_PHOTO_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the user on this screen.
        if (requestCode == PICK_PHOTO_REQUEST && resultCode == RESULT_OK) {
            // The stream is closed by try-with-resources; a Uri that cannot be opened throws an
            // IOException, which is caught below, and the editor is then not started.
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                Constant.setBitmap(BitmapFactory.decodeStream(in));
                startActivity(new Intent(this, MainActivity.class));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
