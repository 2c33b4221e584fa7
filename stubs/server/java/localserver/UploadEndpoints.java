/*
 * Part of the local replacement server (stand-in for the upload servers): the block upload of the
 * upload library (a token per file, one mkblk per block answered with its context and MD5, mkfile
 * joining the blocks after checking their tokens, the file's size and its MD5), the album item
 * submit /api/upload/submit (its audioId must be a file made here) and the picture upload
 * /dtres/picture/upload (a multipart "file" part, kept and served back at the address it answers).
 */
package localserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class UploadEndpoints {
    private UploadEndpoints() {
    }

    @SuppressWarnings("unchecked")
    static <T> Map<String, T> map(LocalServer server, String name) {
        return (Map<String, T>) server.state.computeIfAbsent(name, k -> new ConcurrentHashMap<String, T>());
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static LocalServer.Res ret(int status, int ret, String msg) {
        return LocalServer.Res.json(status, "{\"ret\":" + ret + ",\"msg\":" + NetworkEndpoints.quote(msg) + "}");
    }

    static void register(LocalServer server) {
        Map<String, Long> tokens = map(server, "upload.tokens");      // token -> file size
        Map<String, byte[]> blocks = map(server, "upload.blocks");    // ctx -> bytes
        Map<String, byte[]> files = map(server, "upload.files");      // file id -> bytes
        List<String> submits = (List<String>) server.state.computeIfAbsent("upload.submits", k -> java.util.Collections.synchronizedList(new ArrayList<String>()));
        AtomicLong ids = new AtomicLong(1000);

        server.on("*", "/clamper-token/token", req -> {
            Map<String, String> p = req.params();
            long size = Long.parseLong(p.getOrDefault("fileSize", "0"));
            if (size <= 0 || p.getOrDefault("fileName", "").isEmpty()) return ret(400, 400, "fileName and fileSize expected");
            String token = UUID.randomUUID().toString();
            tokens.put(token, size);
            return LocalServer.Res.json("{\"ret\":0,\"token\":\"" + token + "\",\"uploadHost\":" + NetworkEndpoints.quote(req.host) + "}");
        });
        server.on("*", "/clamper-server/mkblk/*", req -> {
            if (!tokens.containsKey(String.valueOf(req.header("Authorization")))) return ret(401, 401, "invalid token");
            long size = Long.parseLong(req.path.substring("/clamper-server/mkblk/".length()));
            if (size != req.body.length) return ret(400, 400, "block size " + req.body.length + " is not " + size);
            String ctx = UUID.randomUUID().toString();
            blocks.put(ctx, req.body);
            return LocalServer.Res.json("{\"ret\":0,\"ctx\":\"" + ctx + "\",\"md5\":\"" + md5(req.body) + "\"}");
        });
        server.on("*", "/clamper-server/mkfile/*", req -> {
            Long tokenSize = tokens.get(String.valueOf(req.header("Authorization")));
            if (tokenSize == null) return ret(401, 401, "invalid token");
            String[] parts = req.path.substring("/clamper-server/mkfile/".length()).split("/");
            long size = Long.parseLong(parts[parts.length - 3]);
            String ext = parts[parts.length - 1];
            java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
            for (String ctx : req.bodyText().split(",")) {
                byte[] block = blocks.get(ctx);
                if (block == null) return ret(200, 404, "unknown block " + ctx);
                joined.write(block);
            }
            byte[] file = joined.toByteArray();
            if (file.length != size || size != tokenSize) return ret(200, 400, "file size " + file.length + " is not " + size);
            if (!md5(file).equals(req.header("X-File-MD5"))) return ret(200, 3000, "md5 mismatch");
            for (String ctx : req.bodyText().split(",")) blocks.remove(ctx);
            String id = String.valueOf(ids.incrementAndGet());
            files.put(id, file);
            return LocalServer.Res.json("{\"ret\":0,\"uploadId\":" + id + ",\"fileUrl\":\"http://" + req.host + "/clamper-server/file/"
                    + id + "." + ext + "\",\"callbackData\":{\"fileId\":\"" + id + "\"}}");
        });
        server.on("*", "/api/upload/submit", req -> {
            org.json.JSONObject item = new org.json.JSONObject(req.bodyText());
            if (!files.containsKey(item.optString("audioId"))) {
                return LocalServer.Res.json("{\"code\":1,\"msg\":\"no such audio\"}");
            }
            submits.add(item.toString());
            return LocalServer.Res.json("{\"code\":0,\"data\":{\"id\":" + submits.size() + ",\"audioId\":" + NetworkEndpoints.quote(item.optString("audioId")) + "}}");
        });
        server.on("*", "/dtres/picture/upload", req -> {
            byte[] image = filePart(req);
            if (image == null) return ret(400, 400, "multipart file expected");
            String name = md5(image);
            files.put("picture/" + name, image);
            return LocalServer.Res.json("{\"ret\":0,\"data\":{\"url\":\"http://" + req.host + "/dtres/picture/" + name + "\",\"size\":" + image.length + "}}");
        });
        server.on("*", "/dtres/picture/*", req -> {
            byte[] image = files.get("picture/" + req.path.substring("/dtres/picture/".length()));
            return image == null ? ret(404, 404, "no such picture") : new LocalServer.Res(200, "application/octet-stream", image);
        });
    }

    /** The content of the multipart part named "file", or null. */
    static byte[] filePart(LocalServer.Req req) {
        String type = req.header("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary=")) return null;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).contains("name=\"file\"")) continue;
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }
}
