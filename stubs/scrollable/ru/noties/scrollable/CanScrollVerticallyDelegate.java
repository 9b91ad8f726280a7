// Stand-in for ru.noties.scrollable.CanScrollVerticallyDelegate (noties/Scrollable, not served by
// Maven Central): only the members this app calls.
package ru.noties.scrollable;

/**
 * Tells ScrollableLayout whether its scrolling content can still scroll in a direction (negative:
 * up, towards its top), as View.canScrollVertically does.
 */
public interface CanScrollVerticallyDelegate {
    boolean canScrollVertically(int direction);
}
