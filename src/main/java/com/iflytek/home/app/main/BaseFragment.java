/*
 * Shared base for fragments built on the fragmentation library. When a fragment becomes visible it
 * lays the content out behind the status bar and, on API 23 and up, turns the status bar white
 * with dark icons. It also gives subclasses helpers that drive a Lottie play-state animation and
 * open the music detail and add-device activities. The add-device activity is opened with
 * startActivityForResult and REQUEST_ADD_DEVICE, so its result returns to the calling fragment.
 */
package com.iflytek.home.app.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.iflytek.home.app.device.add.AddDeviceActivity;
import com.iflytek.home.app.main.music.MusicDetailActivity;
import com.iflytek.home.app.model.PlayState;

import kotlin.jvm.internal.Intrinsics;

import me.yokeyword.fragmentation.SupportFragment;

public class BaseFragment extends SupportFragment {
    public static final Companion Companion = new Companion();
    /**
     * Request code for the add-device activity; results that reach onActivityResult with this
     * value come from startAddDeviceActivity.
     */
    public static final int REQUEST_ADD_DEVICE = 20121;
    public static final String DEVICE = "device";

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        View decorView = requireActivity().getWindow().getDecorView();
        // This call replaces all system UI flags, so any light-status-bar flag set earlier is
        // cleared until the branch below adds it back.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= 23) {
            View targetDecorView = requireActivity().getWindow().getDecorView();
            Intrinsics.checkNotNullExpressionValue(targetDecorView, "requireActivity().window.decorView");
            View currentDecorView = requireActivity().getWindow().getDecorView();
            Intrinsics.checkNotNullExpressionValue(currentDecorView, "requireActivity().window.decorView");
            // Reads the flags just set and ORs in the light-status-bar flag, so the layout flags
            // are kept and the icons are drawn dark on the white bar.
            targetDecorView.setSystemUiVisibility(currentDecorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            requireActivity().getWindow().setStatusBarColor(Color.WHITE);
        }
    }

    public final void updatePlayState(LottieAnimationView animationView, PlayState playState) {
        Intrinsics.checkNotNullParameter(animationView, "animationView");
        // Counts as playing only when playState is non-null and getPlaying() equals true; a null
        // state or a null or false value stops the animation.
        if (playState != null ? Intrinsics.areEqual(playState.getPlaying(), true) : false) {
            animationView.playAnimation();
        } else {
            // Rewinding to progress 0 before cancelling leaves the first frame showing as the
            // stopped state.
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
        // With CLEAR_TOP, if AddDeviceActivity is already in the task, the activities above it are
        // closed instead of a new copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_ADD_DEVICE);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
