/*
 * Plain mutable holder for one contact's name, photo, number, status and image path.
 */
package com.elvalio.itelmobiledialer.data;

import android.graphics.Bitmap;

public final class ContactInfo {
    public String displayName;
    public Bitmap photo;
    public String phoneNumber;
    public String status;
    public String imagePath;
}
