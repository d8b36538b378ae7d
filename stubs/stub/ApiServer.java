/*
 * ApiServer: a stand-in for the app's API server, which cannot be had here. A small in-memory
 * server on the JDK's com.sun.net.httpserver, seeded from stubs/seed.json (hospitals, departments,
 * doctors, the newest version, sample advice, ECG and urine readings and a sample user), with the
 * placeholder images of stubs/img. It answers exactly the requests the app makes, each reply
 * computed from what it holds and the request: {"result":"success"|"fail","msg":"...","data":[...]}.
 * An SMS code is "sent" by printing it. Start: ApiServer.start(0) (tests) or main [port [downloadsPort]].
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ApiServer {
	/** 读数表及其数值字段；ura、ecm 只来自种子 */
	static final String[] TABLES = {"bgm:bgmclass,glu", "bpm:sys,dia,pul", "oxi:oxygen,beat", "tem:temperature", "bua:bua",
			"bft:chol,hdlc,ldlc,trig", "bab:fileurl", "bmi:weight,bmi,bodyfat,water,muscle,bonemass,calorie",
			"ura:leu,nit,ubg,pro,bld,ket,bil,glu,vc,ph,sg", "ecm:ecg"};
	static final Map<String, String[]> FIELDS = new HashMap<String, String[]>();
	static {
		for (String t : TABLES) FIELDS.put(t.split(":")[0], t.split(":")[1].split(","));
	}
	static final String PROFILE = "name,nickname,sex,identityid,birthday,heigth";

	/** everything held: the seed (users, hospitals, departments, doctors, version, msgpush, tables) plus msg and what the app sent */
	public final JSONObject db;
	final Map<String, String> codes = new HashMap<String, String>();
	final File dir;
	int seq = 1;
	HttpServer server, downloads;
	/** the package that /p/update.apk serves */
	public static File apk = new File("target/app.ap_");

	ApiServer() throws Exception {
		File d = new File("stubs");
		if (!new File(d, "seed.json").isFile()) // 否则在类旁边找
			d = new File(ApiServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		dir = d;
		db = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), "UTF-8"));
		for (String t : FIELDS.keySet()) if (!db.has(t)) db.put(t, new JSONArray());
		if (!db.has("msg")) db.put("msg", new JSONArray());
		long now = System.currentTimeMillis();
		for (Iterator<String> k = db.keys(); k.hasNext(); ) {
			Object a = db.get(k.next());
			for (int i = 0; a instanceof JSONArray && i < ((JSONArray) a).length(); i++) {
				JSONObject r = ((JSONArray) a).getJSONObject(i);
				if (r.has("daysago")) // 样本日期：今天往前推 daysago 天
					r.put("createdate", new SimpleDateFormat("yyyy-MM-dd").format(now - r.getLong("daysago") * 86400000L) + " 08:30:00");
				r.remove("daysago");
				if (r.has("createdate") && !r.has("id")) r.put("id", seq++);
			}
		}
	}

	public static ApiServer start(int port) {
		try {
			ApiServer s = new ApiServer();
			s.server = s.listen(port);
			System.out.println("ApiServer at " + s.url());
			return s;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** also serves this port (80 for http://downloads.example with -Djdk.net.hosts.file=stubs/hosts) */
	public ApiServer listenDownloads(int port) {
		try {
			downloads = listen(port);
			System.out.println("ApiServer downloads at http://127.0.0.1:" + port);
			return this;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	HttpServer listen(int port) throws IOException {
		HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		h.createContext("/", this::serve);
		h.start();
		return h;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		if (downloads != null) downloads.stop(0);
	}

	/** the last SMS code "sent" to this phone, for tests */
	public synchronized String code(String tel) {
		return codes.get(tel);
	}

	public static void main(String[] args) {
		ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		String p = args.length > 1 ? args[1] : System.getProperty("stub.downloads");
		if (p != null) s.listenDownloads(Integer.parseInt(p));
	}

	synchronized void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.startsWith("/img/")) {
				File f = new File(new File(dir, "img"), new File(path).getName());
				send(ex, f.isFile() ? 200 : 404, "image/png", f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
				return;
			}
			if (path.equals("/p/update.apk")) {
				send(ex, 200, "application/vnd.android.package-archive", apk());
				return;
			}
			Map<String, String> q = new HashMap<String, String>();
			for (String p : new String(read(ex.getRequestBody()), "UTF-8").split("&")) {
				int i = p.indexOf('=');
				if (i > 0) q.put(p.substring(0, i), decode(p.substring(i + 1)));
			}
			JSONObject d = q.containsKey("data") ? new JSONObject(q.get("data")) : new JSONObject();
			JSONObject r = answer(path, q.containsKey("action") ? q.get("action") : "", q.get("type"), d);
			send(ex, r == null ? 404 : 200, "application/json; charset=utf-8",
					(r == null ? reply(false, "没有这个接口", null) : r).toString().getBytes("UTF-8"));
		} catch (Exception e) {
			try {
				send(ex, 200, "application/json; charset=utf-8", reply(false, "请求有误: " + e.getMessage(), null).toString().getBytes("UTF-8"));
			} catch (JSONException e2) {
				throw new IOException(e2);
			}
		}
	}

	JSONObject answer(String path, String a, String type, JSONObject d) throws Exception {
		if (path.equals("/ser/user/$query.html")) {
			if (a.equals("douserlogin")) return login(d);
			if (a.equals("doupdateuser")) return updateUser(d);
		} else if (path.equals("/ser/user/$modify-password.html")) {
			return modifyPwd(d);
		} else if (path.equals("/ser/api/$data.html")) {
			if (a.equals("dosmsuser")) return sms(d);
			if (a.equals("reset_password")) return reset(d);
			if (a.equals("dogetview")) return view(d);
			if (a.equals("onedataecm")) return ecm(d);
			String t = a.replaceFirst("^do", "");
			if (a.startsWith("do") && FIELDS.containsKey(t) && !t.equals("ura") && !t.equals("ecm")) return add(t, d);
		} else if (path.equals("/ser/exam/$query.html")) {
			return query(type, d);
		} else if (path.equals("/ser/user/doctorOnline.html")) {
			String flag = "1".equals(d.optString("hospitalid")) ? "private" : "online"; // 0 在线医生，1 私人医生
			JSONArray out = new JSONArray(), docs = db.getJSONArray("doctors");
			for (int i = 0; i < docs.length(); i++)
				if (docs.getJSONObject(i).optInt(flag) == 1) out.put(doctor(docs.getJSONObject(i)));
			return reply(true, "", out);
		} else if (path.equals("/ser/msg/send.html") && a.equals("domsg")) {
			return sendMsg(d);
		} else if (path.equals("/ser/msg/recevie.html") && a.equals("dogetmsg")) {
			return getMsg(d);
		} else if (path.equals("/ser/app/$version.html") && a.equals("checkNewestVersion")) {
			// Common.post_to_server 的调用者直接读顶层的 android_name/android_code/android_cont
			JSONObject v = db.getJSONObject("version"), r = reply(true, "", one(v));
			for (String k : "android_name,android_code,android_cont".split(",")) r.put(k, v.get(k));
			return r;
		}
		return null;
	}

	/* ---------------- 用户 ---------------- */

	JSONObject login(JSONObject d) throws JSONException {
		JSONObject u = find("users", "tel", d.optString("tel"));
		if (u == null) return reply(false, "该手机号未注册", null);
		if (u.optString("pwd").isEmpty() || !u.optString("pwd").equals(d.optString("pwd"))) return reply(false, "密码错误", null);
		return reply(true, "登录成功", one(user(u)));
	}

	JSONObject sms(JSONObject d) throws JSONException {
		String tel = d.optString("tel"), code = d.optString("code");
		if (!tel.matches("1\\d{10}")) return reply(false, "手机号不正确", null);
		if (code.isEmpty()) {
			String c = String.format("%06d", new Random().nextInt(1000000));
			codes.put(tel, c);
			System.out.println("SMS " + tel + ": " + c);
			return reply(true, "验证码已发送", null);
		}
		if (!checkCode(tel, code)) return reply(false, "验证码错误", null);
		JSONObject u = find("users", "tel", tel);
		if (u == null) { // 新手机号即新用户
			JSONArray users = db.getJSONArray("users");
			int id = 0;
			for (int i = 0; i < users.length(); i++) id = Math.max(id, users.getJSONObject(i).getInt("id"));
			u = new JSONObject().put("id", id + 1).put("tel", tel).put("pwd", "").put("img", "user.png");
			for (String k : PROFILE.split(",")) u.put(k, "");
			u.put("heigth", "0"); // 应用用 Double.valueOf 读身高
			users.put(u);
		}
		return reply(true, "登录成功", one(user(u)));
	}

	JSONObject reset(JSONObject d) throws JSONException {
		JSONObject u = find("users", "tel", d.optString("tel"));
		if (u == null) return reply(false, "该手机号未注册", null);
		if (d.optString("newpwd").isEmpty()) return reply(false, "新密码不能为空", null);
		if (!checkCode(d.optString("tel"), d.optString("code"))) return reply(false, "验证码错误", null);
		u.put("pwd", d.optString("newpwd"));
		return reply(true, "密码已重置", one(user(u)));
	}

	JSONObject modifyPwd(JSONObject d) throws JSONException {
		JSONObject u = find("users", "id", d.optString("id"));
		if (u == null) return reply(false, "用户不存在", null);
		if (d.optString("newpwd").isEmpty()) return reply(false, "新密码不能为空", null);
		boolean had = !u.optString("pwd").isEmpty();
		if (had && !u.optString("pwd").equals(d.optString("pwd"))) return reply(false, "原密码错误", null);
		u.put("pwd", d.optString("newpwd"));
		return reply(true, had ? "密码修改成功" : "密码设置成功", one(user(u)));
	}

	JSONObject updateUser(JSONObject d) throws JSONException {
		JSONObject u = find("users", "id", d.optString("id"));
		if (u == null) return reply(false, "用户不存在", null);
		for (String k : PROFILE.split(",")) if (d.has(k)) u.put(k, d.optString(k));
		return reply(true, "保存成功", one(user(u)));
	}

	boolean checkCode(String tel, String code) {
		boolean ok = !code.isEmpty() && code.equals(codes.get(tel));
		if (ok) codes.remove(tel);
		return ok;
	}

	JSONObject user(JSONObject u) throws JSONException {
		return pick(u, "id," + PROFILE).put("pwd", u.optString("pwd").isEmpty() ? "" : "******").put("img", img(u.optString("img")));
	}

	/* ---------------- 读数 ---------------- */

	JSONObject add(String t, JSONObject d) throws JSONException {
		if (find("users", "id", d.optString("userid")) == null) return reply(false, "用户不存在", null);
		JSONObject r = new JSONObject().put("id", seq++).put("userid", Integer.parseInt(d.optString("userid")));
		for (String f : FIELDS.get(t)) {
			if (!d.has(f)) return reply(false, "缺少 " + f, null);
			r.put(f, d.optString(f));
		}
		r.put("createdate", d.optString("createdate").isEmpty() ? now() : d.optString("createdate"));
		db.getJSONArray(t).put(r);
		return reply(true, "上传成功", one(r));
	}

	JSONObject view(JSONObject d) throws JSONException {
		String t = d.optString("tablename");
		if (!FIELDS.containsKey(t)) return reply(false, "没有这个表", null);
		String b = d.has("begintime") ? d.optString("begintime") : d.optString("starttime");
		List<JSONObject> l = rows(t, d.optString("userid"), b.length() == 10 ? b + " 00:00:00" : b, end(d));
		if (!"month".equals(d.optString("type"))) return reply(true, "", new JSONArray(l));
		// 一月一行：数值取当月平均（-1 表示未测，不计），其余取当月最新一条；血糖按餐别分开
		Map<String, List<JSONObject>> g = new LinkedHashMap<String, List<JSONObject>>();
		for (JSONObject r : l) {
			String k = r.optString("createdate").substring(0, 7) + (t.equals("bgm") ? r.optString("bgmclass") : "");
			if (!g.containsKey(k)) g.put(k, new ArrayList<JSONObject>());
			g.get(k).add(r);
		}
		JSONArray out = new JSONArray();
		for (List<JSONObject> m : g.values()) {
			JSONObject r = new JSONObject(m.get(0).toString());
			r.put("createdate", r.optString("createdate").substring(0, 7) + "-15 12:00:00");
			for (String f : FIELDS.get(t)) {
				double s = 0;
				int n = 0;
				try {
					for (JSONObject x : m) {
						double v = Double.parseDouble(x.optString(f));
						if (v >= 0) { s += v; n++; }
					}
				} catch (NumberFormatException e) {
					n = 0;
				}
				if (n > 0 && !f.equals("bgmclass"))
					r.put(f, BigDecimal.valueOf(s / n).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
			}
			out.put(r);
		}
		return reply(true, "", out);
	}

	/** 心电：该用户到 endtime 为止最新的一条（应用把 begintime 也设为范围的最后一天） */
	JSONObject ecm(JSONObject d) throws JSONException {
		List<JSONObject> l = rows("ecm", d.optString("userid"), "", end(d));
		return reply(true, "", l.isEmpty() ? null : one(l.get(0)));
	}

	static String end(JSONObject d) {
		String e = d.optString("endtime");
		return e.isEmpty() ? "9999" : e.length() == 10 ? e + " 23:59:59" : e;
	}

	/** 该用户在 [from, to] 内的行，最新的在前 */
	List<JSONObject> rows(String t, String uid, String from, String to) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONArray a = db.getJSONArray(t);
		for (int i = 0; i < a.length(); i++) {
			JSONObject r = a.getJSONObject(i);
			String c = r.optString("createdate");
			if (r.optString("userid").equals(uid) && c.compareTo(from) >= 0 && c.compareTo(to) <= 0) l.add(r);
		}
		Collections.sort(l, (x, y) -> {
			int c = y.optString("createdate").compareTo(x.optString("createdate"));
			return c != 0 ? c : y.optInt("id") - x.optInt("id");
		});
		return l;
	}

	/* ---------------- 查询 ---------------- */

	JSONObject query(String type, JSONObject d) throws JSONException {
		String t = d.optString("tablename"), uid = d.optString("userid");
		JSONArray out = new JSONArray();
		if (t.equals("hospital")) {
			JSONArray a = db.getJSONArray("hospitals");
			for (int i = 0; i < a.length(); i++)
				out.put(pick(a.getJSONObject(i), "id,name,keywords").put("img", img(a.getJSONObject(i).optString("img"))));
		} else if (t.equals("department")) {
			JSONArray a = db.getJSONArray("departments");
			for (int i = 0; i < a.length(); i++)
				if (a.getJSONObject(i).optString("hospitalid").equals(d.optString("hospitalid"))) out.put(pick(a.getJSONObject(i), "id,name"));
		} else if (t.equals("msgpush")) {
			for (JSONObject r : rows("msgpush", uid, "", "9999")) out.put(pick(r, "id,title,content,createdate"));
		} else if (t.equals("userrelation") && "msghistory".equals(type)) {
			// 与该用户有消息往来的医生，按最近一条消息排序；msgcount 为医生发来尚未取走的条数
			Map<String, JSONObject> rel = new LinkedHashMap<String, JSONObject>();
			JSONArray msg = db.getJSONArray("msg");
			for (int i = msg.length() - 1; i >= 0; i--) {
				JSONObject m = msg.getJSONObject(i);
				String other = m.optString("send").equals(uid) ? m.optString("receive") : m.optString("receive").equals(uid) ? m.optString("send") : "";
				JSONObject doc = find("doctors", "userid", other);
				if (doc == null) continue;
				if (!rel.containsKey(other))
					rel.put(other, new JSONObject().put("friendid", doc.getInt("userid")).put("title", doc.optString("name"))
							.put("note", m.optString("content")).put("photo", img(doc.optString("photo"))).put("msgcount", 0));
				if (m.optString("send").equals(other) && m.optInt("state") == 0)
					rel.get(other).put("msgcount", rel.get(other).getInt("msgcount") + 1);
			}
			out = new JSONArray(rel.values());
		} else if (t.equals("doctor")) {
			// userid 指某位医生时只给这位；否则是值班医生，按给出的医院、科室筛选
			JSONArray a = db.getJSONArray("doctors");
			String h = d.optString("hospitalid"), dep = d.optString("departmentid");
			boolean one = find("doctors", "userid", uid) != null;
			for (int i = 0; i < a.length(); i++) {
				JSONObject x = a.getJSONObject(i);
				if (one ? x.optString("userid").equals(uid) : x.optInt("onduty") == 1
						&& (none(h) || x.optString("hospitalid").equals(h)) && (none(dep) || x.optString("departmentid").equals(dep)))
					out.put(doctor(x));
			}
		} else {
			return reply(false, "没有这个表", null);
		}
		return reply(true, "", out);
	}

	static boolean none(String s) {
		return s.isEmpty() || s.equals("0") || s.equals("null");
	}

	JSONObject doctor(JSONObject x) throws JSONException {
		return pick(x, "userid,name,title,liveid,roomid").put("photo", img(x.optString("photo")));
	}

	/* ---------------- 消息 ---------------- */

	JSONObject sendMsg(JSONObject d) throws JSONException {
		String s = d.optString("send"), r = d.optString("receive");
		if (!party(s) || !party(r) || d.optString("content").isEmpty()) return reply(false, "发送失败", null);
		JSONObject m = new JSONObject().put("id", seq++).put("send", Integer.parseInt(s)).put("receive", Integer.parseInt(r))
				.put("content", d.optString("content")).put("sendtime", now()).put("state", 0);
		db.getJSONArray("msg").put(m);
		return reply(true, "发送成功", one(m));
	}

	boolean party(String id) {
		return find("users", "id", id) != null || find("doctors", "userid", id) != null;
	}

	/** F 与 U 的对话，最新的在前；state 9：只给 F 发给 U 尚未取走的，最早的在前。F 发给 U 的消息一经给出即算取走 */
	JSONObject getMsg(JSONObject d) throws JSONException {
		String f = d.optString("send"), u = d.optString("receive");
		boolean poll = d.optInt("state") == 9;
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONArray a = db.getJSONArray("msg");
		for (int i = 0; i < a.length(); i++) {
			JSONObject m = a.getJSONObject(i);
			boolean in = m.optString("send").equals(f) && m.optString("receive").equals(u);
			boolean back = m.optString("send").equals(u) && m.optString("receive").equals(f);
			if (poll ? in && m.optInt("state") == 0 : in || back) l.add(new JSONObject(m.toString()));
			if (in) m.put("state", 1);
		}
		if (!poll) Collections.reverse(l);
		return reply(true, "", new JSONArray(l));
	}

	/* ---------------- 工具 ---------------- */

	static JSONObject reply(boolean ok, String msg, JSONArray data) throws JSONException {
		return new JSONObject().put("result", ok ? "success" : "fail").put("msg", msg).put("data", data == null ? new JSONArray() : data);
	}

	static JSONArray one(JSONObject r) {
		return new JSONArray().put(r);
	}

	static JSONObject pick(JSONObject src, String keys) throws JSONException {
		JSONObject r = new JSONObject();
		for (String k : keys.split(",")) r.put(k, src.opt(k));
		return r;
	}

	JSONObject find(String table, String key, String val) {
		JSONArray a = db.optJSONArray(table);
		for (int i = 0; !val.isEmpty() && i < a.length(); i++)
			if (a.optJSONObject(i).optString(key).equals(val)) return a.optJSONObject(i);
		return null;
	}

	String img(String name) {
		return name.isEmpty() || name.startsWith("http") ? name : url() + "/img/" + name;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
	}

	/** 值按百分号解码（应用不编码，'+' 原样保留）；不成形时原样 */
	static String decode(String v) {
		try {
			return URLDecoder.decode(v.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return v;
		}
	}

	/** 构建产出的资源包（target/app.ap_），没有时现做一个小 zip */
	static byte[] apk() throws IOException {
		File f = apk;
		if (f.isFile()) return Files.readAllBytes(f.toPath());
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(b);
		z.putNextEntry(new ZipEntry("README"));
		z.write("ApiServer update package stand-in".getBytes("UTF-8"));
		z.close();
		return b.toByteArray();
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
		return b.toByteArray();
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
