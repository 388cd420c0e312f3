/*
 * Activity base that gets the push manager in onCreate and calls its stopApp in onDestroy.
 */
package kr.co.belnovex.android;

import android.app.Activity;
import android.os.Bundle;

public class BelnoVexBasedActivity extends Activity {
	/***
	 * 핑거푸시 관리객체
	 */
	private GCMBelnoVexManager belnovexManager = null;

	protected void onCreate(Bundle savedInstanceState) {
		belnovexManager = GCMBelnoVexManager.getInstance(this);
		super.onCreate(savedInstanceState);
	}
	protected void onDestroy() {
		super.onDestroy();
		// Fetches the manager again if the field is still null, so stopApp is not called on null.
		if(belnovexManager == null) {
			belnovexManager = GCMBelnoVexManager.getInstance(this);
		}
		belnovexManager.stopApp();
	}
}
