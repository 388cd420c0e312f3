/*
 * Registers the device with the push server and switches push receipt on or off, keeping the
 * results in the default SharedPreferences. initPush and setPush both validate the four
 * credentials, save them through GCMConstants and turn vibration on. initPush then reports an
 * existing registration, swaps the token through changeToken, or runs a full registration through
 * sendAPIkey. setPush calls setBePushApp through setAPIkey unless the stored ENABLE already
 * matches. The keys IDX, TOKEN, APPKEY, key_reg and ENABLE written by the callbacks decide which
 * branch later calls take, and outcomes reach the caller only through the listener, which may be
 * null.
 */
package kr.co.belnovex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

public class GCMDeviceRegistration {

	private Context context;
	private SPUtility util;
	/**
	 * Holds IDX, TOKEN, APPKEY, key_reg and ENABLE; the helper methods at the end read and write
	 * only this store, while credentials go through SPUtility.
	 */
	private SharedPreferences preference;

	protected GCMDeviceRegistration(Context context) {
		this.context = context;
		util = SPUtility.getInstance(context);
		preference = PreferenceManager.getDefaultSharedPreferences(context);
	}

	
	/**
	 * Checks run in the order app key, secret, project ID, token, and only the first failure is
	 * reported; for example, a blank key with a null secret yields just 904. Blank means empty
	 * after trim. With isPermission true, successful paths also record the registration through
	 * util.setNode, and an extra branch consults SPUtility's per-app file.
	 */
	protected void initPush(String appId, String appSecret,
			String projectId, String token ,final boolean isPermission,final NetworkUtility.NetworkDataListener listener) {

		// appKey 유효성 체크
		if (appId == null || appId.trim().equals("")) {
			if (listener != null) {
				listener.onError("904",
						"AppKey 정보가 없거나 잘못되었습니다.");
			}
			return;
		}

		// AppSecretKey 유효성 체크
		if (appSecret == null || appSecret.trim().equals("")) {
			if (listener != null) {
				listener.onError("903",
						"AppSecretKey 정보가 없거나 잘못되었습니다.");
			}
			return;
		}

		
		// 구글 프로젝트 ID 유효성 체크
		if (projectId == null || projectId.trim().equals("")) {
			if (listener != null) {
				listener.onError("902",
						"구글 프로젝트 아이디 정보가 없거나 잘못되었습니다.");
			}
			return;
		}

		// token 유효성 체크
		if (token == null || token.trim().equals("")) {
			if (listener != null) {
				listener.onError("901",
						"Push 토근 정보가 없거나 잘못되었습니다.");
			}
			return;
		}

		util.createDirectory(context);

		// Credentials are saved before the branch because sendAPIkey and changeToken read them
		// back from GCMConstants instead of taking parameters.
		GCMConstants.setProjectToken(context, token);
		GCMConstants.setProjectID(context, projectId);
		GCMConstants.setPushAppId(context, appId);
		GCMConstants.setPushAppSecretKey(context, appSecret);
		// 진동도 기본으로 설정을 해준다.
		saveApplicationPreference(GCMConstants.vibKey, GCMConstants.vibYes);
		
		
		if (isPermission) {
			// The token and app key match the last successful registration: 504 goes to onError,
			// yet the node is still rewritten, with IDX read through SPUtility rather than this
			// class's preference.
			if(token.equals(getApplicationPreference("TOKEN")) && appId.equals(getApplicationPreference("APPKEY")))
			{
				if (listener != null) {
					listener.onError("504",
							"이미 등록된 토큰입니다.");
				}
				GCMConstants.showLog("이미 등록된 토큰입니다.");
				
				util.setNode(context,appId,
						util.getApplicationPreference("IDX"), token);
				
			}
			else if (preference.contains("IDX")&& appId.equals(getApplicationPreference("APPKEY")) && !token.equals(getApplicationPreference("TOKEN"))) {
				GCMConstants.showLog("change token");
				changeToken(isPermission,listener);
			} 
			else if(util.getPackageName(context).equals(util.getFileValue(
					context, appId, "PACKAGE", 2))&& appId.equals(util.getFileValue(context, appId, "APP", 3))){
					GCMConstants.showLog("xml chg");
					changeToken(isPermission,listener);
			}
			else {
				GCMConstants.showLog("set device");
				sendAPIkey(isPermission,listener);
			}
		}else {
			if(token.equals(getApplicationPreference("TOKEN")) && appId.equals(getApplicationPreference("APPKEY")))
			{
				if (listener != null) {
					listener.onError("504",
							"이미 등록된 토큰입니다.");
				}
				GCMConstants.showLog("이미 등록된 토큰입니다.");
				
			} 
			else if (preference.contains("IDX")&& appId.equals(getApplicationPreference("APPKEY")) && !token.equals(getApplicationPreference("TOKEN"))) {
				GCMConstants.showLog("change token");
				changeToken(isPermission,listener);
			} 
			else {
				GCMConstants.showLog("set device");
				sendAPIkey(isPermission,listener);
			}
		}

	}
	
