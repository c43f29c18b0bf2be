/*
 * Downloads a URL asynchronously into a subfolder of the app's external downloads directory
 * through one shared OkHttp client, and derives file names from URLs. downFile creates the folder,
 * enqueues the request and, on a successful response, passes the open streams, body length and
 * target path to the callback. Folder-creation, network, HTTP-status and stream-opening errors
 * call failed() instead.
 */
package com.yc.basis.http;

import android.os.Environment;

import com.yc.basis.entrance.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class FileDownloader {
	private FileDownloader() {
	}

	private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
			.connectTimeout(15, TimeUnit.SECONDS)
			.readTimeout(60, TimeUnit.SECONDS).
					build();

	public static String getNameFromUrl(String url) {
		if (url == null || url.isEmpty()) {
			return String.valueOf(System.currentTimeMillis());
		}
		String name = url.substring(url.lastIndexOf('/') + 1);
		int index = name.indexOf('?');
		if (index > 0) {
			name = name.substring(0, index);
		}
		return name.isEmpty() ? String.valueOf(System.currentTimeMillis()) : name;
	}

	/**
	 * fileName names the subfolder and name the file inside it.
	 */
	public static void downFile(String url, String fileName, String name, final BaseDownloadCallBack<FileOutputStream> callBack) {
		final File dir = new File(MyApplication.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
		if (!dir.exists()) {
			//创建失败 回调失败
			if (!dir.mkdirs()) {
				callBack.failed();
				return;
			}
		}

		final File target = new File(dir, name);
		CLIENT.newCall(new Request.Builder().url(url).build())
				.enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						e.printStackTrace();
						callBack.failed();
					}

					@Override
					public void onResponse(Call call, Response response) {
						if (!response.isSuccessful() || response.body() == null) {
							response.close();
							callBack.failed();
							return;
						}
						try {
							InputStream inputStream = response.body().byteStream();
							FileOutputStream fileOutputStream = new FileOutputStream(target);
							// The callback must copy and close both streams. Nothing here closes
							// them or the response.
							callBack.successBack(fileOutputStream, inputStream, response.body().contentLength(), target.getAbsolutePath());
						} catch (IOException e) {
							e.printStackTrace();
							callBack.failed();
						}
					}
				});

	}
}
