/*
 * Mutable holder of one push's msgTag and mode; both start null.
 */
package kr.co.belnovex.android.dataset;

/**
 * 푸시 리스트의 한 항목: getPushContent, checkPush에 넘긴다.
 */
public class PushList {
	public String msgTag;
	public String mode;
}
