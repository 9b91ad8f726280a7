/*
 * Hosts the skills tab. It inflates a container and, if no SkillFragment is found yet, loads one
 * into root_container with arguments that name the source, the skills target, the selected-device
 * toolbar and the current device ID. When the view is recreated and a SkillFragment is already
 * found, no second one is added. Back presses pop the child stack until only one entry is left.
 */
package com.iflytek.home.app.main.skill;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.iflytek.home.app.R;
import com.iflytek.home.app.main.BaseFragment;
import com.iflytek.home.app.model.UserDeviceV1;
import com.iflytek.home.app.utils.DevicesStorage;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

import androidx.core.os.BundleKt;

public final class RootSkillFragment extends BaseFragment {
    public boolean onBackPressedSupport() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        Intrinsics.checkExpressionValueIsNotNull(childFragmentManager, "childFragmentManager");
        // With one or zero entries it returns false, so the root child stays in place and the back
        // press goes up to the caller.
        if (childFragmentManager.getBackStackEntryCount() <= 1) {
            return false;
        }
        popChild();
        return true;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        return inflater.inflate(R.layout.fragment_root_skill, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        if (findFragment(SkillFragment.class) == null) {
            SkillFragment fragment = new SkillFragment();
            DevicesStorage.Companion companion = DevicesStorage.Companion;
            Context context = view.getContext();
            Intrinsics.checkExpressionValueIsNotNull(context, "view.context");
            UserDeviceV1 currentSelectedDevice = companion.get(context).getCurrentSelectedDevice();
            // device_id is null when storage has no selected device.
            fragment.setArguments(BundleKt.bundleOf(new Pair<>("extra_from", "skill_fragment"), new Pair<>("target", "skills"), new Pair<>("show_selected_toolbar", true), new Pair<>("device_id", currentSelectedDevice != null ? currentSelectedDevice.getDeviceId() : null)));
            loadRootFragment(R.id.root_container, fragment);
        }
    }
}
