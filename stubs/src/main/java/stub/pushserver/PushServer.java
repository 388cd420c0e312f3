package stub.pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the push server, which can't be had here: a small working replacement on the JDK
 * alone, serving the .jsp paths under /rest/v2/ in NetworkUtility's wire form. Its apps and pushes
 * come from pushserver.txt beside it; devices, tags, identities, opened pushes and app sessions are
 * kept in memory while it runs. Start it and point GCMConstants at it with the system property
 * belnovex.domain=getDomain().
 */
public class PushServer implements HttpHandler {

	static class App {
		String key, secret, name;
		List<Push> pushes = new ArrayList<Push>();
		Map<String, Device> devices = new LinkedHashMap<String, Device>();
		Set<String> opened = new HashSet<String>(); // IDX/msgTag
		Map<String, Boolean> sessions = new LinkedHashMap<String, Boolean>(); // IDX/date: closed

		Device device(String token) {
			for (Device device : devices.values()) {
				if (device.token.equals(token)) {
					return device;
				}
			}
			return null;
		}

		Push push(String tag) {
			for (Push push : pushes) {
				if (push.tag.equals(tag)) {
					return push;
				}
			}
			return null;
		}
	}

	static class Push {
		String tag, mode, title, text;
		byte[] image;
	}

	static class Device {
		String idx, token, activity = "A", identity = "";
		Set<String> tags = new LinkedHashSet<String>();
	}

	private final Map<String, App> apps = new LinkedHashMap<String, App>();
	private final HttpServer server;
	private int lastIdx = 1000;

	/** port 0 takes a free port of this machine. */
	public PushServer(int port) throws IOException {
		BufferedReader data = new BufferedReader(new InputStreamReader(resource("pushserver.txt"), "UTF-8"));
		for (String line; (line = data.readLine()) != null;) {
			String[] field = line.split("\t");
			if (field[0].equals("app")) {
				App app = new App();
				app.key = field[1];
				app.secret = field[2];
				app.name = field[3];
				apps.put(app.key, app);
			} else if (field[0].equals("push")) {
				Push push = new Push();
				push.tag = field[2];
				push.mode = field[3];
				push.title = field[4];
				push.text = field[5];
				push.image = field[6].equals("-") ? null : read(resource(field[6]));
				apps.get(field[1]).pushes.add(push);
			}
		}
		data.close();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String getDomain() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.start();
		System.out.println("stub push server: -Dbelnovex.domain=" + server.getDomain());
	}

