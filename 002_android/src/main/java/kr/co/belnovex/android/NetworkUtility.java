/*
 * Sends every push-server call from a new background thread and hands the answer back on the main
 * looper. Each call method only names its address and parameters and builds a Reply through the
 * reply overload that matches its listener's type. post() checks connectivity, performs the HTTP
 * exchange and posts the result to the main thread. There, Reply.answer splits success from
 * failure and each Reply subclass shapes DATA for its listener. The only shared state is the
 * context used for the connectivity check and one main-looper Handler; calls are independent, and
 * their answers may come back in any order.
 */
package kr.co.belnovex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 푸시 서버와의 통신.
 * <p>
 * Wire form. Every call is an HTTP POST, form-encoded in UTF-8, to the GCMConstants.WEB_*_URL that
 * names it, with the parameters appkey, appsecret and, for a device's calls, device (its push token);
 * then chgDeviceToken: idx; setBePush: enable (Y or N); openApp, closeApp: os, date; checkPush: os,
 * msgTag, mode; getPushListPage: page, listcnt; getPushContent: msgTag, mode; getPushImg: msgTag;
 * setTag, removeTag: tag; getTagList: type (device or app); setIdentity: identity.
 * <p>
 * The answer is a JSON object: CODE, MSG and, by call, IDX (setDevice, chgDeviceToken), DATA (an
 * object or an array) and TotalArticleCount, CurrentPageNo (the push lists). getPushImg, and a GET of
 * an image address (PushContent.IMGURL), answer the image's bytes.
 * <p>
 * One rule for every listener, answered on the main looper: HTTP status 200, onComplete with CODE and
 * MSG (a bitmap listener's answer that is no image: onError); any other status, onError with CODE (or
 * the status) and MSG; no answer, onError with -1; no connected network, onCancel, and nothing is sent.
 */
public class NetworkUtility {

	/** What every listener hears besides its answer. */
	interface NetworkListener {
		/**
		 * Receives the server's CODE, or the HTTP status as text when the body carries none, or
		 * "-1" with the exception text when no answer came; it is always invoked on the main
		 * thread.
		 */
		void onError(String code, String message);

		/**
		 * Invoked directly on the calling thread before post returns, not through the handler, so
		 * a caller sees the cancel without running the looper.
		 */
		void onCancel();
	}

	public interface NetworkDataListener extends NetworkListener {
		/**
		 * DataList holds string maps built from DATA; both counts are -1 when the answer lacks
		 * them.
		 */
		void onComplete(String code, String message, ArrayList<?> DataList, Integer TotalArticleCount, Integer CurrentPageNo);
	}

	public interface NetworkDeviceListener extends NetworkListener {
		/**
		 * idx is an empty string when the answer has no IDX.
		 */
		void onComplete(String code, String message, String idx);
	}

	public interface NetworkArrayListener extends NetworkListener {
		/**
		 * ArrayData is null when DATA is missing or is not an array.
		 */
		void onComplete(String code, String message, JSONArray ArrayData, Integer TotalArticleCount, Integer CurrentPageNo);
	}

	public interface NetworkObjectListener extends NetworkListener {
		void onComplete(String code, String message, JSONObject ObjectData, Integer TotalArticleCount, Integer CurrentPageNo);
	}

	public interface NetworkContentListener extends NetworkListener {
		/**
		 * ContentData is empty, never null, when DATA is missing; every value arrives as text.
		 */
		void onComplete(String code, String message, HashMap<String, String> ContentData);
	}

	public interface NetworkObjectContentListener extends NetworkListener {
		void onComplete(String code, String message, JSONObject ObjectData);
	}

	public interface NetworkBitmapListener extends NetworkListener {
		/**
		 * bitmap is never null, because bytes that do not decode are routed to onError.
		 */
		void onComplete(String code, String message, Bitmap bitmap);
	}

	private Context context;
	/**
	 * Bound to the main looper, so every answer posted through it runs on the main thread whatever
	 * thread made the call.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	protected NetworkUtility(Context context) {
		this.context = context;
	}

	/**
	 * The overloads below share addresses and differ only in listener type. Java picks the reply
	 * overload by the listener's static type, so a listener that implements several interfaces
	 * must be cast to choose how DATA is shaped.
	 */
	protected void setDevice(String appKey, String appSecret, String device, NetworkDeviceListener listener) {
		post(GCMConstants.WEB_SETDEVICE_URL, reply(listener), "appkey", appKey, "appsecret", appSecret, "device", device);
	}

