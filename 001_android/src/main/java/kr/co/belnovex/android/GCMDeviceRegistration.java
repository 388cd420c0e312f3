package kr.co.belnovex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Registers the device with the push server and sets its receive flag. TOKEN, APPKEY, IDX and
 * ENABLE are kept in the default shared preferences so repeat calls can be skipped.
 */
public class GCMDeviceRegistration {
	private SPUtility util;
	private SharedPreferences preference;
	private Context context;
	protected GCMDeviceRegistration(Context context) {
		this.context = context;
		util = SPUtility.getInstance(context);
		preference = PreferenceManager.getDefaultSharedPreferences(context);
	}
	/***
	 * 푸시 등록을 위한 초기화
	 * 
	 * @param appKey
	 * @param appSecretKey
	 * @param projectId
	 * @param projectToken
	 * @param isPermission
	 * @param listener
	 */
	protected void initPush(String appKey, String appSecretKey, String projectId, String projectToken,
			final boolean isPermission, final NetworkUtility.NetworkDataListener listener) {
		// appKey 체크
		if(appKey == null || appKey.trim().equals("")){
			// Inputs are checked in the order appKey, appSecretKey, projectId, projectToken. Only
			// the first failure is reported (904, 903, 902, 901), and a value that is blank after
			// trim counts as missing.
			if(listener != null) listener.onError("904", "AppKey 정보가 없거나 잘못되었습니다.");
			return;
		}
		// appSecretKey 체크
		if(appSecretKey == null || appSecretKey.trim().equals("")){
			if(listener != null) listener.onError("903", "AppSecretKey 정보가 없거나 잘못되었습니다.");
			return;
		}
		// projectID 체크
		if(projectId == null || projectId.trim().equals("")){
			if(listener != null) listener.onError("902", "구글 프로젝트 아이디 정보가 없거나 잘못되었습니다.");
			return;
		}
		// projectToken 체크
		if(projectToken == null || projectToken.trim().equals("")){
			if(listener != null) listener.onError("901", "Push 토근 정보가 없거나 잘못되었습니다.");
			return;
		}
		// Credentials are saved before the branch below, because the send helpers read these
		// stored values rather than the arguments.
		util.createDirectory(context);		
		// 프로젝트 id 저장
		GCMConstants.setProjectToken(context, projectToken);
		GCMConstants.setProjectID(context, projectId);
		GCMConstants.setPushAppId(context, appKey);
		GCMConstants.setPushAppSecretKey(context, appSecretKey);
		saveApplicationPreference(GCMConstants.vibKey, GCMConstants.vibYes);
		// 이전 토큰값과 비교해서 이전 토큰값이 일치하면 디바이스 입력 생략
		if(projectToken.equals(getApplicationPreference("TOKEN")) && 
				appKey.equals(getApplicationPreference("APPKEY"))) {
			if(listener != null) listener.onError("504", "이미 등록된 토큰입니다.");
			GCMConstants.showLog("이미 등록된 토큰입니다.");
			util.setNode(context, appKey, util.getApplicationPreference("IDX"), projectToken);
		}
		else if(preference.contains("IDX") &&
				appKey.equals(getApplicationPreference("APPKEY")) &&
				!projectToken.equals(getApplicationPreference("TOKEN"))){
			GCMConstants.showLog("change token");
			changeToken(listener);
		}
		else if(util.getPackageName(context).equals(util.getFileValue(context, appKey, "PACKAGE", 2)) &&
				appKey.equals(util.getFileValue(context, appKey, "APP", 3))){
			GCMConstants.showLog("xml chg");
			changeToken(listener);
		}
		else {
			GCMConstants.showLog("set device");
			sendAPIkey(listener);
		}
	}

	/***
	 * 푸시 수신 및 거부 설정하는 함수
	 * 
	 * @param appKey
	 * @param appSecretKey
	 * @param projectID
	 * @param projectToken
	 * @param pushReceive
	 * @param listener
	 */
	protected void setPush(String appKey, String appSecretKey, String projectID, String projectToken, boolean pushReceive,
			final NetworkUtility.NetworkDataListener listener) {
		// appKey 체크
		if(appKey == null || appKey.trim().equals("")){
			if(listener != null) listener.onError("904", "AppKey 정보가 없거나 잘못되었습니다.");
			return;
		}
		// appSecretKey 체크
		if(appSecretKey == null || appSecretKey.trim().equals("")){
			if(listener != null) listener.onError("903", "AppSecretKey 정보가 없거나 잘못되었습니다.");
			return;
		}		
		// projectID 체크
		if(projectID == null || projectID.trim().equals("")){
			if(listener != null) listener.onError("902", "구글 프로젝트 아이디 정보가 없거나 잘못되었습니다.");
			return;
		}
		// projectToken 체크
		if(projectToken == null || projectToken.trim().equals("")){
			if(listener != null) listener.onError("901", "Push 토근 정보가 없거나 잘못되었습니다.");
			return;
		}		

		// 프로젝트 id 저장
		GCMConstants.setProjectToken(context, projectToken);
		GCMConstants.setProjectID(context, projectID);
		GCMConstants.setPushAppId(context, appKey);
		GCMConstants.setPushAppSecretKey(context, appSecretKey);
		saveApplicationPreference(GCMConstants.vibKey, GCMConstants.vibYes);
		GCMConstants.showLog("사용자 수신여부 : " + pushReceive);
		GCMConstants.showLog("저장된 수신여부 " + getApplicationPreference("ENABLE", false));
		GCMConstants.showLog("pref 저장 여부 : " + preference.contains("ENABLE"));
		// 수신 여부가 저장되어 있고 요청 값과 같은지 체크
		if(!preference.contains("ENABLE") || pushReceive != getApplicationPreference("ENABLE", false)){
			setAPIkey(pushReceive, listener);
		}
		else {
			// 이미 같은 값으로 등록되어 있는 경우
			if(listener != null) listener.onError("201", "이미 등록되어 있습니다.");
		}
	}

