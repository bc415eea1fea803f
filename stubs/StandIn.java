// Stand-in for the sign-in and update server that the launcher talks to, which can't be had here.
// A small HTTPS server on the JDK's com.sun.net.httpserver: sign-in and logout against
// stubs/accounts.properties, the health check, the two signed manifests (written at start from the
// files it serves) and the downloads with Range. Keys and the localhost certificate are in
// stubs/stand-in.p12 (password "stand-in"). Run from the project folder:
//   java stubs/StandIn.java --port 18443 --files target/stand-in --version 10 [--rate BYTES_PER_SECOND]
// Each request is printed on one line once it is answered, with its Range header when it has one.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {
    static final char[] PASSWORD = "stand-in".toCharArray();
    /** Failed logins in a row after which that login gets 429 for a minute. */
    static final int MAX_FAILURES = 5;

    final Properties accounts = new Properties();
    final Set<String> tokens = ConcurrentHashMap.newKeySet();
    final Map<String, long[]> failures = new HashMap<>();
    final Map<String, byte[]> manifests = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    Path files;
    long rate;

    public static void main(String[] args) throws Exception {
        final Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        final int port = Integer.parseInt(options.getOrDefault("--port", "18443"));
        final StandIn server = new StandIn();
        server.files = Path.of(options.getOrDefault("--files", "target/stand-in"));
        server.rate = Long.parseLong(options.getOrDefault("--rate", "0"));
        try (InputStream in = new FileInputStream("stubs/accounts.properties")) {
            server.accounts.load(in);
        }
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/stand-in.p12")) {
            keys.load(in, PASSWORD);
        }
        server.manifests(keys, port, Long.parseLong(options.getOrDefault("--version", "10")));
        server.start(keys, port);
        System.out.println("ready on https://localhost:" + port);
    }

    /** Writes and signs the release manifest of the given version and the city manifest of version 10. */
    void manifests(KeyStore keys, int port, long version) throws Exception {
        final Path apk = files.resolve("game.apk");
        final Path city = files.resolve("city.obb");
        if (!Files.exists(city)) {
            final byte[] bytes = new byte[3 * 1024 * 1024];
            random.nextBytes(bytes);
            Files.write(city, bytes);
        }
        final String origin = "https://localhost:" + port;
        final String common = "format=1\nsize=" + Files.size(apk) + "\nsha256=" + sha256(apk)
                + "\nsigningCertSha256=" + hex(MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("game").getEncoded()))
                + "\napkUrl=" + origin + "/files/game.apk\npackageName=com.elnetix.prototype\nminSdk=26\nexpiresAt="
                + Instant.now().plusSeconds(86_400).getEpochSecond() + "\n";
        sign(keys, "/launcher/release.properties", "versionCode=" + version + "\nversionName=1." + (version - 2) + "\n" + common);
        sign(keys, "/releases/Code116-10.properties", "versionCode=10\nversionName=1.8\n" + common + "contentSize=" + Files.size(city)
                + "\ncontentSha256=" + sha256(city) + "\ncontentUrl=" + origin + "/files/city.obb\n");
    }

    void sign(KeyStore keys, String path, String manifest) throws Exception {
        final byte[] bytes = manifest.getBytes(StandardCharsets.ISO_8859_1);
        final Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign((PrivateKey) keys.getKey("release", PASSWORD));
        signer.update(bytes);
        manifests.put(path, bytes);
        manifests.put(path + ".sig", Base64.getEncoder().encode(signer.sign()));
    }

    void start(KeyStore keys, int port) throws Exception {
        // Only the localhost certificate's key is offered to clients.
        final KeyStore tls = KeyStore.getInstance("PKCS12");
        tls.load(null, null);
        tls.setKeyEntry("tls", keys.getKey("tls", PASSWORD), PASSWORD, keys.getCertificateChain("tls"));
        final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(tls, PASSWORD);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        final HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            final String range = exchange.getRequestHeaders().getFirst("Range");
            try {
                handle(exchange, range);
            } catch (Exception failure) {
                System.out.println("failed: " + failure);
            } finally {
                exchange.close();
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (range == null ? "" : " " + range));
            }
        });
        server.start();
    }

    void handle(HttpExchange exchange, String range) throws Exception {
        final String path = exchange.getRequestURI().getPath();
        final boolean post = "POST".equals(exchange.getRequestMethod());
        if (post && path.equals("/api/auth/login")) login(exchange);
        else if (post && path.equals("/api/auth/logout")) logout(exchange);
        else if (path.equals("/health/ready")) reply(exchange, 200, "ready");
        else if (manifests.containsKey(path)) reply(exchange, 200, manifests.get(path));
        else if (path.equals("/files/game.apk") || path.equals("/files/city.obb")) download(exchange, files.resolve(path.substring(7)), range);
        else reply(exchange, 404, "not found");
    }

    void login(HttpExchange exchange) throws IOException {
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final String login = field(body, "login");
        final String password = field(body, "password");
        synchronized (failures) {
            final long[] failed = failures.computeIfAbsent(String.valueOf(login), key -> new long[2]);
            if (failed[0] >= MAX_FAILURES && System.currentTimeMillis() - failed[1] < 60_000) {
                reply(exchange, 429, "{\"error\":\"too many attempts\"}");
                return;
            }
            if (login == null || password == null || !password.equals(accounts.getProperty(login))) {
                failed[0]++;
                failed[1] = System.currentTimeMillis();
                reply(exchange, 401, "{\"error\":\"wrong login or password\"}");
                return;
            }
            failed[0] = 0;
        }
        final byte[] token = new byte[32];
        random.nextBytes(token);
        final String accessToken = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        tokens.add(accessToken);
        reply(exchange, 200, "{\"accessToken\":\"" + accessToken + "\",\"expiresAt\":\"" + Instant.now().plusSeconds(3_600) + "\"}");
    }

    void logout(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        final boolean known = authorization != null && authorization.startsWith("Bearer ")
                && tokens.remove(authorization.substring(7));
        if (known) exchange.sendResponseHeaders(204, -1);
        else reply(exchange, 401, "{\"error\":\"unknown token\"}");
    }

    /** Serves the file whole (200) or from the first byte of "bytes=N-" (206), at most rate bytes a second. */
    void download(HttpExchange exchange, Path file, String range) throws Exception {
        final long size = Files.size(file);
        long start = 0;
        final Matcher matcher = range == null ? null : Pattern.compile("bytes=([0-9]+)-").matcher(range);
        final boolean ranged = matcher != null && matcher.matches();
        if (ranged) {
            start = Long.parseLong(matcher.group(1));
            if (start >= size) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(ranged ? 206 : 200, size - start);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            final byte[] buffer = new byte[16 * 1024];
            final long began = System.nanoTime();
            long sent = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                sent += read;
                if (rate > 0) {
                    final long due = began + sent * 1_000_000_000L / rate;
                    final long wait = due - System.nanoTime();
                    if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                }
            }
        }
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The string value of one key of a flat JSON object, with its escapes undone. */
    static String field(String json, String key) {
        final Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!matcher.find()) return null;
        final StringBuilder out = new StringBuilder();
        final String value = matcher.group(1);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                c = value.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(value.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    static String sha256(Path file) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }

    static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
