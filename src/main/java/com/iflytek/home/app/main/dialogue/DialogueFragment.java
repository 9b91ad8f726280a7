/*
 * Hosts a dialogue web page served through the IFlyHome SDK in a WebView, above a toolbar for
 * picking one of the user's devices, and swaps in empty or retry screens through a StateView.
 * Device lists arrive from DevicesStorage through onDevicesUpdate, which feeds setupDeviceMenu;
 * that method opens the page for the selected device the first time and later only switches the
 * page to a new device id. Web errors, lost networks and a "load_device_failed" event set
 * receivedError and show the retry screen, while a returning network or the retry button clears
 * the flag and reloads. The flags receivedError, isFirstIn, isFirstLoading, result and
 * lastDeviceId are shared by these paths and decide what each one shows. Views must exist before
 * onViewCreated registers the network callback, EventBus delivery runs only while the fragment is
 * visible, and the storage listener is held only between onResume and onPause.
 */
package com.iflytek.home.app.main.dialogue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.github.nukc.stateview.StateView;
import com.iflytek.home.app.R;
import com.iflytek.home.app.device.add.AddDeviceActivity;
import com.iflytek.home.app.main.BaseFragment;
import com.iflytek.home.app.main.music.MusicStateStore;
import com.iflytek.home.app.model.MusicState;
import com.iflytek.home.app.model.PlayState;
import com.iflytek.home.app.model.UserDeviceV1;
import com.iflytek.home.app.utils.DevicesStorage;
import com.iflytek.home.app.utils.MusicFetcher;
import com.iflytek.home.app.utils.NetworkUtils;
import com.iflytek.home.app.webview.ObservableWebView;
import com.iflytek.home.app.webview.SDKWebViewActivity;
import com.iflytek.home.app.widget.DeviceListDialog;
import com.iflytek.home.app.widget.InsetsToolbar;
import com.iflytek.home.sdk.IFlyHome;
import com.iflytek.home.sdk.callback.IFlyHomeCallback;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 聊天fragment
 */

public final class DialogueFragment extends BaseFragment implements DeviceListDialog.OnDeviceSelectedListener, View.OnClickListener, DevicesStorage.DevicesUpdateListener {
    /**
     * Chromium error descriptions that the web client's error callbacks compare against before
     * passing a failure to handleWebError.
     */
    private static final String NAME_NOT_RESOLVED = "net::ERR_NAME_NOT_RESOLVED";
    private static final String NAME_ERR_FAILED = "net::ERR_FAILED";
    /**
     * Single shared instance of the empty Companion holder.
     */
    public static final Companion Companion = new Companion();
    /**
     * Request code used when starting SDKWebViewActivity; onActivityResult matches the same value,
     * 10323, to refresh the device list when that page returns.
     */
    private static final int REQUEST_WEB_CODE = 10323;
    public static final String EXTRA_TARGET = "target";
    /**
     * Text of the String event that onActionUpdated reacts to; it is matched by equal text, so a
     * poster must send exactly this string.
     */
    public static final String ACTION_LOAD_DEVICE_FAILED = "load_device_failed";
    /**
     * Root view inflated in onCreateView; every view lookup and the inset request in onResume go
     * through it.
     */
    private View contentView;
    /**
     * Background behind the web page, recolored whenever the SDK calls updateHeaderColor.
     */
    View webViewBackground;
    ObservableWebView webView;
    /**
     * Device store fetched in onCreateView; it supplies the list and current selection and
     * notifies this fragment as a DevicesUpdateListener between onResume and onPause.
     */
    DevicesStorage storage;
    /**
     * Shows load percentage, driven by onProgressChanged only while isFirstIn is true.
     */
    NumberProgressBar progressBar;
    private InsetsToolbar selectedToolbar;
    private FrameLayout deviceMenu;
    private TextView selectedDevice;
    private LottieAnimationView ivPlaying;
    private ImageView ivStatus;
    StateView stateView;
    private Button addDevice;
    /**
     * Created on the first device-menu click and reused afterwards; onDevicesUpdate refreshes it
     * once it exists.
     */
    private DeviceListDialog deviceListDialog;
    /**
     * Kept so onDestroy can unregister the same callback that onViewCreated registered.
     */
    private ConnectivityManager connectivityManager;
    /**
     * Set when a page or network error has been shown; it makes onPageFinished hide the page and
     * makes setupDeviceMenu and onResume show retry instead of content. Only the network callback
     * and the retry button clear it, right before a reload.
     */
    boolean receivedError;
    /**
     * True while the page counts as loading for the first time; the progress bar is driven only
     * then, onDevicesUpdate fetches music only then, and onResume holds back the empty screen only
     * then. Cleared when progress reaches 100.
     */
    boolean isFirstIn = true;
    /**
     * Return value of openWebPage, starting at -100. setupDeviceMenu opens the page while it
     * differs from 1 and switches devices once it is 1, and onResume treats 1 as enough to set up
     * the menu without a device list.
     */
    private int result = -100;
    /**
     * Device id the page was last switched to; comparing against it stops setupDeviceMenu from
     * switching to the same device again. It starts empty, so after the page opens the first
     * comparison differs for any non-empty id.
     */
    private String lastDeviceId = "";
    /**
     * Handle returned by IFlyHome.register and passed back to openWebPage, pauseWebView and
     * resumeWebView; null until onCreateView registers the WebView.
     */
    private String webViewTag;
    /**
     * Makes the first onResume skip setupDeviceMenu and leave it to onDevicesUpdate; set to false
     * at the end of each onResume that gets past the early return and back to true in onDestroy.
     */
    private boolean isFirstLoading = true;
    /**
     * Counts loadDevices requests not yet answered by onDevicesUpdate, which takes one off per
     * update.
     */
    AtomicInteger loadingCount = new AtomicInteger(0);
    /**
     * Error codes that handleWebError reacts to; it only tests membership, so order and repeated
     * entries make no difference, and a code not listed leaves the page as it is.
     */
    private int[] errorCodes = {-4, -4, -12, -6, -11, -13, -14, -2, -7, -5, -16, -9, -8, -15, -1, -16, -3, -10};
    /**
     * Registered in onViewCreated and unregistered in onDestroy; both methods move their view work
     * onto a view's message queue, onAvailable directly and onLost through showError.
     */
    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {
                // The system can call this right after registration for a network that is already
                // available, so the page can reload once at start.
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // Resetting isFirstIn lets onProgressChanged hide the page behind the progress
                    // bar again during the reload. Clearing receivedError lets onPageFinished
                    // treat the reload as a success.
                    // Network callbacks arrive off the main thread, so the flag reset, the reload
                    // and the device refresh are posted to the WebView's thread. The list is
                    // refreshed only when loadingCount is zero or below, meaning no loadDevices
                    // request is still waiting for onDevicesUpdate. A negative count, reached when
                    // updates arrive without a matching loadDevices, also counts as idle.
                    webView.post(() -> {
                        isFirstIn = true;
                        receivedError = false;
                        webView.reload();
                        if (loadingCount.get() <= 0) {
                            DevicesStorage devicesStorage = storage;
                            if (devicesStorage != null) {
                                devicesStorage.updateDevices();
                            }
                        }
                    });
                }

