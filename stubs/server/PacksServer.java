// Stand-in for the packs server (www.packs.example), which cannot be had here: a small HTTP server
// on 127.0.0.1 over a folder of pack folders, each holding icon.png, its .webp stickers and a
// pack.properties with the pack's name and publisher. It answers index.php with the pack list that
// PackListLoader reads, builds each pack's zip (icon.png and the stickers, flat) and serves the images.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PacksServer {
    private final File packsDir;
    private final HttpServer http;

    public PacksServer(File packsDir) throws IOException {
        this.packsDir = packsDir;
        // Port 0 lets the system pick any free port, so clients must take the address from
        // indexUrl rather than a fixed host.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String indexUrl() {
        return base() + "index.php";
    }

    public void stop() {
        http.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        File file = new File(packsDir, path);
        byte[] body = null;
        try {
            if (path.equals("index.php")) {
                body = index().toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith(".zip")) {
                body = zip(new File(packsDir, path.substring(0, path.length() - 4)));
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private JSONObject index() throws IOException, JSONException {
        JSONArray result = new JSONArray();
        for (File dir : packFolders()) {
            Properties info = new Properties();
            try (Reader reader = new FileReader(new File(dir, "pack.properties"))) {
                info.load(reader);
            }
            String url = base() + dir.getName() + "/";
            JSONArray thumbnails = new JSONArray();
            for (File sticker : stickers(dir)) {
                thumbnails.put(new JSONObject().put("url", url + sticker.getName()));
            }
            result.put(new JSONObject()
                    .put("identifier", dir.getName())
                    .put("name", info.getProperty("name"))
                    .put("publisher", info.getProperty("publisher"))
                    .put("size", String.format("%.1f KB", zip(dir).length / 1024.0))
                    .put("tray_image_file", url + "icon.png")
                    .put("stickers_thumbnail_list", thumbnails)
                    .put("stickers_list", base() + dir.getName() + ".zip"));
        }
        return new JSONObject().put("version_code", "1").put("result", result);
    }

    private File[] packFolders() {
        File[] dirs = packsDir.listFiles(File::isDirectory);
        Arrays.sort(dirs);
        return dirs;
    }

    private File[] stickers(File dir) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".webp"));
        Arrays.sort(files);
        return files;
    }

    private byte[] zip(File dir) throws IOException {
        if (!dir.isDirectory()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            File[] stickers = stickers(dir);
            File[] files = Arrays.copyOf(stickers, stickers.length + 1);
            files[stickers.length] = new File(dir, "icon.png");
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
