/*
 * Draws a radar face of three rings and crosshairs with a translucent beam turning round the
 * centre. start() posts a main-looper Runnable that advances the angle, redraws and reposts itself
 * until stop() removes it. onDraw rotates a sweep gradient to that angle on each frame, and
 * mirrors it when the direction is negative.
 */
package cn.dalbenor.finditalarm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import cn.dalbenor.finditalarm.R;

/**
 * Radar shown while searching for tags: rings and a beam that sweeps round between start() and
 * stop().
 */
public class RadarView extends View {
    /**
     * At 3 degrees every 30 ms the beam turns 100 degrees a second, so a full turn takes 120 ticks
     * or 3.6 s.
     */
    static final int TICK_MS = 30;
    static final int DEGREES_PER_TICK = 3;

    Paint _paintRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint _paintBeam = new Paint(Paint.ANTI_ALIAS_FLAG);
    Matrix _matrix = new Matrix();
    int _viewSize = 0;
    int _direction = 1;
    int _angle = 0;
    int _color;
    Handler _handler = new Handler(Looper.getMainLooper());

    Runnable _tick = new Runnable() {
        @Override
        public void run() {
            // Adding 360 keeps the remainder non-negative when sweeping backwards: from 0 with
            // direction -1 it gives (0 - 3 + 360) % 360 = 357.
            _angle = (_angle + _direction * DEGREES_PER_TICK + 360) % 360;
            invalidate();
            _handler.postDelayed(this, TICK_MS);
        }
    };

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _paintRing.setStyle(Paint.Style.STROKE);
        _paintRing.setStrokeWidth(2);
        _color = getResources().getColor(R.color.theme_color_heavy);
        _paintRing.setColor(_color);
    }

    /**
     * Makes the view a square of sizeDp x sizeDp.
     */
    public void setViewSize(Context context, int sizeDp) {
        // Converts dp to pixels, rounding to nearest: 33 dp at density 1.5 is 49.5, and adding 0.5
        // gives 50.
        _viewSize = (int) (sizeDp * context.getResources().getDisplayMetrics().density + 0.5f);
        requestLayout();
    }

    /**
     * 1 sweeps clockwise, -1 anticlockwise.
     */
    public void setDirection(int direction) {
        _direction = direction;
    }

    public void start() {
        // Removing first keeps repeated start() calls from running two loops at once, which would
        // double the speed.
        _handler.removeCallbacks(_tick);
        _handler.post(_tick);
    }

    public void stop() {
        _handler.removeCallbacks(_tick);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (_viewSize > 0)
            setMeasuredDimension(_viewSize, _viewSize);
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The 2-pixel inset keeps the 2-pixel ring stroke, which is centred on the path, inside
        // the view.
        float radius = Math.min(cx, cy) - 2;
        if (radius <= 0)
            return;

        for (int i = 1; i <= 3; i++)
            canvas.drawCircle(cx, cy, radius * i / 3, _paintRing);
        canvas.drawLine(cx - radius, cy, cx + radius, cy, _paintRing);
        canvas.drawLine(cx, cy - radius, cx, cy + radius, _paintRing);

        // The beam fades from transparent to bright up to its leading edge at _angle; when
        // sweeping anticlockwise the fade is mirrored so it still trails the edge.
        SweepGradient beam = new SweepGradient(cx, cy, Color.TRANSPARENT, Color.argb(160, Color.red(_color), Color.green(_color), Color.blue(_color)));
        // The matrix is reused, so it is reset on each frame; setScale mirrors across the
        // horizontal line through the centre, and postRotate turns after that.
        _matrix.reset();
        if (_direction < 0)
            _matrix.setScale(1, -1, cx, cy);
        _matrix.postRotate(_angle, cx, cy);
        beam.setLocalMatrix(_matrix);
        _paintBeam.setShader(beam);
        canvas.drawCircle(cx, cy, radius, _paintBeam);
    }
}
