package com.elvalio.itelmobiledialer.packageselection.purchase;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.request.a.c;
import com.bumptech.glide.request.b.g;

final class ImageLoadTarget extends g {
    final PurchaseAdapter.PurchaseViewHolder holder;
    final ImageView imageView;

    ImageLoadTarget(PurchaseAdapter.PurchaseViewHolder holder, ImageView imageView) {
        this.holder = holder;
        this.imageView = imageView;
    }

    @Override
    public final void a(Object resource, c transition) {
        // The cast means this target must only receive bitmap loads. Any other resource type
        // throws ClassCastException here.
        Bitmap bitmap = (Bitmap) resource;
        imageView.setImageBitmap(bitmap);
    }
}
