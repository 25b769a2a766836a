/*
 * ApiServer: a small stand-in of the remote story API, for local runs and tests.
 * It is NOT the real service: it keeps everything in memory, answers the XML the app's parsers read
 * and does the work each endpoint implies (accounts, tokens, moderation queue, votes, favorites,
 * comments, thumbs, profiles, photo upload, image serving).
 * JDK only (com.sun.net.httpserver), one file; compiles with javac --release 8 and later.
 *
 * Run:    java stubs/server/ApiServer.java PORT [DATA_FILE]        (PORT 0 = any free port)
 * In tests:  ApiServer s = ApiServer.start(0, pathOrNull); s.url(); s.port(); s.stop();
 * App:    start the app's JVM with -Dfml.server=http://127.0.0.1:PORT (FMLConstants.Server.ADDRESS).
 *
 * Behaviour
 * - Every request except GET /img/{name} needs key=YOUR_FML_DEV_KEY (else error 1002). A non-empty
 *   token param must be a live token (else 2001). Submit, comment, thumb, vote, mod, /view/favorites
 *   and /account/* (but signup, login, logout) need a token: 3001 (missing variable: token) without
 *   the token param, 2001 when it is empty or not live.
 * - The language param picks the stories: those of that language and those with none.
 * - All answers are HTTP 200 with XML: success <r><code>1</code>...</r>, error
 *   <r><code>0</code><errors><item><error code="N">text</error></item></errors></r>.
 *   Unknown paths give 1004. Dates are yyyy-MM-dd'T'HH:mm:ssZ in UTC; birthdates and visitor/badge
 *   dates are epoch seconds. Newlines in text go out as &#10; (the app joins response lines).
 * - Lists: 10 stories a page (illustrated: 1), pages are 0-based, <pages> = max(1, ceil(n/size)).
 *   last = published, newest first. top[_day|_week|_month] = most "agree" votes first,
 *   flop[_...] = most "deserved" votes first (the app maps its subtype "agreed" to top and
 *   "deserved" to flop); day/week/month keep stories dated within the last 1/7/30 days.
 *   /view/{code}/{page} = a category (codes below plus any used in the data file; an unknown word
 *   is 1004), /view/{digits}[/{n}] = one published story with its n most recent comments (all
 *   when n is absent; each reply right after the comment it answers), random/{n} = n random
 *   published stories, favorites/{page} = the token user's favorites (latest added first),
 *   search?search=q&page=n = text contains q, ignoring case.
 * - Accounts: signup (form login, pass, mail): missing field 3001, bad login chars or login in use
 *   3006, bad mail 3007, mail in use 2006. login/{user}/{md5 hex of pass}: 2005 when wrong; each
 *   sign in adds a fresh token, logout/{token} ends that one (2001 if unknown).
 * - Stories: submit needs cat (known code, else 1004) and text of 30+ chars (else 3003); it goes to
 *   the moderation queue. mod/list/{count}[/{lastId}] lists queued stories with id > lastId,
 *   ascending, not the user's own. mod/yes/{id} publishes it at once (date = now), mod/no/{id}
 *   rejects it; a story that is not queued gives 3002.
 * - vote/{id}/{agree|deserved}: once per user and story (2002 after). thumb/{commentId}/{up|down}:
 *   +1/-1, once per user and comment (2002 after). Unknown or unpublished story 3002, unknown
 *   comment 1004.
 * - account/infos?login=: 2010 if no such user; a view by another user counts a visit and puts the
 *   viewer first in the (10 long) visitor list. account/update (form title=mr|mrs|miss, city,
 *   country, description, day, month, year): month is 1 to 12; day, month and year go together
 *   (else 3001). account/uplaod: multipart part "photo" in the standard form (a blank line
 *   between the part's headers and its bytes; a part without it is skipped); JPEG/PNG/GIF
 *   (else 3009), at most 2 MB (else 3008). Images are served at
 *   {address}/img/{unique name}, where {address} comes from the request's Host header.
 *
 * Data file (optional; UTF-8, line based). Blocks start with a [type] line and hold "key = value"
 * lines; the value runs to the end of the line, "\n" in it stands for a newline; blank lines and
 * lines starting with # are skipped. Relative paths are relative to the data file.
 *   [user]     login, pass, mail, title (mr|mrs|miss), city, country, birthdate (yyyy-MM-dd),
 *              description, photo (image path), visits
 *   [story]    id (optional, else next free), author, category, date, agree, deserved, text,
 *              language (optional: only requests in that language list it),
 *              state (published|queued|rejected, default published); illustrated stories add
 *              image (path), image_full (path, default image), name, firstname, blog, presentation
 *   [comment]  id (optional), story (default: the last [story] above), author, date, text,
 *              in_reply_to (a comment id of the file), thumbs
 *   [favorite] login, story
 *   [badge]    login, type (bronze|silver|gold), name, description, date
 * A story's owner (for the submitted/published counts and the moderation list) is the user whose
 * login equals its author. Dates: yyyy-MM-dd, yyyy-MM-dd HH:mm (UTC), yyyy-MM-dd'T'HH:mm:ssZ,
 * "now", or relative to the start time: -30m, -5h, -3d.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    /** The value of the app's FMLConstants.Server.FML_DEV_KEY. */
    public static final String KEY = "YOUR_FML_DEV_KEY";
    public static final int PAGE_SIZE = 10;
    public static final List<String> CATEGORIES = Collections.unmodifiableList(
            Arrays.asList("love", "money", "kids", "work", "health", "sex", "miscellaneous"));
    static final int MAX_PHOTO = 2 * 1024 * 1024;
    static final int MAX_VISITORS = 10;
    static final String BOUNDARY = "___FML_DROID_END_OF_PART___";
    static final DateTimeFormatter API_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC);
    static final long DAY = 24L * 3600 * 1000;

    // ---- model ----
    static final class User {
        long id;
        String login, pass, mail, title = "", city = "", country = "", description = "";
        Long birthdate; // epoch seconds
        String photo;   // image name
        int visits;
        final List<Visit> visitors = new ArrayList<>();
        final List<Badge> badges = new ArrayList<>();
        final LinkedHashSet<Long> favorites = new LinkedHashSet<>();
        final Map<Long, String> votes = new HashMap<>();
        final Set<Long> thumbed = new HashSet<>();
    }

    static final class Visit {
        final String login;
        final long when;
        Visit(String login, long when) { this.login = login; this.when = when; }
    }

    static final class Badge {
        long id, date;
        String type, name, description;
    }

    enum State { QUEUED, PUBLISHED, REJECTED }

    static final class Story {
        long id, date; // date in epoch ms
        String author, owner, category, text, language;
        int agree, deserved;
        State state = State.PUBLISHED;
        String image, imageFull, name = "", firstname = "", blog = "", presentation = "";
        final List<Comment> comments = new ArrayList<>();
    }

    static final class Comment {
        long id, story, replyTo, date;
        String author, text;
        int thumbs;
    }

    static final class Image {
        final byte[] bytes;
        final String type;
        Image(byte[] bytes, String type) { this.bytes = bytes; this.type = type; }
    }

    /** An API error, answered as <error code="code">. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        ApiError(int code, String text) { super(text); this.code = code; }
    }

    static final class Req {
        String method, base;
        List<String> seg;
        Map<String, String> params;
        Map<String, String> headers = new HashMap<>();
        byte[] body;
        User user;

        String seg(int i) { return i < seg.size() ? seg.get(i) : null; }

        String param(String name) { return params.get(name); }
    }

    // ---- state ----
    private final Map<String, User> users = new LinkedHashMap<>(); // key: lower-case login
    private final Map<String, User> tokens = new HashMap<>();
    private final TreeMap<Long, Story> stories = new TreeMap<>();
    private final Map<Long, Comment> comments = new HashMap<>();
    private final Map<String, Image> images = new HashMap<>();
    private final Set<String> categories = new LinkedHashSet<>(CATEGORIES);
    private long nextUserId = 1, nextStoryId = 1, nextCommentId = 1, nextBadgeId = 1, imageSeq = 1;
    private final SecureRandom random = new SecureRandom();
    private final long startTime = System.currentTimeMillis();
    private HttpServer http;

    // ---- lifecycle ----

    /** Starts a server on 127.0.0.1:port (0 = a free port), seeded from dataFile when not null. */
    public static ApiServer start(int port, Path dataFile) throws IOException {
        ApiServer s = new ApiServer();
        if (dataFile != null) {
            s.load(dataFile);
        }
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java ApiServer.java PORT [DATA_FILE]");
            System.exit(2);
        }
        ApiServer s = start(Integer.parseInt(args[0]), args.length > 1 ? Paths.get(args[1]) : null);
        System.out.println("story API stand-in listening on " + s.url() + " (key " + KEY + ")");
    }

    /** Lower-case hex MD5 of the UTF-8 bytes, as the app hashes passwords. */
    public static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.body = readAll(ex.getRequestBody());
            r.seg = new ArrayList<>();
            for (String p : ex.getRequestURI().getRawPath().split("/")) {
                if (!p.isEmpty()) {
                    r.seg.add(decode(p.replace("+", "%2B")));
                }
            }
            if (r.seg.size() == 2 && "img".equals(r.seg.get(0)) && "GET".equals(r.method)) {
                Image img;
                synchronized (this) {
                    img = images.get(r.seg.get(1));
                }
                if (img == null) {
                    send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, img.type, img.bytes);
                }
                return;
            }
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                if (!h.getValue().isEmpty()) {
                    r.headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
                }
            }
            String host = r.headers.get("host");
            r.base = host != null && !host.isEmpty() ? "http://" + host : url();
            String xml;
            try {
                r.params = parseForm(ex.getRequestURI().getRawQuery());
                String ct = r.headers.getOrDefault("content-type", "");
                if (ct.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                    r.params.putAll(parseForm(new String(r.body, StandardCharsets.UTF_8)));
                }
                synchronized (this) {
                    xml = route(r);
                }
            } catch (ApiError e) {
                xml = error(e.code, e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                xml = error(3010, "Invalid data: " + e);
            }
            send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = decode(i < 0 ? pair : pair.substring(0, i));
            String v = i < 0 ? "" : decode(pair.substring(i + 1));
            m.putIfAbsent(k, v);
        }
        return m;
    }

    // ---- routing ----

    private String route(Req r) {
        if (!KEY.equals(r.param("key"))) {
            throw new ApiError(1002, "Invalid API key");
        }
        String token = r.param("token");
        if (token != null && !token.isEmpty()) {
            r.user = tokens.get(token);
            if (r.user == null) {
                throw new ApiError(2001, "Invalid token");
            }
        }
        String s0 = r.seg(0);
        if (s0 != null) {
            switch (s0) {
                case "view": return view(r);
                case "submit": return submit(r);
                case "comment": return comment(r);
                case "thumb": return thumb(r);
                case "vote": return vote(r);
                case "mod": return moderate(r);
                case "account": return account(r);
                default: break;
            }
        }
        throw unknown();
    }

    private static ApiError unknown() { return new ApiError(1004, "Unknown request"); }

    private static User needUser(Req r) {
        if (r.param("token") == null) {
            throw new ApiError(3001, "Missing variable: token");
        }
        if (r.user == null) {
            throw new ApiError(2001, "A token is needed");
        }
        return r.user;
    }

    private static int number(String s, String what) {
        if (s == null || !s.matches("\\d{1,9}")) {
            throw new ApiError(1004, "Invalid " + what);
        }
        return Integer.parseInt(s);
    }

    private static long id(String s, String what) {
        if (s == null || !s.matches("\\d{1,18}")) {
            throw new ApiError(1004, "Invalid " + what);
        }
        return Long.parseLong(s);
    }

    private static String required(Req r, String name) {
        String v = r.param(name);
        if (v == null || v.trim().isEmpty()) {
            throw new ApiError(3001, "Missing variable: " + name);
        }
        return v;
    }

    private Story published(long id) {
        Story s = stories.get(id);
        if (s == null || s.state != State.PUBLISHED) {
            throw new ApiError(3002, "No such story: " + id);
        }
        return s;
    }

    // ---- /view ----

    private String view(Req r) {
        String x = r.seg(1);
        if (x == null) {
            throw unknown();
        }
        if (x.matches("\\d+")) {
            return story(r, published(id(x, "story id")));
        }
        List<Story> all = new ArrayList<>();
        for (Story s : stories.values()) {
            if (s.state == State.PUBLISHED && (s.language == null || s.language.equals(r.param("language")))) {
                all.add(s);
            }
        }
        all.sort(Comparator.comparingLong((Story s) -> s.date).thenComparingLong(s -> s.id).reversed());
        long now = System.currentTimeMillis();
        if ("search".equals(x)) {
            String q = required(r, "search").toLowerCase(Locale.ROOT);
            int page = r.param("page") == null ? 0 : number(r.param("page"), "page");
            all.removeIf(s -> !s.text.toLowerCase(Locale.ROOT).contains(q));
            return page(r, all, page, PAGE_SIZE);
        }
        if ("random".equals(x)) {
            int n = number(r.seg(2), "count");
            Collections.shuffle(all, random);
            return page(r, all.subList(0, Math.min(n, all.size())), 0, Math.max(n, 1));
        }
        int page = number(r.seg(2), "page");
        Matcher tf = Pattern.compile("(top|flop)(?:_(day|week|month))?").matcher(x);
        if ("last".equals(x)) {
            return page(r, all, page, PAGE_SIZE);
        } else if ("illustrated".equals(x)) {
            all.removeIf(s -> s.image == null);
            return page(r, all, page, 1);
        } else if ("favorites".equals(x)) {
            User u = needUser(r);
            List<Story> fav = new ArrayList<>();
            for (Long id : u.favorites) {
                Story s = stories.get(id);
                if (s != null && s.state == State.PUBLISHED) {
                    fav.add(0, s);
                }
            }
            return page(r, fav, page, PAGE_SIZE);
        } else if (tf.matches()) {
            String period = tf.group(2);
            long span = period == null ? Long.MAX_VALUE
                    : "day".equals(period) ? DAY : "week".equals(period) ? 7 * DAY : 30 * DAY;
            if (span != Long.MAX_VALUE) {
                all.removeIf(s -> s.date < now - span);
            }
            boolean top = "top".equals(tf.group(1));
            // stable sort: ties keep newest first
            all.sort(Comparator.comparingInt((Story s) -> top ? s.agree : s.deserved).reversed());
            return page(r, all, page, PAGE_SIZE);
        } else if (categories.contains(x)) {
            all.removeIf(s -> !x.equals(s.category));
            return page(r, all, page, PAGE_SIZE);
        }
        throw new ApiError(1004, "Unknown list or category: " + x);
    }

    private String page(Req r, List<Story> list, int page, int size) {
        int pages = Math.max(1, (list.size() + size - 1) / size);
        StringBuilder sb = new StringBuilder("<r><code>1</code>");
        el(sb, "pubdate", date(System.currentTimeMillis()));
        sb.append("<items>");
        for (int i = page * size; i < Math.min(list.size(), (page + 1) * size); i++) {
            item(sb, r, list.get(i));
        }
        sb.append("</items>");
        el(sb, "pages", pages);
        return sb.append("</r>").toString();
    }

    private String story(Req r, Story s) {
        StringBuilder sb = new StringBuilder("<r><code>1</code><items>");
        item(sb, r, s);
        sb.append("</items><comments>");
        String n = r.seg(2);
        int count = n == null ? Integer.MAX_VALUE : number(n, "comment count");
        List<Comment> list = s.comments.subList(Math.max(0, s.comments.size() - count), s.comments.size());
        // Replies follow the comment they answer: the app indents them under the row above.
        List<Comment> threaded = new ArrayList<>();
        for (Comment c : list) {
            if (!list.contains(comments.get(c.replyTo))) {
                thread(threaded, list, c);
            }
        }
        for (Comment c : threaded) {
            sb.append("<comment id=\"").append(c.id).append('"');
            if (c.replyTo > 0) {
                sb.append(" in_reply_to=\"").append(c.replyTo).append('"');
            }
            sb.append('>');
            User a = users.get(key(c.author));
            sb.append("<author");
            if (a != null) {
                if (a.photo != null) {
                    sb.append(" photo=\"").append(esc(imageUrl(r, a.photo))).append('"');
                }
                sb.append(" badges=\"").append(a.badges.size()).append('"');
                String best = null;
                for (Badge b : a.badges) {
                    if (rank(b.type) > rank(best)) {
                        best = b.type;
                    }
                }
                if (best != null) {
                    sb.append(" badge-higher=\"").append(esc(best)).append('"');
                }
            }
            sb.append('>').append(esc(c.author)).append("</author>");
            el(sb, "date", date(c.date));
            el(sb, "text", c.text);
            el(sb, "thumbs", c.thumbs);
            sb.append("</comment>");
        }
        return sb.append("</comments></r>").toString();
    }

    private static void thread(List<Comment> out, List<Comment> list, Comment c) {
        out.add(c);
        for (Comment reply : list) {
            if (reply.replyTo == c.id) {
                thread(out, list, reply);
            }
        }
    }

    private static int rank(String badgeType) {
        return badgeType == null ? -1 : Arrays.asList("bronze", "silver", "gold").indexOf(badgeType);
    }

    private void item(StringBuilder sb, Req r, Story s) {
        sb.append("<item id=\"").append(s.id).append("\">");
        el(sb, "author", s.author);
        el(sb, "category", s.category);
        el(sb, "date", date(s.date));
        el(sb, "agree", s.agree);
        el(sb, "deserved", s.deserved);
        el(sb, "comments", s.comments.size());
        el(sb, "text", s.text);
        el(sb, "short_url", r.base + "/s/" + s.id);
        String vote = r.user == null ? null : r.user.votes.get(s.id);
        sb.append("<vote>");
        el(sb, "agree", "agree".equals(vote) ? 1 : 0);
        el(sb, "deserved", "deserved".equals(vote) ? 1 : 0);
        el(sb, "favorite", r.user != null && r.user.favorites.contains(s.id) ? 1 : 0);
        sb.append("</vote>");
        if (s.image != null) {
            sb.append("<illustration><image type=\"iphone\">").append(esc(imageUrl(r, s.image)))
                    .append("</image><image type=\"full\">").append(esc(imageUrl(r, s.imageFull)))
                    .append("</image>");
            el(sb, "name", s.name);
            el(sb, "firstname", s.firstname);
            el(sb, "blog", s.blog);
            el(sb, "presentation", s.presentation);
            sb.append("</illustration>");
        }
        sb.append("</item>");
    }

    // ---- acting ----

    private String submit(Req r) {
        User u = needUser(r);
        String cat = required(r, "cat");
        String text = r.param("text") == null ? "" : r.param("text").trim();
        if (!categories.contains(cat)) {
            throw new ApiError(1004, "Unknown category: " + cat);
        }
        if (text.length() < 30) {
            throw new ApiError(3003, "A story needs at least 30 characters");
        }
        Story s = new Story();
        s.id = nextStoryId++;
        String author = r.param("author");
        s.author = author == null || author.trim().isEmpty() ? u.login : author.trim();
        s.owner = key(u.login);
        s.category = cat;
        s.text = text;
        s.language = r.param("language");
        s.date = System.currentTimeMillis();
        s.state = State.QUEUED;
        stories.put(s.id, s);
        return ok();
    }

    private String moderate(Req r) {
        User u = needUser(r);
        String what = r.seg(1);
        if ("list".equals(what)) {
            int count = number(r.seg(2), "count");
            long after = r.seg(3) == null ? 0 : id(r.seg(3), "story id");
            StringBuilder sb = new StringBuilder("<r><code>1</code><items>");
            int n = 0;
            for (Story s : stories.tailMap(after, false).values()) {
                if (n >= count) {
                    break;
                }
                if (s.state == State.QUEUED && !key(u.login).equals(s.owner)) {
                    sb.append("<item id=\"").append(s.id).append("\">");
                    el(sb, "author", s.author);
                    el(sb, "category", s.category);
                    el(sb, "date", date(s.date));
                    el(sb, "text", s.text);
                    sb.append("</item>");
                    n++;
                }
            }
            return sb.append("</items></r>").toString();
        }
        if (!"yes".equals(what) && !"no".equals(what)) {
            throw unknown();
        }
        Story s = stories.get(id(r.seg(2), "story id"));
        if (s == null || s.state != State.QUEUED) {
            throw new ApiError(3002, "No such story in the moderation queue");
        }
        if ("yes".equals(what)) {
            s.state = State.PUBLISHED;
            s.date = System.currentTimeMillis();
        } else {
            s.state = State.REJECTED;
        }
        return ok();
    }

    private String comment(Req r) {
        User u = needUser(r);
        Story s = published(id(required(r, "id"), "story id"));
        String text = required(r, "text").trim();
        long replyTo = 0;
        String rt = r.param("in_reply_to");
        if (rt != null && !rt.isEmpty()) {
            replyTo = id(rt, "in_reply_to");
            Comment parent = comments.get(replyTo);
            if (replyTo != 0 && (parent == null || parent.story != s.id)) {
                throw new ApiError(1004, "No such comment on this story: " + rt);
            }
        }
        Comment c = new Comment();
        c.id = nextCommentId++;
        c.story = s.id;
        c.replyTo = replyTo;
        c.author = u.login;
        c.text = text;
        c.date = System.currentTimeMillis();
        comments.put(c.id, c);
        s.comments.add(c);
        return ok();
    }

    private String thumb(Req r) {
        User u = needUser(r);
        Comment c = comments.get(id(r.seg(1), "comment id"));
        String dir = r.seg(2);
        if (c == null || !("up".equals(dir) || "down".equals(dir))) {
            throw new ApiError(1004, "No such comment or direction");
        }
        if (!u.thumbed.add(c.id)) {
            throw new ApiError(2002, "Already voted");
        }
        c.thumbs += "up".equals(dir) ? 1 : -1;
        return ok();
    }

    private String vote(Req r) {
        User u = needUser(r);
        Story s = published(id(r.seg(1), "story id"));
        String how = r.seg(2);
        if (!"agree".equals(how) && !"deserved".equals(how)) {
            throw new ApiError(1004, "Vote agree or deserved");
        }
        if (u.votes.containsKey(s.id)) {
            throw new ApiError(2002, "Already voted");
        }
        u.votes.put(s.id, how);
        if ("agree".equals(how)) {
            s.agree++;
        } else {
            s.deserved++;
        }
        return ok();
    }

    // ---- /account ----

    private String account(Req r) {
        String what = r.seg(1) == null ? "" : r.seg(1);
        switch (what) {
            case "signup": return signUp(r);
            case "login": return signIn(r);
            case "logout": {
                if (r.seg(2) == null || tokens.remove(r.seg(2)) == null) {
                    throw new ApiError(2001, "Invalid token");
                }
                return ok();
            }
            default: break;
        }
        User u = needUser(r);
        switch (what) {
            case "infos": return infos(r, u);
            case "update": return update(r, u);
            case "uplaod": {
                if ("delete".equals(r.seg(2))) {
                    images.remove(u.photo);
                    u.photo = null;
                    return ok();
                }
                return upload(r, u);
            }
            case "favorites": {
                String how = r.seg(2);
                long id = id(r.seg(3), "story id");
                if ("add".equals(how)) {
                    u.favorites.add(published(id).id);
                } else if ("delete".equals(how)) {
                    u.favorites.remove(id);
                } else {
                    throw unknown();
                }
                return ok();
            }
            default: throw unknown();
        }
    }

    private String signUp(Req r) {
        String login = required(r, "login").trim();
        String pass = required(r, "pass");
        String mail = required(r, "mail").trim();
        if (!login.matches("[A-Za-z0-9_.-]{2,30}")) {
            throw new ApiError(3006, "Invalid characters in login");
        }
        if (users.containsKey(key(login))) {
            throw new ApiError(3006, "Login already in use");
        }
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(3007, "Enter a valid e-mail address");
        }
        for (User o : users.values()) {
            if (o.mail.equalsIgnoreCase(mail)) {
                throw new ApiError(2006, "E-mail address already in use");
            }
        }
        User u = addUser(login, pass, mail);
        return "<r><code>1</code><token>" + esc(newToken(u)) + "</token></r>";
    }

    private String signIn(Req r) {
        User u = r.seg(2) == null ? null : users.get(key(r.seg(2)));
        if (u == null || r.seg(3) == null || !md5Hex(u.pass).equalsIgnoreCase(r.seg(3))) {
            throw new ApiError(2005, "Bad login or password");
        }
        return "<r><code>1</code><token>" + esc(newToken(u)) + "</token></r>";
    }

    private String newToken(User u) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        tokens.put(sb.toString(), u);
        return sb.toString();
    }

    private String infos(Req r, User viewer) {
        User u = users.get(key(required(r, "login")));
        if (u == null) {
            throw new ApiError(2010, "Member doesn't exist");
        }
        if (u != viewer) {
            u.visits++;
            u.visitors.removeIf(v -> v.login.equals(viewer.login));
            u.visitors.add(0, new Visit(viewer.login, System.currentTimeMillis() / 1000));
            while (u.visitors.size() > MAX_VISITORS) {
                u.visitors.remove(u.visitors.size() - 1);
            }
        }
        int submitted = 0, published = 0, commentCount = 0;
        for (Story s : stories.values()) {
            if (key(u.login).equals(s.owner)) {
                submitted++;
                published += s.state == State.PUBLISHED ? 1 : 0;
            }
        }
        for (Comment c : comments.values()) {
            commentCount += key(u.login).equals(key(c.author)) ? 1 : 0;
        }
        StringBuilder sb = new StringBuilder("<r><code>1</code><infos>");
        el(sb, "login", u.login);
        el(sb, "title", u.title);
        el(sb, "city", u.city);
        el(sb, "country", u.country);
        el(sb, "birthdate", u.birthdate == null ? "" : u.birthdate);
        el(sb, "visits", u.visits);
        el(sb, "comments", commentCount);
        el(sb, "description", u.description);
        el(sb, "photo", u.photo == null ? "" : imageUrl(r, u.photo));
        sb.append("<stories>");
        el(sb, "submitted", submitted);
        el(sb, "published", published);
        sb.append("</stories><visitors>");
        for (Visit v : u.visitors) {
            User vu = users.get(key(v.login));
            if (vu == null) {
                continue;
            }
            sb.append("<visitor>");
            el(sb, "id", vu.id);
            el(sb, "login", vu.login);
            el(sb, "title", vu.title);
            el(sb, "photo", vu.photo == null ? "" : imageUrl(r, vu.photo));
            el(sb, "date", v.when);
            sb.append("</visitor>");
        }
        sb.append("</visitors><badges>");
        for (Badge b : u.badges) {
            sb.append("<badge>");
            el(sb, "id", b.id);
            el(sb, "type", b.type);
            el(sb, "name", b.name);
            el(sb, "description", b.description);
            el(sb, "date", b.date);
            sb.append("</badge>");
        }
        return sb.append("</badges></infos></r>").toString();
    }

    private String update(Req r, User u) {
        String title = r.param("title");
        if (title != null && !title.matches("mr|mrs|miss")) {
            throw new ApiError(3010, "Title must be mr, mrs or miss");
        }
        String d = r.param("day"), m = r.param("month"), y = r.param("year");
        Long birth = null;
        if (d != null || m != null || y != null) {
            if (d == null || m == null || y == null) {
                throw new ApiError(3001, "day, month and year go together");
            }
            try {
                LocalDate date = LocalDate.of(Integer.parseInt(y), Integer.parseInt(m), Integer.parseInt(d));
                birth = date.atStartOfDay(ZoneOffset.UTC).toEpochSecond();
            } catch (RuntimeException e) {
                throw new ApiError(3010, "Invalid birthdate");
            }
        }
        if (title != null) {
            u.title = title;
        }
        if (r.param("city") != null) {
            u.city = r.param("city").trim();
        }
        if (r.param("country") != null) {
            u.country = r.param("country").trim();
        }
        if (r.param("description") != null) {
            u.description = r.param("description").trim();
        }
        if (birth != null) {
            u.birthdate = birth;
        }
        return ok();
    }

    private String upload(Req r, User u) {
        String ct = r.headers.getOrDefault("content-type", "");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        byte[] photo = multipartPart(r.body, bm.find() ? bm.group(1) : BOUNDARY, "photo");
        if (photo == null) {
            throw new ApiError(3001, "Missing variable: photo");
        }
        if (photo.length == 0) {
            throw new ApiError(3010, "Empty photo");
        }
        if (photo.length > MAX_PHOTO) {
            throw new ApiError(3008, "File too large");
        }
        String[] type = sniff(photo);
        if (type == null) {
            throw new ApiError(3009, "Invalid file type");
        }
        String name = "u" + u.id + "_" + System.currentTimeMillis() / 1000 + "_" + imageSeq++ + "." + type[0];
        images.remove(u.photo);
        images.put(name, new Image(photo, type[1]));
        u.photo = name;
        return ok();
    }

    /**
     * Returns the bytes of the named part, or null. Parts are read in the standard form: "--B"
     * CRLF, header lines each ending in CRLF, a blank line, the bytes, CRLF, then "--B" or "--B--".
     * A part whose headers end in no blank line before the next "--B" is skipped.
     */
    static byte[] multipartPart(byte[] body, String boundary, String wanted) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int p = pos + delim.length;
            if (p + 1 < body.length && body[p] == '-' && body[p + 1] == '-') {
                return null; // closing delimiter
            }
            p = skipLine(body, p);
            int end = indexOf(body, next, p);
            if (end < 0) {
                end = Math.max(p, body.length);
            }
            String name = null;
            boolean headersEnded = false;
            while (p < end) {
                int eol = indexOf(body, new byte[] {'\r', '\n'}, p);
                if (eol < 0 || eol >= end) {
                    break;
                }
                String line = new String(body, p, eol - p, StandardCharsets.ISO_8859_1);
                p = eol + 2;
                if (line.isEmpty()) {
                    headersEnded = true;
                    break;
                }
                Matcher nm = Pattern.compile("(?i)^content-disposition\\s*:.*?\\bname=\"([^\"]*)\"").matcher(line);
                if (nm.find()) {
                    name = nm.group(1);
                }
            }
            if (headersEnded && wanted.equals(name)) {
                return Arrays.copyOfRange(body, p, end);
            }
            pos = end < body.length ? end + 2 : -1;
        }
        return null;
    }

    private static int skipLine(byte[] b, int p) {
        int eol = indexOf(b, new byte[] {'\r', '\n'}, p);
        return eol < 0 ? b.length : eol + 2;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** {extension, content type} from the magic bytes, or null when not a JPEG, PNG or GIF. */
    static String[] sniff(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            return new String[] {"jpg", "image/jpeg"};
        }
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return new String[] {"png", "image/png"};
        }
        if (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') {
            return new String[] {"gif", "image/gif"};
        }
        return null;
    }

    // ---- helpers ----

    private User addUser(String login, String pass, String mail) {
        User u = new User();
        u.id = nextUserId++;
        u.login = login;
        u.pass = pass;
        u.mail = mail;
        users.put(key(login), u);
        return u;
    }

    private static String key(String login) { return login == null ? "" : login.toLowerCase(Locale.ROOT); }

    private static String imageUrl(Req r, String name) { return r.base + "/img/" + name; }

    private static String ok() { return "<r><code>1</code></r>"; }

    static String error(int code, String text) {
        return "<r><code>0</code><errors><item><error code=\"" + code + "\">" + esc(text)
                + "</error></item></errors></r>";
    }

    static String date(long millis) { return API_DATE.format(Instant.ofEpochMilli(millis)); }

    private static void el(StringBuilder sb, String tag, Object value) {
        sb.append('<').append(tag).append('>').append(esc(String.valueOf(value))).append("</").append(tag).append('>');
    }

    /** XML text/attribute escaping; line breaks become character references so they survive. */
    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\t': sb.append("&#9;"); break;
                default:
                    if (c >= 0x20 && c != 0xfffe && c != 0xffff) {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    // ---- data file ----

    private void load(Path file) throws IOException {
        List<Map<String, String>> recs = new ArrayList<>();
        int lineNo = 0;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNo++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.matches("\\[[a-z]+\\]")) {
                Map<String, String> rec = new LinkedHashMap<>();
                rec.put("[type]", line.substring(1, line.length() - 1));
                rec.put("[line]", String.valueOf(lineNo));
                recs.add(rec);
            } else if (line.indexOf('=') > 0 && !recs.isEmpty()) {
                int i = line.indexOf('=');
                recs.get(recs.size() - 1).put(line.substring(0, i).trim(), line.substring(i + 1).trim().replace("\\n", "\n"));
            } else {
                throw new IllegalArgumentException(file + ":" + lineNo + ": expected [type] or key = value");
            }
        }
        Path dir = file.toAbsolutePath().getParent();
        for (Map<String, String> rec : recs) { // ids given in the file are reserved first
            if (rec.containsKey("id") && "story".equals(rec.get("[type]"))) {
                nextStoryId = Math.max(nextStoryId, Long.parseLong(rec.get("id")) + 1);
            } else if (rec.containsKey("id") && "comment".equals(rec.get("[type]"))) {
                nextCommentId = Math.max(nextCommentId, Long.parseLong(rec.get("id")) + 1);
            }
        }
        long lastStory = 0;
        List<Map<String, String>> favorites = new ArrayList<>();
        for (Map<String, String> rec : recs) {
            String where = file + ":" + rec.get("[line]") + ": ";
            try {
                switch (rec.get("[type]")) {
                    case "user": loadUser(rec, dir); break;
                    case "story": lastStory = loadStory(rec, dir); break;
                    case "comment": loadComment(rec, lastStory); break;
                    case "badge": {
                        Badge b = new Badge();
                        b.id = nextBadgeId++;
                        b.type = rec.getOrDefault("type", "bronze");
                        b.name = rec.getOrDefault("name", "");
                        b.description = rec.getOrDefault("description", "");
                        b.date = when(rec.getOrDefault("date", "now")) / 1000;
                        seededUser(rec.get("login")).badges.add(b);
                        break;
                    }
                    case "favorite": favorites.add(rec); break;
                    default: throw new IllegalArgumentException("unknown block [" + rec.get("[type]") + "]");
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(where + e.getMessage(), e);
            }
        }
        for (Map<String, String> rec : favorites) {
            long id = Long.parseLong(rec.get("story"));
            if (!stories.containsKey(id)) {
                throw new IllegalArgumentException(file + ":" + rec.get("[line]") + ": no story " + id);
            }
            seededUser(rec.get("login")).favorites.add(id);
        }
    }

    private User seededUser(String login) {
        User u = users.get(key(login));
        if (u == null) {
            throw new IllegalArgumentException("no [user] with login " + login + " above");
        }
        return u;
    }

    private void loadUser(Map<String, String> rec, Path dir) throws IOException {
        User u = addUser(rec.get("login"), rec.getOrDefault("pass", ""), rec.getOrDefault("mail", ""));
        if (u.login == null) {
            throw new IllegalArgumentException("a [user] needs a login");
        }
        u.title = rec.getOrDefault("title", "");
        u.city = rec.getOrDefault("city", "");
        u.country = rec.getOrDefault("country", "");
        u.description = rec.getOrDefault("description", "");
        u.visits = Integer.parseInt(rec.getOrDefault("visits", "0"));
        if (rec.containsKey("birthdate")) {
            u.birthdate = LocalDate.parse(rec.get("birthdate")).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        }
        if (rec.containsKey("photo")) {
            u.photo = seedImage("u" + u.id + "_", dir.resolve(rec.get("photo")));
        }
    }

    private long loadStory(Map<String, String> rec, Path dir) throws IOException {
        Story s = new Story();
        s.id = rec.containsKey("id") ? Long.parseLong(rec.get("id")) : nextStoryId++;
        if (stories.containsKey(s.id)) {
            throw new IllegalArgumentException("story id " + s.id + " used twice");
        }
        s.author = rec.getOrDefault("author", "anonymous");
        s.owner = key(s.author);
        s.category = rec.getOrDefault("category", "miscellaneous");
        categories.add(s.category);
        s.date = when(rec.getOrDefault("date", "now"));
        s.agree = Integer.parseInt(rec.getOrDefault("agree", "0"));
        s.deserved = Integer.parseInt(rec.getOrDefault("deserved", "0"));
        s.text = rec.getOrDefault("text", "");
        s.language = rec.get("language");
        s.state = State.valueOf(rec.getOrDefault("state", "published").toUpperCase(Locale.ROOT));
        if (rec.containsKey("image")) {
            s.image = seedImage("i" + s.id + "_s_", dir.resolve(rec.get("image")));
            s.imageFull = seedImage("i" + s.id + "_f_", dir.resolve(rec.getOrDefault("image_full", rec.get("image"))));
            s.name = rec.getOrDefault("name", "");
            s.firstname = rec.getOrDefault("firstname", "");
            s.blog = rec.getOrDefault("blog", "");
            s.presentation = rec.getOrDefault("presentation", "");
        }
        stories.put(s.id, s);
        return s.id;
    }

    private void loadComment(Map<String, String> rec, long lastStory) {
        Comment c = new Comment();
        c.id = rec.containsKey("id") ? Long.parseLong(rec.get("id")) : nextCommentId++;
        c.story = rec.containsKey("story") ? Long.parseLong(rec.get("story")) : lastStory;
        Story s = stories.get(c.story);
        if (s == null || comments.containsKey(c.id)) {
            throw new IllegalArgumentException("comment " + c.id + ": no story " + c.story + " above, or id used twice");
        }
        c.author = rec.getOrDefault("author", "anonymous");
        c.date = when(rec.getOrDefault("date", "now"));
        c.text = rec.getOrDefault("text", "");
        c.replyTo = Long.parseLong(rec.getOrDefault("in_reply_to", "0"));
        c.thumbs = Integer.parseInt(rec.getOrDefault("thumbs", "0"));
        comments.put(c.id, c);
        s.comments.add(c);
        s.comments.sort(Comparator.comparingLong((Comment x) -> x.date).thenComparingLong(x -> x.id));
    }

    private String seedImage(String prefix, Path path) throws IOException {
        byte[] bytes = Files.readAllBytes(path);
        String[] type = sniff(bytes);
        if (type == null) {
            throw new IllegalArgumentException(path + " is not a JPEG, PNG or GIF");
        }
        String name = prefix + path.getFileName().toString().replaceAll("[^A-Za-z0-9._-]", "_");
        images.put(name, new Image(bytes, type[1]));
        return name;
    }

    /** Epoch ms of a data file date. */
    private long when(String s) {
        Matcher rel = Pattern.compile("-(\\d+)([mhd])").matcher(s);
        if ("now".equals(s)) {
            return startTime;
        } else if (rel.matches()) {
            long unit = "m".equals(rel.group(2)) ? 60_000L : "h".equals(rel.group(2)) ? 3_600_000L : DAY;
            return startTime - Long.parseLong(rel.group(1)) * unit;
        } else if (s.matches("\\d{4}-\\d\\d-\\d\\d")) {
            return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        } else if (s.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")) {
            return LocalDateTime.parse(s.replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli();
        }
        return ZonedDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")).toInstant().toEpochMilli();
    }
}
