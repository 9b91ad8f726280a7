package app;

/**
 * What a {@link app.component.ServiceComponent} is handed in init: the bridge of the page that
 * calls it ({@link app.webview.ComponentCallback} is the one there is).
 */
public interface ComponentCallback {
}
