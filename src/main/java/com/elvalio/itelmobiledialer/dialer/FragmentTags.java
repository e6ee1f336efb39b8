package com.elvalio.itelmobiledialer.dialer;

/**
 * Tags under which the screens add their fragments, so that one can be found again by tag.
 */
public final class FragmentTags {
    private FragmentTags() {
    }

    /** The key pad (DialPadFragment) in the dial pad screen and the in-call contact picker. */
    public static String dialPad() {
        return "DialPadFragmentTag";
    }

    /** Same as {@link #dialPad()}; the name the dial pad screen calls. */
    public static String getFragmentTag() {
        return dialPad();
    }
}
