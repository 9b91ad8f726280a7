package com.iflytek.home.app.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.iflytek.home.app.R;
import com.iflytek.home.app.widget.PrivacyDialog;

/**
 * Shown when the privacy policy is refused: the app can't be used without it. "Disagree" (view
 * again) reports to the listener, which brings the policy back; "agree" (exit) reports and closes
 * the app's screen. Either button closes the dialog.
 */
public final class AgreeDialog extends DialogFragment {

    private PrivacyDialog.OnAgreeClickListener onAgreeClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_agree, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
        }
        setCancelable(false);
        view.findViewById(R.id.agree).setOnClickListener(v -> {
            if (onAgreeClickListener != null) {
                onAgreeClickListener.onAgree();
            }
            dismissAllowingStateLoss();
            requireActivity().finish();
        });
        view.findViewById(R.id.disagree).setOnClickListener(v -> {
            if (onAgreeClickListener != null) {
                onAgreeClickListener.onDisagree();
            }
            dismissAllowingStateLoss();
        });
    }

    public void setOnAgreeClickListener(PrivacyDialog.OnAgreeClickListener onAgreeClickListener) {
        this.onAgreeClickListener = onAgreeClickListener;
    }
}
