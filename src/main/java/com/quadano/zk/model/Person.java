/*
 * Plain holder of one user record; every field is a string that starts empty.
 */
package com.quadano.zk.model;

/** 本地用户表的一行 */
public class Person {
	public String ID = "", TIME = "", UID = "", UIMG = "", UNAME = "", UNICKNAME = "", USEX = "",
			UBIRTHDAY = "", UHEIGHT = "", PWD = "", UIDCARD = "";
}
