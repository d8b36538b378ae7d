/*
 * Draws a square-celled pink grid on white, an optional calibration pulse, then each curve
 * stretched across the full width. The setters clamp their inputs to at least one curve and one
 * row, with max above min, so onDraw never divides by zero.
 */
package com.quadano.zk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** 心电图：方格纸上画一条或多条曲线（多条时数据交错存放），数值缩放到 [min,max] */
public class CurveChartView extends View {
	private int curveCount = 1, lineCount = 10, min = 0, max = 1;
	private int[] colors = {Color.RED};
	private boolean calibration;
	private float[] data = new float[0];
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CurveChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurveCount(int n) { curveCount = Math.max(1, n); }

	public void setMaxHarizonLineCount(int n) { lineCount = Math.max(1, n); }

	public void setCurveColor(int[] c) { if (c != null && c.length > 0) colors = c; }

	public void setDataScope(int min, int max) { this.min = min; this.max = max > min ? max : min + 1; }

	public void setCalibrationOn(boolean on) { calibration = on; }

	public void setData(float[] d) {
		data = d != null ? d : new float[0];
		invalidate();
	}

	private float y(float v, float h) {
		// Clamps v to [min,max], then maps min to the bottom and max to the top. With min 0, max
		// 100 and h 200, v 25 lands at y 150.
		return h - (Math.max(min, Math.min(max, v)) - min) / (max - min) * h;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth(), h = getHeight(), cell = h / lineCount;
		if (w <= 0 || h <= 0)
			return;
		canvas.drawColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(0xFFF3C0C0);
		for (int i = 0; i <= lineCount; i++)
			canvas.drawLine(0, i * cell, w, i * cell, paint);
		for (float x = 0; x <= w; x += cell)
			canvas.drawLine(x, 0, x, h, paint);
		paint.setStrokeWidth(2);
		if (calibration) { // 定标脉冲：一格高、一格宽
			float b = h / 2;
			paint.setColor(Color.BLACK);
			canvas.drawLines(new float[]{0, b, cell / 2, b, cell / 2, b, cell / 2, b - cell, cell / 2, b - cell, cell * 1.5f, b - cell,
					cell * 1.5f, b - cell, cell * 1.5f, b, cell * 1.5f, b, cell * 2, b}, paint);
		}
		// Sample k of curve c sits at k*curveCount+c. With 2 curves and 9 values, m is 4 and the
		// last value is unused; below two points per curve nothing is drawn.
		int m = data.length / curveCount;
		if (m < 2)
			return;
		for (int c = 0; c < curveCount; c++) {
			Path p = new Path();
			for (int k = 0; k < m; k++) {
				float x = k * w / (m - 1), v = y(data[k * curveCount + c], h);
				if (k == 0) p.moveTo(x, v); else p.lineTo(x, v);
			}
			// Colors repeat when there are more curves than colors.
			paint.setColor(colors[c % colors.length]);
			canvas.drawPath(p, paint);
		}
	}
}
