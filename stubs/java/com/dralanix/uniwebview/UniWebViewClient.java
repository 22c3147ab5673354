// Stand-in for the UniWebView plug-in's web view client, made with the dialog it serves.
package com.dralanix.uniwebview;

import android.webkit.WebViewClient;

public class UniWebViewClient extends WebViewClient {
    public UniWebViewClient(UniWebViewDialog dialog) {
    }
}
