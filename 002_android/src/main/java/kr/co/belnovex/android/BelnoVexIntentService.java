/*
 * Filters incoming push intents before passing them to a listener the caller supplies. A stored
 * ENABLE preference that is present and false blocks every message. Only the RECEIVE action
 * passes, and a message whose msgTag equals the previous one is dropped. The last tag lives in a
 * static field, so the duplicate check spans every instance in the process.
 */
package kr.co.belnovex.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class BelnoVexIntentService extends GCMBaseIntentService{

	private static String messageIdx = "";
	
	@Override
	protected void onError(Context context, String message) {

	}

	@Override
	protected void onMessage(Context context, Intent intent) {
	}
	
	protected void onMessage(Context context, Intent intent,onMessageListener listener ){
		SPUtility util = SPUtility.getInstance(context);
		if (util.applicationPreferenceContains("ENABLE")) {
			if (util.getApplicationPreference("ENABLE", false) == false) {
				Log.e("=== 수신 거부인 경우", "메시지 거부");
				return;
			}
		}

		if (intent != null
				&& intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			
			// 같은 메시지 태그가 연속으로 들어오면 중복으로 보고 무시한다.
			if (messageIdx != null && messageIdx.equals(intent.getStringExtra("data.msgTag"))) {
				return;
			}else {
				// A missing tag stores null, so the next message is never treated as a duplicate.
				messageIdx = intent.getStringExtra("data.msgTag");
			}
			listener.onMessage(context,intent);
		}
	}
	
	protected interface onMessageListener {
		void onMessage(Context context, Intent _intent);
	}

	@Override
	protected void onRegistered(Context context, String message) {

	}

	@Override
	protected void onUnregistered(Context context, String message) {

	}

}
