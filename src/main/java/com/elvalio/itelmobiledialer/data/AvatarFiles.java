/*
 * Turns a phone number into the absolute path of its stored profile picture and decodes that file
 * into a Bitmap. loadAvatar builds on getAvatarPath, so both rely on the same ProfileImageHelper
 * existence check.
 */
package com.elvalio.itelmobiledialer.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvalio.itelmobiledialer.profile.ProfileImageHelper;

import java.io.File;

public final class AvatarFiles {
    public static String getAvatarPath(Context ctx, String msisdn) {
        File f = ProfileImageHelper.hasProfilePicture(ctx, msisdn) ? ProfileImageHelper.getProfilePictureFile(ctx, msisdn) : null;
        return f==null ? null: f.getAbsolutePath();
    }
    public static Bitmap loadAvatar(Context ctx, String msisdn) {
        String path = getAvatarPath(ctx, msisdn);
        // With no stored picture the result is null, and BitmapFactory is never called.
        if(path == null) return null;
        return BitmapFactory.decodeFile(path);
    }
}
