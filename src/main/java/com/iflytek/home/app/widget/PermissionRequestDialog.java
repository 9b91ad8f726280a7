/*
 * Wraps an AlertDialog that asks for a permission, with an icon, title, message and confirm and
 * cancel buttons, built directly or through Builder. Every way of closing it passes through its
 * dismiss listener, which runs the current onCancel callback. Confirming runs onEnsure and clears
 * onCancel before dismissing, so a close runs onEnsure or onCancel but never both. The dialog is
 * not cancelable, so back presses and outside touches leave it open; the buttons or dismiss()
 * close it.
 */
package com.iflytek.home.app.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.iflytek.home.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PermissionRequestDialog {
  private final AlertDialog dialog;
  /**
   * Mutable so that confirming can clear it before dismissing; the dismiss listener reads it at
   * dismissal time rather than capturing it.
   */
  private Function0<Unit> onCancel;

  public PermissionRequestDialog(Context context, @DrawableRes int iconResId, String title, String content, final Function0<Unit> onEnsure, final Function0<Unit> onCancel) {
    this.onCancel = onCancel;
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
    View view = LayoutInflater.from(context).inflate(R.layout.dialog_request_permission, null);
    dialogBuilder.setView(view);
    dialogBuilder.setCancelable(false);
    this.dialog = dialogBuilder.create();
    Window window = this.dialog.getWindow();
    if (window != null) {
      // Done right after create() and before show() installs the content, since window features
      // must be requested before that.
      window.requestFeature(Window.FEATURE_NO_TITLE);
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    } else {
      Log.w("Dialog", "dialog window not init");
    }

    View imageView = view.findViewById(R.id.iv_permission);
    // Each looked-up view is type-checked and skipped if it is absent or of another type, so that
    // part of the dialog is simply left unset.
    if (!(imageView instanceof ImageView)) {
      imageView = null;
    }

    ImageView iconImageView = (ImageView)imageView;
    if (iconImageView != null) {
      iconImageView.setImageResource(iconResId);
    }

    View titleView = view.findViewById(R.id.title);
    if (!(titleView instanceof TextView)) {
      titleView = null;
    }

    TextView titleTextView = (TextView)titleView;
    if (titleTextView != null) {
      titleTextView.setText(title);
    }

    View tvContent = view.findViewById(R.id.message);
    if (!(tvContent instanceof TextView)) {
      tvContent = null;
    }

    TextView contentTextView = (TextView)tvContent;
    if (contentTextView != null) {
      contentTextView.setText(content);
    }


    View btnEnsure = view.findViewById(R.id.btn_ok);
    if (!(btnEnsure instanceof TextView)) {
      btnEnsure = null;
    }

    TextView ensureTextView = (TextView)btnEnsure;
    if (ensureTextView != null) {
      ensureTextView.setOnClickListener(new View.OnClickListener() {

        public final void onClick(View it) {
          // onEnsure runs while the dialog is still showing, before it is dismissed.
          if (onEnsure != null) {
            onEnsure.invoke();
          }

          // confirming must not trigger the cancel callback on dismiss
          PermissionRequestDialog.this.setOnCancel(null);
          PermissionRequestDialog.this.dialog.dismiss();
        }

      });
    }

    View btnCancel = view.findViewById(R.id.btn_cancel);
    if (!(btnCancel instanceof TextView)) {
      btnCancel = null;
    }

    TextView cancelTextView = (TextView)btnCancel;
    if (cancelTextView != null) {
      cancelTextView.setOnClickListener(new View.OnClickListener() {

        public final void onClick(View it) {
          // Cancel only dismisses; the dismiss listener below is what runs onCancel.
          PermissionRequestDialog.this.dialog.dismiss();
        }

      });
    }

    // Runs for every dismissal, including dismiss() called from outside, so closing from code also
    // counts as a cancel unless onCancel was cleared.
    this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

      public final void onDismiss(DialogInterface dialogInterface) {
        Function0<Unit> cancelCallback = PermissionRequestDialog.this.getOnCancel();
        if (cancelCallback != null) {
          cancelCallback.invoke();
        }
      }

    });
  }

  /**
   * Goes through the dismiss listener, so onCancel runs if it is still set.
   */
  public final void dismiss() {
    this.dialog.dismiss();
  }

  public final Function0<Unit> getOnCancel() {
    return this.onCancel;
  }

  public final void setOnCancel(Function0<Unit> onCancel) {
    this.onCancel = onCancel;
  }

  /**
   * Returns this so that construction and showing can be chained.
   */
  public final PermissionRequestDialog show() {
    this.dialog.show();
    return this;
  }

  public static final class Builder {
    private final Context context;
    private int iconResId;
    private String title;
    private String message;
    private Function0<Unit> onEnsure;
    private Function0<Unit> onCancel;

    /**
     * Starts with an empty title, icon id -1, no message and no callbacks.
     */
    public Builder(Context context) {
      this.context = context;
      this.title = "";
      this.iconResId = -1;
    }

    /**
     * Each call builds a new dialog from the current settings; show() below does the same and
     * shows it at once.
     */
    public final PermissionRequestDialog build() {
      return new PermissionRequestDialog(this.context, this.iconResId, this.title, this.message, this.onEnsure, this.onCancel);
    }

    public final PermissionRequestDialog.Builder setCancelCallback(Function0<Unit> onCancel) {
      this.onCancel = onCancel;
      return this;
    }

    public final PermissionRequestDialog.Builder setEnsureCallback(Function0<Unit> onEnsure) {
      this.onEnsure = onEnsure;
      return this;
    }

    /**
     * Resolved right away with the Builder's context, so the text is fixed at the moment it is
     * set.
     */
    public final PermissionRequestDialog.Builder setMessage(@StringRes int resId) {
      this.message = this.context.getString(resId);
      return this;
    }

    public final PermissionRequestDialog.Builder setMessage(String message) {
      this.message = message;
      return this;
    }

    public final PermissionRequestDialog.Builder setPermissionIconRes(@DrawableRes int iconResId) {
      this.iconResId = iconResId;
      return this;
    }

    public final PermissionRequestDialog.Builder setTitle(@StringRes int resId) {
      String titleText = this.context.getString(resId);
      this.title = titleText;
      return this;
    }

    public final PermissionRequestDialog.Builder setTitle(String title) {
      this.title = title;
      return this;
    }

    public final PermissionRequestDialog show() {
      return (new PermissionRequestDialog(this.context, this.iconResId, this.title, this.message, this.onEnsure, this.onCancel)).show();
    }
  }
}
