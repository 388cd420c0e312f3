/*
 * Names the DATA keys the tests read, ACTIVITY and IDENTITY.
 */
package kr.co.belnovex.android.dataset;

/**
 * getDeviceInfo 응답(DATA)의 키.
 */
public class DeviceInfo {
	/** 푸시 수신 상태: A(수신), D(거부) */
	public static final String ACTIVITY = "ACTIVITY";
	public static final String IDENTITY = "IDENTITY";
}
