/*
 * Declares one callback, onDismiss, which takes no arguments and returns nothing.
 */
package com.galrivia.floatingicon.callback;

public interface OnDismissListener {
    void onDismiss();
}
