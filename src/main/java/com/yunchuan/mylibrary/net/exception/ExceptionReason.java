package com.yunchuan.mylibrary.net.exception;

/**
 * Why a request failed before the server could answer it.
 */
public enum ExceptionReason {
    CONNECT_ERROR("网络连接失败，请检查网络"),
    CONNECT_TIMEOUT("网络连接超时"),
    PARSE_ERROR("数据解析失败"),
    UNKNOWN_ERROR("请求失败，请稍后重试");

    public final String message;

    ExceptionReason(String message) {
        this.message = message;
    }
}
