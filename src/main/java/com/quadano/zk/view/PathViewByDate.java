/*
 * Plots dated series inside fixed dp margins. It first fills the background bands, then draws
 * count grid rows labelled 0 to max, then splits the span from BeginDate to EndDate into equal day
 * or month slots. Each line is drawn as a polyline with dots, its points sorted by date. State
 * comes from public fields and setters, and nothing past the value labels is drawn until BeginDate
 * is set.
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** 按日期画的折线图：纵轴 0..max 分 count 格，横轴 1 周(7天) / 2 月(当月天数) / 3 年(12个月) */
public class PathViewByDate extends View {
	public static int COLOR_PINK = 0xFFFF6FA8, COLOR_BLUE = 0xFF2F80ED, COLOR_GREEN = 0xFF27AE60, COLOR_RED = 0xFFE53935;
	public static int BGCOLOR_RED = 0xFFFFDADA, BGCOLOR_YELLOW = 0xFFFFF3C4;
	public Date BeginDate, EndDate;
	public float[] bgColorBox; // 底色分界点（以格为单位，自下而上）
	public int[] bgcolor; // 每段底色
	private float max = 100;
	private int count = 4, type = 1;
	private final List<line> lines = new ArrayList<line>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float dp;

	public PathViewByDate(Context context, AttributeSet attrs) {
		super(context, attrs);
		dp = context.getResources().getDisplayMetrics().density;
	}

	public void setXCount(int max, int count) {
		this.max = max > 0 ? max : 1;
		this.count = count > 0 ? count : 1;
		invalidate();
	}

	public void setType(int type) {
		this.type = type;
		invalidate();
	}

	/**
	 * setDate replaces all lines and redraws. addDate and ClearDate only change the list, so
	 * SendDate is needed to show the result.
	 */
	public void setDate(line l) {
		lines.clear();
		lines.add(l);
		invalidate();
	}

	public void addDate(line l) {
		lines.add(l);
	}

	public void ClearDate() {
		lines.clear();
	}

	public void SendDate() {
		invalidate();
	}

	private static Calendar cal(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c;
	}

	private static int days(Calendar a, Calendar b) { // b 与 a 相差的日历天数
		Calendar x = (Calendar) a.clone(), y = (Calendar) b.clone();
		for (Calendar c : new Calendar[]{x, y}) {
			c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
		}
		// Rounding absorbs a daylight-saving shift, which would otherwise make the difference one
		// hour short or long.
		return (int) Math.round((y.getTimeInMillis() - x.getTimeInMillis()) / 86400000.0);
	}

