/*
 * The start: launches the app in Robolectric as Android would (the manifest's Application, then the
 * launcher activity, with the "tab" extra when given) and plays a steps file as a user. It does the
 * host's part only: it delivers started and stopped services, started activities and notification
 * taps, keeps the app's data directory between runs (target/launch-data), and lets the main looper
 * run in real time while waiting. Steps, one per line ('#' starts a comment):
 *   tap TEXT          tap the view showing TEXT (or described by it), topmost window first;
 *                     a notification's title or action title taps the notification or the action
 *   type TEXT         type into the focused field
 *   drag X1 Y1 X2 Y2  drag between two screen points (pixels, as printed)
 *   back              press Back
 *   wait MS           let MS milliseconds of real time pass
 *   shot FILE.png     save a screenshot
 *   boot              send BOOT_COMPLETED to the app's receivers
 *   player open|close N   a player opens or closes audio session N (its AudioEffect broadcast)
 *   global on|off     whether the phone lets apps' effects control the global mix (on at start)
 * After each step the screen's visible texts are printed with their centre points, then the
 * notifications and the audio effects (stubs/device/PhoneAudio) with their band levels.
 */
package com.valtanor.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import device.PhoneAudio;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

public final class Launch {

    public static void main(String[] args) {
        // The runner creates Session itself, so the steps path and the tab reach it through system
        // properties. A missing argument becomes an empty string, which run() reads as "no steps"
        // or "no tab".
        System.setProperty("launch.steps", args.length > 0 ? args[0] : "");
        System.setProperty("launch.tab", args.length > 1 ? args[1] : "");
        // A step that throws fails the test. Its stack trace is printed and the process exits with
        // 1; a full run exits with 0.
        Result r = new JUnitCore().run(Session.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * All steps run inside one Robolectric test. The qualifiers give a Russian locale and a
     * 411×860 dp screen at xhdpi (2 px per dp, so 822×1720 px). Native graphics make drawing and
     * screenshots real, and PhoneAudio stands in for the platform's audio effects.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @LazyApplication(LazyApplication.LazyLoad.ON)
    @Config(qualifiers = "ru-rRU-w411dp-h860dp-xhdpi", shadows = {PhoneAudio.class, PhoneAudio.Equalizer.class})
    public static final class Session {
        // This path is relative to the working directory, so every run from the same directory
        // shares one saved copy of the app's data.
        private static final Path SAVED = Paths.get("target", "launch-data");
        private Application app;
        // This is the launcher activity built at start. Later intents naming its class are
        // delivered to it with newIntent instead of a second instance.
        private ActivityController<? extends Activity> activity;
        // Running services are keyed by class name. A second start of a running service reuses its
        // controller and only delivers another start command.
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

        @Test
        public void run() throws Exception {
            // The app's data directory survives from the previous run, as it does on a phone.
            Path data = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.valtanor.app-dataDir");
            // With lazy loading, the Application is created only by getApplication below. The
            // saved files are therefore in place before the app's own startup code can read them.
            if (Files.isDirectory(SAVED)) copy(SAVED, data);
            app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            String tab = System.getProperty("launch.tab", "");
            // The tab must be an integer; any other text throws NumberFormatException before the
            // activity starts.
            if (!tab.isEmpty()) launch.putExtra("tab", Integer.parseInt(tab));
            // setup() drives the activity through create, start, resume and visible. host() then
            // delivers any services or activities that this startup asked for.
            activity = Robolectric.buildActivity(activityClass(launch.getComponent()), launch).setup();
            host();
            print("start");
            String file = System.getProperty("launch.steps", "");
            List<String> steps = file.isEmpty() ? new ArrayList<String>() : Files.readAllLines(Paths.get(file));
            for (String line : steps) {
                line = line.trim();
                // A '#' is a comment only at the start of a trimmed line; later in a line it is
                // part of the step's text.
                if (line.isEmpty() || line.startsWith("#")) continue;
                step(line);
                // Within each step, host() runs before print(), so the printed screen already
                // reflects services the step started or stopped.
                host();
                print(line);
            }
            // The extra 300 ms lets posted work, such as the watcher callbacks the service posts,
            // finish before the data directory is copied back.
            idle(300);
            Files.createDirectories(SAVED);
            copy(data, SAVED);
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Activity> activityClass(ComponentName c) throws ClassNotFoundException {
            return (Class<? extends Activity>) Class.forName(c.getClassName());
        }

        private void step(String line) throws Exception {
            // The line splits into at most two parts, so a tap or type argument keeps its spaces.
            // For example, "tap Reset all" gives the argument "Reset all".
            String[] w = line.split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "tap": tap(arg); break;
                case "type": type(arg); break;
                case "drag": {
                    // Fewer than four numbers throws ArrayIndexOutOfBoundsException; extra numbers
                    // are ignored.
                    String[] p = arg.split("\\s+");
                    drag(Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]));
                    break;
                }
                case "back": {
                    // Back goes to the topmost shown window, so an open dialog gets it before the
                    // activity.
                    View root = top();
                    root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                }
                case "wait": idle(Long.parseLong(arg)); break;
                case "shot": shot(arg); break;
                case "boot": broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
                case "player": {
                    String[] p = arg.split("\\s+");
                    // Any first word other than "open" sends the close action. The second word is
                    // the session id and must be an integer.
                    Intent i = new Intent("open".equals(p[0]) ? AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION
                            : AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
                    i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, Integer.parseInt(p[1]));
                    i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, "player");
                    app.sendBroadcast(i);
                    break;
                }
                // Only "off" makes PhoneAudio refuse the global mix; any other argument allows it
                // again.
                case "global": PhoneAudio.setRefuseGlobal("off".equals(arg)); break;
                default: throw new IllegalArgumentException("unknown step: " + line);
            }
            // Every step ends by running whatever is due on the main looper, so the effects of
            // clicks and broadcasts show up before host() and print().
            idle(0);
        }

