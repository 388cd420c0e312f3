/*
 * Chains the SDK calls in order: startApp, then setDevice. Only after registration answers, with
 * success or with the 504 for an already registered token, does it set a tag and an identity and
 * read the push list. The first push of the list then has its content read and, if the content has
 * an image URL, its image. The static firstPush and done are read by the launcher; done turns true
 * on the last answer of the chain, whether that answer is an error or not.
 */
package kr.co.belnovex.example;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;

import kr.co.belnovex.android.BelnoVexBasedActivity;
import kr.co.belnovex.android.GCMBelnoVexManager;
import kr.co.belnovex.android.GCMConstants;
import kr.co.belnovex.android.NetworkUtility.NetworkArrayListener;
import kr.co.belnovex.android.NetworkUtility.NetworkBitmapListener;
import kr.co.belnovex.android.NetworkUtility.NetworkDataListener;
import kr.co.belnovex.android.NetworkUtility.NetworkObjectContentListener;
import kr.co.belnovex.android.NetworkUtility.NetworkObjectListener;
import kr.co.belnovex.android.dataset.PushContent;
import kr.co.belnovex.android.dataset.PushList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An app's activity: registers the device, sets a tag and an identity, reads the push list, the
 * first push and its image, and prints every answer.
 */
public class MainActivity extends BelnoVexBasedActivity {

	/** The first push of the list, once read; done when its content (and image) have answered. */
	static PushList firstPush;
	/**
	 * volatile, so the launcher's polling loop sees the value set from a listener.
	 */
	static volatile boolean done;

	private GCMBelnoVexManager manager;

	/**
	 * For example, print("setDevice", "200", "ok", null) prints "setDevice: code 200, message ok";
	 * a non-null data adds ", data" and its text.
	 */
	static void print(String call, String code, String message, Object data) {
		System.out.println(call + ": code " + code + ", message " + message + (data == null ? "" : ", data " + data));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = GCMBelnoVexManager.getInstance(this);
		manager.startApp();
		manager.setDevice(new NetworkDataListener() {
			@Override
			public void onError(String code, String message) {
				print("setDevice", code, message, null);
				// 504 means the device is already registered, so the chain goes on as it does
				// after a success.
				if (code.equals("504")) {
					registered();
				}
			}

			@Override
			public void onComplete(String code, String message, ArrayList<?> DataList, Integer TotalArticleCount, Integer CurrentPageNo) {
				// The IDX is read back from GCMConstants, where the SDK keeps it after
				// registering.
				print("setDevice", code, message, "IDX " + GCMConstants.getDeviceIDX(MainActivity.this));
				registered();
			}

			@Override
			public void onCancel() {
				print("setDevice", "", "cancelled", null);
			}
		});
	}

	private void registered() {
		// setTag, setIdentity and getPushList are started one after another without waiting for
		// each other; only getPushList leads further.
		manager.setTag("news", new NetworkArrayListener() {
			@Override
			public void onError(String code, String message) {
				print("setTag", code, message, null);
			}

			@Override
			public void onComplete(String code, String message, JSONArray ArrayData, Integer TotalArticleCount, Integer CurrentPageNo) {
				print("setTag", code, message, "tags " + ArrayData);
			}

			@Override
			public void onCancel() {
			}
		});
		manager.setIdentity("demo-user", new NetworkObjectListener() {
			@Override
			public void onError(String code, String message) {
				print("setIdentity", code, message, null);
			}

			@Override
			public void onComplete(String code, String message, JSONObject ObjectData, Integer TotalArticleCount, Integer CurrentPageNo) {
				print("setIdentity", code, message, ObjectData);
			}

			@Override
			public void onCancel() {
			}
		});
		manager.getPushList(new NetworkArrayListener() {
			@Override
			public void onError(String code, String message) {
				print("getPushList", code, message, null);
			}

			@Override
			public void onComplete(String code, String message, JSONArray ArrayData, Integer TotalArticleCount, Integer CurrentPageNo) {
				print("getPushList", code, message, ArrayData);
				// An empty or null list ends the chain here without setting done.
				if (ArrayData != null && ArrayData.length() > 0) {
					firstPush = new PushList();
					// Only msgTag and mode of the first entry are copied; the launcher builds its
					// pushed message from both.
					firstPush.msgTag = ArrayData.optJSONObject(0).optString("msgTag");
					firstPush.mode = ArrayData.optJSONObject(0).optString("mode");
					readFirstPush();
				}
			}

			@Override
			public void onCancel() {
			}
		});
	}

	private void readFirstPush() {
		manager.getPushContent(firstPush, new NetworkObjectContentListener() {
			@Override
			public void onError(String code, String message) {
				print("getPushContent", code, message, null);
				done = true;
			}

			@Override
			public void onComplete(String code, String message, JSONObject ObjectData) {
				print("getPushContent", code, message, ObjectData);
				// Without an image URL there is nothing more to fetch, so the chain ends here.
				if (ObjectData.optString(PushContent.IMGURL).length() == 0) {
					done = true;
					return;
				}
				manager.getAttatchedImageURL(ObjectData, new NetworkBitmapListener() {
					@Override
					public void onError(String code, String message) {
						print("getAttatchedImageURL", code, message, null);
						done = true;
					}

					@Override
					public void onComplete(String code, String message, Bitmap bitmap) {
						// The bitmap's size is printed to show that the image was decoded.
						print("getAttatchedImageURL", code, message, "image " + bitmap.getWidth() + "x" + bitmap.getHeight());
						done = true;
					}

					@Override
					public void onCancel() {
					}
				});
			}

			@Override
			public void onCancel() {
			}
		});
	}
}
