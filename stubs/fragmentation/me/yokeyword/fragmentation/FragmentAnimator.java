// Stand-in for Fragmentation's transition description (me.yokeyword.fragmentation.FragmentAnimator,
// not served by Maven Central). Four animation resource ids (0 = no animation) that SupportActivity
// applies to the transactions made by start(); the app only returns one from
// onCreateFragmentAnimator().
package me.yokeyword.fragmentation;

import androidx.annotation.AnimRes;

public class FragmentAnimator {
    @AnimRes protected int enter;
    @AnimRes protected int exit;
    @AnimRes protected int popEnter;
    @AnimRes protected int popExit;

    public FragmentAnimator() {
    }

    public FragmentAnimator(@AnimRes int enter, @AnimRes int exit, @AnimRes int popEnter, @AnimRes int popExit) {
        this.enter = enter;
        this.exit = exit;
        this.popEnter = popEnter;
        this.popExit = popExit;
    }

    public int getEnter() {
        return enter;
    }

    public int getExit() {
        return exit;
    }

    public int getPopEnter() {
        return popEnter;
    }

    public int getPopExit() {
        return popExit;
    }
}
