/*
 * Callback through which package loading reports a success or failure, each tagged with an int
 * type.
 */
package com.elvalio.itelmobiledialer.packageselection.bundle;

public interface PackageListener {
    void onResponse(int type);

    void onFailure(int type, String message);
}
