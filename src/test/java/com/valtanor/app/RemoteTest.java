/*
 * Runs the phone remote against a Desktop started before each test and stopped after it, with its
 * pairings in a new temporary folder. paired() picks the discovered computer, types desktop.code()
 * and waits for the mixer, and most tests start from there. The screen is checked with User.await
 * and pause, which let real time pass and poll for up to 8 s. The computer's side is checked
 * through desktop.describe(). Stopping the desktop, starting a new one on the same pairings file,
 * or calling revoke() drive the connection cases.
 */
package com.valtanor.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import desktop.Desktop;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The phone remote against the desktop stand-in on this machine (discovery on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class RemoteTest {

    /**
     * A fresh folder per test, so no pairing carries over from one test to the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Kept so a second Desktop can be started on the same saved pairings.
     */
    private File pairings;
    private Desktop desktop;

    @Before
    public void startDesktop() throws Exception {
        pairings = new File(tmp.getRoot(), "pairings");
        desktop = new Desktop(pairings);
        desktop.start();
    }

    @After
    public void stopDesktop() {
        desktop.stop();
    }

    private User paired() throws Exception {
        User u = new User(MainActivity.TAB_REMOTE);
        u.await("ROG VOICE stand-in").tap("ROG VOICE stand-in").await("Код с компьютера");
        return u.type(desktop.code()).await("Микрофон включён");
    }

    @Test
    public void pairsOnlyWithTheComputersCode() throws Exception {
        User u = new User(MainActivity.TAB_REMOTE);
        u.await("ROG VOICE stand-in").tap("ROG VOICE stand-in").await("Код с компьютера");
        // Another tab and back asks for levels; a phone not yet paired must not be told it was forgotten.
        u.tap("Эквалайзер").tap("Пульт").pause(500);
        assertFalse(u.screen(), u.screen().contains("забыл"));
        // Five digits are rejected on the phone with the message that six are needed.
        u.type("12345").tap("Подключить").await("Нужно 6 цифр");
        // A sixth digit completes a code the computer did not show.
        u.type(desktop.code().equals("123450") ? "1" : "0").await("Неверный код");
        u.type(desktop.code()).await("Микрофон включён");
        assertTrue(u.screen().contains("Стрим"));
        assertTrue(u.screen().contains("Система"));
    }

    @Test
    public void mixerCommandsChangeTheComputer() throws Exception {
        User u = paired();
        u.tap("Микрофон включён").tap("Стрим").tap("Эффекты голоса на микрофоне");
        u.tap("Браузер — Выключить");
        // The system fader is dragged from the middle of its track to a quarter of the width to
        // the left, which the test expects to land on -18.0 dB.
        View track = track(u, "system");
        drag(track, track.getWidth() / 2f, track.getWidth() / 2f - track.getWidth() / 4f);
        // Gives the commands time to reach the computer before its state is read.
        u.pause(500);
        String s = desktop.describe();
        assertTrue(s, s.contains("mic muted"));
        assertTrue(s, s.contains("scene stream"));
        assertTrue(s, s.contains("voice on"));
        assertTrue(s, s.contains("browser 0.0 dB muted"));
        assertTrue(s, s.contains("system -18.0 dB"));
        // The new gain must also come back to the phone's screen.
        u.await("-18.0 дБ");
    }

    @Test
    public void lostConnectionShowsWhyAndASavedPairingReconnects() throws Exception {
        User u = paired();
        desktop.stop();
        u.await("Нет связи с ROG VOICE stand-in");
        // A new Desktop on the same pairings file, so the phone must reconnect with its saved
        // pairing and not ask for a code.
        desktop = new Desktop(pairings);
        desktop.start();
        u.await("Микрофон включён");
        assertFalse(u.screen().contains("Код с компьютера"));
    }

    @Test
    public void revokedPairingAsksForTheCodeAgain() throws Exception {
        User u = paired();
        desktop.revoke();
        u.await("Компьютер забыл этот телефон");
    }

    @Test
    public void typedAddressConnects() throws Exception {
        User u = new User(MainActivity.TAB_REMOTE);
        // 70000 is above the highest TCP port, 65535, so connecting must fail and name the host.
        u.tap("Ввести адрес").type("127.0.0.1:70000").tap("Подключить").await("Не удалось подключиться к 127.0.0.1");
        u.tap("Другой компьютер").tap("Ввести адрес").type("127.0.0.1:47811").tap("Подключить").await("Код с компьютера");
    }

    @Test
    public void levelsFlowOnlyWhileSwitchedOn() throws Exception {
        User u = paired();
        u.pause(500);
        assertFalse(App.get(u.activity).remote.levels.isEmpty());
        // With levels switched off in Settings, the list must be empty after 600 ms back on the
        // remote tab.
        u.tap("Настройки").tap("Уровни на фейдерах").tap("Пульт").pause(600);
        assertTrue(App.get(u.activity).remote.levels.isEmpty());
    }

    private static View track(User u, String id) {
        for (View v : u.views())
            if (v instanceof FaderView && ((FaderView) v).id.equals(id))
                for (View c : User.all(v)) if (c.getClass().getSimpleName().equals("Track")) return c;
        throw new AssertionError("no fader " + id);
    }

    private static void drag(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 5, 0));
        // A move through the midpoint before the end, so the view sees a drag rather than a jump;
        // y stays at 5.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, to, 5, 0));
        ShadowLooper.idleMainLooper();
    }
}
