// Stand-in for ru.noties.scrollable.OnScrollChangedListener (noties/Scrollable, not served by
// Maven Central): only the members this app calls.
package ru.noties.scrollable;

/**
 * Hears every change of ScrollableLayout's scroll: the new and previous scrollY, and the maximum.
 */
public interface OnScrollChangedListener {
    void onScrollChanged(int y, int oldY, int maxY);
}
