/*
 * Screen that shows an image from a content Uri scaled to a target size, lets the user pick a
 * rotation of 0, 90 or 270 degrees, and then crops it. Each onResume reads the extras (target
 * width and height, Uri, output file name, scale). It decodes the image with the rotation stored
 * for that Uri and starts the crop on the SizePicView. The rotation buttons decode the same Uri
 * again at a fixed angle. returnFilename puts the output name into the launch intent and returns
 * RESULT_OK, and onStop clears the view's image.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garvalio.common.BitmapUtils;
import com.garvalio.LayoutIds;
import com.garvalio.ResourceIds;
import com.garvalio.views.SizePicView;

import java.io.File;

public class SizePictureAct extends Activity implements View.OnClickListener {
    private Uri imageUri;
    /**
     * The target size comes from the extras, 1000 wide by 700 high by default, and every later
     * decode uses it.
     */
    private int targetHeight;
    private int targetWidth;

    /**
     * The starting angle comes from BitmapUtils.getRotation for this Uri, so the first display
     * already follows it.
     */
    private boolean loadImage(Uri imageUri, int width, int height) {
        int rot = BitmapUtils.getRotation(this.getContentResolver(), imageUri);
        return this.showBitmap(imageUri, rot, width, height);
    }

    /**
     * Returns false without touching the buttons when the file cannot be decoded. The view
     * receives the bitmap, its file and the angle, so the crop uses the same orientation.
     */
    private boolean showBitmap(Uri imageUri, int rot, int width, int height) {
        File fBmp = BitmapUtils.getFile(this.getContentResolver(), imageUri);
        Bitmap bmp = BitmapUtils.decodeScaled(fBmp, width, height, rot, null);
        if (bmp != null) {
            // highlight the button matching the current rotation
            switch (rot) {
                // Any angle other than 90 or 270, for example 180, selects the no-rotation button.
                case 90:
                    this.findViewById(ResourceIds.rotateRightButton).setSelected(true);
                    this.findViewById(ResourceIds.rotateLeftButton).setSelected(false);
                    this.findViewById(ResourceIds.noRotateButton).setSelected(false);
                    break;
                case 270:
                    this.findViewById(ResourceIds.rotateLeftButton).setSelected(true);
                    this.findViewById(ResourceIds.noRotateButton).setSelected(false);
                    this.findViewById(ResourceIds.rotateRightButton).setSelected(false);
                    break;
                default:
                    this.findViewById(ResourceIds.noRotateButton).setSelected(true);
                    this.findViewById(ResourceIds.rotateLeftButton).setSelected(false);
                    this.findViewById(ResourceIds.rotateRightButton).setSelected(false);
            }

            ((SizePicView)this.findViewById(ResourceIds.sizePicView)).setImage(bmp, fBmp, rot);
            return true;
        } else {
            return false;
        }
    }

    private void rotateLeft() {
        // Always 270, not a step from the current angle, so pressing it twice gives the same
        // picture.
        this.showBitmap(this.imageUri, 270, this.targetWidth, this.targetHeight);
    }

    private void rotateRight() {
        this.showBitmap(this.imageUri, 90, this.targetWidth, this.targetHeight);
    }

    private void resetRotation() {
        this.showBitmap(this.imageUri, 0, this.targetWidth, this.targetHeight);
    }

    private void loadExtras() {
        Intent i = this.getIntent();
        // Without extras the target is 1000 by 700, an aspect ratio of about 1.43 passed to
        // startCrop.
        this.targetWidth = i.getIntExtra("com.picrop.width", 1000);
        this.targetHeight = i.getIntExtra("com.picrop.height", 700);
        this.imageUri = (Uri)i.getParcelableExtra("com.picrop.uri");
        String filename = i.getStringExtra("com.picrop.filename");
        // Both the Uri and a non-empty file name are needed; otherwise the screen closes without
        // showing anything.
        if (this.imageUri != null && !TextUtils.isEmpty(filename)) {
            if (!this.loadImage(this.imageUri, this.targetWidth, this.targetHeight)) {
                Intent alert = new Intent(this, AlertAct.class);
                alert.putExtra("title", "Crop Image");
                alert.putExtra("message", "Failed to find image to crop.");
                // The cancel extra is set to -2 for AlertAct to read.
                alert.putExtra("cancel", -2);
                this.startActivity(alert);
                // Finishing right after starting the alert leaves the alert in this screen's
                // place.
                this.finish();
            } else {
                // The scale defaults to 1.5 when the caller gives none.
                float scale = i.getFloatExtra("com.picrop.scale", 1.5F);
                ((SizePicView)this.findViewById(ResourceIds.sizePicView)).startCrop(scale, filename, (float)this.targetWidth / this.targetHeight);
            }
        } else {
            this.finish();
        }

    }

    /**
     * Receives the cropped file name; since the result is the launch intent, the original extras
     * go back too.
     */
    public void returnFilename(String filename) {
        Intent i = this.getIntent();
        i.putExtra("com.picrop.filename", filename);
        this.setResult(RESULT_OK, i);
        this.finish();
    }

    @Override
    public void onClick(View v) {
        // The checks are independent ifs, but the ids differ, so at most one branch runs per
        // click.
        if (v.getId() == ResourceIds.rotateLeftButton) {
            this.rotateLeft();
        }

        if (v.getId() == ResourceIds.rotateRightButton) {
            this.rotateRight();
        }

        if (v.getId() == ResourceIds.noRotateButton) {
            this.resetRotation();
        }

        if (v.getId() == ResourceIds.cropButton) {
            SizePicView view = (SizePicView)this.findViewById(ResourceIds.sizePicView);
            view.crop();
        }

        if (v.getId() == ResourceIds.closeButton) {
            this.finish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.sizePicture);
        this.findViewById(ResourceIds.rotateLeftButton).setOnClickListener(this);
        this.findViewById(ResourceIds.rotateRightButton).setOnClickListener(this);
        this.findViewById(ResourceIds.noRotateButton).setOnClickListener(this);
        this.findViewById(ResourceIds.cropButton).setOnClickListener(this);
        this.findViewById(ResourceIds.closeButton).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading in onResume rather than onCreate decodes the image again each time the screen
        // comes back after onStop has cleared it.
        this.loadExtras();
    }

    @Override
    protected void onStop() {
        SizePicView sizePicView = (SizePicView)this.findViewById(ResourceIds.sizePicView);
        // Drops the bitmap and file from the view while the screen is not visible.
        sizePicView.setImage(null, null, 0);
        super.onStop();
    }
}
