/*
 * Checks three behaviours on 001's own code path against the shared stub server. The first is that
 * destroying a BelnoVexBasedActivity while the launcher is on top records an app stop. The second
 * is that a stored node whose IDX the server does not know leads to a fresh registration. The
 * third is that a token change with no xml file keeps the IDX held in preferences.
 */
package kr.co.belnovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What only 001 holds: its base activity, getDeviceIDX, and its own handling of the device IDX on a token change. */
public class Part001Test extends PushTestCase {

	/**
	 * A concrete subclass so Robolectric has an activity to build and destroy.
	 */
	public static class AppActivity extends BelnoVexBasedActivity {
	}

	@Test
	public void leavingTheAppReportsAppStop() throws Exception {
		register();
		int closed = report().getInt("CLOSED_SESSIONS");
		setTopTask(context.getPackageName());
		ActivityController<AppActivity> activity = Robolectric.buildActivity(AppActivity.class).create();
		manager.startApp();
		advance(10);
		awaitStatsDate(true);
		// With the launcher on top, the app counts as left when the activity is destroyed and the
		// looper is advanced.
		setTopTask("com.android.launcher");
		activity.destroy();
		advance(10);
		awaitStatsDate(false);
		assertEquals(closed + 1, report().getInt("CLOSED_SESSIONS"));
	}

	@Test
	public void anIdxTheServerDoesNotKnowIsReplacedByANewRegistration() throws Exception {
		SPUtility util = SPUtility.getInstance(context);
		util.createDirectory(context);
		// Plants a node holding an IDX the server has never issued, so register() cannot reuse it.
		util.setNode(context, KEY, "999999", "token-stale");
		int devices = report().getInt("DEVICES");
		register();
		String idx = preferences().getString("IDX", "");
		assertEquals(devices + 1, report().getInt("DEVICES"));
		assertEquals(idx, deviceInfo(GCMRegistrar.getRegistrationId(context)).getString("IDX"));
		assertEquals(idx, GCMConstants.getDeviceIDX(context));
		String xml = xmlText();
		assertTrue(xml, xml.contains("<IDX>" + idx + "</IDX>"));
		assertFalse(xml, xml.contains("999999"));
	}

	@Test
	public void aNewTokenWithoutTheXmlFileChangesTheStoredIdx() throws Exception {
		Answer answer = new Answer();
		manager.setDevice(KEY, SECRET, PROJECT, "token-a", answer);
		assertEquals("200", answer.await().code);
		String idx = preferences().getString("IDX", "");
		int devices = report().getInt("DEVICES");
		// With the file gone, only the IDX in preferences links token-b to the device made for
		// token-a.
		assertTrue(xmlFile().delete());
		manager.setDevice(KEY, SECRET, PROJECT, "token-b", answer = new Answer());
		assertEquals("200", answer.await().code);
		// An unchanged device count shows that the new token was attached to the existing IDX and
		// no new device was created.
		assertEquals(devices, report().getInt("DEVICES"));
		assertEquals(idx, deviceInfo("token-b").getString("IDX"));
	}
}