	protected void chgDeviceToken(String appKey, String appSecret, String device, String idx, NetworkDeviceListener listener) {
		post(GCMConstants.WEB_CHGDEVICETOKEN_URL, reply(listener), "appkey", appKey, "appsecret", appSecret, "device", device, "idx", idx);
	}

	protected void setBePushApp(String appKey, String appSecret, String device, boolean isEnable, NetworkDataListener listener) {
		post(GCMConstants.WEB_SETBEPUSH_URL, reply(listener), "appkey", appKey, "appsecret", appSecret, "device", device, "enable", isEnable ? "Y" : "N");
	}

	protected void setOpenApp(String appKey, String appSecret, String device, String os, String date, NetworkDataListener listener) {
		post(GCMConstants.WEB_OPENAPP_URL, reply(listener), "appkey", appKey, "appsecret", appSecret, "device", device, "os", os, "date", date);
	}

	protected void setCloseApp(String appKey, String appSecret, String device, String os, String date, NetworkDataListener listener) {
		post(GCMConstants.WEB_CLOSEAPP_URL, reply(listener), "appkey", appKey, "appsecret", appSecret, "device", device, "os", os, "date", date);
	}

	protected void getPushList(String appKey, String appSecret, String device, NetworkArrayListener listener) {
		post(GCMConstants.WEB_GETPUSHLIST_URL, reply(listener), "appkey", appKey, "appsecret", appSecret, "device", device);
	}

	/**
	 * Same address and parameters as the overload above; only the shape of DATA handed back
	 * differs.
	 */
	protected void getPushList(String appKey, String appSecret, String device, NetworkDataListener listener) {
		post(GCMConstants.WEB_GETPUSHLIST_URL, reply(listener), "appkey", appKey, "appsecret", appSecret, "device", device);
	}

	protected void getPushListPage(String appKey, String appSecret, String device, int page, int listcnt, NetworkArrayListener listener) {
		// The numbers go out as decimal text, for example page 2 and listcnt 2 become
		// "page=2&listcnt=2".
		post(GCMConstants.WEB_GETPUSHLISTPAGE_URL, reply(listener), "appkey", appKey, "appsecret", appSecret, "device", device, "page", String.valueOf(page), "listcnt", String.valueOf(listcnt));
	}

	protected void getPushListPage(String appKey, String appSecret, String device, int page, int listcnt, NetworkDataListener listener) {
		post(GCMConstants.WEB_GETPUSHLISTPAGE_URL, reply(listener), "appkey", appKey, "appsecret", appSecret, "device", device, "page", String.valueOf(page), "listcnt", String.valueOf(listcnt));
	}

	protected void getPushContent(String appKey, String appSecret, String device, String tag, String mode, NetworkObjectContentListener listener) {
		post(GCMConstants.WEB_GETPUSHCONTENT_URL, reply(listener), "appkey", appKey, "appsecret", appSecret, "device", device, "msgTag", tag, "mode", mode);
	}

	protected void getPushContent(String appKey, String appSecret, String device, String tag, String mode, NetworkContentListener listener) {
		post(GCMConstants.WEB_GETPUSHCONTENT_URL, reply(listener), "appkey", appKey, "appsecret", appSecret, "device", device, "msgTag", tag, "mode", mode);
	}

	protected void checkPush(String appKey, String appSecret, String device, String os, String tag, String mode, NetworkDataListener listener) {
		post(GCMConstants.WEB_CHECKPUSH_URL, reply(listener), "appkey", appKey, "appsecret", appSecret, "device", device, "os", os, "msgTag", tag, "mode", mode);
	}

	protected void getDeviceInfo(String appKey, String appSecret, String device, NetworkObjectListener listener) {
		post(GCMConstants.WEB_GETDEVICEINFO_URL, reply(listener), "appkey", appKey, "appsecret", appSecret, "device", device);
	}

	protected void getDeviceInfo(String appKey, String appSecret, String device, NetworkDataListener listener) {
		post(GCMConstants.WEB_GETDEVICEINFO_URL, reply(listener), "appkey", appKey, "appsecret", appSecret, "device", device);
	}

	protected void setTag(String appKey, String appSecret, String device, String tag, NetworkArrayListener listener) {
		post(GCMConstants.WEB_SETTAG_URL, reply(listener), "appkey", appKey, "appsecret", appSecret, "device", device, "tag", tag);
	}

