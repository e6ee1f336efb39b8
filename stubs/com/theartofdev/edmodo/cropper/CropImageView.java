/*
 * Stand-in for CropImageView of Android-Image-Cropper (com.theartofdev.edmodo:android-image-cropper,
 * not served here): only the members the app calls, the guideline choice and the crop result.
 */
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

public final class CropImageView {

    private CropImageView() {
    }

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    /** Result of a crop: where the cropped picture was written, or the error that stopped it. */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        public boolean isSuccessful() {
            return error == null;
        }
    }
}