	/***
	 * device 등록 함수
	 * @param listener 
	 */
	private void sendAPIkey(final NetworkUtility.NetworkDataListener listener) {
		GCMConstants.showLog("projectId ::: "+GCMConstants.getProjectID(context));
		GCMConstants.showLog("token ::: "+GCMConstants.getProjectToken(context));
		GCMConstants.showLog("appId ::: "+GCMConstants.getPushAppId(context));
		GCMConstants.showLog("appSecret ::: ****");

		NetworkUtility utility = new NetworkUtility(context);		
		utility.setDevice(
				GCMConstants.getPushAppId(context),
				GCMConstants.getPushAppSecretKey(context),
				GCMConstants.getProjectToken(context), 
				new NetworkUtility.NetworkDeviceListener() {

					@Override
					public void onError(String Code, String Message) {
						saveApplicationPreference("key_reg", false);
						if(listener != null) listener.onError(Code, Message);
					}

					@Override
					public void onComplete(String Code, String Message, String IDX) {
						saveApplicationPreference("key_reg", true);
						// key_reg is true on any response, but IDX, TOKEN and APPKEY are stored
						// only for codes 200, 201 or 504. ENABLE is cleared, so the next setPush
						// always calls the server.
						if(Code.equals("200") || Code.equals("201") || Code.equals("504")) {
							saveApplicationPreference("IDX", IDX);
							saveApplicationPreference("TOKEN", GCMConstants.getProjectToken(context));
							saveApplicationPreference("APPKEY", GCMConstants.getPushAppId(context));
							removeApplicationPreference("ENABLE");
							util.setNode(context, GCMConstants.getPushAppId(context), IDX, GCMConstants.getProjectToken(context));
						}
						if(listener != null) listener.onComplete(Code, Message, null,-1,-1);
					}
					@Override
					public void onCancel() {
						if(listener != null) listener.onCancel();
					}
				});		
	}

