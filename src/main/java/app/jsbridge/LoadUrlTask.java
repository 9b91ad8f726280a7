/*
 * Runnable that loads one javascript: URL into the notifier's WebView; JsNotifier.callJs posts it
 * to the main thread.
 */
package app.jsbridge;

class LoadUrlTask implements Runnable {

    final JsNotifier notifier;

    final String script;

    LoadUrlTask(JsNotifier notifier, String script) {
        this.notifier = notifier;
        this.script = script;
    }

    @Override
    public void run() {
        notifier.webView.loadUrl(script);
    }
}
