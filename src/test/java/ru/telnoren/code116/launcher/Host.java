package ru.telnoren.code116.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part, for the tests and the start: the stand-in server of stubs/, the signing
 * certificate that a phone reports for this app, and waiting for the screen's background work.
 */
final class Host {
    static final int PORT = URI.create(BuildConfig.API_URL).getPort();
    /** The stand-in's request lines, oldest first. */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    static Process server;

    private Host() {
    }

    /** Starts stubs/StandIn.java on the build's port, serving target/stand-in, and waits until it listens. */
    static void startServer(String... options) throws Exception {
        final List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "stubs/StandIn.java", "--port", String.valueOf(PORT), "--files", "target/stand-in"));
        command.addAll(List.of(options));
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        final CountDownLatch ready = new CountDownLatch(1);
        final BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        final Thread reader = new Thread(() -> {
            try {
                for (String line; (line = output.readLine()) != null; ) {
                    if (line.startsWith("ready")) ready.countDown();
                    else requests.add(line);
                }
            } catch (IOException stopped) {
                // The server was stopped.
            }
        });
        reader.setDaemon(true);
        reader.start();
        if (!ready.await(60, TimeUnit.SECONDS)) throw new IllegalStateException("Stand-in did not start: " + requests);
    }

    static void stopServer() throws Exception {
        if (server == null) return;
        server.destroy();
        server.waitFor();
        server = null;
    }

    /**
     * The phone's part: shared storage with its OBB folder, and this app installed as version 10
     * (from the manifest) signed with the stand-in's game certificate, as a phone reports it.
     */
    static void phone() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard-" + System.nanoTime());
        sign(certificate("game"));
    }

    /** A certificate of stubs/stand-in.p12: "game", "release" or "tls". */
    static Certificate certificate(String alias) throws Exception {
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/stand-in.p12")) {
            keys.load(in, "stand-in".toCharArray());
        }
        return keys.getCertificate(alias);
    }

    /** Reports the certificate as this app's signer. */
    static void sign(Certificate certificate) throws Exception {
        signers(shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()), certificate);
    }

    static void signers(PackageInfo info, Certificate... certificates) throws Exception {
        final Signature[] signatures = new Signature[certificates.length];
        for (int i = 0; i < certificates.length; i++) signatures[i] = new Signature(certificates[i].getEncoded());
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(signatures);
    }

    /**
     * What a phone's package parser reports for the APK at source once it lands at destination.
     * Robolectric reads its package and version, but can't verify an APK signature (asked for the
     * signers, its parser fails on the JVM), so the signers are those that the JDK verifies in the
     * APK's JAR signature.
     */
    static void reportArchive(File destination, String source) throws Exception {
        final PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        final PackageInfo info = manager.getPackageArchiveInfo(source, 0);
        try (JarFile jar = new JarFile(source, true)) {
            final JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(entry)) {
                in.readAllBytes();
            }
            signers(info, entry.getCertificates());
        }
        shadowOf(manager).setPackageArchiveInfo(destination.getPath(), info);
    }

    /** The texts, or else the hints, of the views that are shown, in screen order. */
    static List<String> texts(View view) {
        final List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Runs the main thread's queue until the condition holds, for at most 30 seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            Thread.sleep(20);
        }
    }
}
