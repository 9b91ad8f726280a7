/*
 * Dialog fragment that asks the user to enable music for a device, filled from a Message
 * parcelable passed under the "message" argument. onViewCreated binds the description, device
 * image and button label, and wires the close icon and the enable button. onStart sizes the window
 * to the screen width with side padding. When the message carries a non-empty redirect URL,
 * tapping enable opens SDKWebViewActivity with that URL, the current device's id and the update
 * flag, then dismisses.
 */
package com.iflytek.home.app.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import com.iflytek.home.app.model.Message;
import com.iflytek.home.app.model.UserDeviceV1;
import com.iflytek.home.app.utils.DevicesStorage;
import com.iflytek.home.app.utils.ScreenUtils;
import com.iflytek.home.app.webview.SDKWebViewActivity;

import com.bumptech.glide.Glide;


public final class MusicDialog extends DialogFragment {
  public static final MusicDialog.Companion Companion = new MusicDialog.Companion();
  /**
   * Argument key under which the Message is expected; onViewCreated reads the same key as a
   * literal, so both must match.
   */
  public static final String KEY_MESSAGE = "message";
  /**
   * Matches the extra name put on the web view intent, which the listener writes as a literal.
   */
  public static final String REQUEST_UPDATE_DEVICE = "request_update_device";

  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.dialog_enable_music, container, false);
  }

  public void onStart() {
    super.onStart();
    float paddingWidthRatio = 0.14F;
    Context context = this.getContext();
    // Each side gets 14% of the screen width; on a 1080 px wide screen that is 151.2 px, truncated
    // to 151 when applied.
    float padding = (float)ScreenUtils.getWidth(context) * paddingWidthRatio;
    Dialog dialog = this.getDialog();
    Window window;
    if(dialog != null) {
      window = dialog.getWindow();
      if(window != null) {
        // full width, content height
        window.setLayout(-1, -2);
      }
    }

    dialog = this.getDialog();
    if(dialog != null) {
      window = dialog.getWindow();
      if(window != null) {
        View decorView = window.getDecorView();
        if(decorView != null) {
          // Padding the decor view narrows the full-width window, leaving the content about 72% of
          // the screen wide.
          decorView.setPadding((int)padding, 0, (int)padding, 0);
        }
      }
    }

  }


  @SuppressLint(value = {"SetTextI18n"})
  public final void onViewCreated(final View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Dialog dialog = this.getDialog();
    if(dialog != null) {
      dialog.requestWindowFeature(1);
    }

    dialog = this.getDialog();
    Window window;
    if(dialog != null) {
      window = dialog.getWindow();
      if(window != null) {
        window.setBackgroundDrawable(new ColorDrawable(0));
      }
    }

    this.setStyle(2, android.R.style.Theme);
    Bundle arguments = this.getArguments();
    // Every binding below tolerates a missing argument by passing null to the views.
    final Message message = arguments != null?(Message)arguments.getParcelable("message"):null;
    ((ImageView)view.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
      public final void onClick(View it) {
        MusicDialog.this.dismissAllowingStateLoss();
      }
    });
    TextView desc = (TextView)view.findViewById(R.id.tv_desc);
    desc.setText(message != null?message.getMessage():null);
    ImageView devicePicture = (ImageView)view.findViewById(R.id.iv_device_picture);
    // Glide ties this load to the view's lifecycle.
    Glide.with(view).load(message != null?message.getImage():null).into(devicePicture);
    TextView enable = (TextView)view.findViewById(R.id.enable_music);
    enable.setText(message != null?message.getButtonText():null);
    DevicesStorage.Companion storageCompanion = DevicesStorage.Companion;
    Context context = view.getContext();
    DevicesStorage storage = storageCompanion.get(context);
    // Read once when the view is created, so the enable listener uses this snapshot and not the
    // selection at the time of the tap.
    final UserDeviceV1 device = storage.getCurrentSelectedDevice();
    View.OnClickListener enableListener = new View.OnClickListener() {
      public final void onClick(View it) {
        CharSequence redirectUrl = message != null?message.getRedirectUrl():null;
        boolean isEmpty;
        // A null or empty redirect URL makes the button do nothing, and the dialog stays open.
        if(redirectUrl != null) {
          if(redirectUrl.length() == 0) {
            isEmpty = true;
          } else {
            isEmpty = false;
          }
        } else {
          isEmpty = true;
        }

        if(!isEmpty) {
          Intent intent = new Intent(MusicDialog.this.getContext(), SDKWebViewActivity.class);
          intent.putExtra("url", message != null?message.getRedirectUrl():null);
          // With no selected device, the deviceId extra is put as null.
          intent.putExtra("deviceId", device != null?device.getDeviceId():null);
          intent.putExtra("request_update_device", true);
          Context hostContext = MusicDialog.this.getContext();
          // Without a host context no activity is started, but the dialog is still dismissed
          // below.
          if(hostContext != null) {
            hostContext.startActivity(intent);
          }

          MusicDialog.this.dismissAllowingStateLoss();
        }
      }

    };
    enable.setOnClickListener(enableListener);
  }


  public static final class Companion {
    private Companion() {
    }
  }
}
