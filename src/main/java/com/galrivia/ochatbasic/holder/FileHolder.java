/*
 * Wraps a single File that is fixed at construction.
 */
package com.galrivia.ochatbasic.holder;

import java.io.File;

/**
 * Basic file wrapper
 */
public class FileHolder {
    private final File file;

    public FileHolder(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