	/**
	 * Compares the stored ENABLE with the request. Stored true and isEnable true gives 201 on
	 * onError with no network call. When ENABLE is absent the request always goes out, since the
	 * contains check fails first.
	 */
	protected void setPush(final String appId, String appSecret,
			String projectId, String token, final boolean isEnable,final NetworkUtility.NetworkDataListener listener) {

		// appKey 유효성 체크
		if (appId == null || appId.trim().equals("")) {
			if (listener != null) {
				listener.onError("904",
						"AppKey 정보가 없거나 잘못되었습니다.");
			}
			return;
		}

		// AppSecretKey 유효성 체크
		if (appSecret == null || appSecret.trim().equals("")) {
			if (listener != null) {
				listener.onError("903",
						"AppSecretKey 정보가 없거나 잘못되었습니다.");
			}
			return;
		}

		// 구글 프로젝트 ID 유효성 체크
		if (projectId == null || projectId.trim().equals("")) {
			if (listener != null) {
				listener.onError("902",
						"구글 프로젝트 아이디 정보가 없거나 잘못되었습니다.");
			}
			return;
		}

		// token 유효성 체크
		if (token == null || token.trim().equals("")) {
			if (listener != null) {
				listener.onError("901",
						"Push 토근 정보가 없거나 잘못되었습니다.");
			}
			return;
		}

		GCMConstants.setProjectToken(context, token);
		GCMConstants.setProjectID(context, projectId);
		GCMConstants.setPushAppId(context, appId);
		GCMConstants.setPushAppSecretKey(context, appSecret);
		// 진동도 기본으로 설정을 해준다.
		saveApplicationPreference(GCMConstants.vibKey, GCMConstants.vibYes);
		
		GCMConstants.showLog("사용자 수신여부 : " + isEnable);
		GCMConstants.showLog("저장된 수신여부 " +getApplicationPreference("ENABLE", false));
		GCMConstants.showLog("pref 저장 여부 : " +preference.contains("ENABLE"));
		
		 if (preference.contains("ENABLE") && (isEnable == getApplicationPreference("ENABLE", false))) {
			if (listener != null) {
				listener.onError("201", "이미 등록되어 있습니다.");
			}
		} else {
			setAPIkey(isEnable,listener);
		}
	}

