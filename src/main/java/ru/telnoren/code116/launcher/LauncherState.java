/*
 * Picks the single action for the launcher's main button from the login and install state, and
 * gives its Russian label.
 */
package ru.telnoren.code116.launcher;

public final class LauncherState {
    public enum Action {LOGIN, INSTALL, PLAY, CHECK, DOWNLOAD, UPDATE}

    /**
     * Checks run in priority order: login, then installing a ready package, then play. Play needs
     * a signed install at or above minimum and no newer known release. latest 0 means no release
     * is known yet. Example: logged in, not ready, installed 11, minimum 10, latest 12 gives
     * UPDATE.
     */
    public static Action action(boolean loggedIn, boolean ready, long installed,
            long latest, long minimum, boolean signed) {
        if (!loggedIn) return Action.LOGIN;
        if (ready) return Action.INSTALL;
        if (signed && installed >= minimum && (latest == 0 || installed >= latest)) return Action.PLAY;
        if (latest == 0) return Action.CHECK;
        return installed == 0 ? Action.DOWNLOAD : Action.UPDATE;
    }

    public static String label(Action action) {
        switch (action) {
            case LOGIN: return "Войти";
            case INSTALL: return "Установить игру";
            case PLAY: return "Играть";
            case CHECK: return "Проверить обновления";
            case UPDATE: return "Обновить игру";
            // The default branch covers DOWNLOAD.
            default: return "Скачать игру";
        }
    }
}
