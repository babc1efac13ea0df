/*
 * Supplies the app's colour constants, a once-loaded set of typefaces, and factory methods that
 * build styled text views, buttons, chips, fields, cards, rows and layout params in code.
 * loadFonts must run before the typeface getters or any builder that uses them, because those read
 * static fields that stay null until then. Sizes written in dp become pixels through dp() using
 * the context's display metrics. Backgrounds come from round(), and ripple() can wrap them for
 * touch feedback. Each builder returns a new view on every call and keeps no reference to it.
 */
package com.valtanor.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtanor.core.Tr;

/**
 * Colour tokens and small view helpers for the Android app.
 *
 * IBM Plex Sans / Plex Mono are loaded from the APK's assets. Each falls back to a platform
 * default, so a missing or unreadable font file never leaves the UI without a typeface.
 */
final class Ui {
    private Ui() {}

    /**
     * Surface colours as ARGB; WELL and PANEL_BORDER hold the same value.
     */
    static final int BG = 0xFF101114;
    static final int PANEL = 0xFF18191D;
    static final int PANEL_BORDER = 0xFF2A2C32;
    static final int CARD = 0xFF1F2126;
    static final int RAISED = 0xFF26282E;
    static final int BORDER = 0xFF2E3137;
    static final int WELL = 0xFF2A2C32;
    static final int CONTROL = 0xFF22242A;
    static final int CONTROL_BORDER = 0xFF34373E;

    /**
     * Text and state colours; button and chip use ON_ACCENT as the text colour on AMBER fills.
     */
    static final int TEXT = 0xFFE8E6E1;
    static final int TEXT2 = 0xFF9A9DA4;
    static final int TEXT3 = 0xFFC9C7C1;
    static final int AMBER = 0xFFF2B53A;
    static final int ON_ACCENT = 0xFF15120A;
    static final int RED = 0xFFF07167;
    static final int RED_TEXT = 0xFFF5B5AE;
    static final int RED_BG = 0xFF3A1E1E;
    static final int BLUE = 0xFF7AA7FF;
    static final int GREEN = 0xFF9BE05A;
    static final int PEAK = 0xFFF59E5B;
    static final int SCALE = 0xFF8C8F96;
    static final int DOT = 0xFF3A3D44;

    /**
     * Cached typefaces shared by every builder here; they stay null until loadFonts has run.
     */
    private static Typeface sans;
    private static Typeface sansMedium;
    private static Typeface sansSemi;
    private static Typeface mono;

    /**
     * Loads the four typefaces only once, because sans doubles as the guard and later calls return
     * at once. Medium falls back to whatever sans resolved to, so if the regular file also fails,
     * both end up as Typeface.DEFAULT.
     */
    static void loadFonts(Context context) {
        if (sans != null) return;
        sans = font(context, "IBMPlexSans-Regular.ttf", Typeface.DEFAULT);
        sansMedium = font(context, "IBMPlexSans-Medium.ttf", sans);
        sansSemi = font(context, "IBMPlexSans-SemiBold.ttf", Typeface.DEFAULT_BOLD);
        mono = font(context, "IBMPlexMono-Medium.ttf", Typeface.MONOSPACE);
    }

