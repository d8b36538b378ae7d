/*
 * Loads a bitmap on a new thread, reading a cached PNG first and otherwise downloading it with
 * Net.GetImage and saving it. The result is then handed to the callback on the UI thread. When
 * both the cache and the download yield nothing, the callback is never called.
 */
package com.zalnolio.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.quadano.zk.Net;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 后台取图：先查缓存目录（应用缓存下的 cacheDir），没有再下载并存入；成功后在 UI 线程回调。
 */
public class ImageDownloader {
	public void imageDownload(final String url, final ImageView imageView, final String cacheDir,
			final Activity activity, final OnImageDownload callback) {
		// The file name is the hex of url.hashCode(), so a hash of -1 gives ffffffff; two URLs
		// with the same hash share one file.
		final File file = new File(activity.getCacheDir() + cacheDir, Integer.toHexString(url.hashCode()));
		new Thread() {
			public void run() {
				Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
				if (bitmap == null) {
					bitmap = Net.GetImage(url);
					if (bitmap != null) {
						try {
							file.getParentFile().mkdirs();
							FileOutputStream fos = new FileOutputStream(file);
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				final Bitmap bmp = bitmap;
				if (bmp != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							callback.onDownloadSucc(bmp, url, imageView);
						}
					});
				}
			}
		}.start();
	}
}
