/*
 * Stand-in for com.getkeepsafe.taptargetview.TapTargetView. Maven Central serves TapTargetView
 * only in builds for androidx, whose resources clash with support library 28 in aapt. This small
 * replacement is written from the app's callers only (PacksActivity): no animations.
 */
package com.getkeepsafe.taptargetview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Overlay over an activity that dims the screen, rings the target view and shows the target's
 * title and description; a tap on the ring calls the listener, a tap elsewhere dismisses the
 * overlay when the target is cancelable.
 */
@SuppressLint("ViewConstructor")
public class TapTargetView extends View {

    private final TapTarget target;
    private final Listener listener;
    private final Paint backdropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint descriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Path backdropPath = new Path();
    private final int[] ownLocation = new int[2];
    private final int[] targetLocation = new int[2];
    private boolean dismissed;

    // Ring centre and radius in this view's coordinates, updated by updateRing()
    private float centerX;
    private float centerY;
    private float radius;

    /**
     * Listener of the overlay; the default onTargetClick dismisses it.
     */
    public static class Listener {
        public void onTargetClick(TapTargetView view) {
            view.dismiss(true);
        }
    }

    private TapTargetView(Context context, TapTarget target, Listener listener) {
        super(context);
        this.target = target;
        this.listener = listener;

        backdropPaint.setColor(Color.BLACK);
        backdropPaint.setAlpha(Math.round(target.outerCircleAlpha * 255));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(dp(3));
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setColor(Color.argb(0x80, 0, 0, 0));
        shadowPaint.setStrokeWidth(dp(3));
        titlePaint.setColor(Color.WHITE);
        titlePaint.setFakeBoldText(true);
        titlePaint.setTextSize(sp(20));
        descriptionPaint.setColor(Color.WHITE);
        descriptionPaint.setTextSize(sp(16));
    }

    /**
     * Adds the overlay over the whole window of the activity and returns it.
     */
    public static TapTargetView showFor(Activity activity, TapTarget target, Listener listener) {
        final TapTargetView view = new TapTargetView(activity, target, listener);
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(view, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * True while the overlay is attached and not dismissed.
     */
    public boolean isVisible() {
        return !dismissed && getParent() != null;
    }

    /**
     * Removes the overlay; tappedTarget tells whether the ring was tapped (no difference here).
     */
    public void dismiss(boolean tappedTarget) {
        dismissed = true;
        final ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateRing();

        backdropPath.reset();
        backdropPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (target.transparentTarget) {
            // Even-odd filling leaves the inside of the ring undimmed
            backdropPath.setFillType(Path.FillType.EVEN_ODD);
            backdropPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
        }
        canvas.drawPath(backdropPath, backdropPaint);

        if (target.drawShadow) {
            canvas.drawCircle(centerX + dp(1), centerY + dp(3), radius, shadowPaint);
        }
        canvas.drawCircle(centerX, centerY, radius, ringPaint);

        final int textWidth = Math.max(1, getWidth() - 2 * dp(24));
        final StaticLayout title = textLayout(target.title, titlePaint, textWidth);
        final StaticLayout description = textLayout(target.description, descriptionPaint, textWidth);
        final int textHeight = title.getHeight() + dp(8) + description.getHeight();
        // Text below the ring when the ring is in the upper half, above it otherwise
        final float top = centerY < getHeight() / 2f
            ? centerY + radius + dp(24)
            : centerY - radius - dp(24) - textHeight;

        canvas.save();
        canvas.translate(dp(24), top);
        title.draw(canvas);
        canvas.translate(0, title.getHeight() + dp(8));
        description.draw(canvas);
        canvas.restore();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            updateRing();
            final float dx = event.getX() - centerX;
            final float dy = event.getY() - centerY;
            if (dx * dx + dy * dy <= radius * radius) {
                listener.onTargetClick(this);
            } else if (target.cancelable) {
                dismiss(false);
            }
        }
        // The overlay takes every touch while it is shown
        return true;
    }

    /**
     * Places the ring around the target view's on-screen bounds, in this view's coordinates.
     */
    private void updateRing() {
        getLocationOnScreen(ownLocation);
        target.view.getLocationOnScreen(targetLocation);
        final int width = target.view.getWidth();
        final int height = target.view.getHeight();
        centerX = targetLocation[0] - ownLocation[0] + width / 2f;
        centerY = targetLocation[1] - ownLocation[1] + height / 2f;
        radius = Math.max(width, height) / 2f + dp(12);
    }

    @SuppressWarnings("deprecation")
    private static StaticLayout textLayout(CharSequence text, TextPaint paint, int width) {
        return new StaticLayout(text != null ? text : "", paint, width,
            Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
            getResources().getDisplayMetrics()));
    }

    private float sp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
            getResources().getDisplayMetrics());
    }
}
