/*
 * Paints three concentric, fading circles under its children while a looping 0-to-1 ValueAnimator
 * runs. Each animator update stores the value in mProgress and invalidates the view. onDraw turns
 * that progress into radii and alphas. Start and stop may be called repeatedly, and detaching from
 * the window stops the animator.
 */
package com.mellavo.Utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.mellavo.R;

/**
 * Draws expanding circles in the ripple colour behind its children while the animation runs.
 */
public class RippleBackground extends RelativeLayout {
    private static final int RIPPLE_COUNT = 3;
    private static final long RIPPLE_DURATION = 3000;

    /**
     * Starts in the not-connected colour; setRippleColor replaces it and redraws.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator mAnimator;
    private float mProgress = 0f;

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw unless told otherwise.
        setWillNotDraw(false);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(ContextCompat.getColor(context, R.color.colorNotConnected));
    }

    public void setRippleColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void startRippleAnimation() {
        // A start while already running is ignored, so only one animator drives mProgress.
        if (mAnimator != null) return;
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(RIPPLE_DURATION);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(animation -> {
            mProgress = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    public void stopRippleAnimation() {
        if (mAnimator == null) return;
        mAnimator.cancel();
        // Nulling the animator lets a later start create a new one and makes onDraw skip the
        // circles.
        mAnimator = null;
        mProgress = 0f;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops an endless animator from invalidating a view that has left the
        // window.
        stopRippleAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Children are drawn after onDraw, so these circles sit under them.
        super.onDraw(canvas);
        if (mAnimator == null) return;
        // The largest circle touches the shorter side; a 300 × 200 view gives radius 100.
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        int color = mPaint.getColor();
        // Alpha of the set colour is read before the loop overwrites it. Example with progress
        // 0.5, alpha 255 and max radius 100: fractions 0.5, 0.833 and 0.167 give radii 50, 83 and
        // 17 and alphas 127, 42 and 212.
        int baseAlpha = color >>> 24;
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            // Each circle is a third of a cycle behind the one before, and fades as it grows.
            float fraction = (mProgress + (float) i / RIPPLE_COUNT) % 1f;
            mPaint.setAlpha((int) (baseAlpha * (1f - fraction)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * fraction, mPaint);
        }
        // setAlpha changed the paint's colour, so the full colour is restored for the next frame
        // and for later reads.
        mPaint.setColor(color);
    }
}
