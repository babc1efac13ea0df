/*
 * Builds the equalizer tab as a scroll view: the title, the on/off switch with the status line read
 * from EqService's engine, ten vertical band sliders that edit the curve, the current preset name
 * with a reset button, and the preset list with a search field and category chips. Every curve
 * change is saved to Prefs and pushed through EqService.apply at once. While the page is shown it
 * is EqService's watcher, so control changes refresh the status line.
 */
package com.valtanor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valtanor.core.Eq;
import com.valtanor.core.EqPresets;
import com.valtanor.core.Tr;

import java.util.List;
import java.util.Locale;

/** The phone equalizer tab. */
final class EqPage implements MainActivity.Page {

    private final MainActivity act;
    private final App app;
    private final ScrollView scroll;
    private final LinearLayout box;
    private Toggle toggle;
    private TextView status;
    private TextView presetName;
    /**
     * Both arrays line up with Eq.BANDS and the stored curve by index; refresh() reads ten entries
     * from the curve.
     */
    private final Band[] bands = new Band[10];
    private final TextView[] values = new TextView[10];
    private LinearLayout chips;
    private LinearLayout list;
    private TextView nothing;
    private String query = "";
    /** The selected category; empty for "Все". */
    private String category = "";

    /**
     * The constructor builds the whole view tree once. The status line and band values stay empty
     * until the first refresh() from shown().
     */
    EqPage(MainActivity act) {
        this.act = act;
        this.app = App.get(act);
        scroll = new ScrollView(act);
        box = Ui.column(act);
        int pad = Ui.dp(act, 16);
        box.setPadding(pad, Ui.dp(act, 4), pad, Ui.dp(act, 24));
        scroll.addView(box, Ui.matchWrap());
        build();
    }

    @Override public View view() {
        return scroll;
    }

    @Override public void shown() {
        // The watcher is a single static slot on EqService, so only the shown page gets refreshed.
        // Clearing it in hidden() stops the service from refreshing a page that is off screen.
        EqService.watcher = new Runnable() {
            @Override public void run() {
                refresh();
            }
        };
        refresh();
    }

    @Override public void hidden() {
        EqService.watcher = null;
    }

    private void build() {
        TextView title = Ui.title(act, Tr.t("Эквалайзер телефона"));
        title.setPadding(Ui.dp(act, 4), Ui.dp(act, 12), 0, Ui.dp(act, 2));
        box.addView(title);
        TextView sub = Ui.hint(act, Tr.t("Те же настройки, что в ROG VOICE на компьютере"));
        sub.setPadding(Ui.dp(act, 4), 0, 0, Ui.dp(act, 12));
        box.addView(sub);

        LinearLayout onCard = Ui.card(act);
        onCard.setPadding(Ui.dp(act, 16), Ui.dp(act, 4), Ui.dp(act, 16), Ui.dp(act, 12));
        LinearLayout onRow = Ui.toggleRow(act, Tr.t("Эквалайзер"), null, app.prefs.eqOn(),
                new Toggle.OnChange() {
                    // The preference is saved first because EqService.apply decides between start
                    // and stop from it. refresh() then shows the switching-on line until the
                    // service has an engine.
                    @Override public void changed(boolean on) {
                        app.prefs.setEqOn(on);
                        EqService.apply(act);
                        refresh();
                    }
                });
        // The switch is taken as the row's last child, so this relies on Ui.toggleRow putting its
        // Toggle last; otherwise the cast throws.
        toggle = (Toggle) onRow.getChildAt(onRow.getChildCount() - 1);
        onCard.addView(onRow, Ui.matchWrap());
        status = Ui.hint(act, "");
        onCard.addView(status);
        box.addView(onCard, Ui.matchWrap());

        LinearLayout curveCard = Ui.card(act);
        LinearLayout head = Ui.row(act);
        presetName = Ui.text(act, "", 15f, Ui.TEXT, Ui.medium());
        head.addView(presetName, Ui.weight(1));
        head.addView(Ui.button(act, Tr.t("Сбросить"), "ghost", new View.OnClickListener() {
            @Override public void onClick(View v) {
                setCurve(Prefs.flat());
            }
        }), Ui.wrap());
        curveCard.addView(head, Ui.matchWrap());
        LinearLayout bandRow = Ui.row(act);
        // Ten columns of weight 1 share the row's width equally. Each holds the value text, a 150
        // dp slider and the band's frequency.
        for (int i = 0; i < 10; i++) {
            LinearLayout col = Ui.column(act);
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            values[i] = Ui.text(act, "", 10.5f, Ui.TEXT2, Ui.mono());
            col.addView(values[i], Ui.wrap());
            bands[i] = new Band(act, i);
            col.addView(bands[i], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(act, 150)));
            double hz = Eq.BANDS[i];
            // Below 1000 Hz the frequency is shown whole. Above, it is shown in truncated
            // thousands with the suffix: 16000 Hz gives "16", and 1500 would give "1".
            col.addView(Ui.text(act, hz < 1000 ? String.valueOf((int) hz)
                    : (int) (hz / 1000) + Tr.t("к"), 11f, Ui.TEXT3, Ui.medium()), Ui.wrap());
            bandRow.addView(col, Ui.weight(1));
        }
        curveCard.addView(bandRow, Ui.margins(Ui.matchWrap(), act, 0, 8, 0, 0));
        box.addView(curveCard, Ui.margins(Ui.matchWrap(), act, 0, 12, 0, 0));

