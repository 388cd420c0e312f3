/*
 * Reports an app-open and app-close pair to the server through NetworkUtility, tying the two
 * together by the open timestamp. setAppStart sends the current time and, on success, saves it
 * under gcm_stats_date through gcmReg. setAppStop reads that value back, sends it with the close
 * request and clears it on success, so calls must come in start-then-stop order. Every callback is
 * passed on to the caller's listener, which may be null.
 */
package kr.co.belnovex.android;

import android.content.Context;

import java.util.ArrayList;

public class Statistics {

	private Context context;
	private NetworkInfo networkInfo = null;
	private GCMDeviceRegistration gcmReg = null;
	
	protected Statistics(Context context){
		this.context = context;
		this.networkInfo = new NetworkInfo(this.context);
		this.gcmReg = new GCMDeviceRegistration(this.context);
	}
	
	protected void setAppStart(String appid, String appkey, String tokenid, final NetworkUtility.NetworkDataListener listener){
		// Taken once and kept final so that the stamp sent is the same one onComplete saves.
		final String nowDate = networkInfo.getNowDateString("yyyyMMddHHmmss");
		NetworkUtility network = new NetworkUtility(context);
		network.setOpenApp(appid, appkey, tokenid, "A", nowDate, new NetworkUtility.NetworkDataListener() {
			
			@Override
			public void onError(String errorCode, String msg) {
				if(listener!=null) listener.onError(errorCode, msg);
			}
			
			@Override
			public void onComplete(String jsonStr, String resultCode, ArrayList<?> DataList, Integer TotalArticleCount, Integer CurrentPageNo) {
				// Saved only on success; after an error the previously stored stamp stays.
				gcmReg.saveApplicationPreference("gcm_stats_date", nowDate);
				if(listener!=null) listener.onComplete(jsonStr, resultCode, DataList, TotalArticleCount, CurrentPageNo);
			}
			
			@Override
			public void onCancel() {
				if(listener!=null) listener.onCancel();
			}
		});
	}
	
	protected void setAppStop(String appid, String appkey, String tokenid, final NetworkUtility.NetworkDataListener listener){
		String nowDate = gcmReg.getApplicationPreference("gcm_stats_date");
		// Stop needs a stamp stored by a successful setAppStart; without one no request is made.
		if(nowDate != null && !nowDate.trim().equals("")) {
			NetworkUtility network = new NetworkUtility(context);
			network.setCloseApp(appid, appkey, tokenid, "A", nowDate, new NetworkUtility.NetworkDataListener() {
				
				@Override
				public void onError(String errorCode, String msg) {
					if(listener!=null) listener.onError(errorCode, msg);
				}
				
				@Override
				public void onComplete(String jsonStr, String resultCode, ArrayList<?> DataList, Integer TotalArticleCount, Integer CurrentPageNo) {
					// Cleared so that a second stop without a new start falls into the error
					// branch.
					gcmReg.saveApplicationPreference("gcm_stats_date", "");
					if(listener!=null) listener.onComplete(jsonStr, resultCode, DataList, TotalArticleCount, CurrentPageNo);
				}
				
				@Override
				public void onCancel() {
					if(listener!=null) listener.onCancel();
				}
			});
		}
		else {
			if(listener!=null) {
				// Reports code "900" with a message saying no start statistic was recorded.
				listener.onError("900", "시작 통계가 설정되지 않아 종료 통계를 설정할 수 없습니다.");
			}
		}
	}
}
