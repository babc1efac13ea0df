/*
 * One mixer channel row: the kind icon, the name, the gain in dB and a mute button on top, and
 * below them a horizontal track that shows the gain and two level bars. Dragging the track left or
 * right moves the gain relative to where the finger went down; every move is reported as live and
 * the release as final. A double tap returns the channel to 0 dB. While a drag is under way,
 * incoming gains from set() are not drawn, so the fader does not jump back under the finger.
 */
package com.valtanor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtanor.core.Tr;

import java.util.Locale;

/** A mixer channel: name, gain fader, mute and level bars. */
final class FaderView extends LinearLayout {

    interface Listener {
        void gain(String id, double gainDb, boolean live);

        void mute(String id, boolean on);
    }

    /** The gain range the track covers, in dB. */
    static final double MIN_DB = -60;
    static final double MAX_DB = 12;
    /** The level bars cover -60..0 dBFS. */
    private static final float FLOOR = -60f;

    /** The channel id, read by RemotePage to route levels and gains. */
    String id = "";
    private final Listener listener;
    private final Icons.IconView icon;
    private final TextView name;
    private final TextView value;
    private final Icons.IconView muteButton;
    private final Track track;
    private String kind = "";
    private double gainDb;
    private boolean mute;
    private boolean ok = true;
    private boolean dragging;

    FaderView(Context c, Listener listener) {
        super(c);
        this.listener = listener;
        setOrientation(VERTICAL);
        setPadding(0, Ui.dp(c, 8), 0, Ui.dp(c, 8));

        LinearLayout top = Ui.row(c);
        icon = new Icons.IconView(c, "app", Ui.TEXT2);
        top.addView(icon, new LinearLayout.LayoutParams(Ui.dp(c, 20), Ui.dp(c, 20)));
        name = Ui.text(c, "", 14.5f, Ui.TEXT, Ui.medium());
        name.setSingleLine(true);
        name.setPadding(Ui.dp(c, 10), 0, Ui.dp(c, 8), 0);
        top.addView(name, Ui.weight(1));
        value = Ui.text(c, "", 13f, Ui.TEXT2, Ui.mono());
        top.addView(value, Ui.wrap());
        muteButton = new Icons.IconView(c, "speaker", Ui.TEXT3);
        muteButton.setClickable(true);
        muteButton.setBackground(Ui.ripple(Ui.round(0, 0, Ui.dp(c, 10), 0), Ui.dp(c, 10)));
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (App.get(getContext()).prefs.haptics()) v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                mute = !mute;
                show();
                FaderView.this.listener.mute(id, mute);
            }
        });
        top.addView(muteButton, new LinearLayout.LayoutParams(Ui.dp(c, 30), Ui.dp(c, 30)));
        addView(top, Ui.matchWrap());

        track = new Track(c);
        addView(track, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(c, 30)));
    }

    void set(String id, String name, String kind, double gainDb, boolean mute, boolean ok) {
        this.id = id;
        this.kind = kind == null ? "" : kind;
        this.name.setText(name);
        if (!dragging) this.gainDb = gainDb;
        this.mute = mute;
        this.ok = ok;
        show();
    }

    /** Levels in dBFS for the two bars; peaks adds a slowly falling peak mark to each. */
    void setLevels(float a, float b, boolean peaks) {
        track.level(0, a, peaks);
        track.level(1, b, peaks);
        track.invalidate();
    }

    private void show() {
        String k = "mic".equals(kind) ? (mute ? "micOff" : "mic")
                : "device".equals(kind) ? "headphones" : "system".equals(kind) ? "monitor" : "app";
        icon.set(k, mute ? Ui.TEXT2 : Ui.AMBER);
        muteButton.set(mute ? "speakerOff" : "speaker", mute ? Ui.RED : Ui.TEXT3);
        muteButton.setContentDescription(name.getText() + " — " + Tr.t(mute ? "выкл." : "Выключить"));
        value.setText(!ok ? Tr.t("не подключено") : mute ? Tr.t("выкл.")
                : String.format(Locale.ROOT, "%+.1f ", gainDb).replace("+0.0", "0.0") + Tr.t("дБ"));
        setAlpha(ok ? 1f : 0.45f);
        track.invalidate();
    }

    /** The drag track with the gain and the two level bars. */
    private final class Track extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final float[] levels = {FLOOR, FLOOR};
        private final float[] peaks = {FLOOR, FLOOR};
        private float downX;
        private double downDb;
        private long lastTap;

        Track(Context c) {
            super(c);
        }

        void level(int i, float db, boolean withPeaks) {
            levels[i] = Math.max(FLOOR, Math.min(0f, db));
            // The peak holds the highest level and falls 0.5 dB per update.
            peaks[i] = withPeaks ? Math.max(levels[i], peaks[i] - 0.5f) : FLOOR;
        }

        private float x(double db) {
            float w = getWidth();
            return (float) ((db - MIN_DB) / (MAX_DB - MIN_DB)) * w;
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    downX = e.getX();
                    downDb = gainDb;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && Math.abs(e.getX() - downX) < Ui.dp(getContext(), 4)) return true;
                    dragging = true;
                    gainDb = Math.round(Math.max(MIN_DB, Math.min(MAX_DB,
                            downDb + (e.getX() - downX) / getWidth() * (MAX_DB - MIN_DB))) * 2) / 2.0;
                    show();
                    listener.gain(id, gainDb, true);
                    return true;
                case MotionEvent.ACTION_UP:
                    long now = e.getEventTime();
                    if (dragging) {
                        dragging = false;
                        listener.gain(id, gainDb, false);
                    } else if (now - lastTap < 350) {
                        gainDb = 0;
                        show();
                        listener.gain(id, 0, false);
                        now = 0;
                    }
                    lastTap = now;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) listener.gain(id, gainDb, false);
                    dragging = false;
                    return true;
            }
            return false;
        }

        @Override
        protected void onDraw(Canvas g) {
            float w = getWidth();
            float h = getHeight();
            float rad = Ui.dp(getContext(), 3);
            // The gain line runs through the upper half; the two level bars lie under it.
            float mid = h * 0.35f;
            float th = Ui.dp(getContext(), 4);
            paint.setColor(Ui.WELL);
            r.set(0, mid - th / 2, w, mid + th / 2);
            g.drawRoundRect(r, rad, rad, paint);
            float gx = x(gainDb);
            paint.setColor(mute ? Ui.SCALE : Ui.AMBER);
            r.set(0, mid - th / 2, gx, mid + th / 2);
            g.drawRoundRect(r, rad, rad, paint);
            paint.setColor(Ui.SCALE);
            g.drawRect(x(0) - 1, mid - th, x(0) + 1, mid + th, paint);
            paint.setColor(Ui.TEXT);
            g.drawCircle(gx, mid, Ui.dp(getContext(), 8), paint);

            float bh = Ui.dp(getContext(), 3);
            for (int i = 0; i < 2; i++) {
                float top = h * 0.7f + i * (bh + Ui.dp(getContext(), 2));
                paint.setColor(Ui.WELL);
                g.drawRect(0, top, w, top + bh, paint);
                float lx = (levels[i] - FLOOR) / -FLOOR * w;
                paint.setColor(Ui.GREEN);
                g.drawRect(0, top, lx, top + bh, paint);
                if (peaks[i] > FLOOR) {
                    float px = (peaks[i] - FLOOR) / -FLOOR * w;
                    paint.setColor(Ui.PEAK);
                    g.drawRect(px - Ui.dp(getContext(), 1), top, px + Ui.dp(getContext(), 1), top + bh, paint);
                }
            }
        }
    }
}
