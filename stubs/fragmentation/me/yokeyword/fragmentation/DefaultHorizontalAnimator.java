// Stand-in for Fragmentation's horizontal slide animator
// (me.yokeyword.fragmentation.DefaultHorizontalAnimator, not served by Maven Central).
// Left out: the slide animations themselves. The stand-in carries no animation resources, so all
// four ids are 0 and fragments appear and disappear without a transition.
package me.yokeyword.fragmentation;

public class DefaultHorizontalAnimator extends FragmentAnimator {
    public DefaultHorizontalAnimator() {
        super(0, 0, 0, 0);
    }
}
