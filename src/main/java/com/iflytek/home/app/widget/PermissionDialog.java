package com.iflytek.home.app.widget;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.iflytek.home.app.R;

/**
 * Shown when a permission was refused for good: explains why it is needed (argument "message")
 * and offers the app's system settings page, where it can be granted.
 */
public class PermissionDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments() != null ? getArguments().getString("message") : null;
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.request_permission_title)
                .setMessage(message)
                .setPositiveButton(R.string.ensure, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", requireContext().getPackageName(), null));
                    startActivity(intent);
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
