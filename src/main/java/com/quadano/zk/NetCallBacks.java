/*
 * The callback receives the request URL, the reply text (empty on failure) and the caller's tag.
 */
package com.quadano.zk;

/** 网络请求的回调，在UI线程执行 */
public interface NetCallBacks {
	void uiNetReturnData(String tUrl, String tData, int tSign);
}
