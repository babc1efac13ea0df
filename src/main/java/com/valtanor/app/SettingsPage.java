/*
 * Builds the settings tab as a scroll view around one vertical column of captioned sections, with
 * the content laid out once by build() from the constructor. Each toggle row starts from the
 * stored preference and writes its new value back through the app's Prefs when flipped. Picking
 * another language also relaunches the activity, and the preamp toggle also calls EqService.apply.
 * The computers section is an empty column that refreshComputers clears and refills every time the
 * page is shown.
 */
package com.valtanor.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valtanor.core.Computers;
import com.valtanor.core.Tr;

/** The settings tab: language, remote and equalizer toggles, and paired computers. */
final class SettingsPage implements MainActivity.Page {

    /**
     * The host activity: it is the Context for every view built here, and it receives relaunch()
     * and EqService.apply.
     */
    private final MainActivity act;
    private final App app;
    private final ScrollView scroll;
    private final LinearLayout box;
    /**
     * Not final because build() creates it rather than the constructor; refreshComputers relies on
     * build having already run.
     */
    private LinearLayout computers;

    SettingsPage(MainActivity act) {
        this.act = act;
        this.app = App.get(act);
        this.scroll = new ScrollView(act);
        this.box = Ui.column(act);
        int pad = Ui.dp(act, 16);
        box.setPadding(pad, Ui.dp(act, 4), pad, Ui.dp(act, 24));
        scroll.addView(box, Ui.matchWrap());
        // Must run after box is padded and attached, since build only appends to box and also
        // creates the computers column.
        build();
    }

    @Override public View view() {
        return scroll;
    }

    /**
     * Rebuilds the list on every show, so entries paired or forgotten since the last visit appear
     * without rebuilding the whole page.
     */
    @Override public void shown() {
        refreshComputers();
    }

    @Override public void hidden() {
    }

