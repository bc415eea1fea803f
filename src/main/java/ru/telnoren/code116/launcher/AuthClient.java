/*
 * Logs a user in and out of the launcher's HTTPS API by posting JSON and reading a JSON reply.
 * login builds the credential body, sends it through request with no bearer token, and turns
 * accessToken and expiresAt into a Session. logout sends the session's token through the same
 * request path and ignores any error. request is the only HTTP path: it refuses non-HTTPS URLs,
 * does not follow redirects, and throws Failure with the status for any reply other than 200 or
 * 204.
 */
package ru.telnoren.code116.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONObject;

final class AuthClient {
    /**
     * Result of a login; expires is epoch milliseconds parsed from the server's ISO-8601
     * expiresAt.
     */
    static final class Session {
        final String token;
        final String login;
        final long expires;

        Session(String token, String login, long expires) {
            this.token = token;
            this.login = login;
            this.expires = expires;
        }

        /**
         * A session counts as usable only while more than one minute remains; for example, expires
         * at now plus 59 seconds returns false.
         */
        boolean valid() {
            return expires > System.currentTimeMillis() + 60_000L;
        }
    }

    /**
     * Carries the HTTP status of a rejected reply, so callers can tell a 401 from a 500 by reading
     * status.
     */
    static final class Failure extends IOException {
        final int status;

        Failure(int status) {
            this.status = status;
        }
    }

    static Session login(String login, String password) throws Exception {
        final JSONObject body = new JSONObject()
                .put("login", login)
                .put("password", password);
        final JSONObject reply = request("/api/auth/login", body.toString(), null);
        final String token = reply.getString("accessToken");
        final long expires = Instant.parse(reply.getString("expiresAt")).toEpochMilli();
        // Rejects tokens under 32 or over 1024 characters and sessions already expired; getString
        // and Instant.parse throw earlier if either field is missing or malformed.
        if (token.length() < 32 || token.length() > 1024 || expires <= System.currentTimeMillis()) {
            throw new IOException("Invalid session");
        }
        return new Session(token, login, expires);
    }

    static void logout(Session session) {
        if (session == null) return;
        try {
            request("/api/auth/logout", "{}", session.token);
        } catch (Exception ignored) {
            // Logout is best effort; failures are ignored.
        }
    }

    static JSONObject request(String path, String body, String token) throws Exception {
        final URL url = new URL(BuildConfig.API_URL + path);
        // Checked before any connection is opened, so the credentials body is never written over
        // plain http.
        if (!"https".equals(url.getProtocol())) throw new IOException("HTTPS required");
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // With redirects off, a 3xx reply reaches the status check below and becomes a Failure.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setDoOutput(true);
        try {
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Content-Length comes from the UTF-8 byte count, not the character count; a Cyrillic
            // letter adds 2 bytes, not 1.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            final int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_NO_CONTENT) {
                throw new Failure(status);
            }
            // A 204 reply has no body, so an empty object is returned without opening the input
            // stream.
            if (status == HttpURLConnection.HTTP_NO_CONTENT) return new JSONObject();
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                final byte[] buffer = new byte[2048];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    // Checked after each chunk, so reading stops once the reply passes 16 KiB; at
                    // most one extra 2048-byte chunk is buffered before the throw.
                    if (output.size() > 16 * 1024) throw new IOException("Reply too large");
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on success and on every thrown error, including Failure.
            connection.disconnect();
        }
    }
}
