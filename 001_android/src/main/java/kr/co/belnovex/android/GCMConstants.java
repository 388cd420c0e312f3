package kr.co.belnovex.android;

import android.content.Context;
import android.util.Log;

/**
 * Server endpoints, preference keys, and accessors that keep the registration credentials in
 * SPUtility's application preferences.
 */
public class GCMConstants {
	public static final int REQUESTPERMISSIONCODE = 10001;
	/***
	 * 서버 도메인
	 */
	protected static String WEB_Domain = System.getProperty("belnovex.domain", "https://www.pushservice.example");
	/***
	 * 서버 스트링. 도메인에 연장되어서 사용됨.
	 */
	protected static String WEB_URL = WEB_Domain + "/rest/v2/";

	/***
	 * 디바이스를 등록하기 위한 서버 주소에 대한 String
	 */
	protected static String WEB_SETDEVICE_URL = WEB_URL + "setDevice.jsp";
	/***
	 * 푸시 리스트를 일정 간격으로 받아오기 위한 서버 주소에 대한 String
	 */
	protected static String WEB_GETPUSHLIST_URL = WEB_URL + "getPushList.jsp";
	/***
	 * 푸시 상세 정보를 받기 위한 서버 주소에 대한 String
	 */
	protected static String WEB_GETPUSHCONTENT_URL = WEB_URL + "getPushContent.jsp";
	/***
	 * 푸시 확인을 위한 서버 주소에 대한 String
	 */
	protected static String WEB_CHECKPUSH_URL = WEB_URL + "checkPush.jsp";
	/***
	 * 앱의 오픈 상태를 알려주기 위한 서버 주소에 대한 String
	 */
	protected static String WEB_OPENAPP_URL = WEB_URL + "openApp.jsp";
	/***
	 * 앱의 종료 상태를 알려주기 위한 서버 주소에 대한 String
	 */
	protected static String WEB_CLOSEAPP_URL = WEB_URL + "closeApp.jsp";
	/***
	 * 푸시 수신 및 거부에 대한 서버 설정 주소에 대한 String
	 */
	protected static String WEB_SETBEPUSH_URL = WEB_URL + "setBePush.jsp";
	/***
	 * 디바이스 정보를 받아오기 위한 서버 주소에 대한 String
	 */
	protected static String WEB_GETDEVICEINFO_URL = WEB_URL + "getDeviceInfo.jsp";
	/***
	 * 푸시에 첨부된 이미지를 받아오기 위한 서버 주소에 대한 String
	 */
	protected static String WEB_ATTACHEDIMAGE_URL = WEB_URL + "getPushImg.jsp";
	/***
	 * 태그를 등록하기 위한 서버 주소에 대한 String
	 */
	protected static String WEB_SETTAG_URL = WEB_URL + "setTag.jsp";
	/***
	 * 태그를 제거하기 위한 서버 주소에 대한 String
	 */
	protected static String WEB_REMOVETAG_URL = WEB_URL + "removeTag.jsp";
	/***
	 * 푸시 리스트를 받아오기 위한 서버 주소에 대한 String
	 */
	protected static String WEB_GETPUSHLISTPAGE_URL = WEB_URL + "getPushListPage.jsp";
	/***
	 * 특정 디바이스의 아이디를 등록하기 위한 서버 주소에 대한 String
	 */
	protected static String WEB_SETIDENTITY_URL = WEB_URL + "setIdentity.jsp";
	/***
	 * 특정 디바이스의 아이디를 제거하기 위한 서버 주소에 대한 String
	 */
	protected static String WEB_REMOVEIDENTITY_URL = WEB_URL + "removeIdentity.jsp";
	/***
	 * 등록된 디바이스가 가지고 있는 태그 리스트를 받아오기 위한 서버 주소에 대한 String
	 */
	protected static String WEB_GETTAGLIST_URL = WEB_URL + "getTagList.jsp";
	/***
	 * 앱에 대한 정보를 받아오기 위한 서버 주소에 대한 String
	 */
	protected static String WEB_GETAPPINFO_URL = WEB_URL + "getAppInfo.jsp";
	/***
	 * 앱 리포트 정보를 받아오기 위한 서버 주소에 대한 String
	 */
	protected static String WEB_GETAPPREPORT_URL = WEB_URL + "getAppReport.jsp";
	/***
	 * 디바이스 토큰을 변경하기 위한 서버 주소에 대한 String
	 */
	protected static String WEB_CHGDEVICETOKEN_URL = WEB_URL + "chgDeviceToken.jsp";

