/*
 * Appends each reading passed to setData and redraws the whole series. The grid has eight rows
 * labelled 0 to 240 in steps of 30, and the red polyline advances 2dp per reading from the left
 * edge.
 */
package com.quadano.zk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** 胎心曲线：每个读数(0..240 次/分)向右一步 */
public class babView extends View {
	public List<Integer> dataList = new ArrayList<Integer>();
	private static final int TOP = 240, ROWS = 8;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float dp;

	public babView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dp = context.getResources().getDisplayMetrics().density;
	}

	public void setData(int v) {
		dataList.add(v);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth(), h = getHeight(), step = 2 * dp;
		canvas.drawColor(Color.WHITE);
		paint.setStrokeWidth(1);
		paint.setTextSize(10 * dp);
		for (int i = 0; i <= ROWS; i++) {
			float y = h - h * i / ROWS;
			paint.setColor(0xFFDDDDDD);
			canvas.drawLine(0, y, w, y, paint);
			paint.setColor(Color.GRAY);
			// Each label sits just above its line but at least 11dp from the top, so the 240 label
			// is not clipped.
			canvas.drawText(String.valueOf(TOP * i / ROWS), 2 * dp, Math.max(y - 2 * dp, 11 * dp), paint);
		}
		Path p = new Path();
		for (int i = 0; i < dataList.size(); i++) {
			// Readings are clamped to 0..240 before scaling; in a 240px-tall view a reading of 120
			// lands at y 120.
			float x = i * step, y = h - Math.max(0, Math.min(TOP, dataList.get(i))) * h / TOP;
			if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
		}
		paint.setColor(Color.RED);
		paint.setStrokeWidth(2 * dp);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(p, paint);
		paint.setStyle(Paint.Style.FILL);
	}
}
