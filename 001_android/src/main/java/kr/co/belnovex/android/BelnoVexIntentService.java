package kr.co.belnovex.android;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

public class BelnoVexIntentService extends GCMBaseIntentService {
	/**
	 * Last handled message tag, shared by all instances; a message repeating this tag is dropped
	 * as a duplicate.
	 */
	private static String messageIdx = "";
	@Override
    protected void onRegistered(Context context, String registrationId) {
    }
	@Override
    protected void onUnregistered(Context context, String registrationId) {
    }
	@Override
    protected void onMessage(Context context, Intent intent) { }
	@Override
    protected void onError(Context context, String errorId) { }
	/***
	 * 메시지 정보 등록하기 위해 호출하는 함수
	 * 
	 * @param context context
	 * @param intent intent
	 * @param mListener 메시지 콜백 처리를 위한 Listener
	 */
	protected void onMessage(Context context, Intent intent, onMessageListener mListener) {
		SPUtility util = SPUtility.getInstance(context);
		// Messages are refused only when ENABLE is stored as false; a missing key lets them
		// through.
		if(util.applicationPreferenceContains("ENABLE") &&
				util.getApplicationPreference("ENABLE", false)==false) {
			GCMConstants.showLog("메세지 거부");
			return;
		}
		if(intent != null && intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")){
			if(messageIdx != null && messageIdx.equals(intent.getStringExtra("data.msgTag"))){
				return;
			}
			else {
				messageIdx = intent.getStringExtra("data.msgTag");
			}
			// The listener is called without a null check, so callers must pass one.
			mListener.onMessage(context, intent);
		}
		else {
			return;
		}
	}
	/***
	 * 메시지 콜백 처리를 위한 Listener 인터페이스
	 * 
	 */
	protected interface onMessageListener {
		/***
		 * Push 메시지가 왔을 때 수행하는 함수
		 * 
		 * @param context context
		 * @param intent intent
		 */
		public abstract void onMessage(Context context, Intent intent);
	}
}
