/*
 * Stand-in for the app's server (BuildConfig.BASE_URL), which cannot be had here. POST
 * /api/upload?name=&lang=&title=&source= stores the body and its fields under a new id and answers
 * {"id": ...}; GET /models/<file> serves the placeholder model files of stubs/models.
 * Run: java stubs/ApiServer.java PORT STORE_DIR
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class ApiServer {
    public static void main(String[] args) throws Exception {
        Path store = Files.createDirectories(Path.of(args[1]));
        Path models = Path.of("stubs/models");
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        s.createContext("/api/upload", x -> {
            if (!x.getRequestMethod().equals("POST")) { x.sendResponseHeaders(405, -1); x.close(); return; }
            String id = UUID.randomUUID().toString();
            Files.write(store.resolve(id + ".bin"), x.getRequestBody().readAllBytes());
            StringBuilder fields = new StringBuilder("{");
            String q = x.getRequestURI().getRawQuery();
            for (String kv : q == null ? new String[0] : q.split("&")) {
                String[] p = kv.split("=", 2);
                if (fields.length() > 1) fields.append(',');
                fields.append('"').append(dec(p[0])).append("\":\"")
                    .append(dec(p.length > 1 ? p[1] : "").replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            Files.writeString(store.resolve(id + ".json"), fields.append('}'));
            send(x, 200, ("{\"id\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8));
        });
        s.createContext("/models/", x -> {
            Path f = models.resolve(Path.of(x.getRequestURI().getPath()).getFileName().toString());
            if (Files.isRegularFile(f)) send(x, 200, Files.readAllBytes(f));
            else send(x, 404, new byte[0]);
        });
        s.start();
        System.out.println("ApiServer on port " + args[0]);
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static void send(com.sun.net.httpserver.HttpExchange x, int code, byte[] body) throws java.io.IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(body); }
        x.close();
    }
}
