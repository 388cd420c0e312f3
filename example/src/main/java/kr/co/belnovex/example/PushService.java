/*
 * Receives a pushed message through the SDK's base service, which calls the listener passed to
 * onMessage. The listener logs the msgTag and reports the push as opened with checkPush. checked
 * turns true on either answer, and the launcher waits on it.
 */
package kr.co.belnovex.example;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import kr.co.belnovex.android.BelnoVexIntentService;
import kr.co.belnovex.android.GCMBelnoVexManager;
import kr.co.belnovex.android.NetworkUtility.NetworkDataListener;

/**
 * The app's push service: a message that the SDK passes on is reported as read.
 */
public class PushService extends BelnoVexIntentService {

	/**
	 * volatile, so the launcher's polling loop sees the value set from the checkPush listener.
	 */
	static volatile boolean checked;

	@Override
	protected void onMessage(Context context, Intent intent) {
		onMessage(context, intent, new onMessageListener() {
			@Override
			public void onMessage(Context context, Intent intent) {
				System.out.println("push received: msgTag " + intent.getStringExtra("data.msgTag"));
				GCMBelnoVexManager.getInstance(context).checkPush(intent, new NetworkDataListener() {
					@Override
					public void onError(String code, String message) {
						MainActivity.print("checkPush", code, message, null);
						checked = true;
					}

					@Override
					public void onComplete(String code, String message, ArrayList<?> DataList, Integer TotalArticleCount, Integer CurrentPageNo) {
						MainActivity.print("checkPush", code, message, DataList);
						checked = true;
					}

					@Override
					public void onCancel() {
					}
				});
			}
		});
	}
}
