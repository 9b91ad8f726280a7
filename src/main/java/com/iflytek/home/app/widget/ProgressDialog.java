/*
 * Builds an AlertDialog that shows a progress layout, using the "title" and "message" arguments.
 * If either is missing or empty, it falls back to the please_wait or loading string. The dialog
 * can be cancelled by the user. On any dismissal, including one that follows a cancel, the
 * fragment first runs DialogFragment's own handling and then passes the event to an optional
 * OnDismissListener.
 */
package com.iflytek.home.app.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.iflytek.home.app.R;

public final class ProgressDialog extends DialogFragment {
    public static interface OnDismissListener {
        public void onDismiss(DialogInterface dialog);
    }

    private OnDismissListener onDismissListener;

    public final OnDismissListener getOnDismissListener() {
        return this.onDismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence title;
        CharSequence message;
        // The fragment-level flag is the one DialogFragment applies to its dialog; the builder's
        // own setCancelable below matches it.
        this.setCancelable(true);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getContext());
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            title = arguments.getString("title");
        } else {
            title = null;
        }
        // An empty string is treated like a missing one, so the dialog never shows a blank title.
        if (title == null || title.length() == 0) {
            title = this.getString(R.string.please_wait);
        }

        dialogBuilder.setTitle(title);
        arguments = this.getArguments();
        if (arguments != null) {
            message = arguments.getString("message");
        } else {
            message = null;
        }

        if (message == null || message.length() == 0) {
            message = this.getString(R.string.loading);
        }

        // The layout is inflated with no parent because the builder places it inside the dialog's
        // own content area.
        View view = LayoutInflater.from(this.getContext()).inflate(R.layout.layout_dialog_progress, null);
        ((TextView) view.findViewById(R.id.message)).setText(message);
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(true);

        return dialogBuilder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base handling runs first, so the listener is called only after the fragment has
        // processed its own dismissal.
        super.onDismiss(dialog);
        if (this.onDismissListener == null) {
            return;
        }
        this.onDismissListener.onDismiss(dialog);
    }

    public final void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }
}
