/*
 * Drives GCMBelnoVexManager's calls other than registration against the stub push server. Each
 * test checks the answer's code and data, the stored preferences, and the server's own records
 * read back through getDeviceInfo and getAppReport. Most tests first call register() so the
 * manager holds a token. Calls are asynchronous, and each Answer is awaited on the main looper,
 * except where a call is expected to answer before returning.
 */
package kr.co.belnovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gcm.GCMRegistrar;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import kr.co.belnovex.android.dataset.PushContent;
import kr.co.belnovex.android.dataset.PushList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The manager's calls other than registration, against the stub push server. */
public class GCMBelnoVexManagerTest extends PushTestCase {

	/**
	 * The registration id stored for GCM, which register() sets before it is read.
	 */
	private String token() {
		return GCMRegistrar.getRegistrationId(context);
	}

	@Test
	public void theDeprecatedSetDeviceWritesNoXmlNode() throws Exception {
		Answer answer = new Answer();
		manager.setDevice(KEY, SECRET, PROJECT, "token-no-xml", answer);
		assertEquals("200", answer.await().code);
		assertEquals(preferences().getString("IDX", ""), deviceInfo("token-no-xml").getString("IDX"));
		assertFalse(xmlFile().exists());
	}

	@Test
	public void getDeviceInfoStoresIdentityAndReceipt() throws Exception {
		register();
		Answer set = new Answer();
		manager.setIdentity(KEY, SECRET, token(), "kim", set);
		set.await();
		// Tells the server the device refuses pushes, so its ACTIVITY becomes D.
		manager.setPushAlive(KEY, SECRET, PROJECT, token(), false, set = new Answer());
		set.await();
		// Resets the local values so the later no-argument getDeviceInfo has to restore both from
		// the server.
		preferences().edit().putBoolean("ENABLE", true).remove("IDENTITY").commit();
		Answer data = new Answer();
		// The cast selects the list-of-maps reply, so DATA arrives as a one-element ArrayList of
		// HashMap.
		manager.getDeviceInfo(KEY, SECRET, token(), (NetworkUtility.NetworkDataListener) data);
		assertEquals("kim", ((HashMap<?, ?>) ((ArrayList<?>) data.await().data).get(0)).get("IDENTITY"));
		assertEquals("D", deviceInfo(token()).getString("ACTIVITY"));
		// The explicit-argument getDeviceInfo leaves the local ENABLE flag untouched.
		assertTrue(preferences().getBoolean("ENABLE", false));
		Answer info = new Answer();
		manager.getDeviceInfo(info);
		assertEquals("200", info.await().code);
		assertEquals("kim", preferences().getString("IDENTITY", ""));
		// The no-argument call copied IDENTITY and turned ACTIVITY D into ENABLE false.
		assertFalse(preferences().getBoolean("ENABLE", true));
	}

	private JSONArray tags(Answer answer) throws Exception {
		assertEquals("200", answer.await().code);
		return (JSONArray) answer.data;
	}

	@Test
	public void tagsAreSetRemovedAndListed() throws Exception {
		Answer other = new Answer();
		// A second device with its own tag lets getAllTag show tags beyond this device's.
		manager.setDevice(KEY, SECRET, PROJECT, "token-other", other);
		other.await();
		manager.setTag(KEY, SECRET, "token-other", "other", other = new Answer());
		assertEquals("[\"other\"]", tags(other).toString());
		// Drops the IDX that setDevice stored for token-other, so register() does not reuse it.
		preferences().edit().clear().commit();
		register();
		Answer set = new Answer();
		manager.setTag("news", set);
		assertEquals("[\"news\"]", tags(set).toString());
		manager.setTag("sports", set = new Answer());
		assertEquals("[\"news\",\"sports\"]", tags(set).toString());
		Answer removed = new Answer();
		manager.removeTag("news", removed);
		assertEquals("[\"sports\"]", tags(removed).toString());
		Answer device = new Answer();
		manager.getDeviceTag(device);
		assertEquals("[\"sports\"]", tags(device).toString());
		Answer all = new Answer();
		manager.getAllTag(all);
		String allTags = tags(all).toString();
		// The app-wide list holds both devices' current tags and none already removed.
		assertTrue(allTags, allTags.contains("\"sports\"") && allTags.contains("\"other\"") && !allTags.contains("news"));
		manager.removeTag(KEY, SECRET, "token-other", "other", removed = new Answer());
		assertEquals("[]", tags(removed).toString());
		manager.getTagList(KEY, SECRET, "token-other", "device", device = new Answer());
		assertEquals("[]", tags(device).toString());
	}

