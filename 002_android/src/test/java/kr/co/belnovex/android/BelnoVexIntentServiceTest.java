/*
 * Feeds BelnoVexIntentService.onMessage a sequence of intents and counts which ones reach the
 * listener. The checks cover duplicate tags, non-RECEIVE actions, the ENABLE preference and
 * intents without a tag.
 */
package kr.co.belnovex.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

/** Push delivery; 001_android runs it against its own copy. */
public class BelnoVexIntentServiceTest extends PushTestCase {

	private static Intent message(String action, String tag) {
		return new Intent(action).putExtra("data.msgTag", tag);
	}

	@Test
	public void onMessagePassesEachNewMessageOnce() {
		String receive = "com.google.android.c2dm.intent.RECEIVE";
		BelnoVexIntentService service = new BelnoVexIntentService();
		Answer listener = new Answer();
		service.onMessage(context, message(receive, "1001"), listener);
		service.onMessage(context, message(receive, "1001"), listener);
		service.onMessage(context, message(receive, "1002"), listener);
		service.onMessage(context, message(receive, "1001"), listener);
		// After this intent, only three of the five have reached the listener, the second being
		// 1002.
		service.onMessage(context, message("com.google.android.c2dm.intent.REGISTRATION", "1003"), listener);
		assertEquals(3, listener.messages.size());
		assertEquals("1002", listener.messages.get(1).getStringExtra("data.msgTag"));
		// While ENABLE is false a new tag is withheld, and it is not remembered as seen, because
		// re-enabling lets 1004 through.
		preferences().edit().putBoolean("ENABLE", false).commit();
		service.onMessage(context, message(receive, "1004"), listener);
		assertEquals(3, listener.messages.size());
		preferences().edit().putBoolean("ENABLE", true).commit();
		service.onMessage(context, message(receive, "1004"), listener);
		assertEquals(4, listener.messages.size());
		// An intent with no msgTag and the next new tag both reach the listener, bringing the
		// count from 4 to 6.
		service.onMessage(context, new Intent(receive), listener);
		service.onMessage(context, message(receive, "1005"), listener);
		assertEquals(6, listener.messages.size());
	}
}
