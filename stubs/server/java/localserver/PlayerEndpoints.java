/*
 * Part of the local replacement server (stand-in for the app's own API host, Environment.getHost()):
 * the player. The play list pages an album's tracks (each album holds TRACKS_PER_ALBUM tracks, ids
 * albumId * 1000 + n), study progress is kept per course and track, and each track's play URL
 * serves a short WAV tone on this host.
 */
package localserver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlayerEndpoints {
    static final int TRACKS_PER_ALBUM = 23;
    /** Seconds of audio in each track. */
    public static final int TRACK_SECONDS = 3;
    private static final int RATE = 8000;

    private PlayerEndpoints() {
    }

    /** "courseId:trackId" -> the highest progress (percent) posted. */
    @SuppressWarnings("unchecked")
    public static Map<String, Integer> progress(LocalServer server) {
        return (Map<String, Integer>) server.state.computeIfAbsent("study_progress", k -> new ConcurrentHashMap<String, Integer>());
    }

    /** The track of an album at position n (1-based), as the app's Track JSON. */
    public static JSONObject track(String host, long albumId, int n) throws Exception {
        long id = albumId * 1000 + n;
        return new JSONObject()
                .put("id", id)
                .put("kind", "track")
                .put("track_title", "Track " + n + " of album " + albumId)
                .put("track_intro", "Lesson " + n)
                .put("duration", TRACK_SECONDS)
                .put("play_url_32", "http://" + host + "/audio/" + id + ".wav")
                .put("cover_url_large", "")
                .put("subordinated_album", new JSONObject().put("id", albumId));
    }

    static void register(LocalServer server) {
        server.on("*", "/api/track/play/list", req -> {
            Map<String, String> p = req.params();
            long albumId = Long.parseLong(p.get("albumId"));
            int pageNo = Integer.parseInt(p.getOrDefault("pageNo", "1"));
            int pageSize = Integer.parseInt(p.getOrDefault("pageSize", "20"));
            boolean desc = "2".equals(p.get("orderBy"));
            JSONArray result = new JSONArray();
            for (int i = (pageNo - 1) * pageSize; i < Math.min(pageNo * pageSize, TRACKS_PER_ALBUM); i++) {
                result.put(track(req.host, albumId, desc ? TRACKS_PER_ALBUM - i : i + 1));
            }
            return LocalServer.Res.json(new JSONObject().put("code", 0).put("msg", "")
                    .put("data", new JSONObject().put("result", result)).toString());
        });
        server.on("*", "/api/study/progress", req -> {
            JSONObject body = new JSONObject(req.bodyText());
            String key = body.getString("courseId") + ":" + body.getString("trackId");
            int rate = Integer.parseInt(body.getString("progressRate"));
            progress(server).merge(key, rate, Math::max);
            return LocalServer.Res.json("{\"code\":0,\"msg\":\"\"}");
        });
        server.on("*", "/audio/*", req -> new LocalServer.Res(200, "audio/wav", wav(req.path.hashCode())));
    }

    /** A mono 8-bit WAV tone of TRACK_SECONDS, its pitch taken from the seed. */
    static byte[] wav(int seed) {
        int samples = RATE * TRACK_SECONDS;
        double freq = 220 + Math.floorMod(seed, 440);
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + samples).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples);
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
        out.write(h.array(), 0, 44);
        for (int i = 0; i < samples; i++) {
            out.write((int) (128 + 60 * Math.sin(2 * Math.PI * freq * i / RATE)));
        }
        return out.toByteArray();
    }
}
