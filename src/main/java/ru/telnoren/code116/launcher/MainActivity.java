/*
 * Builds the launcher's only screen in code, signs the player in, checks signed manifests,
 * downloads either the game package or the city content file, and then starts the game activity.
 * The UI state lives in plain fields: busy, downloading, contentReady, installReady, release,
 * content and session. These fields are written on the UI thread, and worker results reach them
 * through ui(). Network and file work runs on the single-thread worker, while health probes run on
 * their own executor so they never queue behind a long download. nextAction() derives the main
 * button's meaning from these fields, and controls() repaints every control from them, so each
 * state change is followed by a controls() call. The cancelled flag is set by the pause button,
 * onStop and onDestroy, and is passed to Downloader.download.
 */
package ru.telnoren.code116.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity {
    // Free space kept on top of the download itself.
    private static final long RESERVE_BYTES = 64L * 1024L * 1024L;
    /**
     * Height of the main and pause buttons in dp, converted to pixels through dp() in button().
     */
    private static final int ACTION_HEIGHT = 52;
    /**
     * Fraction of the screen height, measured in dp, given to the hero banner before it is clamped
     * to the range 175 to 225 dp in onCreate.
     */
    private static final float HERO_HEIGHT_SHARE = 0.25f;
    /**
     * Separate executor for health probes, so a probe started during a download runs at once
     * instead of waiting behind the download on worker.
     */
    final ExecutorService healthWorker = Executors.newSingleThreadExecutor();
    /**
     * Set while a probe is in flight and cleared in its ui() callback; checkHealth returns early
     * while it is set, even when forced.
     */
    boolean checkingHealth;
    /**
     * True while a worker task started by signIn, checkUnified, download, downloadContent or
     * playUnified runs; each of these returns early when it is set, and controls() disables the
     * inputs.
     */
    boolean busy;
    /**
     * Text shown on the main button while busy; each task sets it before calling controls().
     */
    String busyCaption = "Проверяем…";
    /**
     * True only during a package or content download; controls() uses it to show the pause button
     * and hide the refresh link.
     */
    boolean downloading;
    /**
     * Set when the content file passed validContent or finished downloading; playUnified refuses
     * to start without it.
     */
    boolean contentReady;
    /**
     * Set after a downloaded package passed its checks; it makes nextAction return INSTALL until
     * checkUnified clears it.
     */
    boolean installReady;
    /**
     * release holds the app manifest and content holds the content manifest; both are null until a
     * check succeeds and are reset to null when a check fails.
     */
    Release release, content;
    /**
     * Null means signed out, which makes nextAction return LOGIN whatever the download state.
     */
    AuthClient.Session session;
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Cleared at the start of each download and set by pause, onStop and onDestroy; failure
     * handlers read it to report a pause instead of an error.
     */
    final AtomicBoolean cancelled = new AtomicBoolean();
    final int ink = Color.rgb(14, 24, 29);
    final int mint = Color.rgb(120, 229, 203);
    TextView status, details, transfer, refresh, signOut, account, service;
    EditText login, password;
    LinearLayout loginForm;
    FrameLayout hero;
    ProgressBar progress;
    Button action, pause;
    /**
     * lastHealthCheck holds the elapsedRealtime milliseconds of the last probe start.
     * downloadedBytes holds the size of the current or partial download; when it is above zero,
     * the button reads as a resume and the progress bar stays visible.
     */
    long lastHealthCheck, downloadedBytes;

    /**
     * Marker exception thrown before a download starts, so the catch blocks can tell a lack of
     * free space apart from network or verification failures.
     */
    static final class SpaceFailure extends IOException {}

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(ink);
        getWindow().setNavigationBarColor(ink);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // fillViewport makes the column at least as tall as the screen, and the ScrollView lets it
        // scroll when SOFT_INPUT_ADJUST_RESIZE shrinks the window for the keyboard.
        ScrollView view = new ScrollView(this); view.setBackgroundColor(ink); view.setFillViewport(true);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(12), dp(20), dp(24)); root.setBackgroundColor(ink);
        view.addView(root); setContentView(view);

        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); root.addView(top);
        TextView mark = label(top, "ОБРАЗЕЦ  /  ИГРОВАЯ СТУДИЯ", 11, mint); mark.setLetterSpacing(0.13f);
        mark.setLayoutParams(new LinearLayout.LayoutParams(0, dp(38), 1)); mark.setGravity(Gravity.CENTER_VERTICAL);
        TextView age = label(top, "18+", 12, Color.LTGRAY); age.setLayoutParams(new LinearLayout.LayoutParams(dp(38), dp(38))); age.setGravity(Gravity.CENTER);

        hero = new FrameLayout(this);
        // Converts the display height to dp, takes a quarter and clamps it. For example, 2400 px
        // at density 3 is 800 dp, giving 200 dp. A 600 dp screen gives 150, which is raised to
        // 175.
        int heroHeight = Math.max(175, Math.min(225, (int) (getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density * HERO_HEIGHT_SHARE)));
        root.addView(hero, new LinearLayout.LayoutParams(MATCH_PARENT, dp(heroHeight)));
        hero.addView(new CityBackdrop(this), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        TextView logo = new TextView(this); logo.setText("CODE 116"); logo.setTextSize(42);
        logo.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD)); logo.setTextColor(Color.WHITE); logo.setLetterSpacing(-0.025f);
        FrameLayout.LayoutParams logoLayout = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP); logoLayout.setMargins(dp(20), dp(12), dp(14), 0);
        hero.addView(logo, logoLayout);
        TextView caption = new TextView(this); caption.setText("ТВОЙ ГОРОД. ТВОЯ ИСТОРИЯ.\nКадр из игры · закрытая альфа"); caption.setTextColor(Color.WHITE); caption.setTextSize(12); caption.setLineSpacing(dp(6), 1f);
        FrameLayout.LayoutParams captionLayout = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM); captionLayout.setMargins(dp(20), 0, dp(16), dp(18));
        hero.addView(caption, captionLayout);

        service = label(root, "●  Проверяем сервис входа…", 12, Color.LTGRAY); service.setMinHeight(dp(40)); service.setGravity(Gravity.CENTER_VERTICAL);
        // Tapping the service row forces a new probe and, when no task is running, also repeats
        // the version and content check.
        service.setFocusable(true); service.setOnClickListener(clicked -> { checkHealth(true); if (!busy) check(); });
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(18), dp(4), dp(18), dp(18));
        GradientDrawable cardShape = new GradientDrawable(); cardShape.setColor(Color.rgb(22, 38, 43)); cardShape.setCornerRadius(dp(20)); cardShape.setStroke(dp(1), Color.rgb(43, 62, 65));
        card.setBackground(cardShape);
        LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); cardLayout.topMargin = dp(14); root.addView(card, cardLayout);
        account = label(card, "Вход в город", 20, Color.WHITE); account.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        loginForm = new LinearLayout(this); loginForm.setOrientation(LinearLayout.VERTICAL); card.addView(loginForm);
        login = field(loginForm, "Логин", false); password = field(loginForm, "Пароль", true);
        label(loginForm, "Регистрация пока закрыта. Аккаунт выдаёт разработчик.", 12, Color.LTGRAY);
        status = label(card, "Проверяем версию игры…", 14, Color.WHITE);
        details = label(card, "Одна игра, одно приложение. Город загрузится сюда.", 12, Color.LTGRAY);
        transfer = label(card, "", 13, mint); transfer.setVisibility(View.GONE);
        // A maximum of 1000 gives tenth-of-a-percent resolution; the download callbacks set 1000 *
        // bytes / total.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(1000); progress.setProgressTintList(ColorStateList.valueOf(mint));
        LinearLayout.LayoutParams progressLayout = new LinearLayout.LayoutParams(MATCH_PARENT, dp(7)); progressLayout.topMargin = dp(12); card.addView(progress, progressLayout);
        action = button(card, "Войти", this::primary);
        // Only sets the shared flag and disables itself. The running download then ends through
        // its failure path, which reports a pause because cancelled is checked first.
        pause = button(card, "Приостановить", () -> { cancelled.set(true); pause.setEnabled(false); });
        pause.setTextColor(mint); pause.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout accountActions = new LinearLayout(this); accountActions.setGravity(Gravity.CENTER_VERTICAL); card.addView(accountActions);
        // Repeats the full check and forces a health probe; controls() hides this link while
        // signed out or downloading.
        refresh = link(accountActions, "Проверить обновления", () -> { check(); checkHealth(true); });
        signOut = link(accountActions, "Сменить аккаунт", this::signOut);
        label(root, "ЕДИНОЕ ПРИЛОЖЕНИЕ · СБОРКА 10", 11, mint).setLetterSpacing(0.1f);
        TextView title = label(root, "Город всегда под рукой", 19, Color.WHITE); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        label(root, "01  Вход и игра в одном приложении\n02  Город загружается внутри, без второй установки\n03  Пауза и продолжение скачивания\n04  Проверка файлов перед запуском", 14, Color.LTGRAY).setLineSpacing(dp(7), 1f);
        LinearLayout website = new LinearLayout(this); root.addView(website); link(website, "Сайт Образец ↗", () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example"))));
        label(root, "Бесплатная альфа · без рекламы и покупок\nЕдиный клиент 1.8 · Android 8+ · тестовая сборка", 11, Color.rgb(136, 157, 161));

        // Keeps content clear of system bars and the keyboard; the hero hides while typing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) root.setOnApplyWindowInsetsListener((panel, insets) -> {
            // Reads the system bar and keyboard insets separately, so the bottom padding can use
            // whichever is taller.
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()); Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
            // The bottom padding is the larger of the bar and keyboard insets, not their sum. With
            // 48 px of bars and 900 px of keyboard, it is dp(18) + 900.
            panel.setPadding(dp(20) + bars.left, dp(8) + bars.top, dp(20) + bars.right, dp(18) + Math.max(bars.bottom, keyboard.bottom));
            // Hides the banner while the keyboard is shown to leave room for the login fields. The
            // insets are returned unconsumed.
            hero.setVisibility(insets.isVisible(WindowInsets.Type.ime()) ? View.GONE : View.VISIBLE); return insets;
        });
        // acceptSession runs first so a session passed in the launching intent is already set when
        // check() repaints the controls and picks the next action.
        acceptSession(); check(); checkHealth(true);
    }

    /**
     * Each link takes an equal-weight share of its row and is at least 48 dp tall; the returned
     * view lets callers toggle visibility and enabled state.
     */
    TextView link(LinearLayout root, String caption, Runnable click) { TextView view = new TextView(this); view.setText(caption); view.setTextSize(12); view.setTextColor(mint); view.setGravity(Gravity.CENTER); view.setMinHeight(dp(48)); view.setPadding(dp(4), dp(6), dp(4), dp(6)); view.setFocusable(true); view.setOnClickListener(clicked -> click.run()); root.addView(view, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); return view; }
    /**
     * Rounds to the nearest whole pixel. For example, 20 dp at density 2.75 gives 55 px.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    TextView label(LinearLayout root, String value, int size, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); layout.topMargin = dp(12); root.addView(view, layout); return view; }
    /**
     * The secret field uses the password variation and a 128-character cap. The login field uses
     * the visible-password variation and a 24-character cap, which matches the name limit in
     * acceptSession. State saving and autofill are switched off, so typed text is not restored
     * after the activity is recreated.
     */
    EditText field(LinearLayout root, String caption, boolean secret) { EditText view = new EditText(this); view.setHint(caption); view.setContentDescription(caption); view.setTextColor(Color.WHITE); view.setHintTextColor(Color.LTGRAY); view.setSingleLine(true); view.setInputType((secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) | InputType.TYPE_CLASS_TEXT); view.setFilters(new InputFilter[]{new InputFilter.LengthFilter(secret ? 128 : 24)}); view.setSaveEnabled(false); view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); root.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, dp(54))); return view; }
    /**
     * Builds a full-width rounded button in the accent colour; the click is forwarded to the given
     * Runnable.
     */
    Button button(LinearLayout root, String caption, Runnable click) { Button view = new Button(this); view.setText(caption); view.setAllCaps(false); view.setTextSize(16); view.setTextColor(ink); GradientDrawable shape = new GradientDrawable(); shape.setColor(mint); shape.setCornerRadius(dp(14)); view.setBackground(shape); LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, dp(ACTION_HEIGHT)); layout.topMargin = dp(12); root.addView(view, layout); view.setOnClickListener(clicked -> click.run()); return view; }
    /**
     * Posts the block to the UI thread and drops it if the activity has been destroyed, so worker
     * results that arrive after onDestroy never touch dead views.
     */
    void ui(Runnable block) { runOnUiThread(() -> { if (!isDestroyed()) block.run(); }); }

    /**
     * Returns the installed game package with its signing data, choosing the flag by API level, or
     * null when it is not installed.
     */
    PackageInfo installed() { try { return getPackageManager().getPackageInfo(BuildConfig.GAME_PACKAGE, Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES); } catch (PackageManager.NameNotFoundException missing) { return null; } }
    /**
     * A missing package counts as version 0, so any manifest with a positive version is treated as
     * newer.
     */
    long version(PackageInfo packageInfo) { return packageInfo == null ? 0 : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode; }
    /**
     * Returns true only when the package name matches GAME_PACKAGE and there is exactly one signer
     * whose certificate SHA-256, as hex, equals GAME_CERT_SHA256. A null package, several signers
     * or any exception gives false.
     */
    boolean trusted(PackageInfo packageInfo) { if (packageInfo == null || !BuildConfig.GAME_PACKAGE.equals(packageInfo.packageName)) return false; try { Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signatures; return signatures != null && signatures.length == 1
            && Release.hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()))
                    .equals(BuildConfig.GAME_CERT_SHA256); } catch (Exception ignored) { return false; } }

    /**
     * Checked in priority order: LOGIN, INSTALL, UPDATE, CHECK, then PLAY or DOWNLOAD. For
     * example, when signed in with release.version 12 and version 11 installed, the result is
     * UPDATE before content is even considered.
     */
    LauncherState.Action nextAction() { PackageInfo current = installed();
        if (session == null) return LauncherState.Action.LOGIN;
        if (installReady) return LauncherState.Action.INSTALL;
        if (release != null && release.version > version(current)) return LauncherState.Action.UPDATE;
        if (content == null) return LauncherState.Action.CHECK;
        return contentReady ? LauncherState.Action.PLAY : LauncherState.Action.DOWNLOAD; }

    /**
     * Repaints every control from the state fields; callers invoke it after each state change, so
     * it must stay free of side effects.
     */
    void controls() { boolean signedIn = session != null; loginForm.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        signOut.setVisibility(signedIn ? View.VISIBLE : View.GONE); account.setText(signedIn ? "Аккаунт · " + session.login : "Вход в город");
        login.setEnabled(!busy); password.setEnabled(!busy); signOut.setEnabled(!busy); signOut.setAlpha(busy ? 0.4f : 1f);
        refresh.setEnabled(!busy); refresh.setAlpha(busy ? 0.4f : 1f);
        // In the DOWNLOAD state, the caption switches to the resume text once any bytes exist; the
        // other actions take their text from LauncherState.label.
        action.setText(busy ? busyCaption : nextAction() == LauncherState.Action.DOWNLOAD
                ? (downloadedBytes > 0 ? "Продолжить загрузку" : "Скачать город") : LauncherState.label(nextAction())); action.setEnabled(!busy); action.setAlpha(busy ? 0.5f : 1f);
        refresh.setVisibility(signedIn && !downloading ? View.VISIBLE : View.GONE); pause.setVisibility(downloading ? View.VISIBLE : View.GONE);
        // The progress bar also stays visible while paused with a partial file, so the saved
        // progress remains on screen.
        pause.setEnabled(!cancelled.get()); progress.setVisibility(downloading || downloadedBytes > 0 ? View.VISIBLE : View.GONE); }

    void checkHealth(boolean force) {
        // Skips the probe while one is in flight. An unforced call is also skipped within 60
        // seconds of the last start, so onResume does not hammer the service.
        long now = SystemClock.elapsedRealtime(); if (checkingHealth || !force && now - lastHealthCheck < 60_000) return;
        checkingHealth = true; lastHealthCheck = now; service.setText("●  Проверяем сервис входа…"); service.setTextColor(Color.LTGRAY);
        // Only the outcome of the request matters: any exception from Downloader.small marks the
        // service unavailable, and the response body is ignored.
        healthWorker.execute(() -> { boolean ready; try { Downloader.small(BuildConfig.API_URL + "/health/ready"); ready = true; } catch (Exception ignored) { ready = false; }
            final boolean available = ready; ui(() -> { checkingHealth = false;
                service.setText(available ? "●  Сервис входа доступен" : "●  Сервис входа недоступен · повтори проверку");
                service.setTextColor(available ? mint : Color.rgb(247, 184, 130)); }); });
    }

    /**
     * Login is trimmed but the password is used as typed; empty input is rejected before any
     * network call.
     */
    void signIn() { if (busy) return; checkHealth(true); String name = login.getText().toString().trim(); String secret = password.getText().toString();
        if (name.isEmpty() || secret.isEmpty()) { status.setText("Введите логин и пароль."); return; }
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(password.getWindowToken(), 0); busy = true; busyCaption = "Входим…"; controls(); status.setText("Входим на сервер…");
        // Runs the login on worker; both the success and failure callbacks clear the password
        // field and reset busy.
        worker.execute(() -> { try { AuthClient.Session received = AuthClient.login(name, secret); ui(() -> {
            session = received; busy = false; password.setText(""); status.setText("Вход выполнен. Можно загрузить или запустить игру."); controls(); }); }
            catch (Exception failure) { ui(() -> { busy = false; password.setText(""); status.setText(
                    failure instanceof AuthClient.Failure && ((AuthClient.Failure) failure).status == HttpURLConnection.HTTP_UNAUTHORIZED ? "Неверный логин или пароль."
                    : failure instanceof AuthClient.Failure && ((AuthClient.Failure) failure).status == 429 ? "Слишком много попыток. Подожди немного."
                    : "Сервер входа недоступен. Попробуй ещё раз."); controls(); }); } }); }

    /**
     * Clears the local session and repaints at once, then sends the logout for the old session on
     * worker without waiting for its result.
     */
    void signOut() { if (busy) return; AuthClient.Session old = session; session = null; password.setText(""); controls(); status.setText("Войдите в другой аккаунт."); worker.execute(() -> AuthClient.logout(old)); }

    void play() { playUnified(); }

    /**
     * UPDATE and DOWNLOAD both fall to the default branch, which is download(); download then
     * decides between the package and the content file.
     */
    void primary() { if (busy) return; switch (nextAction()) {
        case LOGIN: signIn(); break; case CHECK: check(); checkHealth(true); break; case PLAY: play(); break; case INSTALL: install(); break; default: download(); break; } }
    void check() { checkUnified(); }

    // Standalone launcher release check; not reached from the current flow.
    private void verifyRelease() { try { Release found = Release.verify(
            Downloader.small(BuildConfig.MANIFEST_URL), Downloader.small(BuildConfig.MANIFEST_URL + ".sig"), BuildConfig.PUBLIC_KEY, BuildConfig.MANIFEST_URL,
            BuildConfig.GAME_PACKAGE, System.currentTimeMillis() / 1000, true);
        if (found.minSdk > Build.VERSION.SDK_INT || !found.certificate.equals(BuildConfig.GAME_CERT_SHA256)) throw new IOException("Unsupported release");
        ui(() -> { release = found; busy = false; long installed = version(installed());
            status.setText(installed >= found.version ? "Игра установлена" : "Доступна версия " + found.name);
            details.setText(installed >= found.version && trusted(installed())
                    ? ("Клиент " + found.name + " · сборка " + found.version + ". Нажми «Играть», чтобы войти в город.")
                    : String.format(Locale.ROOT, "Клиент %.0f МБ · обновления целиком.\nОставь 3 ГБ свободного места. При сворачивании загрузка приостанавливается.",
                            found.size / 1_048_576.0)); controls(); }); }
        catch (Exception ignored) { ui(() -> { busy = false; release = null; status.setText("Обновление пока недоступно");
            details.setText("Проверь подключение. Уже установленную актуальную игру можно запустить ниже."); controls(); }); } }

    /**
     * Goes to the content download when content is known and no newer app release exists. For
     * example, with release.version 11 and version 11 installed, it calls downloadContent; with
     * 12, it downloads the package.
     */
    void download() { if (content != null && (release == null || release.version <= version(installed()))) { downloadContent(); return; }
        if (busy || release == null) return; Release selected = release; downloading = true; busy = true; busyCaption = "Загружаем…"; cancelled.set(false);
        controls(); status.setText("Загружаем город…"); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); TransferMeter meter = new TransferMeter();
        worker.execute(() -> { try {
            // The partial file is named after the expected hash, so a different release never
            // resumes another release's bytes.
            File partial = new File(getFilesDir(), selected.sha256 + ".part"); File finished = new File(getFilesDir(), "game.apk");
            // Deletes partial files left by other releases before starting.
            File[] old = getFilesDir().listFiles(); if (old != null) for (File found : old) if (found.getName().endsWith(".part") && !found.equals(partial)) found.delete();
            // An existing game.apk is reused only when both its size and its hash match the
            // selected release; otherwise it is deleted below.
            boolean reuse = finished.isFile() && finished.length() == selected.size && Release.hash(finished).equals(selected.sha256);
            if (finished.exists() && !reuse) finished.delete();
            // Free space needed for the download. With a 500 MB package, no reuse and 200 MB
            // already partial, it is 500 + 300 + 64 = 864 MB; with reuse, it is 500 + 64.
            long need = selected.size + (reuse ? 0 : Math.max(0, selected.size - partial.length())) + RESERVE_BYTES;
            if (getFilesDir().getUsableSpace() < need) throw new SpaceFailure();
            // The progress callback runs on the download thread: the meter is sampled there, and
            // only the resulting text and numbers are posted to the UI.
            Downloader.download(selected.url, selected.size, selected.sha256, partial, finished, cancelled, (bytes, total) -> {
                meter.sample(bytes, SystemClock.elapsedRealtime()); String speed = meter.text(bytes, total); ui(() -> { downloadedBytes = bytes;
                    progress.setVisibility(View.VISIBLE); transfer.setVisibility(View.VISIBLE); transfer.setText(speed);
                    // Computed in long arithmetic before the cast. For example, 250 MB of 500 MB
                    // gives 500 of 1000.
                    progress.setProgress((int)(1000 * bytes / total));
                    status.setText(bytes >= total ? "Проверяем файл…" : "Загрузка · " + (100 * bytes / total) + "%"); }); });
            // Reads the signing data of the finished archive so it can be checked before
            // installation is offered.
            PackageInfo archive = getPackageManager().getPackageArchiveInfo(finished.getPath(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            // Rejects the archive unless trusted() accepts it and its version equals the
            // manifest's, and also rejects it when the installed version is already higher.
            if (!trusted(archive) || version(archive) != selected.version || version(installed()) > selected.version) throw new IOException("Wrong package");
            // Enables INSTALL through installReady and lets the screen sleep again.
            ui(() -> { downloading = false; busy = false; installReady = true; controls(); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                status.setText("Файл проверен. Установи игру."); details.setText("Файл проверен. После установки вернись сюда и нажми «Играть». Прежние игровые данные сохранятся."); }); }
        catch (Exception failure) { ui(() -> { downloading = false; busy = false; controls(); if (cancelled.get() && downloadedBytes > 0) transfer.setText(String.format(Locale.ROOT, "%.0f МБ скачано · пауза", downloadedBytes / 1_048_576.0));
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); status.setText(cancelled.get() ? "Загрузка приостановлена" : failure instanceof SpaceFailure ? "Недостаточно свободного места" : "Не удалось завершить загрузку");
            details.setText(failure instanceof SpaceFailure ? "Освободи место для файла и его установки (ориентир — 3 ГБ), затем повтори загрузку."
                    : "Скачанное сохранено. Нажми главную кнопку, чтобы продолжить. Повреждённые файлы не устанавливаются."); }); } }); }

    /**
     * Installation requires the unknown-sources permission for this app. Without it, a dialog
     * offers the settings screen and the user must tap install again after returning.
     */
    void install() { if (!getPackageManager().canRequestPackageInstalls()) {
        new AlertDialog.Builder(this).setTitle("Разрешение Android").setMessage("Разреши установку из Code 116, затем вернись и нажми «Установить игру».")
            .setPositiveButton("Настройки", (dialog, which) -> startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))))
            .setNegativeButton("Позже", null).show(); return; }
        // Hands the package to the system installer through the URI from ApkProvider, granting
        // read access for that URI.
        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(ApkProvider.uri(this), "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); }

    /**
     * Replaces the stored intent so acceptSession reads the new extras, then repaints for a
     * possibly new session.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); acceptSession(); controls(); }
    /**
     * After returning from the installer or settings, the screen is repainted and a health probe
     * is run if a minute has passed. The null check skips this before the views exist.
     */
    @Override protected void onResume() { super.onResume(); if (action != null) { controls(); checkHealth(false); } }

    /**
     * The content file lives in the OBB directory and is named after the installed version and
     * this app's package. For example, version 11 gives main.11.<package>.obb. It throws when the
     * directory cannot be created.
     */
    File contentFile() throws IOException { File directory = getObbDir(); if (directory == null || !directory.isDirectory() && !directory.mkdirs()) throw new IOException("Storage unavailable"); return new File(directory, "main." + version(installed()) + "." + getPackageName() + ".obb"); }

    /**
     * Fetches the manifest and its .sig file and passes both to Release.verify with the current
     * Unix time in seconds; the device must meet minSdk and the certificate must equal
     * GAME_CERT_SHA256.
     */
    Release readRelease(String address) throws Exception { Release found = Release.verify(
            Downloader.small(address), Downloader.small(address + ".sig"), BuildConfig.PUBLIC_KEY, address,
            BuildConfig.GAME_PACKAGE, System.currentTimeMillis() / 1000, true);
        if (found.minSdk > Build.VERSION.SDK_INT || !found.certificate.equals(BuildConfig.GAME_CERT_SHA256)) throw new IOException("Unsupported release");
        return found; }
    /**
     * Requires the manifest version to equal the installed version, a positive size, a matching
     * file length, and then a matching hash. The full-file hash runs last and is meant for the
     * worker thread.
     */
    boolean validContent(Release found) throws Exception { File file = contentFile();
        return found != null && found.version == version(installed()) && found.contentSize > 0 && file.isFile()
                && file.length() == found.contentSize && Release.hash(file).equals(found.contentSha256); }

    /**
     * Runs the whole check on worker. First the installed package, then the app manifest, then the
     * content manifest and the local content file.
     */
    void checkUnified() { if (busy) return; busy = true; busyCaption = "Проверяем…"; controls(); status.setText("Проверяем приложение и файлы города…");
        // Fails the whole check when the installed package does not pass trusted(), which includes
        // when it is missing.
        worker.execute(() -> { try { if (!trusted(installed())) throw new IOException("Wrong signing key");
            // A newer app version ends the check before the content manifest is fetched; content
            // is cleared so nextAction returns UPDATE.
            Release app = readRelease(BuildConfig.MANIFEST_URL); if (app.version > version(installed())) {
                ui(() -> { release = app; content = null; contentReady = false; busy = false; controls(); status.setText("Доступна новая версия приложения");
                    details.setText("Обнови приложение до " + app.name + ". Аккаунт и персонаж сохранятся."); }); return; }
            Release city = readRelease(BuildConfig.CONTENT_MANIFEST_URL);
            // The content manifest must target exactly the installed version and carry a non-zero
            // size.
            if (city.version != version(installed()) || city.contentSize == 0) throw new IOException("Wrong content version");
            // When the content is not ready, the size of any partial file is read so the button
            // can offer to resume. A missing file gives 0.
            boolean cityReady = validContent(city); long partial = cityReady ? 0 : new File(contentFile().getParentFile(), city.contentSha256 + ".part").length();
            // installReady is cleared here, so a finished package install no longer keeps the
            // INSTALL action.
            ui(() -> { release = app; content = city; contentReady = cityReady; downloadedBytes = partial; busy = false; installReady = false;
                controls(); status.setText(cityReady ? "Город готов к запуску" : "Нужно загрузить файлы города");
                details.setText(cityReady ? "Войди и нажми «Играть». Второе приложение не требуется."
                        : String.format(Locale.ROOT, "Файлы города: %.0f МБ. Скачиваются один раз для этой версии. При сворачивании — пауза с сохранением прогресса.", city.contentSize / 1_048_576.0)); });
        } catch (Exception ignored) { ui(() -> { busy = false; release = null; content = null; contentReady = false; controls();
            status.setText("Не удалось проверить файлы игры"); details.setText("Проверь интернет и повтори проверку. Недокачанный город не запустится."); }); } }); }

    /**
     * Uses the content fields of the current manifest; it returns at once when no content manifest
     * has been read.
     */
    void downloadContent() { if (busy || content == null) return; Release selected = content; downloading = true; busy = true;
        busyCaption = "Скачиваем город…"; cancelled.set(false); controls(); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); TransferMeter meter = new TransferMeter();
        worker.execute(() -> { try { File finished = contentFile(); File partial = new File(finished.getParentFile(), selected.contentSha256 + ".part");
            // Only the missing bytes plus the reserve are needed. For example, a 2000 MB file with
            // 1500 MB partial needs 500 + 64 = 564 MB.
            long need = Math.max(0, selected.contentSize - partial.length()) + RESERVE_BYTES;
            if (finished.getParentFile().getUsableSpace() < need) throw new SpaceFailure();
            // Progress reporting mirrors the package download; the partial file sits next to the
            // target file and is named after its hash.
            Downloader.download(selected.contentUrl, selected.contentSize, selected.contentSha256, partial, finished, cancelled, (bytes, total) -> {
                meter.sample(bytes, SystemClock.elapsedRealtime()); String speed = meter.text(bytes, total); ui(() -> { downloadedBytes = bytes;
                    progress.setVisibility(View.VISIBLE); transfer.setVisibility(View.VISIBLE); transfer.setText(speed);
                    progress.setProgress((int)(1000 * bytes / total)); status.setText(bytes >= total ? "Проверяем город…" : "Загрузка города · " + (100 * bytes / total) + "%"); }); });
            // Drop city files of other versions and stale partial downloads.
            File[] files = finished.getParentFile().listFiles(); if (files != null) for (File old : files) if (!old.equals(finished)
                    && (old.getName().matches("main\\.[0-9]+\\.com\\.elnetix\\.prototype\\.obb") || old.getName().matches("[a-f0-9]{64}\\.part"))) old.delete();
            // Marks the content ready only after Downloader.download has returned normally for the
            // expected hash.
            ui(() -> { downloading = false; busy = false; contentReady = true; controls(); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                status.setText("Город загружен и проверен"); details.setText("Нажми «Играть». Дополнительная установка не нужна."); }); }
        catch (Exception failure) { ui(() -> { downloading = false; busy = false; contentReady = false; controls(); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            status.setText(cancelled.get() ? "Загрузка приостановлена" : failure instanceof SpaceFailure ? "Недостаточно места" : "Загрузка не завершена");
            details.setText(failure instanceof SpaceFailure ? "Освободи место и повтори загрузку." : "Можно продолжить скачивание. Повреждённые файлы не используются."); }); } }); }

    /**
     * Reads the session extras and then removes them from the stored intent, so a later call for
     * the same intent finds nothing.
     */
    void acceptSession() { Intent received = getIntent(); String token = received.getStringExtra("code116.session");
        String name = received.getStringExtra("code116.login"); long expires = received.getLongExtra("code116.expires", 0);
        received.removeExtra("code116.session"); received.removeExtra("code116.login"); received.removeExtra("code116.expires");
        // Accepts a session only with a token of 32 to 1024 characters, a login of at most 24
        // characters and an expiry more than 60 seconds ahead; otherwise the current session is
        // left unchanged.
        if (token != null && token.length() >= 32 && token.length() <= 1024 && name != null && name.length() <= 24
                && expires > System.currentTimeMillis() + 60_000) session = new AuthClient.Session(token, name, expires); }

    /**
     * Starts only when idle, signed in and holding a content manifest whose file was found ready.
     */
    void playUnified() { if (busy || session == null || !contentReady || content == null) return;
        // An expired session sends the user back to sign in while keeping the downloaded content.
        if (!session.valid()) { session = null; controls(); status.setText("Сессия истекла. Войди снова — город уже скачан."); return; }
        busy = true; busyCaption = "Проверяем город…"; controls();
        // Re-hashes the content file just before launch, so a file changed since the check is
        // caught.
        worker.execute(() -> { try { if (!validContent(content)) throw new IOException("Invalid city file"); ui(() -> {
            // Starts the Unity player activity by class name and passes the session as extras;
            // test flags in the launching intent add a command-line string under the "unity"
            // extra.
            busy = false; Intent intent = new Intent().setClassName(this, "com.unity3d.player.UnityPlayerActivity");
            intent.putExtra("code116.session", session.token); intent.putExtra("code116.login", session.login);
            intent.putExtra("code116.expires", session.expires); if (getIntent().getBooleanExtra("code116.test.silent", false))
                intent.putExtra("unity", "-noaudio -force-gles30"
                        + (getIntent().getBooleanExtra("code116.test.unified", false) ? " -code116-public-unified" : ""));
            // Finishes after starting the game, so the launcher does not remain behind it. A
            // failed hash clears contentReady and offers a new download.
            startActivity(intent); finish(); }); } catch (Exception ignored) { ui(() -> { busy = false; contentReady = false; controls();
                status.setText("Файлы города повреждены"); details.setText("Нажми «Скачать город», чтобы восстановить файлы."); }); } }); }

    /**
     * Leaving the screen stops any running download through the shared flag; progress stays in the
     * partial file.
     */
    @Override protected void onStop() { super.onStop(); cancelled.set(true); }
    /**
     * Clears the session, and shutdownNow interrupts running tasks on both executors; their late
     * callbacks are dropped by ui().
     */
    @Override protected void onDestroy() { cancelled.set(true); session = null; worker.shutdownNow(); healthWorker.shutdownNow(); super.onDestroy(); }
}