    private void build() {
        final Prefs prefs = app.prefs;

        box.addView(Ui.caption(act, Tr.t("Язык")));
        LinearLayout langRow = Ui.row(act);
        // Each entry pairs a language code with its chip label. A chip is drawn selected when its
        // code equals the stored language.
        final String[][] langs = {
                {"", Tr.t("Как в системе")}, {"ru", "Русский"}, {"en", "English"}};
        for (final String[] l : langs) {
            langRow.addView(Ui.chip(act, l[1], prefs.language().equals(l[0]), new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Tapping the language already in use returns early, so it causes no relaunch.
                    if (prefs.language().equals(l[0])) {
                        return;
                    }
                    prefs.setLanguage(l[0]);
                    // The preference is written before the relaunch, so anything that reads it
                    // afterwards sees the new code.
                    act.relaunch();
                }
            }), Ui.margins(Ui.wrap(), act, 0, 0, 8, 0));
        }
        box.addView(langRow, Ui.matchWrap());

        box.addView(Ui.caption(act, Tr.t("Пульт")));
        LinearLayout remote = Ui.card(act);
        // p is reused later as the horizontal padding of the equalizer and general cards, so all
        // cards line up.
        int p = Ui.dp(act, 16);
        remote.setPadding(p, Ui.dp(act, 4), p, Ui.dp(act, 4));
        // Like most toggles here, this one only saves the flag. Any effect comes from code that
        // later reads Prefs.
        remote.addView(Ui.toggleRow(act,
                Tr.t("Подключаться сразу"),
                Tr.t("При открытии — к компьютеру, к которому подключались последним"),
                prefs.autoConnect(), new Toggle.OnChange() {
                    @Override public void changed(boolean on) {
                        prefs.setAutoConnect(on);
                    }
                }));
        remote.addView(Ui.divider(act));
        remote.addView(Ui.toggleRow(act,
                Tr.t("Уровни на фейдерах"),
                Tr.t("Громкость в реальном времени (немного больше трафика и батареи)"),
                prefs.levels(), new Toggle.OnChange() {
                    @Override public void changed(boolean on) {
                        prefs.setLevels(on);
                    }
                }));
        remote.addView(Ui.divider(act));
        remote.addView(Ui.toggleRow(act,
                Tr.t("Вибрация, если говорите в выключенный микрофон"),
                Tr.t("Телефон коротко вибрирует, когда компьютер слышит речь, а микрофон выключен"),
                prefs.talkAlert(), new Toggle.OnChange() {
                    @Override public void changed(boolean on) {
                        prefs.setTalkAlert(on);
                    }
                }));
        remote.addView(Ui.divider(act));
        remote.addView(Ui.toggleRow(act,
                Tr.t("Не гасить экран"),
                Tr.t("Пока открыт «Пульт» и есть связь с компьютером"),
                prefs.keepScreenOn(), new Toggle.OnChange() {
                    @Override public void changed(boolean on) {
                        prefs.setKeepScreenOn(on);
                    }
                }));
        box.addView(remote, Ui.matchWrap());

        box.addView(Ui.caption(act, Tr.t("Компьютеры")));
        computers = Ui.column(act);
        box.addView(computers, Ui.matchWrap());

        box.addView(Ui.caption(act, Tr.t("Эквалайзер")));
        LinearLayout eqCard = Ui.card(act);
        eqCard.setPadding(p, Ui.dp(act, 4), p, Ui.dp(act, 4));
        eqCard.addView(Ui.toggleRow(act,
                Tr.t("Запас громкости"),
                Tr.t("Чуть тише, зато подъём частот никогда не хрипит (как на компьютере)"),
                prefs.eqPreamp(), new Toggle.OnChange() {
                    @Override public void changed(boolean on) {
                        prefs.setEqPreamp(on);
                        // Unlike the other toggles, this one also calls EqService.apply after
                        // saving. Saving first means apply runs with the new flag already stored.
                        EqService.apply(act);
                    }
                }));
        eqCard.addView(Ui.divider(act));
        eqCard.addView(Ui.toggleRow(act,
                Tr.t("Включать после перезагрузки"),
                Tr.t("Если эквалайзер был включён"),
                prefs.eqOnBoot(), new Toggle.OnChange() {
                    @Override public void changed(boolean on) {
                        prefs.setEqOnBoot(on);
                    }
                }));
        box.addView(eqCard, Ui.matchWrap());

        box.addView(Ui.caption(act, Tr.t("Общие")));
        LinearLayout hapCard = Ui.card(act);
        hapCard.setPadding(p, Ui.dp(act, 4), p, Ui.dp(act, 4));
        hapCard.addView(Ui.toggleRow(act,
                Tr.t("Вибрация при нажатиях"),
                Tr.t("Лёгкий отклик кнопок и фейдеров"),
                prefs.haptics(), new Toggle.OnChange() {
                    @Override public void changed(boolean on) {
                        prefs.setHaptics(on);
                    }
                }));
        box.addView(hapCard, Ui.matchWrap());

        // If the package lookup throws, the exception is swallowed and version keeps its initial
        // value, so the about line is still built.
        String version = "";
        try {
            version = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        // version is passed to Tr.f as the argument for the %1 placeholder.
        TextView about = Ui.hint(act, Tr.f(
                "ROG VOICE для Android %1. Пульт работает с ROG VOICE 0.7.0 и новее на компьютере.", version));
        about.setPadding(Ui.dp(act, 4), Ui.dp(act, 20), Ui.dp(act, 4), 0);
        box.addView(about);
    }

    private void refreshComputers() {
        // Clearing first keeps repeated shown() calls from stacking duplicate rows.
        computers.removeAllViews();
        boolean any = false;
        for (final Computers.Entry e : app.prefs.computers().all()) {
            // Only paired entries get a row. any records whether at least one row was added, which
            // decides if the placeholder appears.
            if (!e.paired()) {
                continue;
            }
            any = true;
            LinearLayout row = Ui.row(act);
            int padH = Ui.dp(act, 12);
            row.setPadding(Ui.dp(act, 14), padH, Ui.dp(act, 8), padH);
            row.setBackground(Ui.round(Ui.PANEL, Ui.PANEL_BORDER, Ui.dp(act, 12), Ui.dp(act, 1)));
            Icons.IconView pc = new Icons.IconView(act, "monitor", Ui.TEXT2);
            row.addView(pc, new LinearLayout.LayoutParams(Ui.dp(act, 22), Ui.dp(act, 22)));
            LinearLayout info = Ui.column(act);
            info.setPadding(Ui.dp(act, 12), 0, Ui.dp(act, 8), 0);
            // The title falls back to the host when the name is empty. The host is always shown on
            // the second line.
            info.addView(Ui.text(act, e.name.isEmpty() ? e.host : e.name, 15, Ui.TEXT, Ui.medium()));
            info.addView(Ui.text(act, e.host, 12.5f, Ui.TEXT2, Ui.sans()));
            row.addView(info, Ui.weight(1));
            row.addView(Ui.button(act, Tr.t("Забыть"), "ghost", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Each listener captures its own final entry. After forgetting it, the list is
                    // rebuilt at once from the stored computers.
                    app.remote.forget(e);
                    refreshComputers();
                }
            }), Ui.wrap());
            computers.addView(row, Ui.margins(Ui.matchWrap(), act, 0, 0, 0, 8));
        }
        // With no paired entries a hint row is added instead, so the section is never blank.
        if (!any) {
            TextView none = Ui.hint(act,
                    Tr.t("Пока ни одного. Подключите компьютер на вкладке «Пульт»."));
            none.setPadding(Ui.dp(act, 4), 0, Ui.dp(act, 4), 0);
            computers.addView(none);
        }
    }
}