	private static int months(Calendar a, Calendar b) {
		return (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12 + b.get(Calendar.MONTH) - a.get(Calendar.MONTH);
	}

	/** 日期在横轴上的位置（格数，第 i 格为 [i, i+1)） */
	private float pos(Calendar start, Date d) {
		Calendar c = cal(d);
		float dayPart = (c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND)) / 86400f;
		// In year mode the position is the month offset plus the elapsed fraction of that month.
		// The 16th at noon of a 30-day month gives (15+0.5)/30, about 0.52.
		if (type == 3)
			return months(start, c) + (c.get(Calendar.DAY_OF_MONTH) - 1 + dayPart) / c.getActualMaximum(Calendar.DAY_OF_MONTH);
		return days(start, c) + dayPart;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = 36 * dp, right = getWidth() - 8 * dp, top = 10 * dp, bottom = getHeight() - 22 * dp;
		float w = right - left, h = bottom - top, stepH = h / count;
		if (w <= 0 || h <= 0)
			return;
		paint.setStyle(Paint.Style.FILL);
		// 底色：第 i 段从 bgColorBox[i-1] 到 bgColorBox[i] 格
		if (bgColorBox != null && bgcolor != null)
			for (int i = 0; i < bgColorBox.length && i < bgcolor.length; i++) {
				// Band edges are clamped to count so a band cannot extend above the plot; empty or
				// inverted bands are skipped.
				float from = Math.min(i == 0 ? 0 : bgColorBox[i - 1], count), to = Math.min(bgColorBox[i], count);
				if (to <= from)
					continue;
				paint.setColor(bgcolor[i]);
				canvas.drawRect(left, bottom - to * stepH, right, bottom - from * stepH, paint);
			}
		// 纵轴刻度
		paint.setTextSize(10 * dp);
		paint.setStrokeWidth(1);
		for (int i = 0; i <= count; i++) {
			float y = bottom - i * stepH, v = max * i / count;
			paint.setColor(0xFFDDDDDD);
			canvas.drawLine(left, y, right, y, paint);
			paint.setColor(Color.DKGRAY);
			paint.setTextAlign(Paint.Align.RIGHT);
			// Whole values print without decimals: max 100 in 4 rows gives 0, 25, 50, 75, 100,
			// while max 10 gives 2.5 and 7.5.
			canvas.drawText(v == (int) v ? String.valueOf((int) v) : String.format("%.1f", v), left - 3 * dp, y + 4 * dp, paint);
		}
		if (BeginDate == null)
			return;
		// 横轴：起点（周/月为当天，年为当月）与格数
		Calendar start = cal(BeginDate);
		if (type == 3)
			start.set(Calendar.DAY_OF_MONTH, 1);
		// Slot count is the inclusive span, so Monday to Sunday gives 6+1=7. Without EndDate, or
		// with an end before the start, it falls back to 12 months, the month's length, or 7 days.
		int n = EndDate == null ? 0 : (type == 3 ? months(start, cal(EndDate)) : days(start, cal(EndDate))) + 1;
		if (n < 1)
			n = type == 3 ? 12 : type == 2 ? start.getActualMaximum(Calendar.DAY_OF_MONTH) : 7;
		float slot = w / n;
		// A label 30px wide needs 36px, so with 12px slots every is 3 and only every third slot
		// gets a label.
		int every = (int) Math.ceil(paint.measureText("12/31") * 1.2f / slot); // 标签放不下时隔几格写一个
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < n; i++) {
			Calendar c = (Calendar) start.clone();
			c.add(type == 3 ? Calendar.MONTH : Calendar.DAY_OF_MONTH, i);
			paint.setColor(0xFFEEEEEE);
			canvas.drawLine(left + i * slot, top, left + i * slot, bottom, paint);
			if (i % Math.max(every, 1) != 0)
				continue;
			String s = type == 3 ? (c.get(Calendar.MONTH) + 1) + "月" : type == 2 ? String.valueOf(c.get(Calendar.DAY_OF_MONTH))
					: (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH);
			paint.setColor(Color.DKGRAY);
			canvas.drawText(s, left + (i + 0.5f) * slot, bottom + 15 * dp, paint);
		}
		// 曲线：按日期排序，跳过空值与范围外的点
		for (line l : lines) {
			if (l == null || l.DataArr == null || l.DateArr == null)
				continue;
			List<float[]> pts = new ArrayList<float[]>();
			for (int i = 0; i < l.DataArr.length && i < l.DateArr.length; i++) {
				if (l.DataArr[i] == null || l.DateArr[i] == null)
					continue;
				float p = pos(start, l.DateArr[i]);
				// Points outside [0,n) are dropped, not clamped, so data before BeginDate or past
				// the last slot is not drawn.
				if (p < 0 || p >= n)
					continue;
				float v = (float) Math.max(0, Math.min(max, l.DataArr[i]));
				pts.add(new float[]{p, left + p * slot, bottom - v / max * h});
			}
			float[][] a = pts.toArray(new float[0][]);
			// Sorting by axis position lets the path run left to right whatever the order of
			// DataArr.
			Arrays.sort(a, new java.util.Comparator<float[]>() {
				public int compare(float[] x, float[] y) { return Float.compare(x[0], y[0]); }
			});
			paint.setColor(l.Color);
			paint.setStrokeWidth(2 * dp);
			paint.setStyle(Paint.Style.STROKE);
			Path path = new Path();
			for (int i = 0; i < a.length; i++)
				if (i == 0) path.moveTo(a[i][1], a[i][2]); else path.lineTo(a[i][1], a[i][2]);
			canvas.drawPath(path, paint);
			paint.setStyle(Paint.Style.FILL);
			for (float[] q : a)
				canvas.drawCircle(q[1], q[2], 3 * dp, paint);
			paint.setStrokeWidth(1);
		}
	}
}
