/*
 * Callback receiving a downloaded bitmap with its URL and target view.
 */
package com.zalnolio.activity;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface OnImageDownload {

	public void onDownloadSucc(Bitmap bmp,String url,ImageView imageView);
}
