/*
 * Decides where the app goes at launch: privacy consent, login or the main screen. onCreate loads
 * the default preferences into pref first, because showPrivacy reads it. A logged-out user goes to
 * showPrivacy, which shows the privacy dialog until its stored flag is set. A logged-in user sees
 * showNewPrivacy when the stored "appVersion" is older than 2.6.1, and goes to startup otherwise.
 * Declining a privacy dialog opens AgreeDialog, whose decline returns to showPrivacy. Paths that
 * leave the splash either open the login flow through the IFlyHome SDK or start MainActivity.
 */
package com.iflytek.home.app.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.location.AMapLocationClient;
import com.iflytek.home.app.HomeApplication;
import com.iflytek.home.app.R;
import com.iflytek.home.app.view.AgreeDialog;
import com.iflytek.home.app.webview.SDKWebViewActivity;
import com.iflytek.home.app.widget.PrivacyDialog;
import com.iflytek.home.sdk.IFlyHome;
import com.iflytek.home.sdk.callback.IFlyHomeLoginCallback;

import kotlin.jvm.internal.Intrinsics;

public final class SplashActivity extends AppCompatActivity {
    /**
     * Default shared preferences, assigned in onCreate before any dialog reads the "privacy" flag;
     * the dialog callbacks also write through it.
     */
    private SharedPreferences pref;

    private final void openLoginPage() {
        IFlyHome.INSTANCE.openLogin(new IFlyHomeLoginCallback() {
            // The SDK calls this when it needs a page of its own. The login opens in
            // SDKWebViewActivity without a toolbar or play icon, the splash is finished, and
            // returning true tells the SDK the page was handled.
            public boolean openNewPage(String tag) {
                Intrinsics.checkNotNullParameter(tag, "tag");
                Intent intent = new Intent(SplashActivity.this, SDKWebViewActivity.class);
                intent.putExtra("show_play_icon", false);
                intent.putExtra("hide_toolbar", true);
                intent.putExtra("tag", tag);
                SplashActivity.this.startActivity(intent);
                SplashActivity.this.finish();
                return true;
            }

            public void onLoginSuccess() {
                SplashActivity.this.startHomeActivity();
                SplashActivity.this.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                SplashActivity.this.finish();
            }

            // A failed login leaves the splash screen showing and takes no further action.
            public void onLoginFailed(int code, Throwable throwable) {
            }
        });
    }

    private final void showAgreeDialog() {
        final AgreeDialog dialog = new AgreeDialog();
        dialog.setOnAgreeClickListener(new PrivacyDialog.OnAgreeClickListener() {
            // Agreeing in this dialog runs no code here.
            public void onAgree() {
            }

            public void onDisagree() {
                // Declining here loops back to showPrivacy, which reopens the privacy dialog while
                // the "privacy" flag is still unset.
                dialog.dismissAllowingStateLoss();
                SplashActivity.this.showPrivacy();
            }
        });
        dialog.show(this.getSupportFragmentManager(), "agree");
    }

    /**
     * Used for logged-in users whose stored version is older; agreeing goes to startup without
     * writing the "privacy" flag.
     */
    private final void showNewPrivacy() {
        final PrivacyDialog privacyDialog = PrivacyDialog.Companion.newInstance();
        privacyDialog.setOnAgreeClickListener(new PrivacyDialog.OnAgreeClickListener() {
            public void onAgree() {
                privacyDialog.dismissAllowingStateLoss();
                SplashActivity.this.startup();
            }

            public void onDisagree() {
                privacyDialog.dismissAllowingStateLoss();
                SplashActivity.this.showAgreeDialog();
            }
        });
        privacyDialog.show(this.getSupportFragmentManager(), "privacy");
    }

    private final void showPrivacy() {
        // The flag stays false until the user agrees below, so every launch without agreement
        // shows the dialog again. Once the flag is set, this goes straight to the login page.
        if (!pref.getBoolean("privacy", false)) {
            final PrivacyDialog privacyDialog = PrivacyDialog.Companion.newInstance();
            privacyDialog.setOnAgreeClickListener(new PrivacyDialog.OnAgreeClickListener() {
                public void onAgree() {
                    privacyDialog.dismissAllowingStateLoss();
                    SharedPreferences.Editor editor = pref.edit();
                    Intrinsics.checkNotNullExpressionValue(editor, "editor");
                    editor.putBoolean("privacy", true);
                    editor.apply();
                    // Tells the AMap location SDK that the privacy text was shown and agreed to;
                    // the third-party SDKs are then initialized before login or the home screen.
                    AMapLocationClient.updatePrivacyShow(SplashActivity.this, true, true);
                    AMapLocationClient.updatePrivacyAgree(SplashActivity.this, true);
                    HomeApplication.Companion.from(SplashActivity.this).initThirdpartySdk();
                    if (!IFlyHome.INSTANCE.isLogin()) {
                        SplashActivity.this.openLoginPage();
                    } else {
                        SplashActivity.this.startHomeActivity();
                        SplashActivity.this.finish();
                    }

                }

                public void onDisagree() {
                    privacyDialog.dismissAllowingStateLoss();
                    SplashActivity.this.showAgreeDialog();
                }
            });
            privacyDialog.show(this.getSupportFragmentManager(), "privacy");
        } else {
            this.openLoginPage();
        }

    }

    /**
     * Compares dotted versions segment by segment as numbers and returns -1, 0 or 1. Each segment
     * keeps only its leading digits, and a missing or non-numeric segment counts as 0. For
     * example, "2.6.1" against "2.6" compares 2=2, 6=6, then 1>0, giving 1, while "2.6.0-beta"
     * against "2.6" gives 0.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i].replaceAll("\\D.*", "") : "";
            String q = i < y.length ? y[i].replaceAll("\\D.*", "") : "";
            // A run of digits too long for a long makes parseLong throw NumberFormatException.
            long pv = p.isEmpty() ? 0L : Long.parseLong(p);
            long qv = q.isEmpty() ? 0L : Long.parseLong(q);
            if (pv != qv) {
                return pv < qv ? -1 : 1;
            }
        }
        return 0;
    }

    private final void startHomeActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        this.startActivity(intent);
    }

    private final void startup() {
        HomeApplication.Companion.from(this).initThirdpartySdk();
        View topView = this.findViewById(R.id.constrain_top);
        // Posting on a view of the layout runs the navigation on the main thread after 500 ms, so
        // the splash stays visible briefly.
        topView.postDelayed(new Runnable() {
            public final void run() {
                SplashActivity.this.startHomeActivity();
                SplashActivity.this.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                SplashActivity.this.finish();
            }
        }, 500L);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_splash);
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Intrinsics.checkNotNullExpressionValue(defaultPreferences, "PreferenceManager.getDef\u2026ltSharedPreferences(this)");
        this.pref = defaultPreferences;
        // A missing key falls back to "1.0", which compares below 2.6.1, so such users are treated
        // as updated.
        String storedVersion = pref.getString("appVersion", "1.0");
        // the privacy dialog is shown again when the stored version is older than 2.6.1
        boolean isNewVersion = compareVersions("2.6.1", storedVersion != null ? storedVersion : "1.0") > 0;
        // A logged-out user always goes through showPrivacy. A logged-in user sees the new privacy
        // dialog only when the stored version is older, and otherwise goes straight to startup.
        if (!IFlyHome.INSTANCE.isLogin()) {
            this.showPrivacy();
        } else if (isNewVersion) {
            this.showNewPrivacy();
        } else {
            this.startup();
        }
    }
}
