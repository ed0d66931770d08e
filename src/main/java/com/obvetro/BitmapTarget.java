/*
 * Runs after a Picasso load into the photo view has succeeded. It receives the decoded bitmap and
 * shows its pixel size, and adds the full-size label when the load was for the large image.
 */
package com.obvetro;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

class BitmapTarget implements Target {
    final PhotoLoadCallback callback;
    BitmapTarget(PhotoLoadCallback callback) {
        this.callback = callback;
    }
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Only a full-size load hides the spinner. A small-image load leaves the spinner as
        // bindData set it while the larger image is still being fetched.
        if (callback.isFullSize) {
            callback.fragment.loading.setVisibility(View.GONE);
            callback.fragment.quality.setVisibility(View.VISIBLE);
            callback.fragment.quality.setText("Full Size");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        callback.fragment.dimension.setText(width+"x"+height);
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        // empty
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        // empty
    }
}
