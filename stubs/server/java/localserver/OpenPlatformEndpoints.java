/*
 * Part of the local replacement server (stand-in for the open platform's API host named in
 * DTransferConstants, in its release and test forms): the OAuth sign-in (a plain sign-in stand-in:
 * the authorize page grants a code for one fixed test user, exchanged for a token) and the
 * gateway's queries, answered from a small in-memory catalogue filtered by the request's
 * parameters. Requests must carry a known app key and a valid signature; profile queries need a
 * live access token.
 */
package localserver;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class OpenPlatformEndpoints {
    private OpenPlatformEndpoints() {
    }

    static final long TEST_UID = 52000L;
    static final String TEST_NICKNAME = "test-listener";
    static final long TOKEN_SECONDS = 7200;
    private static final Gson GSON = new Gson();
    private static final String GATEWAY = "/openapi-gateway-app";
    private static final String[] OAUTH = {"/oauth2", "/oauth2-auth-app"};

    /** Issued tokens: access token to [uid, expiry ms]; the tests may age them. */
    static Map<String, long[]> tokens(LocalServer server) {
        return (Map<String, long[]>) server.state.computeIfAbsent("open:tokens", k -> new ConcurrentHashMap<String, long[]>());
    }

    private static Map<String, String> refreshTokens(LocalServer server) {
        return (Map<String, String>) server.state.computeIfAbsent("open:refresh", k -> new ConcurrentHashMap<String, String>());
    }

    private static Map<String, String> codes(LocalServer server) {
        return (Map<String, String>) server.state.computeIfAbsent("open:codes", k -> new ConcurrentHashMap<String, String>());
    }

    // ---- catalogue ----
    private static final List<Map<String, Object>> CATEGORIES = new ArrayList<>();
    private static final List<Map<String, Object>> ANNOUNCERS = new ArrayList<>();
    private static final List<Map<String, Object>> ALBUMS = new ArrayList<>();
    private static final List<Map<String, Object>> TRACKS = new ArrayList<>();
    private static final List<Map<String, Object>> RADIOS = new ArrayList<>();

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static {
        CATEGORIES.add(obj("id", 1L, "category_name", "Audiobooks", "cover_url_small", "http://media.open.example/img/c1.png"));
        CATEGORIES.add(obj("id", 2L, "category_name", "Music", "cover_url_small", "http://media.open.example/img/c2.png"));
        CATEGORIES.add(obj("id", 3L, "category_name", "News", "cover_url_small", "http://media.open.example/img/c3.png"));
        ANNOUNCERS.add(obj("id", 101L, "nickname", "Reader Zhang", "avatar_url", "http://media.open.example/img/a101.png", "vcategory_id", 1L, "vcategory_name", "Readers"));
        ANNOUNCERS.add(obj("id", 102L, "nickname", "Singer Li", "avatar_url", "http://media.open.example/img/a102.png", "vcategory_id", 2L, "vcategory_name", "Musicians"));
        ANNOUNCERS.add(obj("id", 103L, "nickname", "Reporter Wang", "avatar_url", "http://media.open.example/img/a103.png", "vcategory_id", 3L, "vcategory_name", "Hosts"));
        album(1001, 1, "Fiction", 101, "The Long Road", 5000, 30);
        album(1002, 1, "History", 101, "Old Cities", 3200, 20);
        album(1003, 2, "Pop", 102, "Summer Songs", 8800, 40);
        album(1004, 3, "Daily", 103, "Morning News", 1200, 50);
        RADIOS.add(obj("id", 501L, "kind", "radio", "radio_name", "City Radio", "radio_desc", "Talk and news", "radio_play_count", 900L,
                "rate24_aac_url", "http://media.open.example/live/501-24.aac", "rate24_ts_url", "http://media.open.example/live/501-24.m3u8",
                "rate64_aac_url", "http://media.open.example/live/501-64.aac", "rate64_ts_url", "http://media.open.example/live/501-64.m3u8"));
        RADIOS.add(obj("id", 502L, "kind", "radio", "radio_name", "Music FM", "radio_desc", "Songs all day", "radio_play_count", 1500L,
                "rate24_aac_url", "http://media.open.example/live/502-24.aac", "rate24_ts_url", "http://media.open.example/live/502-24.m3u8",
                "rate64_aac_url", "http://media.open.example/live/502-64.aac", "rate64_ts_url", "http://media.open.example/live/502-64.m3u8"));
    }

    private static void album(long id, long category, String tag, long announcer, String title, long plays, long updatedDay) {
        Map<String, Object> ann = byId(ANNOUNCERS, announcer);
        ALBUMS.add(obj("id", id, "category_id", category, "album_title", title, "album_tags", tag, "album_intro", "About " + title,
                "cover_url_small", "http://media.open.example/img/" + id + "-s.png", "cover_url_middle", "http://media.open.example/img/" + id + "-m.png",
                "cover_url_large", "http://media.open.example/img/" + id + "-l.png", "play_count", plays, "include_track_count", 3L,
                "updated_at", updatedDay * 86400000L, "announcer", ann));
        for (int i = 1; i <= 3; i++) {
            long tid = id * 10 + i;
            TRACKS.add(obj("id", tid, "kind", "track", "track_title", title + " " + i, "track_intro", "Part " + i + " of " + title,
                    "cover_url_small", "http://media.open.example/img/" + id + "-s.png", "cover_url_middle", "http://media.open.example/img/" + id + "-m.png",
                    "cover_url_large", "http://media.open.example/img/" + id + "-l.png", "duration", 60 * i, "play_count", plays / i,
                    "created_at", (updatedDay - 3 + i) * 86400000L,
                    "play_url_32", "http://media.open.example/download/track-" + tid + "-32.m4a",
                    "play_url_64", "http://media.open.example/download/track-" + tid + "-64.m4a",
                    "download_url", "http://media.open.example/download/track-" + tid + ".m4a",
                    "download_size", (long) DownloadEndpoints.FILE_SIZE, "category_id", category,
                    "subordinated_album", obj("id", id, "album_title", title, "cover_url_small", "http://media.open.example/img/" + id + "-s.png"),
                    "announcer", ann));
        }
    }

    private static Map<String, Object> byId(List<Map<String, Object>> list, long id) {
        for (Map<String, Object> m : list) if (((Number) m.get("id")).longValue() == id) return m;
        return null;
    }

    private static long num(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    private static long albumOf(Map<String, Object> track) {
        return num((Map<String, Object>) track.get("subordinated_album"), "id");
    }

    private static <T> List<T> filter(List<T> list, Predicate<T> p) {
        return list.stream().filter(p).collect(Collectors.toList());
    }

    private static boolean matches(String text, String q) {
        return text != null && q != null && text.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT));
    }

    private static List<Long> ids(Map<String, String> p, String key) throws ApiError {
        String raw = required(p, key);
        List<Long> ids = new ArrayList<>();
        for (String s : raw.split(",")) {
            try {
                ids.add(Long.parseLong(s.trim()));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "bad id in " + key + ": " + s);
            }
        }
        return ids;
    }

    private static List<Map<String, Object>> byIds(List<Map<String, Object>> list, List<Long> ids) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Long id : ids) {
            Map<String, Object> m = byId(list, id);
            if (m != null) out.add(m);
        }
        return out;
    }

    // ---- answers ----
    static final class ApiError extends Exception {
        final int code;

        ApiError(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    private static LocalServer.Res error(int code, String desc) {
        return LocalServer.Res.json(code == 206 ? 401 : 400, GSON.toJson(obj("error_no", code, "error_code", String.valueOf(code), "error_desc", desc)));
    }

    private static String required(Map<String, String> p, String key) throws ApiError {
        String v = p.get(key);
        if (v == null || v.isEmpty()) throw new ApiError(400, "missing parameter: " + key);
        return v;
    }

    private static long requiredLong(Map<String, String> p, String key) throws ApiError {
        try {
            return Long.parseLong(required(p, key));
        } catch (NumberFormatException e) {
            throw new ApiError(400, "bad parameter: " + key);
        }
    }

    private static int intParam(Map<String, String> p, String key, int def) {
        try {
            return p.containsKey(key) ? Integer.parseInt(p.get(key)) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** One page of a list, with its paging fields, under the given key. */
    private static Map<String, Object> page(Map<String, String> p, String key, List<?> all) {
        int count = Math.max(1, intParam(p, "count", 20));
        int page = Math.max(1, intParam(p, "page", 1));
        int from = Math.min(all.size(), (page - 1) * count);
        Map<String, Object> m = obj("total_count", all.size(), "total_page", (all.size() + count - 1) / count, "current_page", page);
        m.put(key, new ArrayList<>(all.subList(from, Math.min(all.size(), from + count))));
        return m;
    }

    private static List<Map<String, Object>> sortDesc(List<Map<String, Object>> list, String key) {
        List<Map<String, Object>> out = new ArrayList<>(list);
        out.sort(Comparator.comparingLong((Map<String, Object> m) -> num(m, key)).reversed());
        return out;
    }

    interface Query {
        Object answer(Map<String, String> p) throws Exception;
    }

    private static void gateway(LocalServer server, String path, Query query) {
        server.on("*", GATEWAY + path, req -> {
            Map<String, String> p = req.params();
            try {
                checkApp(server, p);
                return LocalServer.Res.json(GSON.toJson(query.answer(p)));
            } catch (ApiError e) {
                return error(e.code, e.getMessage());
            }
        });
    }

    /** The app key must be registered and the signature made with its secret. */
    private static void checkApp(LocalServer server, Map<String, String> p) throws ApiError {
        String key = required(p, "app_key");
        if (!key.equals(server.state.get("client_id"))) throw new ApiError(101, "unknown app_key");
        TreeMap<String, String> sorted = new TreeMap<>(p);
        String sig = sorted.remove("sig");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        if (sig == null || !sig.equals(md5(sb.append(server.state.get("client_secret")).toString()))) {
            throw new ApiError(102, "signature mismatch");
        }
    }

    private static long userOf(LocalServer server, Map<String, String> p) throws ApiError {
        String token = p.get("access_token");
        long[] t = token == null ? null : tokens(server).get(token);
        if (t == null || t[1] <= System.currentTimeMillis()) throw new ApiError(206, "access_token invalid or expired");
        return t[0];
    }

    static String md5(String s) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> issueToken(LocalServer server, long uid, String deviceId) {
        // The app's own server takes the same token as its sign-in cookie.
        String[] pair = AccountEndpoints.grant(server, uid);
        String access = pair[0];
        String refresh = pair[1];
        tokens(server).put(access, new long[]{uid, System.currentTimeMillis() + TOKEN_SECONDS * 1000});
        refreshTokens(server).put(refresh, String.valueOf(uid));
        return obj("access_token", access, "refresh_token", refresh, "expires_in", TOKEN_SECONDS, "uid", String.valueOf(uid),
                "device_id", deviceId == null ? "" : deviceId, "scope", "basic");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static String enc(String s) {
        return java.net.URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    static void register(LocalServer server) {
        // A release build reaches the OAuth pages over https.
        server.httpsHosts("api.ximalaya.com");
        for (String base : OAUTH) {
            // The authorize page: "Allow" grants a code for the test user, "Deny" refuses.
            server.on("*", base + "/authorize", req -> {
                Map<String, String> p = req.params();
                if ("POST".equals(req.method)) {
                    String code = p.get("sso_code");
                    String granted = code == null ? null : codes(server).remove(code);
                    if (granted == null || !granted.equals(p.get("client_id") + " " + p.get("redirect_uri"))) {
                        return error(1401, "invalid or used code");
                    }
                    return LocalServer.Res.json(GSON.toJson(issueToken(server, TEST_UID, p.get("device_id"))));
                }
                String redirect = p.get("redirect_uri");
                if (!String.valueOf(server.state.get("client_id")).equals(p.get("client_id")) || redirect == null) {
                    return new LocalServer.Res(400, "text/html; charset=utf-8", "<html><body>Unknown app</body></html>".getBytes(StandardCharsets.UTF_8));
                }
                String q = "client_id=" + enc(p.get("client_id")) + "&redirect_uri=" + enc(redirect) + "&state=" + enc(p.get("state"));
                String deny = redirect + (redirect.contains("?") ? "&" : "?") + "error=access_denied&error_description=" + enc("the user refused") + "&state=" + enc(p.get("state"));
                String html = "<html><body><p>Sign in as " + TEST_NICKNAME + " and allow the app?</p>"
                        + "<a id=\"allow\" href=\"" + esc(base + "/authorize/grant?" + q) + "\">Allow</a> "
                        + "<a id=\"deny\" href=\"" + esc(deny) + "\">Deny</a></body></html>";
                return new LocalServer.Res(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            });
            server.on("*", base + "/authorize/grant", req -> {
                Map<String, String> p = req.params();
                String redirect = p.get("redirect_uri");
                if (!String.valueOf(server.state.get("client_id")).equals(p.get("client_id")) || redirect == null) {
                    return error(101, "unknown app");
                }
                String code = UUID.randomUUID().toString().replace("-", "");
                codes(server).put(code, p.get("client_id") + " " + redirect);
                LocalServer.Res res = new LocalServer.Res(302, "text/plain", new byte[0]);
                res.headers.put("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&state=" + enc(p.get("state")));
                return res;
            });
            server.on("*", base + "/access_token", req -> {
                Map<String, String> p = req.params();
                if ("refresh_token".equals(p.get("grant_type"))) {
                    String uid = p.get("refresh_token") == null ? null : refreshTokens(server).remove(p.get("refresh_token"));
                    if (uid == null) return error(1402, "invalid refresh_token");
                    return LocalServer.Res.json(GSON.toJson(issueToken(server, Long.parseLong(uid), p.get("device_id"))));
                }
                return error(1400, "unsupported grant_type");
            });
        }

        gateway(server, "/categories/list", p -> obj("categories", CATEGORIES));
        gateway(server, "/tags/list", p -> {
            long c = requiredLong(p, "category_id");
            List<Object> tags = ALBUMS.stream().filter(a -> num(a, "category_id") == c).map(a -> a.get("album_tags")).distinct()
                    .map(t -> obj("tag_name", t, "kind", "album")).collect(Collectors.toList());
            return obj("tags", tags);
        });
        gateway(server, "/albums/list", p -> {
            long c = requiredLong(p, "category_id");
            String tag = p.get("tag_name");
            List<Map<String, Object>> list = filter(ALBUMS, a -> num(a, "category_id") == c && (tag == null || tag.equals(a.get("album_tags"))));
            list = sortDesc(list, "2".equals(p.get("calc_dimension")) ? "updated_at" : "play_count");
            Map<String, Object> m = page(p, "albums", list);
            m.put("category_id", c);
            m.put("tag_name", tag);
            return m;
        });
        gateway(server, "/albums/browse", p -> {
            long id = requiredLong(p, "album_id");
            Map<String, Object> album = byId(ALBUMS, id);
            if (album == null) throw new ApiError(404, "no album " + id);
            List<Map<String, Object>> list = filter(TRACKS, t -> albumOf(t) == id);
            if ("desc".equals(p.get("sort"))) java.util.Collections.reverse(list);
            Map<String, Object> m = page(p, "tracks", list);
            m.put("album_id", id);
            m.put("album_title", album.get("album_title"));
            return m;
        });
        gateway(server, "/albums/get_batch", p -> obj("albums", byIds(ALBUMS, ids(p, "ids"))));
        gateway(server, "/albums/get_update_batch", p -> obj("albums", byIds(ALBUMS, ids(p, "ids"))));
        gateway(server, "/tracks/get_batch", p -> obj("tracks", byIds(TRACKS, ids(p, "ids"))));
        gateway(server, "/tracks/hot", p -> {
            long c = requiredLong(p, "category_id");
            Map<String, Object> m = page(p, "tracks", sortDesc(filter(TRACKS, t -> num(t, "category_id") == c), "play_count"));
            m.put("category_id", c);
            return m;
        });
        gateway(server, "/tracks/get_last_play_tracks", p -> {
            long albumId = requiredLong(p, "album_id");
            long trackId = requiredLong(p, "track_id");
            List<Map<String, Object>> list = filter(TRACKS, t -> albumOf(t) == albumId);
            int count = Math.max(1, intParam(p, "count", 20));
            int index = 0;
            for (int i = 0; i < list.size(); i++) if (num(list.get(i), "id") == trackId) index = i;
            Map<String, String> paged = new LinkedHashMap<>(p);
            paged.put("page", String.valueOf(index / count + 1));
            Map<String, Object> m = page(paged, "tracks", list);
            m.put("album_id", albumId);
            return m;
        });
        gateway(server, "/metadata/list", p -> {
            long c = requiredLong(p, "category_id");
            List<Object> tags = ALBUMS.stream().filter(a -> num(a, "category_id") == c).map(a -> (Object) a.get("album_tags")).distinct().collect(Collectors.toList());
            return obj("metadata", List.of(obj("id", c * 100, "kind", "tag", "display_name", "Tags", "attributes", tags)));
        });
        gateway(server, "/metadata/albums", p -> {
            long c = requiredLong(p, "category_id");
            String attrs = p.getOrDefault("metadata_attributes", "");
            return page(p, "albums", sortDesc(filter(ALBUMS, a -> num(a, "category_id") == c
                    && (attrs.isEmpty() || attrs.contains(String.valueOf(a.get("album_tags"))))), "play_count"));
        });
        gateway(server, "/search/albums", p -> {
            String q = required(p, "q");
            recordSearch(server, q);
            Map<String, Object> m = page(p, "albums", searchAlbums(q));
            m.put("q", q);
            return m;
        });
        gateway(server, "/search/tracks", p -> {
            String q = required(p, "q");
            recordSearch(server, q);
            Map<String, Object> m = page(p, "tracks", filter(TRACKS, t -> matches((String) t.get("track_title"), q)));
            m.put("q", q);
            return m;
        });
        gateway(server, "/search/radios", p -> {
            String q = required(p, "q");
            return page(p, "radios", filter(RADIOS, r -> matches((String) r.get("radio_name"), q)));
        });
        gateway(server, "/search/announcers", p -> {
            String q = required(p, "q");
            return page(p, "announcers", filter(ANNOUNCERS, a -> matches((String) a.get("nickname"), q)));
        });
        gateway(server, "/search/all", p -> {
            String q = required(p, "q");
            recordSearch(server, q);
            return obj("album_list", page(p, "albums", searchAlbums(q)),
                    "track_list", page(p, "tracks", filter(TRACKS, t -> matches((String) t.get("track_title"), q))),
                    "radio_list", page(p, "radios", filter(RADIOS, r -> matches((String) r.get("radio_name"), q))));
        });
        gateway(server, "/search/hot_words", p -> {
            Map<String, Integer> counts = searches(server);
            List<Object> words = counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
                    .limit(intParam(p, "top", 10)).map(e -> obj("search_word", e.getKey(), "degree", e.getValue())).collect(Collectors.toList());
            return obj("hot_words", words);
        });
        gateway(server, "/search/suggest_words", p -> {
            String q = required(p, "q");
            List<Map<String, Object>> albums = searchAlbums(q);
            return obj("keywords", albums.stream().map(a -> a.get("album_title")).collect(Collectors.toList()), "albums", albums);
        });
        gateway(server, "/v2/albums/relative_album", p -> {
            Map<String, Object> album = byId(ALBUMS, requiredLong(p, "album_id"));
            if (album == null) throw new ApiError(404, "no such album");
            return obj("albums", filter(ALBUMS, a -> a != album && num(a, "category_id") == num(album, "category_id")));
        });
        gateway(server, "/v2/tracks/relative_album", p -> {
            Map<String, Object> track = byId(TRACKS, requiredLong(p, "track_id"));
            if (track == null) throw new ApiError(404, "no such track");
            return obj("albums", filter(ALBUMS, a -> num(a, "id") != albumOf(track) && num(a, "category_id") == num(track, "category_id")));
        });
        gateway(server, "/albums/recommend_download", p -> page(p, "albums", sortDesc(ALBUMS, "play_count")));
        gateway(server, "/v2/albums/guess_like", p -> obj("albums", sortDesc(ALBUMS, "play_count").subList(0, Math.min(ALBUMS.size(), intParam(p, "like_count", 3)))));
        gateway(server, "/albums/story_machine_guess_like", p -> sortDesc(filter(ALBUMS, a -> num(a, "category_id") == 1), "play_count"));
        gateway(server, "/albums/discovery_recommend_albums", p -> obj("albums", sortDesc(ALBUMS, "play_count")));
        gateway(server, "/albums/category_recommend_albums", p -> {
            long c = requiredLong(p, "category_id");
            return obj("category_id", c, "albums", sortDesc(filter(ALBUMS, a -> num(a, "category_id") == c), "play_count"));
        });
        gateway(server, "/banners/rank_banners", p -> obj("banners", banners(sortDesc(ALBUMS, "play_count"))));
        gateway(server, "/banners/discovery_banners", p -> obj("banners", banners(sortDesc(ALBUMS, "updated_at"))));
        gateway(server, "/v2/banners/category_banners", p -> {
            long c = requiredLong(p, "category_id");
            return obj("banners", banners(filter(ALBUMS, a -> num(a, "category_id") == c)));
        });
        gateway(server, "/v3/ranks/index_list", p -> {
            List<Object> ranks = new ArrayList<>();
            for (Map<String, Object> c : CATEGORIES) {
                ranks.add(obj("rank_key", "albums_" + c.get("id"), "rank_title", c.get("category_name") + " albums", "rank_type", 1, "content_type", "album", "category_id", c.get("id")));
                ranks.add(obj("rank_key", "tracks_" + c.get("id"), "rank_title", c.get("category_name") + " tracks", "rank_type", 1, "content_type", "track", "category_id", c.get("id")));
            }
            return obj("ranks", ranks);
        });
        gateway(server, "/v3/ranks/albums", p -> {
            long c = rankCategory(required(p, "rank_key"), "albums_");
            Map<String, Object> m = page(p, "albums", sortDesc(filter(ALBUMS, a -> num(a, "category_id") == c), "play_count"));
            m.put("rank_key", p.get("rank_key"));
            return m;
        });
        gateway(server, "/ranks/tracks", p -> {
            long c = rankCategory(required(p, "rank_key"), "tracks_");
            Map<String, Object> m = page(p, "tracks", sortDesc(filter(TRACKS, t -> num(t, "category_id") == c), "play_count"));
            m.put("rank_key", p.get("rank_key"));
            return m;
        });
        gateway(server, "/ranks/radios", p -> {
            List<Map<String, Object>> list = sortDesc(RADIOS, "radio_play_count");
            return page(p, "radios", list.subList(0, Math.min(list.size(), intParam(p, "radio_count", list.size()))));
        });
        gateway(server, "/announcers/categories", p -> obj("categories", ANNOUNCERS.stream()
                .map(a -> obj("id", a.get("vcategory_id"), "vcategory_name", a.get("vcategory_name"))).collect(Collectors.toList())));
        gateway(server, "/announcers/list", p -> {
            long c = requiredLong(p, "vcategory_id");
            return page(p, "announcers", filter(ANNOUNCERS, a -> num(a, "vcategory_id") == c));
        });
        gateway(server, "/announcers/get_batch", p -> obj("announcers", byIds(ANNOUNCERS, ids(p, "ids"))));
        gateway(server, "/announcers/albums", p -> {
            long aid = requiredLong(p, "aid");
            return page(p, "albums", filter(ALBUMS, a -> num((Map<String, Object>) a.get("announcer"), "id") == aid));
        });
        gateway(server, "/announcers/tracks", p -> {
            long aid = requiredLong(p, "aid");
            Map<String, Object> m = page(p, "tracks", filter(TRACKS, t -> num((Map<String, Object>) t.get("announcer"), "id") == aid));
            m.put("aid", aid);
            return m;
        });
        gateway(server, "/live/get_radios_by_ids", p -> obj("radios", byIds(RADIOS, ids(p, "ids"))));
        gateway(server, "/live/schedules", p -> {
            long radioId = requiredLong(p, "radio_id");
            Map<String, Object> radio = byId(RADIOS, radioId);
            if (radio == null) throw new ApiError(404, "no radio " + radioId);
            List<Object> list = new ArrayList<>();
            for (int h = 0; h < 24; h += 6) {
                list.add(obj("id", radioId * 100 + h, "kind", "schedule", "radio_id", radioId, "start_time", String.format("%02d:00", h),
                        "end_time", String.format("%02d:00", (h + 6) % 24), "program_name", radio.get("radio_name") + " " + h + "h",
                        "listen_back_url", "http://media.open.example/download/live-" + radioId + "-" + h + ".m4a"));
            }
            return obj("schedules", list);
        });
        gateway(server, "/profile/user_info", p -> user(userOf(server, p), false));
        gateway(server, "/profile/persona", p -> user(userOf(server, p), true));
    }

    private static Map<String, Object> user(long uid, boolean full) {
        Map<String, Object> m = obj("id", uid, "nickname", TEST_NICKNAME, "avatar_url", "http://media.open.example/img/u" + uid + ".png", "is_verified", false);
        if (full) {
            m.put("gender", "unknown");
            m.put("fans_count", 12L);
            m.put("following_count", 3L);
            m.put("album_count", 0L);
            m.put("track_count", 0L);
        }
        return m;
    }

    private static long rankCategory(String key, String prefix) throws ApiError {
        try {
            if (key.startsWith(prefix)) return Long.parseLong(key.substring(prefix.length()));
        } catch (NumberFormatException ignored) {
            // falls through
        }
        throw new ApiError(404, "no rank " + key);
    }

    private static List<Map<String, Object>> searchAlbums(String q) {
        return filter(ALBUMS, a -> matches((String) a.get("album_title"), q) || matches((String) a.get("album_tags"), q));
    }

    private static List<Object> banners(List<Map<String, Object>> albums) {
        return albums.stream().map(a -> obj("id", num(a, "id") + 9000, "banner_title", a.get("album_title"), "banner_url", a.get("cover_url_large"),
                "banner_content_type", 2, "banner_content_id", a.get("id"))).collect(Collectors.toList());
    }

    private static Map<String, Integer> searches(LocalServer server) {
        return (Map<String, Integer>) server.state.computeIfAbsent("open:searches", k -> new ConcurrentHashMap<String, Integer>());
    }

    private static void recordSearch(LocalServer server, String q) {
        searches(server).merge(q, 1, Integer::sum);
    }
}
