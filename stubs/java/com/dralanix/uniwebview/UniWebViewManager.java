// Stand-in for the UniWebView plug-in's manager, which keeps its dialogs by name.
package com.dralanix.uniwebview;

import java.util.HashMap;
import java.util.Map;

public class UniWebViewManager {
    private static final UniWebViewManager instance = new UniWebViewManager();
    private final Map<String, UniWebViewDialog> dialogs = new HashMap<String, UniWebViewDialog>();

    public static UniWebViewManager getInstance() {
        return instance;
    }

    public UniWebViewDialog getUniWebViewDialog(String name) {
        return dialogs.get(name);
    }

    public void setUniWebViewDialog(String name, UniWebViewDialog dialog) {
        dialogs.put(name, dialog);
    }
}
