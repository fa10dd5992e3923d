/*
 * A trash-target overlay with two looks: a red background with a trash icon, or green with a clear
 * icon. Child views are found on attach and dropped on detach. Both state methods check for null,
 * so calling them while detached does nothing.
 */
package com.galrivia.floatingicon.layouts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.galrivia.floatingicon.AppResources;

public class FloatingIconTrashLayout extends FrameLayout {
    private View backgroundView;
    private View trashIconView;

    public FloatingIconTrashLayout(Context context) {
        super(context);
    }

    public FloatingIconTrashLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public FloatingIconTrashLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        backgroundView = findViewById(AppResources.Ids.background);
        trashIconView = findViewById(AppResources.Ids.trash_image_view);
        // Each attach starts the target in the highlighted look.
        showHighlight();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        backgroundView = null;
        trashIconView = null;
    }

    public void showHighlight() {
        if (backgroundView != null) {
            backgroundView.setBackgroundColor(Color.RED);
        }
        if (trashIconView != null) {
            trashIconView.setBackgroundResource(AppResources.Drawables.ic_trash);
        }
    }

    public void showIdle() {
        if (backgroundView != null) {
            backgroundView.setBackgroundColor(Color.rgb(50, 165, 0));
        }
        if (trashIconView != null) {
            trashIconView.setBackgroundResource(AppResources.Drawables.ic_clear_white);
        }
    }
}
