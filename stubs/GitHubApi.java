// Stand-in for GitHub's releases API, which can't be reached here. It serves
// GET /repos/Anuken/Mindustry/releases/tags/<tag> from <dir>/<tag>/, one asset per file,
// and the asset files themselves under /download/<tag>/<name>.
// Start: java stubs/GitHubApi.java <port> <dir>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class GitHubApi {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File root = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/repos/Anuken/Mindustry/releases/tags/", exchange -> {
            String tag = exchange.getRequestURI().getPath().replaceFirst(".*/tags/", "");
            File[] files = new File(root, tag).listFiles(File::isFile);
            if (files == null) {
                send(exchange, 404, "{\"message\": \"Not Found\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            StringBuilder assets = new StringBuilder();
            for (File file : files) {
                if (assets.length() > 0) assets.append(", ");
                assets.append("{\"name\": \"").append(file.getName()).append("\", \"browser_download_url\": \"http://127.0.0.1:")
                        .append(port).append("/download/").append(tag).append('/').append(file.getName()).append("\"}");
            }
            // The release holds only tag_name and assets, and each asset only name and a
            // browser_download_url on this server, where GitHub's answer carries many more fields
            // and links to GitHub's own hosts.
            String json = "{\"tag_name\": \"" + tag + "\", \"assets\": [" + assets + "]}";
            send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/download/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath().substring("/download/".length()));
            if (!file.isFile()) {
                send(exchange, 404, new byte[0]);
            } else {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            }
        });
        server.start();
        System.out.println("GitHub API stand-in on http://127.0.0.1:" + port + " serving " + root.getAbsolutePath());
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
