/*
 * Test-side stand-in for the app's XML web service (WebService2.asmx / WebService3.asmx), not app
 * code: the state kept while the server runs (users, purchases, tests, news views) over the seed in
 * stubs/data/seed.json, and one method per call that answers the XML the app's handlers read.
 */
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class Store {

    /** The app's Basic credentials (utils/XML.java, AUTH_USER:AUTH_PASS), checked on addUser and getApp. */
    private static final String APP_AUTH = "Basic " + Base64.getEncoder().encodeToString("YOUR_AUTH_USER:YOUR_AUTH_PASS".getBytes(StandardCharsets.UTF_8));

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    // Seed file shapes (read with Gson)

    static final class Seed {
        App app;
        List<Mode> playmodes;
        List<Mod> modules;
        List<Top> topics;
        List<Item> news;
        List<Item> pushs;
        List<MediaRec> medias;
        List<SeedUser> users;
    }

    static final class App {
        List<String> bgs;
        String premium_price;
    }

    static final class Mode {
        String id, title, description, icon;
    }

    static final class Mod {
        int id, type, beta, offer, offer_months, required_bonus, delivered_hours, offer_days;
        String identifier, title, content, description, price, offer_title, icon, image;
        List<String> topics = new ArrayList<>();
        List<String> preview = new ArrayList<>();
    }

    static final class Top {
        String id, title;
        int exam, simulation, generated;
        List<Q> questions = new ArrayList<>();
    }

    static final class Q {
        String id, title, type = "text", image0, image1, image2, image3, image4;
        List<String> answers;
        int correct;
    }

    static final class Item {
        String id, title, link, body;
        double days_ago;
        transient long created;
    }

    static final class MediaRec {
        int id, module, duration;
        String title, theme, description, type;
        boolean preview;
    }

    static final class SeedUser {
        String user_id, alias, email, avatar, blocked;
        int stealth;
        List<SeedTest> tests = new ArrayList<>();
    }

    static final class SeedTest {
        double days_ago;
        int module, corrects, wrongs, blanks;
        String topic;
    }

    // Runtime state

    static final class UserRec {
        final String uid;
        String key, alias, email, avatar, pushId, blocked;
        boolean stealth, mailing, premium;
        final Map<Integer, Long> bought = new HashMap<>();
        final List<TestRec> tests = new ArrayList<>();
        final List<Payment> payments = new ArrayList<>();
        final Set<String> viewedNews = new HashSet<>();

        UserRec(String uid) {
            this.uid = uid;
        }
    }

    static final class TestRec {
        int id, moduleId, corrects, wrongs, blanks, points;
        long created;
        double grade;
        String topicId, topicTitle, playmodeId, totalTime, usedTime;
        final List<String[]> answers = new ArrayList<>();
    }

    record Payment(int id, String title, String price, long created) { }

    private final Seed seed;
    private final long started = System.currentTimeMillis();
    private final Map<String, Mod> modulesById = new LinkedHashMap<>();
    private final Map<String, Top> topics = new LinkedHashMap<>();
    private final Map<String, Mod> topicModule = new HashMap<>();
    private final Map<String, Integer> newsViews = new HashMap<>();
    private final Map<String, UserRec> users = new LinkedHashMap<>();
    private int nextTestId = 1000;
    private int nextPaymentId = 1;

    Store(Path seedFile) throws IOException {
        seed = Backend.GSON.fromJson(Files.readString(seedFile, StandardCharsets.UTF_8), Seed.class);
        for (Top t : seed.topics) {
            topics.put(t.id, t);
            for (int i = 1; i <= t.generated; i++) {
                t.questions.add(generated(t.id, i));
            }
        }
        for (Mod m : seed.modules) {
            modulesById.put(String.valueOf(m.id), m);
            for (String t : m.topics) {
                topicModule.put(t, m);
            }
            for (String t : m.preview) {
                topicModule.putIfAbsent(t, m);
            }
        }
        for (Item n : seed.news) {
            n.created = started - (long) (n.days_ago * DAY);
            newsViews.put(n.id, 0);
        }
        for (Item p : seed.pushs) {
            p.created = started - (long) (p.days_ago * DAY);
        }
        for (SeedUser su : seed.users) {
            UserRec u = new UserRec(su.user_id);
            u.key = UUID.randomUUID().toString();
            u.alias = su.alias;
            u.email = su.email;
            u.avatar = su.avatar;
            u.stealth = su.stealth == 1;
            u.blocked = su.blocked;
            for (SeedTest st : su.tests) {
                TestRec t = new TestRec();
                t.id = nextTestId++;
                t.created = started - (long) (st.days_ago * DAY);
                t.moduleId = st.module;
                t.topicId = st.topic;
                t.topicTitle = topics.get(st.topic).title;
                t.playmodeId = "1";
                t.corrects = st.corrects;
                t.wrongs = st.wrongs;
                t.blanks = st.blanks;
                score(t);
                u.tests.add(t);
            }
            users.put(u.uid, u);
        }
    }

    /**
     * A question made from its number: an addition, subtraction or product with its result among
     * 2 to 4 options (every fifth question is a yes/no check, every fifth+3 has three options).
     */
    private static Q generated(String topicId, int n) {
        Random r = new Random(topicId.hashCode() * 31L + n);
        int a = 2 + r.nextInt(48);
        int b = 2 + r.nextInt(12);
        int op = r.nextInt(3);
        int value = op == 0 ? a + b : op == 1 ? a - b : a * b;
        String expr = a + (op == 0 ? " + " : op == 1 ? " - " : " × ") + b;
        Q q = new Q();
        q.id = topicId + String.format(Locale.ROOT, "%03d", n);
        q.answers = new ArrayList<>();
        if (n % 5 == 4) {
            int shown = r.nextBoolean() ? value : value + 1 + r.nextInt(5);
            q.title = "¿Es " + expr + " igual a " + shown + "?";
            q.answers.add("Sí");
            q.answers.add("No");
            q.correct = shown == value ? 1 : 2;
            return q;
        }
        q.title = "¿Cuánto es " + expr + "?";
        int count = n % 5 == 3 ? 3 : 4;
        List<Integer> options = new ArrayList<>();
        options.add(value);
        while (options.size() < count) {
            int d = value + (r.nextBoolean() ? 1 : -1) * (1 + r.nextInt(10));
            if (!options.contains(d)) {
                options.add(d);
            }
        }
        Collections.shuffle(options, r);
        for (int o : options) {
            q.answers.add(String.valueOf(o));
        }
        q.correct = options.indexOf(value) + 1;
        return q;
    }

    // Test-only calls (through Backend)

    synchronized void grantModule(String uid, int moduleId, int months) {
        UserRec u = user(uid);
        Mod m = module(moduleId);
        long from = Math.max(System.currentTimeMillis(), u.bought.getOrDefault(moduleId, 0L));
        long until = Instant.ofEpochMilli(from).atZone(ZoneId.systemDefault()).plusMonths(months).toInstant().toEpochMilli();
        buy(u, m, until);
    }

    synchronized void grantModuleUntil(String uid, int moduleId, long expiresAt) {
        buy(user(uid), module(moduleId), expiresAt);
    }

    synchronized void grantPremium(String uid) {
        UserRec u = user(uid);
        u.premium = true;
        u.payments.add(new Payment(nextPaymentId++, "Premium", seed.app.premium_price, System.currentTimeMillis()));
    }

    private void buy(UserRec u, Mod m, long until) {
        u.bought.put(m.id, until);
        u.payments.add(new Payment(nextPaymentId++, m.title, m.price, System.currentTimeMillis()));
    }

    private UserRec user(String uid) {
        UserRec u = users.get(uid);
        if (u == null) {
            throw new IllegalArgumentException("no user " + uid + " (addUser registers one)");
        }
        return u;
    }

    private Mod module(int id) {
        Mod m = modulesById.get(String.valueOf(id));
        if (m == null) {
            throw new IllegalArgumentException("no module " + id);
        }
        return m;
    }

    // Used by Backend for the media stream and the chat login

    synchronized boolean isUser(String uid) {
        return users.containsKey(uid);
    }

    /** 200 when the user may play the media, 404 for an unknown media, 403 when not bought. */
    synchronized int mediaAccess(String uid, int mediaId) {
        for (MediaRec m : seed.medias) {
            if (m.id == mediaId) {
                return m.preview || canUse(users.get(uid), modulesById.get(String.valueOf(m.module))) ? 200 : 403;
            }
        }
        return 404;
    }

    /** {alias, avatar} of the registered user with this uid and e-mail, or null. */
    synchronized String[] chatUser(String uid, String email) {
        UserRec u = users.get(uid);
        return u != null && u.key != null && u.email != null && u.email.equalsIgnoreCase(email) ? new String[]{u.alias, u.avatar} : null;
    }

    // The web service

    /** The XML reply of a call on WebService2 or WebService3, or null when there is no such call. */
    synchronized String call(int service, String call, String authorization, Map<String, String> form) {
        Integer owner = SERVICE.get(call);
        if (owner == null || owner != service) {
            return null;
        }
        String status = STATUS.get(call);
        if (call.equals("user_addUser2") || call.equals("app_getApp")) {
            if (!APP_AUTH.equals(authorization)) {
                return refuse(status, "Unauthorized application");
            }
            return call.equals("user_addUser2") ? addUser(status, form) : getApp(status);
        }
        String uid = Backend.uid(authorization);
        UserRec u = uid == null ? null : users.get(uid);
        if (u == null || u.key == null) {
            return refuse(status, "Unauthorized user");
        }
        if (u.blocked != null) {
            return refuse(status, u.blocked);
        }
        switch (call) {
            case "user_getUser": return getUser(status, u);
            case "module_getModules": return getModules(status, u);
            case "topic_getTopics": return getTopics(status, u, form.get("module"), false);
            case "topic_getTopicsPre": return getTopics(status, u, form.get("module"), true);
            case "media_getMediaFiles": return getMedias(status, u, form.get("module_id"), false);
            case "media_getMediaFilesPre": return getMedias(status, u, form.get("module_id"), true);
            case "user_getPayments": return getPayments(status, u);
            case "playmode_getPlayModes": return getPlayModes(status);
            case "news_getNews": return getNews(status);
            case "push_getPushs": return getPushs(status);
            case "news_countNews": return countNews(status, form.get("last_app_access"));
            case "push_countPushs": return countPushs(status, form.get("date"));
            case "news_addView": return addView(status, u, form.get("id"));
            case "test_getTests": return getTests(status, u);
            case "test_getTest": return getTest(status, u, form.get("id"));
            case "classification_getClassificationsByModuleInterval": return classification(status, u, form.get("module"), form.get("interval"));
            case "test_generateTest": return generateTest(status, u, form.get("topicid"), form.get("number_of_questions"));
            case "test_setTest3": return setTest(status, u, form);
            case "user_setStealthMode": return setFlag(status, u, form.get("mode"), true);
            case "user_setMailingMode": return setFlag(status, u, form.get("mode"), false);
            case "user_setAlias": return setText(status, u, form.get("alias"), true);
            case "user_setAvatar": return setText(status, u, form.get("avatar"), false);
            default: return null;
        }
    }

    /** Which service (2 or 3) holds each call. */
    private static final Map<String, Integer> SERVICE = new HashMap<>();
    /** The element each call's handler reads as its status ("0" = refused). */
    private static final Map<String, String> STATUS = new HashMap<>();

    static {
        for (String c : new String[]{"user_addUser2", "user_getUser", "user_getPayments", "user_setStealthMode",
                "user_setMailingMode", "user_setAlias", "user_setAvatar"}) {
            SERVICE.put(c, 3);
            STATUS.put(c, "result_id");
        }
        for (String c : new String[]{"app_getApp", "module_getModules", "media_getMediaFiles", "media_getMediaFilesPre",
                "news_getNews", "push_getPushs", "news_countNews", "push_countPushs"}) {
            SERVICE.put(c, 3);
            STATUS.put(c, "result");
        }
        for (String c : new String[]{"test_getTests", "test_getTest", "test_generateTest", "test_setTest3"}) {
            SERVICE.put(c, 2);
            STATUS.put(c, "result_id");
        }
        for (String c : new String[]{"topic_getTopics", "topic_getTopicsPre", "playmode_getPlayModes", "news_addView",
                "classification_getClassificationsByModuleInterval"}) {
            SERVICE.put(c, 2);
            STATUS.put(c, "result");
        }
    }

    private String addUser(String status, Map<String, String> f) {
        String uid = f.get("user_id");
        if (uid == null || uid.isBlank() || uid.equals("null")) {
            return refuse(status, "Missing user_id");
        }
        UserRec u = users.computeIfAbsent(uid, UserRec::new);
        if (u.key == null) {
            u.key = UUID.randomUUID().toString();
            u.alias = f.get("alias");
            u.avatar = f.get("avatar");
        }
        u.email = f.get("email");
        u.pushId = f.get("push_id");
        return ok(status).el("key", u.key).end();
    }

    private String getApp(String status) {
        X x = ok(status).open("bgs");
        for (String bg : seed.app.bgs) {
            x.el("bg", bg);
        }
        return x.close("bgs").end();
    }

    private String getUser(String status, UserRec u) {
        int points = 0;
        double grades = 0;
        for (TestRec t : u.tests) {
            points += t.points;
            grades += t.grade;
        }
        boolean all = true;
        for (Mod m : seed.modules) {
            all &= canUse(u, m);
        }
        return ok(status)
                .el("number_of_tests", u.tests.size())
                .el("points", points)
                .el("average_score", decimal(u.tests.isEmpty() ? 0 : grades / u.tests.size()))
                .el("premium", flag(u.premium))
                .el("stealth", flag(u.stealth))
                .el("mailing_accept", flag(u.mailing))
                .el("alias", u.alias)
                .opt("avatar", u.avatar)
                .el("all", flag(all))
                .end();
    }

    private String getModules(String status, UserRec u) {
        long now = System.currentTimeMillis();
        X x = ok(status).open("modules");
        for (Mod m : seed.modules) {
            boolean offer = m.offer == 1;
            x.open("module")
                    .el("id", m.id).el("beta", m.beta).el("identifier", m.identifier).el("title", m.title)
                    .el("content", m.content).el("description", m.description).el("offer", m.offer)
                    .el("price", m.price).el("type", m.type).el("enabled", canUse(u, m) ? 1 : 0)
                    .el("required_bonus", m.required_bonus).el("delivered_hours", m.delivered_hours)
                    .el("offer_months", m.offer_months).el("icon", m.icon).el("image", m.image)
                    .el("expired_at", u.bought.getOrDefault(m.id, 0L))
                    .el("offer_title", offer ? m.offer_title : "")
                    .el("offer_start_at", offer ? started - DAY : 0)
                    .el("offer_expire_at", offer ? started + m.offer_days * DAY : 0)
                    .close("module");
        }
        return x.close("modules").end();
    }

    private String getTopics(String status, UserRec u, String identifier, boolean pre) {
        Mod m = null;
        for (Mod c : seed.modules) {
            if (c.identifier.equals(identifier)) {
                m = c;
            }
        }
        if (m == null) {
            return refuse(status, "Unknown module");
        }
        if (!pre && !canUse(u, m)) {
            return refuse(status, "Module not bought");
        }
        X x = ok(status).open("topics");
        for (String id : pre ? m.preview : m.topics) {
            Top t = topics.get(id);
            x.open("topic").el("id", t.id).el("title", t.title).el("exam", t.exam).el("simulation", t.simulation).close("topic");
        }
        return x.close("topics").end();
    }

    private String getMedias(String status, UserRec u, String moduleId, boolean pre) {
        Mod m = modulesById.get(moduleId);
        if (m == null || !"media".equals(m.content)) {
            return refuse(status, "Unknown media module");
        }
        if (!pre && !canUse(u, m)) {
            return refuse(status, "Module not bought");
        }
        X x = ok(status).open("medias");
        for (MediaRec r : seed.medias) {
            if (r.module == m.id) {
                x.open("media").el("id", r.id).el("title", r.title).el("theme", r.theme).el("description", r.description)
                        .el("type", r.type).el("state", !pre || r.preview ? "public" : "private").el("duration", r.duration)
                        .close("media");
            }
        }
        return x.close("medias").end();
    }

    private String getPayments(String status, UserRec u) {
        X x = ok(status).open("payments");
        List<Payment> list = new ArrayList<>(u.payments);
        Collections.reverse(list);
        for (Payment p : list) {
            x.open("payment").el("id", p.id()).el("title", p.title()).el("price", p.price()).el("created_at", date(p.created())).close("payment");
        }
        return x.close("payments").end();
    }

    private String getPlayModes(String status) {
        X x = ok(status).open("playmodes");
        for (Mode p : seed.playmodes) {
            x.open("playmode").el("id", p.id).el("title", p.title).el("description", p.description).el("icon", p.icon).close("playmode");
        }
        return x.close("playmodes").end();
    }

    private String getNews(String status) {
        X x = ok(status).open("news");
        for (Item n : newestFirst(seed.news)) {
            x.open("new").el("id", n.id).el("title", n.title).el("link", n.link).el("created_at", date(n.created)).close("new");
        }
        return x.close("news").end();
    }

    private String getPushs(String status) {
        X x = ok(status).open("pushs");
        for (Item p : newestFirst(seed.pushs)) {
            x.open("push").el("id", p.id).el("title", p.title).el("body", p.body).el("created_at", date(p.created)).close("push");
        }
        return x.close("pushs").end();
    }

    private static List<Item> newestFirst(List<Item> items) {
        List<Item> list = new ArrayList<>(items);
        list.sort(Comparator.comparingLong((Item i) -> i.created).reversed());
        return list;
    }

    private String countNews(String status, String lastAccessSeconds) {
        long since;
        try {
            since = Long.parseLong(lastAccessSeconds.trim()) * 1000;
        } catch (RuntimeException e) {
            return refuse(status, "Bad last_app_access");
        }
        return ok(status).el("count", seed.news.stream().filter(n -> n.created > since).count()).end();
    }

    private String countPushs(String status, String date) {
        long since;
        try {
            since = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ROOT).parse(date).getTime();
        } catch (ParseException | RuntimeException e) {
            return refuse(status, "Bad date");
        }
        return ok(status).el("count", seed.pushs.stream().filter(p -> p.created > since).count()).end();
    }

    private String addView(String status, UserRec u, String id) {
        if (!newsViews.containsKey(id)) {
            return refuse(status, "Unknown news");
        }
        boolean inserted = u.viewedNews.add(id);
        if (inserted) {
            newsViews.merge(id, 1, Integer::sum);
        }
        return ok(status).el("inserted", inserted ? 1 : 0).end();
    }

    /** How many users have read the news item (the app never asks; for tests). */
    public synchronized int newsViews(String id) {
        return newsViews.getOrDefault(id, 0);
    }

    private String getTests(String status, UserRec u) {
        X x = ok(status).open("tests");
        List<TestRec> list = new ArrayList<>(u.tests);
        list.sort(Comparator.comparingLong((TestRec t) -> t.created).reversed());
        for (TestRec t : list) {
            testFields(x.open("test"), t).close("test");
        }
        return x.close("tests").end();
    }

    private String getTest(String status, UserRec u, String id) {
        TestRec found = null;
        for (TestRec t : u.tests) {
            if (String.valueOf(t.id).equals(id)) {
                found = t;
            }
        }
        if (found == null) {
            return refuse(status, "Unknown test");
        }
        X x = ok(status).open("test").open("questions");
        Map<String, Q> bank = bank(found.topicId);
        for (String[] a : found.answers) {
            Q q = bank.get(a[0]);
            int given = Integer.parseInt(a[1]);
            String result = given == 0 ? "blank" : given == q.correct ? "correct" : "wrong";
            question(x, q).el("result", result).el("selected", given).close("question");
        }
        x.close("questions");
        return testFields(x, found).close("test").end();
    }

    private X testFields(X x, TestRec t) {
        return x.el("id", t.id).el("module_id", t.moduleId).el("topic_id", t.topicId).el("topic_text", t.topicTitle)
                .el("playmode_id", t.playmodeId).el("number_of_questions", t.corrects + t.wrongs + t.blanks)
                .el("total_time", t.totalTime).el("used_time", t.usedTime).el("purged", t.answers.isEmpty() ? 1 : 0)
                .el("grade", decimal(t.grade)).el("blanks", t.blanks).el("corrects", t.corrects).el("wrongs", t.wrongs)
                .el("points", t.points).el("created_at", date(t.created));
    }

    /** Opens a question element with its content; the caller adds to it and closes it. */
    private X question(X x, Q q) {
        x.open("question").el("id", q.id).el("title", q.title).el("type", q.type)
                .opt("image0", q.image0).opt("image1", q.image1).opt("image2", q.image2).opt("image3", q.image3).opt("image4", q.image4)
                .el("correct_answer", q.correct).el("created_at", date(started)).el("updated_at", date(started)).open("answers");
        for (String a : q.answers) {
            x.open("answer").el("title", a).close("answer");
        }
        return x.close("answers");
    }

    private String generateTest(String status, UserRec u, String topicId, String number) {
        Top t = topics.get(topicId);
        if (t == null) {
            return refuse(status, "Unknown topic");
        }
        if (!mayPlay(u, topicId)) {
            return refuse(status, "Module not bought");
        }
        int n;
        try {
            n = Math.max(0, Integer.parseInt(number.trim()));
        } catch (RuntimeException e) {
            return refuse(status, "Bad number_of_questions");
        }
        List<Q> picked = new ArrayList<>(t.questions);
        Collections.shuffle(picked);
        X x = ok(status).open("test").open("questions");
        for (Q q : picked.subList(0, Math.min(n, picked.size()))) {
            question(x, q).close("question");
        }
        return x.close("questions").close("test").end();
    }

    private String setTest(String status, UserRec u, Map<String, String> f) {
        String topicId = f.get("topicid");
        if (!topics.containsKey(topicId)) {
            return refuse(status, "Unknown topic");
        }
        if (!mayPlay(u, topicId)) {
            return refuse(status, "Module not bought");
        }
        TestRec t = new TestRec();
        try {
            t.moduleId = Integer.parseInt(f.get("moduleid").trim());
        } catch (RuntimeException e) {
            return refuse(status, "Bad moduleid");
        }
        Map<String, Q> bank = bank(topicId);
        String questions = f.getOrDefault("questions", "");
        for (String pair : questions.split(";")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] a = pair.split(":", -1);
            Q q = a.length == 2 ? bank.get(a[0]) : null;
            int given;
            try {
                given = q == null ? -1 : Integer.parseInt(a[1]);
            } catch (NumberFormatException e) {
                given = -1;
            }
            if (given < 0 || given > q.answers.size()) {
                return refuse(status, "Bad answer " + pair);
            }
            t.answers.add(new String[]{q.id, String.valueOf(given)});
            if (given == 0) {
                t.blanks++;
            } else if (given == q.correct) {
                t.corrects++;
            } else {
                t.wrongs++;
            }
        }
        if (t.answers.isEmpty()) {
            return refuse(status, "No answers");
        }
        t.id = nextTestId++;
        t.created = System.currentTimeMillis();
        t.topicId = topicId;
        t.topicTitle = topics.get(topicId).title;
        t.playmodeId = f.get("playmodeid");
        t.totalTime = f.get("total_time");
        t.usedTime = f.get("spent_time");
        score(t);
        u.tests.add(t);
        return ok(status).open("results").el("grade", decimal(t.grade)).el("blanks", t.blanks).el("corrects", t.corrects)
                .el("wrongs", t.wrongs).el("points", t.points).close("results").end();
    }

    /** Grade out of 10 by the share of correct answers; 10 points per correct answer. */
    private static void score(TestRec t) {
        int n = t.corrects + t.wrongs + t.blanks;
        t.grade = n == 0 ? 0 : 10.0 * t.corrects / n;
        t.points = 10 * t.corrects;
    }

    private Map<String, Q> bank(String topicId) {
        Map<String, Q> m = new HashMap<>();
        for (Q q : topics.get(topicId).questions) {
            m.put(q.id, q);
        }
        return m;
    }

    /**
     * Ranking by the points of the tests made in the interval (0 last week, 1 last month, 2 last
     * year, 3 since the start), over every user with tests in it and the asking user. A module
     * value that names a module counts only that module's tests.
     */
    private String classification(String status, UserRec me, String module, String interval) {
        long[] spans = {7 * DAY, 30 * DAY, 365 * DAY, Long.MAX_VALUE};
        int i;
        try {
            i = Integer.parseInt(interval.trim());
        } catch (RuntimeException e) {
            i = -1;
        }
        if (i < 0 || i >= spans.length) {
            return refuse(status, "Bad interval");
        }
        long from = spans[i] == Long.MAX_VALUE ? Long.MIN_VALUE : System.currentTimeMillis() - spans[i];
        Integer onlyModule = module != null && modulesById.containsKey(module.trim()) ? Integer.valueOf(module.trim()) : null;

        record Row(UserRec u, int points, int tests, double average) { }
        List<Row> rows = new ArrayList<>();
        for (UserRec u : users.values()) {
            int points = 0, count = 0;
            double grades = 0;
            for (TestRec t : u.tests) {
                if (t.created >= from && (onlyModule == null || t.moduleId == onlyModule)) {
                    points += t.points;
                    grades += t.grade;
                    count++;
                }
            }
            if (count > 0 || u == me) {
                rows.add(new Row(u, points, count, count == 0 ? 0 : grades / count));
            }
        }
        rows.sort(Comparator.comparingInt((Row r) -> -r.points()).thenComparing(r -> String.valueOf(r.u().alias)));
        X x = ok(status).open("classifications");
        int position = 0;
        for (Row r : rows) {
            position++;
            x.open("classification").el("me", flag(r.u() == me)).opt("avatar", r.u().avatar).el("stealth", flag(r.u().stealth))
                    .el("alias", r.u().alias).el("points", r.points()).el("position", position)
                    .el("number_of_tests", r.tests()).el("average_score", decimal(r.average())).close("classification");
        }
        return x.close("classifications").end();
    }

    private String setFlag(String status, UserRec u, String mode, boolean stealth) {
        boolean on;
        if ("true".equals(mode) || "1".equals(mode)) {
            on = true;
        } else if ("false".equals(mode) || "0".equals(mode)) {
            on = false;
        } else {
            return refuse(status, "Bad mode");
        }
        if (stealth) {
            u.stealth = on;
        } else {
            u.mailing = on;
        }
        return ok(status).el("updated", 1).end();
    }

    private String setText(String status, UserRec u, String value, boolean alias) {
        if (value == null || value.isBlank()) {
            return refuse(status, alias ? "Empty alias" : "Empty avatar");
        }
        if (alias) {
            u.alias = value.trim();
        } else {
            u.avatar = value.trim();
        }
        return ok(status).el("updated", 1).end();
    }

    // Access: a module opens after a purchase that has not expired; type 2 modules open with premium

    private static boolean canUse(UserRec u, Mod m) {
        if (u == null || m == null) {
            return false;
        }
        return m.type == 2 ? u.premium : u.bought.getOrDefault(m.id, 0L) > System.currentTimeMillis();
    }

    private boolean mayPlay(UserRec u, String topicId) {
        for (Mod m : seed.modules) {
            if (m.preview.contains(topicId) || (m.topics.contains(topicId) && canUse(u, m))) {
                return true;
            }
        }
        return false;
    }

    // Reply writing

    private static String flag(boolean b) {
        return b ? "1" : "0";
    }

    private static String decimal(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    private static String date(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ROOT).format(millis);
    }

    private static X ok(String status) {
        return new X().el(status, 1).el("result_text", "OK").el("timeout", 0);
    }

    private static String refuse(String status, String why) {
        return new X().el(status, 0).el("result_text", why).el("timeout", 0).end();
    }

    /** A reply document: a response element holding the status, then the call's data. */
    static final class X {
        private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>");

        X open(String tag) {
            sb.append('<').append(tag).append('>');
            return this;
        }

        X close(String tag) {
            sb.append("</").append(tag).append('>');
            return this;
        }

        /** An element with text; a null value writes an empty element. */
        X el(String tag, Object value) {
            open(tag);
            String s = value == null ? "" : value.toString();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '&': sb.append("&amp;"); break;
                    default: sb.append(c);
                }
            }
            return close(tag);
        }

        /** An element only when the value is neither null nor empty. */
        X opt(String tag, String value) {
            return value == null || value.isEmpty() ? this : el(tag, value);
        }

        String end() {
            return sb.append("</response>").toString();
        }
    }
}
