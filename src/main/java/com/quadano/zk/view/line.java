/*
 * Plain holder for one series: DataArr[i] is plotted at DateArr[i].
 */
package com.quadano.zk.view;

import java.util.Date;

/** 一条曲线：数值、对应日期（null 的点不画）、颜色 */
public class line {
	public Double[] DataArr;
	public Date[] DateArr;
	public int Color;
}
