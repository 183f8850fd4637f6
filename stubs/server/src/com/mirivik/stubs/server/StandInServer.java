/*
 * Stand-in for the two servers the app talks to, which can't be had here: the sign-in server
 * (pref sso_host) and the portal API with its images (pref host). It implements calls E1-E16 of
 * shared/server-api.md on one port of 127.0.0.1, working on in-memory data loaded at start from
 * stubs/server/data/seed.json (or the file named by system property "standin.seed"); image files
 * named in the seed are read from the seed's folder.
 *
 * Sign-in paths: /NewSecurityService/... and /NewSecurityServiceApi/...
 * Portal paths:  /ContractorPortalApi/API/... (PORTAL)
 * So set pref sso_host = baseUrl() and pref host = baseUrl() + "/ContractorPortalApi".
 *
 * Start on its own, from the project root (port defaults to 8080, 0 = any free port):
 *   java -cp ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar \
 *        stubs/server/src/com/mirivik/stubs/server/StandInServer.java 8080
 * In-process (tests): StandInServer server = StandInServer.start(0); ... server.stop();
 */
package com.mirivik.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    /** Prefix of every portal path; pref host = baseUrl() + PORTAL. */
    public static final String PORTAL = "/ContractorPortalApi";
    /** host-relative prefix of image URLs, as sent in FileUrlPrefix and FileUrl. */
    static final String FILE_URL_PREFIX = "API/Images/";
    static final String UPGRADE_URL = "market://details?id=com.mirivik.contractor";

    static class Account {
        String email, password;
        JSONObject profile;
        final Map<String, Property> properties = new LinkedHashMap<>();
    }

    static class Property {
        String id, address, deadline, moveIn;
        boolean notify;
        byte[] photo;
        final Map<String, Folder> folders = new LinkedHashMap<>();   // by "cat|loc|room"
        final Map<String, Image> images = new LinkedHashMap<>();     // by DocumentId
    }

    /** changed is the change counter value of the folder's last change; 0 for seed data. */
    static class Folder {
        String categoryId, locationTagId, roomTagId, comment = "";
        boolean deleted;
        long changed;
    }

    static class Image {
        String documentId, fileName, categoryId, locationTagId, roomTagId, comment = "";
        int mark;
        byte[] bytes;
        boolean deleted;
        long changed;
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();   // by lower-case email
    private final Map<String, Account> tokens = new HashMap<>();
    private final List<String> notifyLog = new ArrayList<>();
    private JSONArray categories, locationTags, roomTags;
    private String minimumVersion;
    private long changeCounter;

    private StandInServer(int port) throws IOException {
        try {
            loadSeed(Paths.get(System.getProperty("standin.seed", "stubs/server/data/seed.json")));
        } catch (JSONException e) {
            throw new IOException("Bad seed file", e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server running. Set the prefs:");
        System.out.println("  sso_host = " + s.baseUrl());
        System.out.println("  host     = " + s.baseUrl() + PORTAL);
        Thread.currentThread().join();
    }

    // ---- accessors for tests ----

    /** Email and current password of the first seeded account. */
    public synchronized String email() {
        return accounts.values().iterator().next().email;
    }

    public synchronized String password() {
        return accounts.values().iterator().next().password;
    }

    /** DocumentIds of the property's images that are not deleted. */
    public synchronized List<String> imageIds(String propertySubmissionId) {
        List<String> ids = new ArrayList<>();
        for (Account a : accounts.values()) {
            Property p = a.properties.get(propertySubmissionId);
            if (p != null) {
                for (Image i : p.images.values()) if (!i.deleted) ids.add(i.documentId);
            }
        }
        return ids;
    }

    /** A copy of the first seeded account's profile. */
    public synchronized JSONObject profile() {
        try {
            return new JSONObject(accounts.values().iterator().next().profile.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes the bare token or the "Bearer <token>" value the app sends. */
    public synchronized boolean isTokenValid(String token) {
        return token != null && tokens.containsKey(token.replaceFirst("^Bearer ", ""));
    }

    /** PropertySubmissionIds of E7 calls, oldest first. */
    public synchronized List<String> notifyLog() {
        return new ArrayList<>(notifyLog);
    }

    /** Requests carrying a lower `version` header get 405 (forced upgrade). */
    public synchronized void setMinimumVersion(String version) {
        minimumVersion = version;
    }

    // ---- seed ----

    private void loadSeed(Path file) throws IOException, JSONException {
        JSONObject seed = new JSONObject(Files.readString(file));
        Path dir = file.toAbsolutePath().getParent();
        minimumVersion = seed.optString("MinimumVersion", "0");
        categories = seed.getJSONArray("Categories");
        locationTags = seed.getJSONArray("LocationTags");
        roomTags = seed.getJSONArray("RoomTags");
        JSONArray accs = seed.getJSONArray("Accounts");
        for (int a = 0; a < accs.length(); a++) {
            JSONObject ja = accs.getJSONObject(a);
            Account acc = new Account();
            acc.email = ja.getString("Email");
            acc.password = ja.getString("Password");
            acc.profile = ja.getJSONObject("Profile");
            JSONArray props = ja.getJSONArray("Properties");
            for (int i = 0; i < props.length(); i++) {
                JSONObject jp = props.getJSONObject(i);
                Property p = new Property();
                p.id = jp.getString("PropertySubmissionId");
                p.address = jp.getString("PropertyAddress");
                p.deadline = jp.getString("InspectionDeadline");
                p.moveIn = jp.optString("ActualMoveInDate");
                p.notify = jp.optBoolean("Notify");
                p.photo = Files.readAllBytes(dir.resolve(jp.getString("Photo")));
                JSONArray fs = jp.optJSONArray("Folders");
                for (int f = 0; fs != null && f < fs.length(); f++) {
                    JSONObject jf = fs.getJSONObject(f);
                    folder(p, jf.getString("CategoryId"), jf.getString("LocationTagId"), jf.getString("RoomTagId"))
                            .comment = jf.optString("Comment");
                }
                JSONArray is = jp.optJSONArray("Images");
                for (int m = 0; is != null && m < is.length(); m++) {
                    JSONObject jm = is.getJSONObject(m);
                    Image img = new Image();
                    img.documentId = jm.getString("DocumentId");
                    img.fileName = jm.getString("FileName");
                    img.bytes = Files.readAllBytes(dir.resolve(jm.getString("File")));
                    img.categoryId = jm.getString("CategoryId");
                    img.locationTagId = jm.getString("LocationTagId");
                    img.roomTagId = jm.getString("RoomTagId");
                    img.comment = jm.optString("Comment");
                    img.mark = jm.optInt("Mark");
                    folder(p, img.categoryId, img.locationTagId, img.roomTagId);
                    p.images.put(img.documentId, img);
                }
                acc.properties.put(p.id, p);
            }
            accounts.put(acc.email.toLowerCase(), acc);
        }
    }

    // ---- data helpers ----

    /** Finds the folder, or creates it (or revives a deleted one) as a change. */
    private Folder folder(Property p, String cat, String loc, String room) {
        Folder f = p.folders.get(cat + "|" + loc + "|" + room);
        if (f == null) {
            f = new Folder();
            f.categoryId = cat;
            f.locationTagId = loc;
            f.roomTagId = room;
            p.folders.put(cat + "|" + loc + "|" + room, f);
            f.changed = ++changeCounter;
        } else if (f.deleted) {
            f.deleted = false;
            f.comment = "";
            f.changed = ++changeCounter;
        }
        return f;
    }

    private static String name(JSONArray list, String idKey, String id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            if (o.optString(idKey).equals(id)) return o.optString("ShortDescription");
        }
        return "";
    }

    private JSONObject tags(JSONObject o, String cat, String loc, String room) throws JSONException {
        return o.put("CategoryId", cat).put("CategoryName", name(categories, "CategoryId", cat))
                .put("LocationTagId", loc).put("LocationTagName", name(locationTags, "TagId", loc))
                .put("RoomTagId", room).put("RoomTagName", name(roomTags, "TagId", room));
    }

    private Image image(Property p, String documentId) {
        Image i = p.images.get(documentId);
        return i == null || i.deleted ? null : i;
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String version = ex.getRequestHeaders().getFirst("version");
            // E1 carries no version header, so only requests that do are checked.
            if (version != null && compareVersions(version, minimumVersion) < 0) {
                send(ex, 405, message(UPGRADE_URL));
                return;
            }
            if (path.equals("/NewSecurityService/connect/token") && method.equals("POST")) {
                token(ex, parseForm(new String(body, StandardCharsets.UTF_8)));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Only the exact "Bearer " spelling is accepted, while HTTP treats auth scheme names
            // as case-insensitive, so a server following it would also accept "bearer ".
            Account acc = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            if (acc == null) {
                send(ex, 401, message("Authorization has been denied for this request."));
                return;
            }
            boolean post = method.equals("POST"), postOrPut = post || method.equals("PUT");
            if (path.equals("/NewSecurityService/connect/endsession") && post) {
                tokens.remove(auth.substring(7));
                send(ex, 200, new JSONObject());
            } else if (path.equals("/NewSecurityServiceApi/api/IdentityServer/ChangePassword") && postOrPut) {
                JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                if (!acc.password.equals(json.optString("OldPassword"))) {
                    send(ex, 400, message("The old password is incorrect."));
                } else {
                    acc.password = json.getString("NewPassword");
                    send(ex, 200, new JSONObject());
                }
            } else if (path.startsWith(PORTAL + "/")) {
                portal(ex, acc, method, path.substring(PORTAL.length() + 1).split("/"), body);
            } else {
                notFound(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, message(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** E1: password grant. */
    private void token(HttpExchange ex, Map<String, String> form) throws Exception {
        Account acc = accounts.get(form.getOrDefault("username", "").trim().toLowerCase());
        if (acc == null || !acc.password.equals(form.get("password"))
                || !"password".equals(form.get("grant_type"))) {
            send(ex, 400, new JSONObject().put("error", "invalid_grant")
                    .put("error_description", "The user name or password is incorrect."));
            return;
        }
        byte[] raw = new byte[24];
        random.nextBytes(raw);
        StringBuilder token = new StringBuilder();
        for (byte b : raw) token.append(String.format("%02x", b));
        tokens.put(token.toString(), acc);
        // The answer reports a 3600-second lifetime, but nothing removes the token then; it stays
        // valid until endsession, unlike a real token server, which refuses a token after the
        // lifetime it reported.
        send(ex, 200, new JSONObject().put("access_token", token.toString())
                .put("token_type", "Bearer").put("expires_in", 3600));
    }

    /** E4-E16; s is the path below PORTAL split on "/", e.g. ["API", "Properties"]. */
    private void portal(HttpExchange ex, Account acc, String method, String[] s, byte[] body) throws Exception {
        boolean get = method.equals("GET"), post = method.equals("POST");
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        String route = String.join("/", s);
        if (get && route.equals("API/Properties")) {                                 // E4
            JSONArray list = new JSONArray();
            for (Property p : acc.properties.values()) {
                list.put(new JSONObject().put("PropertySubmissionId", p.id)
                        .put("PropertyAddress", p.address).put("InspectionDeadline", p.deadline)
                        .put("ActualMoveInDate", p.moveIn).put("Notify", p.notify)
                        .put("PhotoUrl", baseUrl() + PORTAL + "/API/Photos/" + p.id));
            }
            send(ex, 200, list);
        } else if (get && route.equals("API/Properties/Categories")) {               // E5
            send(ex, 200, new JSONObject().put("Categories", categories)
                    .put("LocationTags", locationTags).put("RoomTags", roomTags));
        } else if (get && route.equals("API/Properties/images")) {                   // E6
            Property p = acc.properties.get(query.get("PropertySubmissionId"));
            if (p == null) { notFound(ex); return; }
            long since = -1;   // -1: full answer without deletions
            try {
                if (query.containsKey("Timestamp")) since = Long.parseLong(query.get("Timestamp"));
            } catch (NumberFormatException ignored) {
            }
            JSONArray folders = new JSONArray(), images = new JSONArray();
            for (Folder f : p.folders.values()) {
                if (since < 0 ? !f.deleted : f.changed > since) {
                    folders.put(tags(new JSONObject(), f.categoryId, f.locationTagId, f.roomTagId)
                            .put("Comment", f.comment).put("IsDelete", f.deleted));
                }
            }
            for (Image i : p.images.values()) {
                if (since < 0 ? !i.deleted : i.changed > since) {
                    images.put(tags(new JSONObject(), i.categoryId, i.locationTagId, i.roomTagId)
                            .put("Document", new JSONObject().put("DocumentId", i.documentId)
                                    .put("FileName", i.fileName).put("FileSize", i.bytes.length))
                            .put("IsDelete", i.deleted).put("Comment", i.comment).put("Mark", i.mark));
                }
            }
            send(ex, 200, new JSONObject().put("SyncTimestamp", String.valueOf(changeCounter))
                    .put("FileUrlPrefix", FILE_URL_PREFIX)
                    .put("PropertyFolders", folders).put("PropertyImages", images));
        } else if (post && s.length == 4 && route.startsWith("API/Properties/")
                && s[3].equals("NotifyPpmApproveEmail")) {                           // E7
            if (!acc.properties.containsKey(s[2])) { notFound(ex); return; }
            notifyLog.add(s[2]);
            send(ex, 200, new JSONObject());
        } else if (route.equals("API/Profiles") && get) {                            // E8
            send(ex, 200, acc.profile);
        } else if (route.equals("API/Profiles") && (post || method.equals("PUT"))) { // E9
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (String key : new String[]{"FirstName", "LastName", "Phone", "CompanyName"}) {
                if (json.has(key)) acc.profile.put(key, json.get(key));
            }
            send(ex, 200, acc.profile);
        } else if (post && route.equals("API/images/uploadimage")) {                 // E10
            upload(ex, acc, parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body));
        } else if (post && route.startsWith("API/images/") && s.length == 3) {       // E11-E14
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            Property p = acc.properties.get(json.optString("PropertySubmissionId"));
            if (p == null) { notFound(ex); return; }
            if (s[2].equals("removeimage")) {
                Image i = image(p, json.optString("DocumentId"));
                if (i == null) { notFound(ex); return; }
                i.deleted = true;
                i.changed = ++changeCounter;
            } else if (s[2].equals("removefolder")) {
                String cat = json.optString("CategoryId"), loc = json.optString("LocationTagId"),
                        room = json.optString("RoomTagId");
                Folder f = p.folders.get(cat + "|" + loc + "|" + room);
                if (f == null || f.deleted) { notFound(ex); return; }
                f.deleted = true;
                f.changed = ++changeCounter;
                for (Image i : p.images.values()) {
                    if (!i.deleted && i.categoryId.equals(cat) && i.locationTagId.equals(loc)
                            && i.roomTagId.equals(room)) {
                        i.deleted = true;
                        i.changed = changeCounter;
                    }
                }
            } else if (s[2].equals("updatefolders")) {
                JSONArray list = json.getJSONArray("NeedUpdateFolders");
                for (int n = 0; n < list.length(); n++) {
                    JSONObject o = list.getJSONObject(n);
                    Folder f = folder(p, o.optString("CategoryId"), o.optString("LocationTagId"),
                            o.optString("RoomTagId"));
                    f.comment = o.optString("Comment");
                    f.changed = ++changeCounter;
                }
            } else if (s[2].equals("updateimage")) {
                Image i = image(p, json.optString("DocumentId"));
                if (i == null) { notFound(ex); return; }
                i.categoryId = json.optString("NewCategoryId", i.categoryId);
                i.locationTagId = json.optString("NewLocationTagId", i.locationTagId);
                i.roomTagId = json.optString("NewRoomTagId", i.roomTagId);
                i.mark = Integer.parseInt(json.optString("Mark", String.valueOf(i.mark)));
                i.comment = json.optString("Comment", i.comment);
                folder(p, i.categoryId, i.locationTagId, i.roomTagId);
                i.changed = ++changeCounter;
            } else {
                notFound(ex);
                return;
            }
            send(ex, 200, new JSONObject());
        } else if (get && s.length == 5 && (route + "/").startsWith(FILE_URL_PREFIX + "thumb/")) { // E15
            for (Property p : acc.properties.values()) {
                Image i = image(p, s[3]);
                if (i != null) {
                    sendBytes(ex, 200, contentType(i.fileName), i.bytes);
                    return;
                }
            }
            notFound(ex);
        } else if (get && s.length == 3 && route.startsWith("API/Photos/")) {       // E16
            Property p = acc.properties.get(s[2]);
            if (p == null) { notFound(ex); return; }
            sendBytes(ex, 200, "image/jpeg", p.photo);
        } else {
            notFound(ex);
        }
    }

    /** E10: stores the file part as a new image of the property; its folder is made if missing. */
    private void upload(HttpExchange ex, Account acc, Map<String, Part> parts) throws Exception {
        Property p = acc.properties.get(text(parts, "PropertySubmissionId"));
        Part file = parts.get("File");
        if (p == null || file == null) {
            send(ex, 400, message(p == null ? "Unknown property." : "No file."));
            return;
        }
        Image i = new Image();
        i.documentId = UUID.randomUUID().toString().replace("-", "");
        i.fileName = file.filename == null ? i.documentId + ".jpg" : file.filename;
        i.bytes = file.data;
        i.categoryId = text(parts, "CategoryId");
        i.locationTagId = text(parts, "LocationTagId");
        i.roomTagId = text(parts, "RoomTagId");
        i.comment = text(parts, "Comment");
        String mark = text(parts, "Mark");
        i.mark = mark.isEmpty() ? 0 : Integer.parseInt(mark);
        folder(p, i.categoryId, i.locationTagId, i.roomTagId);
        i.changed = ++changeCounter;
        p.images.put(i.documentId, i);
        send(ex, 200, new JSONObject().put("DocumentId", i.documentId).put("FileUrl", FILE_URL_PREFIX));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        // Never 405 for a wrong method: the app reads 405 as "upgrade required".
        send(ex, 404, message("No HTTP resource was found that matches the request URI."));
    }

    /** {"Message": text}, built without JSONObject.put (whose JSONException is checked). */
    private static String message(String text) {
        return "{\"Message\":" + JSONObject.quote(text) + "}";
    }

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        sendBytes(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static String contentType(String fileName) {
        String n = fileName.toLowerCase();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif" : "image/jpeg";
    }

    /** Compares dotted numbers: "1.10" > "1.9"; missing parts count as 0, text after digits is ignored. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(versionPart(x, i), versionPart(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /** Parses an urlencoded form body or query string. */
    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static class Part {
        String filename;
        byte[] data;
    }

    private static final Pattern NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    /** Splits a multipart/form-data body into its parts by name. */
    private static Map<String, Part> parseMultipart(String contentType, byte[] body) {
        Map<String, Part> parts = new HashMap<>();
        Matcher b = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find()) return parts;
        String delim = "--" + b.group(1);
        String s = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte, so indexes match
        int pos = s.indexOf(delim);
        while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
            int headEnd = s.indexOf("\r\n\r\n", pos);
            int next = headEnd < 0 ? -1 : s.indexOf("\r\n" + delim, headEnd + 4);
            if (next < 0) break;
            String head = s.substring(pos + delim.length(), headEnd);
            Matcher n = NAME.matcher(head), f = FILENAME.matcher(head);
            if (n.find()) {
                Part part = new Part();
                part.filename = f.find() ? f.group(1) : null;
                part.data = Arrays.copyOfRange(body, headEnd + 4, next);
                parts.put(n.group(1), part);
            }
            pos = next + 2;
        }
        return parts;
    }

    private static String text(Map<String, Part> parts, String name) {
        Part p = parts.get(name);
        return p == null ? "" : new String(p.data, StandardCharsets.UTF_8);
    }
}
