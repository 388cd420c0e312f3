/*
 * Checks device registration and the push on/off switch through manager, reading each outcome from
 * the server's report and device info, the app's preferences, and an XML file with an element
 * named after the package. Each test takes a value before the call and compares it after, so it
 * does not depend on absolute counts left by earlier tests. Some answers are read at once and
 * others only through await: the tests expect refusals (errors, 504, 201, the 90x checks) to be
 * answered before the call returns, and successes later.
 */
package kr.co.belnovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gcm.GCMRegistrar;

import java.nio.file.Files;

import org.junit.Test;

/** Registration and push receipt; 001_android runs them against its own classes. */
public class RegistrationTest extends PushTestCase {

	@Test
	public void setDeviceRegistersANewDevice() throws Exception {
		// DEVICES is read first, so the check after register can expect exactly one more device.
		int devices = report().getInt("DEVICES");
		// an empty file, as an interrupted first write leaves it, is written anew
		xmlFile().getParentFile().mkdirs();
		xmlFile().createNewFile();
		register();
		String token = GCMRegistrar.getRegistrationId(context);
		String idx = preferences().getString("IDX", "");
		assertEquals(devices + 1, report().getInt("DEVICES"));
		// The IDX kept in preferences must equal the one the server holds for this token, which
		// ties the local record to the server's device.
		assertEquals(idx, deviceInfo(token).getString("IDX"));
		assertEquals(token, preferences().getString("TOKEN", ""));
		assertEquals(KEY, preferences().getString("APPKEY", ""));
		assertEquals(KEY, GCMConstants.getPushAppId(context));
		assertEquals(SECRET, GCMConstants.getPushAppSecretKey(context));
		assertEquals(PROJECT, GCMConstants.getProjectID(context));
		assertEquals(token, GCMConstants.getProjectToken(context));
		String xml = xmlText();
		// The XML must hold an element named after the package, with the app key as its key
		// attribute and an IDX child equal to the stored IDX; the whole XML is the assertion
		// message, so a failure shows it.
		assertTrue(xml, xml.contains("<" + context.getPackageName() + ">") && xml.contains("key=\"" + KEY + "\"") && xml.contains("<IDX>" + idx + "</IDX>"));
	}

	@Test
	public void setDeviceWithoutNetworkFails() throws Exception {
		// With no network, setDevice answers with an error and no GCM registration happens, so the
		// registration id stays empty.
		setNetwork(false);
		Answer answer = new Answer();
		manager.setDevice(answer);
		assertTrue(answer.error);
		assertEquals("", GCMRegistrar.getRegistrationId(context));
	}

	@Test
	public void theSameTokenAgainIsNotSent() throws Exception {
		register();
		int devices = report().getInt("DEVICES");
		Answer again = new Answer();
		manager.setDevice(again);
		// A second setDevice with the token the server already holds answers 504 as an error, read
		// without await, and adds no device.
		assertEquals("504", again.code);
		assertTrue(again.error);
		assertEquals(devices, report().getInt("DEVICES"));
		// without a listener too, the node of this app key alone is brought up to date
		String token = GCMRegistrar.getRegistrationId(context);
		// token-other must still be there afterwards, which shows that the node of another key is
		// left as it was.
		SPUtility.getInstance(context).setNode(context, "other-key", "77", "token-other");
		// The node of KEY is given a stale token, so setDevice must write the registration id back
		// into it.
		Files.write(xmlFile().toPath(), xmlText().replace("<TOKEN>" + token + "</TOKEN>", "<TOKEN>token-old</TOKEN>").getBytes("UTF-8"));
		manager.setDevice(null);
		String after = xmlText();
		assertTrue(after, after.contains("<TOKEN>" + token + "</TOKEN>") && after.contains("<TOKEN>token-other</TOKEN>") && !after.contains("token-old"));
	}