	private static InputStream resource(String name) throws IOException {
		InputStream in = PushServer.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("missing " + name);
		}
		return in;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(read(exchange.getRequestBody()), "UTF-8").split("&")) {
			int at = pair.indexOf('=');
			if (at > 0) {
				form.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
			}
		}
		Object[] answer;
		synchronized (this) {
			answer = answer(path, form, exchange.getRequestHeaders().getFirst("Host"));
		}
		byte[] body = answer[1] instanceof byte[] ? (byte[]) answer[1] : json(answer[1]).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", answer[1] instanceof byte[] ? "image/png" : "application/json; charset=UTF-8");
		exchange.sendResponseHeaders((Integer) answer[0], body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The status and the answer: a JSON value, or an image's bytes. */
	private Object[] answer(String path, Map<String, String> form, String host) {
		String call = path.substring(path.lastIndexOf('/') + 1);
		if (path.startsWith("/image/")) {
			String[] part = path.split("/"); // "", image, app key, msgTag
			App app = part.length == 4 ? apps.get(part[2]) : null;
			Push push = app == null ? null : app.push(part[3]);
			return push == null || push.image == null ? error(404, "no such image") : new Object[] { 200, push.image };
		}
		App app = apps.get(form.get("appkey"));
		if (app == null || !app.secret.equals(form.get("appsecret"))) {
			return error(401, "appkey or appsecret refused");
		}
		String token = form.get("device");
		Device device = app.device(token);
		if (call.equals("setDevice.jsp")) {
			if (token == null || token.length() == 0) {
				return error(400, "no device");
			}
			if (device != null) {
				return ok("504", "already registered", "IDX", device.idx);
			}
			device = new Device();
			device.idx = String.valueOf(++lastIdx);
			device.token = token;
			app.devices.put(device.idx, device);
			return ok("200", "registered", "IDX", device.idx);
		} else if (call.equals("chgDeviceToken.jsp")) {
			Device known = app.devices.get(form.get("idx"));
			if (known == null) {
				return error(404, "unknown idx");
			}
			known.token = token;
			return ok("200", "token changed", "IDX", known.idx);
		} else if (call.equals("getAppInfo.jsp")) {
			return ok("200", "", "DATA", object("APPKEY", app.key, "NAME", app.name, "PUSHES", app.pushes.size()));
		} else if (call.equals("getAppReport.jsp")) {
			int active = 0;
			for (Device each : app.devices.values()) {
				active += each.activity.equals("A") ? 1 : 0;
			}
			int closed = 0;
			for (Boolean each : app.sessions.values()) {
				closed += each ? 1 : 0;
			}
			return ok("200", "", "DATA", object("DEVICES", app.devices.size(), "ACTIVE_DEVICES", active, "OPENED_PUSHES", app.opened.size(), "SESSIONS", app.sessions.size(), "CLOSED_SESSIONS", closed));
		}
		if (device == null) {
			return error(404, "unknown device");
		}
		Push push = app.push(form.get("msgTag"));
		if (call.equals("setBePush.jsp")) {
			device.activity = "Y".equals(form.get("enable")) ? "A" : "D";
			return ok("200", "", "DATA", object("ACTIVITY", device.activity));
		} else if (call.equals("getDeviceInfo.jsp") || call.equals("setIdentity.jsp") || call.equals("removeIdentity.jsp")) {
			if (!call.equals("getDeviceInfo.jsp")) {
				device.identity = call.equals("setIdentity.jsp") ? form.get("identity") : "";
			}
			return ok("200", "", "DATA", object("IDX", device.idx, "ACTIVITY", device.activity, "IDENTITY", device.identity));
		} else if (call.equals("setTag.jsp") || call.equals("removeTag.jsp")) {
			if (call.equals("setTag.jsp")) {
				device.tags.add(form.get("tag"));
			} else {
				device.tags.remove(form.get("tag"));
			}
			return ok("200", "", "DATA", device.tags);
		} else if (call.equals("getTagList.jsp")) {
			Set<String> tags = new LinkedHashSet<String>();
			for (Device each : app.devices.values()) {
				if (each == device || "app".equals(form.get("type"))) {
					tags.addAll(each.tags);
				}
			}
			return ok("200", "", "DATA", tags);
		} else if (call.equals("getPushList.jsp") || call.equals("getPushListPage.jsp")) {
			int page = call.equals("getPushList.jsp") ? 1 : Integer.parseInt(form.get("page"));
			int count = call.equals("getPushList.jsp") ? app.pushes.size() : Integer.parseInt(form.get("listcnt"));
			List<Object> list = new ArrayList<Object>();
			for (int i = (page - 1) * count; i >= 0 && i < page * count && i < app.pushes.size(); i++) {
				Push each = app.pushes.get(i);
				list.add(object("msgTag", each.tag, "mode", each.mode, "title", each.title, "text", each.text, "IMG", each.image == null ? "0" : "1", "OPENED", app.opened.contains(device.idx + "/" + each.tag) ? "Y" : "N"));
			}
			return ok("200", "", "DATA", list, "TotalArticleCount", app.pushes.size(), "CurrentPageNo", page);
		} else if (call.equals("getPushContent.jsp") && push != null) {
			String image = push.image == null ? "" : "http://" + host + "/image/" + app.key + "/" + push.tag;
			return ok("200", "", "DATA", object("msgTag", push.tag, "mode", push.mode, "title", push.title, "text", push.text, "IMGURL", image));
		} else if (call.equals("checkPush.jsp") && push != null) {
			app.opened.add(device.idx + "/" + push.tag);
			return ok("200", "checked", "DATA", object("msgTag", push.tag, "OPENED", "Y"));
		} else if (call.equals("getPushImg.jsp") && push != null && push.image != null) {
			return new Object[] { 200, push.image };
		} else if (call.equals("openApp.jsp")) {
			app.sessions.put(device.idx + "/" + form.get("date"), false);
			return ok("200", "app start recorded");
		} else if (call.equals("closeApp.jsp") && Boolean.FALSE.equals(app.sessions.get(device.idx + "/" + form.get("date")))) {
			app.sessions.put(device.idx + "/" + form.get("date"), true);
			return ok("200", "app stop recorded");
		}
		return error(404, "not found: " + call);
	}

	private static Object[] error(int status, String message) {
		return new Object[] { status, object("CODE", String.valueOf(status), "MSG", message) };
	}

	private static Object[] ok(String code, String message, Object... more) {
		Map<String, Object> answer = object("CODE", code, "MSG", message);
		answer.putAll(object(more));
		return new Object[] { 200, answer };
	}

	private static Map<String, Object> object(Object... pairs) {
		Map<String, Object> object = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			object.put((String) pairs[i], pairs[i + 1]);
		}
		return object;
	}

	private static String json(Object value) {
		StringBuilder out = new StringBuilder();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				out.append(out.length() == 0 ? "{" : ",").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
			}
			return out.length() == 0 ? "{}" : out.append('}').toString();
		} else if (value instanceof Collection) {
			for (Object each : (Collection<?>) value) {
				out.append(out.length() == 0 ? "[" : ",").append(json(each));
			}
			return out.length() == 0 ? "[]" : out.append(']').toString();
		} else if (value instanceof Number) {
			return value.toString();
		}
		for (char c : String.valueOf(value).toCharArray()) {
			out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return "\"" + out + "\"";
	}
}
