/*
 * Adds no members to SDKWebViewFragment; it gives RootHomeFragment a distinct class to look up.
 */
package com.iflytek.home.app.main.home;

import com.iflytek.home.app.webview.SDKWebViewFragment;

public final class HomeFragment extends SDKWebViewFragment {
}