	@Test
	public void setIdentityOnceAndRemoveIt() throws Exception {
		register();
		Answer set = new Answer();
		manager.setIdentity("lee", set);
		assertEquals("200", set.await().code);
		assertEquals("lee", preferences().getString("IDENTITY", ""));
		assertEquals("lee", deviceInfo(token()).getString("IDENTITY"));
		Answer again = new Answer();
		manager.setIdentity("lee", again);
		// Read without await, so the repeated identity must be answered with 504 before
		// setIdentity returns.
		assertEquals("504", again.code);
		Answer removed = new Answer();
		manager.removeIdentity(removed);
		assertEquals("200", removed.await().code);
		assertFalse(preferences().contains("IDENTITY"));
		assertEquals("", deviceInfo(token()).getString("IDENTITY"));
		// An unknown token is answered 404 through onError.
		manager.removeIdentity(KEY, SECRET, "token-unknown", removed = new Answer());
		assertEquals("404", removed.await().code);
		assertTrue(removed.error);
	}

	@Test
	public void pushListsComeWholeAndByPage() throws Exception {
		register();
		Answer list = new Answer();
		manager.getPushList(list);
		JSONArray pushes = (JSONArray) list.await().data;
		assertEquals(3, pushes.length());
		assertEquals("1001", pushes.getJSONObject(0).getString("msgTag"));
		// The first push's IMG marks an image and the second's does not.
		assertTrue(manager.existImageURL(pushes.getJSONObject(0).getString("IMG")));
		assertFalse(manager.existImageURL(pushes.getJSONObject(1).getString("IMG")));
		Answer page = new Answer();
		// With 3 pushes and 2 per page, page 2 holds only 1003, and the counts report total 3 and
		// page 2.
		manager.getPushListPage(2, 2, page);
		assertEquals(1, ((JSONArray) page.await().data).length());
		assertEquals("1003", ((JSONArray) page.data).getJSONObject(0).getString("msgTag"));
		assertEquals(3, (int) page.total);
		assertEquals(2, (int) page.page);
		Answer data = new Answer();
		// The cast selects the list-of-maps reply; page 1 holds 1001 and 1002.
		manager.getPushListPage(KEY, SECRET, token(), 1, 2, (NetworkUtility.NetworkDataListener) data);
		assertEquals(2, ((ArrayList<?>) data.await().data).size());
		assertEquals("1002", ((HashMap<?, ?>) ((ArrayList<?>) data.data).get(1)).get("msgTag"));
		assertEquals(3, (int) data.total);
	}

	@Test
	public void pushContentAndItsImage() throws Exception {
		register();
		Answer content = new Answer();
		manager.getPushContent("1002", "N", content);
		assertEquals("Notice", ((JSONObject) content.await().data).getString("title"));
		assertEquals("", ((JSONObject) content.data).getString(PushContent.IMGURL));
		PushList first = new PushList();
		first.msgTag = "1001";
		first.mode = "N";
		manager.getPushContent(first, content = new Answer());
		JSONObject withImage = (JSONObject) content.await().data;
		Answer deprecated = new Answer();
		// The HashMap reply carries the same IMGURL text as the JSONObject reply.
		manager.getPushContent(KEY, SECRET, token(), "1001", "N", (NetworkUtility.NetworkContentListener) deprecated);
		assertEquals(withImage.getString(PushContent.IMGURL), ((HashMap<?, ?>) deprecated.await().data).get(PushContent.IMGURL));
		// Four ways of reaching one image: from the content object, from its address, by tag
		// through the manager's stored device, and with explicit arguments; each is expected to
		// decode to 64 by 48.
		Answer[] images = { new Answer(), new Answer(), new Answer(), new Answer() };
		manager.getAttatchedImageURL(withImage, images[0]);
		manager.getAttatchedImageURL(withImage.getString(PushContent.IMGURL), images[1]);
		manager.getAttatchedImage("1001", images[2]);
		manager.getAttatchedImage(KEY, SECRET, token(), "1001", images[3]);
		for (Answer image : images) {
			assertEquals(64, ((Bitmap) image.await().data).getWidth());
			assertEquals(48, ((Bitmap) image.data).getHeight());
		}
		Answer none = new Answer();
		// A push without an image is answered 404 through onError rather than with a bitmap.
		manager.getAttatchedImage("1002", none);
		assertEquals("404", none.await().code);
		assertTrue(none.error);
	}

	/**
	 * Returns the OPENED flag of tag in the device's push list, or null when tag is absent.
	 */
	private String opened(String tag) throws Exception {
		Answer list = new Answer();
		manager.getPushList(KEY, SECRET, token(), (NetworkUtility.NetworkDataListener) list);
		for (Object push : (ArrayList<?>) list.await().data) {
			if (tag.equals(((HashMap<?, ?>) push).get("msgTag"))) {
				return (String) ((HashMap<?, ?>) push).get("OPENED");
			}
		}
		return null;
	}

