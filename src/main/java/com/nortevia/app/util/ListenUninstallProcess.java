/*
 * Loads the native library listen-uninstall-process-jni when the class is initialised and forwards
 * two kinds of request to its native methods. Each request is preceded by the absolute path of the
 * app's files directory, followed by a URL and a mode value supplied by the caller.
 */
package com.nortevia.app.util;

import android.content.Context;

public class ListenUninstallProcess {
    static {
        // Runs once per class load; if the library cannot be found, UnsatisfiedLinkError is raised
        // the first time the class is used.
        System.loadLibrary("listen-uninstall-process-jni");
    }

    private Context mContext;

    public ListenUninstallProcess(Context context) {
        this.mContext = context;
    }

    public void startProcessStartBrowser(String url, int androidSdkVersion) {
        String path = getListenFilePath();
        startBrowser(path, url, androidSdkVersion);
    }

    /**	
     * 开启应用内网络请求方式访问发送数据	
     */
    public void startProcessHttpRequest(String url, String parames, int httpMethod) {
        String path = getListenFilePath();
        // The parames string goes into the native reserve argument and httpMethod into actionType.
        httpRequest(path, url, parames, httpMethod);
    }


    /**	
     * 应用files目录的绝对路径	
     */
    private String getListenFilePath() {
        // Requires a non-null context; the path is computed again on each call rather than cached.
        String path = mContext.getFilesDir().getAbsolutePath();
        return path;
    }

    private native void startBrowser(String intentFilterPath, String urlStr, int androidSdkVersion);

    private native void httpRequest(String intentFilterPath, String urlStr, String reserve, int actionType);
}
