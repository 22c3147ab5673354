/*
 * Intercepts web view requests and serves selected GET resources from a file cache, downloading
 * and storing them on a miss. URLs with no query, and URLs whose path ends in a configured
 * extension, are cached under a flattened file name. For the latter the query string acts as a
 * version, so a new query forces a refetch. An info file keeps one line per cached file (name,
 * mime type, encoding, version); it is loaded into infoLst and indexed by path2Info, and the two
 * must stay in step. Reaching the entry limit deletes the oldest entries and rebuilds the index.
 */
package com.dralanix.uniwebview;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 继承 UniWebViewClient 类
class JinWebClient extends UniWebViewClient {

    private String cacheDir = "";
    private String infoFilePath = "";
    /**
     * Maps a cache file name to its metadata, including its position in infoLst. It is rebuilt
     * from infoLst after pruning.
     */
    private Map<String, InfoVal> path2Info;
    /**
     * Info file lines in insertion order. The earliest lines are pruned first.
     */
    private List<String> infoLst = null;

    final String InfoItemSplitTag = "\t\t";
    final String NullTag = "null";

    int MaxCacheFileNum = 10000;
    /**
     * Set while pruning. It keeps pruning from re-entering and sends requests past the cache.
     */
    private boolean inCleaning = false;

    /**
     * The '?' must lie beyond this index for the path before it to be tested for a cared
     * extension.
     */
    final int MinSourceURL_Len = 10;
    final int MaxFileFormatExt = 8;

    private Map<String, Integer> careFormatMap;//只关心的加后缀格式

    JinWebClient(UniWebViewDialog webViewDialog, String cacheDir, String cacheInfoName, int cacheFileNum, String careExtFormat) {
        super(webViewDialog);

        this.cacheDir = cacheDir;
        // The directory is created before the trailing slash is added. Every cache file name is
        // then appended directly to cacheDir.
        MyFile.MakeSureDir(this.cacheDir);
        this.cacheDir += "/";
        this.infoFilePath = this.cacheDir + cacheInfoName;

        this.careFormatMap = new HashMap<String, Integer>(10);
        if (careExtFormat != null){
            // Pieces are trimmed and blanks skipped; for example, "png; mp3;" yields the keys png
            // and mp3.
            String[] ss = careExtFormat.split(";");
            for (int i = 0; i < ss.length; i++) {
                if (!ss[i].trim().isEmpty()) {
                    this.careFormatMap.put(ss[i].trim(), 1);
                    MyLog(String.format("CareFormat:%s", ss[i]));
                }
            }
        }

        path2Info = new HashMap<String, InfoVal>(200);
        MaxCacheFileNum = cacheFileNum;
        MyLog(String.format("MaxCacheFileNum:%d, info:%s, cache:%s", MaxCacheFileNum,cacheInfoName,this.cacheDir));

        try {
            // A missing info file is printed by ReadAllLines and yields an empty list, so the
            // cache starts empty.
            infoLst = MyFile.ReadAllLines(infoFilePath);
            MyLog("file count: " + infoLst.size());
            InitMap();
        } catch (Exception e) {
            MyLog("Except:" + e.toString());
        }
    }

    private void MyLog(String msg) {
        JfWrap.Log(msg);
    }

    /**
     * Splits each line into at most four fields. Lines with fewer fields are not indexed but keep
     * their slot, so the stored lineIndex values match positions in infoLst. The literal "null"
     * means no encoding or version. Trimmed text is written back into infoLst, so a later rewrite
     * of the file drops the surrounding whitespace.
     */
    private void InitMap() {
        InfoVal item;
        String[] ss;
        int len = infoLst.size();
        for (int i = 0; i < len; i++) {
            String trimStr = infoLst.get(i).trim();
            if (infoLst.get(i).length() != trimStr.length()) {
                infoLst.set(i, trimStr);
            }

            ss = trimStr.split(InfoItemSplitTag, 4);
            if (ss.length > 3) {
                item = new InfoVal();
                item.lineIndex = i;
                item.mimeType = ss[1];
                item.encode = (ss[2].trim().compareTo(NullTag) == 0) ? null : ss[2].trim();
                item.fileVer = (ss[3].trim().compareTo(NullTag) == 0) ? null : ss[3].trim();
                path2Info.put(ss[0], item);
            }
        }
    }

    /**
     * Null-aware equality: two nulls match, while a single null never matches.
     */
    private boolean isStrEqual(String a, String b) {
        if (a == null && b == null) {
            return true;
        }

        if (a == null || b == null) {
            return false;
        }

        return a.compareTo(b) == 0;
    }

