/*
 * Starts MainActivity on a chosen tab, checks the remote tab's title, and checks that tapping the
 * reboot option in Settings flips the saved preference. Settings shows its own content, not the
 * equalizer page's.
 */
package com.valtanor.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start: the launcher activity with its tabs, and the settings it keeps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class StartTest {

    @Test
    public void opensTheTabAskedForAndSwitchesTabs() {
        assertTrue(new User(MainActivity.TAB_REMOTE).screen().contains("Пульт для компьютера"));
        User u = new User(MainActivity.TAB_SETTINGS);
        assertTrue(u.screen().contains("Включать после перезагрузки"));
        boolean onBoot = App.get(u.activity).prefs.eqOnBoot();
        u.tap("Включать после перезагрузки");
        assertTrue(onBoot != App.get(u.activity).prefs.eqOnBoot());
        assertFalse(u.screen().contains("Эквалайзер телефона"));
    }
}
