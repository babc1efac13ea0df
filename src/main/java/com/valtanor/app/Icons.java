/*
 * Builds line-art icons as Android Path objects on a 24-unit square grid and draws them either as
 * a Drawable or inside a small View. path() turns an icon name into a newly built Path, and
 * stroke() supplies a rounded, anti-aliased stroke Paint. Both renderers scale the canvas from
 * grid units to pixels before drawing, so the stroke width is also in grid units and grows with
 * the icon. An unknown name gives an empty Path, which draws nothing.
 */
package com.valtanor.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Stroke icons drawn from vector paths at runtime.
 *
 * 24x24 grid in every path.
 */
final class Icons {

    private Icons() {}

    // ---- geometry helpers ----

    private static void line(Path p, float x1, float y1, float x2, float y2) {
        p.moveTo(x1, y1);
        p.lineTo(x2, y2);
    }

    /**
     * Each call builds a new Path that the caller owns. A name not listed falls out of the switch
     * and returns the empty Path. Paired names such as mic and micOff share the base drawing, and
     * the off variant only adds a slash or a cross.
     */
    static Path path(String name) {
        Path p = new Path();
        switch (name) {
            case "mic":
            case "micOff":
                p.addRoundRect(new RectF(9, 3, 15, 14), 3, 3, Path.Direction.CW);
                // Android's y axis points down, so a start angle of 0 with a 180-degree sweep
                // traces the lower half of this oval, forming the cradle under the capsule.
                p.addArc(new RectF(5, 4, 19, 18), 0, 180);
                line(p, 12, 18, 12, 21);
                line(p, 8.5f, 21, 15.5f, 21);
                if (name.equals("micOff")) line(p, 4, 3.5f, 20, 19.5f);
                break;

            case "speaker":
            case "speakerOff":
                p.moveTo(4, 9.5f);
                p.lineTo(8, 9.5f);
                p.lineTo(12.5f, 5.5f);
                p.lineTo(12.5f, 18.5f);
                p.lineTo(8, 14.5f);
                p.lineTo(4, 14.5f);
                p.close();
                if (name.equals("speakerOff")) {
                    line(p, 16, 9.5f, 21, 14.5f);
                    line(p, 21, 9.5f, 16, 14.5f);
                } else {
                    // Both arcs sweep from -50 to +50 degrees around the rightward axis, and their
                    // radii of 3.5 and 7 give two nested waves.
                    p.addArc(new RectF(9.5f, 8.5f, 16.5f, 15.5f), -50, 100);
                    p.addArc(new RectF(7, 5, 21, 19), -50, 100);
                }
                break;

            case "eq":
                // Faders.
                line(p, 6, 4, 6, 11); line(p, 6, 15, 6, 20);
                line(p, 12, 4, 12, 7); line(p, 12, 11, 12, 20);
                line(p, 18, 4, 18, 13); line(p, 18, 17, 18, 20);
                line(p, 3.5f, 13, 8.5f, 13);
                line(p, 9.5f, 9, 14.5f, 9);
                line(p, 15.5f, 15, 20.5f, 15);
                break;

            case "gear":
                p.addCircle(12, 12, 3, Path.Direction.CW);
                p.addCircle(12, 12, 7, Path.Direction.CW);
                // Eight spokes at 45-degree steps run from the ring at radius 7 out to radius 9.5.
                // For i = 2 the angle is pi/2, so the spoke runs from (12, 19) to (12, 21.5).
                for (int i = 0; i < 8; i++) {
                    double a = i * (Math.PI / 4);
                    line(p, 12 + (float) (Math.cos(a) * 7), 12 + (float) (Math.sin(a) * 7),
                            12 + (float) (Math.cos(a) * 9.5f), 12 + (float) (Math.sin(a) * 9.5f));
                }
                break;

            case "remote":
                p.addRoundRect(new RectF(7, 2.5f, 17, 21.5f), 3, 3, Path.Direction.CW);
                p.addCircle(12, 8, 2.2f, Path.Direction.CW);
                line(p, 10, 13.5f, 14, 13.5f);
                line(p, 10, 17, 14, 17);
                break;

            case "monitor":
                p.addRoundRect(new RectF(3, 4, 21, 16), 2, 2, Path.Direction.CW);
                line(p, 12, 16, 12, 20);
                line(p, 8, 20, 16, 20);
                break;

            case "headphones":
                p.addArc(new RectF(4, 4, 20, 20), 180, 180);
                p.addRoundRect(new RectF(3.5f, 12.5f, 7.5f, 19.5f), 1.5f, 1.5f, Path.Direction.CW);
                p.addRoundRect(new RectF(16.5f, 12.5f, 20.5f, 19.5f), 1.5f, 1.5f, Path.Direction.CW);
                break;

            case "app":
                p.addRoundRect(new RectF(4, 5, 20, 19), 2.5f, 2.5f, Path.Direction.CW);
                line(p, 4, 9, 20, 9);
                break;

            case "refresh":
                // A 300-degree sweep starting at -60 leaves a 60-degree gap, and the open polyline
                // after it draws an arrowhead at that gap.
                p.addArc(new RectF(5, 5, 19, 19), -60, 300);
                p.moveTo(16.5f, 3.5f);
                p.lineTo(18.6f, 6.9f);
                p.lineTo(15.0f, 8.5f);
                break;

            case "plus":
                line(p, 12, 5, 12, 19);
                line(p, 5, 12, 19, 12);
                break;

            case "check":
                p.moveTo(5, 12.5f);
                p.lineTo(10, 17.5f);
                p.lineTo(19, 7);
                break;

            case "close":
                line(p, 6, 6, 18, 18);
                line(p, 18, 6, 6, 18);
                break;

            case "search":
                p.addCircle(10.5f, 10.5f, 6, Path.Direction.CW);
                line(p, 15, 15, 20, 20);
                break;

            case "voice":
                // Soundbars.
                line(p, 4, 10, 4, 14);
                line(p, 8, 7, 8, 17);
                line(p, 12, 4, 12, 20);
                line(p, 16, 8, 16, 16);
                line(p, 20, 10.5f, 20, 13.5f);
                break;

            case "warning":
                p.moveTo(12, 4);
                p.lineTo(21, 19.5f);
                p.lineTo(3, 19.5f);
                p.close();
                line(p, 12, 10, 12, 14);
                // This segment is only 0.2 units long and uses a round cap, so it renders as a dot
                // below the bar.
                line(p, 12, 16.6f, 12, 16.8f);
                break;

            case "chevron":
                p.moveTo(9.5f, 6);
                p.lineTo(15.5f, 12);
                p.lineTo(9.5f, 18);
                break;
        }
        return p;
    }

