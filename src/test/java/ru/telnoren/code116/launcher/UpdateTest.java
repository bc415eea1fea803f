/*
 * Runs the app-update flow end to end: each test starts the server through Host with a release
 * version, opens a signed-in MainActivity and presses the update action, then waits until the
 * activity is no longer busy. Version 11 must leave a verified game.apk with the same hash as the
 * served file, and version 12 must end in a failed download. The install test then takes both
 * permission branches and checks what the installer receives.
 */
package ru.telnoren.code116.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** App update and install, through MainActivity against the stand-in serving the version 11 APK. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Reference copy of the served APK, compared with the downloaded game.apk and with what the
     * installer can read.
     */
    static final String APK = "target/stand-in/game.apk";

    @Before
    public void phone() throws Exception {
        Host.phone();
    }

    @After
    public void stopServer() throws Exception {
        // update starts a server in every test, and @After runs even when the test fails, so none
        // is left running.
        Host.stopServer();
    }

    /** Signs in, checks and presses "Обновить игру" against a release of the given version. */
    static MainActivity update(String version) throws Exception {
        Host.startServer("--version", version);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, LauncherTest.signedIn()).setup().get();
        // The action only reads "Обновить игру" once the check has reported a newer app version.
        LauncherTest.await(activity, "Доступна новая версия приложения");
        assertEquals("Обновить игру", LauncherTest.text(activity.action));
        Host.reportArchive(new File(activity.getFilesDir(), "game.apk"), APK);
        activity.action.performClick();
        Host.await(() -> !activity.busy);
        return activity;
    }

    @Test
    public void updateDownloadsAndVerifiesApk() throws Exception {
        final MainActivity activity = update("11");
        assertEquals("Файл проверен. Установи игру.", LauncherTest.text(activity.status));
        assertEquals("Установить игру", LauncherTest.text(activity.action));
        assertEquals(Release.hash(new File(APK)), Release.hash(new File(activity.getFilesDir(), "game.apk")));
    }

    @Test
    public void packageOfAnotherVersionIsRejected() throws Exception {
        // Version 12 puts versionCode 12 in the signed manifest while the served APK stays at 11,
        // so the file must be refused.
        final MainActivity activity = update("12");
        assertEquals("Не удалось завершить загрузку", LauncherTest.text(activity.status));
        assertNotEquals("Установить игру", LauncherTest.text(activity.action));
    }

    @Test
    public void installHandsApkToInstallerOrAsksForPermission() throws Exception {
        final MainActivity activity = update("11");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        activity.action.performClick();
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Разрешение Android", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polled rather than read at once because the settings screen need not be started within
        // the click.
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        final Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.elnetix.prototype", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.action.performClick();
        final Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A content URI with a read grant lets the installer open the APK without a file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(new File(APK).toPath()), in.readAllBytes());
        }
        // The URI must not reveal where the app's private files folder lies.
        assertFalse(install.getDataString().contains(activity.getFilesDir().getPath()));
    }
}