	//기기 등록
	private void sendAPIkey(final boolean isPermission,final NetworkUtility.NetworkDataListener listener ) {

		GCMConstants.showLog("projectId ::: "
				+ GCMConstants.getProjectID(context)
				);
		GCMConstants.showLog("token ::: "
				+ GCMConstants.getProjectToken(context));
		GCMConstants.showLog("appId ::: "
				+ GCMConstants.getPushAppId(context));
		GCMConstants.showLog("appSecret ::: "
				+ GCMConstants.getPushAppSecretKey(context));
		

		final NetworkUtility utility = new NetworkUtility(context);
		utility.setDevice(GCMConstants.getPushAppId(context), GCMConstants.getPushAppSecretKey(context),
				GCMConstants.getProjectToken(context),new NetworkUtility.NetworkDeviceListener() {
			
					@Override
					public void onError(String code, String message) {
						saveApplicationPreference("key_reg", false);
						if (listener != null) {
							listener.onError(code, message);
						}
					}
					
					@Override
					public void onComplete(String code, String message, String idx) {
						saveApplicationPreference("key_reg", true);
						if (code.equals("200") || code.equals("201") || code.equals("504")) {
							saveApplicationPreference("IDX", idx);
							saveApplicationPreference("TOKEN", GCMConstants.getProjectToken(context));
							saveApplicationPreference("APPKEY", GCMConstants.getPushAppId(context));
							// Clearing ENABLE makes the next setPush send its request.
							// BelnoVexIntentService treats the missing key as receiving allowed.
							removeApplicationPreference("ENABLE");
							if (isPermission) {
								util.setNode(context,GCMConstants.getPushAppId(context),idx, GCMConstants.getProjectToken(context));
							}
						}
						if (listener != null) {
							// Registration returns no list, so the data listener gets null and -1
							// for both counts.
							listener.onComplete(code, message,null,-1,-1);
						}
					}
					
					@Override
					public void onCancel() {
						if (listener != null) {
							listener.onCancel();
						}
					}
				});
	}

	/**
	 * Swaps the server-side token for the device identified by IDX. The stored IDX is used when
	 * present, otherwise SPUtility's file value, though that fallback is computed either way as a
	 * method argument.
	 */
	private void changeToken(boolean isPermission, final NetworkUtility.NetworkDataListener listener) {
		
		GCMConstants.showLog("token ::: "
				+ GCMConstants.getProjectToken(context));
		GCMConstants.showLog("appId ::: "
				+ GCMConstants.getPushAppId(context));
		GCMConstants.showLog("appSecret ::: "
				+ GCMConstants.getPushAppSecretKey(context));
		GCMConstants.showLog("idx ::: "
				+ getApplicationPreference("IDX"));
		
		final String strAppKey = GCMConstants.getPushAppId(context);
		final String strSecretKey = GCMConstants.getPushAppSecretKey(context);
		final String strToken = GCMConstants.getProjectToken(context);
		
		final String strIDX = preference
				.getString("IDX", util.getFileValue(context,strAppKey,"IDX",4));

		Log.e("strAppKey", strAppKey);
		Log.e("strIDX", strIDX);
		Log.e("strToken", strToken);

		NetworkUtility utility = new NetworkUtility(context);

		utility.chgDeviceToken(strAppKey, strSecretKey, strToken,
				strIDX, new NetworkUtility.NetworkDeviceListener() {

					@Override
					public void onError(String code, String message) {
						if (listener != null) {
							listener.onError(code, message);
						}
					}

					@Override
					public void onComplete(String code,
							String message, String idx) {

						// Only 200 and 201 store the new token and app key; IDX is not rewritten
						// here, and setNode uses the idx the server returned.
						if (code.equals("200") || code.equals("201")) {
							saveApplicationPreference("TOKEN", strToken);
							saveApplicationPreference("APPKEY", strAppKey);
							if (isPermission) {
								util.setNode(context,GCMConstants.getPushAppId(context),idx, GCMConstants.getProjectToken(context));
							}
						}
						if (listener != null) {
							listener.onComplete(code, message,null,-1,-1);
						}
					

					}

					@Override
					public void onCancel() {
						if (listener != null) {
							listener.onCancel();
						}

					}

				});
	}
	
