/*
 * Base of every push test. Before each test it starts or reuses one stub push server and resets
 * the SDK's static state by reflection, so each test sees a fresh process. It also fakes a
 * connected network, the running task list and the main looper's clock through Robolectric
 * shadows. Its helpers register the device, read the server's report and device records, and
 * collect any listener's answer in an Answer that waits on the main looper.
 */
package kr.co.belnovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.pushserver.PushServer;

/**
 * Plays Android's part for the SDK: a fresh process each test, a connected network, the running
 * tasks and the clock, against one stub push server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestCase {
	/**
	 * KEY and SECRET are the credentials the stub server accepts; PROJECT is passed as the sender
	 * id to setDevice.
	 */
	protected static final String KEY = "demo-app-key", SECRET = "demo-app-secret", PROJECT = "123456789012";
	private static PushServer server;
	/**
	 * isStopFlag as it stood before any test ran, restored before every later test.
	 */
	private static Boolean launchStopFlag;

	protected Context context;
	protected GCMBelnoVexManager manager;

	@Before
	public void startProcess() throws Exception {
		// Started once and shared by all tests; its domain goes into the belnovex.domain system
		// property before the first manager is created.
		if (server == null) {
			server = new PushServer(0);
			server.start();
			System.setProperty("belnovex.domain", server.getDomain());
		}
		context = RuntimeEnvironment.getApplication();
		// Clearing both singletons makes getInstance build new objects against this test's
		// context.
		for (Class<?> type : new Class<?>[] { SPUtility.class, GCMBelnoVexManager.class }) {
			Field singleton = type.getDeclaredField("singleton");
			singleton.setAccessible(true);
			singleton.set(null, null);
		}
		// Forgets the last message seen, so a tag delivered in an earlier test is not treated as a
		// duplicate.
		Field messageIdx = BelnoVexIntentService.class.getDeclaredField("messageIdx");
		messageIdx.setAccessible(true);
		messageIdx.set(null, "");
		if (launchStopFlag == null) {
			launchStopFlag = GCMBelnoVexManager.isStopFlag;
		}
		GCMBelnoVexManager.isStopFlag = launchStopFlag;
		// Each test starts without the xml node file.
		xmlFile().delete();
		setNetwork(true);
		manager = GCMBelnoVexManager.getInstance(context);
	}

	protected void setNetwork(boolean connected) {
		// A null active network makes the SDK see no connection.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
				? ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
	}

	/**
	 * Replaces the running tasks with one whose top activity belongs to packageName.
	 */
	protected void setTopTask(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".MainActivity");
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/**
	 * Moves the main looper's clock forward and runs every post that falls due within that span.
	 */
	protected static void advance(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Runs the main looper once the answer of a call made without a listener has come. */
	protected static void awaitPosted() throws InterruptedException {
		// Waits up to about 10 seconds, 1000 times 10 ms, for something to be posted, then runs
		// it.
		for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** /.BelnoVex/belnoVex.xml on the external storage that the SDK first saw */
	protected File xmlFile() {
		return SPUtility.getInstance(context).getXmlFile();
	}

	protected String xmlText() throws Exception {
		return new String(Files.readAllBytes(xmlFile().toPath()), "UTF-8");
	}

	/** Runs the main looper until the app start's date is stored, or until it is cleared. */
	protected void awaitStatsDate(boolean recorded) throws InterruptedException {
		// Loops while the date's presence differs from recorded, giving up after about 10 seconds;
		// the assertion then fails if the state never came.
		for (int i = 0; i < 1000 && preferences().getString("gcm_stats_date", "").isEmpty() == recorded; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(recorded, !preferences().getString("gcm_stats_date", "").isEmpty());
	}

	/**
	 * Registers through the manager's stored credentials and fails unless the server answers 200.
	 */
	protected Answer register() throws Exception {
		Answer answer = new Answer();
		manager.setDevice(answer);
		assertEquals("200", answer.await().code);
		return answer;
	}

	protected JSONObject report() throws Exception {
		Answer answer = new Answer();
		manager.getAppReport(answer);
		return (JSONObject) answer.await().data;
	}

	protected JSONObject deviceInfo(String token) throws Exception {
		Answer answer = new Answer();
		// The cast selects the JSONObject reply so DATA comes back as an object.
		manager.getDeviceInfo(KEY, SECRET, token, (NetworkUtility.NetworkObjectListener) answer);
		return (JSONObject) answer.await().data;
	}

	/** Takes any listener's answer; await() runs the main looper until it has come. */
	protected static class Answer implements NetworkUtility.NetworkDataListener, NetworkUtility.NetworkDeviceListener, NetworkUtility.NetworkArrayListener,
			NetworkUtility.NetworkObjectListener, NetworkUtility.NetworkContentListener, NetworkUtility.NetworkObjectContentListener,
			NetworkUtility.NetworkBitmapListener, BelnoVexIntentService.onMessageListener {
		public String code;
		public Object data;
		public Integer total, page;
		/**
		 * done is set by every callback except onMessage, which only collects intents.
		 */
		public boolean error, cancelled, done;
		public ArrayList<Intent> messages = new ArrayList<Intent>();

		/**
		 * Runs the main looper in 10 ms steps for up to about 10 seconds, then fails with "no
		 * answer".
		 */
		public Answer await() throws InterruptedException {
			for (int i = 0; i < 1000 && !done; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertTrue("no answer", done);
			return this;
		}

		private void complete(String code, Object data) {
			this.code = code;
			this.data = data;
			done = true;
		}

		@Override
		public void onError(String code, String message) {
			error = true;
			complete(code, message);
		}

		@Override
		public void onCancel() {
			// A cancel leaves code and data null.
			cancelled = true;
			done = true;
		}

		@Override
		public void onComplete(String code, String message, ArrayList<?> list, Integer total, Integer page) {
			this.total = total;
			this.page = page;
			complete(code, list);
		}

		@Override
		public void onComplete(String code, String message, JSONArray array, Integer total, Integer page) {
			this.total = total;
			this.page = page;
			complete(code, array);
		}

		/**
		 * Unlike the list and array replies, this one does not record total or page.
		 */
		@Override
		public void onComplete(String code, String message, JSONObject object, Integer total, Integer page) {
			complete(code, object);
		}

		@Override
		public void onComplete(String code, String message, String idx) {
			complete(code, idx);
		}

		@Override
		public void onComplete(String code, String message, HashMap<String, String> content) {
			complete(code, content);
		}

		@Override
		public void onComplete(String code, String message, JSONObject content) {
			complete(code, content);
		}

		@Override
		public void onComplete(String code, String message, Bitmap bitmap) {
			complete(code, bitmap);
		}

		@Override
		public void onMessage(Context context, Intent intent) {
			messages.add(intent);
		}
	}
}
