/*
 * Gives an app one entry point to a push-messaging service. getInstance loads keys from a bundled
 * properties asset into static fields. Most public methods then pass those keys, plus the GCM
 * registration ID from GCMRegistrar, to NetworkUtility or GCMDeviceRegistration, which report back
 * through listener callbacks. setDevice must run first: it starts GCM registration once, polls
 * every two seconds until an ID exists, and then registers the device. startApp and stopApp poll
 * the running-task list and send start or stop statistics as the app enters or leaves the
 * foreground, with the static isStopFlag recording which was sent last; createDirectory and the
 * XML helpers keep a per-package, per-key device record in a file on external storage.
 */
package kr.co.belnovex.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Xml;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kr.co.belnovex.android.NetworkUtility.NetworkArrayListener;
import kr.co.belnovex.android.NetworkUtility.NetworkBitmapListener;
import kr.co.belnovex.android.NetworkUtility.NetworkContentListener;
import kr.co.belnovex.android.NetworkUtility.NetworkDataListener;
import kr.co.belnovex.android.NetworkUtility.NetworkObjectContentListener;
import kr.co.belnovex.android.NetworkUtility.NetworkObjectListener;
import kr.co.belnovex.android.dataset.DeviceInfo;
import kr.co.belnovex.android.dataset.PushContent;
import kr.co.belnovex.android.dataset.PushList;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * HandlerLeak is suppressed because the two anonymous Handler subclasses below hold a reference to
 * this manager while their delayed messages are queued.
 */
@SuppressLint("HandlerLeak")
public class GCMBelnoVexManager {
	/**
	 * The constant names, taken through toString, are sent as the tag-list type: getDeviceTag
	 * sends device and getAllTag sends app.
	 */
	public enum TagType {
		device, app
	}

	/**
	 * Created once by getInstance; the deprecated constructors can make further instances that do
	 * not replace it.
	 */
	private static GCMBelnoVexManager singleton = null;
	/**
	 * Shared by every instance and replaced on each getInstance call, so the last caller's context
	 * is the one used by all later network, preference and file calls.
	 */
	private static Context mContext = null;

	/**
	 * Starts true, so the first time the app is seen in the foreground a start statistic is sent;
	 * isActivityTop sets it false after a start and true after a stop, so each transition is
	 * reported once.
	 */
	protected static boolean isStopFlag = true;

	/**
	 * These four are filled from the properties asset by GetProperties on the first getInstance,
	 * and stay empty strings if the asset or a key is missing.
	 */
	private static String APP_KEY = "";
	private static String APP_SECRET = "";
	private static String GOOGLE_API_KEY = "";
	private static String GOOGLE_PROJECT_ID = "";

	/**
	 * Replaces the shared context on every call but creates the singleton and reads the properties
	 * only once. The Handler fields are built in the constructor, so the first call must come from
	 * a thread with a Looper, usually the main thread.
	 */
	public static GCMBelnoVexManager getInstance(Context c) {
		mContext = c;

		if (singleton == null) {
			singleton = new GCMBelnoVexManager();
			GetProperties();
		}

		return singleton;
	}

	/**
	 * Turns the server's escape tokens back into characters: <br> becomes a newline, <bs> a
	 * backslash and <quat> a double quote, so a<br>b becomes a, newline, b. origin must not be
	 * null, since replace is called on it directly.
	 */
	public String getText(String origin) {
		String result = origin;

		result = result.replace("<br>", "\n");
		result = result.replace("<bs>", "\\");
		result = result.replace("<quat>", "\"");

		return result;
	}

