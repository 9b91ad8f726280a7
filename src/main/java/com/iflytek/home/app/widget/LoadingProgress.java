/*
 * Non-cancelable dialog fragment that shows a loading layout, an optional message taken from the
 * "message" argument, and a close icon that dismisses it; once the view is created the window is
 * made title-less with a transparent background.
 */
package com.iflytek.home.app.widget;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.iflytek.home.app.R;

public final class LoadingProgress extends DialogFragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return LayoutInflater.from(getContext()).inflate(R.layout.loading_progress, null);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Dialog dialog = getDialog();
    if (dialog != null) {
      // Guarded because getDialog() returns null when the fragment is not being shown as a dialog.
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    dialog = getDialog();
    if (dialog != null) {
      Window window = dialog.getWindow();
      if (window != null) {
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      }
    }
    setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
    TextView tvMessage = view.findViewById(R.id.tv_message);
    // Back presses and outside touches no longer close the dialog; the close icon wired below
    // does.
    setCancelable(false);
    Bundle bundle = getArguments();
    String message = bundle == null ? null : bundle.getString("message");
    // A missing bundle, a missing key or an empty string all hide the message view, and setText
    // below still runs with that value.
    if ((message == null) || (message.length() == 0)) {
      tvMessage.setVisibility(View.GONE);
    } else {
      tvMessage.setVisibility(View.VISIBLE);
    }

    tvMessage.setText(message);
    ImageView btClose = (ImageView) view.findViewById(R.id.iv_close);
    btClose.setOnClickListener(new View.OnClickListener(){
      public final void onClick(View it) {
        // Allowing state loss lets the tap dismiss the dialog even after the host has saved its
        // instance state.
        dismissAllowingStateLoss();
      }
    });
  }
}
