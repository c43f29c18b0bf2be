package com.yc.basis.http;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Download result: successBack copies the body into the opened file and reports the saved path
 * through success; any failure goes to failed.
 */
public abstract class BaseDownloadCallBack<T extends OutputStream> {
    public abstract void failed();

    public abstract void success(String path);

    public void successBack(T output, InputStream input, long length, String path) {
        try (Closeable out = output; Closeable in = input) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
        } catch (Exception e) {
            failed();
            return;
        }
        success(path);
    }
}
