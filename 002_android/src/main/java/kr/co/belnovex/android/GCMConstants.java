/*
 * Builds the push server's REST endpoint URLs from one base domain. It keeps the push credentials
 * (project ID, token, app key and secret) as application preferences through SPUtility, each under
 * a fixed key. It also holds the preference key and value strings for receiving, vibration and
 * first-consent settings, plus a log helper switched by a static flag. Registration code saves
 * credentials here once and reads them back for each server request.
 */
package kr.co.belnovex.android;

import android.content.Context;
import android.util.Log;

public class GCMConstants {

	/**
	 * If the JVM system property belnovex.domain is set when the class loads, it replaces the
	 * default base. Every URL below is concatenated once at class initialisation, so reassigning
	 * WEB_Domain later leaves WEB_URL and the endpoints unchanged.
	 */
	protected static String WEB_Domain = System.getProperty("belnovex.domain", "https://www.pushservice.example");
	protected static String WEB_URL = WEB_Domain + "/rest/v2/";

	protected static String WEB_SETDEVICE_URL = WEB_URL + "setDevice.jsp";// 기기
																			// 등록
	protected static String WEB_GETPUSHLIST_URL = WEB_URL + "getPushList.jsp";// Push
																				// 리스트
	protected static String WEB_GETPUSHCONTENT_URL = WEB_URL + "getPushContent.jsp";// Push																		// 메세지
	protected static String WEB_CHECKPUSH_URL = WEB_URL + "checkPush.jsp";// 푸시
																			// 응답
																			// 설문

	protected static String WEB_OPENAPP_URL = WEB_URL + "openApp.jsp"; // 앱 활성화
	protected static String WEB_CLOSEAPP_URL = WEB_URL + "closeApp.jsp";// 앱 비활성화
	protected static String WEB_SETBEPUSH_URL = WEB_URL + "setBePush.jsp";// 푸시
																			// 수신
																			// 여부
	protected static String WEB_GETDEVICEINFO_URL = WEB_URL + "getDeviceInfo.jsp";// 기기
																					// 등록
																					// 상태
																					// 결과
	protected static String WEB_ATTACHEDIMAGE_URL = WEB_URL + "getPushImg.jsp";// 첨부된
																				// 이미지
																				// 정보
																				// 요청

	protected static String WEB_SETTAG_URL = WEB_URL + "setTag.jsp";// 태그 설정
	protected static String WEB_REMOVETAG_URL = WEB_URL + "removeTag.jsp";// 태그 삭제
	protected static String WEB_GETTAGLIST_URL = WEB_URL + "getTagList.jsp";// 사용중인
																			// 태그
																			// 확인

	protected static String WEB_SETIDENTITY_URL = WEB_URL + "setIdentity.jsp";  // identity 설정
    protected static String WEB_GETPUSHLISTPAGE_URL = WEB_URL + "getPushListPage.jsp";    // 리스트 페이지
    
	protected static String WEB_REMOVEIDENTITY_URL = WEB_URL + "removeIdentity.jsp";// identity 삭제
	protected static String WEB_GETAPPINFO_URL = WEB_URL + "getAppInfo.jsp";// 앱 정보
	protected static String WEB_GETAPPREPORT_URL = WEB_URL + "getAppReport.jsp";// 앱 Report
	protected static String WEB_CHGDEVICETOKEN_URL = WEB_URL + "chgDeviceToken.jsp";// 토큰 변경
	
	
	protected static final String GCM_TAG = "GCMService";

	// 프로젝트 아이디
	private static final String PROJECT_ID = "belnovex_project_id";
	// 앱 토큰
	private static final String PROJECT_TOKEN = "belnovex_project_token";

	/**
	 * Like PROJECT_ID and PROJECT_TOKEN, these are preference key names rather than credentials;
	 * the stored values are whatever the setters below last saved.
	 */
	private static final String APP_KEY = "belnovex_app_key";
	private static final String APP_SECRET = "belnovex_app_secret";
	
	
	public static final int REQUESTPERMISSIONCODE = 10001;

	/**
	 * Each accessor fetches SPUtility for the given context and goes through its application
	 * preferences, so a value saved by a setter is read back by the matching getter.
	 */
	public static void setProjectID(Context _context, String _projectID) {
		SPUtility sputil = SPUtility.getInstance(_context);
		sputil.saveApplicationPreference(PROJECT_ID, _projectID);
	}

	public static String getProjectID(Context _context) {
		SPUtility sputil = SPUtility.getInstance(_context);
		return sputil.getApplicationPreference(PROJECT_ID);
	}

	public static void setProjectToken(Context _context, String _projectToken) {
		SPUtility sputil = SPUtility.getInstance(_context);
		sputil.saveApplicationPreference(PROJECT_TOKEN, _projectToken);
	}

	public static String getProjectToken(Context _context) {
		SPUtility sputil = SPUtility.getInstance(_context);
		return sputil.getApplicationPreference(PROJECT_TOKEN);
	}
	
	/**
	 * The registration code passes its appId here, and it is stored under APP_KEY, so the Id and
	 * Key names refer to the same value.
	 */
	public static void setPushAppId(Context _context,String pushAppKey ) {
		SPUtility sputil = SPUtility.getInstance(_context);
		sputil.saveApplicationPreference(APP_KEY, pushAppKey);
	}
	public static String getPushAppId(Context _context ) {
		SPUtility sputil = SPUtility.getInstance(_context);
		return sputil.getApplicationPreference(APP_KEY);
	}
	public static void setPushAppSecretKey(Context _context,String pushAppSecretKey ) {
		SPUtility sputil = SPUtility.getInstance(_context);
		sputil.saveApplicationPreference(APP_SECRET, pushAppSecretKey);
	}
	public static String getPushAppSecretKey(Context _context ) {
		SPUtility sputil = SPUtility.getInstance(_context);
		return sputil.getApplicationPreference(APP_SECRET);
	}

	/* 수신, 거부 등록 시 사용 */
	protected final static String pushKey = "GCM_PUSH_RECEIVE";
	protected final static String pushYes = "GCM_YES";
	protected final static String pushNo = "GCM_NO";
	
	/* 진동 설정 시 사용 */
	protected final static String vibKey = "GCM_VIB_RECEIVE";
	protected final static String vibYes = "GCM_VIB_YES";
	protected final static String vibNo = "GCM_VIB_NO";
	
	/* 푸쉬 수신 동의 여부를 체크할 시 사용 */
	protected final static String pushKey_init = "GCM_PUSH_RECEIVE_INIT";
	protected final static String pushYes_init = "GCM_YES_INIT";
	

	/**
	 * showLog writes at error level only while this flag is true; it starts false and nothing in
	 * this class changes it.
	 */
	private static boolean isLogView = false ;
	private static String TAG = "Belnovex Log TAB";
	public static void showLog(String log) {
		if (isLogView) {
				Log.e(TAG, log);
		}
	}

}
