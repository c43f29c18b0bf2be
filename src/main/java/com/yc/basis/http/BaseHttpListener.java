package com.yc.basis.http;

/**
 * Result of a request made through the app's http helpers.
 */
public interface BaseHttpListener {
    void success(Object entity);

    void error(String msg);
}
