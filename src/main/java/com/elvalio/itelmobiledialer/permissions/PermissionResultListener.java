/*
 * Callback for a permission request, one method per outcome.
 */
package com.elvalio.itelmobiledialer.permissions;

public interface PermissionResultListener {
    void onGranted();

    void onDenied();
}
