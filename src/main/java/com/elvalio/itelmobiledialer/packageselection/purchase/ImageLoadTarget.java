/*
 * Glide target that puts a loaded bitmap into one row's image view and restores the placeholder
 * when Glide clears the load.
 */
package com.elvalio.itelmobiledialer.packageselection.purchase;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

final class ImageLoadTarget extends CustomTarget<Bitmap> {
    final PurchaseAdapter.PurchaseViewHolder holder;
    final ImageView imageView;

    ImageLoadTarget(PurchaseAdapter.PurchaseViewHolder holder, ImageView imageView) {
        this.holder = holder;
        this.imageView = imageView;
    }

    @Override
    public final void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        Bitmap bitmap = resource;
        // The transition argument is ignored, so the bitmap is set at once with no animation.
        imageView.setImageBitmap(bitmap);
    }

    /** Glide takes the bitmap back for reuse: the row must stop showing it. */
    @Override
    public final void onLoadCleared(Drawable placeholder) {
        imageView.setImageDrawable(placeholder);
    }
}
