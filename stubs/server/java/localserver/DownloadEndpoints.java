/*
 * Part of the local replacement server (stand-in for the media file host that tracks' download_url
 * names): GET /download/<name> on any host serves the bytes the server holds for that path (made once
 * per path, seeded from it), honouring a Range header as a resumed download sends it.
 */
package localserver;

import java.util.Random;

final class DownloadEndpoints {
    private DownloadEndpoints() {
    }

    static final int FILE_SIZE = 256 * 1024;

    static void register(LocalServer server) {
        server.on("*", "/download/*", req -> {
            byte[] file = (byte[]) server.state.computeIfAbsent("download:" + req.path, k -> {
                byte[] bytes = new byte[FILE_SIZE];
                new Random(k.hashCode()).nextBytes(bytes);
                return bytes;
            });
            String range = req.header("Range");
            if (range == null || !range.startsWith("bytes=")) {
                LocalServer.Res res = new LocalServer.Res(200, "audio/mp4", file);
                res.headers.put("Accept-Ranges", "bytes");
                return res;
            }
            String[] se = range.substring(6).split("-", -1);
            int start = Integer.parseInt(se[0].trim());
            int end = se[1].trim().isEmpty() ? file.length - 1 : Math.min(Integer.parseInt(se[1].trim()), file.length - 1);
            if (start > end) {
                LocalServer.Res res = new LocalServer.Res(416, "audio/mp4", new byte[0]);
                res.headers.put("Content-Range", "bytes */" + file.length);
                return res;
            }
            byte[] part = java.util.Arrays.copyOfRange(file, start, end + 1);
            LocalServer.Res res = new LocalServer.Res(206, "audio/mp4", part);
            res.headers.put("Accept-Ranges", "bytes");
            res.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
            return res;
        });
    }
}
