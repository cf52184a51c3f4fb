/*
 * Stand-in for the app's wallpaper web server, which can't be had here. It serves a folder of
 * folders, one per wallpaper collection, each with photos/ and, optionally, thumbs/:
 *   GET /wallpapers/app/wallpaperslist.php?folder=NAME  answers "photo1|photo2~thumb1|thumb2~"
 *       ("thumbs_error" in place of the thumbnails when NAME has none, "" when it has no photos);
 *   GET /wallpapers/app/NAME/photos/FILE and /wallpapers/app/NAME/thumbs/FILE  answer the file.
 * The app keeps its own host name: point the JVM's http.proxyHost/http.proxyPort at this server.
 * Run: java stubs/server/wallpaperserver/WallpaperServer.java [port] [folder]
 */
package wallpaperserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class WallpaperServer {
    private static final String BASE = "/wallpapers/app/";

    public static HttpServer start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE, exchange -> {
            String path = exchange.getRequestURI().getPath().substring(BASE.length());
            byte[] body = new byte[0];
            int status = 200;
            if (path.equals("wallpaperslist.php")) {
                String folder = exchange.getRequestURI().getQuery().replaceFirst("^folder=", "");
                body = list(new File(root, folder)).getBytes(StandardCharsets.UTF_8);
            } else if (new File(root, path).isFile()) {
                body = Files.readAllBytes(new File(root, path).toPath());
            } else {
                status = 404;
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String list(File folder) {
        String[] photos = names(new File(folder, "photos"));
        String[] thumbs = names(new File(folder, "thumbs"));
        if (photos.length == 0) {
            return "";
        }
        return String.join("|", photos) + "~" + (thumbs.length == 0 ? "thumbs_error" : String.join("|", thumbs)) + "~";
    }

    private static String[] names(File folder) {
        String[] names = folder.list();
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File root = new File(args.length > 1 ? args[1] : "stubs/wallpapers");
        start(port, root);
        System.out.println("Wallpaper server on 127.0.0.1:" + port + " serving " + root.getAbsolutePath());
    }
}
