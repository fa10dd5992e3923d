/*
 * Holds one app's icon, package name, display label and enabled flag, all taken by the constructor
 * without checks, so any of them may be null.
 */
package com.galrivia.floatingicon.model;

import android.graphics.drawable.Drawable;

public class AppEntry {
    private boolean enabled;
    private Drawable icon;
    private String packageName;
    private String label;

    public AppEntry(Drawable icon, String packageName, boolean enabled, String label){
        this.icon = icon;
        this.packageName = packageName;
        this.enabled = enabled;
        this.label = label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isEnabled(){
        return enabled;
    }

    public String getLabel(){
        return label;
    }

    /**
     * The only mutator; icon, package name and label never change after construction.
     */
    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }
}
