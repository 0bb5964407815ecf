/*
 * Stand-in for the app's backend. The real server commands the kids' phones and can't be had here.
 * This plain server, on the JDK's built-in HTTP server, answers the calls the app makes in the
 * shapes of server-contract.md and keeps what the app saves in memory. What the kids' phones would
 * report comes from seed.json (on the class path), with times counted back from now. One extra
 * call, standin/pair_kid, plays a kid's phone pairing with a kid's pair code. The weekly report
 * page is served at parent/weekly_report.
 */
package com.quarivex.parent.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {

    private static final int TRIAL_DAYS = 14;
    private static final int[] REMIND_MINUTES = {0, 5, 15, 30, 60, 120, 180, 1440};
    private static final int[] START_DELAY = {0, 5, 10, 15};
    private static final String[] LOGS = {"app_log", "site_log", "search_log", "yt_log", "gps_log", "safe_zone_log"};
    private static final String[] FUNCTIONS = {"fnc_app_blocker", "fnc_st_limit", "fnc_schedules", "fnc_geolocation",
            "fnc_mode", "fnc_web", "fnc_usage", "fnc_sos", "fnc_remind"};
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static class Family {
        long start = System.currentTimeMillis();
        int fdow = Calendar.getInstance().getFirstDayOfWeek();
        final List<Member> members = new ArrayList<>();
        final List<String> support = new ArrayList<>();
    }

    private static class Member {
        Family fam;
        int id, role, bonus, gps = 1;
        String name, avatar = "", code, guid, token, bonusDay = "", email = "";
        byte[] picture;
        JsonObject functions, pin, mode;
        JsonObject blocker = o("block_level", 0, "block_browsers", 0);
        JsonObject limit = o("enabled", 0, "has_exception", 0, "limit_new_apps", 0, "limit", o("h", 2, "m", 0),
                "exception_days", days(null), "exception_limit", o("h", 3, "m", 0), "apps", new JsonObject());
        final JsonArray apps = new JsonArray(), schedules = new JsonArray(), zones = new JsonArray(), sos = new JsonArray(),
                notes = new JsonArray(), weekly = new JsonArray();
        final List<Device> devices = new ArrayList<>();
        final List<JsonObject> reminders = new ArrayList<>();
    }

    private static class Device {
        Member kid;
        JsonObject o;
        final JsonArray messages = new JsonArray();
        final Map<String, JsonArray> logs = new HashMap<>();
    }

    private final HttpServer http;
    private final JsonObject seed;
    private final long seedSpan;
    private final Map<String, Member> parents = new HashMap<>();
    private final Map<String, Member> codes = new HashMap<>();
    private final Map<Integer, Member> reports = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 100;

    private StandInServer(int port) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json is not on the class path");
            seed = JsonParser.parseReader(new InputStreamReader(in, UTF_8)).getAsJsonObject();
        }
        seedSpan = maxMinutes(seed);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the stand-in on localhost at the given port; stop it with stop(). */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    /** Test hook: moves the start of the family that holds this parent guid, which sets the trial. */
    public synchronized void setFamilyStart(String guid, long millis) {
        parents.get(guid).fam.start = millis;
    }

    /** Test hook: the messaging token last sent for this parent guid. */
    public synchronized String token(String guid) {
        return parents.get(guid).token;
    }

    private void handle(HttpExchange ex) throws IOException {
        String out, type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/")) parseMultipart(body, contentType, p, files);
            else parseForm(new String(body, UTF_8), p);
            synchronized (this) {
                if (path.equals("parent/weekly_report")) {
                    out = report(p);
                    type = "text/html; charset=utf-8";
                } else out = GSON.toJson(answer(path, p, files));
            }
        } catch (RuntimeException e) {
            out = GSON.toJson(fail("Stand-in error: " + e));
        }
        byte[] bytes = out.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private JsonObject answer(String path, Map<String, String> p, Map<String, byte[]> files) {
        String guid = p.getOrDefault("guid", "").trim();
        switch (path) {
            case "generic/get_guid":
                return ok(UUID.randomUUID().toString());
            case "generic/create_family":
                return createFamily(guid, p);
            case "generic/pair_device":
                return pairParent(guid, p);
            case "standin/pair_kid":
                return pairKid(p);
            case "parent/sync":
                return sync(guid, p);
            case "parent/purchase":
                return fail("The purchase could not be verified");
        }
        Member me = parents.get(guid);
        if (me == null) return o("code", 0, "rcode", 100, "message", "Unknown family", "guid", guid);
        Family f = me.fam;
        Device d = device(f, num(p, p.containsKey("device_id") ? "device_id" : "id"));
        if (path.equals("parent/gps_enable") && num(p, "device_id") == 0) {
            // Device 0: the kid's own location switch, the member cache's "gps".
            Member k = member(f, num(p, "member_id"), 0);
            if (k == null) return fail("Unknown member");
            k.gps = num(p, "enabled") == 1 ? 1 : 0;
            return ok(guid);
        }
        switch (path) {
            case "generic/settoken":
                me.token = p.get("token");
                return ok(guid);
            case "parent/sync_member": {
                Member m = member(f, num(p, "member_id"), -1);
                if (m == null) return fail("Unknown member");
                JsonObject r = o("code", 1, "rcode", 0, "message", "", "guid", guid, "new_pkg", newPkg(f), "sync", cache(m, me));
                return withMode(r, f);
            }
            case "parent/member_save":
                return memberSave(me, p, files);
            case "parent/member_remove": {
                Member m = member(f, num(p, "id"), -1);
                if (m == null) return fail("Unknown member");
                if (m == me) return fail("You can't remove yourself");
                f.members.remove(m);
                codes.remove(m.code);
                if (m.guid != null) parents.remove(m.guid);
                return ok(guid);
            }
            case "parent/notifications_read": {
                Member m = member(f, num(p, "member_id"), -1);
                if (m != null) for (JsonElement n : m.notes) n.getAsJsonObject().addProperty("show_mark", 0);
                return ok(guid);
            }
            case "parent/pin_save":
                me.pin = o("pin", p.get("pin"), "is_auth", num(p, "is_auth"), "is_kid", num(p, "is_kid"));
                return ok(guid);
            case "parent/support": {
                String message = p.getOrDefault("message", "").trim();
                if (message.isEmpty()) return fail("The message is empty");
                f.support.add(p.get("email") + ": " + message);
                String email = p.getOrDefault("email", "").trim();
                return o("code", 1, "rcode", 0, "message", "", "email", email.isEmpty() ? me.email : email);
            }
            case "parent/device_rename":
            case "parent/device_remove":
            case "parent/set_sound":
            case "parent/set_gps":
            case "parent/gps_enable":
            case "parent/send_msg":
                return d == null ? fail("Unknown device") : deviceCall(path, d, p, guid);
        }
        if (!path.matches("parent/(dm_set|adjust_st|(ab|sc|rm)_save|(sh|sz)_(save|enable|remove)|rm_remove)"))
            return fail("Unknown call: " + path);
        Member k = member(f, num(p, "member_id"), 0);
        if (k == null) return fail("Unknown member");
        return kidCall(path, k, me, p);
    }

    /**
     * A new family with this parent and its phone; a parent whose email the stand-in already holds
     * (a new install signing in) gets the new guid joined to its family, which keeps its start.
     */
    private JsonObject createFamily(String guid, Map<String, String> p) {
        if (guid.isEmpty()) return fail("The guid is empty");
        if (!parents.containsKey(guid)) {
            String name = p.getOrDefault("name", "").trim(), email = p.getOrDefault("email", "").trim();
            Member m = parents.values().stream().filter(known -> !email.isEmpty() && known.email.equals(email)).findFirst().orElse(null);
            if (m == null) {
                m = newMember(new Family(), 1, name.isEmpty() ? "Parent" : name);
                m.email = email;
                addDevice(m, p.get("device_data"));
            }
            m.guid = guid;
            parents.put(guid, m);
        }
        return ok(guid);
    }

    /**
     * A second parent joins with a parent's pair code; a parent added by member_save is taken over.
     * Without a guid of its own (or with one already in use) the new parent gets a new guid.
     */
    private JsonObject pairParent(String guid, Map<String, String> p) {
        Member owner = codes.get(p.getOrDefault("code", "").replace(" ", ""));
        if (guid.isEmpty() || parents.containsKey(guid)) guid = UUID.randomUUID().toString();
        if (owner == null || owner.role != 1) return fail("Wrong pair code");
        Member m = owner.guid == null ? owner : newMember(owner.fam, 1, "Parent");
        m.guid = guid;
        parents.put(guid, m);
        addDevice(m, p.get("device_name"));
        return ok(guid);
    }

    /** Plays a kid's phone pairing with its kid's pair code: adds a device with the seed's reports. */
    private JsonObject pairKid(Map<String, String> p) {
        Member k = codes.get(p.getOrDefault("code", "").replace(" ", ""));
        if (k == null || k.role != 0) return fail("Wrong pair code");
        Device d = addDevice(k, p.get("device_name"));
        int id = d.o.get("id").getAsInt();
        return o("code", 1, "rcode", id, "message", "", "device_id", id, "member_id", k.id);
    }

    private JsonObject sync(String guid, Map<String, String> p) {
        Member me = parents.get(guid);
        if (me == null) return o("code", 100, "rcode", 0, "message", "Unknown guid");
        if (p.containsKey("token")) me.token = p.get("token");
        if (num(p, "fdow") > 0) me.fam.fdow = num(p, "fdow");
        boolean kids = me.fam.members.stream().anyMatch(m -> m.role == 0);
        JsonObject r = o("code", kids ? 1 : 0, "rcode", 0, "message", "", "guid", guid,
                "new_pkg", newPkg(me.fam), "sync", familySync(me.fam));
        return withMode(r, me.fam);
    }

    private JsonObject memberSave(Member me, Map<String, String> p, Map<String, byte[]> files) {
        String name = p.getOrDefault("name", "").trim();
        if (name.isEmpty()) return fail("The name is empty");
        JsonObject functions = null;
        if (!p.getOrDefault("functions", "").isEmpty()) {
            functions = parse(p.get("functions"));
            if (functions == null) return fail("The functions can't be read");
        }
        int id = num(p, "id");
        Member m = id == 0 ? newMember(me.fam, "1".equals(p.get("role")) ? 1 : 0, name) : member(me.fam, id, -1);
        if (m == null) return fail("Unknown member");
        m.name = name;
        if (functions != null) m.functions = functions;
        byte[] picture = files.values().stream().filter(b -> b.length > 0).findFirst().orElse(null);
        if (picture != null) {
            m.picture = picture;
            m.avatar = "m" + m.id + "_" + nextId++;
        }
        JsonObject r = o("code", 1, "rcode", m.id, "message", "", "sync", familySync(me.fam), "sync_member", cache(m, me));
        return withMode(r, me.fam);
    }

    /**
     * Only the stored device record changes here, and no phone hears of it, whereas the real
     * server commands the kid's phone. A renamed device, a new sound level or GPS setting, or a
     * removed device shows up only in the next sync or member cache, and a sent message only joins
     * the device's list.
     */
    private JsonObject deviceCall(String path, Device d, Map<String, String> p, String guid) {
        switch (path) {
            case "parent/device_rename":
                String name = p.getOrDefault("name", "").trim();
                if (name.isEmpty()) return fail("The name is empty");
                d.o.addProperty("name", name);
                break;
            case "parent/device_remove":
                d.kid.devices.remove(d);
                break;
            case "parent/set_sound":
                d.o.addProperty("state_ring", num(p, "level"));
                d.o.addProperty("state_notify", num(p, "level"));
                break;
            case "parent/set_gps":
                d.o.addProperty("state_gps_timeout", num(p, "timeout"));
                d.o.addProperty("state_gps_accuracy", num(p, "accuracy"));
                break;
            case "parent/gps_enable":
                d.o.addProperty("gps_enabled", num(p, "enabled") == 1 ? 1 : 0);
                break;
            default:
                String content = p.getOrDefault("content", "").trim();
                if (content.isEmpty()) return fail("The message is empty");
                // Newest first, where the app puts a message it has just sent.
                d.messages.asList().add(0, o("id", nextId++, "content", content, "status", 0, "t", now()));
        }
        return ok(guid);
    }

    /**
     * Modes, screen-time bonuses, blocker, limit, schedule, zone and reminder settings are only
     * kept in memory and sent back in the member cache, whereas the real server commands the kid's
     * phone. No phone here applies them, and the logs the cache reports come from the seed, not
     * from these settings.
     */
    private JsonObject kidCall(String path, Member k, Member me, Map<String, String> p) {
        if (path.equals("parent/dm_set")) {
            int mode = num(p, "mode"), duration = num(p, "duration");
            if (mode != 1 && duration <= 0) return fail("The time is empty");
            int delay = START_DELAY[Math.max(0, Math.min(3, num(p, "timeout")))];
            k.mode = o("mode", mode, "duration", duration, "delay", delay, "set", now());
            return saved(k, me, 0);
        }
        if (path.equals("parent/adjust_st")) {
            if (!LocalDate.now().toString().equals(k.bonusDay)) k.bonus = 0;
            k.bonusDay = LocalDate.now().toString();
            k.bonus += num(p, "value");
            return ok(me.guid);
        }
        String[] parts = path.split("/")[1].split("_");
        String kind = parts[0], op = parts.length > 1 ? parts[1] : "";
        JsonObject pl = null;
        if (op.equals("save")) {
            pl = parse(p.get("payload"));
            if (pl == null) return fail("The settings can't be read");
            if (!kind.equals("ab") && !kind.equals("sc") && str(pl, "name").trim().isEmpty()) return fail("The name is empty");
        }
        switch (kind) {
            case "ab": {
                JsonObject b = o("block_level", intOf(pl, "block_level"), "block_browsers", num(p, "browser_block") == 1 ? 1 : 0);
                JsonObject apps = ids(pl.get("limited_apps"), "app");
                if (apps.size() > 0) b.add("apps", apps);
                k.blocker = b;
                return saved(k, me, 0);
            }
            case "sc":
                k.limit = o("enabled", intOf(pl, "enabled"), "has_exception", intOf(pl, "has_exception"),
                        "limit_new_apps", intOf(pl, "limit_new_apps"), "limit", hm(pl.get("limit")),
                        "exception_days", days(pl.get("exception_days")),
                        "exception_limit", pl.has("exception_limit") ? hm(pl.get("exception_limit")) : k.limit.get("exception_limit"),
                        "apps", ids(pl.get("limited_apps"), "app"));
                return saved(k, me, 0);
            case "rm":
                return reminderCall(op, k, me, p, pl);
        }
        JsonArray list = kind.equals("sh") ? k.schedules : k.zones;
        int id = num(p, kind.equals("sh") ? "schedule_id" : "zone_id");
        JsonObject item = byId(list, id);
        if (item == null && (id != 0 || !op.equals("save"))) return fail("Unknown item");
        if (op.equals("enable")) item.addProperty("enabled", num(p, "enabled") == 1 ? 1 : 0);
        else if (op.equals("remove")) list.remove(item);
        else {
            JsonObject n = o("id", id == 0 ? nextId++ : id, "name", str(pl, "name"),
                    "enabled", item == null ? 1 : item.get("enabled").getAsInt(), "days", days(pl.get("days")),
                    "h_start", intOf(pl, "h_start"), "m_start", intOf(pl, "m_start"),
                    "h_end", intOf(pl, "h_end"), "m_end", intOf(pl, "m_end"));
            if (kind.equals("sh")) {
                n.addProperty("limit_new_apps", intOf(pl, "autolimit"));
                n.add("apps", ids(pl.get("limited_apps"), "app"));
            } else {
                for (String key : new String[]{"autocheckin", "autocheckout", "has_schedule", "radius"})
                    n.addProperty(key, intOf(pl, key));
                n.addProperty("longitude", pl.get("longitude").getAsDouble());
                n.addProperty("latitude", pl.get("latitude").getAsDouble());
                n.add("devices", ids(pl.get("devices"), "dev"));
            }
            if (item == null) list.add(n);
            else list.set(indexOf(list, item), n);
            id = n.get("id").getAsInt();
        }
        return saved(k, me, id);
    }

    /**
     * Reminders keep the saved payload. A repeating one is shown at its next occurrence; removing
     * or editing a single occurrence skips it in the series (the edit becomes a reminder of its own).
     */
    private JsonObject reminderCall(String op, Member k, Member me, Map<String, String> p, JsonObject pl) {
        int id = num(p, "reminder_id");
        JsonObject r = k.reminders.stream().filter(x -> x.get("id").getAsInt() == id).findFirst().orElse(null);
        if (r == null && (id != 0 || !op.equals("save"))) return fail("Unknown reminder");
        boolean repeats = r != null && intOf(r.getAsJsonObject("data"), "repeat") > 0;
        if (op.equals("remove")) {
            if (num(p, "all") == 1 || !repeats) k.reminders.remove(r);
            else r.getAsJsonArray("skip").add(occurrence(r, k.fam));
            return saved(k, me, id);
        }
        if (repeats && pl.has("editAll") && !pl.get("editAll").getAsBoolean()) {
            r.getAsJsonArray("skip").add(occurrence(r, k.fam));
            pl.addProperty("repeat", 0);
            r = null;
        }
        if (r == null) {
            r = o("id", nextId++, "parent", me.id, "skip", new JsonArray());
            k.reminders.add(r);
        }
        pl.addProperty("id", r.get("id").getAsInt());
        pl.addProperty("memberId", k.id);
        r.add("data", pl);
        return saved(k, me, r.get("id").getAsInt());
    }

    /** Start (ms) of the reminder's first occurrence that has not ended and is not skipped. */
    private long occurrence(JsonObject r, Family f) {
        JsonObject d = r.getAsJsonObject("data");
        long start = d.get("dStart").getAsLong(), length = d.get("dEnd").getAsLong() - start;
        int repeat = Math.min(4, intOf(d, "repeat")), every = Math.max(1, intOf(d, "repeatEveryN"));
        long until = d.has("repeatEndDate") ? d.get("repeatEndDate").getAsLong() : 0;
        boolean byDays = false;
        for (int i = 0; i < 7; i++) byDays |= bool(d, "repeatDay" + i);
        byDays &= repeat == 2;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start);
        for (int i = 0; repeat > 0 && i < 5000 && c.getTimeInMillis() <= until; i++) {
            long t = c.getTimeInMillis();
            boolean day = !byDays || bool(d, "repeatDay" + (c.get(Calendar.DAY_OF_WEEK) - f.fdow + 7) % 7);
            if (day && t + length > System.currentTimeMillis() && !r.getAsJsonArray("skip").contains(new JsonPrimitive(t)))
                return t;
            if (byDays) c.add(Calendar.DAY_OF_YEAR, 1);
            else c.add(new int[]{0, Calendar.DAY_OF_YEAR, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR}[repeat], every);
        }
        return start;
    }

    private JsonObject saved(Member k, Member me, int rcode) {
        return o("code", 1, "rcode", rcode, "message", "", "sync_member", cache(k, me));
    }

    /** The member cache: everything the app keeps for one member, as server-contract.md lists it. */
    private JsonObject cache(Member k, Member me) {
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        JsonObject c = o("member", info(k), "devices", devices(k));
        int spent = 0;
        for (String log : LOGS) {
            JsonObject byDevice = new JsonObject();
            for (Device d : k.devices) byDevice.add("dev" + d.o.get("id").getAsInt(), d.logs.get(log));
            c.add(log, byDevice);
        }
        for (Device d : k.devices) {
            for (JsonElement e : d.logs.get("app_log")) {
                JsonObject s = e.getAsJsonObject();
                if (s.get("time_start").getAsLong() >= midnight)
                    spent += (s.get("time_end").getAsLong() - s.get("time_start").getAsLong()) / 60;
            }
        }
        if (!LocalDate.now().toString().equals(k.bonusDay)) k.bonus = 0;
        c.add("gps", o("enabled", k.gps));
        c.add("safe_zones", k.zones);
        c.add("apps", k.apps);
        c.add("app_blocker", k.blocker);
        c.add("screen_limit", k.limit);
        c.addProperty("dl_total", todayLimit(k));
        c.addProperty("dl_bonus", k.bonus);
        c.addProperty("dl_spent", spent);
        c.add("schedules", k.schedules);
        c.add("mode", mode(k));
        c.add("weekly_rep", k.weekly);
        c.add("sos", o("log", k.sos));
        c.add("notifications", k.notes);
        JsonArray list = new JsonArray();
        for (JsonObject r : k.reminders) {
            JsonObject data = r.getAsJsonObject("data").deepCopy();
            long t = occurrence(r, k.fam), length = data.get("dEnd").getAsLong() - data.get("dStart").getAsLong();
            boolean mine = r.get("parent").getAsInt() == me.id;
            data.addProperty("dStart", t);
            data.addProperty("dEnd", t + length);
            data.addProperty("parentId", r.get("parent").getAsInt());
            data.addProperty("isMyself", mine);
            data.addProperty("editAll", true);
            list.add(o("id", r.get("id"), "start_date", t / 1000, "isMyself", mine, "target_member_id", k.id, "data", data));
        }
        list.asList().sort(Comparator.comparingLong(x -> x.getAsJsonObject().get("start_date").getAsLong()));
        c.add("reminders", list);
        JsonArray alarms = list.deepCopy();
        alarms.asList().sort(Comparator.comparingLong(x -> x.getAsJsonObject().get("start_date").getAsLong() * 1000
                - REMIND_MINUTES[Math.max(0, Math.min(7, intOf(x.getAsJsonObject().getAsJsonObject("data"), "remind")))] * 60000L));
        c.add("alarms", alarms);
        return c;
    }

    private int todayLimit(Member k) {
        JsonObject l = k.limit;
        if (intOf(l, "enabled") != 1) return 0;
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        JsonArray days = l.getAsJsonArray("exception_days");
        boolean exception = intOf(l, "has_exception") == 1 && day < days.size() && days.get(day).getAsInt() == 1;
        JsonObject t = l.getAsJsonObject(exception ? "exception_limit" : "limit");
        return intOf(t, "h") * 60 + intOf(t, "m");
    }

    private JsonObject mode(Member k) {
        JsonObject none = o("mode", 1, "time_left", 0, "minutes_till_start", 0);
        if (k.mode == null || k.mode.get("mode").getAsInt() == 1) return none;
        long elapsed = (now() - k.mode.get("set").getAsLong()) / 60, delay = k.mode.get("delay").getAsInt();
        long left = k.mode.get("duration").getAsInt() - Math.max(0, elapsed - delay);
        if (left <= 0) return none;
        return o("mode", k.mode.get("mode"), "time_left", left, "minutes_till_start", Math.max(0, delay - elapsed));
    }

    private JsonObject familySync(Family f) {
        JsonArray members = new JsonArray();
        for (Member m : f.members) {
            JsonObject i = info(m);
            i.add("devices", devices(m));
            members.add(i);
        }
        return o("members", members);
    }

    private static JsonObject info(Member m) {
        return o("id", m.id, "role", m.role, "name", m.name, "avatar", m.avatar, "pair_code", m.code, "functions", m.functions);
    }

    private static JsonArray devices(Member m) {
        JsonArray a = new JsonArray();
        for (Device d : m.devices) {
            JsonObject o = d.o.deepCopy();
            JsonArray messages = new JsonArray();
            for (JsonElement e : d.messages) {
                JsonObject msg = e.getAsJsonObject();
                messages.add(o("id", msg.get("id"), "content", msg.get("content"), "status", msg.get("status"),
                        "updated_since", (now() - msg.get("t").getAsLong()) / 60));
            }
            o.add("messages", messages);
            a.add(o);
        }
        return a;
    }

    /** The seed's offers, with the family's start as the welcome stamp. */
    private JsonObject newPkg(Family f) {
        JsonObject pkg = seed.getAsJsonObject("new_pkg").deepCopy();
        pkg.addProperty("welcome_start_stamp", f.start / 1000);
        return pkg;
    }

    /** Subscription state: a trial of TRIAL_DAYS from the family's start (mode 0), then expired (mode 3). */
    private static JsonObject withMode(JsonObject r, Family f) {
        int left = TRIAL_DAYS - (int) ((System.currentTimeMillis() - f.start) / 86400000L);
        r.addProperty("app_mode", left > 0 ? 0 : 3);
        r.addProperty("app_mode_days_left", Math.max(0, left));
        return r;
    }

    private Member newMember(Family f, int role, String name) {
        Member m = new Member();
        m.fam = f;
        m.id = nextId++;
        m.role = role;
        m.name = name;
        m.functions = new JsonObject();
        for (String fn : FUNCTIONS) m.functions.addProperty(fn, 1);
        do m.code = String.format("%06d", random.nextInt(1000000)); while (codes.containsKey(m.code));
        codes.put(m.code, m);
        f.members.add(m);
        return m;
    }

    /**
     * A paired phone: the seed's device, apps, zones and reports, with times counted back from now.
     * A parent's phone gets the same, which nothing reads for a parent.
     */
    private Device addDevice(Member k, String name) {
        Device d = new Device();
        d.kid = k;
        int id = nextId++;
        d.o = seed.getAsJsonObject("device").deepCopy();
        d.o.addProperty("id", id);
        d.o.addProperty("member_id", k.id);
        if (name != null && !name.isBlank()) d.o.addProperty("name", name.trim());
        for (JsonElement e : seed.getAsJsonArray("messages"))
            d.messages.add(o("id", nextId++, "content", e.getAsJsonObject().get("content"),
                    "status", e.getAsJsonObject().get("status"), "t", time(e.getAsJsonObject())));
        for (JsonElement e : seed.getAsJsonArray("apps"))
            if (byId(k.apps, e.getAsJsonObject().get("id").getAsInt()) == null) k.apps.add(e.deepCopy());
        if (k.zones.size() == 0) {
            for (JsonElement e : seed.getAsJsonArray("safe_zones")) {
                JsonObject z = e.getAsJsonObject().deepCopy();
                z.addProperty("id", nextId++);
                z.add("devices", o("dev" + id, 1));
                k.zones.add(z);
            }
        }
        for (String log : LOGS) {
            JsonArray list = new JsonArray();
            String key = log.equals("gps_log") || log.equals("safe_zone_log") ? "added_at" : "time_start";
            for (JsonElement e : seed.getAsJsonArray(log)) {
                JsonObject x = e.getAsJsonObject().deepCopy();
                long t = time(x);
                x.addProperty(key, t);
                if (x.has("minutes")) x.addProperty("time_end", Math.min(now(), t + x.get("minutes").getAsLong() * 60));
                if (x.has("zone")) {
                    int zone = x.get("zone").getAsInt();
                    if (zone >= k.zones.size()) continue;
                    x.addProperty("safe_zone_id", k.zones.get(zone).getAsJsonObject().get("id").getAsInt());
                }
                for (String seedKey : new String[]{"minutes_ago", "days_ago", "at", "minutes", "zone"}) x.remove(seedKey);
                list.add(x);
            }
            newestFirst(list, key);
            if (key.equals("added_at")) Collections.reverse(list.asList());
            d.logs.put(log, list);
        }
        for (JsonElement e : seed.getAsJsonArray("sos")) {
            JsonObject s = e.getAsJsonObject();
            k.sos.add(o("id", nextId++, "member_id", k.id, "guid_id", id, "time_sent", time(s),
                    "longitude", s.get("longitude"), "latitude", s.get("latitude"), "accuracy", s.get("accuracy"),
                    "device_name", d.o.get("name")));
        }
        for (JsonElement e : seed.getAsJsonArray("notifications")) {
            JsonObject n = e.getAsJsonObject();
            k.notes.add(o("id", nextId++, "guid_id", id, "time_added", time(n), "msg_type", n.get("msg_type"),
                    "msg_title", n.get("msg_title"), "msg_body", n.get("msg_body"), "show_mark", n.get("show_mark"),
                    "msg_title_args", n.get("msg_title_args").getAsString().replace("{kid}", k.name)));
        }
        newestFirst(k.sos, "time_sent");
        newestFirst(k.notes, "time_added");
        if (k.weekly.size() == 0) {
            for (JsonElement e : seed.getAsJsonArray("weekly_rep")) {
                reports.put(nextId, k);
                k.weekly.add(o("id", nextId++, "name", e.getAsString()));
            }
        }
        k.devices.add(d);
        return d;
    }

    /** The weekly report page: per-app totals of the kid's sessions in the report's week. */
    private String report(Map<String, String> p) {
        int id = num(p, "id");
        Member k = reports.get(id), me = parents.get(p.getOrDefault("guid", ""));
        if (k == null || me == null || k.fam != me.fam || !k.fam.members.contains(k))
            return "<html><body><p>No such report.</p></body></html>";
        int week = 0;
        while (k.weekly.get(week).getAsJsonObject().get("id").getAsInt() != id) week++;
        long to = now() - week * 7 * 86400L, from = to - 7 * 86400L;
        Map<Integer, Long> totals = new LinkedHashMap<>();
        for (Device d : k.devices) {
            for (JsonElement e : d.logs.get("app_log")) {
                JsonObject s = e.getAsJsonObject();
                long start = s.get("time_start").getAsLong();
                if (start >= from && start < to)
                    totals.merge(s.get("app_id").getAsInt(), s.get("time_end").getAsLong() - start, Long::sum);
            }
        }
        StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h3>")
                .append(esc(k.weekly.get(week).getAsJsonObject().get("name").getAsString() + " - " + k.name))
                .append("</h3><table>");
        for (Map.Entry<Integer, Long> t : totals.entrySet()) {
            JsonObject app = byId(k.apps, t.getKey());
            b.append("<tr><td>").append(esc(app == null ? "App " + t.getKey() : app.get("name").getAsString()))
                    .append("</td><td>").append(String.format("%d:%02d", t.getValue() / 3600, t.getValue() / 60 % 60))
                    .append("</td></tr>");
        }
        if (totals.isEmpty()) b.append("<tr><td>No app use this week.</td></tr>");
        return b.append("</table></body></html>").toString();
    }

    /** Seed time in epoch seconds: days_ago + at (HH:mm), or minutes_ago, squeezed to fit into today. */
    private long time(JsonObject e) {
        ZonedDateTime midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault());
        if (e.has("days_ago"))
            return midnight.minusDays(e.get("days_ago").getAsLong())
                    .plusSeconds(LocalTime.parse(e.get("at").getAsString()).toSecondOfDay()).toEpochSecond();
        long sinceMidnight = now() - midnight.toEpochSecond();
        double scale = Math.max(0, Math.min(1, (sinceMidnight - 60) / (seedSpan * 60.0)));
        return now() - (long) (e.get("minutes_ago").getAsLong() * 60 * scale);
    }

    private static long maxMinutes(JsonElement e) {
        long max = 1;
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) max = Math.max(max, maxMinutes(x));
        if (e.isJsonObject())
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet())
                max = Math.max(max, x.getKey().equals("minutes_ago") ? x.getValue().getAsLong() : maxMinutes(x.getValue()));
        return max;
    }

    private static Member member(Family f, int id, int role) {
        return f.members.stream().filter(m -> m.id == id && (role < 0 || m.role == role)).findFirst().orElse(null);
    }

    private static Device device(Family f, int id) {
        for (Member m : f.members)
            for (Device d : m.devices) if (d.o.get("id").getAsInt() == id) return d;
        return null;
    }

    private static JsonObject byId(JsonArray a, int id) {
        for (JsonElement e : a) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private static int indexOf(JsonArray a, JsonElement e) {
        for (int i = 0; i < a.size(); i++) if (a.get(i) == e) return i;
        return -1;
    }

    private static void newestFirst(JsonArray a, String key) {
        a.asList().sort(Comparator.comparingLong(x -> -x.getAsJsonObject().get(key).getAsLong()));
    }

    /** [1, 5] with prefix "app" gives {"app1":1,"app5":1}. */
    private static JsonObject ids(JsonElement a, String prefix) {
        JsonObject r = new JsonObject();
        if (a != null && a.isJsonArray()) for (JsonElement e : a.getAsJsonArray()) r.addProperty(prefix + e.getAsString(), 1);
        return r;
    }

    private static JsonArray days(JsonElement a) {
        JsonArray r = new JsonArray();
        for (int i = 0; i < 7; i++) {
            JsonElement e = a != null && a.isJsonArray() && i < a.getAsJsonArray().size() ? a.getAsJsonArray().get(i) : null;
            r.add(e == null || e.isJsonNull() ? 0 : e.getAsInt());
        }
        return r;
    }

    private static JsonObject hm(JsonElement e) {
        JsonObject t = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        return o("h", intOf(t, "h"), "m", intOf(t, "m"));
    }

    private static int intOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return 0;
        if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean() ? 1 : 0;
        return (int) e.getAsDouble();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject parse(String s) {
        try {
            return JsonParser.parseString(s).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int num(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.get(key).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static JsonObject ok(String guid) {
        return o("code", 1, "rcode", 0, "message", "", "guid", guid);
    }

    private static JsonObject fail(String message) {
        return o("code", 0, "rcode", 0, "message", message);
    }

    /** o("a", 1, "b", "x") gives {"a":1,"b":"x"}; numbers stay numbers. */
    private static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            j.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : v == null ? JsonNull.INSTANCE : new JsonPrimitive(v.toString()));
        }
        return j;
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    /** Text parts go to p, file parts (those with a filename) to files. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files) {
        String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h);
            Matcher m = name.matcher(head);
            if (!m.find()) continue;
            byte[] value = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()).getBytes(ISO_8859_1);
            if (head.contains("filename=")) files.put(m.group(1), value);
            else p.put(m.group(1), new String(value, UTF_8));
        }
    }
}
