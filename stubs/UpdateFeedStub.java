// Stand-in for the NM Orbit update feed, whose real address is not known. From a version and an
// APK file it serves /update.json ({"version", "url", "sha256"}, the SHA-256 computed from the file
// at start) and the file itself at /orbit.apk.
// Run: java stubs/UpdateFeedStub.java VERSION APK PORT, then -Dorbit.update=http://localhost:PORT/update.json.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class UpdateFeedStub {
    public static HttpServer start(String version, Path apk, int port) throws IOException, NoSuchAlgorithmException {
        String sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk))));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/update.json", exchange -> send(exchange, "application/json", String.format(
                "{\"version\":\"%s\",\"url\":\"http://%s/orbit.apk\",\"sha256\":\"%s\"}", version,
                exchange.getRequestHeaders().getFirst("Host"), sha256).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/orbit.apk", exchange -> send(exchange, "application/vnd.android.package-archive",
                Files.readAllBytes(apk)));
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start(args[0], Path.of(args[1]), Integer.parseInt(args[2]));
        System.out.println("Update feed stand-in on http://localhost:" + args[2] + "/update.json");
    }
}
