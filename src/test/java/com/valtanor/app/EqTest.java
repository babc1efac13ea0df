/*
 * Drives the equalizer page through User under Robolectric with Russian resources, and plays the
 * system's part for EqService through host(): after each action it drains the started and stopped
 * service intents and runs or destroys one ServiceController, so start, stop and self-stop behave
 * as on a phone. The PhoneAudio shadows take the place of the phone's effects. level() reads band
 * 0 of whichever Equalizer has control on a session, and expected() derives from the saved curve
 * what that band should hold. Tests therefore compare the applied effect with Prefs. The @After
 * method destroys the service and resets the static refusal flag that one test turns on.
 */
package com.valtanor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valtanor.core.Eq;

import device.PhoneAudio;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowLooper;

/** The equalizer page, its service and the phone's effects (stubs/device/PhoneAudio). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru", shadows = {PhoneAudio.class, PhoneAudio.Equalizer.class})
public class EqTest {

    // The one live service, null until host() sees the first start intent and again after
    // destroy(); later start intents reach this same instance.
    private ServiceController<EqService> service;

    @After
    public void phoneAllowsTheGlobalMixAgain() {
        // The service's engine is static, so it is stopped before the next test.
        destroy();
        // Static, so a refusal left on by one test would otherwise deny the global mix to every
        // later test.
        PhoneAudio.refuseGlobal = false;
    }

    /** The system's part: runs started services and destroys stopped ones. */
    private void host() {
        // Runs queued main-thread work first, so intents sent by the last tap are recorded before
        // they are drained.
        ShadowLooper.idleMainLooper();
        // Stopped services are destroyed before started ones are run, so a stop and a start in the
        // same round end with a fresh instance.
        ShadowApplication sa = shadowOf((Application) RuntimeEnvironment.getApplication());
        Intent i;
        while ((i = sa.getNextStoppedService()) != null) destroy();
        while ((i = sa.getNextStartedService()) != null) {
            // Created only for the first start intent; later intents only get another
            // onStartCommand, always with flags 0 and start id 1.
            if (service == null) service = Robolectric.buildService(EqService.class, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
        // Robolectric only records stopSelf, so a service that stopped itself is destroyed here.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) destroy();
        // Lets work posted by onStartCommand or onDestroy, such as the notification and effect
        // changes, finish before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    // Safe to call with no service, which is the case for the @After call when a test never
    // started one.
    private void destroy() {
        if (service != null) service.destroy();
        service = null;
    }

    private static Prefs prefs() {
        return App.get(RuntimeEnvironment.getApplication()).prefs;
    }

    private static Notification notification() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The first posted notification or null; with the equalizer off the tests expect none at
        // all.
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    /** The level, in dB, of band 0 (60 Hz) of the effect on a session, or null without one. */
    private static Double level(int session) {
        // Only an effect that still has control counts, so one that lost its session is skipped.
        // Band levels are in millibels, so -1200 becomes -12.0 dB.
        for (AudioEffect e : ShadowAudioEffect.getAudioEffects())
            if (((PhoneAudio) Shadow.extract(e)).getAudioSession() == session && e.hasControl())
                return ((Equalizer) e).getBandLevel((short) 0) / 100.0;
        return null;
    }

    /** The saved curve's level at 60 Hz, where the phone's first band is centred. */
    private static double expected() {
        // Rounded to hundredths like the millibel level it is compared with, e.g. -3.456 dB gives
        // -345.6, rounds to -346 and becomes -3.46.
        return Math.round(Eq.gainAt(prefs().eqCurve(), 60, prefs().eqPreamp()) * 100) / 100.0;
    }

    private static void touch(View v, float y) {
        long t = SystemClock.uptimeMillis();
        // A press and release at one point, x 5; y 0 is the view's top edge, which the preset test
        // expects to set +12 dB.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, y, 0));
    }

    @Test
    public void searchListsOnlyMatchingPresets() {
        User u = new User(MainActivity.TAB_EQ);
        assertTrue(u.screen().contains("Шаги в играх"));
        // type() appends, so the next query is this text followed by zzz, which matches nothing.
        u.type("бас");
        assertTrue(u.screen().contains("Больше баса"));
        assertFalse(u.screen().contains("Шаги в играх"));
        u.type("zzz");
        assertTrue(u.screen().contains("Ничего не нашлось."));
        assertFalse(u.screen().contains("Больше баса"));
    }

    @Test
    public void presetBandsAndResetEditTheSavedCurve() {
        User u = new User(MainActivity.TAB_EQ);
        u.tap("Больше баса");
        // The same search the page uses; the first hit is taken as the tapped preset, and its
        // curve must be copied exactly (tolerance 0).
        double[] bass = App.get(u.activity).presets().search("Больше баса", null).get(0).curve;
        assertArrayEquals(bass, prefs().eqCurve(), 0);
        View band = null;
        // The band views are found by their simple class name; the first one found is taken as
        // band 0, which the assertion on curve[0] relies on.
        for (View v : u.views()) if (v.getClass().getSimpleName().equals("Band")) { band = v; break; }
        touch(band, 0);
        assertEquals(12, prefs().eqCurve()[0], 0);
        assertTrue(u.screen().contains("Своя настройка"));

        // A restart shows the same curve.
        u.controller.pause().stop().destroy();
        User again = new User(MainActivity.TAB_EQ);
        assertTrue(again.screen().contains("+12"));
        again.tap("Сбросить");
        // Reset leaves ten zero bands, the curve length used throughout.
        assertArrayEquals(new double[10], prefs().eqCurve(), 0);
    }

    @Test
    public void switchingOnRunsTheServiceOnTheGlobalMixUntilTurnedOff() throws Exception {
        User u = new User(MainActivity.TAB_EQ);
        // The switch has no text, so User finds it by its content description "off".
        u.tap("Больше баса").tap("off");
        host();
        assertTrue(prefs().eqOn());
        assertEquals("Эквалайзер включён", notification().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(u.screen().contains("Работает для всего звука телефона."));
        // Session 0 is the global output mix, which the phone grants here because refuseGlobal is
        // false.
        assertEquals(expected(), level(0), 0.01);

        // Switching the preamp in Settings re-applies the curve at once.
        boolean preamp = prefs().eqPreamp();
        u.tap("Настройки").tap("Запас громкости");
        host();
        assertTrue(preamp != prefs().eqPreamp());
        // The switch tells a screen reader its new state.
        ViewGroup row = (ViewGroup) u.find("Запас громкости").getParent().getParent();
        // The switch is the last child of the row's grandparent; its description must now name the
        // opposite of the state before the tap.
        assertEquals(preamp ? "off" : "on", row.getChildAt(row.getChildCount() - 1).getContentDescription().toString());
        assertEquals(expected(), level(0), 0.01);

        // The notification's first action is the off button; host() then handles the stop it
        // causes.
        notification().actions[0].actionIntent.send();
        host();
        assertFalse(prefs().eqOn());
        assertNull(notification());
        assertNull(level(0));
        assertTrue(new User(MainActivity.TAB_EQ).screen().contains("Выключен — звук телефона без изменений."));
    }

    @Test
    public void whereTheGlobalMixIsRefusedPlayersGetTheirOwnEffect() {
        // The phone now refuses the global mix, so only sessions that players open get an effect.
        PhoneAudio.refuseGlobal = true;
        User u = new User(MainActivity.TAB_EQ);
        u.tap("Больше баса").tap("off");
        host();
        assertNull(level(0));
        // The standard broadcast a player sends when it opens audio session 7.
        Intent open = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 7);
        RuntimeEnvironment.getApplication().sendBroadcast(open);
        host();
        assertEquals(expected(), level(7), 0.01);
        assertTrue(u.screen().contains("работает в плеерах: 1"));

        // The phone grants the global mix: it takes the curve and the player's effect goes.
        PhoneAudio.setRefuseGlobal(false);
        host();
        assertEquals(expected(), level(0), 0.01);
        assertNull(level(7));
        assertTrue(u.screen().contains("Работает для всего звука телефона."));
        // And takes it back: the player still open gets its effect again.
        PhoneAudio.setRefuseGlobal(true);
        host();
        assertNull(level(0));
        assertEquals(expected(), level(7), 0.01);
        assertTrue(u.screen().contains("работает в плеерах: 1"));
        // The closing broadcast for session 7 must drop its effect even with the global mix
        // refused.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION).putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 7));
        host();
        assertNull(level(7));
    }

    @Test
    public void bootStartsTheEqualizerOnlyWhenAskedTo() {
        // The saved on state alone is not enough: with the boot option off, no start intent
        // reaches host() and service stays null.
        prefs().setEqOn(true);
        new EqService.Boot().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        host();
        assertNull(service);
        prefs().setEqOnBoot(true);
        new EqService.Boot().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        host();
        assertEquals("Эквалайзер включён", notification().extras.getString(Notification.EXTRA_TITLE));
    }
}
