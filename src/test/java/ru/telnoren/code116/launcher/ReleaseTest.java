/*
 * Tests Release.verify against manifests that the test itself builds and signs with freshly
 * generated 2048-bit RSA keys. It uses one valid manifest, plus variants that each change one key
 * to reach one rejection message. manifest writes key=value lines in a fixed order, with an expiry
 * an hour ahead. sign produces a MIME Base64 SHA256withRSA signature. verify passes the release
 * public key as Base64, the manifest URL, the expected package and the current time in seconds.
 * The last test pins hex and hash on known bytes.
 */
package ru.telnoren.code116.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of Release.verify, hash and hex, on manifests signed here. */
public class ReleaseTest {
    /**
     * Download URLs must share this URL's scheme, host and port; the rejected cases change each of
     * the three in turn.
     */
    static final String MANIFEST_URL = "https://localhost:18443/launcher/release.properties";
    /**
     * stranger signs valid signatures with a key that verify doesn't hold.
     */
    static KeyPair release, stranger;

    @BeforeClass
    public static void keys() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        release = generator.generateKeyPair();
        stranger = generator.generateKeyPair();
    }

    /** A valid manifest with the given keys replaced or added ("key=value"). */
    static byte[] manifest(String... changes) {
        final Map<String, String> keys = new LinkedHashMap<>();
        // Fields are joined by commas, so no value may contain one; splitting with limit 2 keeps
        // any later '=' inside the value.
        for (String line : ("format=1,versionCode=11,versionName=1.9,size=10,sha256=" + "a".repeat(64)
                + ",signingCertSha256=" + "b".repeat(64) + ",apkUrl=https://localhost:18443/files/game.apk"
                + ",packageName=com.elnetix.prototype,minSdk=26,expiresAt=" + (System.currentTimeMillis() / 1000 + 3600)).split(",")) {
            keys.put(line.split("=", 2)[0], line.split("=", 2)[1]);
        }
        // LinkedHashMap keeps the base order: a change to an existing key replaces its value in
        // place, and a new key is appended.
        for (String change : changes) keys.put(change.split("=", 2)[0], change.split("=", 2)[1]);
        final StringBuilder out = new StringBuilder();
        keys.forEach((key, value) -> out.append(key).append('=').append(value).append('\n'));
        // ISO-8859-1 maps each char to one byte, so the signed bytes are exactly the text.
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] sign(KeyPair keys, byte[] manifest) throws Exception {
        final Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(manifest);
        // The MIME encoder breaks lines every 76 characters, so the valid case also proves verify
        // accepts line breaks in the signature.
        return Base64.getMimeEncoder().encode(signer.sign());
    }

    static Release verify(byte[] manifest, byte[] signature) throws Exception {
        // The time is in seconds to match expiresAt, which manifest also writes in seconds.
        return Release.verify(manifest, signature, Base64.getEncoder().encodeToString(release.getPublic().getEncoded()),
                MANIFEST_URL, "com.elnetix.prototype", System.currentTimeMillis() / 1000);
    }

    static void rejected(String message, String... changes) {
        final byte[] manifest = manifest(changes);
        // Signs with the right key, so only the manifest's content can cause the expected message.
        assertEquals(message, assertThrows(IOException.class, () -> verify(manifest, sign(release, manifest))).getMessage());
    }

    @Test
    public void verifyReadsSignedManifestWithAndWithoutContent() throws Exception {
        final byte[] plain = manifest();
        final Release app = verify(plain, sign(release, plain));
        assertEquals(11, app.version);
        assertEquals("https://localhost:18443/files/game.apk", app.url);
        // Without content keys contentSize reads as 0.
        assertEquals(0, app.contentSize);
        final byte[] unified = manifest("contentSize=3", "contentSha256=" + "c".repeat(64), "contentUrl=https://localhost:18443/files/city.obb");
        assertEquals(3, verify(unified, sign(release, unified)).contentSize);
    }

    @Test
    public void verifyRejectsBadSignatureWrongSignerExpiryForeignPackageAndOtherOrigin() throws Exception {
        final byte[] manifest = manifest();
        final byte[] tampered = manifest("versionCode=12");
        // A signature over the original bytes must fail on changed bytes, and a signature by the
        // other key must fail too.
        assertThrows(SignatureException.class, () -> verify(tampered, sign(release, manifest)));
        assertThrows(SignatureException.class, () -> verify(manifest, sign(stranger, manifest)));
        rejected("Expired or wrong release", "expiresAt=" + (System.currentTimeMillis() / 1000 - 1));
        rejected("Expired or wrong release", "packageName=com.example.other");
        rejected("Untrusted download origin", "apkUrl=https://elsewhere.example:18443/files/game.apk");
        rejected("Untrusted download origin", "apkUrl=https://localhost:8443/files/game.apk");
        rejected("Untrusted download origin", "apkUrl=http://localhost:18443/files/game.apk");
        rejected("Untrusted download origin", "contentSize=3", "contentSha256=" + "c".repeat(64), "contentUrl=https://elsewhere.example/city.obb");
        // contentSize alone, without a content hash and URL, is incomplete.
        rejected("Incomplete release", "contentSize=3");
        // Uppercase hex is refused, so hashes must be lowercase.
        rejected("Invalid release", "sha256=" + "A".repeat(64));
        rejected("Unknown release format", "format=2");
    }

    @Test
    public void hashAndHexGiveLowercaseSha256() throws Exception {
        // Each byte becomes two lowercase digits with the leading zero kept: 0 gives 00, 0xab
        // gives ab, 0x0f gives 0f.
        assertEquals("00ab0f", Release.hex(new byte[]{0, (byte) 0xab, 0x0f}));
        final File file = File.createTempFile("release", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        // The standard SHA-256 test value for "abc", in lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Release.hash(file));
    }
}
