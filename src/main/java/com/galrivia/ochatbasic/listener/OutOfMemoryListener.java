/*
 * Lets callers learn that bitmap preparation hit an OutOfMemoryError.
 */
package com.galrivia.ochatbasic.listener;

public interface OutOfMemoryListener {
    void onOutOfMemory();
}
