/*
 * Runs the real MainActivity under Robolectric and asserts on what the screen shows. It talks to
 * the server process that Host starts once for the class, throttled to 1 MiB a second. Before each
 * test, Host.phone gives fresh shared storage and the game signer; start then builds the activity
 * and waits until its busy and checkingHealth flags have both cleared. Tests click buttons and
 * poll with Host.await, which runs the main looper between checks so that background results reach
 * the views. Several tests stop and restart the server mid-test to reach the failure paths.
 */
package ru.telnoren.code116.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Sign-in, checks, city download, play and hand-over, through MainActivity against the stand-in serving release 10. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    static final String PASSWORD = "correct-horse-116";
    /**
     * The file the server offers as the city; tests copy it into place to imitate a finished
     * download, and compare hashes against it.
     */
    static final File CITY = new File("target/stand-in/city.obb");
    /**
     * Kept so tests can drive the lifecycle (pause, stop, restart, newIntent) of the activity that
     * start built.
     */
    ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        // 1 MiB a second: the 3 MiB city takes three seconds, so a pause lands mid-transfer.
        Host.startServer("--rate", "1048576");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        Host.stopServer();
    }

    @Before
    public void phone() throws Exception {
        Host.phone();
    }

    MainActivity start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        final MainActivity activity = controller.get();
        // Waiting for both flags lets the start-up version and service checks finish, so
        // assertions see their final texts.
        Host.await(() -> !activity.busy && !activity.checkingHealth);
        return activity;
    }

    /**
     * Builds the extras that sign in directly; expires is compared with System.currentTimeMillis,
     * so it is in milliseconds.
     */
    static Intent session(String token, String login, long expires) {
        return new Intent().putExtra("code116.session", token).putExtra("code116.login", login).putExtra("code116.expires", expires);
    }

    static Intent signedIn() {
        // A 40-character token with an hour left, which the activity accepts.
        return session("t".repeat(40), "player", System.currentTimeMillis() + 3_600_000);
    }

    static void await(MainActivity activity, String status) throws InterruptedException {
        // busy must clear as well, because a matching status text can show while work is still
        // running.
        Host.await(() -> !activity.busy && text(activity.status).equals(status));
    }

    /**
     * Fills the form, clicks the action button and waits for the work to finish; it asserts
     * nothing itself.
     */
    static void signIn(MainActivity activity, String login, String password) throws InterruptedException {
        activity.login.setText(login);
        activity.password.setText(password);
        activity.action.performClick();
        Host.await(() -> !activity.busy);
    }

    static String text(android.widget.TextView view) {
        return view.getText().toString();
    }

    @Test
    public void startBuildsScreenThenChecksVersionAndService() throws Exception {
        final MainActivity activity = start(new Intent());
        assertTrue(activity.hero.getChildAt(0) instanceof CityBackdrop);
        assertTrue(Host.texts(activity.getWindow().getDecorView()).containsAll(List.of("CODE 116",
                "●  Сервис входа доступен", "Вход в город", "Логин", "Пароль", "Войти", "Сайт Образец ↗")));
        assertEquals("Нужно загрузить файлы города", text(activity.status));
    }

    @Test
    public void serviceLineChecksAgainOnTap() throws Exception {
        final MainActivity activity = start(new Intent());
        // The server is down before the tap, so the fresh check fails; finally restarts it through
        // the class method so later tests still find it.
        Host.stopServer();
        try {
            activity.service.performClick();
            // Read right after the tap, before the looper runs, so the in-progress text must be
            // set during the click itself.
            assertEquals("●  Проверяем сервис входа…", text(activity.service));
            Host.await(() -> !activity.busy && !activity.checkingHealth);
            assertEquals("●  Сервис входа недоступен · повтори проверку", text(activity.service));
            // Nothing else was running, so the tap checked the version too.
            assertEquals("Не удалось проверить файлы игры", text(activity.status));
        } finally {
            startServer();
        }
        // A second tap with the server back must restore both the service line and the status.
        activity.service.performClick();
        Host.await(() -> !activity.busy && !activity.checkingHealth);
        assertEquals("●  Сервис входа доступен", text(activity.service));
        assertEquals("Нужно загрузить файлы города", text(activity.status));
    }

    @Test
    public void signInAndItsFailures() throws Exception {
        final MainActivity activity = start(new Intent());
        signIn(activity, "player", "");
        assertEquals("Введите логин и пароль.", text(activity.status));
        signIn(activity, "player", "wrong");
        assertEquals("Неверный логин или пароль.", text(activity.status));
        // A wrong password also clears the password field.
        assertEquals("", text(activity.password));
        // Six failed tries for the same login end on the too-many-attempts status.
        for (int i = 0; i < 5; i++) signIn(activity, "intruder", "guess");
        signIn(activity, "intruder", "guess");
        assertEquals("Слишком много попыток. Подожди немного.", text(activity.status));
        // With the server stopped, sign-in reports it unreachable and no session is kept.
        Host.stopServer();
        try {
            signIn(activity, "player", PASSWORD);
            assertEquals("Сервер входа недоступен. Попробуй ещё раз.", text(activity.status));
        } finally {
            startServer();
        }
        assertNull(activity.session);
        signIn(activity, "player", PASSWORD);
        assertEquals("Вход выполнен. Можно загрузить или запустить игру.", text(activity.status));
        assertEquals("Аккаунт · player", text(activity.account));
        // Success hides the form, and because no city file exists yet the action becomes the city
        // download.
        assertEquals(View.GONE, activity.loginForm.getVisibility());
        assertEquals("Скачать город", text(activity.action));
    }

    @Test
    public void changeAccountDropsSessionAndLogsOutOnServer() throws Exception {
        final MainActivity activity = start(new Intent());
        signIn(activity, "player", PASSWORD);
        // The token is kept to prove afterwards that the server forgot it.
        final AuthClient.Session old = activity.session;
        activity.signOut.performClick();
        assertNull(activity.session);
        assertEquals(View.VISIBLE, activity.loginForm.getVisibility());
        assertEquals("Войти", text(activity.action));
        // Waiting on an empty task relies on worker running tasks in submission order, so the
        // logout queued by the click has finished.
        activity.worker.submit(() -> { }).get();
        try {
            // Reusing the old token must fail with 401, which shows that the logout reached the
            // server.
            AuthClient.request("/api/auth/logout", "{}", old.token);
            fail("The server still knows the token");
        } catch (AuthClient.Failure forgotten) {
            assertEquals(401, forgotten.status);
        }
    }

    @Test
    public void checkFindsCityToDownloadReadyOrUntrusted() throws Exception {
        final MainActivity activity = start(signedIn());
        assertEquals("Нужно загрузить файлы города", text(activity.status));
        assertEquals("Скачать город", text(activity.action));
        // Copying the reference file into contentFile imitates a finished download; refresh then
        // reports it ready.
        Files.copy(CITY.toPath(), activity.contentFile().toPath());
        activity.refresh.performClick();
        await(activity, "Город готов к запуску");
        assertEquals("Играть", text(activity.action));
        // An app signed by anyone but the game's signer trusts no release.
        Host.sign(Host.certificate("tls"));
        // With the tls certificate as signer the check fails, and the action falls back to
        // checking for updates.
        activity.refresh.performClick();
        await(activity, "Не удалось проверить файлы игры");
        assertEquals("Проверить обновления", text(activity.action));
    }

    @Test
    public void downloadCityIntoObbFolder() throws Exception {
        final MainActivity activity = start(signedIn());
        final File city = activity.contentFile();
        // Two leftovers in the same folder, an OBB of another version and a .part named after a
        // different hash, must both be gone once the download completes.
        final File otherVersion = new File(city.getParentFile(), "main.9.com.elnetix.prototype.obb");
        final File stalePart = new File(city.getParentFile(), "0".repeat(64) + ".part");
        Files.write(otherVersion.toPath(), new byte[]{1});
        Files.write(stalePart.toPath(), new byte[]{2});
        activity.action.performClick();
        // Polls for the progress status during the transfer, which takes about three seconds at 1
        // MiB a second.
        Host.await(() -> text(activity.status).startsWith("Загрузка города · "));
        assertEquals(View.VISIBLE, activity.progress.getVisibility());
        assertEquals(View.VISIBLE, activity.pause.getVisibility());
        assertTrue(text(activity.transfer).contains(" / 3 МБ"));
        await(activity, "Город загружен и проверен");
        assertEquals("Играть", text(activity.action));
        // The bar's full scale is 1000, reached on completion.
        assertEquals(1000, activity.progress.getProgress());
        assertEquals(Release.hash(CITY), Release.hash(city));
        assertFalse(otherVersion.exists());
        assertFalse(stalePart.exists());
    }

    @Test
    public void pauseAndLeavingKeepPartialFileAndResumeWithRange() throws Exception {
        final MainActivity activity = start(signedIn());
        // The partial file is named after the content's SHA-256 with a .part suffix.
        final File partial = new File(activity.contentFile().getParentFile(), activity.content.contentSha256 + ".part");
        activity.action.performClick();
        // Waits for the first bytes so the pause lands mid-transfer.
        Host.await(() -> activity.downloadedBytes > 0);
        activity.pause.performClick();
        await(activity, "Загрузка приостановлена");
        final long paused = partial.length();
        // A length strictly between 0 and the full size shows the pause kept a partial file.
        assertTrue(paused > 0 && paused < activity.content.contentSize);
        assertEquals("Продолжить загрузку", text(activity.action));
        activity.action.performClick();
        Host.await(() -> activity.downloadedBytes > paused);
        // Leaving the screen, pause then stop, must pause the download just as the button does.
        controller.pause().stop();
        await(activity, "Загрузка приостановлена");
        final long left = partial.length();
        assertTrue(left > paused && left < activity.content.contentSize);
        controller.restart().resume();
        // After returning, the tap resumes from the bytes left on disk.
        activity.action.performClick();
        await(activity, "Город загружен и проверен");
        assertEquals(Release.hash(CITY), Release.hash(activity.contentFile()));
        // The server logs each request with its Range, so these lines prove that both resumptions
        // started at the partial file's length rather than at zero.
        assertTrue(Host.requests.contains("GET /files/city.obb bytes=" + paused + "-"));
        assertTrue(Host.requests.contains("GET /files/city.obb bytes=" + left + "-"));
    }

    @Test
    public void playChecksCityAndSessionThenHandsOver() throws Exception {
        final MainActivity activity = start(signedIn());
        final File city = activity.contentFile();
        Files.copy(CITY.toPath(), city.toPath());
        activity.refresh.performClick();
        await(activity, "Город готов к запуску");
        // A session with just over a minute left lapses while the test runs.
        controller.newIntent(session("t".repeat(40), "player", System.currentTimeMillis() + 61_000)
                .putExtra("code116.test.silent", true).putExtra("code116.test.unified", true));
        // The new intent is accepted with 61 seconds left, yet valid() turns false within the
        // wait; its silent and unified extras are used by the hand-over below.
        Host.await(() -> !activity.session.valid());
        // Play with a lapsed session drops it and asks the user to sign in again, without touching
        // the city.
        activity.action.performClick();
        assertEquals("Сессия истекла. Войди снова — город уже скачан.", text(activity.status));
        assertNull(activity.session);
        signIn(activity, "player", PASSWORD);
        assertEquals("Играть", text(activity.action));
        // Overwrites one byte in place while keeping the size, so the damage shows only in the
        // hash checked when Play is tapped.
        try (RandomAccessFile file = new RandomAccessFile(city, "rw")) {
            file.write(~file.read());
        }
        activity.action.performClick();
        await(activity, "Файлы города повреждены");
        // A damaged city turns the action back into a download.
        assertEquals("Скачать город", text(activity.action));
        Files.copy(CITY.toPath(), city.toPath(), StandardCopyOption.REPLACE_EXISTING);
        activity.refresh.performClick();
        await(activity, "Город готов к запуску");
        activity.action.performClick();
        // A successful hand-over finishes the launcher; the started intent carries the session,
        // login and expiry.
        Host.await(activity::isFinishing);
        final Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.unity3d.player.UnityPlayerActivity", game.getComponent().getClassName());
        assertEquals(activity.session.token, game.getStringExtra("code116.session"));
        assertEquals("player", game.getStringExtra("code116.login"));
        assertEquals(activity.session.expires, game.getLongExtra("code116.expires", 0));
        // The arguments follow the extras sent with the short session: silent gives -noaudio, and
        // unified gives the unified flag.
        assertEquals("-noaudio -force-gles30 -code116-public-unified", game.getStringExtra("unity"));
    }

    @Test
    public void sessionFromIntentSignsInAndBadOnesAreIgnored() throws Exception {
        final String token = "t".repeat(40);
        final long hour = System.currentTimeMillis() + 3_600_000;
        // The token's 31-character tail is refused, as are a 25-character login and a session with
        // only 59 seconds left, so none of them signs in.
        final MainActivity activity = start(session(token.substring(9), "player", hour));
        assertNull(activity.session);
        controller.newIntent(session(token, "p".repeat(25), hour));
        controller.newIntent(session(token, "player", System.currentTimeMillis() + 59_000));
        assertNull(activity.session);
        assertEquals(View.VISIBLE, activity.loginForm.getVisibility());
        // A valid session in a new intent signs in, and its extras are removed from the activity's
        // intent.
        controller.newIntent(session(token, "tester", hour));
        assertEquals("Аккаунт · tester", text(activity.account));
        assertFalse(activity.getIntent().hasExtra("code116.session"));
        // The same must hold when the session arrives with the starting intent rather than a later
        // one.
        final MainActivity started = start(session(token, "player", hour));
        assertEquals("Аккаунт · player", text(started.account));
        assertEquals(token, started.session.token);
        assertFalse(started.getIntent().hasExtra("code116.session"));
    }

    @Test
    public void websiteLinkOpensBrowser() throws Exception {
        final MainActivity activity = start(new Intent());
        final ArrayList<View> links = new ArrayList<>();
        // Finds the link by its visible text; the click must start a view intent for the site's
        // address.
        activity.getWindow().getDecorView().findViewsWithText(links, "Сайт Образец ↗", View.FIND_VIEWS_WITH_TEXT);
        links.get(0).performClick();
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://studio.example", opened.getDataString());
    }
}
