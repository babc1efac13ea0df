/*
 * Drives the phone's remote-control tab from the shared Remote connection: a computer list when
 * idle, a spinner while connecting, a six-digit code form when pairing is needed, a mixer when
 * connected, and an error card when the link drops. shown() and hidden() register and unregister
 * the page as a Remote.Watcher, so remoteChanged() and levelsChanged() arrive only while the tab
 * is on screen. render() compares a text fingerprint of the layout-relevant fields with the
 * previous one and calls rebuild() only when it differs. update() then pushes volatile values into
 * views kept in fields. Taps go straight to Remote methods, and fader gestures return through the
 * FaderView.Listener methods.
 */
package com.valtanor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valtanor.core.Computers;
import com.valtanor.core.Discovery;
import com.valtanor.core.RemoteClient;
import com.valtanor.core.RemoteState;
import com.valtanor.core.Tr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Пульт для компьютера: вид экрана зависит от статуса (список компьютеров → код →
// микшер). Экран перестраивается только когда меняется его форма (статус, список,
// состав сцен и фейдеров); значения и уровни обновляются в уже созданных элементах.

final class RemotePage implements MainActivity.Page, Remote.Watcher, FaderView.Listener {

    private final MainActivity act;
    private final App app;
    /**
     * Screen data is read from this object's public fields, and user actions are sent through its
     * methods.
     */
    private final Remote remote;

    /**
     * Root view returned by view(); box is the single column that every build method appends to
     * and that rebuild() empties.
     */
    private final ScrollView scroll;
    private final LinearLayout box;

    /**
     * Gates remoteChanged(), so a hidden tab never rebuilds; shown() renders anyway on return.
     */
    private boolean visible;
    /**
     * Last fingerprint from shapeOf(). shapeOf() always returns at least the status name plus '|',
     * so this initial empty value makes the first render() rebuild.
     */
    private String shape = "";

    // Микрофон пульта: ссылки на его элементы, чтобы обновлять без пересборки.
    private LinearLayout micButton;
    /**
     * Set only by buildMic(). update() reaches these only after checking micButton, which
     * rebuild() resets, so stale references are never touched.
     */
    private Icons.IconView micIcon;
    private TextView micTitle, micSub;
    private View talkBanner;
    private Toggle voiceToggle;
    /**
     * Bit mask of the mic look: hasMic adds 1, micMuted adds 2, pushToTalk adds 4, giving 0..7. -1
     * matches no mask, so the first update() after a rebuild always repaints the button.
     */
    private int micLook = -1;

    /**
     * One FaderView per fader id of the current mixer, filled by group() and emptied by rebuild().
     * If two faders shared an id, only the last view would stay in the map and receive updates.
     */
    private final Map<String, FaderView> faders = new HashMap<>();

    // Поле кода: ссылка на него и отправленный код (его не шлём повторно).
    private EditText codeField;
    private TextView codeError;
    /**
     * Code last handed to remote.pair(). afterTextChanged compares against it so the same six
     * digits are not sent twice; update() resets it when the server rejects the code.
     */
    private String sentCode = "";

    /**
     * Builds only the scrolling container; content appears on the first render() from shown().
     */
    RemotePage(MainActivity act) {
        this.act = act;
        this.app = App.get(act);
        this.remote = app.remote;

        scroll = new ScrollView(act);
        // Stretches short content, such as the connecting card, to the full viewport height.
        scroll.setFillViewport(true);

        box = Ui.column(act);
        int p = Ui.dp(act, 16);
        box.setPadding(p, Ui.dp(act, 4), p, Ui.dp(act, 24));
        scroll.addView(box, Ui.matchWrap());
    }

    @Override
    public View view() {
        return scroll;
    }

    @Override
    public void shown() {
        // visible is set before rendering so callbacks arriving during render() are not ignored.
        visible = true;
        remote.watch(this);
        // Asks Remote to deliver meter levels only while the tab is visible; hidden() turns this
        // off.
        remote.setLevelsWanted(true);
        // Renders at once, because no remoteChanged() may arrive if the state is already stable.
        render();
    }

    @Override
    public void hidden() {
        visible = false;
        // Скрытая вкладка не должна получать уровни и держать экран включённым.
        if (codeField != null) hideKeyboard();
        remote.unwatch(this);
        remote.setLevelsWanted(false);
        act.keepScreenOn(false);
    }

    /**
     * While hidden, changes are dropped; shown() catches up with a full render().
     */
    @Override public void remoteChanged() {
        if (visible) render();
    }

    /**
     * For each live FaderView, looks up remote.levels by its id and passes both values on. A
     * missing entry shows -90 on both bars, and the peaks flag comes from prefs.levels(). Runs
     * both on Remote's level callback and at the end of every update().
     */
    @Override public void levelsChanged() {
        boolean peaks = app.prefs.levels();
        for (FaderView fv : faders.values()) {
            float[] lv = remote.levels.get(fv.id);
            // Both values fall back to -90f together, so a fader with no data yet shows two empty
            // bars.
            fv.setLevels(lv == null ? -90f : lv[0], lv == null ? -90f : lv[1], peaks);
        }
    }

    // --- Форма экрана -------------------------------------------------------

    // Снимок только тех полей, от которых зависит вид. Плавающие уровни сюда НЕ входят —
    // иначе каждый их скачок пересоздавал бы экран.
    private String shapeOf() {
        // Appends a different set of fields per status. For example, IDLE while searching, before
        // any finished search, with one found computer gives "IDLE|truefalse" followed by that
        // computer's id, host and name with no separators. Connecting to a second found computer
        // changes the string and forces a rebuild.
        RemoteClient.Status st = remote.status;
        StringBuilder b = new StringBuilder(st.name()).append('|');
        switch (st) {
            case IDLE:
                b.append(remote.searching).append(remote.searchedOnce);
                for (Discovery.Found f : remote.found)
                    b.append(f.id).append(f.host).append(f.name);
                for (Computers.Entry c : app.prefs.computers().all())
                    b.append(c.id).append(c.host).append(c.name);
                break;
            case CONNECTING:
            case NEED_CODE:
                // CONNECTING and NEED_CODE share one branch; a change of host or server name here
                // rebuilds the spinner or code card with the new name.
                b.append(remote.host).append(remote.serverName);
                break;
            case CONNECTED: {
                RemoteState s = remote.state;
                // With state still null, the shape stays "CONNECTED|". When the state arrives the
                // string grows, and rebuild() replaces the spinner with the mixer.
                if (s == null) break;
                b.append(s.name).append(s.engine).append(s.hasMic)
                        .append(s.pushToTalk);
                // sc.current is part of the shape because the selected chip is drawn only at build
                // time, so switching scenes must rebuild.
                for (RemoteState.Scene sc : s.scenes)
                    b.append(sc.id).append(sc.name).append(sc.current).append(sc.byGame);
                // Gain and mute are left out on purpose, since update() refreshes them in place.
                // The ok flag, kind and name do change the shape.
                for (RemoteState.Fader f : s.faders)
                    b.append(f.id).append(f.kind).append(f.name).append(f.ok);
                break;
            }
            case LOST:
                // The error is included so a new disconnect reason rebuilds the card with the
                // matching explanation.
                b.append(remote.wasConnected).append(remote.error).append(remote.serverName);
                break;
            default:
                break;
        }
        return b.toString();
    }

    private void render() {
        // Держим экран включённым, пока пульт подключён, если это включено в настройках.
        act.keepScreenOn(visible && remote.connected() && app.prefs.keepScreenOn());
        String s = shapeOf();
        if (!s.equals(shape)) {
            shape = s;
            // Rebuild must come before update() so the freshly created views receive current
            // values.
            rebuild();
        }
        update();
    }

    // Перестроить экран под текущий статус. Вызывается из render(), когда форма поменялась.
    private void rebuild() {
        // Форма ушла от ввода кода (например, подключение прервалось) — прячем клавиатуру.
        if (codeField != null && remote.status != RemoteClient.Status.NEED_CODE) hideKeyboard();
        // Every view reference is dropped together with the views. update() null-checks each one,
        // so it never writes to detached views. micLook is reset to force a repaint of the new
        // button.
        box.removeAllViews();
        faders.clear();
        micButton = null;
        talkBanner = null; voiceToggle = null; codeField = null; codeError = null;
        micLook = -1;

        switch (remote.status) {
            case IDLE: buildList(); break;
            case CONNECTING: buildConnecting(); break;
            case NEED_CODE: buildCode(); break;
            case CONNECTED:
                // CONNECTED can be reported before the first state snapshot, so the connecting
                // card fills the gap.
                if (remote.state == null) buildConnecting();   // вот-вот придёт
                else buildMixer(remote.state);
                break;
            case LOST: buildLost(); break;
        }
    }

    // --- Обновление значений без пересборки ----------------------------------

    private void update() {
        // Reads the snapshot once, so all of this pass uses the same state even if remote.state is
        // replaced meanwhile.
        RemoteState s = remote.state;

        // Кнопка микрофона: перерисовываем только при смене вида
        // (есть ли микрофон, выключен ли он, режим push-to-talk).
        if (micButton != null && s != null) {
            // Example: a present mic that is muted, with push-to-talk off, gives 1 + 2 + 0 = 3.
            // The button is restyled only when this number changes.
            int look = (s.hasMic ? 1 : 0) + (s.micMuted ? 2 : 0)
                    + (s.pushToTalk ? 4 : 0);
            if (micLook != look) {
                micLook = look;
                boolean on = s.hasMic && !s.micMuted;
                // Background, icon and title colours are chosen by two cases: mic present, then
                // muted or not. A missing mic has its own set.
                micButton.setBackground(Ui.ripple(Ui.round(
                        s.hasMic ? (s.micMuted ? Ui.RED_BG : 0xFF1C2A18) : Ui.CONTROL,
                        s.hasMic ? (s.micMuted ? 0xFF6A3434 : 0xFF3E5A2A) : Ui.CONTROL_BORDER,
                        Ui.dp(act, 16), Ui.dp(act, 1)), Ui.dp(act, 16)));
                micIcon.set(on ? "mic" : "micOff",
                        s.hasMic ? (s.micMuted ? Ui.RED : Ui.GREEN) : Ui.SCALE);
                micTitle.setText(Tr.t(s.hasMic
                        ? (s.micMuted ? "Микрофон выключен" : "Микрофон включён")
                        : "Микрофона нет"));
                micTitle.setTextColor(s.hasMic
                        ? (s.micMuted ? Ui.RED_TEXT : Ui.TEXT) : Ui.TEXT2);
                // Зависит от режима — он мог смениться в настройках ROG VOICE на ПК.
                micSub.setText(s.hasMic ? Tr.t(s.pushToTalk
                        ? "Режим «нажми и говори» — микрофон работает, пока нажата клавиша"
                        : (s.micMuted ? "Нажмите, чтобы включить" : "Нажмите, чтобы выключить"))
                        : Tr.t("Добавьте микрофон в ROG VOICE на компьютере"));
                // A missing mic also disables the button. The click handler checks hasMic again on
                // its own.
                micButton.setEnabled(s.hasMic);
            }
        }
        // The warning shows only while the computer reports speech and the mic is muted.
        if (talkBanner != null && s != null) talkBanner.setVisibility(
                (s.talking && s.micMuted) ? View.VISIBLE : View.GONE);
        // Calls setChecked only when the toggle differs from the state, so a value that is already
        // shown is never set again.
        if (voiceToggle != null && s != null && voiceToggle.isChecked() != s.voice)
            voiceToggle.setChecked(s.voice);

        // Громкость и выключение звука фейдеров меняются без смены формы.
        // Полосы уровней обновляет levelsChanged() ниже.
        if (s != null) {
            for (RemoteState.Fader f : s.faders) {
                FaderView fv = faders.get(f.id);
                // Faders without a view, for example ones not yet built, are skipped. New ids
                // change the shape anyway and are built on the next rebuild.
                if (fv != null) fv.set(f.id, f.name, f.kind, f.gainDb, f.mute, f.ok);
            }
        }

        // Ошибка кода. Показываем сразу, не пересобирая экран.
        String err = codeErrorText(remote.error);
        if (codeError != null && !err.isEmpty()) {
            codeError.setText(err);
            codeError.setTextColor(Ui.RED);
            codeError.setVisibility(View.VISIBLE);
            // Код отвергнут — очищаем поле и забываем отправленный код,
            // чтобы его можно было ввести снова.
            if (codeField != null && !sentCode.isEmpty()) {
                sentCode = "";
                // Emptying the field fires afterTextChanged with length 0, which does not send
                // anything.
                codeField.setText("");
            }
        }

        // Gives faders created by a rebuild their levels right away, instead of waiting for the
        // next level callback.
        levelsChanged();
    }

    // --- Списки и действия ---------------------------------------------------

    // Экран выбора компьютера: найденные в сети + запомненные, скан, ручной адрес.

    private void buildList() {
        LinearLayout card = Ui.card(act);
        card.addView(Ui.title(act, Tr.t("Пульт для компьютера")));
        TextView help = Ui.body(act,
                Tr.t("Микрофон, сцены и громкость ROG VOICE — с телефона. На компьютере: ROG "
                        + "VOICE → Настройки → «Окно и запуск» → включите "
                        + "«Управлять ROG VOICE с телефона». Телефон и компьютер должны быть в "
                        + "одной сети Wi-Fi."));
        help.setPadding(0, Ui.dp(act, 6), 0, 0);
        card.addView(help);
        box.addView(card, Ui.matchWrap());

        box.addView(Ui.caption(act, Tr.t("Компьютеры в сети")));

        // Remembered computers. They annotate found entries and, further down, fill the separate
        // "connected before" section.
        Computers known = app.prefs.computers();
        // Ids of computers found in this search, so the remembered section below skips duplicates.
        List<String> foundIds = new ArrayList<>();

        for (Discovery.Found f : remote.found) {
            Computers.Entry saved = known.byId(f.id);
            foundIds.add(f.id);
            // The subtitle starts with the host, adds the version only if one was announced, and
            // adds a note for paired computers. Example: empty version and not paired gives just
            // the host.
            String sub = f.host + (f.version.isEmpty() ? "" : " · ROG VOICE " + f.version)
                    + (saved != null && saved.paired() ? " · "
                    + Tr.t("подключали раньше") : "");
            // The lambda captures this Found entry, so each row connects to its own computer.
            box.addView(computerRow(f.name, sub, true, v -> remote.connect(f)),
                    Ui.margins(Ui.matchWrap(), act, 0, 0, 0, 8));
        }

        // A spinner while searching. Otherwise an empty result shows a hint, worded differently
        // depending on whether a search has already finished once.
        if (remote.searching) {
            LinearLayout busy = Ui.row(act);
            ProgressBar pb = new ProgressBar(act);
            pb.setIndeterminate(true);
            busy.addView(pb, new LinearLayout.LayoutParams(Ui.dp(act, 22), Ui.dp(act, 22)));
            TextView t = Ui.hint(act, Tr.t("Ищу компьютеры в сети…"));
            t.setPadding(Ui.dp(act, 10), 0, 0, 0);
            busy.addView(t, Ui.weight(1));
            busy.setPadding(Ui.dp(act, 4), Ui.dp(act, 6), 0, Ui.dp(act, 10));
            box.addView(busy, Ui.matchWrap());
        } else if (remote.found.isEmpty()) {
            TextView none = Ui.hint(act, remote.searchedOnce
                    ? Tr.t("Никого не нашёл. Проверьте, что на компьютере включено «Управлять "
                    + "ROG VOICE с телефона», а брандмауэр компьютера разрешил ROG VOICE "
                    + "доступ к сети (Windows и macOS спрашивают при первом включении).")
                    : Tr.t("Нажмите «Искать», чтобы найти компьютер."));
            none.setPadding(Ui.dp(act, 4), 0, Ui.dp(act, 4), Ui.dp(act, 10));
            box.addView(none, Ui.matchWrap());
        }

        LinearLayout row = Ui.row(act);
        // Starts a new search. The searching flag is part of the IDLE shape, so the list rebuilds
        // to show the spinner.
        TextView scan = Ui.button(act, Tr.t("Искать"), "plain", v -> remote.search());
        scan.setCompoundDrawablesRelative(Icons.drawable(act, "refresh", Ui.TEXT, 18), null, null, null);
        scan.setCompoundDrawablePadding(Ui.dp(act, 8));
        row.addView(scan, Ui.weight(1));
        row.addView(Ui.space(act, 1), new LinearLayout.LayoutParams(Ui.dp(act, 10), 1));
        row.addView(Ui.button(act, Tr.t("Ввести адрес"), "plain", v -> askAddress()), Ui.weight(1));
        box.addView(row, Ui.margins(Ui.matchWrap(), act, 0, 4, 0, 0));

        // Запомненные, но сейчас не найденные.
        boolean any = false;
        for (Computers.Entry c : known.all()) {
            // Skips computers already listed as found, and remembered entries that were never
            // paired.
            if (foundIds.contains(c.id) || !c.paired()) continue;
            if (!any) {
                box.addView(Ui.caption(act, Tr.t("Подключали раньше")));
                any = true;
            }
            // Unnamed computers are titled by their host, which then also appears as the subtitle.
            String name = c.name.isEmpty() ? c.host : c.name;
            box.addView(computerRow(name, c.host, false, v -> remote.connect(c)),
                    Ui.margins(Ui.matchWrap(), act, 0, 0, 0, 8));
        }
    }

    /**
     * One tappable computer row. found only changes the icon colour: found computers and
     * remembered ones differ.
     */
    private View computerRow(String name, String sub, boolean found, View.OnClickListener go) {
        LinearLayout row = Ui.row(act);
        int p = Ui.dp(act, 14);
        row.setPadding(p, p, p, p);
        row.setBackground(Ui.ripple(Ui.round(Ui.PANEL, Ui.PANEL_BORDER, Ui.dp(act, 12),
                Ui.dp(act, 1)), Ui.dp(act, 12)));
        row.setClickable(true);
        row.setOnClickListener(go);

        Icons.IconView icon = new Icons.IconView(act, "monitor", found ? Ui.AMBER : Ui.TEXT2);
        row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(act, 26), Ui.dp(act, 26)));

        LinearLayout text = Ui.column(act);
        text.setPadding(Ui.dp(act, 12), 0, Ui.dp(act, 8), 0);
        text.addView(Ui.text(act, name, 15.5f, Ui.TEXT, Ui.medium()));
        text.addView(Ui.text(act, sub, 12.5f, Ui.TEXT2, Ui.sans()));
        row.addView(text, Ui.weight(1));

        row.addView(new Icons.IconView(act, "chevron", Ui.SCALE),
                new LinearLayout.LayoutParams(Ui.dp(act, 18), Ui.dp(act, 18)));
        return row;
    }

    private void askAddress() {
        // Dialog for a manual address. The local box shadows the page's box field, so the dialog
        // content never lands on the page.
        EditText field = Ui.field(act, "192.168.1.20",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        LinearLayout box = Ui.column(act);
        int p = Ui.dp(act, 20);
        box.setPadding(p, Ui.dp(act, 8), p, 0);
        TextView hint = Ui.hint(act, Tr.t("Адрес показан в ROG VOICE на компьютере: Настройки → "
                + "«Окно и запуск», под кодом для телефона."));
        hint.setPadding(0, 0, 0, Ui.dp(act, 10));
        box.addView(hint);
        box.addView(field, Ui.matchWrap());
        new AlertDialog.Builder(act, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(Tr.t("Адрес компьютера"))
                .setView(box)
                .setPositiveButton(Tr.t("Подключить"), (d, w) -> {
                    String text = field.getText().toString().trim();
                    // An empty or all-blank entry closes the dialog without connecting.
                    if (text.isEmpty()) return;
                    int port = 47811;
                    // «адрес:порт» — порт берём после двоеточия, если оно в строке одно.
                    int colon = text.lastIndexOf(':');
                    if (colon > 0 && text.indexOf(':') == colon) {
                        try {
                            port = Integer.parseInt(text.substring(colon + 1));
                        } catch (NumberFormatException e) {
                            // нечитаемый порт — остаётся стандартный
                        }
                        // The host is cut at the colon even when the port failed to parse.
                        text = text.substring(0, colon);
                    }
                    remote.connect(text, port);
                })
                .setNegativeButton(Tr.t("Отмена"), null)
                .show();
    }

    private void buildConnecting() {
        LinearLayout row = Ui.card(act);
        LinearLayout body = Ui.row(act);
        ProgressBar pb = new ProgressBar(act);
        pb.setIndeterminate(true);
        body.addView(pb, new LinearLayout.LayoutParams(Ui.dp(act, 26), Ui.dp(act, 26)));
        // The announced server name is preferred, with the raw host as fallback; buildCode and
        // buildLost use the same rule.
        String who = remote.serverName.isEmpty() ? remote.host : remote.serverName;
        TextView t = Ui.text(act, Tr.f("Подключаюсь к %1…", who), 16f, Ui.TEXT, Ui.medium());
        t.setPadding(Ui.dp(act, 12), 0, 0, 0);
        body.addView(t, Ui.weight(1));
        row.addView(body, Ui.matchWrap());

        // Cancel returns to the idle list through Remote's status change, not by rebuilding here.
        row.addView(Ui.button(act, Tr.t("Отмена"), "plain", v -> remote.cancel()),
                Ui.margins(Ui.matchWrap(), act, 0, 14, 0, 0));
        box.addView(row, Ui.matchWrap());
    }

    // Экран ввода кода: компьютер ждёт код, показанный на его экране.

    // Сообщение под полем по коду ошибки сервера.
    private String codeErrorText(String error) {
        // Maps the server's error codes to text shown under the code field. Null and any other
        // value give an empty string, which update() treats as nothing to show.
        if (error == null) return "";
        if (error.equals("badcode"))
            return Tr.t("Неверный код — проверьте цифры на компьютере");
        if (error.equals("wait"))
            return Tr.t("Слишком много неверных кодов — подождите минуту");
        if (error.equals("unpaired"))
            return Tr.t("Компьютер забыл этот телефон — введите код ещё раз");
        return "";
    }

    private void buildCode() {
        LinearLayout card = Ui.card(act);
        card.addView(Ui.title(act, Tr.t("Код с компьютера")));
        String who = remote.serverName.isEmpty() ? remote.host : remote.serverName;
        TextView help = Ui.body(act, Tr.f("Введите 6 цифр, которые показывает «%1»: "
                + "ROG VOICE → Настройки → «Окно и запуск» → «Код для телефона». Код "
                + "нужен один раз.", who));
        help.setPadding(0, Ui.dp(act, 6), 0, Ui.dp(act, 14));
        card.addView(help);

        // The fields are filled in before the form is shown: numeric keyboard, monospace digits,
        // six characters at most, centred.
        codeField = Ui.field(act, "000 000", InputType.TYPE_CLASS_NUMBER);
        codeField.setTypeface(Ui.mono());
        codeField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f);
        codeField.setLetterSpacing(0.25f);
        codeField.setGravity(Gravity.CENTER);
        // With the 6-character limit, the auto-send check below fires at most once per full entry.
        codeField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        codeField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        codeField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Ровно шесть цифр — отправляем сразу, без кнопки.
                // Уже отправленный код повторно не шлём.
                if (s.length() == 6 && !s.toString().equals(sentCode)) sendCode();
            }
        });
        card.addView(codeField, Ui.matchWrap());

        codeError = Ui.text(act, "", 13.5f, Ui.RED, Ui.medium());
        codeError.setPadding(0, Ui.dp(act, 10), 0, 0);
        codeError.setVisibility(View.GONE);
        card.addView(codeError, Ui.matchWrap());

        LinearLayout row = Ui.row(act);
        // Hides the keyboard before cancelling, while codeField still exists for hideKeyboard() to
        // clear its focus.
        row.addView(Ui.button(act, Tr.t("Отмена"), "plain", v -> { hideKeyboard(); remote.cancel(); }), Ui.weight(1));
        row.addView(Ui.space(act, 1), new LinearLayout.LayoutParams(Ui.dp(act, 10), 1));
        row.addView(Ui.button(act, Tr.t("Подключить"), "accent", v -> sendCode()), Ui.weight(1));
        card.addView(row, Ui.margins(Ui.matchWrap(), act, 0, 14, 0, 0));
        box.addView(card, Ui.matchWrap());

        codeField.requestFocus();
        // After 250 ms, shows the soft keyboard on the focused field. codeField is checked again
        // because a rebuild may have cleared it by then.
        codeField.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && codeField != null) imm.showSoftInput(codeField, InputMethodManager.SHOW_IMPLICIT);
        }, 250);
    }

    /**
     * Shared by auto-send and the connect button. When remote.pair() refuses the digits, an inline
     * "need 6 digits" message is shown and nothing is remembered.
     */
    private void sendCode() {
        if (codeField == null) return;
        String digits = codeField.getText().toString();
        if (!remote.pair(digits)) {
            codeError.setText(Tr.t("Нужно 6 цифр"));
            codeError.setTextColor(Ui.RED);
            codeError.setVisibility(View.VISIBLE);
            return;
        }
        sentCode = digits;
        // Clears the previous server error. Otherwise the next update() would still see it,
        // overwrite "checking" and wipe the code just sent.
        remote.error = null;
        codeError.setText(Tr.t("Проверяю…"));
        codeError.setTextColor(Ui.TEXT2);
        codeError.setVisibility(View.VISIBLE);

        // Успех придёт позже: сменится форма, и экран кода уйдёт сам собой. Чуть позже
        // убираем клавиатуру — только если подключились, иначе она пропала бы ровно тогда,
        // когда нужнее всего исправить ошибку.
        hideKeyboardLater();
    }

    /**
     * After 800 ms, hides the keyboard only if the connection came up. On a wrong code it stays
     * open for correction.
     */
    private void hideKeyboardLater() {
        if (codeField == null) return;
        codeField.postDelayed(() -> {
            if (remote.connected()) hideKeyboard();
        }, 800);
    }

    /**
     * Uses the page's window token rather than the field's, so it works even after the field was
     * removed. Clearing focus first prevents the field from reclaiming the keyboard.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        if (codeField != null) codeField.clearFocus();
        imm.hideSoftInputFromWindow(scroll.getWindowToken(), 0);
    }

    private void buildLost() {
        LinearLayout card = Ui.card(act);
        String who = remote.serverName.isEmpty() ? remote.host : remote.serverName;

        LinearLayout head = Ui.row(act);
        head.addView(Ui.dot(act, Ui.AMBER));
        // The heading depends on whether the link existed before: "no connection with" versus
        // "could not connect to".
        TextView t = Ui.text(act, remote.wasConnected ? Tr.f("Нет связи с %1", who)
                : Tr.f("Не удалось подключиться к %1", who), 16f, Ui.TEXT, Ui.medium());
        t.setPadding(Ui.dp(act, 10), 0, 0, 0);
        head.addView(t, Ui.weight(1));
        card.addView(head, Ui.matchWrap());

        // The reason text is always followed by a note that the app keeps retrying.
        TextView text = Ui.body(act, lostText(remote.error) + " " + Tr.t("Пробую снова…"));
        text.setPadding(0, Ui.dp(act, 8), 0, 0);
        card.addView(text);

        LinearLayout row = Ui.row(act);
        row.addView(Ui.button(act, Tr.t("Другой компьютер"), "plain", v -> remote.cancel()), Ui.weight(1));
        row.addView(Ui.space(act, 1), new LinearLayout.LayoutParams(Ui.dp(act, 10), 1));
        // Retry reconnects to the same host and port that Remote last used.
        row.addView(Ui.button(act, Tr.t("Повторить"), "accent",
                v -> remote.connect(remote.host, remote.port)), Ui.weight(1));
        card.addView(row, Ui.margins(Ui.matchWrap(), act, 0, 14, 0, 0));
        box.addView(card, Ui.matchWrap());
    }

    // По сырой причине отключения — понятный ответ, что с этим делать.
    private String lostText(String reason) {
        // Turns the raw disconnect reason into advice. The constant goes first in each equals
        // call, so a null reason falls through to the generic message.
        if ("refused".equals(reason))
            return Tr.t("Компьютер не принимает подключение. Включите «Управлять ROG VOICE с телефона» в настройках ROG VOICE («Окно и запуск»).");
        if ("timeout".equals(reason))
            return Tr.t("Компьютер не отвечает. Проверьте, что телефон и компьютер в одной сети и брандмауэр компьютера разрешил ROG VOICE.");
        if ("host".equals(reason))
            return Tr.t("Компьютер с таким адресом не найден в сети.");
        if ("closed".equals(reason))
            return Tr.t("Компьютер закрыл соединение: ROG VOICE закрыт или пульт выключен.");
        return Tr.t("Связь прервалась.");
    }

    // --- Пульт ---------------------------------------------------------------

    private void buildMixer(RemoteState s) {
        // Шапка: что подключено и как сменить компьютер.
        LinearLayout head = Ui.row(act);
        // The dot colour shows whether the computer's audio engine is running; the warning banner
        // below says the same in words.
        head.addView(Ui.dot(act, s.engine ? Ui.GREEN : Ui.AMBER));
        LinearLayout names = Ui.column(act);
        names.setPadding(Ui.dp(act, 10), 0, Ui.dp(act, 8), 0);
        // Falls back to the host when the computer sent no name, as the list and connecting
        // screens do.
        names.addView(Ui.text(act, s.name.isEmpty() ? remote.host : s.name, 15.5f, Ui.TEXT, Ui.medium()));
        names.addView(Ui.text(act, "ROG VOICE " + s.version + " · " + remote.host, 12f, Ui.TEXT2, Ui.sans()));
        head.addView(names, Ui.weight(1));
        // The "change" button cancels the connection, which takes the screen back to the computer
        // list.
        head.addView(Ui.button(act, Tr.t("Сменить"), "ghost", v -> remote.cancel()), Ui.wrap());
        head.setPadding(Ui.dp(act, 4), 0, 0, Ui.dp(act, 12));
        box.addView(head, Ui.matchWrap());

        if (!s.engine) box.addView(
                banner(Ui.AMBER, 0xFF2E2614,
                        Tr.t("Звук на компьютере сейчас не обрабатывается: движок ROG VOICE не запущен.")),
                Ui.margins(Ui.matchWrap(), act, 0, 0, 0, 12));

        buildMic();

        // Баннер «вы говорите, а микрофон выключен»: его показывает update(), когда
        // компьютер слышит речь при выключенном микрофоне.
        talkBanner = banner(Ui.RED, Ui.RED_BG,
                Tr.t("Вы говорите, а микрофон выключен"));
        box.addView(talkBanner, Ui.margins(Ui.matchWrap(), act, 0, 10, 0, 0));

        // Сцены — строкой чипов с прокруткой; если сцен нет, раздела нет.
        if (!s.scenes.isEmpty()) {
            box.addView(Ui.caption(act, Tr.t("Сцены")));
            HorizontalScrollView hs = new HorizontalScrollView(act);
            hs.setHorizontalScrollBarEnabled(false);
            LinearLayout chips = Ui.row(act);
            // Current scene, read once; used only to decide whether to add the game note under the
            // chips.
            RemoteState.Scene cur = s.currentScene();
            for (RemoteState.Scene sc : s.scenes) {
                // Each chip's selected look comes from sc.current at build time. The tap only
                // sends the scene id, and the rebuild that follows shows the new selection.
                chips.addView(Ui.chip(act, sc.name, sc.current, v -> {
                    if (app.prefs.haptics()) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    remote.scene(sc.id);
                }), Ui.margins(Ui.wrap(), act, 0, 0, 8, 0));
            }
            hs.addView(chips);
            box.addView(hs, Ui.matchWrap());

            // Текущую сцену включила игра — поясняем под чипами.
            if (cur != null && cur.byGame) {
                TextView banner = Ui.hint(act,
                        Tr.t("Сцену включила игра (Настройки → «Игры» на компьютере)"));
                banner.setPadding(Ui.dp(act, 4), Ui.dp(act, 8), 0, 0);
                box.addView(banner);
            }
        }

        // Изменение голоса — отдельной карточкой с переключателем.
        LinearLayout control = Ui.card(act);
        control.setPadding(Ui.dp(act, 16), Ui.dp(act, 4), Ui.dp(act, 16), Ui.dp(act, 4));
        LinearLayout line = Ui.toggleRow(act, Tr.t("Изменение голоса"),
                Tr.t("Эффекты голоса на микрофоне"), s.voice, on -> remote.voice(on));
        // Keeps the switch so update() can follow voice changes made elsewhere. The cast expects
        // the row's last child to be the Toggle.
        voiceToggle = (Toggle) line.getChildAt(line.getChildCount() - 1);
        control.addView(line, Ui.matchWrap());
        box.addView(control, Ui.margins(Ui.matchWrap(), act, 0, 16, 0, 0));

        // Фейдеры по группам: микрофоны, программы (системный звук и приложения),
        // устройства вывода.
        group(s, "mic", Tr.t("Микрофоны"));
        // System sound and app faders share one group, with system faders listed first.
        List<RemoteState.Fader> apps = new ArrayList<>(s.faders("system"));
        apps.addAll(s.faders("app"));
        group(apps, Tr.t("Программы"));
        group(s, "device", Tr.t("Наушники и колонки"));

        TextView foot = Ui.hint(act,
                Tr.t("Ведите по фейдеру влево-вправо, двойное касание — 0 дБ."));
        foot.setPadding(Ui.dp(act, 4), Ui.dp(act, 12), Ui.dp(act, 4), 0);
        box.addView(foot);
    }

    private void group(RemoteState s, String kind, String title) {
        // Convenience overload that selects faders of one kind from the state.
        group(s.faders(kind), title);
    }

    private void group(List<RemoteState.Fader> list, String title) {
        // An empty group adds nothing, not even its caption.
        if (list.isEmpty()) return;
        box.addView(Ui.caption(act, title));
        LinearLayout card = Ui.card(act);
        card.setPadding(Ui.dp(act, 14), Ui.dp(act, 6), Ui.dp(act, 10), Ui.dp(act, 6));

        boolean first = true;
        for (RemoteState.Fader f : list) {
            // Dividers go only between faders, never before the first one.
            if (!first) card.addView(Ui.divider(act));
            first = false;
            FaderView fv = new FaderView(act, this);
            // The initial values are set here, and later changes come through update() and
            // levelsChanged() by id.
            fv.set(f.id, f.name, f.kind, f.gainDb, f.mute, f.ok);
            faders.put(f.id, fv);
            card.addView(fv, Ui.matchWrap());
        }
        box.addView(card, Ui.matchWrap());
    }

    // Кнопка микрофона: нажатие включает или выключает микрофон на компьютере.
    private void buildMic() {
        // The row is created with the default mic icon and empty texts. update() fills them right
        // after, because micLook is -1 after a rebuild.
        micButton = Ui.row(act);
        int p = Ui.dp(act, 18);
        micButton.setPadding(p, p, p, p);
        micButton.setClickable(true);

        micIcon = new Icons.IconView(act, "mic", Ui.GREEN);
        micButton.addView(micIcon, new LinearLayout.LayoutParams(Ui.dp(act, 36), Ui.dp(act, 36)));

        LinearLayout text = Ui.column(act);
        text.setPadding(Ui.dp(act, 14), 0, 0, 0);
        micTitle = Ui.text(act, "", 19f, Ui.TEXT, Ui.semi());
        micSub = Ui.text(act, "", 13f, Ui.TEXT2, Ui.sans());
        text.addView(micTitle);
        text.addView(micSub);
        micButton.addView(text, Ui.weight(1));

        // Reads remote.state at tap time rather than build time, so the request is always the
        // opposite of the current mute state.
        micButton.setOnClickListener(v -> {
            RemoteState s = remote.state;
            if (s == null || !s.hasMic) return;
            if (app.prefs.haptics()) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            remote.micMute(!s.micMuted);
        });
        box.addView(micButton, Ui.matchWrap());
    }

    private View banner(int colorText, int colorBg, String text) {
        LinearLayout row = Ui.row(act);
        int p = Ui.dp(act, 12);
        row.setPadding(p, p, p, p);
        row.setBackground(Ui.round(colorBg, 0, Ui.dp(act, 12), 0));
        Icons.IconView icon = new Icons.IconView(act, "warning", colorText);
        row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(act, 22), Ui.dp(act, 22)));
        // The text colour is chosen by comparing colorText with the constant the talk banner
        // passes: that banner gets a different text colour than the engine warning.
        TextView t = Ui.text(act, text, 14f, colorText == Ui.RED ? Ui.RED_TEXT : Ui.TEXT, Ui.medium());
        t.setPadding(Ui.dp(act, 10), 0, 0, 0);
        row.addView(t, Ui.weight(1));
        return row;
    }

    // --- FaderView.Listener --------------------------------------------------

    @Override public void gain(String id, double gainDb, boolean live) {
        remote.gain(id, gainDb, !live);
    }

    /**
     * Forwards the fader's mute toggle to Remote by fader id.
     */
    @Override public void mute(String id, boolean on) {
        remote.mute(id, on);
    }
}
