/*
 * A background IntentService that fetches the Firebase instance ID token and keeps it in the
 * private SalamDialer preferences under gcm_registration_id. onHandleIntent only starts the
 * asynchronous request, and storeToken runs later from the completion listener, writing the token
 * only when it differs from the stored one.
 */
package com.elvalio.itelmobiledialer.service.firebase;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class FCMRegistrationIntentService extends IntentService {
    public FCMRegistrationIntentService() {
        super("FCM_PUSH");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            FirebaseApp.initializeApp(this);
            // The listener fires after onHandleIntent has returned. Errors thrown while setting up
            // the request are only logged.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener((OnCompleteListener<InstanceIdResult>) task -> storeToken(task));
        } catch (Exception e) {
            Log.e("FCM_PUSH", "Failed to complete token refresh", e);
        }
    }


    /**
     * getResult throws if the task failed, and the catch swallows that, so a failed fetch leaves
     * the stored token unchanged. commit writes synchronously, and because the stored default is
     * empty, the first non-null, non-empty token is saved.
     */
    private void storeToken(Task<InstanceIdResult> task) {
        try {
            if (task.getResult() != null) {
                String token = task.getResult().getToken();
                Log.i("FCM_PUSH", "FCM Registration Token: " + String.valueOf(token));
                if (token != null && !token.equals(getSharedPreferences("SalamDialer", Context.MODE_PRIVATE).getString("gcm_registration_id", ""))) {
                    getSharedPreferences("SalamDialer", Context.MODE_PRIVATE).edit().putString("gcm_registration_id", token).commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
