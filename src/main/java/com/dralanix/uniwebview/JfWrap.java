/*
 * Static entry points called from Unity that set up an on-disk cache for a single UniWebView view.
 * A view first claims the one cache slot with LockCache. EnableCache then, only for that same
 * name, attaches a JinWebClient to the view's web view on the UI thread, built from the parameters
 * last set by SetCacheParams. Log forwards messages to a Unity game object once SetLogMethod has
 * named a receiving method. ClearCache deletes a cache directory tree by type.
 */
package com.dralanix.uniwebview;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class JfWrap {
    private static String _uniGoName = "TestWebView";
    private static String _uniLogMethod;
    static String _viewName;

    /**
     * Subdirectory under JinCache. Null or empty means the JinCache root itself.
     */
    static String _cacheType;
    static String _cacheInfoName = "info.txt";
    /**
     * Handed to JinWebClient as the entry count at which pruning starts.
     */
    static int _cacheFileNum = 10000;
    /**
     * Semicolon-separated extensions whose URLs are cached even with a query string, which then
     * serves as the file version.
     */
    static String _careExtFormat = "png;mp3;";

    JfWrap() {}

    public static void Log(String msg) {
        // Messages are dropped until SetLogMethod supplies a method name.
        if (_uniLogMethod != null){
            UnityPlayer.UnitySendMessage(_uniGoName, _uniLogMethod, msg);
        }
    }

    public static void SetLogMethod(String goName, String method) {
        JfWrap._uniGoName = goName;
        JfWrap._uniLogMethod =  method;
        Log("JfWrap make by lumen 2023.5.19.v1");
    }
    
    public static String LockCache(String viewName) {
        // Only one view holds the lock. Any other name gets "fail" until the holder calls
        // UnlockCache with the same name.
        if(_viewName == null){
            _viewName = viewName;
            Log("锁定:" + viewName);
            return "ok";
        }
        else{
            return "fail";
        }
    }

    public static void UnlockCache(String viewName) {
        // The name must match the locked one exactly. Null or a different name leaves the lock in
        // place.
        if(_viewName != null && viewName != null && _viewName.compareTo(viewName) == 0){
            _viewName = null;
            Log("解锁:" + viewName);
        }
    }


    public static void EnableCache(String viewName) {
        if(_viewName != null && viewName != null && _viewName.compareTo(viewName) == 0){
            Activity mainActivity = UnityPlayer.currentActivity;
            _viewName = viewName;
            // The dialog lookup and client creation run later on the UI thread and read the cache
            // fields at that time, so SetCacheParams should come first. If no dialog is registered
            // under the name, nothing is attached.
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {

                    UniWebViewDialog webViewDialog = UniWebViewManager.getInstance().getUniWebViewDialog(_viewName);
                    if (webViewDialog != null) {
                        String cacheDir = GetCacheDir(_cacheType);
                        JinWebClient client = new JinWebClient(webViewDialog, cacheDir, _cacheInfoName, _cacheFileNum,_careExtFormat);
                        webViewDialog.getWebView().setClient(client);
                    }
                }
            });
        }
        else{
            Log(String.format("非锁定%s, 已锁定%s，如有多缓存需求，请升级。lumen 20230520", viewName ,_viewName));
        }
    }



    /**
     * Keys absent from the JSON keep their previous values. On a bad value, the fields assigned
     * before it stay changed and the error is logged; for example, {"type":"a","fileNum":"x"} sets
     * type and then fails on fileNum.
     */
    public static void SetCacheParams(String val) {
        if (val == null){
            return;
        }

        try{
            JSONObject jb = new JSONObject(val);

            if (jb.has("type")) {
                _cacheType = jb.getString("type");
            }
            if (jb.has("infoName")) {
                _cacheInfoName = jb.getString("infoName");
            }
            if (jb.has("fileNum")) {
                _cacheFileNum = jb.getInt("fileNum");
            }
            if (jb.has("careExtFormat")) {
                _careExtFormat = jb.getString("careExtFormat");
            }
            Log(String.format("SetCacheParams:%s %s %s %s",_cacheType, _cacheInfoName,_cacheFileNum,_careExtFormat));
        }catch (Exception e) {
            e.printStackTrace();
            Log(String.format("SetCacheParams Err:%s",e.toString()));
        }
    }

    /**
     * Example: type "img" gives <activity cache dir>/JinCache/img, while null or "" gives
     * <activity cache dir>/JinCache.
     */
    private static String GetCacheDir(String type) {
        String dir = UnityPlayer.currentActivity.getCacheDir() + "/JinCache";
        if ( type != null && type.compareTo("") != 0){
            dir += "/" + type;
        }
        return dir;
    }

    public static void ClearCache(String type) {
        Log("-------ClearCache begin:" + type);
        String dir = GetCacheDir(type);
        MyFile.DelDir(dir);
        Log("-------ClearCache end:" + type);
    }


    public void Test(){
        Log("getFilesDir:" + UnityPlayer.currentActivity.getFilesDir());
        Log("getCacheDir:" + UnityPlayer.currentActivity.getCacheDir());
        Log("getExternalCacheDir:" + UnityPlayer.currentActivity.getExternalCacheDir());

    }

}