        box.addView(Ui.caption(act, Tr.t("Готовые настройки")));
        EditText search = Ui.field(act, Tr.t("Поиск: cs2, бас, наушники…"), 0);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                // Each change to the search text rebuilds the preset list at once.
                query = s.toString();
                fillPresets();
            }
        });
        box.addView(search, Ui.matchWrap());
        HorizontalScrollView chipScroll = new HorizontalScrollView(act);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chips = Ui.row(act);
        chipScroll.addView(chips);
        box.addView(chipScroll, Ui.margins(Ui.matchWrap(), act, 0, 10, 0, 4));
        list = Ui.column(act);
        box.addView(list, Ui.matchWrap());
        nothing = Ui.hint(act, Tr.t("Ничего не нашлось."));
        nothing.setPadding(Ui.dp(act, 4), Ui.dp(act, 8), 0, 0);
        box.addView(nothing);

        TextView players = Ui.hint(act, Tr.t("Если звук не меняется в каком-то приложении: Android разрешает эквалайзер для всего звука "
                + "не на всех телефонах — тогда он работает в плеерах, которые это поддерживают. "
                + "Другой эквалайзер, включённый одновременно, может перебивать этот."));
        players.setPadding(Ui.dp(act, 4), Ui.dp(act, 18), Ui.dp(act, 4), 0);
        box.addView(players);
    }

    /** Saves and applies a new curve, then redraws everything that shows it. */
    private void setCurve(double[] curve) {
        // The curve is saved before anything else, since both EqService.apply and refresh() read
        // it back from Prefs.
        app.prefs.setEqCurve(curve);
        EqService.apply(act);
        refresh();
    }

    /**
     * The status line is chosen in this order: EQ off; on but with no engine yet; global mix held;
     * players being served, with their count; or waiting for a player.
     */
    private void refresh() {
        Prefs prefs = app.prefs;
        toggle.setChecked(prefs.eqOn());
        EqEngine engine = EqService.engine;
        String line;
        if (!prefs.eqOn()) line = Tr.t("Выключен — звук телефона без изменений.");
        else if (engine == null) line = Tr.t("Включается…");
        else if (engine.global()) line = Tr.t("Работает для всего звука телефона.");
        else if (engine.sessions() > 0)
            line = Tr.f("Телефон не разрешил эквалайзер для всего звука — работает в плеерах: %1.", engine.sessions());
        else line = Tr.t("Телефон не разрешил эквалайзер для всего звука. Он включится в плеерах, которые это "
                + "поддерживают, когда они начнут играть.");
        status.setText(line);

        double[] curve = prefs.eqCurve();
        for (int i = 0; i < 10; i++) {
            bands[i].db = curve[i];
            bands[i].invalidate();
            // "%+.0f" gives "+3" or "-2", and zero would read "+0", so that is replaced with "0".
            values[i].setText(String.format(Locale.ROOT, "%+.0f", curve[i]).replace("+0", "0"));
        }
        // When no preset matches the curve, matching gives null and the custom-setting name is
        // shown.
        EqPresets.Preset p = app.presets().matching(curve);
        presetName.setText(p != null ? p.name : Tr.t("Своя настройка"));
        fillPresets();
    }

    /** Rebuilds the category chips and the presets that match the search and category. */
    private void fillPresets() {
        EqPresets presets = app.presets();
        // Chips and list are rebuilt from scratch each time, so the highlighted chip and the
        // accented current preset always follow the latest state.
        chips.removeAllViews();
        chips.addView(chip(Tr.t("Все"), ""));
        for (String c : presets.categories()) chips.addView(chip(c, c));
        list.removeAllViews();
        EqPresets.Preset current = presets.matching(app.prefs.eqCurve());
        List<EqPresets.Preset> found = presets.search(query, category);
        for (final EqPresets.Preset p : found) {
            TextView b = Ui.button(act, p.name, p == current ? "accent" : null, new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A copy is passed so the preset's own array is never handed to Prefs as the
                    // curve.
                    setCurve(p.curve.clone());
                }
            });
            b.setGravity(Gravity.CENTER_VERTICAL);
            list.addView(b, Ui.margins(Ui.matchWrap(), act, 0, 6, 0, 0));
        }
        // The "nothing found" hint is shown only when the search and category leave no preset.
        nothing.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private TextView chip(String label, final String value) {
        TextView c = Ui.chip(act, label, value.equals(category), new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Tapping the chip that is already selected only rebuilds the same list.
                category = value;
                fillPresets();
            }
        });
        c.setLayoutParams(Ui.margins(Ui.wrap(), act, 0, 0, 8, 0));
        return c;
    }

    /** A vertical slider for one band, from MIN_DB at the bottom to MAX_DB at the top. */
    private final class Band extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int index;
        double db;

        Band(Context c, int index) {
            super(c);
            this.index = index;
        }

        /**
         * The dB range maps linearly onto the height inside an 8 dp margin, with MAX_DB at the
         * top. For a range of −12 to +12 dB on a 300 px view with 16 px padding, 0 dB lands at 16
         * + 12/24 × 268 = 150.
         */
        private float y(double v) {
            float pad = Ui.dp(getContext(), 8);
            return (float) (pad + (Eq.MAX_DB - v) / (Eq.MAX_DB - Eq.MIN_DB) * (getHeight() - 2 * pad));
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int a = e.getActionMasked();
            // On DOWN, parents are asked not to intercept, so the enclosing ScrollView does not
            // take a vertical drag on the slider as a scroll.
            if (a == MotionEvent.ACTION_DOWN) getParent().requestDisallowInterceptTouchEvent(true);
            // Any other action, such as CANCEL, is consumed without changing the band.
            if (a != MotionEvent.ACTION_DOWN && a != MotionEvent.ACTION_MOVE && a != MotionEvent.ACTION_UP)
                return true;
            float pad = Ui.dp(getContext(), 8);
            // This inverts y(), then clamps to the range and rounds to whole dB. In the example
            // above, a touch at y = 105 gives 12 − 89/268 × 24 ≈ 4.0, so +4 dB.
            double v = Eq.MAX_DB - (e.getY() - pad) / (getHeight() - 2 * pad) * (Eq.MAX_DB - Eq.MIN_DB);
            v = Math.round(Math.max(Eq.MIN_DB, Math.min(Eq.MAX_DB, v)));
            // Only a change of the rounded value saves and re-applies, so small moves within one
            // step cost nothing. refresh() then sets db to the new value.
            if (v != db) {
                // The full curve is read back from Prefs and only this band is replaced.
                double[] curve = app.prefs.eqCurve();
                curve[index] = v;
                setCurve(curve);
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas g) {
            float cx = getWidth() / 2f;
            float w = Ui.dp(getContext(), 4);
            paint.setColor(Ui.WELL);
            g.drawRect(cx - w / 2, y(Eq.MAX_DB), cx + w / 2, y(Eq.MIN_DB), paint);
            paint.setColor(Ui.AMBER);
            // The amber bar runs from the 0 dB line to the value. min and max let it grow downward
            // for cuts as well as upward for boosts.
            g.drawRect(cx - w / 2, Math.min(y(0), y(db)), cx + w / 2, Math.max(y(0), y(db)), paint);
            paint.setColor(Ui.SCALE);
            // The zero mark is three times the track's width and 2 px tall.
            g.drawRect(cx - w * 1.5f, y(0) - 1, cx + w * 1.5f, y(0) + 1, paint);
            paint.setColor(Ui.TEXT);
            g.drawCircle(cx, y(db), Ui.dp(getContext(), 7), paint);
        }
    }
}
