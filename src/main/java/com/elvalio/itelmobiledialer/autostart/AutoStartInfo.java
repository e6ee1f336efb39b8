package com.elvalio.itelmobiledialer.autostart;

/**
 * The type Auto start info.
 */
public final class AutoStartInfo {
    /**
     * The Package name, or the intent action for Meizu.
     */
    String packageName;
    /**
     * The Activity name.
     */
    String activityName;
    /**
     * The Brand.
     */
    public String brand;
    /**
     * The Message.
     */
    public String message;
    /**
     * The Title.
     */
    public String title;
}
