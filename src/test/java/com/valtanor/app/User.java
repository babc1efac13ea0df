package com.valtanor.app;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Test helper: starts MainActivity as the launcher does and acts on its screen as a user. */
final class User {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    User(int tab) {
        Intent i = new Intent(Intent.ACTION_MAIN).putExtra(MainActivity.EXTRA_TAB, tab);
        controller = Robolectric.buildActivity(MainActivity.class, i).setup();
        activity = controller.get();
    }

    /** The views of the open dialog, or else of the activity. */
    View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static String label(View v) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) return ((TextView) v).getText().toString();
        return v.getContentDescription() == null ? "" : v.getContentDescription().toString();
    }

    List<View> views() {
        return all(root());
    }

    static List<View> all(View root) {
        List<View> all = new ArrayList<>();
        collect(root, all);
        return all;
    }

    /** Every visible text, one per line. */
    String screen() {
        StringBuilder b = new StringBuilder();
        for (View v : views()) if (!label(v).isEmpty()) b.append(label(v)).append('\n');
        return b.toString();
    }

    View find(String text) {
        for (View v : views()) if (label(v).equals(text)) return v;
        for (View v : views()) if (label(v).contains(text)) return v;
        throw new AssertionError("nothing shows \"" + text + "\" on\n" + screen());
    }

    /** Taps the view showing text, or its nearest clickable parent. */
    User tap(String text) {
        View v = find(text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
        return this;
    }

    User type(String text) {
        EditText field = null;
        for (View v : views()) if (v instanceof EditText) field = (EditText) v;
        field.append(text);
        ShadowLooper.idleMainLooper();
        return this;
    }

    /** Lets real time pass, and the main looper's clock with it, until text shows (at most 8 s). */
    User await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!screen().contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(20));
        }
        assertTrue("\"" + text + "\" not shown on\n" + screen(), screen().contains(text));
        return this;
    }

    /** Lets ms of real time pass, and the main looper's clock with it. */
    User pause(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(20));
        }
        return this;
    }
}