	protected void removeTag(String appKey, String appSecret, String device, String tag, NetworkArrayListener listener) {
		post(GCMConstants.WEB_REMOVETAG_URL, reply(listener), "appkey", appKey, "appsecret", appSecret, "device", device, "tag", tag);
	}

	protected void getTagList(String appKey, String appSecret, String device, String type, NetworkArrayListener listener) {
		post(GCMConstants.WEB_GETTAGLIST_URL, reply(listener), "appkey", appKey, "appsecret", appSecret, "device", device, "type", type);
	}

	protected void setIdentity(String appKey, String appSecret, String device, String identity, NetworkObjectListener listener) {
		post(GCMConstants.WEB_SETIDENTITY_URL, reply(listener), "appkey", appKey, "appsecret", appSecret, "device", device, "identity", identity);
	}

	protected void removeIdentity(String appKey, String appSecret, String device, NetworkObjectListener listener) {
		post(GCMConstants.WEB_REMOVEIDENTITY_URL, reply(listener), "appkey", appKey, "appsecret", appSecret, "device", device);
	}

	protected void getAppReport(String appKey, String appSecret, NetworkObjectListener listener) {
		post(GCMConstants.WEB_GETAPPREPORT_URL, reply(listener), "appkey", appKey, "appsecret", appSecret);
	}

	protected void getAppInfo(String appKey, String appSecret, NetworkObjectListener listener) {
		post(GCMConstants.WEB_GETAPPINFO_URL, reply(listener), "appkey", appKey, "appsecret", appSecret);
	}

	protected void getPushImage(String appKey, String appSecret, String device, String tag, NetworkBitmapListener listener) {
		post(GCMConstants.WEB_ATTACHEDIMAGE_URL, reply(listener), "appkey", appKey, "appsecret", appSecret, "device", device, "msgTag", tag);
	}

	protected void getPushImageURL(String imageURL, NetworkBitmapListener listener) {
		// The cast makes params a null array rather than an empty one, so post writes no form and
		// the request goes out as a GET to imageURL as given.
		post(imageURL, reply(listener), (String[]) null);
	}

	/**
	 * The answer of one call, handed to its listener.
	 */
	private abstract class Reply {
		/**
		 * Kept as the base listener type because onError and onCancel do not depend on which
		 * listener was passed.
		 */
		final NetworkListener receiver;

		Reply(NetworkListener receiver) {
			this.receiver = receiver;
		}

		/**
		 * Invoked only for status 200, on the main thread; body holds the raw bytes, which the
		 * bitmap reply decodes.
		 */
		abstract void onComplete(String code, String message, JSONObject answer, byte[] body);

		void answer(int status, byte[] body) {
			JSONObject answer;
			try {
				// An image or an empty error body is not JSON, so the empty object below lets the
				// code fall back to the HTTP status.
				answer = new JSONObject(new String(body, "UTF-8"));
			} catch (Exception e) {
				answer = new JSONObject(); // 이미지 등 JSON이 아닌 응답
			}
			// For example, status 404 with {"CODE":"404","MSG":"no"} yields onError("404","no"),
			// status 500 with an empty body yields onError("500",""), and an image answered with
			// 200 yields code "200" and an empty message.
			String code = answer.optString("CODE", String.valueOf(status));
			String message = answer.optString("MSG");
			// Only exactly 200 counts as success; any other status goes to onError even when its
			// body came from the input stream.
			if (status == HttpURLConnection.HTTP_OK) {
				onComplete(code, message, answer, body);
			} else {
				receiver.onError(code, message);
			}
		}
	}

