package com.renvovia.hushpuppy.sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link IFile} over a local file. Each call to openStream opens the file anew.
 */
final class LocalFile implements IFile {

    private final File file;

    LocalFile(File file) {
        this.file = file;
    }

    @Override
    public InputStream openStream() throws IOException {
        return new FileInputStream(this.file);
    }

    @Override
    public String getPath() {
        return this.file.getPath();
    }
}
