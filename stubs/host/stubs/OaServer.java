// Stand-in for the app's OA server, which cannot be had here. Written from the app's own calls
// (class_p.posturlJson, postForm, postImg and their callers): every path they post to, with the
// same session rule (code 2 while a request carries no cookie of a live session), on the JDK's
// HTTP server at 127.0.0.1. Its state lives in memory, seeded from oa-seed.json beside it; every
// answer is computed from that state and the request. Uploaded images are kept in memory and,
// with the seed's placeholder files, served back by GET under home_file.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OaServer {
    private final HttpServer http;
    /**
     * Holds all mutable state (users, diaries, docs, mds, orgs). Handlers change its nested
     * objects in place, so changes last until the server stops.
     */
    private final JSONObject data;
    /**
     * Maps the whole Cookie header value, such as "OASESSID=<uuid>", to a user name. A request
     * carrying any other cookie alongside it does not match. Nothing here removes entries.
     */
    private final Map<String, String> sessions = new HashMap<>();
    /**
     * Keys have the form "uploads/N.jpg" with no leading slash and are served by GET at
     * "/uploads/N.jpg".
     */
    private final Map<String, byte[]> uploads = new HashMap<>();

    private OaServer(HttpServer http, JSONObject data) {
        this.http = http;
        this.data = data;
    }

    /** Starts a stand-in with the seed's state at a free port of 127.0.0.1. */
    public static OaServer start() throws IOException, JSONException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default. The
        // seed is read from the classpath root.
        OaServer server = new OaServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0),
                new JSONObject(new String(read("/oa-seed.json"), StandardCharsets.UTF_8)));
        // One context at "/" sends every path to handle, which routes API calls and file requests
        // itself.
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    /**
     * Stops at once, without waiting for open exchanges.
     */
    public void stop() {
        http.stop(0);
    }

    /** What MainActivity.home_file is set to: files are served under it. */
    public String homeFile() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** What MainActivity.home_url is set to: the API's paths follow it. */
    public String homeUrl() {
        return homeFile() + "app";
    }

    private static byte[] read(String resource) throws IOException {
        try (InputStream in = OaServer.class.getResourceAsStream(resource)) {
            // Gives null for a missing resource, which a file GET turns into a 404.
            return in == null ? null : in.readAllBytes();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        // The whole body is read before taking the lock, so a slow upload does not hold up other
        // requests.
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        int status = 200;
        byte[] answer;
        // Handlers read and write data, sessions and uploads together, so exchanges are handled
        // one at a time.
        synchronized (this) {
            if (path.startsWith("/app/")) {
                try {
                    // Drops "/app" but keeps the slash, so "/app/diary/list/1" becomes
                    // "/diary/list/1".
                    JSONObject json = api(ex, path.substring(4), body);
                    // A null answer means no route matched, and it becomes the 404 below.
                    answer = json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException | RuntimeException e) {
                    // Missing seed keys and a null user lookup throw, and come back as a code 1
                    // answer with HTTP 200, not as an error status.
                    answer = fail("请求有误: " + e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
                }
            } else {
                // An uploaded image is looked up first, by its path without the leading slash.
                // Otherwise only "/files/..." is read from the classpath, and any other path gives
                // 404.
                answer = uploads.containsKey(path.substring(1)) ? uploads.get(path.substring(1))
                        : path.startsWith("/files/") ? read(path) : null;
            }
        }
        if (answer == null) {
            status = 404;
            answer = "not found".getBytes(StandardCharsets.UTF_8);
        }
        // The length is always known here, so the response is sent with a fixed length.
        ex.sendResponseHeaders(status, answer.length);
        // Closing the body stream ends the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    // ---- requests ----

    private JSONObject api(HttpExchange ex, String path, byte[] body) throws JSONException {
        // Query parameters go in first and multipart fields second, so a form field overrides a
        // query key of the same name.
        Map<String, String> in = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        query(ex.getRequestURI().getRawQuery(), in);
        form(ex.getRequestHeaders().getFirst("Content-Type"), body, in, files);
        // Login is the only route answered without a session.
        if (path.equals("/user/login")) {
            return login(ex, in.get("uname"), in.get("pass"));
        }
        // With no Cookie header, sessions.get(null) gives null and user(null) matches nobody, so
        // the answer is code 2.
        JSONObject u = user(sessions.get(ex.getRequestHeaders().getFirst("Cookie")));
        if (u == null) {
            return new JSONObject().put("code", 2).put("msg", "会话已失效，请重新登录");
        }
        // "/diary/list/1" splits to ["", "diary", "list", "1"]. "/sch/" drops its trailing empty
        // string and gives ["", "sch"], so verb is "" and the case key is "sch/".
        String[] p = path.split("/");
        String area = p.length > 1 ? p[1] : "";
        String verb = p.length > 2 ? p[2] : "";
        // A missing or non-numeric id becomes 0.
        int id = p.length > 3 ? number(p[3]) : 0;
        switch (area + "/" + verb) {
            case "user/update": return update(u);
            case "user/tip": return tip(id);
            case "user/list": return ok().put("list", data.getJSONArray("tele"));
            case "user/edit": return edit(u, in);
            case "user/pass": return pass(u, in);
            case "user/upimg": return upimg(files.get("file"));
            case "diary/type": return types("");
            case "sch/": return types(in.containsKey("kwd") ? in.get("kwd") : "");
            case "diary/list": return diaries(u, id, in);
            case "diary/new": return newDiary(u, in);
            case "diary/show": return showDiary(u, id);
            case "diary/savere": return reply(u, in);
            case "diary/edit": return editDiary(u, id, in.get("do"));
            case "doc/list": return docs(u, in);
            case "doc/get": return sign(u, id);
            case "doc/sgt": return signers(id);
            case "doc/up": return photo(u, id, in.get("file"));
            case "doc/top": return ok().put("html", data.getString("doctop"));
            case "md/list": return disputes(u, id, in);
            case "md/new": return newDispute(u, in);
            case "md/show": return showDispute(id);
            case "md/qp": return inCharge(in);
            case "md/re": return disputeReply(u, in);
            // An unknown path gives null, which handle answers with 404.
            default: return null;
        }
    }

    private JSONObject login(HttpExchange ex, String uname, String pass) throws JSONException {
        JSONObject u = user(uname);
        if (u == null) {
            return fail("用户不存在");
        }
        // The stored hash is md5 of pass + "|" + uname; for user admin with pass admin123 that
        // hashes "admin123|admin".
        if (pass == null || !md5(pass + "|" + uname).equals(u.getString("hash"))) {
            return fail("密码错误");
        }
        // The cookie name is part of the key, so the Cookie header the client sends back equals
        // the key exactly.
        String sid = "OASESSID=" + UUID.randomUUID();
        sessions.put(sid, uname);
        // Counts logins per user; docs reports this count as lgn.
        u.put("lgn", u.optInt("lgn") + 1);
        ex.getResponseHeaders().add("Set-Cookie", sid + "; Path=/");
        // token2 is random and is not stored or checked anywhere here.
        return ok().put("name", u.getString("name")).put("tele", u.getString("tele"))
                .put("oid", u.getInt("oid")).put("oname", orgName(u.getInt("oid")))
                .put("level", u.getInt("level")).put("token2", UUID.randomUUID().toString());
    }

    /**
     * m1 counts open diaries within the user's unit tree, and m2 counts docs the user has not
     * signed. Both are counted over all rows, with no paging.
     */
    private JSONObject update(JSONObject u) throws JSONException {
        int m1 = 0;
        for (JSONObject d : list("diaries")) {
            if (!d.getBoolean("done") && inScope(d.getInt("unit"), u.getInt("oid"))) {
                m1++;
            }
        }
        int m2 = 0;
        for (JSONObject d : list("docs")) {
            if (!d.getJSONObject("signed").has(u.getString("user"))) {
                m2++;
            }
        }
        String version = data.getString("version");
        return ok().put("m1", m1).put("m2", m2).put("version", version)
                .put("down", homeFile() + data.getString("apk"))
                .put("msg", "发现新版本" + version + "，是否更新？");
    }

    private JSONObject tip(int fid) throws JSONException {
        StringBuilder titles = new StringBuilder();
        for (JSONObject d : list("docs")) {
            if (d.getInt("id") > fid) {
                titles.append("《").append(d.getString("title")).append("》");
            }
        }
        // With fid 3 and docs 4 and 5, msg lists both titles, each wrapped in 《》. With no newer
        // doc, msg is "".
        return ok().put("msg", titles.length() == 0 ? "" : "有新文件：" + titles);
    }

    private JSONObject edit(JSONObject u, Map<String, String> in) throws JSONException {
        if (empty(in.get("name")) || empty(in.get("tele"))) {
            return fail("姓名和电话不能为空");
        }
        // Writes onto the user object itself, so the next login answers with the new name and
        // tele.
        u.put("name", in.get("name")).put("tele", in.get("tele"));
        return ok().put("msg", "资料已修改");
    }

    private JSONObject pass(JSONObject u, Map<String, String> in) throws JSONException {
        // upass1 is compared with the stored hash as is, so the client must send the hash rather
        // than the plain old password.
        if (!u.getString("hash").equals(in.get("upass1"))) {
            return fail("原密码不正确");
        }
        if (empty(in.get("upass2")) || !in.get("upass2").equals(in.get("upass3"))) {
            return fail("两次输入的新密码不一致");
        }
        // upass2 becomes the hash unchanged, so a later login with password P succeeds only if
        // upass2 was md5(P + "|" + uname).
        u.put("hash", in.get("upass2"));
        return ok().put("msg", "密码已修改");
    }

    private JSONObject upimg(byte[] jpeg) throws JSONException {
        if (jpeg == null || jpeg.length == 0) {
            return fail("没有收到图片");
        }
        // Named by count, so the first upload is "uploads/1.jpg". photo accepts only paths made
        // here.
        String path = "uploads/" + (uploads.size() + 1) + ".jpg";
        uploads.put(path, jpeg);
        return ok().put("img", path);
    }

    private JSONObject types(String kwd) throws JSONException {
        JSONArray matching = new JSONArray();
        for (JSONObject t : list("types")) {
            // An empty kwd matches every type, because contains("") is true; diary/type always
            // passes "".
            if (t.getString("title").contains(kwd)) {
                matching.put(t);
            }
        }
        return ok().put("wg", data.getJSONArray("wg")).put("org", data.getJSONArray("org"))
                .put("org2", data.getJSONArray("org2")).put("list", matching)
                .put("mdhj", data.getJSONArray("mdhj"));
    }

    private JSONObject diaries(JSONObject u, int which, Map<String, String> in) throws JSONException {
        int oid = number(in.get("oid"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject d : list("diaries")) {
            int unit = d.getInt("unit");
            // which 0 keeps the user's own reports in any state. which 2 keeps done ones in scope.
            // Every other value keeps open ones in scope, so 3 acts like 1.
            boolean keep = which == 0 ? d.getString("user").equals(u.getString("user"))
                    : d.getBoolean("done") == (which == 2) && inScope(unit, u.getInt("oid")) && filter(unit, oid);
            if (keep) {
                // organ names the reporter's unit, not the diary's unit. A diary whose user is
                // missing from users throws and becomes a code 1 answer.
                rows.add(new JSONObject().put("id", d.getInt("id")).put("organ", orgName(user(d.getString("user")).getInt("oid")))
                        .put("imgif", d.getString("img").isEmpty() ? 0 : 1).put("title", d.getString("title"))
                        .put("text", d.getString("text")).put("img", d.getString("img")).put("verf", d.getString("verf"))
                        .put("tip", d.getInt("tip")).put("date", d.getString("date")));
            }
        }
        return ok().put("list", page(rows, in));
    }

    private JSONObject newDiary(JSONObject u, Map<String, String> in) throws JSONException {
        if (empty(in.get("title")) || empty(in.get("text"))) {
            return fail("标题和内容不能为空");
        }
        String oid = in.get("oid");
        // oid "1" means the reporter's own unit. A missing or non-numeric oid gives unit 0, which
        // files the diary as done and information-only.
        int unit = "1".equals(oid) ? u.getInt("oid") : number(oid);
        // A missing man or tele is stored as the text "null", because String.valueOf turns a null
        // map value into that string.
        data.getJSONArray("diaries").put(new JSONObject().put("id", nextId("diaries")).put("user", u.getString("user"))
                .put("wg", number(in.get("wg"))).put("man", String.valueOf(in.get("man"))).put("tele", String.valueOf(in.get("tele")))
                .put("type", number(in.get("type"))).put("title", in.get("title")).put("text", in.get("text"))
                .put("img", in.containsKey("img") ? in.get("img") : "").put("unit", unit).put("done", unit == 0)
                .put("verf", unit == 0 ? "纯信息" : "待办理").put("tip", 0).put("date", now())
                .put("replies", new JSONArray()));
        return ok().put("msg", "上报成功");
    }

    private JSONObject showDiary(JSONObject u, int id) throws JSONException {
        JSONObject d = find("diaries", id);
        if (d == null) {
            return fail("没有这条信息");
        }
        JSONArray edit = new JSONArray();
        // Only users at or above adminLevel get the action links, each pointing at diary/edit with
        // its do value.
        if (u.getInt("level") >= data.getInt("adminLevel")) {
            for (JSONObject a : list("actions")) {
                edit.put(new JSONObject().put("url", "/diary/edit/" + id + "?do=" + a.getString("do")).put("text", a.getString("text")));
            }
        }
        return ok().put("wg", name("wg", d.getInt("wg"))).put("man", d.getString("man")).put("tele", d.getString("tele"))
                .put("img", d.getString("img")).put("list", d.getJSONArray("replies")).put("edit", edit)
                .put("ifre", mayReply(u, d) ? 1 : 0);
    }

    private boolean mayReply(JSONObject u, JSONObject d) throws JSONException {
        return !d.getBoolean("done") && inScope(d.getInt("unit"), u.getInt("oid"));
    }

    private JSONObject reply(JSONObject u, Map<String, String> in) throws JSONException {
        JSONObject d = find("diaries", number(in.get("id")));
        if (d == null) {
            return fail("没有这条信息");
        }
        if (!mayReply(u, d)) {
            return fail("你没有回复这条信息的权限");
        }
        if (empty(in.get("re"))) {
            return fail("回复内容不能为空");
        }
        d.getJSONArray("replies").put(new JSONObject().put("title", u.getString("name") + " " + orgName(u.getInt("oid")))
                .put("date", now()).put("text", in.get("re")).put("img", in.containsKey("img") ? in.get("img") : ""));
        // A missing ok field looks up the key "null". An ok key the seed does not define adds the
        // reply but leaves verf, done and unit as they were.
        JSONObject ok = data.getJSONObject("oks").optJSONObject(String.valueOf(in.get("ok")));
        if (ok != null) {
            d.put("verf", ok.getString("verf")).put("done", ok.getBoolean("done"));
            // An "up" outcome moves the diary to its parent unit. A top unit, with upid 0, keeps
            // it.
            if (ok.optBoolean("up") && org(d.getInt("unit")).getInt("upid") > 0) {
                d.put("unit", org(d.getInt("unit")).getInt("upid"));
            }
        }
        return ok().put("msg", "回复成功");
    }

    private JSONObject editDiary(JSONObject u, int id, String what) throws JSONException {
        JSONObject d = find("diaries", id);
        // A missing diary and a user below adminLevel get the same refusal.
        if (d == null || u.getInt("level") < data.getInt("adminLevel")) {
            return fail("你没有这项操作的权限");
        }
        for (JSONObject a : list("actions")) {
            if (a.getString("do").equals(what)) {
                // Sets the diary's tip to the tip value of the first action whose do matches.
                d.put("tip", a.getInt("tip"));
                return ok().put("msg", a.getString("text") + "成功");
            }
        }
        return fail("没有这项操作");
    }

    private JSONObject docs(JSONObject u, Map<String, String> in) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        int unsigned = 0;
        for (JSONObject d : list("docs")) {
            boolean signed = d.getJSONObject("signed").has(u.getString("user"));
            // Counts every doc, signed or not, over the full list before paging, so drn and fen do
            // not depend on lid or fid.
            unsigned += signed ? 0 : 1;
            rows.add(new JSONObject().put("id", d.getInt("id")).put("job", d.getInt("job")).put("jobs", d.getString("jobs"))
                    .put("title", d.getString("title")).put("text", d.getString("text")).put("file", d.getString("file"))
                    .put("tip", signed ? 0 : 1).put("date", d.getString("date")));
        }
        int reported = 0;
        int handled = 0;
        for (JSONObject d : list("diaries")) {
            reported += d.getString("user").equals(u.getString("user")) ? 1 : 0;
            // jbn counts done diaries in the user's scope, whoever reported them.
            handled += d.getBoolean("done") && inScope(d.getInt("unit"), u.getInt("oid")) ? 1 : 0;
        }
        return ok().put("list", page(rows, in)).put("drn", unsigned).put("lgn", u.optInt("lgn"))
                .put("aqn", reported).put("fen", rows.size() - unsigned).put("jbn", handled);
    }

    private JSONObject sign(JSONObject u, int id) throws JSONException {
        JSONObject d = find("docs", id);
        if (d == null) {
            return fail("没有这个文件");
        }
        // Signing twice keeps any photo path already stored, because the "" entry is written only
        // the first time.
        if (!d.getJSONObject("signed").has(u.getString("user"))) {
            d.getJSONObject("signed").put(u.getString("user"), "");
        }
        return ok().put("msg", "签收成功");
    }

    private JSONObject signers(int id) throws JSONException {
        JSONObject d = find("docs", id);
        if (d == null) {
            return fail("没有这个文件");
        }
        JSONArray rows = new JSONArray();
        JSONObject signed = d.getJSONObject("signed");
        JSONArray names = signed.names();
        // names() is null for an empty object, so a doc nobody signed gives an empty list.
        for (int i = 0; names != null && i < names.length(); i++) {
            JSONObject s = user(names.getString(i));
            // ifapp is 1 once a photo path is stored for that signer, and 0 while the value is
            // still "".
            rows.put(new JSONObject().put("ifapp", signed.getString(names.getString(i)).isEmpty() ? 0 : 1)
                    .put("organ", orgName(s.getInt("oid"))).put("user", s.getString("name")).put("verf", "已签收"));
        }
        return ok().put("list", rows);
    }

    private JSONObject photo(JSONObject u, int id, String file) throws JSONException {
        JSONObject d = find("docs", id);
        if (d == null || !d.getJSONObject("signed").has(u.getString("user"))) {
            return fail("请先签收该文件");
        }
        // Without a file field this reads back the stored path, which is "" if the user signed
        // without a photo.
        if (file == null) {
            return ok().put("img", d.getJSONObject("signed").getString(u.getString("user")));
        }
        if (!uploads.containsKey(file)) {
            return fail("签批图片没有上传");
        }
        d.getJSONObject("signed").put(u.getString("user"), file);
        return ok().put("msg", "签批图片已上传");
    }

    private JSONObject disputes(JSONObject u, int which, Map<String, String> in) throws JSONException {
        int oid = number(in.get("oid"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject m : list("mds")) {
            int unit = m.getInt("unit");
            // verf 4 counts as closed: which 2 lists only those, and any other which lists the
            // rest.
            if ((m.getInt("verf") == 4) == (which == 2) && inScope(unit, u.getInt("oid")) && filter(unit, oid)) {
                rows.add(new JSONObject().put("id", m.getInt("id")).put("organ", orgName(unit)).put("title", m.getString("title"))
                        .put("text", m.getString("text")).put("man", m.getString("man")).put("date", m.getString("date")));
            }
        }
        return ok().put("list", page(rows, in));
    }

    private JSONObject newDispute(JSONObject u, Map<String, String> in) throws JSONException {
        if (empty(in.get("title")) || empty(in.get("text"))) {
            return fail("标题和内容不能为空");
        }
        // The dispute always goes to the reporter's own unit and starts at verf 1, meaning no one
        // in charge.
        data.getJSONArray("mds").put(new JSONObject().put("id", nextId("mds")).put("user", u.getString("user"))
                .put("unit", u.getInt("oid")).put("wg", number(in.get("wg"))).put("man", String.valueOf(in.get("man")))
                .put("tele", String.valueOf(in.get("tele"))).put("pid", String.valueOf(in.get("pid")))
                .put("num", number(in.get("num"))).put("type", number(in.get("type"))).put("title", in.get("title"))
                .put("text", in.get("text")).put("verf", 1).put("date", now()).put("replies", new JSONArray()));
        return ok().put("msg", "上报成功");
    }

    private JSONObject showDispute(int id) throws JSONException {
        JSONObject m = find("mds", id);
        if (m == null) {
            return fail("没有这条矛盾");
        }
        return ok().put("wg", name("wg", m.getInt("wg"))).put("man", m.getString("man")).put("num", m.getInt("num"))
                .put("pid", m.getString("pid")).put("tele", m.getString("tele")).put("type", name("mdhj", m.getInt("type")))
                .put("list", m.getJSONArray("replies")).put("verf", m.getInt("verf"));
    }

    private JSONObject inCharge(Map<String, String> in) throws JSONException {
        JSONObject m = find("mds", number(in.get("id")));
        // Only a dispute at verf 1 can be taken; a missing id gets the same message as one already
        // taken.
        if (m == null || m.getInt("verf") != 1) {
            return fail("这条矛盾已经有包案人");
        }
        if (empty(in.get("baman")) || empty(in.get("bapost")) || empty(in.get("batele"))) {
            return fail("请填写包案人信息");
        }
        // Moves to verf 2 and logs the three contact fields as a reply, which showDispute then
        // lists.
        m.put("verf", 2);
        m.getJSONArray("replies").put(new JSONObject().put("title", "包案").put("date", now())
                .put("text", "包案人：" + in.get("baman") + "（" + in.get("bapost") + "）" + in.get("batele")));
        return ok().put("msg", "包案成功");
    }

    private JSONObject disputeReply(JSONObject u, Map<String, String> in) throws JSONException {
        JSONObject m = find("mds", number(in.get("id")));
        // Replies are allowed only at verf 2 or 3, that is, after inCharge and before closing.
        if (m == null || (m.getInt("verf") != 2 && m.getInt("verf") != 3)) {
            return fail("还没有包案人，不能回复");
        }
        if (empty(in.get("re"))) {
            return fail("回复内容不能为空");
        }
        m.getJSONArray("replies").put(new JSONObject().put("title", u.getString("name") + " " + orgName(u.getInt("oid")))
                .put("date", now()).put("text", in.get("re")));
        // ok "3" or "4" sets verf; 4 closes the dispute and moves it to which-2 lists. Any other
        // ok only adds the reply.
        if ("4".equals(in.get("ok")) || "3".equals(in.get("ok"))) {
            m.put("verf", number(in.get("ok")));
        }
        return ok().put("msg", "回复成功");
    }

    // ---- state ----

    private List<JSONObject> list(String key) throws JSONException {
        // The rows are the objects inside data, not copies, so changing a row changes the stored
        // state.
        JSONArray array = data.getJSONArray(key);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            rows.add(array.getJSONObject(i));
        }
        return rows;
    }

    /**
     * Gives the first row with that id, or null. Lookups into org, wg and mdhj depend on their
     * rows having id fields.
     */
    private JSONObject find(String key, int id) throws JSONException {
        for (JSONObject row : list(key)) {
            if (row.getInt("id") == id) {
                return row;
            }
        }
        return null;
    }

    /**
     * Max plus one, so an empty array starts at 1.
     */
    private int nextId(String key) throws JSONException {
        int max = 0;
        for (JSONObject row : list(key)) {
            max = Math.max(max, row.getInt("id"));
        }
        return max + 1;
    }

    /**
     * A null name matches no one, because String.equals(null) is false.
     */
    private JSONObject user(String name) throws JSONException {
        for (JSONObject u : list("users")) {
            if (u.getString("user").equals(name)) {
                return u;
            }
        }
        return null;
    }

    private JSONObject org(int id) throws JSONException {
        JSONObject o = find("org", id);
        // An unknown unit gets an empty name and upid 0, so inScope and filter stop walking there.
        return o != null ? o : new JSONObject().put("name", "").put("upid", 0);
    }

    private String orgName(int id) throws JSONException {
        // Unit 0 names the information-only label used for diaries filed without a unit.
        return id == 0 ? "纯信息" : org(id).getString("name");
    }

    private String name(String key, int id) throws JSONException {
        JSONObject row = find(key, id);
        return row == null ? "" : row.getString("name");
    }

    /** A unit is in the scope of the user's unit top when top is the unit or one of its parents. */
    private boolean inScope(int unit, int top) throws JSONException {
        // Walks upward at most 10 steps and stops at unit 0. With unit 5 under 2 and top 2, the
        // first step sees 5 and moves to 2, and the second step returns true.
        for (int depth = 0; unit != 0 && depth < 10; depth++) {
            if (unit == top) {
                return true;
            }
            unit = org(unit).getInt("upid");
        }
        return false;
    }

    /** The lists' unit filter: oid > 0 keeps the unit oid and the units whose upid is oid. */
    private boolean filter(int unit, int oid) throws JSONException {
        // Looks only one level down: a grandchild of oid does not pass. oid 0 or below keeps
        // everything.
        return oid <= 0 || unit == oid || org(unit).getInt("upid") == oid;
    }

    /** At most 15 rows, newest first; lid > 0 keeps smaller ids, fid > 0 larger ones. */
    private JSONArray page(List<JSONObject> rows, Map<String, String> in) throws JSONException {
        int lid = number(in.get("lid"));
        int fid = number(in.get("fid"));
        // Sorts the caller's list in place, newest id first.
        rows.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        JSONArray out = new JSONArray();
        for (JSONObject row : rows) {
            int id = row.getInt("id");
            // With lid 20, only ids 19 and below pass, the first 15 of them in descending order.
            // Rows past 15 are still looped over but not added.
            if ((lid <= 0 || id < lid) && (fid <= 0 || id > fid) && out.length() < 15) {
                out.put(row);
            }
        }
        return out;
    }

    // ---- the wire ----

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 0);
    }

    /**
     * Wraps JSONException as an unchecked error, so callers need no throws clause for it.
     */
    private static JSONObject fail(String msg) {
        try {
            return new JSONObject().put("code", 1).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean empty(String s) {
        // Whitespace-only text counts as empty.
        return s == null || s.trim().isEmpty();
    }

    private static int number(String s) {
        try {
            // null throws NullPointerException at trim and "abc" throws NumberFormatException;
            // both give 0. " 7 " gives 7, and an out-of-range number gives 0.
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String now() {
        // Uses the JVM's local time zone, to the minute.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    /** The app's password hash: hex of the MD5 as a BigInteger, so without leading zeros. */
    private static String md5(String text) {
        try {
            // A digest whose first byte is 0x0a gives a string that starts "a" rather than "0a",
            // and is then one character short of 32.
            return new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))).toString(16);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void query(String raw, Map<String, String> in) {
        if (raw == null) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without "=" or with an empty name are skipped, and a repeated name keeps its
            // last value.
            if (eq > 0) {
                in.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Reads a multipart/form-data body: text fields into in, file parts into files. */
    private static void form(String type, byte[] body, Map<String, String> in, Map<String, byte[]> files) {
        // Only a multipart body has "boundary=" in its Content-Type; for any other body no fields
        // are read.
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        // ISO-8859-1 maps each byte to one char, so file bytes come back unchanged when converted
        // again below.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        // 9 is the length of "boundary=". The preamble and the closing "--" piece have no blank
        // header line, so the loop skips them.
        String[] parts = text.split("--" + type.substring(b + 9).trim());
        for (String part : parts) {
            int head = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            // The name must appear before the blank line, so a "name=\"" inside a value is not
            // taken as a field name.
            if (head < 0 || nameAt < 0 || nameAt > head) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            // Drops the CRLF that precedes the next boundary. For example,
            // "...name=\"re\"\r\n\r\nhello\r\n" gives name re and value hello.
            String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            // A part is a file only when its headers carry filename=; its raw bytes are kept.
            if (part.substring(0, head).contains("filename=")) {
                files.put(name, bytes);
            } else {
                // Text fields are decoded as UTF-8 from the recovered bytes, so Chinese text
                // survives the ISO-8859-1 split.
                in.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }
}
