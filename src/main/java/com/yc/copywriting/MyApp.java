/*
 * Application subclass that initialises MyLibraryApp and MyApplication and keeps a static
 * reference to itself in context. It then sets BasisInfo.xyUrl, zcUrl and hyxyUrl before calling
 * MyLog.close.
 */
package com.yc.copywriting;

import android.app.Application;

import com.yc.basis.entrance.MyApplication;
import com.yc.basis.http.BasisInfo;
import com.yc.basis.utils.MyLog;
import com.yunchuan.mylibrary.MyLibraryApp;

public class MyApp extends Application {

    public static Application context;

    @Override
    public void onCreate() {
        super.onCreate();
        MyLibraryApp.init(this);
        context = this;
        MyApplication.init(this);
        BasisInfo.xyUrl = "https://copy.example/agreement/user.html";
        BasisInfo.zcUrl = "https://copy.example/agreement/privacy.html";
        BasisInfo.hyxyUrl = "https://copy.example/agreement/vip.html";
        MyLog.close();
    }
}
