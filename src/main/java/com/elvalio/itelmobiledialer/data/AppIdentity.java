package com.elvalio.itelmobiledialer.data;

import java.util.UUID;

/**
 * An id of this installation, made once and kept in the preferences: it names the database
 * backup of this phone, so a restore finds its own copy.
 */
public final class AppIdentity {
    static final String KEY = "app_identity_id";

    private AppIdentity() {
    }

    public static synchronized String getId() {
        String id = PrefsStore.getString(KEY, "");
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            PrefsStore.putString(KEY, id);
        }
        return id;
    }
}
