package com.galrivia.ochatbasic.listener;

/**
 * Implemented by objects that can return to their initial state.
 */
public interface Resettable {

    /**
     * Restore the object to its initial state
     */
    void reset();

}
