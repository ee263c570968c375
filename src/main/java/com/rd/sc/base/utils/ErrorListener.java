package com.rd.sc.base.utils;

/** 
* 功能描述:底层出错时的回调<br>
*/
public interface ErrorListener {
	/**
	 * 功能描述: NativeUtil.getJniErrorInt调用此接口<br>
	 */
	void onError(int clientError);
}
