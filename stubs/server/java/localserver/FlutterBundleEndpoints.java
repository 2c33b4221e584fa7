/*
 * Part of the local replacement server (stand-in for a developer's machine that the Flutter debug
 * menu downloads bundles from, FlutterUtils.downloadZipFile): GET /<name>.zip on this server's own
 * address answers the zip, made at request time, of the folder <name> under the developers' bundle
 * folder, the directory that the system property localserver.flutterBundles names; 404 when there
 * is no such folder.
 */
package localserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class FlutterBundleEndpoints {
    private FlutterBundleEndpoints() {
    }

    static void register(LocalServer server) {
        server.on(InetAddress.getLoopbackAddress().getHostAddress(), "/*", req -> {
            String dir = System.getProperty("localserver.flutterBundles");
            Path folder = dir == null || !req.path.endsWith(".zip") ? null
                    : new File(dir, req.path.substring(1, req.path.length() - ".zip".length())).toPath();
            if (folder == null || !Files.isDirectory(folder)) {
                return LocalServer.Res.json(404, "{\"ret\":404,\"msg\":\"no such bundle\"}");
            }
            List<Path> files;
            try (Stream<Path> walk = Files.walk(folder)) {
                files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (Path file : files) {
                    zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                    Files.copy(file, zip);
                    zip.closeEntry();
                }
            }
            return new LocalServer.Res(200, "application/zip", bytes.toByteArray());
        });
    }
}
