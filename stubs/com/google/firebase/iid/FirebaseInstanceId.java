/*
 * Stand-in for firebase-iid's FirebaseInstanceId (left out of the build, pom.xml), the source of
 * the push token that FCMRegistrationIntentService reads. The Firebase push service can't be had
 * here: the install gets a random id once, kept in its own preferences as the library keeps it,
 * and the token is made from that id, so it stays the same for the install and differs between
 * installs. The real class reaches the app through FirebaseApp, which has no project here; this
 * one takes the application context that the app's start keeps in AppContext.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.elvalio.itelmobiledialer.util.AppContext;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class FirebaseInstanceId {

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(AppContext.context);
    }

    /** The install's id and its push token. */
    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences store = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String id = store.getString("id", null);
        if (id == null) {
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            id = encode(random).substring(0, 22);
            store.edit().putString("id", id).commit();
        }
        final String installId = id;
        final String token;
        try {
            token = installId + ":APA91b" + encode(MessageDigest.getInstance("SHA-256")
                    .digest((context.getPackageName() + ":" + installId).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return installId;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