                // Losing any matching network shows the retry screen; the page is not reloaded
                // until onAvailable fires again or the retry button is pressed.
                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    showError();
                }
            };

    /**
     * Runs after onCreateView, so webView and stateView already exist when the callback first
     * fires and posts to them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = this.requireActivity();
        Intrinsics.checkExpressionValueIsNotNull(activity, "requireActivity()");
        // ContextCompat.getSystemService can return null; then no callback is registered and
        // onDestroy has nothing to unregister.
        this.connectivityManager = androidx.core.content.ContextCompat.getSystemService(activity, ConnectivityManager.class);
        ConnectivityManager connectivityManager = this.connectivityManager;
        if (connectivityManager != null) {
            // The request is built with no added settings, and the very same callback object must
            // reach unregisterNetworkCallback in onDestroy.
            connectivityManager.registerNetworkCallback((new NetworkRequest.Builder()).build(), this.networkCallback);
        }

    }

    /**
     * Inflates the layout, binds each view, registers the WebView with the SDK and wires its
     * clients, sets the StateView and button listeners, and shows retry at once when no network is
     * available. The page itself is opened later, by setupDeviceMenu, once a device is known.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        // Inflated with no parent, so the root element's layout attributes are not turned into
        // layout params here.
        View view = inflater.inflate(R.layout.fragment_dialogue, null);
        Intrinsics.checkExpressionValueIsNotNull(view, "inflater.inflate(R.layout.fragment_dialogue, null)");
        this.contentView = view;
        // Fetched before any listener is set, since the WebView clients and the retry button read
        // it.
        this.storage = DevicesStorage.Companion.get(this.requireActivity());
        View contentView = this.contentView;
        if (contentView == null) {
            // The Kotlin helper always throws UninitializedPropertyAccessException; the throw null
            // after it is never reached and only ends the branch. The same pattern follows each
            // view lookup below.
            Intrinsics.throwUninitializedPropertyAccessException("contentView");
            throw null;
        }
        View view2 = contentView.findViewById(R.id.web_view);
        Intrinsics.checkExpressionValueIsNotNull(view2, "contentView.findViewById(R.id.web_view)");
        this.webView = (ObservableWebView) view2;
        View contentView2 = this.contentView;
        if (contentView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentView");
            throw null;
        }
        View view3 = contentView2.findViewById(R.id.web_view_background);
        Intrinsics.checkExpressionValueIsNotNull(view3, "contentView.findViewById(R.id.web_view_background)");
        this.webViewBackground = view3;

        View contentView3 = this.contentView;
        if (contentView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentView");
            throw null;
        }
        View view4 = contentView3.findViewById(R.id.selected_toolbar);
        Intrinsics.checkExpressionValueIsNotNull(view4, "contentView.findViewById(R.id.selected_toolbar)");
        this.selectedToolbar = (InsetsToolbar) view4;
        View contentView4 = this.contentView;
        if (contentView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentView");
            throw null;
        }
        View view5 = contentView4.findViewById(R.id.selected_device);
        Intrinsics.checkExpressionValueIsNotNull(view5, "contentView.findViewById(R.id.selected_device)");
        this.selectedDevice = (TextView) view5;
        View contentView5 = this.contentView;
        if (contentView5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentView");
            throw null;
        }
        View view6 = contentView5.findViewById(R.id.iv_playing);
        Intrinsics.checkExpressionValueIsNotNull(view6, "contentView.findViewById(R.id.iv_playing)");
        this.ivPlaying = (LottieAnimationView) view6;
        View contentView6 = this.contentView;
        if (contentView6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentView");
            throw null;
        }
        View view7 = contentView6.findViewById(R.id.iv_status);
        Intrinsics.checkExpressionValueIsNotNull(view7, "contentView.findViewById(R.id.iv_status)");
        this.ivStatus = (ImageView) view7;
        View contentView7 = this.contentView;
        if (contentView7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentView");
            throw null;
        }
        View view8 = contentView7.findViewById(R.id.add_device);
        Intrinsics.checkExpressionValueIsNotNull(view8, "contentView.findViewById(R.id.add_device)");
        this.addDevice = (Button) view8;
        View contentView8 = this.contentView;
        if (contentView8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contentView");
            throw null;
        }
        View view9 = contentView8.findViewById(R.id.device_menu);
        Intrinsics.checkExpressionValueIsNotNull(view9, "contentView.findViewById(R.id.device_menu)");
        this.deviceMenu = (FrameLayout) view9;
        // Both the device menu and the playing animation send clicks to onClick, which picks an
        // action by view id.
        FrameLayout deviceMenu = this.deviceMenu;
        if (deviceMenu == null) {
            Intrinsics.throwUninitializedPropertyAccessException("deviceMenu");
            throw null;
        } else {
            deviceMenu.setOnClickListener(this);
            LottieAnimationView ivPlaying = this.ivPlaying;
            if (ivPlaying == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ivPlaying");
                throw null;
            } else {
                ivPlaying.setOnClickListener(this);
                View contentView9 = this.contentView;
                if (contentView9 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("contentView");
                    throw null;
                } else {
                    View stateViewView = contentView9.findViewById(R.id.state_view);
                    Intrinsics.checkExpressionValueIsNotNull(stateViewView, "contentView.findViewById(R.id.state_view)");
                    this.stateView = (StateView) stateViewView;
                    View contentView10 = this.contentView;
                    if (contentView10 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("contentView");
                        throw null;
                    } else {
                        View progressView = contentView10.findViewById(R.id.number_progress);
                        Intrinsics.checkExpressionValueIsNotNull(progressView, "contentView.findViewById(R.id.number_progress)");
                        this.progressBar = (NumberProgressBar) progressView;
                        ObservableWebView webViewForSettings = this.webView;
                        if (webViewForSettings == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        } else {
                            // Turns on the WebView application cache and points it at a directory
                            // built from the activity's files directory.
                            webViewForSettings.getSettings().setAppCacheEnabled(true);
                            Activity activity = this.requireActivity();
                            Intrinsics.checkExpressionValueIsNotNull(activity, "requireActivity()");
                            File filesDir = activity.getFilesDir();
                            Intrinsics.checkExpressionValueIsNotNull(filesDir, "requireActivity().filesDir");
                            String cachePath = filesDir.getAbsolutePath() + "cache/";
                            ObservableWebView webViewForPath = this.webView;
                            if (webViewForPath == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("webView");
                                throw null;
                            } else {
                                webViewForPath.getSettings().setAppCachePath(cachePath);
                                // register ties the WebView to the SDK and returns the tag later
                                // calls use to address it; the callback gives the SDK hooks for
                                // header color, title, navigation and the web clients.
                                IFlyHome home = IFlyHome.INSTANCE;
                                ObservableWebView webViewToRegister = this.webView;
                                this.webViewTag = home.register(webViewToRegister, (IFlyHomeCallback) (new IFlyHomeCallback() {
                                    @Override
                                    public void updateHeaderColor(String color) {
                                        Intrinsics.checkParameterIsNotNull(color, "color");
                                        // Color.parseColor throws IllegalArgumentException for
                                        // text it cannot parse, so a bad color from the page ends
                                        // this callback with an exception.
                                        int parseColor = Color.parseColor(color);
                                        DialogueFragment.this.webViewBackground.setBackgroundColor(parseColor);
                                    }

                                    // Title and close requests from the page are accepted and
                                    // ignored here.
                                    @Override
                                    public void updateTitle(String title) {
                                        Intrinsics.checkParameterIsNotNull(title, "title");
                                    }

                                    @Override
                                    public void closePage() {
                                    }

                                    // Opens SDK pages in SDKWebViewActivity, passing the page tag
                                    // and the selected device id, which is null when nothing is
                                    // selected; the request code brings control back to
                                    // onActivityResult.
                                    @Override
                                    public void openNewPage(String tag, String target) {
                                        Intrinsics.checkParameterIsNotNull(tag, "tag");
                                        DevicesStorage.Companion companion = DevicesStorage.Companion;
                                        FragmentActivity fragmentActivity = DialogueFragment.this.requireActivity();
                                        Intrinsics.checkExpressionValueIsNotNull(fragmentActivity, "requireActivity()");
                                        // Reads the selection from the store at click time, so it
                                        // reflects choices made in the device list dialog.
                                        UserDeviceV1 currentDevice = companion.get(fragmentActivity).getCurrentSelectedDevice();
                                        Intent intent = new Intent(DialogueFragment.this.requireActivity(), SDKWebViewActivity.class);
                                        intent.putExtra("tag", tag);
                                        String deviceId = currentDevice == null ? null : currentDevice.getDeviceId();
                                        intent.putExtra("deviceId", deviceId);
                                        DialogueFragment.this.startActivityForResult(intent, DialogueFragment.REQUEST_WEB_CODE);
                                    }

                                    // Returns a new client each time the SDK asks; its overrides
                                    // report load errors to handleWebError and settle the page's
                                    // visibility when loading ends.
                                    @Override
                                    public WebViewClient getWebViewClient() {
                                        return new WebViewClient() {
                                            // This older overload reports main-frame failures. A
                                            // description containing the name-not-resolved text or
                                            // equal to the generic failure text is logged and
                                            // ignored; any other code goes to handleWebError,
                                            // which still acts only on listed codes.
                                            @Override
                                            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                                super.onReceivedError(view, errorCode, description, failingUrl);
                                                Log.d("SDKWebView", "error: " + description + "  error code: " + errorCode + "  webView visible: " + (DialogueFragment.this.webView.getVisibility() == View.VISIBLE));
                                                if (!kotlin.text.StringsKt.contains(description, "net::ERR_NAME_NOT_RESOLVED", false)
                                                        && !Intrinsics.areEqual(description, "net::ERR_FAILED")) {
                                                    DialogueFragment.this.handleWebError(errorCode);
                                                }

                                            }

                                            @Override
                                            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                                // On API 23 and above the base class forwards
                                                // main-frame errors to the four-argument overload,
                                                // so those can reach handleWebError twice. It only
                                                // hides the page and sets flags, so the repeat
                                                // changes nothing. This overload also receives
                                                // errors of sub-resources, which are ignored.
                                                super.onReceivedError(view, request, error);
                                                if (Build.VERSION.SDK_INT < 23) {
                                                } else {
                                                    // Logs the description and code for every resource
                                                    // error, before any filtering.
                                                    Log.d("SDKWebView", "error: " + (error != null ? error.getDescription() : null)+ "  error code: " + (error != null ? error.getErrorCode() : null) + "  webView visible: " + (DialogueFragment.this.webView.getVisibility() == View.VISIBLE));
                                                    // Here the name-not-resolved text must match
                                                    // exactly, unlike the contains test in the older
                                                    // overload; both texts are skipped before the
                                                    // main-frame check.
                                                    if(!Intrinsics.areEqual(error != null ? error.getDescription() : null, "net::ERR_NAME_NOT_RESOLVED") && !Intrinsics.areEqual(error != null ? error.getDescription() : null, "net::ERR_FAILED")) {
                                                        // Only a failure of the top-level document reaches
                                                        // handleWebError; failing images or scripts leave
                                                        // the page visible.
                                                        if(error != null && request != null && request.isForMainFrame()) {
                                                            DialogueFragment.this.handleWebError(error.getErrorCode());
                                                        }
                                                    }

                                                }
                                            }

                                            // Also runs after failed loads, so receivedError
                                            // decides the outcome: a failed load keeps the page
                                            // hidden, and a successful one swaps the StateView to
                                            // content only when the store holds at least one
                                            // device. With an empty or missing list the current
                                            // empty or retry screen stays.
                                            @Override
                                            public void onPageFinished(WebView view, String url) {
                                                super.onPageFinished(view, url);

                                                if (DialogueFragment.this.receivedError){
                                                    DialogueFragment.this.webView.setVisibility(View.GONE);
                                                } else {
                                                    // A missing store counts as an empty list.
                                                    boolean isEmpty = true;
                                                    DevicesStorage devicesStorage = storage;
                                                    Collection deviceList;
                                                    if (devicesStorage != null) {
                                                        deviceList = devicesStorage.getDeviceList();
                                                    }else {
                                                        deviceList = (Collection) null;
                                                    }
                                                    if (deviceList != null && !deviceList.isEmpty()) {
                                                        isEmpty = false;
                                                    }
                                                    if(isEmpty == false){
                                                        DialogueFragment.this.stateView.showContent();
                                                    }
                                                }
                                            }
                                        };
                                    }

                                    // Drives the number progress bar during the first load,
                                    // keeping the page hidden until progress reaches 100.
                                    @Override
                                    public WebChromeClient getWebChromeClient() {
                                        return new WebChromeClient() {
                                            @Override
                                            public void onProgressChanged(WebView view, int newProgress) {
                                                super.onProgressChanged(view, newProgress);
                                                // Once isFirstIn is cleared, progress from later
                                                // navigations changes nothing here; the network
                                                // callback and the retry button set it again before
                                                // a reload.
                                                if (isFirstIn) {
                                                    progressBar.setProgress(newProgress);
                                                    // Example: progress 40 keeps the page hidden and the
                                                    // bar at 40; progress 100 shows the page, hides the
                                                    // bar and ends first-load mode.
                                                    if (newProgress != 100) {
                                                        DialogueFragment.this.webView.setVisibility(View.GONE);
                                                        progressBar.setVisibility(View.VISIBLE);
                                                    } else {
                                                        if (isFirstIn) {
                                                            isFirstIn = false;
                                                        }
                                                        DialogueFragment.this.webView.setVisibility(View.VISIBLE);
                                                        progressBar.setVisibility(View.GONE);
                                                    }
                                                }
                                            }
                                        };
                                    }
                                }));
                                // StateView inflates its empty and retry layouts on first use, so
                                // their button listeners are attached here as each layout appears.
                                stateView.setOnInflateListener((StateView.OnInflateListener) (new StateView.OnInflateListener() {
                                    @Override
                                    public final void onInflate(int viewStatus, View view) {
                                        // Status 1 is the layout holding btn_retry and status 0
                                        // the one holding btn_add; other statuses get no listener.
                                        if(viewStatus == 1) {
                                            view.findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public final void onClick(View it) {
                                                    // While NetworkUtils reports no network the button
                                                    // does nothing and the retry screen stays up.
                                                    NetworkUtils.Companion networkUtils = NetworkUtils.Companion;
                                                    FragmentActivity fragmentActivity = DialogueFragment.this.requireActivity();
                                                    Intrinsics.checkExpressionValueIsNotNull(fragmentActivity, "requireActivity()");
                                                    if(networkUtils.isAvailable(fragmentActivity)) {
                                                        // Same reset as the network callback: first-load
                                                        // mode returns so the progress bar shows again, and
                                                        // the error flag is cleared so onPageFinished can
                                                        // show content.
                                                        DialogueFragment.this.isFirstIn = true;
                                                        DialogueFragment.this.receivedError = false;
                                                        DialogueFragment.this.webView.reload();
                                                        boolean isEmpty = true;
                                                        DevicesStorage devicesStorage = DialogueFragment.this.storage;
                                                        Collection deviceList;
                                                        if (devicesStorage != null) {
                                                            deviceList = devicesStorage.getDeviceList();
                                                        } else {
                                                            deviceList = (Collection) null;
                                                        }

                                                        if (deviceList != null && !deviceList.isEmpty()) {
                                                            isEmpty = false;
                                                        }

                                                        // Devices are fetched again only when none are
                                                        // cached, since a cached list already lets
                                                        // onPageFinished show content after the reload. This
                                                        // path does not raise loadingCount.
                                                        if (isEmpty) {
                                                            DevicesStorage storageToUpdate = DialogueFragment.this.storage;
                                                            if (storageToUpdate != null) {
                                                                storageToUpdate.updateDevices();
                                                            }
                                                        }
                                                    }

                                                }
                                            });
                                        }else {
                                            if(viewStatus == 0) {
                                                // Reuses the fragment's onClick, whose btn_add case
                                                // opens AddDeviceActivity.
                                                view.findViewById(R.id.btn_add).setOnClickListener(DialogueFragment.this);
                                            }

                                        }
                                    }
                                }));
                                Button addDevice = this.addDevice;
                                if (addDevice == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("addDevice");
                                    throw null;
                                } else {
                                    // The toolbar's add button opens the add-device flow directly
                                    // rather than through onClick.
                                    addDevice.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public final void onClick(View it) {
                                            DialogueFragment.this.startAddDeviceActivity();
                                        }
                                    });
                                    NetworkUtils.Companion networkUtils = NetworkUtils.Companion;
                                    FragmentActivity fragmentActivity = this.requireActivity();
                                    Intrinsics.checkExpressionValueIsNotNull(fragmentActivity, "requireActivity()");
                                    // Without a network at creation the error flag is set before
                                    // any load, so setupDeviceMenu and onPageFinished keep showing
                                    // retry until a reload clears it.
                                    if (!networkUtils.isAvailable(fragmentActivity)) {
                                        this.receivedError = true;
                                        progressBar.setVisibility(View.GONE);
                                        stateView.showRetry();
                                    }

                                    View rootView = this.contentView;
                                    if (rootView == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("contentView");
                                        throw null;
                                    } else {
                                        return rootView;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }



    /**
     * Hides the page and shows retry when errorCode appears in errorCodes, stopping at the first
     * match. A code that is not listed leaves the page, the StateView and receivedError unchanged.
     * Package-visible so the web client can call it.
     */
    final void handleWebError(final int errorCode) {
        int[] errorCodes = this.errorCodes;
        int length = errorCodes.length;

        for (int index = 0; index < length; ++index) {
            if (errorCode == errorCodes[index]) {
                View webView = this.webView;
                if (webView != null) {
                    webView.setVisibility(View.GONE);
                    StateView stateView = this.stateView;
                    if (stateView != null) {
                        stateView.showRetry();
                        // Recording the error lets onPageFinished, which follows the failed load,
                        // keep the page hidden.
                        this.receivedError = true;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("stateView");
                        throw null;
                    }
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
            }
        }
    }

    /**
     * Sets the toolbar, StateView and page for a device list; a null list counts as empty. With no
     * devices or a recorded error it shows the add button and the empty or retry screen; otherwise
     * it shows the selected device's name and online state, opens or switches the web page, and
     * stores the selection.
     */
    private final void setupDeviceMenu(ArrayList<UserDeviceV1> list) {
        boolean isEmpty = true;
        Collection deviceCollection = (Collection) list;
        if (deviceCollection != null && !deviceCollection.isEmpty()) {
            isEmpty = false;
        }
        // receivedError outranks a non-empty list, so content is not shown here after a failure.
        if (isEmpty || receivedError) {
            View view = addDevice;
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                view = deviceMenu;
                if (view != null) {
                    view.setVisibility(View.GONE);
                    view = progressBar;
                    if (view != null) {
                        view.setVisibility(View.GONE);

                        // The empty screen appears only without an error; with an error retry is
                        // shown.
                        if (!receivedError) {
                            StateView emptyStateView = stateView;
                            if (emptyStateView != null) {
                                emptyStateView.showEmpty();
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("stateView");
                                throw null;
                            }
                        } else if (receivedError) {
                            StateView errorStateView = stateView;
                            if (errorStateView != null) {
                                errorStateView.showRetry();
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("stateView");
                                throw null;
                            }
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("progressBar");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("deviceMenu");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("addDevice");
                throw null;
            }
        }else {
            // Non-empty list and no error: the device menu replaces the add button and the
            // StateView shows content.
            View view = addDevice;
            if (view !=null) {
                view.setVisibility(View.GONE);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("addDevice");
                throw null;
            }
            view = deviceMenu;
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                StateView stateView = this.stateView;
                if (stateView != null){
                    stateView.showContent();
                }else {
                    Intrinsics.throwUninitializedPropertyAccessException("stateView");
                    throw null;
                }

                DevicesStorage devicesStorage = this.storage;
                // The selection can be null even with devices listed; then the label is null, the
                // status icon is off, the web page is left alone and the store's selection is set
                // to null.
                UserDeviceV1 currentDevice = devicesStorage != null ? devicesStorage.getCurrentSelectedDevice() : null;
                TextView selectedDevice = this.selectedDevice;
                if (selectedDevice != null) {
                    String alias;
                    // The alias is shown when set; otherwise the device name.
                    if (currentDevice != null && (alias = currentDevice.getAlias()) != null) {
                        // Do nothing
                    } else {
                        alias = currentDevice != null ? currentDevice.getName() : null;
                    }
                    selectedDevice.setText(alias);

                    ImageView ivStatus = this.ivStatus;
                    if (ivStatus!=null) {
                        // The icon is selected only for a status exactly equal to "online"; any
                        // other or missing status clears it.
                        boolean online = TextUtils.equals("online", currentDevice != null ? currentDevice.getStatus() : null);
                        ivStatus.setSelected(online);
                        CharSequence currentDeviceId;
                        if (currentDevice == null) {
                            currentDeviceId = (CharSequence)null;
                        }else {
                            currentDeviceId = currentDevice.getDeviceId();
                        }

                        // A null or empty device id skips opening or switching the web page.
                        if(currentDeviceId != null && currentDeviceId.length() != 0){
                            // Trace: result starts at -100, so the first call opens the "dialogue"
                            // page with a deviceId parameter and keeps what openWebPage returns.
                            // If that is 1, later calls take the switch branch; otherwise the next
                            // call tries to open the page again.
                            if (result !=1) {
                                Map<String, String> params = new HashMap<>();
                                IFlyHome home = IFlyHome.INSTANCE;
                                String deviceId;
                                if (currentDevice != null) {
                                    deviceId = currentDevice.getDeviceId();
                                }else {
                                    deviceId = (String)null;
                                }

                                if(deviceId == null) {
                                    throw null;
                                }

                                params.put("deviceId", deviceId);
                                // webViewTag must already hold the handle from register in
                                // onCreateView for the SDK to reach this WebView.
                                result = home.openWebPage(this.webViewTag, "dialogue", params);
                            } else {
                                String deviceId;
                                if (currentDevice != null) {
                                    deviceId = currentDevice.getDeviceId();
                                } else {
                                    deviceId = (String)null;
                                }
                                // Example after opening with device A: lastDeviceId is still
                                // empty, so the next call switches to A and stores it; a later
                                // call with A does nothing, and one with B switches to B.
                                if (!TextUtils.equals(lastDeviceId, deviceId)) {
                                    IFlyHome home = IFlyHome.INSTANCE;
                                    ObservableWebView webView = this.webView;
                                    String switchDeviceId;
                                    if (currentDevice != null) {
                                        switchDeviceId = currentDevice.getDeviceId();
                                    } else {
                                        switchDeviceId = (String)null;
                                    }
                                    if (switchDeviceId == null) {
                                        throw null;
                                    } else {
                                        home.switchDevice(webView, switchDeviceId);
                                        switchDeviceId = currentDevice.getDeviceId();
                                        if (switchDeviceId == null) {
                                            throw null;
                                        }
                                        // Storing the id means a repeat call with the same device
                                        // leaves the page alone.
                                        lastDeviceId = switchDeviceId;
                                    }
                                }
                            }

                            // Logs the last openWebPage return value on each pass that has a
                            // device id.
                            Log.d("WebViewFragment", String.valueOf(result));
                        }

                        DevicesStorage selectedStorage = this.storage;
                        if (selectedStorage != null) {
                            String deviceId;
                            if(currentDevice != null) {
                                deviceId = currentDevice.getDeviceId();
                            } else{
                                deviceId = (String) null;
                            }

                            // Writes the shown device back as the store's selection, keeping store
                            // and toolbar in step.
                            selectedStorage.setSelectedItemId( deviceId);
                        }
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("ivStatus");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("selectedDevice");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("deviceMenu");
                throw null;
            }
        }
    }

    /**
     * Any return from the SDK page, whatever its result code or data, triggers a device refresh;
     * the update then reaches onDevicesUpdate and redraws the toolbar.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10323) {
            DevicesStorage storage = this.storage;
            if (storage != null) {
                storage.updateDevices();
            }
        }

    }

    /**
     * Counts the request before asking the store, so the network callback skips its own refresh
     * while this one is pending.
     */
    public final void loadDevices() {
        this.loadingCount.getAndIncrement();
        DevicesStorage storage = this.storage;
        if (storage != null) {
            storage.updateDevices();
        }

    }

    /**
     * Receives String events only while registered, between onSupportVisible and
     * onSupportInvisible; the "UPDATE_LIST" text posted by onDeviceSelected also arrives here and
     * is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onActionUpdated( String action) {
        Intrinsics.checkParameterIsNotNull(action, "action");
        boolean loadFailed = TextUtils.equals(action, "load_device_failed");
        if (loadFailed){
            // The bar is set to 100 but not hidden; showError then records the error and shows
            // retry on the StateView's queue.
            this.progressBar.setProgress(100);
            this.showError();
        }
    }

    /**
     * Called by DeviceListDialog when a device is picked; a null device is ignored. It stores the
     * choice, updates icon and label, switches the page, posts "UPDATE_LIST" on EventBus, records
     * lastDeviceId and fetches music for the device.
     */
    @Override
    public void onDeviceSelected( UserDeviceV1 device) {
        if (device != null) {
            DevicesStorage storage = this.storage;
            if (storage != null) {
                storage.setSelectedItemId(device.getDeviceId());
            }

            // The status icon follows the picked device at once, before the store's next update.
            this.ivStatus.setSelected(TextUtils.equals("online", device.getStatus()));
            TextView selectedDevice = this.selectedDevice;
            if (selectedDevice == null) {
                Intrinsics.throwUninitializedPropertyAccessException("selectedDevice");
                throw null;
            }
            String alias;
            if ((alias = device.getAlias()) != null) {
                // Do nothing
            } else {
                alias = device.getName();
            }
            selectedDevice.setText(alias);
            IFlyHome home = IFlyHome.INSTANCE;
            ObservableWebView webView = this.webView;
            String deviceId = device.getDeviceId();
            // A null id throws NullPointerException after the store, icon and label have already
            // changed and before the page switch.
            if (deviceId == null) {
                throw null;
            } else {
                home.switchDevice(webView, deviceId);
                EventBus.getDefault().post("UPDATE_LIST");
                String lastId = device.getDeviceId();
                if (lastId == null) {
                    throw null;
                } else {
                    // With lastDeviceId matching, the setupDeviceMenu pass after the next list
                    // update does not switch the page to this device again.
                    this.lastDeviceId = lastId;
                    MusicFetcher.Companion musicFetcher = MusicFetcher.Companion;
                    String musicDeviceId = device.getDeviceId();
                    if (musicDeviceId == null) {
                        throw null;
                    } else {
                        musicFetcher.fetchMusic(musicDeviceId);
                    }
                }
            }
        }
    }

    /**
     * The dialog's add entry leads to the same add-device flow as the toolbar button.
     */
    @Override
    public void onAddNewDevice() {
        this.startAddDeviceActivity();
    }

    /**
     * Can run both as a DevicesUpdateListener callback and as an EventBus subscriber on the main
     * thread; each call lowers loadingCount by one.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDevicesUpdate( ArrayList<UserDeviceV1> devices) {
        this.loadingCount.decrementAndGet();

        // A non-null empty list only shows the empty screen and leaves toolbar and dialog as they
        // were; a null list goes to setupDeviceMenu, which treats it as empty but also swaps the
        // toolbar and can show retry.
        if (devices != null && devices.isEmpty()) {
            StateView stateView = this.stateView;
            if (stateView != null) {
                stateView.showEmpty();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("stateView");
                throw null;
            }
        } else {
            // The dialog, once built, is told its data changed before the toolbar is redrawn.
            DeviceListDialog deviceListDialog = this.deviceListDialog;
            if (deviceListDialog != null) {
                deviceListDialog.notifyDataSetChanged();
            }

            this.setupDeviceMenu(devices);
        }

        // While the first load is still running, music state is fetched for the selected device;
        // apart from this, onDeviceSelected is the only place in this class that fetches it.
        if (isFirstIn) {
            DevicesStorage storage = this.storage;
            if (storage != null) {
                UserDeviceV1 currentDevice = storage.getCurrentSelectedDevice();
                if (currentDevice != null) {
                    String deviceId = currentDevice.getDeviceId();
                    if (deviceId != null) {
                        MusicFetcher.Companion.fetchMusic(deviceId);
                    }
                }
            }
        }
    }

    /**
     * Releases what the fragment registered: the SDK's hold on the WebView, the store listener and
     * the network callback; isFirstLoading is set back to true.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.isFirstLoading = true;
        IFlyHome home = IFlyHome.INSTANCE;
        ObservableWebView webView = this.webView;
        home.unregister(webView);
        DevicesStorage storage = this.storage;
        if (storage != null) {
            storage.removeListener((DevicesStorage.DevicesUpdateListener) this);
        }

        ConnectivityManager connectivityManager = this.connectivityManager;
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(this.networkCallback);
        }

    }

    /**
     * Handles the playing animation, the device menu and the empty screen's add button by view id;
     * other ids are ignored.
     */
    @Override
    public void onClick(View v) {
        Intrinsics.checkParameterIsNotNull(v,"v");
        switch (v.getId()) {
            case R.id.iv_playing:
                this.startMusicDetailActivity();
                return;
            case R.id.device_menu:
                DeviceListDialog deviceListDialog = this.deviceListDialog;
                // The dialog is built once with the list of that moment and reused; each show
                // passes the current list again, so later changes still appear.
                if (deviceListDialog == null) {
                    FragmentActivity activity = this.requireActivity();
                    Intrinsics.checkExpressionValueIsNotNull(activity, "requireActivity()");
                    DevicesStorage storage = this.storage;
                    ArrayList devices;
                    if (storage != null) {
                        devices = storage.getDeviceList();
                    }else{
                        devices = (ArrayList) null;
                    }
                    this.deviceListDialog = new DeviceListDialog(activity, devices);
                    deviceListDialog = this.deviceListDialog;
                    if (deviceListDialog != null) {
                        deviceListDialog.setonDeviceSelectedListener(this);
                    }
                }
                deviceListDialog = this.deviceListDialog;
                if (deviceListDialog != null) {
                    DevicesStorage storage = this.storage;
                    ArrayList devices1;
                    if(storage != null) {
                        devices1 = storage.getDeviceList();
                    }else {
                        devices1 = (ArrayList) null;
                    }
                    deviceListDialog.show(devices1);
                }
                break;
            // Opens the add-device flow for the empty screen's button, wired in the StateView
            // inflate listener.
            case R.id.btn_add:
                AddDeviceActivity.Companion.start(this.getContext());
                break;
            default:
        }
    }

    /**
     * Plays the animation only when the state reports playing as exactly TRUE; a null state, null
     * play state or null flag counts as stopped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onMusicStateUpdated( MusicState state) {
        boolean playing = false;

        if (state != null) {
            PlayState playState = state.getPlayState();
            if (playState != null) {
                Boolean isPlaying = playState.getPlaying();
                if (Intrinsics.areEqual(isPlaying, Boolean.valueOf(true))) {
                    playing = true;
                }
            }
        }

        LottieAnimationView ivPlaying;
        if (playing) {
            ivPlaying = this.ivPlaying;
            if (ivPlaying != null) {
                ivPlaying.playAnimation();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("ivPlaying");
                throw null;
            }
        } else {
            // Rewinding to progress 0 before pausing leaves the icon on its first frame when music
            // stops.
            this.ivPlaying.setProgress(0.0F);
            ivPlaying = this.ivPlaying;
            if (ivPlaying != null) {
                ivPlaying.pauseAnimation();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("ivPlaying");
                throw null;
            }
        }
    }

    /**
     * Hiding or showing a fragment does not call onPause or onResume, so they are called here by
     * hand, moving the storage listener and the web view pause with visibility.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            this.onPause();
        } else {
            this.onResume();
        }
    }

    /**
     * Stops the animation, detaches the storage listener and pauses the SDK web view once it is
     * registered; onResume undoes each of these.
     */
    @Override
    public void onPause() {
        super.onPause();
        LottieAnimationView ivPlaying = this.ivPlaying;
        if (ivPlaying != null) {
            ivPlaying.pauseAnimation();
            DevicesStorage storage = this.storage;
            if (storage != null) {
                storage.removeListener((DevicesStorage.DevicesUpdateListener)this);
            }

            if (this.webViewTag != null){
                IFlyHome.INSTANCE.pauseWebView(this.webViewTag);
                return ;
            }
            else{
                return ;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("ivPlaying");
            throw null;
        }
    }

    /**
     * Restores the animation from the last stored music state, reattaches the listener, resumes
     * the web view, then decides from the cached list and the flags what toolbar and StateView
     * show.
     */
    @Override
    public void onResume() {
        PlayState playState;
        super.onResume();

        LottieAnimationView ivPlaying = this.ivPlaying;
        if (ivPlaying != null) {
            MusicState musicState = MusicStateStore.INSTANCE.getMusicState();
            if (musicState != null) {
                playState = musicState.getPlayState();
            } else {
                playState = (PlayState) null;
            }
            // The last stored play state, which may be null, is applied to the animation view.
            this.updatePlayState(ivPlaying, playState);
            DevicesStorage storage = this.storage;
            if (storage != null) {
                // Paired with removal in onPause, so list updates through the listener arrive only
                // while resumed.
                storage.addListener((DevicesStorage.DevicesUpdateListener )this);
            }

            View contentView = this.contentView;
            if (contentView != null) {
                // Asks the view tree to dispatch window insets again.
                contentView.requestApplyInsets();

                if(this.webViewTag != null){
                    IFlyHome.INSTANCE.resumeWebView(webViewTag);
                }

                // Without a loaded page the device list decides whether the menu can be set up
                boolean canSetupMenu = true;
                if (result != 1) {
                    DevicesStorage resultStorage = this.storage;
                    Collection deviceList;
                    if(resultStorage != null) {
                        deviceList = resultStorage.getDeviceList();
                    }else{
                        deviceList = (Collection)null;
                    }
                    // Example: result -100 with an empty list makes canSetupMenu false; result 1
                    // keeps it true even with no devices.
                    if (deviceList == null || deviceList.isEmpty()) {
                        canSetupMenu = false;
                    }
                }

                // Example: on the first resume with two cached devices, canSetupMenu is true but
                // isFirstLoading is too, so the menu is left for onDevicesUpdate; the next resume
                // sets it up from the cache and returns early.
                if (canSetupMenu && !this.isFirstLoading) {
                    DevicesStorage menuStorage = this.storage;
                    this.setupDeviceMenu(menuStorage != null ? menuStorage.getDeviceList() : null);
                    this.isFirstLoading = false;
                    return ;
                }

                boolean isEmpty = true;
                DevicesStorage emptyStorage = this.storage;
                Collection devices;
                if (emptyStorage != null) {
                    devices = emptyStorage.getDeviceList();
                }else{
                    devices = (Collection)null;
                }
                if (devices != null && !devices.isEmpty()) {
                    isEmpty = false;
                }

                // With no cached devices the add button replaces the menu. Retry shows when an
                // error is recorded; without one the empty screen shows only once isFirstIn is
                // false.
                if (isEmpty) {
                    this.addDevice.setVisibility(View.VISIBLE);
                    this.deviceMenu.setVisibility(View.GONE);
                    this.progressBar.setVisibility(View.GONE);
                    if (!this.receivedError) {
                        if (!this.isFirstIn) {
                            this.stateView.showEmpty();
                        }
                    } else {
                        this.stateView.showRetry();
                    }
                }

                // Reached on each path that did not return above, so later resumes can take the
                // early setupDeviceMenu path.
                this.isFirstLoading = false ;

            } else {
                Intrinsics.throwUninitializedPropertyAccessException("contentView");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("ivPlaying");
            throw null;
        }
    }

    /**
     * EventBus delivery of String, device list and music events stops while the fragment is not
     * visible.
     */
    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // Must stay paired with the unregister in onSupportInvisible; EventBus throws when a
        // subscriber that is already registered registers again.
        EventBus.getDefault().register(this);
        Activity activity = this.getActivity();
        Window w = null;
        if (activity != null) {
            w = activity.getWindow();
        }
        if (w != null) {
            // The status bar turns white whenever this fragment becomes visible and is not
            // restored here.
            w.setStatusBarColor(Color.WHITE);
        }
        return ;
    }

    /**
     * Can be called off the main thread, as the network callback does: the flag change and the
     * retry screen both run on the StateView's message queue.
     */
    public final void showError() {
        StateView stateView = this.stateView;
        if (stateView != null) {
            stateView.post(new Runnable() {
                @Override
                public final void run() {
                    DialogueFragment.this.receivedError = true;
                    DialogueFragment.this.stateView.showRetry();
                }
            });
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("stateView");
            throw null;
        }
    }

    /**
     * Shows the empty screen 150 ms later on the StateView's queue; unlike showError it leaves
     * receivedError unchanged.
     */
    public final void onDeviceEmpty() {
        StateView stateView = this.stateView;
        if (stateView != null) {
            stateView.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    DialogueFragment.this.stateView.showEmpty();
                }
            }, 150L);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("stateView");
            throw null;
        }
    }

    /**
     * Empty holder with a private constructor; its one instance is the static Companion field.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
