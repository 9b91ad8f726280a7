/*
 * Hosts the home web page: the view is inflated from fragment_root_skill, and once it exists a
 * HomeFragment is placed in root_container with a target of controlled-devices and the title_home
 * string as its title.
 */
package com.iflytek.home.app.main.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.iflytek.home.app.R;
import com.iflytek.home.app.main.BaseFragment;

import androidx.core.os.BundleKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

public final class RootHomeFragment extends BaseFragment {

  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
    Intrinsics.checkParameterIsNotNull(inflater, "inflater");
    return inflater.inflate(R.layout.fragment_root_skill, container, false);
  }

  public void onViewCreated(View view,
                            Bundle savedInstanceState) {
    Intrinsics.checkParameterIsNotNull(view, "view");
    super.onViewCreated(view, savedInstanceState);
    // The HomeFragment is built and loaded only when findFragment returns null for that class, so
    // an instance that is already present is not joined by a second one.
    if (this.findFragment(HomeFragment.class) == null) {
      HomeFragment sdkWebFragment = new HomeFragment();
      sdkWebFragment.setArguments(BundleKt.bundleOf(new Pair[]{new Pair("target",
              "controlled-devices"), new Pair("title",
              view.getContext().getString(R.string.title_home))}));
      this.loadRootFragment(R.id.root_container, sdkWebFragment);
    }
  }
}
