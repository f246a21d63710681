/*
 * The project's stand-in for the portal server and MQTT broker, for running the app here: the
 * handlers. Each REST endpoint the app calls reads what the app's controllers send (form fields,
 * JSON bodies, query strings, Basic auth "app:<token>" or "<email>:<token>") and answers in the
 * shapes the app's DTOs parse; each MQTT command the app publishes (alarm actions, comfort mode
 * and set point) is carried out and answered on the topics the app subscribes to. Callers hold the
 * BackendServer lock.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubs.backend.BackendServer.HttpError;
import stubs.backend.BackendServer.Req;
import stubs.backend.Store.Alarm;
import stubs.backend.Store.Attendance;
import stubs.backend.Store.Comment;
import stubs.backend.Store.Detail;
import stubs.backend.Store.Installation;
import stubs.backend.Store.Member;
import stubs.backend.Store.Schedule;
import stubs.backend.Store.Session;
import stubs.backend.Store.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Api {
    private final BackendServer server;
    private Store s;

    Api(BackendServer server) { this.server = server; }

    // ---------------------------------------------------------------- envelopes

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The app's ServiceResponse: type "success"/"error", message, ReturnCode. */
    static Map<String, Object> ok(String message) { return map("type", "success", "message", message, "ReturnCode", 200); }
    static Map<String, Object> err(int code, String message) { return map("type", "error", "message", message, "ReturnCode", code); }

    /** A DTO with the ServiceResponse nested as "serviceResponse", then the given fields. */
    static Map<String, Object> env(Map<String, Object> sr, Object... kv) {
        Map<String, Object> m = map("serviceResponse", sr);
        m.putAll(map(kv));
        return m;
    }

    /** Endpoints whose answer is a bare ServiceResponse; the others nest it as "serviceResponse". */
    private static final List<String> BARE = Arrays.asList("/api/auth/logout", "/api/alarm/acknowledgenotification",
            "/api/alarm/updatenotification", "/api/carerattendance/carerappointmentremark", "/api/rating/save",
            "/api/comfortmodes/update");

    /** A refusal in the shape the endpoint's caller parses. */
    static Map<String, Object> failure(String path, int code, String message) {
        for (String bare : BARE) if (path != null && path.startsWith(bare)) return err(code, message);
        return env(err(code, message));
    }

    // ---------------------------------------------------------------- routing

    Object route(Req r) {
        s = server.store;
        String[] p = r.path.replaceAll("/+$", "").split("/");
        if (p.length < 3 || !p[1].equals("api")) throw new HttpError(404, "No such endpoint: " + r.path);
        String a = p[2], b = p.length > 3 ? p[3] : "", c = p.length > 4 ? p[4] : null;
        switch (a + "/" + b) {
            case "auth/login": post(r); return login(r);
            case "auth/loginsms": post(r); return loginSms(r);
            case "auth/logout": post(r); s.d.sessions.remove(auth(r)); return ok("Logged out successfully");
            case "user/detail": post(r); return userDetail(r, user(r));
            case "user/usersforfeedback": post(r); return usersOnInstallation(r, user(r));
            case "user/useroninstallation": post(r); return usersOnInstallation(r, user(r));
            case "user/getserviceusers": post(r); return serviceUsers(r, user(r));
            case "user/saveimage": post(r); return saveImage(r, user(r));
            case "user/savevoipcalllog": post(r); return saveVisitLog(r, user(r));
            case "servicesubscription/all": get(r); return subscriptions(r, user(r));
            case "installationinfo/": get(r); return installations(user(r));
            case "installationinfo/homeoccupancy": post(r); return homeOccupancy(r, user(r));
            case "installation/": get(r); return installationDetail(r, user(r));
            case "dashboard/carer": get(r); return dashboard(r, user(r));
            case "sleep/sleepsummary": post(r); return sleepSummary(r, user(r));
            case "alarm/activealarm": get(r); return activeAlarms(r, user(r), c);
            case "alarm/alarmdetail": get(r); return alarmDetail(r, user(r), c);
            case "alarm/acknowledgenotification": put(r); return relay(r, user(r), c);
            case "alarm/updatenotification": put(r); return archive(user(r), c);
            case "schedule/modify": post(r); return modifySchedules(r, user(r));
            case "comfortmodes/update": post(r); return updateModes(r, user(r));
            case "carerattendance/in": post(r); return punch(r, user(r), true);
            case "carerattendance/out": post(r); return punch(r, user(r), false);
            case "carerattendance/getattendance": post(r); return attendance(r, user(r));
            case "carerattendance/carerappointmentremark": post(r); return remark(r, user(r));
            case "rating/save": post(r); return saveRating(r, user(r));
            case "mobile/": post(r); return saveDevice(r, user(r));
            case "constants/rejectioncodes": get(r); user(r); return env(ok("Rejection codes"), "params", s.d.rejection_codes);
            case "constants/voiprelayserver": get(r); user(r); return env(ok("Relay servers"), "params", s.d.relay_servers);
            default:
        }
        if (a.equals("schedule") && !b.isEmpty() && c == null) {
            if (r.method.equals("GET")) return schedules(r, user(r), b);
            post(r);
            return addSchedule(r, user(r), b);
        }
        if (a.equals("comfortmodes") && !b.isEmpty() && c == null) { get(r); return modes(user(r), b); }
        if (a.equals("rating") && !b.isEmpty() && c == null) { get(r); return rating(user(r), b); }
        throw new HttpError(404, "No such endpoint: " + r.method + " " + r.path);
    }

    private static void method(Req r, String m) {
        if (!r.method.equals(m)) throw new HttpError(405, r.method + " not allowed here, use " + m);
    }
    private static void get(Req r) { method(r, "GET"); }
    private static void post(Req r) { method(r, "POST"); }
    private static void put(Req r) { method(r, "PUT"); }

    // ---------------------------------------------------------------- auth

    /** Basic "app:<token>" or "<login email>:<token>" with a live token, else HTTP 401. */
    private Session auth(Req r) {
        String[] c = r.basic();
        if (c == null) throw new HttpError(401, "Authorization required");
        Session ses = s.session(c[1]);
        if (ses == null) throw new HttpError(401, "Session expired or invalid, please log in again");
        if (!c[0].equals("app") && !c[0].equalsIgnoreCase(s.user(ses.user_id).email))
            throw new HttpError(401, "Credentials do not match the session");
        return ses;
    }

    private User user(Req r) { return s.user(auth(r).user_id); }

    private Installation access(User u, int installationId) {
        Installation in = s.installation(installationId);
        if (in == null || in.member(u.id) == null)
            throw new BackendServer.Refusal(403, "No access to installation " + installationId);
        return in;
    }

    private static String need(Req r, String name) {
        String v = r.form.get(name);
        if (v == null || v.trim().isEmpty()) throw new IllegalArgumentException("Missing field " + name);
        return v.trim();
    }

    private static int needInt(Req r, String name) {
        try {
            return Integer.parseInt(need(r, name));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Field " + name + " must be a number");
        }
    }

    private static int toInt(String v, String what) {
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException | NullPointerException e) {
            throw new IllegalArgumentException("Invalid " + what + ": " + v);
        }
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    // ---------------------------------------------------------------- login

    private String[] credentials(Req r) {
        String name = r.form.get("username"), pass = r.form.get("password");
        String[] basic = r.basic();
        if ((name == null || pass == null) && basic != null) { name = basic[0]; pass = basic[1]; }
        if (name == null || pass == null) throw new HttpError(401, "Username and password required");
        return new String[]{name.trim(), pass};
    }

    private Map<String, Object> token(User u, String token, String nextStep) {
        return map("user_id", u.id, "token", token, "firstname", u.firstname, "lastname", u.lastname,
                "nextstep", nextStep, "role", u.role);
    }

    private Object login(Req r) {
        String[] c = credentials(r);
        User u = s.userByEmail(c[0]);
        if (u == null || !u.password.equals(c[1])) throw new HttpError(401, "Invalid username or password");
        if (u.sms_code != null && !u.sms_code.isEmpty()) {   // second step: a code by SMS
            s.pendingSms.put(u.email.toLowerCase(), System.currentTimeMillis());
            System.out.println("[backend] SMS to " + u.phone + " (" + u.email + "): your code is " + u.sms_code);
            return token(u, null, "loginsms");
        }
        return token(u, s.newSession(u, r.form.get("deviceid")).token, null);
    }

    private Object loginSms(Req r) {
        String[] c = credentials(r);
        User u = s.userByEmail(c[0]);
        Long sent = u == null ? null : s.pendingSms.get(u.email.toLowerCase());
        if (sent == null || System.currentTimeMillis() - sent > 10 * 60 * 1000L || !c[1].trim().equals(u.sms_code))
            throw new HttpError(401, "Invalid or expired code");
        s.pendingSms.remove(u.email.toLowerCase());
        return token(u, s.newSession(u, r.form.get("deviceid")).token, null);
    }

    // ---------------------------------------------------------------- users

    private Object userDetail(Req r, User me) {
        List<Object> params = new ArrayList<>();
        for (JsonElement id : r.json().getAsJsonObject().getAsJsonArray("user_id")) {
            User u = s.user(id.getAsInt());
            if (u != null) params.add(map("firstname", u.firstname, "lastname", u.lastname, "image", u.image, "gender", u.gender));
        }
        return env(params.isEmpty() ? err(404, "User not found") : ok("User details"), "params", params);
    }

    private Map<String, Object> userRow(Installation in, Member m) {
        User u = s.user(m.user_id);
        return map("installation_id", in.id, "role_id", Store.roleId(m.role), "displayname", u.name(), "user_id", u.id,
                "firstname", u.firstname, "lastname", u.lastname, "email", u.email, "image", u.image,
                "skypeid", u.skypeid, "gender", u.gender);
    }

    /** Members of the caller's installations, optionally only some installations and roles. */
    private Object usersOnInstallations(User me, List<Integer> ids, List<String> roles) {
        List<Object> params = new ArrayList<>();
        for (Installation in : s.installationsOf(me.id)) {
            if (ids != null && !ids.contains(in.id)) continue;
            for (Member m : in.members)
                if (roles == null || roles.contains(m.role.toLowerCase())) params.add(userRow(in, m));
        }
        return env(ok("Users"), "params", params);
    }

    private Object usersOnInstallation(Req r, User me) {
        JsonObject o = r.json().getAsJsonObject();
        List<Integer> ids = null;
        if (o.has("installation_id") && o.get("installation_id").isJsonArray()) {
            ids = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("installation_id")) ids.add(e.getAsInt());
        }
        List<String> roles = null;
        if (o.has("role_name") && o.get("role_name").isJsonArray()) {
            roles = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("role_name")) roles.add(e.getAsString().toLowerCase());
        }
        return usersOnInstallations(me, ids, roles);
    }

    private Object serviceUsers(Req r, User me) {
        boolean images = r.json().getAsJsonObject().get("show_image").getAsBoolean();
        Map<Integer, Map<String, Object>> byUser = new LinkedHashMap<>();
        for (Installation in : s.installationsOf(me.id)) {
            for (Member m : in.members) {
                if (!m.role.equals("caredfor")) continue;
                User u = s.user(m.user_id);
                Map<String, Object> row = byUser.computeIfAbsent(u.id, k -> map("id", u.id, "firstname", u.firstname,
                        "lastname", u.lastname, "image", images ? u.image : null, "gender", u.gender, "installation_info", new ArrayList<>()));
                @SuppressWarnings("unchecked") List<Object> info = (List<Object>) row.get("installation_info");
                info.add(map("installation_id", Integer.toString(in.id), "client_id", in.client_id));
            }
        }
        return env(ok("Service users"), "params", byUser.values());
    }

    private Object saveImage(Req r, User me) {
        JsonObject o = r.json().getAsJsonObject();
        if (o.get("user_id").getAsInt() != me.id) return env(err(403, "You can only change your own picture"), "params", null);
        String image = str(o, "image");
        me.image = image == null || image.trim().isEmpty() ? null : image.trim();
        return env(ok(me.image == null ? "Profile picture deleted" : "Profile picture updated"), "params", map("user_id", me.id));
    }

    private Object saveVisitLog(Req r, User me) {
        JsonObject o = r.json().getAsJsonObject();
        if (toInt(str(o, "from_user"), "from_user") != me.id) return env(err(403, "from_user is not the logged-in user"));
        int to = toInt(str(o, "to_user"), "to_user");
        if (s.user(to) == null) return env(err(404, "Unknown user " + to));
        String id = str(o, "id");
        Store.VisitLog log = null;
        if (id == null || id.isEmpty()) {
            log = new Store.VisitLog();
            log.id = s.nextId();
            log.from_user = me.id;
            s.d.visit_logs.add(log);
        } else {
            for (Store.VisitLog v : s.d.visit_logs) if (Integer.toString(v.id).equals(id)) log = v;
            if (log == null) return env(err(404, "Visit log " + id + " not found"));
        }
        log.to_user = to;
        if (str(o, "start_time") != null) log.start_time = str(o, "start_time");
        if (str(o, "end_time") != null) log.end_time = str(o, "end_time");
        if (str(o, "status") != null) log.status = str(o, "status");
        String comment = str(o, "comment");
        if (comment != null && !comment.isEmpty()) log.comments.add(comment);
        return env(ok("Visit log saved"), "params", map("id", Integer.toString(log.id)));
    }

    // ---------------------------------------------------------------- installations, services, dashboard

    private List<Integer> ids(Req r) {
        List<Integer> ids = new ArrayList<>();
        for (String k : new String[]{"id[]", "id"})
            if (r.query.containsKey(k)) for (String v : r.query.get(k)) ids.add(toInt(v, "installation id"));
        if (ids.isEmpty()) throw new IllegalArgumentException("Missing id[]");
        return ids;
    }

    private Object subscriptions(Req r, User me) {
        List<Object> params = new ArrayList<>();
        for (int id : ids(r)) {
            Installation in = access(me, id);
            for (int service : in.services)
                params.add(map("subscription_id", in.id * 100 + service, "name", Store.SERVICE_NAMES[service],
                        "service_id", service, "installation_id", in.id));
        }
        return env(ok("Subscribed services"), "params", params);
    }

    private Map<String, Object> house(Installation in, Member m) {
        return map("id", in.id, "maxTemp", in.maxTemp, "minTemp", in.minTemp, "name", in.name, "heating_control", m.heating_control,
                "timezone", in.timezone, "client_id", in.client_id, "appFunctions", in.appFunctions, "logtype", in.logtype,
                "houseModes", in.houseModes, "installation_role", m.role, "type", in.type, "clientId", in.client_id,
                "latitude", in.latitude, "longitude", in.longitude, "radius", in.radius);
    }

    private Object installations(User me) {
        List<Object> houses = new ArrayList<>();
        for (Installation in : s.installationsOf(me.id)) houses.add(house(in, in.member(me.id)));
        return env(ok(houses.isEmpty() ? "No installation" : "Installations"), "houses", houses);
    }

    private List<Object> functions(Installation in) {
        Object air = map("format", "C", "read", in.client_id + "/obj/sensor/air_temperature", "value_id", "air_temperature",
                "valuecontainer", map("value", Float.toString(in.air_temperature)));
        Object sp = map("format", "C", "read", in.client_id + "/obj/comfort/sp", "value_id", "heating_sp",
                "valuecontainer", map("value", Float.toString(in.set_point)));
        List<Object> f = new ArrayList<>();
        f.add(map("values", Arrays.asList(air, sp)));
        return f;
    }

    private Object installationDetail(Req r, User me) {
        List<Installation> mine = s.installationsOf(me.id);
        Installation in = r.q("id") != null ? access(me, toInt(r.q("id"), "id")) : mine.isEmpty() ? null : mine.get(0);
        if (in == null) return env(err(404, "No installation"));
        return env(ok("Installation"), "installation", map("id", in.id, "name", in.name, "client_id", in.client_id,
                "timezone", in.timezone, "functions", functions(in)));
    }

    private Object dashboard(Req r, User me) {
        List<Object> params = new ArrayList<>();
        for (int id : ids(r)) {
            Installation in = access(me, id);
            List<Attendance> visits = new ArrayList<>();
            for (Attendance a : s.d.attendance) if (a.installation_id == in.id) visits.add(a);
            visits.sort(Comparator.comparingLong((Attendance a) -> a.intime).reversed());
            List<Object> rows = new ArrayList<>();
            for (Attendance a : visits.subList(0, Math.min(2, visits.size())))
                rows.add(map("name", s.user(a.user_id).name(), "in_time", a.intime, "out_time", a.outtime));
            params.add(map("client_id", in.client_id, "installation_id", in.id, "temprature_functions", functions(in),
                    "carer_attendance", rows));
        }
        return env(ok("Dashboard"), "params", params);
    }

    private Object homeOccupancy(Req r, User me) {
        JsonObject o = r.json().getAsJsonObject();
        Installation in = access(me, o.get("installation_id").getAsInt());
        long from = Store.parseUtc(str(o, "from_date"), "yyyy-MM-dd");
        long to = Math.max(Store.parseUtc(str(o, "to_date"), "yyyy-MM-dd"), from + 86400); // to_date is exclusive
        List<Store.Occupancy> found = new ArrayList<>();
        for (Store.Occupancy e : s.d.occupancy)
            if (e.installation_id == in.id && e.event_time >= from && e.event_time < to) found.add(e);
        found.sort(Comparator.comparingLong(e -> e.event_time));
        List<Object> params = new ArrayList<>();
        for (Store.Occupancy e : found)
            params.add(map("is_occupied", e.is_occupied, "event_time", Store.utc(e.event_time, "yyyy-MM-dd HH:mm:ss"),
                    "node", e.node, "installation_id", e.installation_id, "insert_on", Store.utc(e.insert_on, "yyyy-MM-dd HH:mm:ss")));
        return env(ok("Home occupancy"), "params", params);
    }

    private Object sleepSummary(Req r, User me) {
        Installation in = access(me, needInt(r, "installation_id"));
        long from = Store.parseUtc(need(r, "start_date"), "yyyy-MM-dd"), to = Store.parseUtc(need(r, "end_date"), "yyyy-MM-dd");
        List<Object> params = new ArrayList<>();
        for (Store.Sleep n : s.d.sleep) {
            long date = Store.today() - n.days_ago * 86400L;
            if (n.installation_id != in.id || date < from || date > to) continue;
            String[] hm = n.start.split(":");
            long start = date - 86400 + Integer.parseInt(hm[0]) * 3600L + Integer.parseInt(hm[1]) * 60L;
            int asleep = n.deep + n.light + n.rem;
            params.add(map("sleep_date", Store.utc(date, "yyyy-MM-dd"), "score", n.score, "duration", asleep, "deep", n.deep,
                    "light", n.light, "awake", n.awake, "rem", n.rem, "predicted", n.predicted, "interrupt", n.interrupt,
                    "start_time", Store.utc(start, "yyyy-MM-dd HH:mm:ss"),
                    "end_time", Store.utc(start + (asleep + n.awake) * 60L, "yyyy-MM-dd HH:mm:ss")));
        }
        return env(ok("Sleep summary"), "params", params);
    }

    // ---------------------------------------------------------------- alarms

    private String userName(int id) {
        User u = s.user(id);
        return u == null ? null : u.name();
    }

    private Object activeAlarms(Req r, User me, String userId) {
        if (toInt(userId, "user id") != me.id) return env(err(403, "Alerts of another user"), "params", new ArrayList<>());
        Integer type = r.q("type") == null ? null : toInt(r.q("type"), "type");
        List<Alarm> list = new ArrayList<>();
        for (Alarm a : s.d.alarms) {
            Detail d = a.detail(me.id);
            if (d != null && !d.archived && (type == null || a.parameter_type == type)) list.add(a);
        }
        list.sort(Comparator.comparingLong((Alarm a) -> a.notify_time).reversed());
        List<Object> params = new ArrayList<>();
        for (Alarm a : list)
            params.add(map("id", a.id, "parameter_type", a.parameter_type, "name", a.name, "notify_time", a.notify_time,
                    "restoration_time", a.restoration_time, "ack_user_id", a.ack_user_id, "ack_user", userName(a.ack_user_id),
                    "status", a.status, "message", a.message, "followup_message", a.followup_message,
                    "alarmdetail_id", a.detail(me.id).id));
        return env(ok("Alerts"), "params", params);
    }

    private boolean canRestore(Alarm a, User u) {
        Member m = s.installation(a.installation_id).member(u.id);
        return u.id == a.ack_user_id || m != null && (m.role.equals("carermanager") || m.role.equals("primaryresponder"));
    }

    private Object alarmDetail(Req r, User me, String userId) {
        if (toInt(userId, "user id") != me.id) return env(err(403, "Alert of another user"));
        Alarm a = s.alarm(toInt(r.q("alarmid"), "alarmid"));
        Detail d = a == null ? null : a.detail(me.id);
        if (d == null) return env(err(404, "Alert not found"));
        return env(ok("Alert detail"), "params", map("installation_id", a.installation_id, "parameter_id", a.parameter_id,
                "parameter_type", a.parameter_type, "name", a.name, "extern_id", a.extern_id, "notify_time", a.notify_time,
                "restoration_time", a.restoration_time, "ack_user_id", a.ack_user_id, "ack_user", userName(a.ack_user_id),
                "status", a.status, "message", a.message, "followup_message", a.followup_message, "alarmdetail_status", d.status,
                "comments", a.comments, "can_user_restore", canRestore(a, me)));
    }

    private Object archive(User me, String detailId) {
        int id = toInt(detailId, "notification id");
        for (Alarm a : s.d.alarms) {
            Detail d = a.detail(me.id);
            if (d != null && d.id == id) {
                d.archived = true;
                return ok("Notification archived");
            }
        }
        return err(404, "Notification not found");
    }

    /** The relay: publishes "message" on "topic" for the app, and acts on it like any client message. */
    private Object relay(Req r, User me, String alarmId) {
        String topic = need(r, "topic"), message = r.form.getOrDefault("message", "");
        if (topic.contains("#") || topic.contains("+")) return err(400, "Topic must not contain wildcards");
        Alarm a = s.alarm(toInt(alarmId, "alarm id"));
        if (a != null && topic.contains("/cmd/alarm_receive/") && a.detail(me.id) != null) a.detail(me.id).delivered = Store.now();
        server.broker.emit(topic, message, false);
        onMessage(topic, message);
        return ok("Message published");
    }

    int raiseAlarm(int installationId, int parameterId, int type, String name, String message) {
        s = server.store;
        Installation in = s.installation(installationId);
        if (in == null) throw new IllegalArgumentException("No installation " + installationId);
        Alarm a = new Alarm();
        a.id = s.nextId();
        a.installation_id = in.id;
        a.parameter_id = parameterId;
        a.parameter_type = type;
        a.name = name;
        a.message = message;
        a.notify_time = Store.now();
        for (Member m : in.members) {
            if (m.role.equals("caredfor")) continue;
            Detail d = new Detail();
            d.id = s.nextId();
            d.user_id = m.user_id;
            a.details.add(d);
        }
        s.d.alarms.add(a);
        server.broker.emit(in.client_id + "/cmd/alarm", server.gson.toJson(map("I", a.id, "II", in.id, "PI", parameterId,
                "PN", name, "AS", 1, "PT", type)), false);
        return a.id;
    }

    private void addComment(Alarm a, User u, String text, int state) {
        Comment c = new Comment();
        c.comment = text;
        c.generation_time = Long.toString(Store.now());
        c.state = state;
        c.user_id = u.id;
        c.user_name = u.name();
        a.comments.add(c);
    }

    /**
     * An alert action from Alert_workflow on "<clientId>/cmd/alarm/<PI>[/<NI>]": accept (AT 2 on a
     * new alert), submit (AS 2 progress / 3 close / 4 false alarm, comment required once in
     * progress) or reject (AT 3 with a rejection code). Answered with an AlertAcknowledge on
     * "<clientId>/cmd/alarm_ack/<PI>[/<NI>]" whose D.RC is 200, 2 (comment missing), 839 (cannot
     * close / already closed), 842 (cannot reject) or 403 (not a recipient).
     */
    private void alarmCommand(Installation in, String payload) {
        JsonObject o = JsonParser.parseString(payload).getAsJsonObject();
        Alarm a = s.alarm(o.get("I").getAsInt());
        JsonObject d = o.getAsJsonObject("D");
        if (a == null || a.installation_id != in.id || d == null) return;
        int dui = d.get("DUI").getAsInt(), at = d.has("AT") ? d.get("AT").getAsInt() : 2;
        int as = o.has("AS") ? o.get("AS").getAsInt() : 2, code = d.has("C") ? d.get("C").getAsInt() : 0;
        String remark = str(d, "R") == null ? "" : str(d, "R").trim();
        User u = s.user(dui);
        Detail det = a.detail(dui);
        int rc = 200;
        if (u == null || det == null) {
            rc = 403;
        } else if (at == 3) {
            Store.Code reason = null;
            for (Store.Code c : s.d.rejection_codes) if (toInt(c.id, "code") == code) reason = c;
            if (reason == null || a.status >= 3 || a.ack_user_id == dui) rc = 842;
            else {
                det.status = 7;
                addComment(a, u, "Rejected: " + reason.name + (remark.isEmpty() ? "" : " - " + remark), 7);
            }
        } else if (a.status >= 3 || as < 2 || as > 4 || as >= 3 && !canRestore(a, u)) {
            rc = 839;
        } else if (a.status == 2 && remark.isEmpty()) {
            rc = 2;
        } else {
            if (a.status == 1) a.ack_user_id = dui;
            a.status = as;
            det.status = as;
            if (as >= 3) {
                a.restoration_time = Store.now();
                for (Detail other : a.details) if (other.status != 7) other.status = as;
            }
            addComment(a, u, remark.isEmpty() ? "Accepted" : remark, as);
        }
        String tail = a.parameter_id + (a.extern_id != null && a.extern_id != 0 ? "/" + a.extern_id : "");
        String ack = server.gson.toJson(map("I", a.id, "NI", a.extern_id == null ? null : a.extern_id.toString(), "II", a.installation_id,
                "PI", a.parameter_id, "PN", a.name, "AS", a.status, "UI", a.ack_user_id, "DUI", dui, "PT", a.parameter_type,
                "D", map("AS", det == null ? 0 : det.status, "R", remark, "AT", at, "DUI", dui, "UN", u == null ? null : u.name(),
                        "C", code, "RC", rc)));
        server.broker.emit(in.client_id + "/cmd/alarm_ack/" + tail, ack, false);
        if (rc == 200) server.broker.emit(in.client_id + "/cmd/alarm", ack, false);
    }

    // ---------------------------------------------------------------- schedules

    private Object scheduleOut(Schedule sc) {
        JsonObject o = server.gson.toJsonTree(sc).getAsJsonObject();
        User su = s.serviceUser(s.installation(sc.installation_id));
        if (su != null) o.add("user_details", server.gson.toJsonTree(map("id", Integer.toString(su.id),
                "firstname", su.firstname, "lastname", su.lastname, "address", su.address)));
        return o;
    }

    private Object schedules(Req r, User me, String id) {
        int type = r.q("type") == null ? 1 : toInt(r.q("type"), "type");
        long from = r.q("date") == null ? Long.MIN_VALUE : Store.parseUtc(r.q("date"), "yyyy-MM-dd");
        List<Object> out = new ArrayList<>();
        if (type == 1 && "carer".equals(r.q("requestmode"))) {
            int carer = toInt(id, "carer id");
            if (carer != me.id) return env(err(403, "Schedule of another carer"), "schedules", out);
            for (Schedule sc : s.d.schedules) {
                Member m = s.installation(sc.installation_id).member(me.id);
                boolean mine = sc.user_id == me.id || m != null && m.role.equals("carermanager");
                if (sc.schedule_type == 1 && mine && sc.end_date >= from) out.add(scheduleOut(sc));
            }
        } else {
            Installation in = access(me, toInt(id, "installation id"));
            for (Schedule sc : s.d.schedules)
                if (sc.installation_id == in.id && sc.schedule_type == type && sc.end_date >= from) out.add(scheduleOut(sc));
        }
        return env(ok("Schedules"), "schedules", out);
    }

    private void checkRight(User me, Installation in, int type) {
        Member m = in.member(me.id);
        if (type == 1 ? !m.role.equals("carermanager") : !m.heating_control)
            throw new BackendServer.Refusal(403, "You do not have the right to change this schedule");
    }

    private void validate(Schedule sc) {
        if (sc.hour < 0 || sc.hour > 23 || sc.minute < 0 || sc.minute > 59 || sc.duration < 0 || sc.duration > 7 * 1440)
            throw new IllegalArgumentException("Invalid schedule time");
        if (sc.schedule_type < 1 || sc.schedule_type > 4) throw new IllegalArgumentException("Invalid schedule_type");
        if (sc.dow == null || !sc.dow.matches("[0-6](,[0-6])*")) throw new IllegalArgumentException("Invalid dow: " + sc.dow);
    }

    private void store(Schedule sc, Installation in, int id) {
        sc.id = id;
        sc.installation_id = in.id;
        sc.client_id = Integer.parseInt(in.client_id);
        sc.installation_name = in.name;
        sc.coming = true;
        s.d.schedules.removeIf(x -> x.id == id);
        s.d.schedules.add(sc);
    }

    /** Tells the app's screens: "<clientId>/cmd/schedule/updated", and per carer "<clientId>/cmd/schedule/qca/<id>". */
    private void announce(Installation in, List<Schedule> changed) {
        List<Integer> types = new ArrayList<>(), carers = new ArrayList<>();
        for (Schedule sc : changed) {
            if (!types.contains(sc.schedule_type)) types.add(sc.schedule_type);
            if (sc.schedule_type == 1 && sc.user_id > 0 && !carers.contains(sc.user_id)) carers.add(sc.user_id);
        }
        String msg = server.gson.toJson(map("installation_id", in.id, "schedule_types", types, "time", Store.now()));
        server.broker.emit(in.client_id + "/cmd/schedule/updated", msg, false);
        for (int carer : carers) server.broker.emit(in.client_id + "/cmd/schedule/qca/" + carer, msg, false);
    }

    private Object modifySchedules(Req r, User me) {
        JsonObject bo = r.json().getAsJsonObject();
        Installation in = access(me, bo.get("installation_id").getAsInt());
        if (bo.has("client_id") && bo.get("client_id").getAsInt() != Integer.parseInt(in.client_id))
            throw new IllegalArgumentException("client_id does not belong to installation " + in.id);
        List<Schedule> add = parseList(bo, "add_schedule"), update = parseList(bo, "update_schedule");
        List<Integer> delete = new ArrayList<>();
        if (bo.has("delete_schedule") && bo.get("delete_schedule").isJsonArray())
            for (JsonElement e : bo.getAsJsonArray("delete_schedule")) delete.add(e.getAsInt());
        List<Schedule> changed = new ArrayList<>();
        for (Schedule sc : add) { validate(sc); checkRight(me, in, sc.schedule_type); }
        for (Schedule sc : update) {
            Schedule old = s.schedule(sc.id);
            if (old == null || old.installation_id != in.id) throw new BackendServer.Refusal(404, "Schedule " + sc.id + " not found");
            if (sc.schedule_type == 0) sc.schedule_type = old.schedule_type;
            if (sc.tasks == null) sc.tasks = old.tasks;
            validate(sc);
            checkRight(me, in, old.schedule_type);
            changed.add(old);
        }
        for (int id : delete) {
            Schedule old = s.schedule(id);
            if (old == null || old.installation_id != in.id) throw new BackendServer.Refusal(404, "Schedule " + id + " not found");
            checkRight(me, in, old.schedule_type);
            changed.add(old);
        }
        s.d.schedules.removeIf(x -> delete.contains(x.id));
        for (Schedule sc : update) store(sc, in, sc.id);
        for (Schedule sc : add) store(sc, in, s.nextId());
        changed.addAll(add);
        changed.addAll(update);
        if (!changed.isEmpty()) announce(in, changed);
        return env(ok("Schedule updated"), "client_id", Integer.parseInt(in.client_id), "installation_id", in.id,
                "add_schedule", add, "update_schedule", update, "delete_schedule", delete);
    }

    private List<Schedule> parseList(JsonObject o, String key) {
        List<Schedule> list = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray())
            for (JsonElement e : o.getAsJsonArray(key)) list.add(server.gson.fromJson(e, Schedule.class));
        return list;
    }

    private Object addSchedule(Req r, User me, String installationId) {
        Installation in = access(me, toInt(installationId, "installation id"));
        Schedule sc = server.gson.fromJson(r.json(), Schedule.class);
        validate(sc);
        checkRight(me, in, sc.schedule_type);
        store(sc, in, s.nextId());
        announce(in, Collections.singletonList(sc));
        return env(ok("Schedule added"), "schedules", Collections.singletonList(scheduleOut(sc)));
    }

    /** Away-mode rows (type 4) run once at start_date + hour:minute (UTC): their message goes out on their topic. */
    void runDueSchedules() {
        s = server.store;
        long now = Store.now();
        for (Schedule sc : new ArrayList<>(s.d.schedules)) {
            if (sc.schedule_type != 4 || sc.runcount == 0 || sc.active != 1 || sc.topic == null) continue;
            if (now < sc.start_date + sc.hour * 3600L + sc.minute * 60L) continue;
            sc.runcount = 0;
            server.broker.emit(sc.topic, sc.message, false);
            onMessage(sc.topic, sc.message);
        }
    }

    // ---------------------------------------------------------------- comfort modes (server and gateway side)

    private Object modes(User me, String installationId) {
        Installation in = access(me, toInt(installationId, "installation id"));
        List<Store.Mode> list = new ArrayList<>();
        for (Store.Mode m : s.d.modes) if (m.installation_id == in.id) list.add(m);
        return env(ok("Modes"), "params", list);
    }

    private Object updateModes(Req r, User me) {
        JsonArray arr = r.json().getAsJsonArray();
        List<Store.Mode> found = new ArrayList<>();
        for (JsonElement e : arr) {
            Store.Mode in = server.gson.fromJson(e, Store.Mode.class), mode = null;
            for (Store.Mode m : s.d.modes) if (m.id == in.id) mode = m;
            if (mode == null) return err(404, "Mode " + in.id + " not found");
            if (!access(me, mode.installation_id).member(me.id).heating_control) return err(403, "No right to change modes");
            found.add(mode);
        }
        for (int i = 0; i < arr.size(); i++) {
            Store.Mode in = server.gson.fromJson(arr.get(i), Store.Mode.class), mode = found.get(i);
            if (in.mode != null) mode.mode = in.mode;
            if (in.mode_color != null) mode.mode_color = in.mode_color;
            mode.showinapp = in.showinapp;
            if (in.mode_value > 0) mode.mode_value = in.mode_value;
        }
        return ok("Modes updated");
    }

    private boolean hasMode(Installation in, int modeId) {
        for (Store.Mode m : s.d.modes) if (m.installation_id == in.id && m.mode_id == modeId) return true;
        return false;
    }

    /** A gateway keeps its current mode retained on its obj/ topic: each installation's, as the server starts or is reset. */
    void emitModes() {
        for (Installation in : server.store.d.installations) emitMode(in, 0);
    }

    private void emitMode(Installation in, int userId) {
        server.broker.emit(in.client_id + "/obj/comfort/mode", server.gson.toJson(map("userId", userId, "value", in.mode_id,
                "set_point", in.set_point)), true);
    }

    /** Everything published on the broker (by a client, the relay, a test or a due schedule) comes here. */
    void onMessage(String topic, String payload) {
        s = server.store;
        int slash = topic.indexOf('/');
        Installation in = slash > 0 ? s.installationByClient(topic.substring(0, slash)) : null;
        if (in == null) return;
        String rest = topic.substring(slash + 1);
        try {
            if (rest.startsWith("cmd/alarm/")) {
                alarmCommand(in, payload);
            } else if (rest.equals("set/obj/comfort/mode")) {        // {"value":mode[,"status":0|1],"userId":id}
                JsonObject o = JsonParser.parseString(payload).getAsJsonObject();
                int value = o.get("value").getAsInt(), user = o.has("userId") ? o.get("userId").getAsInt() : 0;
                if (!hasMode(in, value)) return;
                if (value == 1 && o.has("status") && o.get("status").getAsInt() == 0) {   // away mode ends
                    if (in.mode_id == 1) in.mode_id = in.prev_mode > 1 ? in.prev_mode : 2;
                } else {
                    if (value != in.mode_id) in.prev_mode = in.mode_id;
                    in.mode_id = value;
                }
                emitMode(in, user);
            } else if (rest.equals("set/obj/comfort/sp")) {          // {"value":21.5,"userId":id}
                JsonObject o = JsonParser.parseString(payload).getAsJsonObject();
                in.set_point = Math.max(in.minTemp, Math.min(in.maxTemp, o.get("value").getAsFloat()));
                server.broker.emit(in.client_id + "/obj/comfort/sp", server.gson.toJson(map("userId", o.has("userId") ?
                        o.get("userId").getAsInt() : 0, "type", "heating_sp", "value", in.set_point, "scale", "C",
                        "timestamp", Store.now())), true);
                emitMode(in, o.has("userId") ? o.get("userId").getAsInt() : 0);
            } else if (rest.equals("obj/sensor/air_temperature")) {  // gateway reading {"value":20.5,...}
                in.air_temperature = JsonParser.parseString(payload).getAsJsonObject().get("value").getAsFloat();
            } else if (rest.equals("evt/system/house/occupied")) {   // gateway event {"value":0|1}
                Store.Occupancy e = new Store.Occupancy();
                e.installation_id = in.id;
                e.is_occupied = JsonParser.parseString(payload).getAsJsonObject().get("value").getAsInt() == 1 ? 1 : 0;
                e.event_time = e.insert_on = Store.now();
                e.node = "gateway";
                in.occupied = e.is_occupied;
                s.d.occupancy.add(e);
            }
        } catch (RuntimeException e) {
            System.err.println("[backend] ignored message on " + topic + ": " + e);
        }
    }

    // ---------------------------------------------------------------- attendance, remarks, ratings, devices

    private Object punch(Req r, User me, boolean in) {
        if (!need(r, "email").equalsIgnoreCase(me.email)) return env(err(403, "email is not the logged-in user"));
        Installation inst = access(me, needInt(r, "installation_id"));
        if (!need(r, "client_id").equals(inst.client_id)) return env(err(400, "client_id does not match the installation"));
        Attendance open = null;
        for (Attendance a : s.d.attendance) if (a.user_id == me.id && a.installation_id == inst.id && a.outtime == 0) open = a;
        long now = Store.now();
        if (in) {
            if (open != null && !"1".equals(r.form.get("forcelogin"))) return env(err(409, "Already punched in at " + inst.name));
            if (open != null) open.outtime = now;
            Attendance a = new Attendance();
            a.id = s.nextId();
            a.user_id = me.id;
            a.installation_id = inst.id;
            a.intime = now;
            a.mode = r.form.getOrDefault("mode", "APP");
            a.schedule_id = visitNow(me, inst, now);
            s.d.attendance.add(a);
        } else {
            if (open == null) return env(err(404, "Not punched in at " + inst.name));
            open.outtime = now;
        }
        server.broker.emit(inst.client_id + "/set/obj/house/hemma/pipo",
                server.gson.toJson(map("timestamp", now, "value", in ? 1 : 0, "user_id", me.id)), false);
        return env(map("type", "success", "message", (in ? "Welcome to " : "Bye bye from ") + inst.name, "ReturnCode", 200));
    }

    /** The carer's visit at this installation today whose start is nearest to now (0 if none). */
    private int visitNow(User me, Installation in, long now) {
        long today = Store.today();
        String dow = Integer.toString((int) ((today / 86400 + 4) % 7)); // 1970-01-01 was a Thursday; 0 = Sunday
        int best = 0;
        long bestGap = Long.MAX_VALUE;
        for (Schedule sc : s.d.schedules) {
            if (sc.schedule_type != 1 || sc.installation_id != in.id || sc.user_id != me.id || !sc.dow.contains(dow)
                    || sc.start_date > now || sc.end_date < today) continue;
            long gap = Math.abs(today + sc.hour * 3600L + sc.minute * 60L - now);
            if (gap < bestGap) { bestGap = gap; best = sc.id; }
        }
        return best;
    }

    private Object attendance(Req r, User me) {
        Installation in = access(me, needInt(r, "installation_id"));
        long from = Store.parseUtc(need(r, "sd"), "yyyy-MM-dd");
        long to = Math.max(Store.parseUtc(need(r, "ed"), "yyyy-MM-dd"), from + 86400); // ed is exclusive
        List<Object> rows = new ArrayList<>();
        for (Attendance a : s.d.attendance) {
            if (a.installation_id != in.id || a.intime < from || a.intime >= to) continue;
            rows.add(map("user_name", s.user(a.user_id).name(), "intime", Store.utc(a.intime, "yyyy-MM-dd HH:mm:ss"),
                    "outtime", a.outtime == 0 ? "" : Store.utc(a.outtime, "yyyy-MM-dd HH:mm:ss"), "schedule_id", a.schedule_id));
        }
        return env(ok("Attendance"), "attendance", rows);
    }

    private Object remark(Req r, User me) {
        if (needInt(r, "carer_id") != me.id) return err(403, "carer_id is not the logged-in user");
        Installation in = access(me, needInt(r, "installation_id"));
        Schedule sc = s.schedule(needInt(r, "schedule_id"));
        if (sc == null || sc.installation_id != in.id || sc.schedule_type != 1) return err(404, "Visit not found");
        Store.Remark rm = new Store.Remark();
        rm.carer_id = me.id;
        rm.installation_id = in.id;
        rm.schedule_id = sc.id;
        rm.date = Store.utc(Store.parseUtc(need(r, "date"), "MM/dd/yyyy"), "MM/dd/yyyy");
        rm.carer_comment = need(r, "carer_comment");
        rm.time = Store.now();
        s.d.remarks.add(rm);
        return ok("Remark added");
    }

    private Object saveRating(Req r, User me) {
        if (needInt(r, "from_user") != me.id) return err(403, "from_user is not the logged-in user");
        int to = needInt(r, "to_user"), value = needInt(r, "rating");
        if (to != 0 && s.user(to) == null) return err(404, "Unknown user " + to);
        if (value < 1 || value > 5) return err(400, "Rating must be between 1 and 5");
        Store.Rating rt = new Store.Rating();
        rt.id = s.nextId();
        rt.from_user = me.id;
        rt.to_user = to;
        rt.rating = value;
        rt.comments = r.form.getOrDefault("comments", "");
        rt.time = Store.now();
        s.d.ratings.add(rt);
        return ok("Thanks for feedback");
    }

    private Object rating(User me, String userId) {
        int to = toInt(userId, "user id"), count = 0, sum = 0;
        for (Store.Rating rt : s.d.ratings) if (rt.to_user == to) { count++; sum += rt.rating; }
        return env(ok("Rating"), "params", map("user_id", to, "count", count, "average", count == 0 ? 0 : (double) sum / count));
    }

    private Object saveDevice(Req r, User me) {
        String deviceId = need(r, "device_id");
        Store.Device dev = null;
        for (Store.Device d : s.d.devices) if (d.device_id.equals(deviceId)) dev = d;
        if (dev == null) { dev = new Store.Device(); dev.device_id = deviceId; s.d.devices.add(dev); }
        dev.user_id = me.id;
        dev.firebase_token = need(r, "firebase_token");
        dev.device_type_id = r.form.getOrDefault("device_type_id", "1");
        return env(ok("Device registered"));
    }
}
