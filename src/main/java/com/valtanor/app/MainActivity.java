/*
 * Hosts the app's three screens in one activity. All page views are created once in onCreate,
 * stacked in a FrameLayout and switched by visibility through select(), which also updates the
 * bottom navigation and the title. Lifecycle ties pages to visibility: a page receives shown()
 * only while the activity is started, and hidden() before it stops. onStart and onStop start and
 * stop app.remote around those calls. The selected tab is restored from saved state and can also
 * be chosen through an intent extra.
 */
package com.valtanor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtanor.core.Tr;

public final class MainActivity extends Activity {

    /**
     * Calls to shown() and hidden() come in pairs, only between onStart and onStop, and only for
     * the selected page.
     */
    interface Page {
        View view();

        void shown();

        void hidden();
    }

    static final int TAB_REMOTE = 0;
    static final int TAB_EQ = 1;
    static final int TAB_SETTINGS = 2;
    static final String EXTRA_TAB = "tab";

    private App app;
    private TextView title;
    private FrameLayout content;
    private final Page[] pages = new Page[3];
    private final NavItem[] nav = new NavItem[3];
    /**
     * A value of -1 means no page is selected yet, and the lifecycle methods check for it before
     * indexing pages.
     */
    private int tab = -1;
    /**
     * True between onStart and onStop; select() uses it to hold back shown() until the activity is
     * started.
     */
    private boolean started;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        app = App.get(this);
        app.applyLanguage();

        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.PANEL);

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);

        LinearLayout topBar = Ui.row(this);
        topBar.setPadding(Ui.dp(this, 18), Ui.dp(this, 12), Ui.dp(this, 18), Ui.dp(this, 10));

        Logo logo = new Logo(this);
        topBar.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this, 26), Ui.dp(this, 26)));

        TextView wordmark = Ui.text(this, "ROG VOICE", 15, Ui.TEXT, Ui.semi());
        wordmark.setLetterSpacing(0.06f);
        wordmark.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
        topBar.addView(wordmark, Ui.wrap());

        title = Ui.text(this, "", 15, Ui.TEXT2, Ui.medium());
        title.setGravity(Gravity.END);
        topBar.addView(title, Ui.weight(1));

        root.addView(topBar, Ui.matchWrap());

        content = new FrameLayout(this);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bottomNav = Ui.row(this);
        bottomNav.setBackgroundColor(Ui.PANEL);
        bottomNav.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));

        // Each pair holds the icon name passed to Icons and the label shown under the icon and in
        // the title.
        String[][] items = {
                {"remote", Tr.t("Пульт")},
                {"eq", Tr.t("Эквалайзер")},
                {"gear", Tr.t("Настройки")}
        };
        for (int i = 0; i < 3; i++) {
            nav[i] = new NavItem(this, items[i][0], items[i][1]);
            // The index is copied to a final local so each listener captures its own iteration's
            // value.
            final int idx = i;
            nav[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(idx);
                }
            });
            bottomNav.addView(nav[i], new LinearLayout.LayoutParams(0, Ui.dp(this, 58), 1));
        }
        root.addView(Ui.divider(this));
        root.addView(bottomNav, Ui.matchWrap());

        setContentView(root);

        pages[TAB_REMOTE] = new RemotePage(this);
        pages[TAB_EQ] = new EqPage(this);
        pages[TAB_SETTINGS] = new SettingsPage(this);
        for (Page page : pages) {
            page.view().setVisibility(View.GONE);
            content.addView(page.view(), Ui.frameMatch());
        }

        // Saved state takes priority over the launch intent, so a recreated activity returns to
        // its last tab. This runs before onStart, so started is false and the page's shown() waits
        // until onStart.
        int start = state != null ? state.getInt(EXTRA_TAB, TAB_REMOTE) : getIntent().getIntExtra(EXTRA_TAB, TAB_REMOTE);
        select(start);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an explicit extra switches tabs; without one the current tab is kept.
        if (intent.hasExtra(EXTRA_TAB)) select(intent.getIntExtra(EXTRA_TAB, TAB_REMOTE));
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(EXTRA_TAB, tab);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        app.remote.start();
        // The remote is started before the page is shown, and onStop reverses this order by hiding
        // the page before stopping the remote.
        if (tab >= 0) pages[tab].shown();
    }

    @Override
    protected void onStop() {
        started = false;
        if (tab >= 0) pages[tab].hidden();
        app.remote.stop();
        super.onStop();
    }

    void select(int index) {
        // An out-of-range index falls back to the remote tab; for example, a stale extra of 5
        // selects tab 0. Selecting the current tab again returns early, so shown() is not
        // repeated.
        if (index < TAB_REMOTE || index > TAB_SETTINGS) index = TAB_REMOTE;
        if (index == tab) return;
        if (tab >= 0) {
            // hidden() is sent only while started, matching the condition under which shown() was
            // sent.
            if (started) pages[tab].hidden();
            pages[tab].view().setVisibility(View.GONE);
        }
        tab = index;
        pages[tab].view().setVisibility(View.VISIBLE);
        for (int i = 0; i < 3; i++) nav[i].setOn(i == index);
        title.setText(nav[index].label);
        if (started) pages[tab].shown();
    }

    void keepScreenOn(boolean on) {
        if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Re-applies the language and recreates the activity. */
    void relaunch() {
        // recreate goes through onSaveInstanceState, so the rebuilt activity reopens on the same
        // tab.
        app.applyLanguage();
        recreate();
    }

    static final class NavItem extends LinearLayout {
        /**
         * Read by select() to set the title in the top bar.
         */
        final String label;
        private final Icons.IconView icon;
        private final TextView text;
        private final View pill;
        /**
         * The icon name is kept so that setOn can rebuild the icon in a new colour.
         */
        private final String name;

        NavItem(Context c, String key, String label) {
            super(c);
            this.label = label;
            name = key;
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            setClickable(true);
            setBackground(Ui.ripple(Ui.round(0, 0, Ui.dp(c, 12), 0), Ui.dp(c, 12)));

            FrameLayout holder = new FrameLayout(c);
            pill = new View(c);
            pill.setBackground(Ui.round(0x26F2B53A, 0, Ui.dp(c, 14), 0));
            holder.addView(pill, new FrameLayout.LayoutParams(Ui.dp(c, 56), Ui.dp(c, 28), Gravity.CENTER));
            icon = new Icons.IconView(c, key, Ui.TEXT2);
            holder.addView(icon, new FrameLayout.LayoutParams(Ui.dp(c, 22), Ui.dp(c, 22), Gravity.CENTER));
            addView(holder, new LinearLayout.LayoutParams(Ui.dp(c, 56), Ui.dp(c, 28)));

            text = Ui.text(c, label, 12, Ui.TEXT2, Ui.medium());
            text.setGravity(Gravity.CENTER);
            addView(text, Ui.wrap());
            setContentDescription(label);
        }

        void setOn(boolean on) {
            icon.set(name, on ? Ui.AMBER : Ui.TEXT2);
            text.setTextColor(on ? Ui.TEXT : Ui.TEXT2);
            // INVISIBLE only hides the pill, so it keeps its place in the layout.
            pill.setVisibility(on ? VISIBLE : INVISIBLE);
        }
    }

    /** The app mark: five soundbars. */
    static final class Logo extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        Logo(Context c) {
            super(c);
            paint.setColor(Ui.AMBER);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // Bar width is 11% of the view width, and a corner radius of bar/2 gives each bar
            // fully rounded ends. In a 100x100 view, the first bar spans x 6.5 to 17.5 and y 40 to
            // 60.
            float bar = w * 0.11f;
            // x-fraction, top-fraction, bottom-fraction
            float[][] bars = {
                    {0.12f, 0.40f, 0.60f},
                    {0.31f, 0.18f, 0.82f},
                    {0.50f, 0.34f, 0.66f},
                    {0.69f, 0.10f, 0.90f},
                    {0.88f, 0.40f, 0.60f}
            };
            for (float[] b : bars) {
                // Each bar is centred on its x fraction and spans the given top and bottom
                // fractions of the height.
                rect.set(w * b[0] - bar / 2, h * b[1], w * b[0] + bar / 2, h * b[2]);
                canvas.drawRoundRect(rect, bar / 2, bar / 2, paint);
            }
        }
    }
}
