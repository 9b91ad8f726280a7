// Part of the stand-in for Fragmentation (me.yokeyword.fragmentation, not served by Maven Central):
// the shared stacking, show/hide and back-press logic behind SupportActivity and SupportFragment,
// done with plain AndroidX FragmentManager transactions. Not a class of the library itself.
//
// The model:
// - loadRootFragment adds the root of a container as a back-stack entry named ROOT_ENTRY, so a
//   container holding a root and one started fragment reports getBackStackEntryCount() == 2.
//   pop() never pops a ROOT_ENTRY, so a root stays in its container.
// - loadMultipleRootFragment adds several fragments to one container without back-stack entries
//   and hides all but one. Fragments already in that container that are not in the new set are
//   removed in the same transaction, so loading again replaces the earlier set.
// - start(to) adds `to` to the caller's container in the caller's FragmentManager, hides what was
//   shown there, and records a back-stack entry; pop() pops that entry, which removes `to` and
//   shows the hidden fragment again (FragmentManager reverses the add and the hide).
// - showHideFragment(f) shows f and hides every other fragment in f's container.
// - The back press goes to the deepest visible fragment first; a fragment whose
//   onBackPressedSupport() returns false is popped off its stack when it can be, otherwise its
//   parent is asked, and last the activity's onBackPressedSupport().
// Transactions are committed with commitAllowingStateLoss(); pops are skipped once the state of
// the FragmentManager has been saved.
package me.yokeyword.fragmentation;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

final class FragmentStack {
    static final String ROOT_ENTRY = "fragmentation:root";

    private FragmentStack() {
    }

    static String tagOf(Fragment fragment) {
        return fragment.getClass().getName();
    }

    static void loadRoot(FragmentManager fm, int containerId, Fragment root) {
        if (root == null) {
            return;
        }
        fm.beginTransaction()
                .add(containerId, root, tagOf(root))
                .addToBackStack(ROOT_ENTRY)
                .commitAllowingStateLoss();
    }

    static void loadMultipleRoots(FragmentManager fm, int containerId, int showPosition, Fragment... fragments) {
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment existing : fm.getFragments()) {
            if (existing != null && existing.getId() == containerId && !contains(fragments, existing)) {
                ft.remove(existing);
            }
        }
        if (fragments != null) {
            for (int i = 0; i < fragments.length; i++) {
                Fragment f = fragments[i];
                if (f == null) {
                    continue;
                }
                if (!f.isAdded()) {
                    ft.add(containerId, f, tagOf(f));
                }
                if (i == showPosition) {
                    ft.show(f);
                } else {
                    ft.hide(f);
                }
            }
        }
        ft.commitAllowingStateLoss();
    }

    static void showHide(FragmentManager fm, Fragment show) {
        if (show == null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        int containerId = show.getId();
        for (Fragment other : fm.getFragments()) {
            if (other != null && other != show && other.getId() == containerId && !other.isHidden()) {
                ft.hide(other);
            }
        }
        ft.show(show);
        ft.commitAllowingStateLoss();
    }

    static void start(Fragment from, Fragment to) {
        if (to == null) {
            return;
        }
        FragmentManager fm = from.getParentFragmentManager();
        int containerId = from.getId();
        FragmentTransaction ft = fm.beginTransaction();
        FragmentAnimator animator = animatorOf(from.getActivity());
        if (animator != null && (animator.getEnter() != 0 || animator.getExit() != 0
                || animator.getPopEnter() != 0 || animator.getPopExit() != 0)) {
            ft.setCustomAnimations(animator.getEnter(), animator.getExit(),
                    animator.getPopEnter(), animator.getPopExit());
        }
        ft.add(containerId, to, tagOf(to));
        for (Fragment other : fm.getFragments()) {
            if (other != null && other != to && other.getId() == containerId && !other.isHidden()) {
                ft.hide(other);
            }
        }
        ft.addToBackStack(tagOf(to));
        ft.commitAllowingStateLoss();
    }

    static boolean canPop(FragmentManager fm) {
        int count = fm.getBackStackEntryCount();
        if (count == 0) {
            return false;
        }
        return !ROOT_ENTRY.equals(fm.getBackStackEntryAt(count - 1).getName());
    }

    /** Pops the top entry of fm unless it is a root or the state is saved; true when popped. */
    static boolean pop(FragmentManager fm) {
        if (fm.isStateSaved() || !canPop(fm)) {
            return false;
        }
        // The fragment leaving is told first, so the user sees it go invisible before the one
        // below becomes visible again (FragmentManager shows the lower one before it pauses the
        // top one).
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f != null && !f.isHidden() && f.getView() != null) {
                if (f instanceof SupportFragment) {
                    ((SupportFragment) f).markLeaving();
                }
                break;
            }
        }
        fm.popBackStack();
        return true;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        Fragment byTag = fm.findFragmentByTag(type.getName());
        if (byTag != null && byTag.getClass() == type) {
            return (T) byTag;
        }
        for (Fragment f : fm.getFragments()) {
            if (f != null && f.getClass() == type) {
                return (T) f;
            }
        }
        return null;
    }

    /** The fragment of fm the user is looking at: the last one added that is visible. */
    static Fragment activeFragment(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof SupportFragment && ((SupportFragment) f).isSupportVisible()) {
                return f;
            }
        }
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f != null && f.isResumed() && !f.isHidden() && f.getView() != null && f.getUserVisibleHint()) {
                return f;
            }
        }
        return null;
    }

    /** Back press for fragment and its visible children, deepest first; true when handled. */
    static boolean dispatchBack(Fragment fragment) {
        if (fragment.getHost() != null) {
            Fragment child = activeFragment(fragment.getChildFragmentManager());
            if (child != null && dispatchBack(child)) {
                return true;
            }
        }
        if (fragment instanceof ISupportFragment && ((ISupportFragment) fragment).onBackPressedSupport()) {
            return true;
        }
        FragmentManager fm = fragment.getParentFragmentManager();
        return isTopOfStack(fm, fragment) && pop(fm);
    }

    private static boolean isTopOfStack(FragmentManager fm, Fragment fragment) {
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f != null && f.getId() == fragment.getId() && !f.isHidden()) {
                return f == fragment;
            }
        }
        return false;
    }

    private static FragmentAnimator animatorOf(Activity activity) {
        if (activity instanceof SupportActivity) {
            return ((SupportActivity) activity).fragmentAnimator();
        }
        return null;
    }

    private static boolean contains(Fragment[] fragments, Fragment f) {
        if (fragments == null) {
            return false;
        }
        for (Fragment candidate : fragments) {
            if (candidate == f) {
                return true;
            }
        }
        return false;
    }
}
