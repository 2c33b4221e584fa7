/*
 * Part of the local replacement server (stand-in for the app's own API host, Environment.getHost()):
 * the main screen's data. Each signed-in user's study records, the released app versions with their
 * APK files (served with byte ranges), and the workbench of counts, modules, notices and messages.
 */
package localserver;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves per-user study records, the latest released APK and published videos, and a workbench
 * summary, all built from entries in the server's shared state map that study, release, video and
 * message put there beforehand. Every per-user endpoint finds its user by looking up the cookie
 * token in the token map that AccountEndpoints.grant fills, and answers code 401 when there is
 * none. The workbench derives its numbers from the user's courses: with two courses at progress 40
 * and 100, fansCount is 24000, subCount is 2 and totalPalyCntNum is 140. The APK and video routes
 * go through ranged, so a Range header gets a 206 slice or a 416.
 */
public final class MainEndpoints {
    private MainEndpoints() {
    }

    /** A course that a user studies; the records list is built from these. */
    public static final class Course {
        final int courseId;
        final String title;
        final int courseNum;
        final int progressRate;
        final int status;
        final long lastStudyTime;

        public Course(int courseId, String title, int courseNum, int progressRate, int status, long lastStudyTime) {
            this.courseId = courseId;
            this.title = title;
            this.courseNum = courseNum;
            this.progressRate = progressRate;
            this.status = status;
            this.lastStudyTime = lastStudyTime;
        }
    }