	protected static final String GCM_TAG = "GCMService";
	/***
	 * 프로젝트 정보 저장 키
	 */
	private static final String PROJECT_ID = "belnovex_project_id";
	/***
	 * token 정보 저장 키
	 */
	private static final String PROJECT_TOKEN = "belnovex_project_token";
	/***
	 * 앱 key 정보 저장 키
	 */
	private static final String APP_KEY = "belnovex_app_key";
	/***
	 * 앱 secret 정보 저장 키
	 */
	private static final String APP_SECRET = "belnovex_app_secret";
	/***
	 * device idx 저장 키
	 */
	private static final String TOKEN_IDX = "IDX";
	protected static final String pushKey = "GCM_PUSH_RECEIVE";
	protected static final String pushYes = "GCM_YES";
	protected static final String pushNo = "GCM_NO";

	/**
	 * vibKey is written as vibYes whenever initPush or setPush passes its input checks.
	 */
	protected static final String vibKey = "GCM_VIB_RECEIVE";
	protected static final String vibYes = "GCM_VIB_YES";
	protected static final String vibNo = "GCM_VIB_NO";

	protected static final String pushKey_init = "GCM_PUSH_RECEIVE_INIT";
	protected static final String pushYes_init = "GCM_YES_INIT";

	/***
	 * 로그를 출력할지에 대한 값. 기본 false.
	 */
	private static boolean isLogView = false;
	/**
	 * Log tag 명
	 */
	private static String TAG = "Belnovex Log TAB";
	/**
	 * 로그 출력 함수.
	 * @param log 출력할 메시지
	 */
	public static void showLog(String log) {
		// Logging is off by default, and this class has no setter for isLogView, so showLog prints
		// nothing unless the flag is changed here.
		if(isLogView) Log.e(TAG,log);
	}
	/**
	 * Push를 받기 위한 ProjectID 설정
	 * 
	 * @param context context
	 * @param projectID project id
	 */
	protected static void setProjectID(Context context, String projectID) {
		// The setters are protected, so only this package or subclasses store credentials. The
		// getters return whatever SPUtility gives for a missing key.
		SPUtility sputil = SPUtility.getInstance(context);
		sputil.saveApplicationPreference(PROJECT_ID, projectID);
	}

	/**
	 * Push를 받기 위한 ProjectID
	 * 
	 * @param context context
	 * @return Push를 받기 위한 ProjectID
	 */
	public static String getProjectID(Context context) {
		SPUtility sputil = SPUtility.getInstance(context);
		return sputil.getApplicationPreference(PROJECT_ID);
	}

	/**
	 * Push 토큰 설정
	 * 
	 * @param context context
	 * @param projectToken project token
	 */
	public static void setProjectToken(Context context, String projectToken) {
		// Unlike the other setters this one is public, so callers outside the package can replace
		// the stored token.
		SPUtility sputil = SPUtility.getInstance(context);
		sputil.saveApplicationPreference(PROJECT_TOKEN, projectToken);
	}

	/**
	 * Push를 받기 위한 토큰
	 * 
	 * @param context context
	 * @return Push를 받기 위한 토큰
	 */
	public static String getProjectToken(Context context) {
		SPUtility sputil = SPUtility.getInstance(context);
		return sputil.getApplicationPreference(PROJECT_TOKEN);
	}

	/**
	 * BelnoVex AppKey 설정
	 * 
	 * @param context context
	 * @param pushAppKey push app key
	 */
	protected static void setPushAppId(Context context, String pushAppKey) {
		SPUtility sputil = SPUtility.getInstance(context);
		sputil.saveApplicationPreference(APP_KEY, pushAppKey);
	}

	/**
	 * Push를 받기 위한 AppKey
	 * 
	 * @param context Activity Context
	 * @return Push를 받기 위한 AppKey
	 */
	public static String getPushAppId(Context context) {
		SPUtility sputil = SPUtility.getInstance(context);
		return sputil.getApplicationPreference(APP_KEY);
	}

	/**
	 * BelnoVex AppSecret 설정
	 * 
	 * @param context context
	 * @param pushAppSecretKey push secret key
	 */
	protected static void setPushAppSecretKey(Context context, String pushAppSecretKey) {
		SPUtility sputil = SPUtility.getInstance(context);
		sputil.saveApplicationPreference(APP_SECRET, pushAppSecretKey);
	}

	/**
	 * Push를 받기 위한 AppSecret
	 * 
	 * @param context Activity Context
	 * @return Push를 받기 위한 AppSecret
	 */
	public static String getPushAppSecretKey(Context context) {
		SPUtility sputil = SPUtility.getInstance(context);
		return sputil.getApplicationPreference(APP_SECRET);
	}

	/***
	 * 서버 유니크 디바이스 아이디 가져오기
	 * 
	 * @param context context
	 * @return 디바이스 아이디
	 */
	public static String getDeviceIDX(Context context) {
		// Device index kept by SPUtility under the key IDX.
		SPUtility sputil = SPUtility.getInstance(context);
		return sputil.getApplicationPreference(TOKEN_IDX);
	}
}
