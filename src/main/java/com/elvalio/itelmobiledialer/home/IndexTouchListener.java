/*
 * Turns a touch's y position on the letter index into an item index, using the band map
 * IndexFragment builds for the same height. It then scrolls the fragment's external ListView, or
 * else its layoutManager, to the position stored in letterPositions for that letter. It shares
 * selectedIndex with the fragment, so a touch that stays in the current band does not scroll
 * again.
 */
package com.elvalio.itelmobiledialer.home;

import android.view.MotionEvent;
import android.view.View;

import java.util.Map;
import java.util.TreeMap;

final class IndexTouchListener implements View.OnTouchListener {

    final IndexFragment fragment;
    final int height;
    /**
     * Maps each band start to an item index, with null-valued keys 0.1 below each next start
     * marking where a band ends.
     */
    final TreeMap positions;

    IndexTouchListener(IndexFragment fragment, int height, TreeMap positions) {
        this.fragment = fragment;
        this.height = height;
        this.positions = positions;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        double y = event.getY();
        // Touches at or above the top edge, or below the measured height, are consumed and
        // ignored.
        if (y <= 0 || y > this.height) {
            return true;
        }
        Map.Entry<Double, Integer> selectedIndexEntry = this.positions.floorEntry(y);
        // With 20 px bands, y=25 finds key 20.0, which is index 1 (B). y=19.95 finds the null
        // marker at 19.9, so the lower entry 0.0 gives index 0 (A).
        if (selectedIndexEntry != null && selectedIndexEntry.getValue() == null) {
            selectedIndexEntry = this.positions.lowerEntry(selectedIndexEntry.getKey());
        }
        Integer selectedIndex = selectedIndexEntry == null ? null : selectedIndexEntry.getValue();
        // Repeating the current index is ignored, so dragging within one band scrolls only once.
        if (selectedIndex == null || selectedIndex == fragment.selectedIndex) {
            return true;
        }
        // The index is stored before the lookup, so a letter with no position is not looked up
        // again while the touch stays in its band.
        fragment.selectedIndex = selectedIndex;
        // the item after 'Z' maps to '[', which is shown as "#"
        String letterString = Character.toString((char) ('A' + selectedIndex));
        if (letterString.equals("[")) {
            letterString = "#";
        }
        Integer index = fragment.letterPositions.get(letterString);
        if (index == null) {
            return true;
        }
        // When no external ListView is set, the fragment's layoutManager is scrolled instead.
        if (fragment.externalListView == null) {
            fragment.layoutManager.scrollToPosition(index);
        } else {
            fragment.externalListView.setSelection(index);
        }
        // Every touch is consumed, so the index list itself never scrolls or receives clicks.
        return true;
    }
}