	//수신 거부 관련
	//기기 및 푸쉬 수신여부 등록
	private void setAPIkey(final boolean isEnable,final NetworkUtility.NetworkDataListener listener ) {

		GCMConstants.showLog("projectId ::: "
				+ GCMConstants.getProjectID(context));
		GCMConstants.showLog("token ::: "
				+ GCMConstants.getProjectToken(context));
		GCMConstants.showLog("appId ::: "
				+ GCMConstants.getPushAppId(context));
		GCMConstants.showLog("appSecret ::: "
				+ GCMConstants.getPushAppSecretKey(context));
		
		// 기기 등록이 안 된 상태에서 수신을 켜면 기기 등록부터 한다.
		if(!getApplicationPreference("key_reg", false) && isEnable){
			sendAPIkey(false, listener);
			return;
		}

		final NetworkUtility utility = new NetworkUtility(context);
		utility.setBePushApp(GCMConstants.getPushAppId(context), GCMConstants.getPushAppSecretKey(context),
				GCMConstants.getProjectToken(context),isEnable,new NetworkUtility.NetworkDataListener() {
					
					@Override
					public void onError(String code, String message) {
						if (listener != null) {
							listener.onError(code, message);
						}
					}
					
					@Override
					public void onComplete(String code, String message,
							ArrayList<?> DataList, Integer TotalArticleCount,
							Integer CurrentPageNo) {
						// ENABLE is stored only on 200, so any other code leaves it unchanged and
						// the next setPush with the same value sends the request again.
						if (code.equals("200")) {
							GCMConstants.showLog("푸시 수신 여부 : " +isEnable);
							saveApplicationPreference("ENABLE", isEnable);
						}
						if (listener != null) {
							listener.onComplete(code, message, DataList, TotalArticleCount, CurrentPageNo);
						}
					}
					
					@Override
					public void onCancel() {
						if (listener != null) {
							listener.onCancel();
						}
					}
				});
	}

	/**
	 * SPUtility를 거치지 않고 기본 SharedPreferences에 직접 저장한다.
	 */
	protected final void saveApplicationPreference(String _key,
			Object _object) {
		// Blank keys and null values are dropped without any signal to the caller.
		if (_key == null || _key.trim().equals("")) {
			return;
		}
		if (_object == null) {
			return;
		}

		// Anything that is not an Integer, Boolean or Long must be a String, or the cast throws.
		// commit() writes synchronously, so callers can read the value right after.
		if (_object instanceof Integer) {
			preference.edit().putInt(_key, (Integer) _object).commit();
		} else if (_object instanceof Boolean) {
			preference.edit().putBoolean(_key, (Boolean) _object).commit();
		} else if (_object instanceof Long) {
			preference.edit().putLong(_key, (Long) _object).commit();
		} else {
			preference.edit().putString(_key, (String) _object).commit();
		}
	}

	/**
	 * A missing key yields an empty string, so on a fresh install the token and app key
	 * comparisons in initPush fail, since both inputs were checked non-blank.
	 */
	protected final String getApplicationPreference(String _key) {

		return preference.getString(_key, "");

	}
	
	/**
	 * The overload is chosen by the default's type. As with SharedPreferences generally, reading a
	 * key stored under another type throws ClassCastException, so ENABLE and key_reg must be read
	 * with a boolean default.
	 */
	protected final long getApplicationPreference(String _key, long _defValue) {
		return preference.getLong(_key, _defValue);

	}
	
	protected final boolean getApplicationPreference(String _key, boolean _defValue) {
		return preference.getBoolean(_key, _defValue);

	}
	
	protected final int getApplicationPreference(String _key, int _defValue) {
		return preference.getInt(_key, _defValue);

	}
	
	/**
	 * commit applies the removal synchronously; the log then reports whether the key is still
	 * present.
	 */
	protected final void removeApplicationPreference(String _key) {
		preference.edit().remove(_key).commit();

		GCMConstants.showLog("saving pref "
				+ preference.contains(_key));
	}



}
