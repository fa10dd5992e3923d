package com.galrivia.floatingicon.callback;

/**
 * Callback that receives a log line's tag, message and android.util.Log priority.
 */
public interface LogCallback {
    void log(String logTag, String message, int logPriority);
}
