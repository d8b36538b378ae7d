/*
 * Adapts a list of ChatMsgEntity to a ListView. It picks the left layout for incoming messages and
 * the right one for the user's own, then fills each row's time, name and text views.
 */
package com.zalnolio.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalnolio.sfd.R;

import java.util.List;

/** 聊天列表：对方的消息在左，自己的在右。 */
public class ChatMsgViewAdapter extends BaseAdapter {
	private List<ChatMsgEntity> coll;
	private LayoutInflater mInflater;

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll) {
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() { return coll.size(); }
	public Object getItem(int position) { return coll.get(position); }
	public long getItemId(int position) { return position; }
	/**
	 * Type 0 is incoming and type 1 is the user's own. With two declared types, the list only
	 * hands back a recycled row of the same side, so getView needs to inflate only when
	 * convertView is null.
	 */
	public int getViewTypeCount() { return 2; }
	public int getItemViewType(int position) { return coll.get(position).getMsgType() ? 0 : 1; }

	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMsgEntity entity = coll.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(entity.getMsgType() ? R.layout.chatting_item_msg_text_left
					: R.layout.chatting_item_msg_text_right, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_sendtime)).setText(entity.getDate());
		((TextView) convertView.findViewById(R.id.tv_username)).setText(entity.getName());
		((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(entity.getText());
		return convertView;
	}
}
