/*
 * The project's stand-in for the portal server and MQTT broker, for running the app here (not the
 * real portal): the in-memory state behind it. It is loaded from stubs/backend/data.json (see the
 * "_about" note there for its relative-time conventions) and changed only by the handlers.
 */
package stubs.backend;

import com.google.gson.Gson;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class Store {
    static final class Address { String id, address, zip, city, phone, mobile; }

    static final class User {
        int id;
        String email, password, sms_code, firstname, lastname, role, gender, image, phone, skypeid;
        Address address;
        String name() { return firstname + " " + lastname; }
    }

    static final class Member { int user_id; String role; boolean heating_control; }

    static final class Installation {
        int id, maxTemp, minTemp, mode_id, prev_mode, occupied;
        String name, client_id, timezone, type, logtype;
        String[] appFunctions, houseModes;
        float latitude, longitude, radius, set_point, air_temperature;
        int[] services;
        List<Member> members = new ArrayList<>();
        Member member(int userId) {
            for (Member m : members) if (m.user_id == userId) return m;
            return null;
        }
    }

    static final class Task { int id; String name, description, package_name; boolean checked; }

    /** Field names are those of the app's ScheduleInfo, so Gson reads and writes it directly. */
    static final class Schedule {
        int id, hour, minute, duration, override_id, installation_id, client_id, schedule_type, active,
                function_id, user_id, runcount;
        String dow, dom, month, year, message_value, message, topic, installation_name;
        long start_date, end_date;
        boolean coming = true;
        List<Task> tasks;
    }

    static final class Comment { String comment, generation_time; int state, user_id; String user_name; }

    /** One notified user's copy of an alarm (alarmdetail_id / alarmdetail_status in the app). */
    static final class Detail { int id, user_id, status = 1; boolean archived; long delivered; }

    static final class Alarm {
        int id, installation_id, parameter_id, parameter_type, status = 1, ack_user_id;
        String name, message, followup_message;
        Integer extern_id;
        long notify_time, restoration_time;
        List<Comment> comments = new ArrayList<>();
        List<Detail> details = new ArrayList<>();
        int[] recipients;
        Detail detail(int userId) {
            for (Detail d : details) if (d.user_id == userId) return d;
            return null;
        }
    }

    static final class Attendance { int id, user_id, installation_id, schedule_id; long intime, outtime; String mode; }
    static final class Occupancy { int installation_id, is_occupied; long event_time, insert_on; String node; }

    static final class Sleep {
        int installation_id, days_ago, score, deep, light, awake, rem, predicted, interrupt;
        String start; // bed time "HH:mm" on the evening before the sleep date
    }

    static final class Mode { int id, installation_id, mode_id, showinapp; String mode, mode_color; double mode_value; }
    static final class Rating { int id, from_user, to_user, rating; String comments; long time; }
    static final class Remark { int carer_id, installation_id, schedule_id; String date, carer_comment; long time; }
    static final class Device { int user_id; String device_id, firebase_token, device_type_id; }
    static final class VisitLog { int id, from_user, to_user; String start_time, end_time, status; List<String> comments = new ArrayList<>(); }
    static final class Session { String token, device_id; int user_id; long expires; Long expires_in; }
    static final class Code { String id, name; }
    static final class Relay { String ip, username, password; }

    /** The data file's shape. */
    static final class Data {
        List<User> users = new ArrayList<>();
        List<Installation> installations = new ArrayList<>();
        List<Schedule> schedules = new ArrayList<>();
        List<Alarm> alarms = new ArrayList<>();
        List<Attendance> attendance = new ArrayList<>();
        List<Occupancy> occupancy = new ArrayList<>();
        List<Sleep> sleep = new ArrayList<>();
        List<Mode> mode_templates = new ArrayList<>();
        List<Mode> modes = new ArrayList<>();
        List<Rating> ratings = new ArrayList<>();
        List<Remark> remarks = new ArrayList<>();
        List<Device> devices = new ArrayList<>();
        List<VisitLog> visit_logs = new ArrayList<>();
        List<Session> sessions = new ArrayList<>();
        List<Code> rejection_codes = new ArrayList<>();
        List<Relay> relay_servers = new ArrayList<>();
    }

    static final long SESSION_MS = 24L * 3600 * 1000;
    static final String[] SERVICE_NAMES = {"Common", "Comfort", "Home occupancy", "Sleep quality",
            "Carer attendance", "Panic", "Video call", "Covid-19"};

    final Data d;
    /** username -> when the SMS code was sent (login passed, code awaited). */
    final java.util.Map<String, Long> pendingSms = new java.util.HashMap<>();
    private int seq = 10000;
    private final SecureRandom random = new SecureRandom();

    Store(String json) {
        d = new Gson().fromJson(json, Data.class);
        long now = now(), today = today();
        for (Schedule s : d.schedules) {
            s.start_date = day(s.start_date, today);
            s.end_date = day(s.end_date, today);
            Installation in = installation(s.installation_id);
            if (in != null) { s.client_id = Integer.parseInt(in.client_id); s.installation_name = in.name; }
        }
        int detailId = 9000;
        for (Alarm a : d.alarms) {
            a.notify_time = instant(a.notify_time, now);
            a.restoration_time = instant(a.restoration_time, now);
            for (Comment c : a.comments) c.generation_time = Long.toString(instant(Long.parseLong(c.generation_time), now));
            Installation in = installation(a.installation_id);
            for (Member m : in.members) {
                if (a.recipients != null ? contains(a.recipients, m.user_id) : !m.role.equals("caredfor")) {
                    Detail det = new Detail();
                    det.id = ++detailId;
                    det.user_id = m.user_id;
                    det.status = a.status == 2 ? (m.user_id == a.ack_user_id ? 2 : 1) : a.status;
                    a.details.add(det);
                }
            }
        }
        for (Attendance at : d.attendance) { at.intime = instant(at.intime, now); at.outtime = instant(at.outtime, now); }
        for (Occupancy o : d.occupancy) { o.event_time = instant(o.event_time, now); o.insert_on = o.event_time; }
        for (Rating r : d.ratings) r.time = instant(r.time, now);
        for (Session s : d.sessions) s.expires = now * 1000 + (s.expires_in == null ? 365L * 86400 : s.expires_in) * 1000;
        for (Installation in : d.installations) {
            for (Mode t : d.mode_templates) {   // each installation gets its own copy of the modes
                Mode m = new Gson().fromJson(new Gson().toJson(t), Mode.class);
                m.id = in.id * 10 + t.mode_id;
                m.installation_id = in.id;
                d.modes.add(m);
            }
        }
    }

    // ---- time helpers (epoch seconds, UTC) ----
    static long now() { return System.currentTimeMillis() / 1000; }
    static long today() { long n = now(); return n - n % 86400; }
    /** A small number in the data file is a day offset from today's UTC midnight. */
    private static long day(long v, long today) { return Math.abs(v) < 100000 ? today + v * 86400 : v; }
    /** A negative number in the data file is seconds before now. */
    private static long instant(long v, long now) { return v < 0 ? now + v : v; }

    static String utc(long seconds, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(seconds * 1000));
    }

    static long parseUtc(String text, String pattern) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            return f.parse(text.trim()).getTime() / 1000;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid date '" + text + "', expected " + pattern);
        }
    }

    static boolean contains(int[] a, int v) {
        if (a != null) for (int x : a) if (x == v) return true;
        return false;
    }

    int nextId() { return ++seq; }

    // ---- look-ups ----
    User user(int id) {
        for (User u : d.users) if (u.id == id) return u;
        return null;
    }

    User userByEmail(String email) {
        for (User u : d.users) if (u.email.equalsIgnoreCase(email == null ? "" : email.trim())) return u;
        return null;
    }

    Installation installation(int id) {
        for (Installation i : d.installations) if (i.id == id) return i;
        return null;
    }

    Installation installationByClient(String clientId) {
        for (Installation i : d.installations) if (i.client_id.equals(clientId)) return i;
        return null;
    }

    List<Installation> installationsOf(int userId) {
        List<Installation> out = new ArrayList<>();
        for (Installation i : d.installations) if (i.member(userId) != null) out.add(i);
        return out;
    }

    Schedule schedule(int id) {
        for (Schedule s : d.schedules) if (s.id == id) return s;
        return null;
    }

    Alarm alarm(int id) {
        for (Alarm a : d.alarms) if (a.id == id) return a;
        return null;
    }

    /** The cared-for person (service user) of an installation, or null. */
    User serviceUser(Installation in) {
        for (Member m : in.members) if (m.role.equals("caredfor")) return user(m.user_id);
        return null;
    }

    static int roleId(String role) {
        switch (role.toLowerCase(Locale.ROOT)) {
            case "caredfor": return 1;
            case "carer": return 2;
            case "carermanager": return 3;
            case "primaryresponder": return 4;
            case "secondaryresponder": return 5;
            default: return 6;
        }
    }

    // ---- sessions ----
    Session newSession(User u, String deviceId) {
        Session s = new Session();
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x));
        s.token = t.toString();
        s.user_id = u.id;
        s.device_id = deviceId;
        s.expires = System.currentTimeMillis() + SESSION_MS;
        d.sessions.add(s);
        return s;
    }

    /** The live session for a token; null when unknown or expired (an expired one is dropped). */
    Session session(String token) {
        if (token == null || token.isEmpty()) return null;
        for (Session s : d.sessions) {
            if (s.token.equals(token)) {
                if (s.expires > System.currentTimeMillis()) return s;
                d.sessions.remove(s);
                return null;
            }
        }
        return null;
    }
}