	@Test
	public void aNewTokenChangesTheRegisteredDevice() throws Exception {
		register();
		String idx = preferences().getString("IDX", "");
		int devices = report().getInt("DEVICES");
		String token = preferences().getString("TOKEN", "");
		// A wrong secret must leave the stored token unchanged; with no listener to await,
		// awaitPosted lets the call finish before the check.
		manager.setDevice(KEY, "wrong-secret", PROJECT, "token-" + idx, null);
		awaitPosted();
		assertEquals(token, preferences().getString("TOKEN", ""));
		Answer answer = new Answer();
		manager.setDevice(KEY, SECRET, PROJECT, "token-" + idx, answer);
		assertEquals("200", answer.await().code);
		// The count stays the same and the same IDX now maps to the new token, so a new token
		// changes the device instead of adding one.
		assertEquals(devices, report().getInt("DEVICES"));
		assertEquals("token-" + idx, preferences().getString("TOKEN", ""));
		assertEquals(idx, deviceInfo("token-" + idx).getString("IDX"));
	}

	@Test
	public void theXmlNodeChangesTheTokenWhenThePreferencesAreGone() throws Exception {
		register();
		String idx = preferences().getString("IDX", "");
		int devices = report().getInt("DEVICES");
		// With the preferences cleared, only the XML node is left; the unchanged count shows that
		// setDevice reuses the registered device.
		preferences().edit().clear().commit();
		Answer answer = new Answer();
		manager.setDevice(answer);
		assertEquals("200", answer.await().code);
		assertEquals(devices, report().getInt("DEVICES"));
		assertEquals(GCMRegistrar.getRegistrationId(context), preferences().getString("TOKEN", ""));
		assertEquals(idx, deviceInfo(GCMRegistrar.getRegistrationId(context)).getString("IDX"));
	}

	@Test
	public void registrationChecksItsInputInOrder() throws Exception {
		// Each row is key, secret, project, token and the expected code. A missing or blank key
		// gives 904 even when everything else is blank, then the secret gives 903, the project 902
		// and the token 901. For example, row three has a blank secret, an empty project and a
		// null token, and still gets 903.
		String[][] inputs = { { null, SECRET, PROJECT, "t", "904" }, { " ", " ", " ", " ", "904" }, { KEY, " ", "", null, "903" }, { KEY, SECRET, " ", "t", "902" },
				{ KEY, SECRET, PROJECT, " ", "901" } };
		for (String[] input : inputs) {
			Answer answer = new Answer();
			manager.setDevice(input[0], input[1], input[2], input[3], answer);
			assertEquals(input[4], answer.code);
			assertTrue(answer.error);
		}
		// No failed attempt may have stored an IDX.
		assertFalse(preferences().contains("IDX"));
	}

	@Test
	public void setPushAliveSendsOnlyAChange() throws Exception {
		register();
		String token = GCMRegistrar.getRegistrationId(context);
		Answer off = new Answer();
		manager.setPushAlive(false, off);
		assertEquals("200", off.await().code);
		assertFalse(preferences().getBoolean("ENABLE", true));
		assertEquals("D", deviceInfo(token).getString("ACTIVITY"));
		Answer again = new Answer();
		// Asking for the state that is already set answers 201 as an error before the call
		// returns.
		manager.setPushAlive(false, again);
		assertEquals("201", again.code);
		assertTrue(again.error);
		Answer on = new Answer();
		// The full-argument form switches push back on, and the server's ACTIVITY turns back to A.
		manager.setPushAlive(KEY, SECRET, PROJECT, token, true, on);
		assertEquals("200", on.await().code);
		assertTrue(preferences().getBoolean("ENABLE", false));
		assertEquals("A", deviceInfo(token).getString("ACTIVITY"));
	}

	@Test
	public void turningPushOnBeforeRegistrationRegistersFirst() throws Exception {
		int devices = report().getInt("DEVICES");
		Answer answer = new Answer();
		// Turning push on before any registration registers the device first, so one device is
		// added and its IDX is the stored one.
		manager.setPushAlive(KEY, SECRET, PROJECT, "token-first", true, answer);
		assertEquals("200", answer.await().code);
		assertEquals(devices + 1, report().getInt("DEVICES"));
		assertEquals(preferences().getString("IDX", ""), deviceInfo("token-first").getString("IDX"));
	}
}
