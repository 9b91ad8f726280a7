// Stand-in for Fragmentation's base activity (me.yokeyword.fragmentation.SupportActivity, not
// served by Maven Central). Only the members the app calls or overrides, working on the activity's
// AndroidX FragmentManager (see FragmentStack for the stacking model):
// loadMultipleRootFragment, showHideFragment, findFragment, pop, onBackPressedSupport and
// onCreateFragmentAnimator. onBackPressed() hands the back press to the visible fragments first
// (deepest first); when none handles it, onBackPressedSupport() runs, which pops the activity's
// fragment stack or, with nothing to pop, finishes the activity.
package me.yokeyword.fragmentation;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

public class SupportActivity extends AppCompatActivity {
    @Nullable private FragmentAnimator fragmentAnimator;

    /** Adds the fragment as the root of a container of the activity's layout. */
    public void loadRootFragment(int containerId, Fragment toFragment) {
        FragmentStack.loadRoot(getSupportFragmentManager(), containerId, toFragment);
    }

    /** Adds the fragments to a container of the activity's layout and shows the one at showPosition. */
    public void loadMultipleRootFragment(int containerId, int showPosition, Fragment... toFragments) {
        FragmentStack.loadMultipleRoots(getSupportFragmentManager(), containerId, showPosition, toFragments);
    }

    /** Shows the fragment and hides the other fragments in its container. */
    public void showHideFragment(Fragment showFragment) {
        FragmentStack.showHide(getSupportFragmentManager(), showFragment);
    }

    /** A top-level fragment of exactly this class, or null. */
    @Nullable
    public <T extends Fragment> T findFragment(Class<T> fragmentClass) {
        return FragmentStack.find(getSupportFragmentManager(), fragmentClass);
    }

    /** Pops the top fragment of the activity's stack (never a root). */
    public void pop() {
        FragmentStack.pop(getSupportFragmentManager());
    }

    @Override
    public void onBackPressed() {
        Fragment active = FragmentStack.activeFragment(getSupportFragmentManager());
        if (active != null && FragmentStack.dispatchBack(active)) {
            return;
        }
        onBackPressedSupport();
    }

    /** Runs when no fragment handled the back press. */
    public void onBackPressedSupport() {
        if (!FragmentStack.pop(getSupportFragmentManager())) {
            ActivityCompat.finishAfterTransition(this);
        }
    }

    /** The transition used by start(); asked once per activity. */
    public FragmentAnimator onCreateFragmentAnimator() {
        return new FragmentAnimator();
    }

    final FragmentAnimator fragmentAnimator() {
        if (fragmentAnimator == null) {
            fragmentAnimator = onCreateFragmentAnimator();
        }
        return fragmentAnimator;
    }
}
