/*
 * A dialog fragment that shows a warning with an optional title, message and two buttons, all read
 * from the argument bundle under the keys "title", "message", "positive" and "negative".
 * onCreateDialog inflates a custom layout into an AlertDialog and hides each text view or button
 * whose string is missing or empty. Both buttons dismiss the dialog and then pass the press on to
 * the action listener held in a field.
 */
package com.iflytek.home.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.app.AlertDialog;

import com.iflytek.home.app.R;

import kotlin.jvm.internal.Intrinsics;

public final class WarningActionDialog extends AppCompatDialogFragment {
    /**
     * Receives both button presses; when it is null the buttons only dismiss.
     */
    private DialogInterface.OnClickListener onActionClickListener;

    public DialogInterface.OnClickListener getOnActionClickListener() {
        return this.onActionClickListener;
    }

    public void setOnActionClickListener(DialogInterface.OnClickListener onActionClickListener) {
        this.onActionClickListener = onActionClickListener;
    }

    /**
     * Needs an attached context; with none, the Kotlin Intrinsics helper throws a
     * NullPointerException before any view is built.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.setCancelable(true);
        Context context = this.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
            throw null;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        String title = null;
        // Missing arguments or an absent key leave the string null, and the visibility checks
        // below treat that like an empty string and hide the view.
        Bundle title_Bundle;
        if (((title_Bundle = getArguments()) != null))
            title = title_Bundle.getString("title");

        String message = null;
        Bundle message_Bundle;
        if (((message_Bundle = getArguments()) != null))
            message = message_Bundle.getString("message");

        String positive =null;
        Bundle positive_Bundle;
        if (((positive_Bundle = getArguments()) != null))
            positive = positive_Bundle.getString("positive");

        String negative =null;
        Bundle negative_Bundle;
        if (((negative_Bundle = getArguments()) != null))
            negative = negative_Bundle.getString("negative");

        // Inflated with a null parent because the AlertDialog builder hosts the view.
        View view = LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_warning_action, null);
        ((TextView)view.findViewById(R.id.dialog_message)).setText(message);
        // Visible only for a non-null, non-empty message, so both null and "" give GONE.
        view.findViewById(R.id.dialog_message).setVisibility(message != null && message.length()!= 0
                ? View.VISIBLE
                : View.GONE);
        ((TextView)view.findViewById(R.id.dialog_title)).setText(title);
        view.findViewById(R.id.dialog_title).setVisibility(title != null && title.length()!= 0 ? View.VISIBLE : View.GONE);
        ((Button)view.findViewById(R.id.dialog_btn_positive)).setText(positive);
        view.findViewById(R.id.dialog_btn_positive).setVisibility(positive != null && positive.length()!= 0 ? View.VISIBLE : View.GONE);
        // Dismisses first, then passes the dialog and -1, the value of
        // DialogInterface.BUTTON_POSITIVE, to the listener.
        view.findViewById(R.id.dialog_btn_positive).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                dismiss();
                DialogInterface.OnClickListener listener = WarningActionDialog.this.getOnActionClickListener();
                if (listener != null) {
                    listener.onClick(WarningActionDialog.this.getDialog(), -1);
                }

            }
        });
        ((Button)view.findViewById(R.id.dialog_btn_negative)).setText(negative);
        view.findViewById(R.id.dialog_btn_negative).setVisibility(negative != null && negative.length()!= 0 ? View.VISIBLE : View.GONE);
        // Works like the positive button but reports -2, the value of
        // DialogInterface.BUTTON_NEGATIVE.
        view.findViewById(R.id.dialog_btn_negative).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                dismiss();
                DialogInterface.OnClickListener listener = WarningActionDialog.this.getOnActionClickListener();
                if (listener != null) {
                    listener.onClick(WarningActionDialog.this.getDialog(), -2);
                }

            }
        });
        dialogBuilder.setView(view);
        // A cancel, such as a back press, closes the dialog without calling the action listener,
        // which only the two buttons invoke.
        dialogBuilder.setCancelable(true);
        AlertDialog dialog = dialogBuilder.create();
        return (Dialog)dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