        /** Delivers a broadcast to the manifest's receivers, as the system does at boot. */
        private void broadcast(Intent i) throws Exception {
            // setPackage limits the query to this app's own receivers. Each match is built through
            // its public no-argument constructor and called directly on this thread, with the
            // Application as context.
            for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(i.setPackage(app.getPackageName()), 0)) {
                android.content.BroadcastReceiver receiver = (android.content.BroadcastReceiver)
                        Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance();
                receiver.onReceive(app, i);
            }
        }

        /** Lets ms of real time pass while the main looper runs; 0 runs what is due now. */
        private void idle(long ms) throws InterruptedException {
            // The loop body always runs once, and for ms 0 it stops there. For ms 100 it makes
            // about five rounds, each sleeping 20 ms and then advancing the looper's clock by 20
            // ms. Simulated time therefore keeps pace with real time, and delayed posts fire about
            // when they would on a phone.
            long end = System.currentTimeMillis() + ms;
            do {
                ShadowLooper.shadowMainLooper().idle();
                // host() inside the loop delivers services or activities that delayed work started
                // while waiting.
                host();
                if (ms == 0) break;
                Thread.sleep(20);
                ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(20));
            } while (System.currentTimeMillis() < end);
        }

        /** The host's part: services and activities that the app started or stopped. */
        private void host() {
            // Stops are handled first, then starts, then services that called stopSelf. A service
            // that stops itself in onStartCommand is therefore destroyed within the same call.
            ShadowApplication sa = shadowOf(app);
            Intent i;
            while ((i = sa.getNextStoppedService()) != null) destroy(i.getComponent().getClassName());
            while ((i = sa.getNextStartedService()) != null) {
                String name = i.getComponent().getClassName();
                ServiceController<? extends Service> s = services.get(name);
                if (s == null) {
                    s = Robolectric.buildService(serviceClass(name), i).create();
                    services.put(name, s);
                }
                // Each start delivers its own intent with flags 0 and start id 1.
                s.withIntent(i).startCommand(0, 1);
            }
            // The keys are copied because destroy() removes entries from the map; iterating the
            // live key set would throw ConcurrentModificationException.
            for (String name : new ArrayList<>(services.keySet()))
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) destroy(name);
            while ((i = sa.getNextStartedActivity()) != null) {
                // Only intents naming the launcher activity's class reach the app, for example a
                // notification's content intent sent by tap. Other started activities are only
                // printed.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.get().getClass().getName()))
                    activity.newIntent(i);
                else System.out.println("  (opens " + i + ")");
            }
        }

        private void destroy(String name) {
            ServiceController<? extends Service> s = services.remove(name);
            if (s == null) return;
            // The id is read before destroy(); 0 means the service never went foreground, and then
            // nothing is cancelled.
            int id = shadowOf(s.get()).getLastForegroundNotificationId();
            s.destroy();
            // A stopped foreground service's notification goes away with it.
            if (id != 0) app.getSystemService(NotificationManager.class).cancel(id);
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Service> serviceClass(String name) {
            try {
                // The exception is rethrown unchecked so that host() needs no throws clause.
                return (Class<? extends Service>) Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The app's windows, bottom first. */
        @SuppressWarnings("unchecked")
        private static List<View> windows() {
            try {
                // The private list mViews of WindowManagerGlobal holds the root view of each added
                // window in the order of adding, so the last shown entry is the topmost window.
                Class<?> g = Class.forName("android.view.WindowManagerGlobal");
                Object global = g.getMethod("getInstance").invoke(null);
                Field f = g.getDeclaredField("mViews");
                f.setAccessible(true);
                List<View> out = new ArrayList<>();
                // isShown drops windows whose root or any ancestor is not visible or not attached.
                for (View v : (List<View>) f.get(global)) if (v.isShown()) out.add(v);
                return out;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private static View top() {
            List<View> w = windows();
            // This throws IndexOutOfBoundsException when no window is shown.
            return w.get(w.size() - 1);
        }

        // A label is the first of these that exists: non-empty text, an EditText's hint, the
        // content description, or "". An empty field with hint "Search" is labelled "Search".
        private static String label(View v) {
            if (v instanceof TextView) {
                CharSequence t = ((TextView) v).getText();
                if (t != null && t.length() > 0) return t.toString();
                if (v instanceof EditText && ((EditText) v).getHint() != null) return ((EditText) v).getHint().toString();
            }
            return v.getContentDescription() != null ? v.getContentDescription().toString() : "";
        }

        // The walk is depth-first, parent before children. A view that is not VISIBLE hides its
        // whole subtree. Unlabelled groups are walked but not listed.
        private static void collect(View v, List<View> out) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (!label(v).isEmpty()) out.add(v);
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }

        private void tap(String text) throws Exception {
            List<View> w = windows();
            // Each window is searched from the top down, first for an exact label and then for a
            // substring. "tap 10" picks a view labelled "10" over "100" in the same window. A
            // substring match in an upper window still beats an exact one below it.
            for (int k = w.size() - 1; k >= 0; k--) {
                View found = null;
                List<View> views = new ArrayList<>();
                collect(w.get(k), views);
                for (View v : views) if (label(v).equals(text)) { found = v; break; }
                if (found == null) for (View v : views) if (label(v).contains(text)) { found = v; break; }
                if (found == null) continue;
                // The immediate request makes scrolling parents, such as the EQ page's ScrollView,
                // bring the whole view on screen. idle(0) settles the scroll before the position
                // is read.
                found.requestRectangleOnScreen(new Rect(0, 0, found.getWidth(), found.getHeight()), true);
                idle(0);
                int[] at = new int[2];
                // The centre is taken in window coordinates because the touch goes to the window's
                // root. A 200×80 view at (40, 300) is tapped at (140, 340).
                found.getLocationInWindow(at);
                float x = at[0] + found.getWidth() / 2f;
                float y = at[1] + found.getHeight() / 2f;
                touch(w.get(k), MotionEvent.ACTION_DOWN, x, y);
                touch(w.get(k), MotionEvent.ACTION_UP, x, y);
                return;
            }
            // This is reached only when no window shows the text. Action titles are checked before
            // the title of the same notification, and a match sends that PendingIntent as a tap in
            // the shade would.
            for (Notification n : notifications()) {
                if (n.actions != null) for (Notification.Action a : n.actions)
                    if (text.contentEquals(a.title)) { a.actionIntent.send(); return; }
                if (text.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE, ""))) {
                    n.contentIntent.send();
                    return;
                }
            }
            // Throwing ends the run as a test failure, so the process exits with 1.
            throw new IllegalStateException("nothing shows \"" + text + "\"");
        }

        // The time of the last DOWN is kept so that the MOVE and UP events of one gesture carry
        // the same down time.
        private long downTime;

        private void touch(View root, int action, float x, float y) {
            long now = SystemClock.uptimeMillis();
            if (action == MotionEvent.ACTION_DOWN) downTime = now;
            MotionEvent e = MotionEvent.obtain(downTime, now, action, x, y, 0);
            root.dispatchTouchEvent(e);
            e.recycle();
            // Running the looper after each event lets work the view posted run, such as a click
            // performed after UP.
            ShadowLooper.shadowMainLooper().idle();
        }

        // Drag points are screen pixels, as print() shows them. Subtracting the top window's
        // screen offset turns them into root coordinates.
        private void drag(float x1, float y1, float x2, float y2) throws InterruptedException {
            View root = top();
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            touch(root, MotionEvent.ACTION_DOWN, x1 - at[0], y1 - at[1]);
            // The gesture makes ten MOVE events 16 ms apart in simulated time, in even steps. From
            // (100, 500) to (100, 300) the moves fall at y = 480, 460, … 300.
            for (int i = 1; i <= 10; i++) {
                ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(16));
                touch(root, MotionEvent.ACTION_MOVE, x1 - at[0] + (x2 - x1) * i / 10, y1 - at[1] + (y2 - y1) * i / 10);
            }
            touch(root, MotionEvent.ACTION_UP, x2 - at[0], y2 - at[1]);
        }

        private void type(String text) {
            // Typing goes to the focused view in the top window. Without a focused field it uses
            // the first EditText that collect() lists, so a field with no text, hint or
            // description cannot be found.
            View f = top().findFocus();
            if (!(f instanceof EditText)) {
                List<View> views = new ArrayList<>();
                collect(top(), views);
                for (View v : views) if (v instanceof EditText) { f = v; break; }
            }
            if (!(f instanceof EditText)) throw new IllegalStateException("no field to type into");
            ((EditText) f).append(text);
        }

        private void shot(String file) throws IOException {
            // The bitmap is sized to the bottom window; parts of higher windows outside it are cut
            // off.
            View base = windows().get(0);
            Bitmap b = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawColor(Color.BLACK);
            for (View w : windows()) {
                int[] at = new int[2];
                w.getLocationOnScreen(at);
                // Before each window above the base, everything drawn so far is covered with black
                // at alpha 0x99 (153 of 255, about 60 %), so upper windows appear over a dimmed
                // background.
                if (w != base) c.drawColor(0x99000000);
                c.save();
                c.translate(at[0], at[1]);
                w.draw(c);
                c.restore();
            }
            File out = new File(file);
            // A bare file name has no parent and is written to the working directory.
            if (out.getParentFile() != null) out.getParentFile().mkdirs();
            try (FileOutputStream o = new FileOutputStream(out)) {
                // PNG is lossless, so the quality value is ignored.
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            System.out.println("  (saved " + out + ")");
        }

        private List<Notification> notifications() {
            return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        }

        // Each window is listed bottom first. The printed point is the centre of the view's
        // visible part, shifted by the window's screen offset; these are the same coordinates drag
        // accepts.
        private void print(String step) {
            System.out.println("== " + step);
            for (View w : windows()) {
                List<View> views = new ArrayList<>();
                collect(w, views);
                int[] win = new int[2];
                w.getLocationOnScreen(win);
                Rect screen = new Rect(0, 0, w.getWidth(), w.getHeight());
                for (View v : views) {
                    Rect r = new Rect();
                    // Views clipped out entirely, or lying outside their window's bounds, are left
                    // out.
                    if (!v.getGlobalVisibleRect(r) || !Rect.intersects(r, screen)) continue;
                    String kind = v instanceof EditText ? " [field]" : v instanceof TextView ? "" : " [" + v.getClass().getSimpleName() + "]";
                    System.out.println("  " + (win[0] + r.centerX()) + "," + (win[1] + r.centerY()) + "  " + label(v).replace('\n', ' ') + kind);
                }
            }
            for (Notification n : notifications()) {
                StringBuilder s = new StringBuilder("  [notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " — " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                if (n.actions != null) for (Notification.Action a : n.actions) s.append(" [").append(a.title).append("]");
                System.out.println(s);
            }
            // Each AudioEffect the shadows track is printed with the session PhoneAudio records.
            // Band centres come in milliHertz and levels in millibels, so 31000 and 300 print as
            // "31Hz +3.0dB". Locale.ROOT keeps the decimal point under the Russian locale.
            for (AudioEffect e : ShadowAudioEffect.getAudioEffects()) {
                StringBuilder s = new StringBuilder("  [effect] session " + ((PhoneAudio) Shadow.extract(e)).getAudioSession());
                if (!e.hasControl()) s.append(": no control");
                else if (e instanceof Equalizer) for (short b = 0; b < ((Equalizer) e).getNumberOfBands(); b++)
                    s.append(String.format(Locale.ROOT, " %.0fHz %+.1fdB", ((Equalizer) e).getCenterFreq(b) / 1000.0,
                            ((Equalizer) e).getBandLevel(b) / 100.0));
                System.out.println(s);
            }
        }

        private static void copy(Path from, Path to) throws IOException {
            try (Stream<Path> all = Files.walk(from)) {
                // Files.walk visits a directory before its contents, so target directories exist
                // before any file is copied into them.
                for (Path p : (Iterable<Path>) all::iterator) {
                    // The relative path is resolved as a string, which works even when the two
                    // paths belong to different file system providers. Existing files are
                    // replaced; files only in the target are kept.
                    Path t = to.resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(t);
                    else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
