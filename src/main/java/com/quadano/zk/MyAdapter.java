/*
 * Binds a list of maps to rows of the list_itme_lishishuju layout, showing each map's "time" and
 * "text" values. The list is kept by reference, so rows show its contents at the moment they are
 * drawn.
 */
package com.quadano.zk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolio.sfd.R;

import java.util.List;
import java.util.Map;

/** 历史数据列表：每行显示时间和内容 */
public class MyAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> data;

	public MyAdapter(Context context, List<Map<String, Object>> data, ListView listView) {
		this.inflater = LayoutInflater.from(context);
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row passed in by the ListView is reused, so inflation happens only while the
		// initial rows are created.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.list_itme_lishishuju, parent, false);
		// String.valueOf shows a missing key as the text "null".
		Map<String, Object> item = data.get(position);
		((TextView) convertView.findViewById(R.id.time)).setText(String.valueOf(item.get("time")));
		((TextView) convertView.findViewById(R.id.text)).setText(String.valueOf(item.get("text")));
		return convertView;
	}
}