    // ---- rendering ----

    static Drawable drawable(Context c, final String name, final int color, final int dp) {
        // The Drawable captures one Path and one Paint per call, and setAlpha and setColorFilter
        // change only that Paint. The stroke width is chosen from the requested dp value, not from
        // the final bounds.
        final int size = Ui.dp(c, dp);
        final Path p = path(name);
        final Paint paint = stroke(c, color, dp);
        Drawable d = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                canvas.save();
                // Each axis is scaled by its own size/24, so non-square bounds stretch the icon.
                canvas.translate(getBounds().left, getBounds().top);
                canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
                canvas.drawPath(p, paint);
                canvas.restore();
            }

            @Override
            public void setAlpha(int alpha) {
                paint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter filter) {
                paint.setColorFilter(filter);
            }

            @Override
            public int getOpacity() {
                return android.graphics.PixelFormat.TRANSLUCENT;
            }

            @Override
            public int getIntrinsicWidth() {
                return size;
            }

            @Override
            public int getIntrinsicHeight() {
                return size;
            }
        };
        // Bounds default to the intrinsic size, so the drawable has a nonzero area without a
        // setBounds call.
        d.setBounds(0, 0, size, size);
        return d;
    }

    /**
     * Icons requested below 22 get a width of 2.1 units so they stay legible when small, and
     * larger ones get 1.8. For example, a request of 20 gets 2.1, while IconView always passes 24
     * and gets 1.8.
     */
    static Paint stroke(Context c, int color, float dp) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(color);
        p.setStrokeWidth(dp < 22 ? 2.1f : 1.8f);
        return p;
    }

    /** Icon view whose icon and color can be changed in place. */
    static final class IconView extends View {
        private final Paint paint;
        private Path path;

        IconView(Context c, String name, int color) {
            super(c);
            path = Icons.path(name);
            paint = stroke(c, color, 24f);
        }

        void set(String name, int color) {
            path = Icons.path(name);
            paint.setColor(color);
            // Only the Path is replaced; the Paint is reused with a new colour, and invalidate
            // triggers a redraw.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Using the smaller side keeps the icon square, and the translate centres it. In a
            // 48x30 view, s is 1.25, the icon spans 30 pixels, and it is shifted 9 pixels right
            // with no vertical shift.
            float s = Math.min(getWidth(), getHeight()) / 24f;
            canvas.save();
            canvas.translate((getWidth() - 24f * s) / 2f, (getHeight() - 24f * s) / 2f);
            canvas.scale(s, s);
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }
}
