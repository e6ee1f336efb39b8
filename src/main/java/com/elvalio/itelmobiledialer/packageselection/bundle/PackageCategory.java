/*
 * A package category, with its code, name, type, description and active flag, plus the packages
 * that belong to it. Both constructors start with an empty package list, so addPackage can be
 * called at once.
 */
package com.elvalio.itelmobiledialer.packageselection.bundle;

import java.util.ArrayList;

public final class PackageCategory {
    public boolean active;
    public ArrayList<PackageInfo> packages;
    public String code;
    public String name;
    public String type;
    public String description;


    public PackageCategory() {
        active = false;
        packages = new ArrayList<PackageInfo>();
    }

    /**
     * The second assignment sets active to the passed value, replacing the earlier false.
     */
    public PackageCategory(String code, String name, String description, String type, boolean active) {
        this.active = false;
        this.code = code;
        this.name = name;
        this.type = type;
        this.description = description;
        this.active = active;
        packages = new ArrayList<PackageInfo>();
    }

    /**
     * Appends in call order and does not check for duplicates.
     */
    public final void addPackage(PackageInfo packageInfo) {
        packages.add(packageInfo);
    }
}