	/**
	 * Parses a push code string such as CD:1;IM:0;PT:N, URL-encoded in UTF-8, into the object
	 * {CD:1, IM:0, PT:N}. Returns an empty object for null input or on a decoding or JSON error.
	 */
	public JSONObject getReceiveCode(String code) {
		JSONObject object = new JSONObject();
		try {
			String[] CD = null;
			String[] IM = null;
			String[] PT = null;

			// Splitting happens after URL-decoding, so an encoded semicolon in the raw string also
			// acts as a separator.
			String[] resultCode = code == null ? new String[0] : URLDecoder.decode(code, "UTF-8").split(";");
			for (int i = 0; i < resultCode.length; i++) {
				// Segments are classified by substring in the order CD, IM, PT, so a segment
				// containing both CD and PT counts as CD. A later segment of the same kind
				// replaces an earlier one.
				if (resultCode[i].contains("CD")) {
					GCMConstants.showLog("CD ::: " + resultCode[i]);
					CD = resultCode[i].split(":");
					GCMConstants.showLog("CD ::: " + CD);
				} else if (resultCode[i].contains("IM")) {
					GCMConstants.showLog("CD ::: " + resultCode[i]);
					IM = resultCode[i].split(":");
					GCMConstants.showLog("IM ::: " + IM);

				} else if (resultCode[i].contains("PT")) {
					GCMConstants.showLog("CD ::: " + resultCode[i]);
					PT = resultCode[i].split(":");
					GCMConstants.showLog("PT ::: " + PT);

				}

			}

			// The key is the text before the first colon and the value is the text up to the
			// second colon, so CD:a:b stores CD=a, and a segment without a colon is dropped.
			// checkPush(Intent) reads the key PT exactly, so a segment written as " PT:N" would
			// not be found there.
			if (CD != null && CD.length > 1)
				object.put(CD[0], CD[1]);
			if (IM != null && IM.length > 1)
				object.put(IM[0], IM[1]);
			if (PT != null && PT.length > 1)
				object.put(PT[0], PT[1]);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return object;
	}

	/**
	 * Scans the object's keys linearly for an exact match; any exception during iteration yields
	 * false.
	 */
	private boolean isObjectKey(JSONObject object, String objectKey) {
		try {

			for (Iterator i = object.keys(); i.hasNext();) {
				String key = i.next().toString();
				if (key.equals(objectKey)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Waits 10 seconds, then lets startApp_handler poll until the app is in the foreground, at
	 * which point isActivityTop sends the start statistic.
	 */
	public void startApp() {
		startApp_handler.sendEmptyMessageDelayed(0, 10000);
	}

	/**
	 * Waits 10 seconds, then stopApp_handler keeps polling while the app is still on top. The stop
	 * statistic goes out from isActivityTop on the first check that finds the app gone.
	 */
	public void stopApp() {
		stopApp_handler.sendEmptyMessageDelayed(0, 10000);
	}

	/**
	 * Re-posts itself every 2 seconds for as long as isActivityTop returns true, with no upper
	 * limit on retries.
	 */
	private Handler stopApp_handler = new Handler() {
		public void handleMessage(Message msg) {
			if (isActivityTop()) {
				stopApp_handler.sendEmptyMessageDelayed(0, 2000);
			}

		};
	};
	/**
	 * Mirror of stopApp_handler: re-polls every 2 seconds while the app is not on top, and stops
	 * once it is.
	 */
	private Handler startApp_handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isActivityTop()) {
				startApp_handler.sendEmptyMessageDelayed(0, 2000);
			}

		};
	};

	/**
	 * Returns whether the top activity of the topmost task has a class name containing this app's
	 * package name. As a side effect it sends a statistic when that answer differs from what
	 * isStopFlag recorded. Example: with isStopFlag true and the app on top, setAppStart is sent,
	 * the flag becomes false and true is returned; the next call with another app on top sends
	 * setAppStop, sets the flag true and returns false.
	 */
	private boolean isActivityTop() {
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Activity.ACTIVITY_SERVICE);
		// Asks for one task, the most recent, so only the topmost task is inspected.
		List<ActivityManager.RunningTaskInfo> info = activityManager.getRunningTasks(1);
		if (info != null && !info.isEmpty() && info.get(0).topActivity.getClassName().indexOf(mContext.getPackageName()) > -1) { // 어플리케이션 실행
			GCMConstants.showLog(":::::::::::::" + info.get(0).topActivity.getClassName());
			if (isStopFlag) { // 포그라운드 진입하면 백그라운드 통계 check변수를 false로 바꾸고 스타트 통계를 보냄
				GCMConstants.showLog("start");
				Statistics stats = new Statistics(mContext);
				// The result is only logged and errors are ignored; the flag below changes whether
				// or not the request succeeds, so a failed report is not sent again.
				stats.setAppStart(GCMConstants.getPushAppId(mContext), GCMConstants.getPushAppSecretKey(mContext), GCMRegistrar.getRegistrationId(mContext), new NetworkDataListener() {
					@Override
					public void onError(String code, String message) {
					}

					@Override
					public void onComplete(String code, String message, ArrayList<?> DataList, Integer TotalArticleCount, Integer CurrentPageNo) {
						GCMConstants.showLog("code ::: " + code + "\nmsg ::: " + message);
					}

					@Override
					public void onCancel() {
					}
				});

				isStopFlag = false;
				GCMConstants.showLog("stopApp call BelnoVexService.isStopFlag ::: " + isStopFlag);
			}
			return true;
		} else {
			// 어플리케이션 종료
			GCMConstants.showLog("kr.co.belnovex.android.BelnoVexService ::: isActivityTop is null");
			if (!isStopFlag) { // 백그라운드 진입하면 백그라운드 통계 check변수를 true로 바꾸고 스탑 통계를 보냄
				GCMConstants.showLog("stop");
				Statistics stats = new Statistics(mContext);
				stats.setAppStop(GCMConstants.getPushAppId(mContext), GCMConstants.getPushAppSecretKey(mContext), GCMRegistrar.getRegistrationId(mContext), new NetworkDataListener() {
					@Override
					public void onError(String code, String message) {
					}

					@Override
					public void onComplete(String code, String message, ArrayList<?> DataList, Integer TotalArticleCount, Integer CurrentPageNo) {
						GCMConstants.showLog("code ::: " + code + "\nmsg ::: " + message);
					}

					@Override
					public void onCancel() {
					}
				});

				isStopFlag = true;
				GCMConstants.showLog("stopApp call BelnoVexService.isStopFlag ::: " + isStopFlag);
			}
			return false;
		}
	}

	/**
	 * Runs the 2-second registration retries of setDevice on the thread that built this manager.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Per-instance guard so reg() runs at most once per manager, even though setDevice calls
	 * itself on every retry.
	 */
	private boolean CallRes = false; // reg() has already been called
	/**
	 * Appended to the external storage root to form strDicPath.
	 */
	private static final String strDicName = "/.BelnoVex/";

	/**
	 * Fails fast through listener.onError with an empty code when there is no network. Otherwise
	 * it starts GCM registration once, then retries itself every 2 seconds until GCMRegistrar
	 * reports a non-empty registration ID. After that, GCMDeviceRegistration.initPush sends the
	 * stored keys with its flag set to true. The retries have no limit and re-check the network
	 * each time.
	 */
	public void setDevice(final NetworkDataListener listener) {
		GCMConstants.showLog("start Set Device");

		// Rebuilt on every call, including retries, so the connectivity check reflects the current
		// state.
		networkInfo = new NetworkInfo(mContext);
		if (!networkInfo.isConnectedNetwork()) {
			listener.onError("", "인터넷이 연결되지 않았습니다.");
			return;
		} else {
			if (!CallRes) {
				reg();
				CallRes = true;
			}

			// An empty ID means registration has not finished yet; the ID is read again for
			// initPush rather than kept in a variable.
			if (GCMRegistrar.getRegistrationId(mContext) != null && !GCMRegistrar.getRegistrationId(mContext).equals("")) {

				GCMConstants.showLog("getReg Id Not Null");
				GCMDeviceRegistration reg = new GCMDeviceRegistration(mContext);
				reg.initPush(APP_KEY, APP_SECRET, GOOGLE_PROJECT_ID, GCMRegistrar.getRegistrationId(mContext), true, listener);

			} else {
				GCMConstants.showLog("else");
				// Schedules a retry instead of waiting, so the calling thread is not blocked while
				// registration completes.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						GCMConstants.showLog("handler");
						setDevice(listener);
					}
				}, 2000);
			}
		}

	}

	/**
	 * Like the other forwarders, reads APP_KEY, APP_SECRET and the current registration ID at call
	 * time, so it depends on getInstance having loaded the properties and setDevice having
	 * obtained an ID; an empty ID is passed through unchanged.
	 */
	public void getPushList(NetworkArrayListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.getPushList(APP_KEY, APP_SECRET, GCMRegistrar.getRegistrationId(mContext), listener);
	}

	public void getPushContent(String tag, String mode, NetworkObjectContentListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.getPushContent(APP_KEY, APP_SECRET, GCMRegistrar.getRegistrationId(mContext), tag, mode, listener);
	}

	/**
	 * Uses the list item's msgTag and mode as the content tag and mode.
	 */
	public void getPushContent(PushList data, NetworkObjectContentListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.getPushContent(APP_KEY, APP_SECRET, GCMRegistrar.getRegistrationId(mContext), data.msgTag, data.mode, listener);
	}

	/**
	 * The fixed A argument is sent by every checkPush variant.
	 */
	public void checkPush(String messageIdx, String pushType, NetworkDataListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.checkPush(APP_KEY, APP_SECRET, GCMRegistrar.getRegistrationId(mContext), "A", messageIdx, pushType, listener);
	}

	/**
	 * The item's msgTag is sent as the message index and its mode as the push type.
	 */
	public void checkPush(PushList data, NetworkDataListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.checkPush(APP_KEY, APP_SECRET, GCMRegistrar.getRegistrationId(mContext), "A", data.msgTag, data.mode, listener);
	}

	/**
	 * Builds the same request from a received push Intent: the message index comes from the
	 * data.msgTag extra and the push type from the PT entry of the data.code extra, via
	 * getReceiveCode. A missing Intent or missing extras reports onError with an empty code and
	 * sends nothing; a missing PT entry sends an empty string.
	 */
	public void checkPush(Intent intent, NetworkDataListener listener) {
		if (intent == null || intent.getExtras() == null) {
			listener.onError("", "Intent 값이 null 입니다. 값을 확인바랍니다.");
		} else {
			String msgIdx = intent.getStringExtra("data.msgTag");
			String mode = getReceiveCode(intent.getStringExtra("data.code")).optString("PT");

			NetworkUtility net = new NetworkUtility(mContext);
			net.checkPush(APP_KEY, APP_SECRET, GCMRegistrar.getRegistrationId(mContext), "A", msgIdx, mode, listener);

		}
	}

	/**
	 * Sends the enable flag with the stored keys through GCMDeviceRegistration.setPush.
	 */
	public void setPushAlive(boolean isAlive, NetworkDataListener listener) {
		GCMDeviceRegistration reg = new GCMDeviceRegistration(mContext);
		reg.setPush(APP_KEY, APP_SECRET, GOOGLE_PROJECT_ID, GCMRegistrar.getRegistrationId(mContext), isAlive, listener);
	}

	/**
	 * Fetches device info and, on code 200 with data, caches it in application preferences before
	 * forwarding the result. IDENTITY is stored as returned, and ENABLE is true only when the
	 * ACTIVITY field equals A, so a missing field stores false. Error, cancel and non-200 results
	 * are forwarded unchanged, and a null listener is tolerated.
	 */
	public void getDeviceInfo(final NetworkObjectListener listener) {
		final GCMDeviceRegistration reg = new GCMDeviceRegistration(mContext);

		NetworkUtility net = new NetworkUtility(mContext);
		net.getDeviceInfo(APP_KEY, APP_SECRET, GCMRegistrar.getRegistrationId(mContext), new NetworkObjectListener() {

			@Override
			public void onError(String code, String errorMessage) {
				if (listener != null)
					listener.onError(code, errorMessage);
			}

			@Override
			public void onComplete(String code, String resultMessage, JSONObject ObjectData, Integer TotalArticleCount, Integer CurrentPageNo) {
				if (code.equals("200")) {
					if (ObjectData != null) {
						String activity = ObjectData.optString(DeviceInfo.ACTIVITY);
						String identity = ObjectData.optString(DeviceInfo.IDENTITY);
						reg.saveApplicationPreference("IDENTITY", identity);

						if (activity.equals("A")) {
							reg.saveApplicationPreference("ENABLE", true);
						} else {
							reg.saveApplicationPreference("ENABLE", false);
						}

					}
				}

				if (listener != null)
					listener.onComplete(code, resultMessage, ObjectData, TotalArticleCount, CurrentPageNo);
			}

			@Override
			public void onCancel() {
				if (listener != null)
					listener.onCancel();
			}
		});
	}

	public void setTag(String tag, NetworkArrayListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.setTag(APP_KEY, APP_SECRET, GCMRegistrar.getRegistrationId(mContext), tag, listener);
	}

	public void removeTag(String tag, NetworkArrayListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.removeTag(APP_KEY, APP_SECRET, GCMRegistrar.getRegistrationId(mContext), tag, listener);
	}

	/**
	 * Sends the type name device; getAllTag below sends app.
	 */
	public void getDeviceTag(NetworkArrayListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.getTagList(APP_KEY, APP_SECRET, GCMRegistrar.getRegistrationId(mContext), TagType.device.toString(), listener);
	}

	public void getAllTag(NetworkArrayListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.getTagList(APP_KEY, APP_SECRET, GCMRegistrar.getRegistrationId(mContext), TagType.app.toString(), listener);
	}

	/**
	 * Reports error code 504 without any network call when the identity equals the stored IDENTITY
	 * preference and the stored APPKEY equals APP_KEY, so repeating the same identity for the same
	 * app key is rejected locally. Otherwise sends the identity and, on code 200, stores it as
	 * IDENTITY before forwarding the result.
	 */
	public void setIdentity(final String identity, final NetworkObjectListener listener) {
		final GCMDeviceRegistration reg = new GCMDeviceRegistration(mContext);
		NetworkUtility net = new NetworkUtility(mContext);

		if (identity.equals(reg.getApplicationPreference("IDENTITY")) && APP_KEY.equals(reg.getApplicationPreference("APPKEY"))) {
			listener.onError("504", "이미 등록된 ID입니다.");
		} else {
			net.setIdentity(APP_KEY, APP_SECRET, GCMRegistrar.getRegistrationId(mContext), identity, new NetworkObjectListener() {

				@Override
				public void onError(String code, String errorMessage) {
					if (listener != null)
						listener.onError(code, errorMessage);
				}

				@Override
				public void onComplete(String code, String resultMessage, JSONObject ObjectData, Integer TotalArticleCount, Integer CurrentPageNo) {
					if (code.equals("200")) {
						reg.saveApplicationPreference("IDENTITY", identity);
					}
					if (listener != null)
						listener.onComplete(code, resultMessage, ObjectData, TotalArticleCount, CurrentPageNo);
				}

				@Override
				public void onCancel() {
					if (listener != null)
						listener.onCancel();
				}
			});
		}

	}

	/**
	 * The page number and page size are passed to the server unchanged.
	 */
	public void getPushListPage(int page, int listcnt, NetworkArrayListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.getPushListPage(APP_KEY, APP_SECRET, GCMRegistrar.getRegistrationId(mContext), page, listcnt, listener);
	}

	/**
	 * On code 200 the cached IDENTITY preference is removed, so a later setIdentity with the same
	 * value is no longer rejected locally.
	 */
	public void removeIdentity(final NetworkObjectListener listener) {
		final GCMDeviceRegistration reg = new GCMDeviceRegistration(mContext);
		NetworkUtility net = new NetworkUtility(mContext);
		net.removeIdentity(APP_KEY, APP_SECRET, GCMRegistrar.getRegistrationId(mContext), new NetworkObjectListener() {

			@Override
			public void onError(String code, String errorMessage) {
				if (listener != null)
					listener.onError(code, errorMessage);
			}

			@Override
			public void onComplete(String code, String resultMessage, JSONObject ObjectData, Integer TotalArticleCount, Integer CurrentPageNo) {
				if (code.equals("200")) {
					reg.removeApplicationPreference("IDENTITY");
				}
				if (listener != null)
					listener.onComplete(code, resultMessage, ObjectData, TotalArticleCount, CurrentPageNo);
			}

			@Override
			public void onCancel() {
				if (listener != null)
					listener.onCancel();
			}
		});
	}

	/**
	 * Needs only the app keys; no registration ID is sent.
	 */
	public void getAppReport(NetworkObjectListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.getAppReport(APP_KEY, APP_SECRET, listener);
	}

	/**
	 * Reads the IMGURL field, which is an empty string if absent, and downloads it. A null
	 * ObjectData raises an exception that is printed, and the listener is then never called.
	 */
	public void getAttatchedImageURL(JSONObject ObjectData, NetworkBitmapListener listener) {
		try {
			String imageURL = ObjectData.optString(PushContent.IMGURL);
			NetworkUtility net = new NetworkUtility(mContext);
			net.getPushImageURL(imageURL, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getAttatchedImageURL(String imageURL, NetworkBitmapListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.getPushImageURL(imageURL, listener);
	}

	/**
	 * True only when the trimmed tag is exactly 1: " 1 " gives true, while null, blank, 0 or true
	 * give false.
	 */
	public boolean existImageURL(String imgTag) {
		if (imgTag != null && !imgTag.trim().equals("")) {
			if (imgTag.trim().equals("1"))
				return true;
			else
				return false;
		} else
			return false;
	}

	/**
	 * Assigned in setDevice before each connectivity check.
	 */
	private NetworkInfo networkInfo;

	/**
	 * Checks the device and manifest, then asks GCMRegistrar to register for the project ID.
	 * register() does not return an ID, so setProjectToken stores whatever ID is known at that
	 * moment, possibly an empty string on a first run; setDevice polls for the real one.
	 */
	private void reg() {
		GCMConstants.showLog("Start Registrar");
		GCMRegistrar.checkDevice(mContext);
		GCMRegistrar.checkManifest(mContext);
		GCMRegistrar.register(mContext, new String[]{GOOGLE_PROJECT_ID});
		GCMConstants.setProjectToken(mContext, GCMRegistrar.getRegistrationId(mContext));
		GCMConstants.showLog("reg id : " + GCMRegistrar.getRegistrationId(mContext));
		GCMConstants.showLog("GOOGLE_PROJECT_ID : " + GOOGLE_PROJECT_ID);
	}

	/**
	 * 클래스 생성자
	 */
	public GCMBelnoVexManager() {

	}

	/**
	 * Sets the shared context and reloads the properties but leaves the singleton alone, so
	 * getInstance still creates its own instance later.
	 */
	@Deprecated
	public GCMBelnoVexManager(Context context) {
		mContext = context;
		GetProperties();
	}

	/**
	 * Loads four keys in order: APP_KEY, APP_SECRET, GOOGLE_API_KEY, GOOGLE_PROJECT_ID. A missing
	 * key makes get return null and toString throw, which is caught, so keys before it are set and
	 * later ones keep their old values. Example: if GOOGLE_API_KEY is absent, APP_KEY and
	 * APP_SECRET load but GOOGLE_PROJECT_ID stays empty. A missing asset leaves all four
	 * unchanged.
	 */
	private static void GetProperties() {
		try {
			// AssetManager로부터 접근할 수 있음
			AssetManager assetManager = mContext.getResources().getAssets();
			InputStream inputStream = assetManager.open("BelnoVex.properties");
			Properties properties = new Properties();

			// 번들자원으로부터 properties 키값을 로딩
			properties.load(inputStream);
			inputStream.close();

			APP_KEY = properties.get("APP_KEY").toString();
			APP_SECRET = properties.get("APP_SECRET").toString();
			GOOGLE_API_KEY = properties.get("GOOGLE_API_KEY").toString();
			GOOGLE_PROJECT_ID = properties.get("GOOGLE_PROJECT_ID").toString();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Appends a new element named after the package to the root of the document that SPUtility
	 * reads, then writes it back through SPUtility. The element holds one APP element with the
	 * given key and the IDX, TOKEN, MODEL, OS and SDK values. Existing entries are never checked,
	 * so calling it twice adds two entries.
	 */
	protected void insertPackageElements(String idx, String appKey) {
		SPUtility util = SPUtility.getInstance(mContext);
		String strPKName = util.getPackageName(mContext);
		String strTOKEN = util.getApplicationPreference("TOKEN");
		String strOS = util.getSdkVer();
		String strOSCode = util.getVerRelease();

		File xmlFile = util.getXmlFile();
		// 문서를 가져온다.
		Document document = util.readFile();
		// root를 가져온다.
		Element root = document.getDocumentElement();
		// 자식 엘리먼트를 만든다.
		Element pkElement = document.createElement(strPKName);
		Element appElement = document.createElement("APP");
		appElement.setAttribute("key", appKey);
		Element idxElement = document.createElement("IDX");
		idxElement.appendChild(document.createTextNode(idx));
		Element tokenElement = document.createElement("TOKEN");
		tokenElement.appendChild(document.createTextNode(strTOKEN));
		Element modelElement = document.createElement("MODEL");
		modelElement.appendChild(document.createTextNode(Build.MODEL));
		Element osElement = document.createElement("OS");
		osElement.appendChild(document.createTextNode(strOS));
		Element sdkElement = document.createElement("SDK");
		sdkElement.appendChild(document.createTextNode(strOSCode));
		// 자식을 붙인다.
		appElement.appendChild(idxElement);
		appElement.appendChild(tokenElement);
		appElement.appendChild(modelElement);
		appElement.appendChild(osElement);
		appElement.appendChild(sdkElement);
		pkElement.appendChild(appElement);
		root.appendChild(pkElement);

		// 수정된 내용을 적용시킨다.
		util.updateFile(document, xmlFile);
	}

	/**
	 * Returns true when the first element named packName has a direct APP child whose key
	 * attribute equals APP_KEY. If the package element exists but has no such child, the document
	 * is written back to xmlFile with indentation before false is returned. If the package element
	 * is absent, or a listed exception occurs, it returns false without writing.
	 */
	protected boolean checkAppkey(String packName, File xmlFile, Document doc) {

		try {
			Node nodes = doc.getElementsByTagName(packName).item(0);

			if (nodes != null && packName.equals(nodes.getNodeName())) {

				NodeList list = nodes.getChildNodes();

				for (int i = 0; i < list.getLength(); i++) {
					Node node = list.item(i);
					// Whitespace text nodes among the children are named #text, so only APP
					// elements pass this test. An APP element without a key attribute raises a
					// NullPointerException, which is caught and gives false.
					if ("APP".equals(node.getNodeName())) {
						Log.e("getNodeName ::::::: ", node.getNodeName());
						if (node.getAttributes() != null) {
							if (node.getAttributes().getNamedItem("key").getNodeValue().equals(APP_KEY)) {
								Log.e("", node.getAttributes().getNamedItem("key").getNodeValue() + "");
								return true;
							}
						}

					}
				}

				// xml empty transformer
				Transformer transformer;

				transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");

				StreamResult result = new StreamResult(xmlFile);
				DOMSource source = new DOMSource(doc);
				transformer.transform(source, result);

				return false;
			}

			return false;
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Evaluated once when the class loads, so the external storage root is fixed for the life of
	 * the process.
	 */
	private static final String strDicPath = Environment.getExternalStorageDirectory().getAbsolutePath() + strDicName;

	private static final String strFileName = "belnoVex.xml";
	private static final String strFilePath = strDicPath + strFileName;

	/**
	 * Creates or updates the device record file on external storage for this package and APP_KEY.
	 * With no file yet, a new document belnovex > package > APP is written. It holds the stored
	 * APPKEY, IDX and TOKEN preferences and the device's model, SDK level and release. With an
	 * existing file, the matching APP entry's fields are overwritten, or a new APP entry is
	 * appended under the package element, or a new package element is appended to the root. All
	 * listed exceptions are printed and the method returns normally.
	 */
	protected void createDirectory() {
		File mDir = new File(strDicPath);
		// mkdir creates only the last directory level, so the external storage root must already
		// exist.
		if (!mDir.exists()) {
			mDir.mkdir();
		}
		try {
			GCMDeviceRegistration reg = new GCMDeviceRegistration(mContext);
			String strPKName = mContext.getPackageName();
			String strAPPKEY = reg.getApplicationPreference("APPKEY");
			String strTOKEN = reg.getApplicationPreference("TOKEN");
			String strIDX = reg.getApplicationPreference("IDX");
			String strModel = Build.MODEL;
			String strOS = SPUtility.getInstance(mContext).getSdkVer();

			String strOSCode = String.valueOf(Build.VERSION.RELEASE);

			File xmlFile = new File(strFilePath);

			// Only this first-run branch writes the key from the APPKEY preference; the branches
			// below write APP_KEY loaded from the properties.
			if (!xmlFile.isFile()) {
				xmlFile.createNewFile();

				XmlSerializer mSerializer = Xml.newSerializer();
				StringWriter writer = new StringWriter();
				mSerializer.setOutput(writer);

				mSerializer.startDocument(null, true);
				mSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
				mSerializer.startTag(null, "belnovex");

				// pakages tag
				mSerializer.startTag(null, strPKName);

				// app key tag save
				mSerializer.startTag(null, "APP");
				mSerializer.attribute("", "key", strAPPKEY);

				mSerializer.startTag(null, "IDX");
				mSerializer.text(strIDX);
				mSerializer.endTag(null, "IDX");

				mSerializer.startTag(null, "TOKEN");
				mSerializer.text(strTOKEN);
				mSerializer.endTag(null, "TOKEN");

				mSerializer.startTag(null, "MODEL");
				mSerializer.text(strModel);
				mSerializer.endTag(null, "MODEL");

				mSerializer.startTag(null, "OS");
				mSerializer.text(strOS);
				mSerializer.endTag(null, "OS");

				mSerializer.startTag(null, "SDK");
				mSerializer.text(strOSCode);
				mSerializer.endTag(null, "SDK");

				mSerializer.endTag(null, "APP");
				mSerializer.endTag(null, strPKName);

				mSerializer.endTag(null, "belnovex");
				mSerializer.endDocument();
				mSerializer.flush();

				// The whole document is built in memory and written in one go; getBytes uses the
				// platform default charset, which on Android is UTF-8.
				String dataWrite = writer.toString();
				FileOutputStream mFile = new FileOutputStream(xmlFile);
				try {
					mFile.write(dataWrite.getBytes());
				} finally {
					mFile.close();
				}

			} else {
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
				// 로컬의 XML파일 파싱하기

				Document doc = docBuilder.parse(xmlFile);

				// More than a log: when the package element exists without a matching key,
				// checkAppkey rewrites the file from doc before the branches below run.
				Log.e("3depth check ============= ", checkAppkey(strPKName, xmlFile, doc) + "");

				Node nodes = doc.getElementsByTagName(strPKName).item(0);

				// depth 2
				if (nodes != null && strPKName.equals(nodes.getNodeName())) {

					NodeList list = nodes.getChildNodes();

					// If the package element has no APP child, this loop does nothing and the
					// document is only rewritten below, without adding an APP entry.
					for (int i = 0; i < list.getLength(); i++) {
						Node node = list.item(i);
						Log.e("", node.getLocalName() + "");
						// checkAppkey depends only on the APP keys, which this loop never changes,
						// so it gives the same answer on every pass. Either every APP is visited
						// and only the matching one is updated, or the first APP element triggers
						// the append branch and the method returns.
						if (node.getNodeName().equals("APP")) {

							// depth 3key가지고 있는지 없는지 판단하고 없으면 추가, 있으면 값 업데이트
							if (checkAppkey(strPKName, xmlFile, doc)) {
								// Skips APP entries for other keys, so one package element can
								// hold several keys side by side.
								if (!APP_KEY.equals(node.getAttributes().getNamedItem("key").getNodeValue())) {
									continue;
								}
								NodeList depth_3 = node.getChildNodes();
								for (int j = 0; j < depth_3.getLength(); j++) {

									Node node_3 = depth_3.item(j);
									Log.e("content ::::::: ", depth_3.item(j).getTextContent());

									if ("IDX".equals(node_3.getNodeName())) {
										// setTextContent replaces any existing children with a
										// single text node holding the new value.
										node_3.setTextContent(strIDX);
									} else if ("TOKEN".equals(node_3.getNodeName())) {
										node_3.setTextContent(strTOKEN);
									} else if ("MODEL".equals(node_3.getNodeName())) {
										node_3.setTextContent(strModel);
									} else if ("OS".equals(node_3.getNodeName())) {
										node_3.setTextContent(strOS);
									} else if ("SDK".equals(node_3.getNodeName())) {
										node_3.setTextContent(strOSCode);
									}

								}

								continue;
							} else {
								Log.e("", "키가 다른 경우!!!!!");
								// The new APP entry goes into a freshly parsed copy of the file,
								// which already matches doc because checkAppkey just wrote it.
								// Only the first element named after the package receives the
								// entry.
								DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
								DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
								Document document1 = documentBuilder.parse(xmlFile);
								Element root = document1.getDocumentElement();

								NodeList pkNode = root.getElementsByTagName(strPKName);

								Element appElement = document1.createElement("APP");
								appElement.setAttribute("key", APP_KEY);
								Element idxElement = document1.createElement("IDX");
								idxElement.appendChild(document1.createTextNode(strIDX));
								Element tokenElement = document1.createElement("TOKEN");
								tokenElement.appendChild(document1.createTextNode(strTOKEN));
								Element modelElement = document1.createElement("MODEL");
								modelElement.appendChild(document1.createTextNode(strModel));
								Element osElement = document1.createElement("OS");
								osElement.appendChild(document1.createTextNode(strOS));
								Element sdkElement = document1.createElement("SDK");
								sdkElement.appendChild(document1.createTextNode(strOSCode));
								// 자식을 붙인다.
								appElement.appendChild(idxElement);
								appElement.appendChild(tokenElement);
								appElement.appendChild(modelElement);
								appElement.appendChild(osElement);
								appElement.appendChild(sdkElement);

								pkNode.item(0).appendChild(appElement);

								// This write sets no indentation, unlike the other rewrites.
								DOMSource source = new DOMSource(document1);
								TransformerFactory transformerFactory = TransformerFactory.newInstance();
								Transformer transformer = transformerFactory.newTransformer();

								StreamResult result = new StreamResult(xmlFile);
								transformer.transform(source, result);

								return;
							}
						}
					}

					// xml empty transformer
					Transformer transformer;

					// Writes doc back, carrying the field updates made in the loop.
					transformer = TransformerFactory.newInstance().newTransformer();
					transformer.setOutputProperty(OutputKeys.INDENT, "yes");

					StreamResult result = new StreamResult(xmlFile);
					DOMSource source = new DOMSource(doc);
					transformer.transform(source, result);

				} else {

					// No element for this package exists yet, so a new package element with one
					// APP entry is appended to the existing root.
					Log.e("", "아무것도 없을 경우!!!!!");
					DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
					Document document1 = documentBuilder.parse(xmlFile);
					Element root = document1.getDocumentElement();
					Element pkElement = document1.createElement(strPKName);
					Element appElement = document1.createElement("APP");
					appElement.setAttribute("key", APP_KEY);
					Element idxElement = document1.createElement("IDX");
					idxElement.appendChild(document1.createTextNode(strIDX));
					Element tokenElement = document1.createElement("TOKEN");
					tokenElement.appendChild(document1.createTextNode(strTOKEN));
					Element modelElement = document1.createElement("MODEL");
					modelElement.appendChild(document1.createTextNode(strModel));
					Element osElement = document1.createElement("OS");
					osElement.appendChild(document1.createTextNode(strOS));
					Element sdkElement = document1.createElement("SDK");
					sdkElement.appendChild(document1.createTextNode(strOSCode));

					// 자식을 붙인다.
					appElement.appendChild(idxElement);
					appElement.appendChild(tokenElement);
					appElement.appendChild(modelElement);
					appElement.appendChild(osElement);
					appElement.appendChild(sdkElement);
					pkElement.appendChild(appElement);
					root.appendChild(pkElement);

					DOMSource source = new DOMSource(document1);
					TransformerFactory transformerFactory = TransformerFactory.newInstance();
					Transformer transformer = transformerFactory.newTransformer();

					StreamResult result = new StreamResult(xmlFile);
					transformer.transform(source, result);

				}

			}

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
		} catch (ParserConfigurationException e) {

			e.printStackTrace();
		} catch (SAXException e) {

			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {

			e.printStackTrace();
		} catch (TransformerConfigurationException e) {

			e.printStackTrace();
		} catch (TransformerException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Calls setDevice only when external-storage write permission is already granted. Otherwise it
	 * requests the permission with request code 1000, making the same request whether or not a
	 * rationale should be shown, and returns without calling the listener. On that path context
	 * must be an Activity because of the casts.
	 */
	private void checkPermission(final Context context, NetworkDataListener listener){

		if( ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			GCMConstants.showLog("permission true");

			setDevice(listener);

		} else {
			GCMConstants.showLog("permission false");
			if( ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
				GCMConstants.showLog("권한 재요청 또는 사용자가 임의로 권한을 취소시킨 경우");

				ActivityCompat.requestPermissions((Activity) context, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
			}  else {
				GCMConstants.showLog("최초로 권한 요청");
				// 최초로 권한 요청
				ActivityCompat.requestPermissions((Activity) context, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
			}
		}
	}

	/**
	 * Registers with caller-supplied keys and token and passes false as initPush's flag, where the
	 * no-argument setDevice passes true. No network or registration check is done.
	 */
	@Deprecated
	public void setDevice(String appKey, String appSecret, String projectId, String token, NetworkDataListener listener) {
		final GCMDeviceRegistration reg = new GCMDeviceRegistration(mContext);
		reg.initPush(appKey, appSecret, projectId, token, false, listener);
	}

	@Deprecated
	public void setPushAlive(String appKey, String appSecret, String projectId, String token, boolean isAlive, NetworkDataListener listener) {
		final GCMDeviceRegistration reg = new GCMDeviceRegistration(mContext);
		reg.setPush(appKey, appSecret, projectId, token, isAlive, listener);
	}

	/**
	 * Logs the token and message ID, then sends the same request as the newer checkPush, including
	 * the fixed A argument.
	 */
	@Deprecated
	public void checkPush(String appKey, String appSecret, String device_token, String message_id, String mode, NetworkDataListener listener) {
		GCMConstants.showLog("checkPush call device_token ::: " + device_token);
		GCMConstants.showLog("checkPush call message_id ::: " + message_id);

		NetworkUtility net = new NetworkUtility(mContext);
		net.checkPush(appKey, appSecret, device_token, "A", message_id, mode, listener);
	}

	/**
	 * The deprecated overloads from here on pass their arguments unchanged to the NetworkUtility
	 * method of the same name; the listener's type selects which overload is called.
	 */
	@Deprecated
	public void getPushList(String appKey, String appSecret, String device, NetworkDataListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.getPushList(appKey, appSecret, device, listener);
	}

	@Deprecated
	public void getPushList(String appKey, String appSecret, String device, NetworkArrayListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.getPushList(appKey, appSecret, device, listener);
	}

	@Deprecated
	public void getPushContent(String appKey, String appSecret, String device, String tag, String mode, NetworkContentListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.getPushContent(appKey, appSecret, device, tag, mode, listener);
	}

	@Deprecated
	public void getPushContent(String appKey, String appSecret, String device, String tag, String mode, NetworkObjectContentListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.getPushContent(appKey, appSecret, device, tag, mode, listener);
	}

	@Deprecated
	public void getDeviceInfo(String appKey, String appSecret, String device, NetworkDataListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.getDeviceInfo(appKey, appSecret, device, listener);
	}

	@Deprecated
	public void getDeviceInfo(String appKey, String appSecret, String device, NetworkObjectListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.getDeviceInfo(appKey, appSecret, device, listener);
	}

	@Deprecated
	public void getAttatchedImage(String appKey, String appSecret, String device, String tag, NetworkBitmapListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.getPushImage(appKey, appSecret, device, tag, listener);
	}

	@Deprecated
	public void setTag(String appKey, String appSecret, String device, String tag, NetworkArrayListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.setTag(appKey, appSecret, device, tag, listener);
	}

	@Deprecated
	public void removeTag(String appKey, String appSecret, String device, String tag, NetworkArrayListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.removeTag(appKey, appSecret, device, tag, listener);
	}

	@Deprecated
	public void getTagList(String appKey, String appSecret, String device, String type, NetworkArrayListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.getTagList(appKey, appSecret, device, type, listener);
	}

	@Deprecated
	public void setIdentity(String appKey, String appSecret, String device, String identity, NetworkObjectListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.setIdentity(appKey, appSecret, device, identity, listener);
	}

	@Deprecated
	public void removeIdentity(String appKey, String appSecret, String device, NetworkObjectListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.removeIdentity(appKey, appSecret, device, listener);
	}

	@Deprecated
	public void getPushListPage(String appKey, String appSecret, String device, int page, int listcnt, NetworkDataListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.getPushListPage(appKey, appSecret, device, page, listcnt, listener);
	}

	@Deprecated
	public void getPushListPage(String appKey, String appSecret, String device, int page, int listcnt, NetworkArrayListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.getPushListPage(appKey, appSecret, device, page, listcnt, listener);
	}

	@Deprecated
	public void getAppInfo(String appKey, String appSecret, NetworkObjectListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.getAppInfo(appKey, appSecret, listener);
	}

	/**
	 * Sends the stored keys and the current registration ID with the tag to fetch an image, unlike
	 * getAttatchedImageURL, which downloads from a URL.
	 */
	@Deprecated
	public void getAttatchedImage(String tag, NetworkBitmapListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.getPushImage(APP_KEY, APP_SECRET, GCMRegistrar.getRegistrationId(mContext), tag, listener);
	}

	/**
	 * Uses the stored keys only; no registration ID is sent.
	 */
	@Deprecated
	public void getAppInfo(NetworkObjectListener listener) {
		NetworkUtility net = new NetworkUtility(mContext);
		net.getAppInfo(APP_KEY, APP_SECRET, listener);
	}

}
