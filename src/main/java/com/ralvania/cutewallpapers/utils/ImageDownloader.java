package com.ralvania.cutewallpapers.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image into a temporary file and moves it to its place only once it is complete, so
 * an interrupted download never leaves a partial file under the final name.
 */
public class ImageDownloader {

    /** Does nothing when proceed is false (the caller's task was cancelled). */
    public static void download(String url, File dest, File tmpDir, boolean proceed) throws IOException {
        if (!proceed) {
            return;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }

            File tmpFile = File.createTempFile("download", null, tmpDir);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmpFile)) {
                copy(in, out);
            }
            if (!tmpFile.renameTo(dest)) {
                tmpFile.delete();
                throw new IOException("Can't move the download to " + dest);
            }
        } finally {
            connection.disconnect();
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
