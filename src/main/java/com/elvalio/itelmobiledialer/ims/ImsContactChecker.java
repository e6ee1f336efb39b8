package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.util.FileMessageParser;

import java.io.File;

/**
 * Reads what kind of content a chat message carries from its protocol markers, and hands a
 * message to other apps.
 */
public final class ImsContactChecker {
    /** How long a confirmed location request lets later requests be answered without asking. */
    static final long LOCATION_SHARE_WINDOW_MS = 60L * 60L * 1000L;

    private ImsContactChecker() {
    }

    public static boolean isFileContent(String content) {
        return content != null && (content.startsWith("sendFILE:{{{") || content.startsWith("senderSendFILESender:{{{"));
    }

    public static boolean isLocationContent(String content) {
        return content != null && (content.startsWith("location:{{") || isLocationRequest(content));
    }

    public static boolean isContactContent(String content) {
        return content != null && content.startsWith("contact:{{");
    }

    public static boolean isLocationRequest(String content) {
        return content != null && content.startsWith("askLocation:{{{");
    }

    /**
     * What a chat row shows for a message: a file's name with its caption, a line for a location
     * (with its coordinates) or a location request, else the content itself.
     */
    public static String getRowText(Context context, String content, String filePath) {
        if (isFileContent(content)) {
            String caption = FileMessageParser.parseCaption(content);
            String name = new File(TextUtils.isEmpty(filePath) ? FileMessageParser.parse(content) : filePath).getName();
            return caption.isEmpty() ? name : name + "\n" + caption;
        }
        if (isLocationRequest(content)) {
            return context.getString(R.string.youHaveReceivedLocationRequest);
        }
        if (isLocationContent(content)) {
            return context.getString(R.string.location) + " " + content.substring("location:{{".length()).replace("}}", "");
        }
        return content;
    }

    /** True while a location request confirmed at the given time still covers new requests. */
    public static boolean isEligible(long confirmedAt) {
        return System.currentTimeMillis() - confirmedAt < LOCATION_SHARE_WINDOW_MS;
    }

    /** Icon shown before a chat preview of this kind; 0 for plain text. */
    public static int getIconResource(MimeType mimeType) {
        if (mimeType == null) {
            return 0;
        }
        switch (mimeType) {
            case Audio:
            case Video:
            case Image:
            case Document:
                return R.drawable.msg_type_media;
            case Location:
            case LocationRequest:
                return R.drawable.msg_type_location;
            case Contact:
                return R.drawable.msg_type_contact;
            default:
                return 0;
        }
    }

    /** System share of one message: the file when there is one, else its text. */
    public static void shareMessage(Activity activity, MimeType mimeType, String content, Uri fileUri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (fileUri != null) {
            intent.setType(mimeType == MimeType.Image ? "image/*" : mimeType == MimeType.Video ? "video/*"
                    : mimeType == MimeType.Audio ? "audio/*" : "*/*");
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, content);
        }
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }
}
