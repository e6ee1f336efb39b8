/*
 * Builds each emoji keyboard page as a flat array of Unicode code points by walking the page's
 * inclusive ranges, and gives the page's tab label as the first code point of its first range.
 * Both methods read the single table in ranges, so editing a page's first range also changes its
 * tab label.
 */
package com.elvalio.itelmobiledialer.ims.emoticons;

import java.util.ArrayList;

/**
 * The emoji of each keyboard page, as Unicode code points taken from the blocks of that kind, and
 * the label of its tab (the page's first emoji).
 */
public final class EmoticonProvider {

    private EmoticonProvider() {
    }

    /** Code point ranges (first, last, inclusive) of each page. */
    private static int[][] ranges(EmoType type) {
        // Any type without its own case falls to the default ranges.
        switch (type) {
            case SMILEYS:
                return new int[][]{{0x1F600, 0x1F64F}, {0x1F910, 0x1F92F}};
            case NATURE:
                return new int[][]{{0x1F400, 0x1F43F}, {0x1F331, 0x1F344}};
            case TOOL:
                return new int[][]{{0x1F527, 0x1F52E}, {0x1F4BB, 0x1F4DA}};
            case GAMES:
                return new int[][]{{0x1F3AE, 0x1F3B4}, {0x1F3C0, 0x1F3CA}};
            case FOOD:
                return new int[][]{{0x1F345, 0x1F37F}};
            case VEHICLE:
                return new int[][]{{0x1F680, 0x1F6A4}};
            case ORGAN_AND_ACCESSORIES:
                return new int[][]{{0x1F440, 0x1F450}, {0x1F451, 0x1F462}};
            case JANOARS:
                return new int[][]{{0x1F980, 0x1F991}};
            case CLOCKS:
                return new int[][]{{0x1F550, 0x1F567}};
            case TOKENS_AND_ART:
                return new int[][]{{0x1F380, 0x1F393}, {0x1F3A0, 0x1F3AD}};
            default:
                return new int[][]{{0x2600, 0x2614}, {0x2648, 0x2653}};
        }
    }

    /**
     * Ranges are walked in listed order, ascending within each; SMILEYS gives 0x50 + 0x20 = 80 +
     * 32 = 112 code points.
     */
    public static int[] getCodePoints(EmoType type) {
        ArrayList<Integer> list = new ArrayList<>();
        for (int[] range : ranges(type)) {
            for (int codePoint = range[0]; codePoint <= range[1]; codePoint++) {
                list.add(codePoint);
            }
        }
        int[] codePoints = new int[list.size()];
        for (int i = 0; i < codePoints.length; i++) {
            codePoints[i] = list.get(i);
        }
        return codePoints;
    }

    public static String getTabLabel(EmoType type) {
        // The label is the page's first code point, so FOOD's tab shows U+1F345.
        return EmoticonsFragment.codePointToString(ranges(type)[0][0]);
    }
}
