// Stand-in for the UniWebView plug-in's web view.
package com.dralanix.uniwebview;

import android.content.Context;
import android.webkit.WebView;

public class UniWebView extends WebView {
    public UniWebView(Context context) {
        super(context);
    }

    public void setClient(UniWebViewClient client) {
        setWebViewClient(client);
    }
}
