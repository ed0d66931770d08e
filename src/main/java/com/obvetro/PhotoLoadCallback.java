/*
 * Picasso calls this once an image is shown in the fragment's zoomable view. It resets the zoom
 * and runs the same request again into a BitmapTarget, passing on the full-size flag so the
 * bitmap's size can be reported.
 */
package com.obvetro;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

class PhotoLoadCallback implements Callback {
    final PhotoFragment fragment;
    final RequestCreator request;
    final boolean isFullSize;
    PhotoLoadCallback(PhotoFragment fragment, RequestCreator request, boolean isFullSize) {
        this.fragment = fragment;
        this.request = request;
        this.isFullSize = isFullSize;
    }

    @Override
    public void onSuccess() {
        fragment.image.setZoom(1.0f);
        request.into(new BitmapTarget(this));
    }

    @Override
    public void onError(Exception e) {
        // empty
    }
}
