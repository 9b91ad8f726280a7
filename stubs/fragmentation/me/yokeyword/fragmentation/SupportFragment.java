// Stand-in for Fragmentation's base fragment (me.yokeyword.fragmentation.SupportFragment, not served
// by Maven Central). Only the members the app calls or overrides, working on AndroidX's
// FragmentManager (see FragmentStack for the stacking model):
// - visibility: onSupportVisible()/onSupportInvisible() are called, strictly alternating, when the
//   fragment becomes visible or stops being visible. Visible means resumed, not hidden, user
//   visible hint set (ViewPager pages), and the parent fragment (if any) visible too; a parent's
//   change is passed on to its child fragments.
// - onLazyInitView(savedInstanceState) is called once per created view, just before the first
//   onSupportVisible() of that view.
// - loadRootFragment / loadMultipleRootFragment / showHideFragment / popChild / findFragment work on
//   this fragment's child FragmentManager; start / pop work on the FragmentManager this fragment
//   is in. findFragment also looks in the FragmentManager this fragment is in when no child
//   matches.
// - onBackPressedSupport() returns false here; the activity dispatches the back press to the
//   visible fragments, deepest first.
// Parameters are typed androidx.fragment.app.Fragment (not ISupportFragment) because the app also
// passes plain AndroidX fragments to loadMultipleRootFragment and showHideFragment.
package me.yokeyword.fragmentation;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class SupportFragment extends Fragment implements ISupportFragment {
    private boolean resumedNow;
    private boolean supportVisible;
    private boolean lazyInitDone;
    /** Set when this fragment is being popped; it stays invisible from then on. */
    private boolean leaving;
    @Nullable private Bundle savedState;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumedNow = true;
        updateSupportVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumedNow = false;
        setSupportVisible(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateSupportVisibility();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updateSupportVisibility();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        lazyInitDone = false;
    }

    // ---- ISupportFragment callbacks ----

    @Override
    public void onSupportVisible() {
    }

    @Override
    public void onSupportInvisible() {
    }

    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
    }

    @Override
    public boolean onBackPressedSupport() {
        return false;
    }

    /** True between onSupportVisible() and the following onSupportInvisible(). */
    public final boolean isSupportVisible() {
        return supportVisible;
    }

    // ---- fragment operations ----

    /** Adds the root fragment of a container of this fragment's view (child FragmentManager). */
    public void loadRootFragment(int containerId, Fragment toFragment) {
        FragmentStack.loadRoot(getChildFragmentManager(), containerId, toFragment);
    }

    /** Adds the fragments to a container of this fragment's view and shows the one at showPosition. */
    public void loadMultipleRootFragment(int containerId, int showPosition, Fragment... toFragments) {
        FragmentStack.loadMultipleRoots(getChildFragmentManager(), containerId, showPosition, toFragments);
    }

    /** Shows a child fragment and hides the other children in its container. */
    public void showHideFragment(Fragment showFragment) {
        FragmentStack.showHide(getChildFragmentManager(), showFragment);
    }

    /** Stacks toFragment on top of this one, in this fragment's container; pop() goes back. */
    public void start(Fragment toFragment) {
        FragmentStack.start(this, toFragment);
    }

    /** Pops the top fragment of the stack this fragment is in (never its root). */
    public void pop() {
        FragmentStack.pop(getParentFragmentManager());
    }

    /** Pops the top fragment of this fragment's child stack (never its root). */
    public void popChild() {
        FragmentStack.pop(getChildFragmentManager());
    }

    /** A fragment of exactly this class among the children, else among this fragment's siblings. */
    @Nullable
    public <T extends Fragment> T findFragment(Class<T> fragmentClass) {
        T found = null;
        if (getHost() != null) {
            found = FragmentStack.find(getChildFragmentManager(), fragmentClass);
        }
        if (found == null) {
            FragmentManager own = getFragmentManager();
            if (own != null) {
                found = FragmentStack.find(own, fragmentClass);
            }
        }
        return found;
    }

    // ---- visibility machinery ----

    @SuppressWarnings("deprecation")
    final void updateSupportVisibility() {
        boolean visible = !leaving && resumedNow && isAdded() && !isHidden() && getUserVisibleHint() && parentVisible();
        setSupportVisible(visible);
    }

    /** Called by pop() just before this fragment is popped off its stack. */
    final void markLeaving() {
        leaving = true;
        setSupportVisible(false);
    }

    @SuppressWarnings("deprecation")
    private boolean parentVisible() {
        Fragment parent = getParentFragment();
        if (parent == null) {
            return true;
        }
        if (parent instanceof SupportFragment) {
            return ((SupportFragment) parent).isSupportVisible();
        }
        return parent.isResumed() && !parent.isHidden() && parent.getUserVisibleHint();
    }

    private void setSupportVisible(boolean visible) {
        if (visible == supportVisible) {
            return;
        }
        supportVisible = visible;
        // Parent first on the way in, children first on the way out.
        if (visible) {
            if (!lazyInitDone) {
                lazyInitDone = true;
                onLazyInitView(savedState);
            }
            onSupportVisible();
            updateChildren();
        } else {
            updateChildren();
            onSupportInvisible();
        }
    }

    private void updateChildren() {
        if (getHost() != null) {
            for (Fragment child : getChildFragmentManager().getFragments()) {
                if (child instanceof SupportFragment) {
                    ((SupportFragment) child).updateSupportVisibility();
                }
            }
        }
    }
}
