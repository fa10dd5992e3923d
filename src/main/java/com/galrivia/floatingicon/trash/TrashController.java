package com.galrivia.floatingicon.trash;

import android.content.Context;
import android.view.View;

import com.galrivia.floatingicon.layouts.FloatingIconLayout;
import com.galrivia.floatingicon.layouts.FloatingIconTrashLayout;
import com.galrivia.floatingicon.preferences.IconPreferences;
import com.galrivia.floatingicon.services.FloatingIconService;

/**
 * Links icon drags to the trash layout; both handlers do nothing until setTrashLayout supplies
 * one.
 */
public final class TrashController {

    public FloatingIconService service;
    private FloatingIconTrashLayout trashLayout;

    public TrashController(FloatingIconService service){
        this.service = service;
    }

    public void setTrashLayout(FloatingIconTrashLayout trashLayout){
        this.trashLayout = trashLayout;
    }

    //when an icon is moved toggle the trash image based on location
    public void onIconMoved(FloatingIconLayout iconLayout){
        if (trashLayout == null){
            return;
        }

        // Shown before the test because isOverTrash treats a hidden trash as never hit.
        trashLayout.setVisibility(View.VISIBLE);
        if (isOverTrash(iconLayout)){
            //icon is over the trash
            trashLayout.showHighlight();
        } else {
            //icon is away from the trash
            trashLayout.showIdle();
        }
    }

    private boolean isOverTrash(FloatingIconLayout iconLayout) {
        //if trash layout is visible, check to see if trash icon can be affected by this layout
        if (trashLayout.getVisibility() != View.VISIBLE) {
            return false;
        }
        // With no first child, nothing counts as over the trash.
        View trashIcon = getTrashIcon();
        if (trashIcon != null) {
            int height = trashIcon.getMeasuredHeight();

            int y = trashIcon.getTop();

            // The hit band reaches half the trash height above and below it; height 100 at top 500
            // gives 450 to 650.
            int topBorder = y - height/2;
            int bottomBorder = y + height + height/2;

            int iconHeight = iconLayout.getMeasuredHeight();
            int iconY = iconLayout.getViewParams().y;

            // The whole icon must fit the band: y 460 with height 80 ends at 540, which passes.
            return (iconY >= topBorder) && (iconHeight + iconY <= bottomBorder);
        }
        return false;
    }

    //================================================================================
    // Drop Actions
    //================================================================================

    public void onIconDropped(FloatingIconLayout iconLayout){
        if (trashLayout == null){
            return;
        }
        if (isOverTrash(iconLayout)) {
            //icon was dropped on to trash, remove all and become ignored
            service.removeIcon();
            if (service.targetApp != null) {
                Context context = service.getApplicationContext();
                //add application package to ignored list
                IconPreferences.addPackageNotNeedingTopIcon(context, service.targetApp.packageName);
                IconPreferences.clearIconPositions(context, service.targetApp);
                // Reloaded after the add so the service's cached list includes this package.
                service.ignoredApps = IconPreferences.getPackagesNotNeedingTopIcon(context);
            }
        }
        // Hidden on every drop, so a drop that follows no move is never over the trash.
        trashLayout.setVisibility(View.GONE);
    }

    private View getTrashIcon(){
        return trashLayout.getChildAt(0);
    }
}