    @SuppressWarnings("unchecked")
    static List<Course> courses(LocalServer server, long uid) {
        Map<Long, List<Course>> all = (Map<Long, List<Course>>) server.state.computeIfAbsent("study_courses",
                k -> new ConcurrentHashMap<Long, List<Course>>());
        return all.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>());
    }

    /** Records that the user studies a course. */
    public static void study(LocalServer server, long uid, Course course) {
        courses(server, uid).add(course);
    }

    /** Releases a version: its number, notes, whether it is forced, and its APK. */
    public static void release(LocalServer server, String versionNo, String content, boolean force, byte[] apk) {
        server.state.put("release_version", versionNo);
        server.state.put("release_content", content);
        server.state.put("release_force", force);
        server.state.put("release_apk", apk);
    }

    /** Publishes a video file under /video/<name>. */
    public static void video(LocalServer server, String name, byte[] data) {
        server.state.put("video_" + name, data);
    }

    /** Adds a message for the user, unread until the message list is read. */
    public static void message(LocalServer server, long uid) {
        server.state.put("unread_" + uid, true);
    }

    static Long uid(LocalServer server, LocalServer.Req req) {
        return AccountEndpoints.map(server, "tokens").get(String.valueOf(AccountEndpoints.cookieToken(req)));
    }

    static String q(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** The body, or the asked byte range of it (206 with Content-Range). */
    static LocalServer.Res ranged(LocalServer.Req req, byte[] data, String type) {
        String range = req.header("Range");
        if (range == null || !range.startsWith("bytes=")) {
            return new LocalServer.Res(200, type, data);
        }
        String[] se = range.substring(6).split("-", 2);
        int start = Integer.parseInt(se[0]);
        int end = se.length < 2 || se[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(se[1]), data.length - 1);
        if (start > end) {
            return new LocalServer.Res(416, type, new byte[0]);
        }
        byte[] part = java.util.Arrays.copyOfRange(data, start, end + 1);
        LocalServer.Res res = new LocalServer.Res(206, type, part);
        res.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        return res;
    }

    static void register(LocalServer server) {
        server.on("*", "/api/study/record", req -> {
            Long uid = uid(server, req);
            if (uid == null) return LocalServer.Res.json("{\"code\":401,\"msg\":\"not signed in\"}");
            List<Course> list = new ArrayList<>(courses(server, uid));
            list.sort((a, b) -> Long.compare(b.lastStudyTime, a.lastStudyTime));
            int done = 0;
            StringBuilder records = new StringBuilder();
            for (Course c : list) {
                boolean hasDone = c.progressRate >= 100;
                if (hasDone) done++;
                if (records.length() > 0) records.append(',');
                records.append("{\"courseId\":").append(c.courseId).append(",\"title\":").append(q(c.title))
                        .append(",\"uid\":").append(uid).append(",\"coverPath\":\"http://").append(req.host)
                        .append("/cover/").append(c.courseId).append(".png\",\"courseNum\":").append(c.courseNum)
                        .append(",\"progressRate\":").append(c.progressRate).append(",\"status\":").append(c.status)
                        .append(",\"hasNew\":false,\"hasDone\":").append(hasDone)
                        .append(",\"lastStudyTime\":\"").append(c.lastStudyTime).append("\"}");
            }
            return LocalServer.Res.json("{\"code\":0,\"msg\":\"\",\"data\":{\"doneStudyNum\":" + done
                    + ",\"studyingNum\":" + (list.size() - done) + ",\"studyRecords\":[" + records + "]}}");
        });
        server.on("*", "/api/versionConfig/latest/*", req -> {
            String version = (String) server.state.get("release_version");
            if (version == null || !"1".equals(req.query.get("versionType"))) {
                return LocalServer.Res.json("{\"code\":0,\"msg\":\"\",\"data\":{}}");
            }
            byte[] apk = (byte[]) server.state.get("release_apk");
            return LocalServer.Res.json("{\"code\":0,\"msg\":\"\",\"data\":{\"versionNo\":" + q(version)
                    + ",\"content\":" + q((String) server.state.get("release_content"))
                    + ",\"forceUpdate\":" + (Boolean.TRUE.equals(server.state.get("release_force")) ? 1 : 0)
                    + ",\"updateLink\":\"http://" + req.host + "/apk/qunfeng-" + version + ".apk\""
                    + ",\"apkSize\":" + apk.length + ",\"md5\":\"" + md5(apk) + "\"}}");
        });
        server.on("*", "/apk/*", req -> {
            String version = (String) server.state.get("release_version");
            if (version == null || !req.path.equals("/apk/qunfeng-" + version + ".apk")) {
                return LocalServer.Res.json(404, "{\"code\":404,\"msg\":\"no such file\"}");
            }
            return ranged(req, (byte[]) server.state.get("release_apk"), "application/vnd.android.package-archive");
        });
        server.on("*", "/video/*", req -> {
            byte[] data = (byte[]) server.state.get("video_" + req.path.substring("/video/".length()));
            if (data == null) return LocalServer.Res.json(404, "{\"code\":404,\"msg\":\"no such video\"}");
            return ranged(req, data, "video/mp4");
        });
        server.on("*", "/api/workbench", req -> {
            Long uid = uid(server, req);
            if (uid == null) return LocalServer.Res.json("{\"code\":401,\"msg\":\"not signed in\"}");
            int plays = 0;
            for (Course c : courses(server, uid)) plays += c.progressRate;
            String[][] modules = {{"1", "专辑管理"}, {"2", "声音管理"}, {"3", "作品数据"}, {"4", "粉丝列表"}, {"5", "粉丝数据"}};
            StringBuilder m = new StringBuilder();
            for (int i = 0; i < modules.length; i++) {
                if (i > 0) m.append(',');
                m.append("{\"urlType\":true,\"enable\":true,\"showFlag\":true,\"sort\":").append(i)
                        .append(",\"moduleName\":").append(q(modules[i][1])).append(",\"moduleCode\":\"").append(modules[i][0])
                        .append("\",\"moduleIcon\":\"http://").append(req.host).append("/icon/").append(modules[i][0])
                        .append(".png\",\"type\":1,\"linkUrl\":\"http://").append(req.host).append("/workbench/")
                        .append(modules[i][0]).append("\"}");
            }
            return LocalServer.Res.json("{\"code\":0,\"msg\":\"\",\"data\":{\"uid\":" + uid
                    + ",\"nickname\":\"user" + uid + "\",\"fansCount\":" + courses(server, uid).size() * 12000
                    + ",\"subCount\":" + courses(server, uid).size() + ",\"totalPalyCntNum\":" + plays
                    + ",\"modules\":[" + m + "],\"news\":[{\"id\":1,\"content\":\"welcome user" + uid
                    + "\",\"linkUrl\":\"http://" + req.host + "/news/1\"}],\"anchorGrade\":1,\"creditScore\":100"
                    + ",\"hasMessage\":" + Boolean.TRUE.equals(server.state.get("unread_" + uid)) + "}}");
        });
        server.on("*", "/api/workbench/message/hasNew", req -> {
            Long uid = uid(server, req);
            if (uid == null) return LocalServer.Res.json("{\"code\":401,\"msg\":\"not signed in\"}");
            return LocalServer.Res.json("{\"code\":0,\"msg\":\"\",\"data\":" + Boolean.TRUE.equals(server.state.get("unread_" + uid)) + "}");
        });
    }
}