	private void changeToken(final NetworkUtility.NetworkDataListener listener) {
		GCMConstants.showLog("token ::: "+GCMConstants.getProjectToken(context));
		GCMConstants.showLog("appId ::: "+GCMConstants.getPushAppId(context));
		GCMConstants.showLog("appSecret ::: ****");
		GCMConstants.showLog("idx ::: "+getApplicationPreference("IDX"));

		final String strAppKey = GCMConstants.getPushAppId(context);
		final String strSecretKey = GCMConstants.getPushAppSecretKey(context);
		final String strToken = GCMConstants.getProjectToken(context);

		GCMConstants.showLog("file : "+util.getFileValue(context, strAppKey, "IDX", 4));		
		String idx = util.getFileValue(context, strAppKey, "IDX", 4);
		// The file value wins, and the preference IDX is used only when the file has none. An
		// empty result falls back to a full registration.
		final String strIDX = (idx != null && !idx.equals(""))?idx:preference.getString("IDX", "");
		GCMConstants.showLog("f idx : "+idx+" | p idx : "+preference.getString("IDX", "")+" | idx : "+strIDX);

		if(strIDX==null || strIDX.equals("")) {
			sendAPIkey(listener);
		}
		else {
			NetworkUtility utility = new NetworkUtility(context);
			utility.chgDeviceToken(strAppKey, strSecretKey, strToken, strIDX, 
					new NetworkUtility.NetworkDeviceListener() {
				@Override
				public void onError(String Code, String Message) {
					// On code 404 the node and the IDX, TOKEN and APPKEY entries are removed and a
					// new registration is sent.
					if(Code.equals("404")){
						util.deleteNode(context, strAppKey);
						removeApplicationPreference("IDX");
						removeApplicationPreference("TOKEN");
						removeApplicationPreference("APPKEY");
						sendAPIkey(listener);
					}
					else {
						if(listener != null) listener.onError(Code, Message);
					}					
				}

				@Override
				public void onComplete(String Code, String Message, String IDX) {					
					if(Code.equals("200") || Code.equals("201")){
						saveApplicationPreference("TOKEN", strToken);
						saveApplicationPreference("APPKEY", strAppKey);
						// The IDX that was sent is stored; the IDX in the response is ignored.
						saveApplicationPreference("IDX", strIDX);
						util.setNode(context, GCMConstants.getPushAppId(context), strIDX, GCMConstants.getProjectToken(context));
					}
					if(listener != null) listener.onComplete(Code, Message, null,-1,-1);
				}

				@Override
				public void onCancel() {
					if(listener!=null)	listener.onCancel();
				}
			});
		}
	}
	/***
	 * 푸시 수신 여부 설정 함수
	 * @param pushReceive 
	 * @param listener 
	 */
	private void setAPIkey(final boolean pushReceive, final NetworkUtility.NetworkDataListener listener) {
		GCMConstants.showLog("projectId ::: "+GCMConstants.getProjectID(context));
		GCMConstants.showLog("token ::: "+GCMConstants.getProjectToken(context));
		GCMConstants.showLog("appId ::: "+GCMConstants.getPushAppId(context));
		GCMConstants.showLog("appSecret ::: ****");
		// 기기 등록이 안 된 상태에서 수신을 켜면 기기 등록부터 한다.
		if(!getApplicationPreference("key_reg", false) && pushReceive) {
			sendAPIkey(listener);
			return;
		}

		NetworkUtility utility = new NetworkUtility(context);
		utility.setBePushApp(
				GCMConstants.getPushAppId(context),
				GCMConstants.getPushAppSecretKey(context),
				GCMConstants.getProjectToken(context), 
				pushReceive,
				new NetworkUtility.NetworkDataListener() {
					@Override
					public void onError(String Code, String Message) {
						if(listener != null) listener.onError(Code, Message);
					}
					@Override
					public void onComplete(String Code, String Message, ArrayList<?> DataList, Integer TotalArticleCount, Integer CurrentPageNo) {
						if(Code.equals("200")) {
							GCMConstants.showLog("푸시 수신 여부 : "+pushReceive);
							// ENABLE is saved only on code 200, so a failed call keeps the
							// previous setting and the next setPush tries again.
							saveApplicationPreference("ENABLE", pushReceive);
						}
						if(listener != null) listener.onComplete(Code, Message, DataList, TotalArticleCount, CurrentPageNo);
					}
					@Override
					public void onCancel() {
						if(listener!=null) listener.onCancel();
					}
				});
	}

	/***
	 * Preference 저장
	 * 
	 * @param name name
	 * @param val val
	 */
	protected final void saveApplicationPreference(String name, Object val){
		// Blank names and null values are ignored. Anything other than an Integer, Boolean or Long
		// must be a String, otherwise the cast throws ClassCastException.
		if(name == null || name.trim().equals("")) return;
		if (val == null) return;

		if (val instanceof Integer) {
			preference.edit().putInt(name, (Integer)val).commit();
		}
		else if (val instanceof Boolean) {
			preference.edit().putBoolean(name, (Boolean)val).commit();
		}
		else if (val instanceof Long) {
			preference.edit().putLong(name, (Long)val).commit();
		}
		else {
			preference.edit().putString(name, (String)val).commit();
		}
	}

	/***
	 * Preference String 저장 값 가져오기
	 * 
	 * @param key key
	 * @return 저장된 스트링 값
	 */
	protected final String getApplicationPreference(String key){
		return preference.getString(key, "");
	}

	/***
	 * Preference Long 저장 값 가져오기
	 * 
	 * @param key key
	 * @return Long 값
	 */
	protected final long getApplicationPreference(String key, long defValue){
		// getLong throws ClassCastException if the key holds another type.
		return preference.getLong(key, defValue);
	}

	/***
	 * Preference Boolean 저장 값 가져오기
	 * 
	 * @param key key
	 * @param defValue 기본 값. 만일 키 값이 없으면 defValue값으로 메소드 결과 값 설정
	 * @return Boolean 값
	 */
	protected final boolean getApplicationPreference(String key, boolean defValue){
		return preference.getBoolean(key, defValue);
	}

	/***
	 * Preference int 저장 값 가져오기
	 * 
	 * @param key key
	 * @param defValue 기본 값. 만일 키 값이 없으면 defValue값으로 메소드 결과 값 설정
	 * @return int 값
	 */
	protected final int getApplicationPreference(String key, int defValue){
		return preference.getInt(key, defValue);
	}

	/***
	 * Preference 값 삭제하기
	 * 
	 * @param key key
	 */
	protected final void removeApplicationPreference(String key){
		// commit blocks until the removal is written.
		preference.edit().remove(key).commit();
		GCMConstants.showLog("saving pref "+preference.contains(key));
	}
}
