/*
 * Pins LauncherState.action, which maps sign-in state and version numbers to the single action of
 * the main button, and pins the label that LauncherState.label gives each action.
 */
package ru.telnoren.code116.launcher;

import static org.junit.Assert.assertEquals;
import static ru.telnoren.code116.launcher.LauncherState.Action.CHECK;
import static ru.telnoren.code116.launcher.LauncherState.Action.DOWNLOAD;
import static ru.telnoren.code116.launcher.LauncherState.Action.INSTALL;
import static ru.telnoren.code116.launcher.LauncherState.Action.LOGIN;
import static ru.telnoren.code116.launcher.LauncherState.Action.PLAY;
import static ru.telnoren.code116.launcher.LauncherState.Action.UPDATE;
import static ru.telnoren.code116.launcher.LauncherState.action;

import org.junit.Test;

public class LauncherStateTest {
    @Test
    public void actionFollowsPriorityOrder() {
        // Neighbouring calls differ in one argument to fix the priority: a false first argument
        // gives LOGIN, then a true second argument gives INSTALL; a lower third number with a zero
        // fourth gives CHECK, a false last flag or a higher fourth gives UPDATE, and a zero third
        // gives DOWNLOAD.
        assertEquals(LOGIN, action(false, true, 10, 11, 10, true));
        assertEquals(INSTALL, action(true, true, 10, 11, 10, true));
        assertEquals(PLAY, action(true, false, 10, 10, 10, true));
        assertEquals(PLAY, action(true, false, 10, 0, 10, true));
        assertEquals(CHECK, action(true, false, 9, 0, 10, true));
        assertEquals(UPDATE, action(true, false, 10, 10, 10, false));
        assertEquals(UPDATE, action(true, false, 10, 11, 10, true));
        assertEquals(DOWNLOAD, action(true, false, 0, 11, 10, false));
    }

    @Test
    public void labelNamesEachAction() {
        // These strings must match the button texts that LauncherTest reads from the screen.
        assertEquals("Войти", LauncherState.label(LOGIN));
        assertEquals("Установить игру", LauncherState.label(INSTALL));
        assertEquals("Играть", LauncherState.label(PLAY));
        assertEquals("Проверить обновления", LauncherState.label(CHECK));
        assertEquals("Обновить игру", LauncherState.label(UPDATE));
        assertEquals("Скачать игру", LauncherState.label(DOWNLOAD));
    }
}
