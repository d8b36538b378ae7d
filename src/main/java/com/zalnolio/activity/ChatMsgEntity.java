/*
 * Holds one chat message's sender name, time text and body. Because isComMsg starts as true, a new
 * entity counts as incoming until setMsgType(false) marks it as the user's own.
 */
package com.zalnolio.activity;

/** 一条聊天消息；isComMsg 为 true 表示对方发来的。 */
public class ChatMsgEntity {
	private String name, date, text;
	private boolean isComMsg = true;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public boolean getMsgType() { return isComMsg; }
	public void setMsgType(boolean isComMsg) { this.isComMsg = isComMsg; }
}
