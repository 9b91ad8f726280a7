/*
 * Container fragment that inflates a common root layout and, on first lazy init, places a
 * MusicFragment in its root_container. Back presses pop child fragments until only one remains.
 */
package com.iflytek.home.app.main.music;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.iflytek.home.app.R;

import kotlin.jvm.internal.Intrinsics;

import me.yokeyword.fragmentation.SupportFragment;

public final class RootMusicFragment extends SupportFragment {
    @Override
    public boolean onBackPressedSupport() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        Intrinsics.checkExpressionValueIsNotNull(childFragmentManager, "childFragmentManager");
        // With one or zero entries there is nothing of its own to pop, so returning false lets the
        // back press go on to the parent or activity.
        if (childFragmentManager.getBackStackEntryCount() <= 1) {
            return false;
        }
        popChild();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(layoutInflater, "inflater");
        return layoutInflater.inflate(R.layout.fragment_root_common, viewGroup, false);
    }

    @Override
    public void onLazyInitView(Bundle bundle) {
        super.onLazyInitView(bundle);
        // The lookup stops a second MusicFragment being loaded when one is already present among
        // the children, for example after a state restore.
        if (findFragment(MusicFragment.class) == null) {
            loadRootFragment(R.id.root_container, new MusicFragment());
        }
    }
}
