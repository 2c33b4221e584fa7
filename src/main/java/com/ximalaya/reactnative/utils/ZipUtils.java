/*
 * Extracts every entry of a zip archive into a target directory and overwrites files already
 * there. Any entry whose resolved path would fall outside that directory stops extraction with an
 * IOException.
 */
package com.ximalaya.reactnative.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    public static void unzip(String zipFile, String targetDir) throws IOException {
        // entries must stay inside the target directory
        String targetPath = new File(targetDir).getCanonicalPath() + File.separator;

        @SuppressWarnings("resource")
        ZipInputStream inputStream = new ZipInputStream(new FileInputStream(zipFile));
        try {
        ZipEntry zipEntry = null;
        while ((zipEntry = inputStream.getNextEntry()) != null) {
            String entryName = zipEntry.getName();
            if (zipEntry.isDirectory()) {
                // Directory entry names end in a slash. Dropping the last character turns
                // "assets/" into "assets" before the name is joined to the target directory.
                entryName = entryName.substring(0, entryName.length() - 1);
                File folder = new File(targetDir + File.separator + entryName);
                if (!(folder.getCanonicalPath() + File.separator).startsWith(targetPath)) {
                    throw new IOException("Zip entry is outside of the target dir: " + entryName);
                }
                // A plain file that sits where this directory should be is deleted first, so that
                // mkdirs can create the directory.
                if (folder.exists() && !folder.isDirectory()) {
                    folder.delete();
                }
                folder.mkdirs();
            } else {
                File file = new File(targetDir + File.separator + entryName);
                if (!(file.getCanonicalPath() + File.separator).startsWith(targetPath)) {
                    throw new IOException("Zip entry is outside of the target dir: " + entryName);
                }
                // Parent directories are created here because a file entry can arrive before the
                // directory entry for its folder, or with no directory entry at all.
                file.getParentFile().mkdirs();
                if (file.exists()) {
                    // An existing file at the path goes to FileUtils2.deleteFile, and an empty
                    // file is created in its place.
                    FileUtils2.deleteFile(file);
                }
                file.createNewFile();

                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                int numReadBytes = 0;
                byte[] buf = new byte[1024];
                // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                // copies exactly one entry's bytes.
                while ((numReadBytes = inputStream.read(buf)) != -1) {
                    fileOutputStream.write(buf, 0, numReadBytes);
                    fileOutputStream.flush();
                }
                } finally {
                    fileOutputStream.close();
                }
            }
        }
        } finally {
            // The finally block also closes the archive when an outside-path check throws partway
            // through.
            inputStream.close();
        }
    }

}