    /**
     * Downloads the whole body into memory with a GET request. It keeps the response's content
     * type and encoding for the cache record, and returns null on a non-200 status or an IO error.
     */
    private UrlResult getDataByUrl(String url) {
        UrlResult ret = null;
        try {
            MyLog("无缓存Get:" + url);
            URL u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                MyLog("no 200:" + url);
                return ret;
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            InputStream stream = conn.getInputStream();

            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = stream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            ret = new UrlResult();
            ret.stream = outputStream;
            ret.encode = conn.getContentEncoding();
            ret.mimeType = conn.getContentType();

        } catch (IOException e) {
            MyLog("Except:" + e.toString());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Below the limit, nothing happens. At or above it, enough of the oldest entries are removed
     * to leave three quarters of the limit. Example: with a limit of 100 and 100 entries, cnt =
     * 100 - 75 = 25, so the files of the first 25 lines are deleted, the info file is rewritten
     * with the remaining 75 lines, and the map is rebuilt so lineIndex values match the shortened
     * list.
     */
    private void checkCacheLimit() {
        int cnt = infoLst.size();
        if (cnt < MaxCacheFileNum) {
            return;
        }

        cnt = cnt - MaxCacheFileNum * 3 / 4;
        if (cnt < 1 || inCleaning) {
            return;
        }

        inCleaning = true;
        MyLog("----------开始清理---------");
        String[] ss;
        for (int i = 0; i < cnt; i++) {
            ss = infoLst.get(i).split(InfoItemSplitTag, 2);
            if (ss.length > 0) {
                MyFile.Del(cacheDir + ss[0]);
                MyLog("清理:" + ss[0]);
            }
        }
        MyLog("----------清理完成---------");
        infoLst = infoLst.subList(cnt, infoLst.size());
        MyFile.WriteAllLines(infoFilePath, infoLst);//保存info

        //重新读取
        path2Info.clear();
        InitMap();
        inCleaning = false;
    }

    /**
     * Synchronized, so lookups, downloads and info-file updates happen one request at a time.
     */
    @Override
    public synchronized WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        int indexOfVer = url.indexOf("?");
        boolean shouldCacheFlag = indexOfVer < 0;
        String purUrl = null;
        String fileVer = null;

        if (indexOfVer > MinSourceURL_Len) {
            purUrl = url.substring(0, indexOfVer);
            int indexOfExt = purUrl.lastIndexOf(".");
            if (indexOfExt > 0 && indexOfExt < indexOfVer) {
                String ext = purUrl.substring(indexOfExt + 1);
                if (careFormatMap.containsKey(ext)) {
                    shouldCacheFlag = true;
                    fileVer = url.substring(indexOfVer + 1).trim();
                    MyLog("符合需求格式的url:" + url);
                }
            }
        }

        ByteArrayOutputStream outputStream = null;
        String path = null;

        if (shouldCacheFlag && !inCleaning) {
            try {
                if (request.getMethod().equalsIgnoreCase("GET")) {
                    checkCacheLimit();

                    //local path
                    path = (purUrl != null) ? purUrl : url;
                    // Strips the scheme and turns slashes into underscores, so host/a/b.png
                    // becomes the file host_a_b.png inside cacheDir.
                    path = path.substring(path.indexOf("://") + 3);

                    path = path.replace("/", "_");

                    InfoVal infoVal = path2Info.get(path);
                    String fileName = cacheDir + path;
                    // Serves from disk only when metadata exists, the stored version equals the
                    // requested one, and the file is present.
                    if (infoVal != null && isStrEqual(infoVal.fileVer, fileVer) && MyFile.IsFileExist(fileName)) {
                        //exist and use cache file
                        outputStream = MyFile.getFileStream(fileName);
                        MyLog("读缓存:" + path);
                    } else {
                        //get by url;
                        UrlResult ret = getDataByUrl(url);
                        // The download is used only once it has been written to disk. If the write
                        // fails, the request falls through to the parent handler.
                        if (ret != null && MyFile.WriteFile(fileName, ret.stream)) {
                            outputStream = ret.stream;
                            InfoVal item = new InfoVal();
                            item.encode = ret.encode;
                            item.mimeType = ret.mimeType;
                            item.fileVer = fileVer;

                            String itemStr = path + InfoItemSplitTag + ret.mimeType;
                            itemStr += InfoItemSplitTag + ((ret.encode == null) ? NullTag : ret.encode);
                            itemStr += InfoItemSplitTag + ((fileVer == null) ? NullTag : fileVer);
                            itemStr = itemStr.trim();

                            path2Info.put(path, item);

                            // A new path appends one line to both the file and the list. For a
                            // known path, the existing line is replaced in place and the whole
                            // info file is rewritten.
                            if (infoVal == null) {
                                MyFile.AddLine(infoFilePath, itemStr);
                                item.lineIndex = infoLst.size();
                                infoLst.add(itemStr);
                                infoVal = item;
                            } else if ((isStrEqual(infoVal.mimeType, item.mimeType) || isStrEqual(infoVal.encode, item.encode) || isStrEqual(infoVal.fileVer, item.fileVer)) && infoLst.size() > infoVal.lineIndex) {
                                item.lineIndex = infoVal.lineIndex;
                                infoLst.set(infoVal.lineIndex, itemStr);
                                MyFile.WriteAllLines(infoFilePath, infoLst);//保存info
                            }
                        }
                    }

                    // The response takes infoVal's mime type and encoding: the stored record on a
                    // hit, the fresh item for a new path, and the earlier record when an existing
                    // line was refreshed.
                    if (outputStream != null) {
                        return new WebResourceResponse(infoVal.mimeType, infoVal.encode,
                                new ByteArrayInputStream(outputStream.toByteArray()));
                    }
                }
            } catch (Exception e) {
                MyLog("Except:" + e.toString());
                e.printStackTrace();
            }
        }

        // Non-GET requests, uncacheable URLs, failures and requests made during pruning all reach
        // the parent client.
        MyLog("default:" + url);

        // 调用父类 shouldInterceptRequest 方法获取原始响应
        return super.shouldInterceptRequest(view, request);
    }

    class UrlResult {
        ByteArrayOutputStream stream;
        String mimeType;
        String encode;
    }

    class InfoVal {
        String mimeType;
        String encode;
        String fileVer;
        int lineIndex;
    }

}