	@Test
	public void checkPushMarksThePushOpened() throws Exception {
		register();
		int opened = report().getInt("OPENED_PUSHES");
		assertEquals("N", opened("1001"));
		Answer answer = new Answer();
		manager.checkPush("1001", "N", answer);
		assertEquals("200", answer.await().code);
		assertEquals("Y", opened("1001"));
		PushList second = new PushList();
		second.msgTag = "1002";
		second.mode = "N";
		manager.checkPush(second, answer = new Answer());
		assertEquals("200", answer.await().code);
		// data.code is URL-encoded, in the form the receive code arrives in a push.
		Intent intent = new Intent().putExtra("data.msgTag", "1003").putExtra("data.code", URLEncoder.encode("CD:7;IM:0;PT:E", "UTF-8"));
		manager.checkPush(intent, answer = new Answer());
		assertEquals("200", answer.await().code);
		assertEquals("Y", opened("1003"));
		// The three successful checkPush calls, by tag, by PushList and by Intent, each add one
		// opened push.
		assertEquals(opened + 3, report().getInt("OPENED_PUSHES"));
		manager.checkPush(KEY, SECRET, token(), "9999", "N", answer = new Answer());
		assertEquals("404", answer.await().code);
		// An intent without data.code still gets an answer; only its arrival is checked.
		manager.checkPush(new Intent().putExtra("data.msgTag", "1003"), answer = new Answer());
		answer.await();
		// A null intent, or one without a msgTag, ends in onError.
		for (Intent empty : new Intent[] { null, new Intent() }) {
			manager.checkPush(empty, answer = new Answer());
			assertTrue(answer.error);
		}
	}

	@Test
	public void appInfoAndReport() throws Exception {
		int devices = report().getInt("DEVICES");
		register();
		JSONObject report = report();
		assertEquals(devices + 1, report.getInt("DEVICES"));
		assertTrue(report.getInt("ACTIVE_DEVICES") >= 1);
		Answer info = new Answer();
		manager.getAppInfo(info);
		assertEquals("Demo app", ((JSONObject) info.await().data).getString("NAME"));
		manager.getAppInfo(KEY, SECRET, info = new Answer());
		assertEquals(KEY, ((JSONObject) info.await().data).getString("APPKEY"));
		// A wrong secret is answered 401 through onError.
		manager.getAppInfo(KEY, "wrong-secret", info = new Answer());
		assertEquals("401", info.await().code);
		assertTrue(info.error);
	}

	@Test
	public void noNetworkCancelsTheCall() throws Exception {
		setNetwork(false);
		Answer answer = new Answer();
		manager.getAppInfo(answer);
		// No await is needed because a missing network cancels the call before getAppInfo returns.
		assertTrue(answer.cancelled);
	}

	@Test
	public void startAndStopAreReportedWhenTheAppComesAndGoes() throws Exception {
		register();
		JSONObject before = report();
		setTopTask(context.getPackageName());
		TimeZone zone = TimeZone.getDefault();
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Picks the offset that makes local time 15:00. With utcHour 20, (15-20+36)%24-12 = -5
		// gives GMT-05:00; with utcHour 2 the result -11 gives GMT-11:00, the previous day's
		// 15:00. Results stay between -12 and +11.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (15 - utcHour + 36) % 24 - 12))); // 15:00 here
		try {
			manager.startApp();
			advance(10);
			awaitStatsDate(true);
		} finally {
			TimeZone.setDefault(zone);
		}
		// The two digits at positions 8 and 9 of the stored date must be at least 13, which the
		// forced 15:00 local clock should give.
		assertTrue(Integer.parseInt(preferences().getString("gcm_stats_date", "").substring(8, 10)) >= 13);
		assertEquals(before.getInt("SESSIONS") + 1, report().getInt("SESSIONS"));
		manager.stopApp();
		advance(10);
		// The stop is only counted after the launcher is on top and the looper has advanced, after
		// which the stored start date is cleared.
		setTopTask("com.android.launcher");
		advance(2);
		awaitStatsDate(false);
		assertEquals(before.getInt("CLOSED_SESSIONS") + 1, report().getInt("CLOSED_SESSIONS"));
	}

	@Test
	public void stopWithoutARecordedStartIsRefused() throws Exception {
		Answer answer = new Answer();
		// With no start date stored, setAppStop answers 900 before returning.
		new Statistics(context).setAppStop(KEY, SECRET, token(), answer);
		assertEquals("900", answer.code);
	}

	@Test
	public void textAndCodes() throws Exception {
		// <br> becomes a newline, <bs> a backslash and <quat> a double quote.
		assertEquals("a\nb\\\"", manager.getText("a<br>b<bs><quat>"));
		JSONObject code = manager.getReceiveCode(URLEncoder.encode("CD:7;IM:1;PT:N", "UTF-8"));
		assertEquals("7", code.getString("CD"));
		assertEquals("1", code.getString("IM"));
		assertEquals("N", code.getString("PT"));
		// A trailing name without a value is left out, so only CD survives.
		code = manager.getReceiveCode(URLEncoder.encode("CD:7;IM", "UTF-8"));
		assertEquals("7", code.getString("CD"));
		assertFalse(code.has("IM") || code.has("PT"));
		// A "1" with spaces around it counts as an image, while "0" and null do not.
		assertTrue(manager.existImageURL(" 1 "));
		assertFalse(manager.existImageURL("0"));
		assertFalse(manager.existImageURL(null));
	}
}
