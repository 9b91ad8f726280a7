/*
 * Shows a dialog that cannot be cancelled and that hosts a WebView showing a local HTML page, with
 * agree and disagree buttons whose labels can be replaced through the arguments. Each button
 * reports to an optional OnAgreeClickListener and then dismisses the dialog. Page scripts reach
 * the app through a JavaScript bridge, whose onHrefClick opens a link in SDKWebViewActivity, while
 * the WebViewClient keeps the WebView itself on the page. newInstance puts "cancelText" and
 * "okText" into the arguments that onViewCreated reads. The listener lives only in a field, so it
 * is not part of the saved arguments.
 */
package com.iflytek.home.app.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.iflytek.home.app.R;
import com.iflytek.home.app.utils.ScreenUtils;
import com.iflytek.home.app.webview.SDKWebViewActivity;

import kotlin.Pair;
import androidx.core.os.BundleKt;

public final class PrivacyDialog extends DialogFragment {

    private OnAgreeClickListener onAgreeClickListener;

    public static final Companion Companion = new Companion();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_webview, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each side gets 14% of the screen width as padding. If getWidth returns 1080, that is
        // (int) 151.2 = 151 px per side, leaving about 778 px for content.
        float paddingPx = 0.14f * ScreenUtils.getWidth(getContext());
        Window window;
        Dialog d = getDialog();
        if (d != null) {
            window = d.getWindow();
            if (window != null) {
                // The window is made full width so that the decor view padding set next, not the
                // window size, decides the side margins.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        Dialog de = getDialog();
        if (de != null) {
            window = de.getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    decorView.setPadding((int) paddingPx, 0, (int) paddingPx, 0);
                }
            }
        }
        Dialog dialog = getDialog();
        if (dialog != null) {
            // With both outside touches and the back key disabled, the only way to close the
            // dialog is one of the two buttons.
            dialog.setCanceledOnTouchOutside(false);
        }
        Dialog dialog2 = getDialog();
        if (dialog2 != null) {
            dialog2.setCancelable(false);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        Dialog dialog2 = getDialog();
        if (dialog2 != null) {
            Window window = dialog2.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
        View okTextView = view.findViewById(R.id.agree);
        View cancelTextView = view.findViewById(R.id.disagree);
        String okText = null;
        String cancelText = null;
        // Either label may be missing. Only a non-null, non-empty string replaces the text from
        // the layout, so a missing or empty string keeps the layout's default.
        Bundle bundle = getArguments();
        if (bundle != null) {
            okText = bundle.getString("okText");
        }
        Bundle bundle2 = getArguments();
        if (bundle2 != null) {
            cancelText = bundle2.getString("cancelText");
        }

        boolean okEmpty = true;
        if (!(okText == null || okText.length() == 0)) {
            okEmpty = false;
        }
        if (!okEmpty) {
            ((TextView) okTextView).setText(okText);
        }
        boolean cancelEmpty = true;
        if (!(cancelText == null || cancelText.length() == 0)) {
            cancelEmpty = false;
        }
        if (!cancelEmpty) {
            ((TextView) cancelTextView).setText(cancelText);
        }

        ((TextView) okTextView).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // The listener is read when the click happens, so one set after the view was
                // created still applies. The dialog is dismissed whether or not a listener is set.
                OnAgreeClickListener onAgreeClickListener = PrivacyDialog.this.onAgreeClickListener;
                if (onAgreeClickListener != null) {
                    onAgreeClickListener.onAgree();
                }
                // dismissAllowingStateLoss lets the click close the dialog even after the host's
                // state was saved, where a plain dismiss would throw.
                PrivacyDialog.this.dismissAllowingStateLoss();
            }
        });
        ((TextView) cancelTextView).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                OnAgreeClickListener onAgreeClickListener = PrivacyDialog.this.onAgreeClickListener;
                // The disagree button takes the same path as agree but calls onDisagree.
                if (onAgreeClickListener != null) {
                    onAgreeClickListener.onDisagree();
                }
                PrivacyDialog.this.dismissAllowingStateLoss();
            }
        });

        WebView webView = view.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the page to call the bridge object, which the next line
        // registers under the name "href".
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new HrefInterface(), "href");
        webView.loadUrl("file:///android_asset/privacy.html");
        // Blocks any navigation away from the privacy page inside this WebView
        final class PrivacyClient extends WebViewClient {
            /**
             * loadUrl does not pass through this callback, so the first page still loads; every
             * later navigation the page starts is cancelled by returning true.
             */
            public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                return true;
            }
        }
        webView.setWebViewClient(new PrivacyClient());
    }

    public final void setOnAgreeClickListener(OnAgreeClickListener onAgreeClickListener) {
        this.onAgreeClickListener = onAgreeClickListener;
    }

    public final class HrefInterface {
        @JavascriptInterface
        public final void onHrefClick(String url) {
            // Bridge calls come in from the WebView's own thread and can arrive after the fragment
            // is detached. At that point startActivity would fail, so the call is dropped instead.
            if (getContext() != null && PrivacyDialog.this.isAdded()) {
                Intent intent = new Intent(getContext(), SDKWebViewActivity.class);
                // The target address is passed to the activity under the "url" extra.
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }
    }

    public static PrivacyDialog newInstance(String cancelText, String okText) {
        return Companion.newInstance(cancelText, okText);
    }

    public interface OnAgreeClickListener {
        void onAgree();

        void onDisagree();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The arguments bundle is empty, so both buttons keep their layout labels.
         */
        public final PrivacyDialog newInstance() {
            PrivacyDialog permissionDialog = new PrivacyDialog();
            Bundle bundle = new Bundle();
            permissionDialog.setArguments(bundle);
            return permissionDialog;
        }

        public final PrivacyDialog newInstance(String cancelText, String okText) {
            PrivacyDialog permissionDialog = new PrivacyDialog();
            // These keys must match the ones read in onViewCreated. A null value is stored as is
            // and counts as no override.
            Bundle bundle = BundleKt.bundleOf(new Pair[]{new Pair("cancelText", cancelText), new Pair("okText", okText)});
            permissionDialog.setArguments(bundle);
            return permissionDialog;
        }
    }
}
