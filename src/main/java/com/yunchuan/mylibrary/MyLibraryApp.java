package com.yunchuan.mylibrary;

import android.app.Application;

/**
 * Entry point of the network library: keeps the application for the token header and the
 * channel reader.
 */
public class MyLibraryApp {
    public static Application app;

    public static void init(Application application) {
        app = application;
    }
}
