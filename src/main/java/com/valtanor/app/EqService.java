/*
 * Keeps the phone-wide equalizer running as a foreground service. apply() starts it when the EQ is
 * on and stops it otherwise; each start pushes Prefs' curve and preamp into the one EqEngine.
 * While running, the service shows the "Эквалайзер включён" notification with a "Выключить"
 * action, tries the global mix and listens for players opening and closing their audio sessions,
 * which EqEngine uses when the global mix is refused. Whenever control changes, the curve is
 * applied again, the global mix tried again, and the page's watcher run on the main thread. Boot
 * starts it when both "EQ on boot" and the EQ itself are on.
 */
package com.valtanor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.audiofx.AudioEffect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.valtanor.core.EqPresets;
import com.valtanor.core.Tr;

/** The foreground service that holds the EQ effects. */
public final class EqService extends Service {

    static final String ACTION_OFF = "com.valtanor.app.EQ_OFF";
    private static final String CHANNEL = "eq";
    private static final int NOTIFICATION = 1;

    /** The running engine; null while the service is stopped. */
    static EqEngine engine;
    /** Run on the main thread when the engine's state changes; set by the EQ page while shown. */
    static Runnable watcher;

    private final Handler main = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver players = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            int session = i.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
            if (engine == null) return;
            if (AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION.equals(i.getAction())) engine.playerOpened(session);
            else engine.playerClosed(session);
            changed();
        }
    };

    /** Starts the service when the EQ is on, stops it when it is off. */
    static void apply(Context c) {
        Intent i = new Intent(c, EqService.class);
        if (App.get(c).prefs.eqOn()) c.startForegroundService(i);
        else c.stopService(i);
    }

    @Override public void onCreate() {
        super.onCreate();
        IntentFilter f = new IntentFilter(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
        f.addAction(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        registerReceiver(players, f, RECEIVER_EXPORTED);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Prefs prefs = App.get(this).prefs;
        if (intent != null && ACTION_OFF.equals(intent.getAction())) prefs.setEqOn(false);
        if (!prefs.eqOn()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        startForeground(NOTIFICATION, notification(prefs));
        if (engine == null) {
            engine = new EqEngine();
            // A grant or loss of control re-applies on the main thread: effects that now hold
            // control get the levels, and the global mix or the players take over.
            engine.onControl = new Runnable() {
                @Override public void run() {
                    main.post(new Runnable() {
                        @Override public void run() {
                            if (engine != null) attach(App.get(EqService.this).prefs);
                        }
                    });
                }
            };
        }
        attach(prefs);
        return START_STICKY;
    }

    /** Pushes Prefs' curve and preamp into the engine, tries the global mix, then refreshes the page. */
    private void attach(Prefs prefs) {
        engine.apply(prefs.eqCurve(), prefs.eqPreamp());
        engine.attachGlobal();
        changed();
    }

    private Notification notification(Prefs prefs) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, Tr.t("Эквалайзер"), NotificationManager.IMPORTANCE_LOW));
        Intent open = new Intent(this, MainActivity.class)
                .putExtra(MainActivity.EXTRA_TAB, MainActivity.TAB_EQ)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent off = PendingIntent.getService(this, 1,
                new Intent(this, EqService.class).setAction(ACTION_OFF), PendingIntent.FLAG_IMMUTABLE);
        EqPresets.Preset p = App.get(this).presets().matching(prefs.eqCurve());
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_eq)
                .setContentTitle(Tr.t("Эквалайзер включён"))
                .setContentText(p != null ? p.name : Tr.t("своя настройка"))
                .setContentIntent(content)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, Tr.t("Выключить"), off).build())
                .build();
    }

    /** Runs the watcher on the main thread. */
    private void changed() {
        main.post(new Runnable() {
            @Override public void run() {
                Runnable w = watcher;
                if (w != null) w.run();
            }
        });
    }

    @Override public void onDestroy() {
        unregisterReceiver(players);
        if (engine != null) engine.release();
        engine = null;
        changed();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    /** Starts the EQ at boot when it was on and "EQ on boot" is set. */
    public static final class Boot extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            Prefs prefs = App.get(c).prefs;
            if (Intent.ACTION_BOOT_COMPLETED.equals(i.getAction()) && prefs.eqOnBoot() && prefs.eqOn())
                apply(c);
        }
    }
}
