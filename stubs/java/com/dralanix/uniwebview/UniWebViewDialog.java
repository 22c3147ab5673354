// Stand-in for the UniWebView plug-in's dialog, which holds one web view.
package com.dralanix.uniwebview;

import android.app.Activity;

public class UniWebViewDialog {
    private final UniWebView webView;

    public UniWebViewDialog(Activity activity) {
        webView = new UniWebView(activity);
    }

    public UniWebView getWebView() {
        return webView;
    }
}