	/**
	 * Sends the name and value pairs in params (a GET when there are none) off the main thread.
	 */
	private void post(final String url, final Reply reply, final String... params) {
		// Checked on the caller's thread, so with no connected network no thread is started and
		// nothing is sent.
		if (!new NetworkInfo(context).isConnectedNetwork()) {
			reply.receiver.onCancel();
			return;
		}
		// Each call gets its own thread; nothing queues or limits concurrent calls.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// Up to 10 seconds to connect and 10 more per read, after which an IOException
					// reports "-1".
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					if (params != null) {
						StringBuilder form = new StringBuilder();
						// Walks params as name and value pairs. Names are written unencoded and
						// values are UTF-8 form-encoded, with null sent as empty; a trailing name
						// without a value is dropped. For example ("appkey","k","device",null)
						// gives "appkey=k&device=".
						for (int i = 0; i + 1 < params.length; i += 2) {
							form.append(i == 0 ? "" : "&").append(params[i]).append('=');
							form.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
						}
						connection.setDoOutput(true);
						connection.setRequestMethod("POST");
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream out = connection.getOutputStream();
						out.write(form.toString().getBytes("UTF-8"));
						out.close();
					}
					final int status = connection.getResponseCode();
					// Statuses below 400 are read from the input stream and others from the error
					// stream, which can be null; in that case the body stays empty.
					InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					if (in != null) {
						byte[] buffer = new byte[4096];
						// Copies the whole body before posting, so the main thread never reads
						// from the connection.
						for (int n; (n = in.read(buffer)) > 0;) {
							body.write(buffer, 0, n);
						}
						in.close();
					}
					connection.disconnect();
					final byte[] bytes = body.toByteArray();
					handler.post(new Runnable() {
						@Override
						public void run() {
							reply.answer(status, bytes);
						}
					});
				} catch (final IOException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							reply.receiver.onError("-1", e.toString());
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Flattens one level: null gives an empty map, and each value becomes its optString text, so a
	 * nested object or array arrives as its JSON text.
	 */
	private static HashMap<String, String> map(JSONObject object) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (object != null) {
			for (Iterator<String> i = object.keys(); i.hasNext();) {
				String key = i.next();
				map.put(key, object.optString(key));
			}
		}
		return map;
	}

	private Reply reply(final NetworkDataListener listener) {
		return new Reply(listener) {
			void onComplete(String code, String message, JSONObject answer, byte[] body) {
				ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
				// A DATA array gives one map per element, and an element that is not an object
				// gives an empty map through map(null); a DATA object gives a one-element list;
				// anything else gives an empty list.
				JSONArray array = answer.optJSONArray("DATA");
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						list.add(map(array.optJSONObject(i)));
					}
				} else if (answer.optJSONObject("DATA") != null) {
					list.add(map(answer.optJSONObject("DATA")));
				}
				// -1 marks a count the answer did not carry, for example an answer that is not a
				// page.
				listener.onComplete(code, message, list, answer.optInt("TotalArticleCount", -1), answer.optInt("CurrentPageNo", -1));
			}
		};
	}

	private Reply reply(final NetworkDeviceListener listener) {
		return new Reply(listener) {
			void onComplete(String code, String message, JSONObject answer, byte[] body) {
				listener.onComplete(code, message, answer.optString("IDX"));
			}
		};
	}

	private Reply reply(final NetworkArrayListener listener) {
		return new Reply(listener) {
			void onComplete(String code, String message, JSONObject answer, byte[] body) {
				// The counts only appear on the paged list answers and are -1 otherwise.
				listener.onComplete(code, message, answer.optJSONArray("DATA"), answer.optInt("TotalArticleCount", -1), answer.optInt("CurrentPageNo", -1));
			}
		};
	}

	private Reply reply(final NetworkObjectListener listener) {
		return new Reply(listener) {
			void onComplete(String code, String message, JSONObject answer, byte[] body) {
				// ObjectData is null when DATA is missing or is an array.
				listener.onComplete(code, message, answer.optJSONObject("DATA"), answer.optInt("TotalArticleCount", -1), answer.optInt("CurrentPageNo", -1));
			}
		};
	}

	private Reply reply(final NetworkContentListener listener) {
		return new Reply(listener) {
			void onComplete(String code, String message, JSONObject answer, byte[] body) {
				listener.onComplete(code, message, map(answer.optJSONObject("DATA")));
			}
		};
	}

	private Reply reply(final NetworkObjectContentListener listener) {
		return new Reply(listener) {
			void onComplete(String code, String message, JSONObject answer, byte[] body) {
				listener.onComplete(code, message, answer.optJSONObject("DATA"));
			}
		};
	}

	private Reply reply(final NetworkBitmapListener listener) {
		return new Reply(listener) {
			void onComplete(String code, String message, JSONObject answer, byte[] body) {
				// decodeByteArray returns null for bytes that are not an image, for example a JSON
				// body sent with 200; that case is reported as an error carrying the answer's
				// code.
				Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
				if (bitmap == null) {
					listener.onError(code, "이미지가 아닙니다.");
				} else {
					listener.onComplete(code, message, bitmap);
				}
			}
		};
	}
}
