/*
 * A draggable floating icon that moves its own overlay window as the user drags it and tells a
 * TrashController when it moves and when it is dropped. A press loads the stored position for the
 * current orientation and records the raw touch point. Each move adds the finger's movement to the
 * position, writes it into the layout params and pushes them to the WindowManager. A release
 * either counts as a click, handled by the controller's service, or saves the new position per
 * orientation. Set the window manager, params and coordinator before touch events arrive, because
 * press, move and release use them.
 */
package com.galrivia.floatingicon.layouts;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.galrivia.floatingicon.AppResources;
import com.galrivia.floatingicon.preferences.IconPreferences;
import com.galrivia.floatingicon.services.FloatingIconService;
import com.galrivia.floatingicon.trash.TrashController;

public class FloatingIconLayout extends FrameLayout {
    private WindowManager windowManager;
    private WindowManager.LayoutParams viewParams;
    private TrashController layoutCoordinator;
    /**
     * Raw screen coordinates of the last applied move, so each move's delta is measured from where
     * the window was last placed.
     */
    private float lastRawX;
    private float lastRawY;
    /**
     * Position kept as floats so sub-pixel deltas add up instead of being lost each time the
     * params are cast to int.
     */
    private float iconX;
    private float iconY;
    /**
     * Sum of all move deltas since the press. The release uses it to tell a click from a drag.
     */
    private float totalDeltaX;
    private float totalDeltaY;
    /**
     * Found on attach and cleared on detach, so every use checks for null.
     */
    private View topIconView;

    public FloatingIconLayout(Context context) {
        super(context);
        initView();
    }

    public FloatingIconLayout(Context context, AttributeSet attr) {
        super(context, attr);
        initView();
    }

    public FloatingIconLayout(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
        initView();
    }

    public WindowManager.LayoutParams getViewParams() {
        return viewParams;
    }

    private void initView() {
        // Being clickable makes the base onTouchEvent return true for the down event, so the view
        // keeps getting the move and up events of the gesture.
        setClickable(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Initialize views
        topIconView = findViewById(AppResources.Ids.top_icon_image_view);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleanup
        topIconView = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e != null) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onIconPressed(e);
                    break;
                case MotionEvent.ACTION_MOVE:
                    onIconDrag(e);
                    break;
                case MotionEvent.ACTION_UP:
                    onIconReleased();
                    break;
            }
        }
        return super.onTouchEvent(e);
    }

    private void onIconReleased() {
        if (topIconView != null) {
            topIconView.setBackgroundResource(AppResources.Drawables.top_icon);
        }
        // The click threshold is 5dp in pixels. At density 2.0 that is 10px, so totals of 8px and
        // -3px still count as a click.
        float maxClickOffset = 5 * getResources().getDisplayMetrics().density;
        FloatingIconService service = layoutCoordinator.service;
        if (Math.abs(totalDeltaX) < maxClickOffset && Math.abs(totalDeltaY) < maxClickOffset) {
            // the icon was not dragged very far so interpret the up as a click
            service.handleOnIconTouch();
        }
        else {
            // the icon was dragged far enough to count as a drag
            int orientation = getResources().getConfiguration().orientation;
            // The position is stored per orientation, with the float coordinates truncated to
            // ints.
            IconPreferences.saveIconPosition(service.getApplicationContext(), service.targetApp,
                                             new Point((int)iconX, (int)iconY), orientation);
        }
        // The totals are cleared on release and on the next press, so the next gesture's click
        // test doesn't include this drag's movement.
        totalDeltaX = 0;
        totalDeltaY = 0;
        if (layoutCoordinator != null) {
            layoutCoordinator.onIconDropped(this);
        }
    }

    private void onIconDrag(MotionEvent e) {
        float currentRawX = e.getRawX();
        float currentRawY = e.getRawY();
        // Measured from the last applied point, not the press point, so the total stays the sum of
        // all movement since the press.
        float deltaX = currentRawX - lastRawX;
        totalDeltaX += deltaX;
        float deltaY = currentRawY - lastRawY;
        totalDeltaY += deltaY;
        // don't do any work unless the position has actually changed
        if (deltaX != 0 || deltaY != 0) {
            // update the position of this view
            iconX += deltaX;
            iconY += deltaY;
            lastRawX = currentRawX;
            lastRawY = currentRawY;
            // The window's params follow the float position, truncated to whole pixels on each
            // update.
            getViewParams().x = (int) iconX;
            getViewParams().y = (int) iconY;
            windowManager.updateViewLayout(this, getViewParams());
            // notify the layout coordinator that the icon has just moved
            if (layoutCoordinator != null) {
                layoutCoordinator.onIconMoved(this);
            }
        }
    }

    private void onIconPressed(MotionEvent e) {
        if (topIconView != null) {
            topIconView.setBackgroundResource(AppResources.Drawables.top_icon_pressed);
        }
        int orientation = getResources().getConfiguration().orientation;
        // Starting from the stored position, not the window's current params, ties the drag to the
        // position saved for this orientation.
        Point position = layoutCoordinator.service.getIconPosition(orientation);
        iconX = position.x;
        iconY = position.y;
        lastRawX = e.getRawX();
        lastRawY = e.getRawY();
        // A cancelled gesture never reaches the release, so its movement is dropped here.
        totalDeltaX = 0;
        totalDeltaY = 0;
    }

    public void setWindowManager(WindowManager manager) {
        windowManager = manager;
    }

    public void setViewParams(WindowManager.LayoutParams params) {
        viewParams = params;
    }

    public void setLayoutCoordinator(TrashController coordinator) {
        layoutCoordinator = coordinator;
    }
}
