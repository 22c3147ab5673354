/*
 * A fixed WebResourceRequest that the tests pass to the client's shouldInterceptRequest, as the
 * web view would. Only the method and the URL vary. It never reports a main frame, a redirect or a
 * gesture, and it has no headers, so the cache decisions rest only on method and URL.
 */
package com.dralanix.uniwebview;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/** A request for a URL, as the web view hands it to its client. */
public class WebViewRequest implements WebResourceRequest {
    private final String method;
    private final Uri url;

    public WebViewRequest(String method, String url) {
        this.method = method;
        // The URL is parsed once, so getUrl gives the client a Uri with its query, for example
        // v=1, already split out.
        this.url = Uri.parse(url);
    }

    public Uri getUrl() { return url; }
    public boolean isForMainFrame() { return false; }
    public boolean isRedirect() { return false; }
    public boolean hasGesture() { return false; }
    public String getMethod() { return method; }
    public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
}
