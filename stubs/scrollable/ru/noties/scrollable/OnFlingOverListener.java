// Stand-in for ru.noties.scrollable.OnFlingOverListener (noties/Scrollable, not served by Maven
// Central): only the members this app calls.
package ru.noties.scrollable;

/**
 * Hears of the part of an upward fling that ScrollableLayout could not use because it reached its
 * maximum scroll: y pixels left, to be covered in duration milliseconds.
 */
public interface OnFlingOverListener {
    void onFlingOver(int y, long duration);
}
