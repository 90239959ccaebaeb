// Stand-in for the app's feed server (R.string.feedurl): it serves the feed on this machine, at
// http://localhost:8765/feed, built on each request from the plain data files beside it.
//
// Run from the project root:  java stubs/feed/FeedServer.java [port] [dataDir]
// (defaults 8765 and stubs/feed). Tests can run it in-process: new FeedServer(port, dir).start().
//
// GET /feed answers one line, "<messages>_#_<data>", each part split by "_^_" as the app does:
//   messages: 0 _^_ 0 _^_ x^^^x^^^x^^^x^^^x^^^x^^^x*<version>*<text>     (from message.txt)
//   data:     0 _^_ weather _^_ 0 _^_ calendar _^_ news _^_ results _^_ standings
// Every data file is read again on each request. In all of them blank lines and lines starting
// with "#" are skipped, and the other lines are trimmed.
//   message.txt    the version on the first line, the text on the next lines (joined with spaces);
//                  or one line "version*text". An empty text shows no message box. The text
//                  must not contain "*".
//   weather.txt    served as written, its lines joined without separators.
//   calendar.txt   the season, with session times as offsets from the request (format at the top
//                  of calendar.txt); turned into the GMT fields and the track-time table.
//   news.txt       one story a line, "ageMinutes^^^title^^^link^^^summary^^^x^^^source"; the age
//                  becomes unix seconds (request time minus the age).
//   results.txt    served as written, its lines joined without separators.
//   standings.txt  served as written, its lines joined without separators.
// Offsets and ages are minutes ("90", "-3000", "+45"), or with units d, h and m ("-1d4h", "+2h30m").
// Session offsets count from the request time taken down to a multiple of 5 minutes.
// A file that cannot be read or parsed makes the answer a 500 naming the problem; the app then
// keeps what it stored before.
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedServer {

    /** Session codes by slot: slot n (1-11) holds CODES[n - 1], and its row id is n. */
    static final String[] CODES = {"fp1", "pr", "fp2", "qua", "spr", "wup", "rac",
            "m3qua", "m2qua", "m3rac", "m2rac"};
    static final List<String> ROUND_KEYS = List.of("shift", "trackgmt", "tbc", "letter", "laps",
            "km", "corners", "winner", "record", "table2", "block4");

    private final int port;
    private final Path dataDir;
    private HttpServer server;

    public FeedServer(int port, Path dataDir) {
        this.port = port;
        this.dataDir = dataDir;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path dir = Path.of(args.length > 1 ? args[1] : "stubs/feed");
        if (!Files.isDirectory(dir)) {
            System.err.println("No data directory " + dir.toAbsolutePath());
            System.exit(1);
        }
        new FeedServer(port, dir).start();
        System.out.println("Feed stand-in: http://localhost:" + port + "/feed from " + dir.toAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String text;
        if (!ex.getRequestURI().getPath().equals("/feed")) {
            status = 404;
            text = "Not found";
        } else if (!ex.getRequestMethod().equals("GET")) {
            status = 405;
            text = "GET only";
        } else {
            try {
                text = body(System.currentTimeMillis());
            } catch (Exception e) {
                status = 500;
                text = "Feed stand-in: " + (e instanceof IllegalArgumentException ? e.getMessage() : e.toString());
                System.err.println(text);
            }
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The whole feed body for a request made at nowMillis. */
    String body(long nowMillis) throws IOException {
        long nowSec = nowMillis / 1000L;
        // Session times count from the request time taken down to a multiple of 5 minutes: the
        // app pads only minutes 0 and 5 with a zero ("10:05" but "10:4").
        String[] data = {"0", joined("weather.txt"), "0", calendar(nowSec / 300L * 5L), news(nowSec),
                joined("results.txt"), joined("standings.txt")};
        for (String part : data) {
            if (part.contains("_^_") || part.contains("_#_")) {
                throw new IllegalArgumentException("a data file contains \"_^_\" or \"_#_\": " + part);
            }
        }
        return "0_^_0_^_" + message() + "_#_" + String.join("_^_", data);
    }

    /** The file's lines without blank lines and "#" comments, trimmed. */
    private List<String> lines(String name) throws IOException {
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve(name), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) out.add(line);
        }
        return out;
    }

    /** The file's lines joined without separators; "0" when it holds nothing. */
    private String joined(String name) throws IOException {
        String s = String.join("", lines(name));
        return s.isEmpty() ? "0" : s;
    }

    private String message() throws IOException {
        List<String> ls = lines("message.txt");
        String version = ls.isEmpty() ? "0" : ls.get(0);
        String text = ls.size() > 1 ? String.join(" ", ls.subList(1, ls.size())) : "";
        int star = version.indexOf('*');
        if (ls.size() == 1 && star >= 0) {
            text = version.substring(star + 1).trim();
            version = version.substring(0, star).trim();
        }
        // The app reads the third "*" field, so an empty text is sent as "-" (too short to show).
        return "x^^^x^^^x^^^x^^^x^^^x^^^x*" + version + "*" + (text.isEmpty() ? "-" : text);
    }

    private String news(long nowSec) throws IOException {
        List<String> stories = new ArrayList<>();
        for (String line : lines("news.txt")) {
            String[] f = line.split("\\^\\^\\^", -1);
            if (f.length != 6) throw new IllegalArgumentException("news.txt: not 6 fields: " + line);
            f[0] = String.valueOf(nowSec - minutes(f[0]) * 60L);
            stories.add(String.join("^^^", f));
        }
        if (stories.isEmpty()) throw new IllegalArgumentException("news.txt holds no story");
        return String.join("_*_", stories);
    }

    /** The calendar string the app parses, for a request made in minute nowMin (since 1970). */
    private String calendar(long nowMin) throws IOException {
        List<Map<String, String>> rounds = new ArrayList<>();
        for (String line : lines("calendar.txt")) {
            String[] kv = line.split("\\s+", 2);
            String key = kv[0];
            String value = kv.length > 1 ? kv[1].trim() : "";
            if (key.equals("round")) {
                rounds.add(new HashMap<>());
            } else if (rounds.isEmpty()) {
                throw new IllegalArgumentException("calendar.txt: \"" + line + "\" before the first round line");
            } else if (!ROUND_KEYS.contains(key) && !List.of(CODES).contains(key)) {
                throw new IllegalArgumentException("calendar.txt: unknown line \"" + line + "\"");
            }
            rounds.get(rounds.size() - 1).put(key, value);
        }
        if (rounds.size() < 2) {
            throw new IllegalArgumentException("calendar.txt needs this season's rounds and the next season's opener");
        }
        StringBuilder out = new StringBuilder("x---" + (rounds.size() - 1));
        for (Map<String, String> r : rounds) {
            out.append("**").append(round(r, nowMin));
        }
        return out.toString();
    }

    /**
     * One round: info---sessions (GMT)---track times---home info---block 4. The home info gets a
     * tenth field "0" that nobody reads: without it a "-" in field 8 would sit just before the
     * "---", and the app's split("---") would take it into the separator.
     */
    private static String round(Map<String, String> r, long nowMin) {
        String[] head = r.get("round").split("\\s+");
        if (head.length != 4) {
            throw new IllegalArgumentException("calendar.txt: round needs \"number flag countrykey imagekey\": round " + r.get("round"));
        }
        long shift = minutes(r.getOrDefault("shift", "0"));
        double gmt = Double.parseDouble(r.getOrDefault("trackgmt", "0"));
        long trackMin = Math.round(gmt * 60);

        // Start minute, id and length per slot. A slot without a line is sent with id 0 and
        // length 0 (the app skips it) at the time of the slot before it.
        long[] start = new long[12];
        String[] id = new String[12];
        long[] length = new long[12];
        for (int slot = 1; slot <= 11; slot++) {
            String s = r.get(CODES[slot - 1]);
            if (s == null) {
                id[slot] = "0";
                start[slot] = Long.MIN_VALUE;
                continue;
            }
            String[] f = s.split("\\s+");
            if (f.length != 2) {
                throw new IllegalArgumentException("calendar.txt: session needs \"offset length\": " + CODES[slot - 1] + " " + s);
            }
            start[slot] = nowMin + shift + minutes(f[0]);
            length[slot] = Long.parseLong(f[1]);
            id[slot] = String.valueOf(slot);
        }
        long last = nowMin + shift;
        for (int slot = 11; slot >= 1; slot--) if (start[slot] != Long.MIN_VALUE) last = start[slot];
        for (int slot = 1; slot <= 11; slot++) {
            if (start[slot] == Long.MIN_VALUE) start[slot] = last; else last = start[slot];
        }

        StringBuilder sessions = new StringBuilder("11");
        StringBuilder track = new StringBuilder(gmt == Math.rint(gmt) ? String.valueOf((long) gmt) : String.valueOf(gmt));
        for (int slot = 1; slot <= 11; slot++) {
            ZonedDateTime t = Instant.ofEpochSecond(start[slot] * 60L).atZone(ZoneOffset.UTC);
            sessions.append("^^^").append(t.getYear()).append(',').append(t.getMonthValue() - 1).append(',')
                    .append(t.getDayOfMonth()).append(',').append(t.getHour()).append(',').append(t.getMinute())
                    .append(',').append(CODES[slot - 1]).append(',').append(id[slot]).append(',').append(length[slot]);
            ZonedDateTime l = t.plusMinutes(trackMin);
            track.append("^^^").append(l.getDayOfWeek().getValue() % 7 + 1).append(',').append(l.getMonthValue() - 1)
                    .append(',').append(l.getDayOfMonth()).append(',').append(String.format("%02d,%02d", l.getHour(), l.getMinute()));
        }

        String[] laps = r.getOrDefault("laps", "0 0").split("\\s+");
        String[] corners = r.getOrDefault("corners", "0 0 0").split("\\s+");
        if (laps.length != 2 || corners.length != 3) {
            throw new IllegalArgumentException("calendar.txt: laps needs 2 numbers and corners 3, round " + r.get("round"));
        }
        String info = head[0] + "^^^" + head[1] + "^^^" + head[2] + "^^^" + r.getOrDefault("tbc", "0")
                + "^^^" + r.getOrDefault("letter", "s");
        String home = head[3] + "^^^" + laps[0] + "^^^" + laps[1] + "^^^" + r.getOrDefault("km", "0")
                + "^^^" + String.join("*", corners) + "^^^" + orDash(r.get("winner")) + "^^^" + orDash(r.get("record"))
                + "^^^0^^^" + orDash(r.get("table2")) + "^^^0";
        return info + "---" + sessions + "---" + track + "---" + home + "---" + orDash(r.get("block4"));
    }

    private static String orDash(String s) {
        return s == null || s.isEmpty() ? "-" : s;
    }

    private static final Pattern OFFSET = Pattern.compile("([+-]?)((?:\\d+[dhm]?)+)");
    private static final Pattern PART = Pattern.compile("(\\d+)([dhm]?)");

    /** Minutes of an offset such as "90", "-3000", "+45m", "-1d4h" or "+2h30m". */
    static long minutes(String s) {
        Matcher m = OFFSET.matcher(s.trim());
        if (!m.matches()) throw new IllegalArgumentException("not an offset: \"" + s + "\"");
        long total = 0;
        Matcher p = PART.matcher(m.group(2));
        while (p.find()) {
            long n = Long.parseLong(p.group(1));
            total += p.group(2).equals("d") ? n * 1440 : p.group(2).equals("h") ? n * 60 : n;
        }
        return m.group(1).equals("-") ? -total : total;
    }
}
