/*
 * Parses and checks a signed release manifest. verify caps the input sizes, checks an RSA SHA-256
 * signature over the raw manifest bytes with a Base64 X.509 public key, then loads the bytes as
 * Properties. It builds a Release, whose constructor validates every field, checks that download
 * URLs share the manifest's host and port, and finally checks the package name and expiry. hash
 * and hex give the lowercase hex SHA-256 that callers compare with sha256 or contentSha256.
 */
package ru.telnoren.code116.launcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

public final class Release {
    public final long version, size, expires, contentSize;
    public final int minSdk;
    public final String name, sha256, certificate, url, packageName;
    public final String contentUrl, contentSha256;

    /**
     * The format must be "1"; a missing numeric field makes parseLong or parseInt throw
     * NumberFormatException.
     */
    private Release(Properties p) throws Exception {
        if (!"1".equals(p.getProperty("format"))) throw new IOException("Unknown release format");
        version = Long.parseLong(p.getProperty("versionCode"));
        size = Long.parseLong(p.getProperty("size"));
        expires = Long.parseLong(p.getProperty("expiresAt"));
        minSdk = Integer.parseInt(p.getProperty("minSdk"));
        name = required(p, "versionName");
        sha256 = required(p, "sha256");
        certificate = required(p, "signingCertSha256");
        url = required(p, "apkUrl");
        packageName = required(p, "packageName");
        // The content fields form a group: any one of them makes all three required. Otherwise
        // contentSize 0 and empty strings mark a release without content, and verify then skips
        // the content URL check.
        boolean unified = p.containsKey("contentSize") || p.containsKey("contentSha256") || p.containsKey("contentUrl");
        contentSize = unified ? Long.parseLong(required(p, "contentSize")) : 0;
        contentSha256 = unified ? required(p, "contentSha256") : "";
        contentUrl = unified ? required(p, "contentUrl") : "";
        // Content size must be between 1 byte and 4 GiB, and the hash must be 64 lowercase hex
        // characters.
        if (unified && (contentSize < 1 || contentSize > 4_294_967_296L || !contentSha256.matches("[a-f0-9]{64}"))) {
            throw new IOException("Invalid content");
        }
        // The same bounds apply to the package, plus a positive version, a name of at most 64
        // characters and minSdk 26 or higher.
        if (version < 1 || size < 1 || size > 4_294_967_296L || !sha256.matches("[a-f0-9]{64}") ||
                !certificate.matches("[a-f0-9]{64}") || name.length() > 64 || minSdk < 26) {
            throw new IOException("Invalid release");
        }
    }

    static String required(Properties p, String key) throws IOException {
        final String value = p.getProperty(key);
        // An empty value counts as missing.
        if (value == null || value.isEmpty()) throw new IOException("Incomplete release");
        return value;
    }

    public static Release verify(byte[] manifest, byte[] signature, String publicKey, String manifestUrl,
            String expectedPackage, long now) throws Exception {
        // This overload never allows the local http endpoint.
        return verify(manifest, signature, publicKey, manifestUrl, expectedPackage, now, false);
    }

    public static Release verify(byte[] manifest, byte[] signature, String publicKey, String manifestUrl,
            String expectedPackage, long now, boolean allowLocalTestEndpoint) throws Exception {
        // Size caps are applied before any decoding. The MIME decoder accepts Base64 signature
        // text that contains line breaks.
        if (manifest.length > 16 * 1024 || signature.length > 4 * 1024) throw new IOException("Manifest too large");
        final PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        final Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(manifest);
        // The signature covers the raw bytes and is checked before Properties parsing, so no field
        // is read from an unsigned manifest.
        if (!verifier.verify(Base64.getMimeDecoder().decode(signature))) {
            throw new SignatureException("Invalid manifest signature");
        }
        final Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(manifest));
        final Release release = new Release(properties);
        validateOrigin(manifestUrl, release.url, allowLocalTestEndpoint);
        if (release.contentSize > 0) validateOrigin(manifestUrl, release.contentUrl, allowLocalTestEndpoint);
        // Expiry is compared with the caller's now, so both must use the same unit as expiresAt.
        if (!release.packageName.equals(expectedPackage) || release.expires <= now) {
            throw new IOException("Expired or wrong release");
        }
        return release;
    }

    static void validateOrigin(String manifestUrl, String downloadUrl, boolean allowLocalTestEndpoint) throws Exception {
        final URI manifest = new URI(manifestUrl);
        final URI download = new URI(downloadUrl);
        final boolean local = allowLocalTestEndpoint && "http".equals(manifest.getScheme()) &&
                "127.0.0.1".equals(manifest.getHost()) && "http".equals(download.getScheme());
        // Ports are compared as written, and getPort returns -1 when none is given, so an explicit
        // ":443" on only one URL fails the check. Objects.equals also handles null hosts.
        if ((!"https".equals(download.getScheme()) && !local) || download.getUserInfo() != null ||
                download.getFragment() != null || !Objects.equals(download.getHost(), manifest.getHost()) ||
                download.getPort() != manifest.getPort()) {
            throw new IOException("Untrusted download origin");
        }
    }

    public static String hex(byte[] data) {
        final StringBuilder out = new StringBuilder();
        // Masking with 0xff avoids a sign-extended value, and Locale.ROOT keeps ASCII digits; for
        // example, byte -1 becomes "ff".
        for (byte item : data) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }

    /**
     * Reads in 64 KiB chunks, so a large package is never held in memory whole.
     */
    public static String hash(File file) throws Exception {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            final byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }
}
