package app.webview;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.component.ComponentsManager;
import app.component.ExecResult;
import app.component.ServiceComponent;

/**
 * The component bridge of a page: the page calls {@code ComponentCallback.exec(service, action,
 * args)} and gets the component's result as JSON. Only the services registered here answer;
 * others get an error rather than being looked up as class names.
 */
@SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
public class ComponentCallback implements app.ComponentCallback {
    public static final String NAME = "ComponentCallback";

    private final WebView webView;
    private final ComponentsManager manager;
    private final Set<String> services = new CopyOnWriteArraySet<>();

    public ComponentCallback(WebView webView) {
        this.webView = webView;
        manager = new ComponentsManager(webView.getContext(), this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, NAME);
    }

    public WebView getWebView() {
        return webView;
    }

    public void register(String name, ServiceComponent component) {
        component.init(webView.getContext(), this);
        manager.register(name, component);
        services.add(name);
    }

    @JavascriptInterface
    public String exec(String service, String action, String args) {
        if (service == null || !services.contains(service)) {
            return new ExecResult("Error", "no such service").toJson();
        }
        return manager.exec(service, action, args);
    }
}
