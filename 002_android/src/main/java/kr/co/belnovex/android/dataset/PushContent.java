package kr.co.belnovex.android.dataset;

/**
 * getPushContent 응답(DATA)의 키.
 */
public class PushContent {
	/** 첨부 이미지 주소, 없으면 빈 문자열 */
	public static final String IMGURL = "IMGURL";
}
