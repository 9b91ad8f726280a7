/*
 * Gives fragments that can be dismissed by swiping back the same play-state and navigation helpers
 * as BaseFragment, without its status-bar handling.
 */
package com.iflytek.home.app.main;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.iflytek.home.app.device.add.AddDeviceActivity;
import com.iflytek.home.app.main.music.MusicDetailActivity;
import com.iflytek.home.app.model.PlayState;

import kotlin.jvm.internal.Intrinsics;

import me.yokeyword.fragmentation_swipeback.SwipeBackFragment;

public class BaseSwipeFragment extends SwipeBackFragment {
    /**
     * Same value as BaseFragment.REQUEST_ADD_DEVICE, so code that checks either constant matches
     * results from either base class.
     */
    private static final int REQUEST_ADD_DEVICE = 20121;

    public final void updatePlayState(LottieAnimationView animationView, PlayState playState) {
        Intrinsics.checkNotNullParameter(animationView, "animationView");

        // Only a non-null state whose getPlaying() equals true starts the animation; any other
        // state rewinds to the first frame and stops.
        if (playState != null ? Intrinsics.areEqual(playState.getPlaying(), true) : false) {
            animationView.playAnimation();
        } else {
            animationView.setProgress(0.0F);
            animationView.cancelAnimation();
        }
    }

    public final void startMusicDetailActivity() {
        MusicDetailActivity.Companion companion = MusicDetailActivity.Companion;
        FragmentActivity activity = requireActivity();
        Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");
        companion.start(activity);
    }

    public final void startAddDeviceActivity() {
        Intent intent = new Intent(requireActivity(), AddDeviceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_ADD_DEVICE);
    }
}
