/*
 * Draws a pill-shaped on/off switch: a rounded track whose colour blends between two values, plus
 * a circular thumb. checked holds the logical state, while pos is the drawn thumb position from 0
 * to 1. setChecked jumps pos to match without animating or notifying anyone. A click goes through
 * toggle(), which flips checked, animates pos over 140 ms and reports the new state to OnChange.
 */
package com.valtanor.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** A small animated on/off switch. */
final class Toggle extends View {

    interface OnChange {
        void changed(boolean on);
    }

    private boolean checked;
    private float pos; // 0..1, animates to the checked state
    private OnChange change;
    private ValueAnimator anim;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();

    Toggle(Context c) {
        super(c);
        setClickable(true);
        setFocusable(true);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    void setOnChange(OnChange c) {
        change = c;
    }

    boolean isChecked() {
        return checked;
    }

    /**
     * No animation, haptics or OnChange call happens here, so setting an initial value does not
     * write back to Prefs.
     */
    void setChecked(boolean on) {
        // A running animation towards the other state would overwrite pos; one towards this
        // state goes on.
        if (anim != null && on != checked) anim.cancel();
        checked = on;
        pos = on ? 1f : 0f;
        setContentDescription(on ? "on" : "off");
        invalidate();
    }

    void toggle() {
        // checked flips at once, so isChecked returns the new state while the thumb is still
        // moving.
        checked = !checked;
        setContentDescription(checked ? "on" : "off");
        if (App.get(getContext()).prefs.haptics()) {
            performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
        }
        // The animation starts from the current pos rather than 0 or 1. A second tap mid-animation
        // therefore reverses smoothly from where the thumb is.
        if (anim != null) anim.cancel();
        ValueAnimator a = anim = ValueAnimator.ofFloat(pos, checked ? 1f : 0f);
        a.setDuration(140);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator v) {
                pos = (Float) v.getAnimatedValue();
                invalidate();
            }
        });
        a.start();
        // The listener is called as soon as the animation starts, not when it ends. A null
        // listener is simply skipped.
        if (change != null) {
            change.changed(checked);
        }
    }

    @Override
    protected void onDraw(Canvas g) {
        float w = getWidth();
        float h = getHeight();
        // The track height is capped at 0.58 of the width. For example, w=40 and h=30 give th=23.2
        // and ty=3.4, centred vertically.
        float th = Math.min(h, w * 0.58f);
        float ty = (h - th) / 2f;
        r.set(0, ty, w, ty + th);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(blend(Ui.WELL, Ui.AMBER, pos));
        g.drawRoundRect(r, th / 2, th / 2, paint);
        // The thumb diameter is the track height minus 6 dp, which leaves about a 3 dp rim on each
        // side.
        float d = th - Ui.dp(getContext(), 6);
        // The thumb centre slides from th/2 to w-th/2. For example, w=40, th=23.2 and pos=0.5 give
        // cx=11.6+8.4=20.
        float cx = r.left + th / 2 + (w - th) * pos;
        paint.setColor(pos > 0.5f ? Ui.ON_ACCENT : Ui.TEXT3);
        g.drawCircle(cx, h / 2, d / 2, paint);
    }

    /**
     * Interpolates each RGB channel linearly and ignores the input alpha, so the result is always
     * opaque. t is not clamped. For example, t=0 returns a's colour with full alpha.
     */
    static int blend(int a, int b, float t) {
        int ar = (a >> 16) & 0xFF;
        int ag = (a >> 8) & 0xFF;
        int ab = a & 0xFF;
        int br = (b >> 16) & 0xFF;
        int bg = (b >> 8) & 0xFF;
        int bb = b & 0xFF;
        int rr = Math.round(ar + (br - ar) * t);
        int gg = Math.round(ag + (bg - ag) * t);
        int bb2 = Math.round(ab + (bb - ab) * t);
        return 0xFF000000 | (rr << 16) | (gg << 8) | bb2;
    }
}
