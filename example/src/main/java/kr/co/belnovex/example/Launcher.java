/*
 * Runs the Device test through JUnit from main and exits with 0 or 1 according to its outcome. The
 * test starts the stub server on a free port and passes its address through the belnovex.domain
 * property. It fakes a Wi-Fi connection and the app's task on top, then drives MainActivity, a
 * pushed message to PushService, and the app's end. Each stage is waited for with runUntil, which
 * polls a condition while it runs the main looper. The static flags MainActivity.done and
 * PushService.checked and the gcm_stats_date preference carry the state between the app code and
 * this test.
 */
package kr.co.belnovex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import kr.co.belnovex.android.GCMBelnoVexManager;
import kr.co.belnovex.android.NetworkUtility.NetworkObjectListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.pushserver.PushServer;

/**
 * Runs the example app under Robolectric, which plays Android, against the stub push server: it plays
 * Android's and GCM's part (network, running tasks, the clock, a pushed message) and prints each step.
 */
public class Launcher {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Device.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("failed: " + failure.getTrace());
		}
		// The process exit code reflects the result, so a script can tell whether every step
		// succeeded.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The device: Robolectric's runner gives it Android. */
	@RunWith(RobolectricTestRunner.class)
	public static class Device {
		private Application app;
		/**
		 * volatile, so the polling loop in runUntil sees the write made from the listener.
		 */
		private volatile boolean reported;

		private static void step(String step) {
			System.out.println("--- " + step);
		}

		/**
		 * Robolectric's ActivityManager then lists only this task, so code that asks which app is
		 * on top sees packageName.
		 */
		private void setTopTask(String packageName) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = new ComponentName(packageName, packageName + ".MainActivity");
			shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		}

		/** Runs the main looper until until is true. */
		private static void runUntil(Callable<Boolean> until) throws Exception {
			// Up to 1000 rounds of running the main looper's pending work with a 10 ms sleep each,
			// about ten seconds plus the work itself, before it gives up.
			for (int i = 0; i < 1000 && !until.call(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			// The condition is checked once more, so a wait that ends exactly at the limit still
			// counts.
			if (!until.call()) {
				throw new IllegalStateException("no answer");
			}
		}

		private Callable<Boolean> startRecorded(final boolean recorded) {
			return new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// True when the presence of a gcm_stats_date value matches recorded: with true
					// it waits for the date to be written, and with false for it to be removed or
					// emptied.
					return PreferenceManager.getDefaultSharedPreferences(app).getString("gcm_stats_date", "").length() > 0 == recorded;
				}
			};
		}

		@Test
		public void run() throws Exception {
			// Port 0 lets the system pick a free port; the property is set before the activity is
			// built, so the app's calls reach this server.
			PushServer server = new PushServer(0);
			server.start();
			System.setProperty("belnovex.domain", server.getDomain());
			step("stub push server at " + server.getDomain());
			app = RuntimeEnvironment.getApplication();
			// Without an active connected network the SDK's calls fail, as in RegistrationTest's
			// no-network case.
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
					.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
			setTopTask(app.getPackageName());

			step("MainActivity starts with the app's task on top");
			ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).create().start().resume();
			runUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return MainActivity.done;
				}
			});
			// Ten seconds of looper time are advanced so that delayed posts run; then the start
			// date in preferences is awaited.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			runUntil(startRecorded(true));
			step("startApp reported the app start");

			step("GCM delivers push " + MainActivity.firstPush.msgTag);
			// The intent imitates a GCM delivery: the msgTag from the list, and a URL-encoded code
			// string that carries the push's mode after PT.
			Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("data.msgTag", MainActivity.firstPush.msgTag)
					.putExtra("data.code", URLEncoder.encode("CD:1;IM:1;PT:" + MainActivity.firstPush.mode, "UTF-8"));
			// startCommand hands the intent to the service, and its base class passes a RECEIVE
			// action to onMessage.
			Robolectric.buildService(PushService.class, receive).create().startCommand(0, 1);
			runUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return PushService.checked;
				}
			});

			step("the app leaves the top and its activity is destroyed");
			// The launcher is put on top before the activity is destroyed; the stats date
			// disappearing afterwards is how this test sees that the stop was reported.
			setTopTask("com.android.launcher");
			activity.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			runUntil(startRecorded(false));
			GCMBelnoVexManager.getInstance(app).getAppReport(new NetworkObjectListener() {
				@Override
				public void onError(String code, String message) {
					MainActivity.print("getAppReport", code, message, null);
					reported = true;
				}

				@Override
				public void onComplete(String code, String message, JSONObject ObjectData, Integer TotalArticleCount, Integer CurrentPageNo) {
					MainActivity.print("getAppReport", code, message, ObjectData);
					// optInt gives 0 for a missing field, so an incomplete report prints zeros
					// instead of failing.
					step("the stub server recorded " + ObjectData.optInt("SESSIONS") + " app start(s), " + ObjectData.optInt("CLOSED_SESSIONS") + " of them stopped");
					reported = true;
				}

				@Override
				public void onCancel() {
				}
			});
			runUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return reported;
				}
			});
			server.stop();
		}
	}
}