    /**
     * Resolves fileName under the assets' fonts/ folder. createFromAsset throws a RuntimeException
     * when the file is missing or unreadable, and in that case the given fallback is returned
     * instead.
     */
    private static Typeface font(Context context, String fileName, Typeface fallback) {
        try {
            return Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName);
        } catch (RuntimeException missing) {
            return fallback;
        }
    }

    static Typeface sans() {
        return sans;
    }

    static Typeface medium() {
        return sansMedium;
    }

    static Typeface semi() {
        return sansSemi;
    }

    static Typeface mono() {
        return mono;
    }

    /**
     * Converts dp to whole pixels, rounding to nearest. At a density of 2.75, 16 dp gives 44.0 and
     * so 44 px, while 1 dp gives 2.75, which rounds to 3.
     */
    static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics()));
    }

    /**
     * Unlike dp, returns the unrounded float, scaled by the user's font size setting as well as by
     * density.
     */
    static float sp(Context context, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, context.getResources().getDisplayMetrics());
    }

    /**
     * Base for every text helper below: the size is applied in sp units so it follows the user's
     * font scale, and font padding stays included.
     */
    static TextView text(Context context, String value, float sp, int color, Typeface face) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        view.setTypeface(face);
        view.setIncludeFontPadding(true);
        return view;
    }

    static TextView title(Context context, String value) {
        return text(context, value, 20f, TEXT, semi());
    }

    static TextView body(Context context, String value) {
        TextView view = text(context, value, 14f, TEXT3, sans());
        view.setLineSpacing(0f, 1.15f);
        return view;
    }

    static TextView hint(Context context, String value) {
        TextView view = text(context, value, 13f, TEXT2, sans());
        view.setLineSpacing(0f, 1.15f);
        return view;
    }

    static TextView caption(Context context, String label) {
        // Upper-cased with a touch of tracking.
        TextView view = text(context, label.toUpperCase(Tr.locale()), 11.5f, TEXT2, semi());
        view.setLetterSpacing(0.08f);
        // Padding is 18 dp above and 8 dp below, so the gap before the caption is larger than the
        // one after it.
        view.setPadding(dp(context, 4), dp(context, 18), dp(context, 4), dp(context, 8));
        return view;
    }

    /**
     * Fills a rounded rectangle with fill and draws a stroke only when widthDp is positive. Both
     * radius and widthDp go straight to GradientDrawable as pixels, which is why callers pass
     * values already run through dp().
     */
    static GradientDrawable round(int fill, int stroke, float radius, int widthDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        if (widthDp > 0) drawable.setStroke(widthDp, stroke);
        return drawable;
    }

    /**
     * Draws touch feedback in white at alpha 0x33 over content. The opaque mask only supplies a
     * shape, so the ripple is clipped to a rounded rectangle with radiusPx corners.
     */
    static Drawable ripple(Drawable content, int radiusPx) {
        GradientDrawable mask = round(0xFFFFFFFF, 0, radiusPx, 0);
        return new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), content, mask);
    }

    /**
     * Vertical panel with a 14 dp rounded background, a 1 dp border and 16 dp padding on all
     * sides.
     */
    static LinearLayout card(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackground(round(PANEL, PANEL_BORDER, dp(context, 14), dp(context, 1)));
        int pad = dp(context, 16);
        layout.setPadding(pad, pad, pad, pad);
        return layout;
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A zero width plus a weight lets a horizontal LinearLayout share its leftover width among
     * children in proportion to their weights.
     */
    static LinearLayout.LayoutParams weight(float value) {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, value);
    }

    /**
     * Converts all four margins from dp and returns the same params object, so the call can be
     * chained inline inside addView.
     */
    static LinearLayout.LayoutParams margins(LinearLayout.LayoutParams params, Context context, int l, int t, int r, int b) {
        params.setMargins(dp(context, l), dp(context, t), dp(context, r), dp(context, b));
        return params;
    }

    /**
     * Fixed-height spacer, 1 px wide, for vertical gaps in a LinearLayout.
     */
    static View space(Context context, int dps) {
        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(1, dp(context, dps)));
        return view;
    }

    /**
     * kind selects the style: "accent" gives an amber fill with semibold ON_ACCENT text, "danger"
     * a bordered dark red fill, and "ghost" amber text on a transparent fill. Any other value,
     * null included, gets the bordered control look. In each case the ripple uses the same radius
     * as its background, so the feedback follows the corners.
     */
    static TextView button(Context context, String label, String kind, View.OnClickListener listener) {
        TextView view = text(context, label, 14.5f, TEXT, medium());
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(context, 44));
        view.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
        int radius = dp(context, 10);
        if ("accent".equals(kind)) {
            view.setTextColor(ON_ACCENT);
            view.setTypeface(semi());
            view.setBackground(ripple(round(AMBER, 0, radius, 0), radius));
        } else if ("danger".equals(kind)) {
            view.setTextColor(RED_TEXT);
            view.setBackground(ripple(round(RED_BG, 0xFF6A3434, radius, dp(context, 1)), radius));
        } else if ("ghost".equals(kind)) {
            view.setTextColor(AMBER);
            // A fill of 0 is fully transparent, but the ripple mask still gives the ghost button
            // visible touch feedback.
            view.setBackground(ripple(round(0, 0, radius, 0), radius));
        } else {
            view.setBackground(ripple(round(CONTROL, CONTROL_BORDER, radius, dp(context, 1)), radius));
        }
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(listener);
        return view;
    }

    /**
     * Selected chips get the amber fill with semibold ON_ACCENT text, and unselected ones the
     * bordered control look. An 18 dp radius on a 36 dp minimum height makes the ends fully round.
     */
    static TextView chip(Context context, String label, boolean selected, View.OnClickListener listener) {
        TextView view = text(context, label, 13.5f, selected ? ON_ACCENT : TEXT3, selected ? semi() : medium());
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(context, 36));
        view.setPadding(dp(context, 14), dp(context, 6), dp(context, 14), dp(context, 6));
        int radius = dp(context, 18);
        view.setBackground(ripple(selected ? round(AMBER, 0, radius, 0) : round(CONTROL, CONTROL_BORDER, radius, dp(context, 1)), radius));
        view.setClickable(true);
        view.setOnClickListener(listener);
        return view;
    }

    static EditText field(Context context, String hintText, int inputType) {
        EditText field = new EditText(context);
        field.setHint(hintText);
        field.setHintTextColor(SCALE);
        field.setTextColor(TEXT);
        field.setTypeface(sans());
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        field.setSingleLine(true);
        // An inputType of 0 means plain text; any other value, such as password or number flags,
        // passes through unchanged.
        field.setInputType(inputType == 0 ? InputType.TYPE_CLASS_TEXT : inputType);
        field.setBackground(round(CONTROL, CONTROL_BORDER, dp(context, 10), dp(context, 1)));
        field.setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10));
        field.setMinHeight(dp(context, 46));
        return field;
    }

    /** Labelled switch row. */
    static LinearLayout toggleRow(Context context, String name, String description, boolean checked, final Toggle.OnChange onChange) {
        // The label column takes all leftover width via weight 1, which pushes the 48 by 28 dp
        // switch to the right edge. The description line is added only when it is non-null and
        // non-empty.
        LinearLayout row = row(context);
        row.setPadding(0, dp(context, 10), 0, dp(context, 10));
        LinearLayout labels = column(context);
        labels.addView(text(context, name, 15f, TEXT, medium()));
        if (description != null && !description.isEmpty()) {
            TextView detail = hint(context, description);
            detail.setPadding(0, dp(context, 2), dp(context, 8), 0);
            labels.addView(detail);
        }
        row.addView(labels, weight(1f));
        // Declared final so the row's click listener below can refer to it.
        final Toggle toggle = new Toggle(context);
        toggle.setChecked(checked);
        toggle.setOnChange(onChange);
        row.addView(toggle, new LinearLayout.LayoutParams(dp(context, 48), dp(context, 28)));
        // Tapping anywhere on the row flips the switch.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle.toggle();
            }
        });
        return row;
    }

    static View divider(Context context) {
        View line = new View(context);
        line.setBackgroundColor(BORDER);
        // The height is half of one dp in pixels, but never below 1 px: at density 2.75, 1 dp
        // rounds to 3 px and 3 / 2 gives 1 px; at density 4 the line is 2 px.
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(context, 1) / 2)));
        return line;
    }

    /** Small round status dot in the given colour. */
    static View dot(Context context, int color) {
        View view = new View(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        view.setBackground(dot);
        // The equal 9 dp width and height make the oval a circle.
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 9), dp(context, 9)));
        return view;
    }

    static FrameLayout.LayoutParams frameMatch() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
