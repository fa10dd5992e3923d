package com.galrivia.floatingicon.callback;

/**
 * Callback that receives the chosen app's label, package name and int icon.
 */
public interface OnAppChosenListener {
    void onAppChosen(String appName, String packageName, int appIcon);
}
