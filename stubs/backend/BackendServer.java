// A stand-in for the game SDK's backend server, listening on loopback only, for the example host and tests.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    private static final String[] LAYERS = {"minor", "major"};

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;

    private BackendServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static BackendServer start(int port, File dataDir) throws IOException {
        BackendServer s = new BackendServer(port, dataDir);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java backend.BackendServer <port> <dataDir>");
            System.exit(2);
        }
        BackendServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("listening on http://127.0.0.1:" + s.getPort());
    }

    private String base() {
        return "http://127.0.0.1:" + getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (method.equals("POST") && path.equals("/api/v2")) {
                handlePost(ex);
            } else if (method.equals("GET") && !path.contains("..")) {
                handleGet(ex, path);
            } else {
                reply(ex, method + " " + path, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            reply(ex, "error " + e, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void handlePost(HttpExchange ex) throws IOException, JSONException {
        byte[] body = ex.getRequestBody().readAllBytes();
        JSONObject req = null;
        byte[] payload = null;
        int nl = indexOf(body, (byte) '\n');
        if (nl >= 0) {
            try {
                JSONObject first = new JSONObject(new String(body, 0, nl, StandardCharsets.UTF_8));
                if ("Upload".equals(first.optString("action"))) {
                    req = first;
                    payload = java.util.Arrays.copyOfRange(body, nl + 1, body.length);
                }
            } catch (JSONException ignored) {
                // not an Upload argument line; parse the whole body below
            }
        }
        if (req == null) {
            try {
                req = new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                reply(ex, "POST ? (bad JSON)", 400, "text/plain", bytes("bad request"));
                return;
            }
        }
        String action = req.optString("action");
        JSONObject data = req.optJSONObject("data");
        if (data == null) data = new JSONObject();
        String tag = "POST " + action;
        switch (action) {
            case "Catalog":
                if (!"bootstrap".equals(data.optString("command"))) break;
                JSONObject entry = readJson(new File(dataDir, "catalog.json")).optJSONObject(data.optString("androidPackage"));
                JSONObject out = new JSONObject();
                if (entry != null) {
                    out.put("appId", entry.opt("appId"));
                    out.put("localytics", entry.opt("localytics"));
                }
                replyJson(ex, tag + " " + data.optString("androidPackage"), out);
                return;
            case "GetUpdates":
                replyJson(ex, tag, getUpdates(data.optJSONObject("versions")));
                return;
            case "Upload":
                String suffix = data.optString("fileSuffix");
                if (payload == null || !suffix.matches("[A-Za-z0-9_-]+")) break;
                String name = storeUpload(payload, suffix);
                reply(ex, tag + " " + name, 200, "text/plain", bytes(base() + "/uploads/" + name));
                return;
            case "RegisterPushNotification":
                JSONObject line = new JSONObject();
                line.put("game_id", data.opt("game_id"));
                line.put("device_id", data.opt("device_id"));
                line.put("token", data.opt("token"));
                synchronized (this) {
                    dataDir.mkdirs();
                    Files.write(new File(dataDir, "push_tokens.jsonl").toPath(), bytes(line + "\n"),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                replyJson(ex, tag, new JSONObject().put("bSuccess", true));
                return;
            default:
        }
        reply(ex, tag, 400, "text/plain", bytes("bad request"));
    }

    private JSONObject getUpdates(JSONObject versions) throws IOException, JSONException {
        JSONArray updates = new JSONArray();
        for (String layer : LAYERS) {
            File[] bundles = new File(dataDir, "updates/" + layer).listFiles(File::isDirectory);
            if (bundles == null) continue;
            java.util.Arrays.sort(bundles);
            for (File bundle : bundles) {
                File vf = new File(bundle, "version.txt");
                if (!vf.isFile()) continue;
                int[] server = parseVersion(new String(Files.readAllBytes(vf.toPath()), StandardCharsets.UTF_8));
                if (compare(server, clientVersion(versions, bundle.getName())) <= 0) continue;
                updates.put(new JSONObject()
                        .put("action", layer.equals("minor") ? "overlay" : "replace")
                        .put("layer", layer)
                        .put("name", bundle.getName())
                        .put("url", base() + "/updates/" + layer + "/" + bundle.getName() + ".zip"));
            }
        }
        return new JSONObject().put("bNeedUpdate", updates.length() > 0).put("updates", updates);
    }

    /** Highest version the client reports for {@code name} across seed, major and minor. */
    private static int[] clientVersion(JSONObject versions, String name) {
        int[] best = {0, 0};
        if (versions == null) return best;
        for (String layer : new String[] {"seed", "major", "minor"}) {
            JSONObject l = versions.optJSONObject(layer);
            if (l == null || !l.has(name)) continue;
            int[] v = parseVersion(l.optString(name));
            if (compare(v, best) > 0) best = v;
        }
        return best;
    }

    private static int[] parseVersion(String s) {
        String[] parts = s.trim().split("\\.", -1);
        if (parts.length != 2) return new int[] {0, 0};
        try {
            return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
        } catch (NumberFormatException e) {
            return new int[] {0, 0};
        }
    }

    private static int compare(int[] a, int[] b) {
        return a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]);
    }

    private synchronized String storeUpload(byte[] payload, String suffix) throws IOException {
        File dir = new File(dataDir, "uploads");
        dir.mkdirs();
        int max = 0;
        String[] existing = dir.list();
        for (String f : existing == null ? new String[0] : existing) {
            int dot = f.indexOf('.');
            String num = dot < 0 ? f : f.substring(0, dot);
            if (num.matches("\\d{1,9}")) max = Math.max(max, Integer.parseInt(num));
        }
        String name = (max + 1) + "." + suffix;
        Files.write(new File(dir, name).toPath(), payload);
        return name;
    }

    private void handleGet(HttpExchange ex, String path) throws IOException {
        String tag = "GET " + path;
        if (path.startsWith("/uploads/") && path.indexOf('/', 9) < 0) {
            File f = new File(dataDir, path.substring(1));
            if (f.isFile()) {
                reply(ex, tag, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                return;
            }
        } else if (path.matches("/updates/(minor|major)/[^/]+\\.zip")) {
            String rel = path.substring("/updates/".length(), path.length() - ".zip".length());
            File bundle = new File(dataDir, "updates/" + rel);
            if (bundle.isDirectory()) {
                reply(ex, tag, 200, "application/zip", zip(bundle.toPath()));
                return;
            }
        }
        reply(ex, tag, 404, "text/plain", bytes("not found"));
    }

    private static byte[] zip(Path bundle) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(bundle)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            for (Path p : files) {
                String rel = bundle.relativize(p).toString().replace(File.separatorChar, '/');
                zip.putNextEntry(new ZipEntry(bundle.getFileName() + "/" + rel));
                zip.write(Files.readAllBytes(p));
                zip.closeEntry();
            }
        }
        return buf.toByteArray();
    }

    private static JSONObject readJson(File f) throws IOException, JSONException {
        if (!f.isFile()) return new JSONObject();
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    private static int indexOf(byte[] b, byte v) {
        for (int i = 0; i < b.length; i++) if (b[i] == v) return i;
        return -1;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private void replyJson(HttpExchange ex, String tag, JSONObject o) throws IOException {
        reply(ex, tag, 200, "application/json", bytes(o.toString()));
    }

    private static void reply(HttpExchange ex, String tag, int code, String type, byte[] body) throws IOException {
        System.out.println(tag + " " + code);
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("text") ? "; charset=utf-8" : ""));
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
