package com.renvovia.hushpuppy.sync;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * A file that provides its path and an input stream for its data.
 * </p>
 *
 */
interface IFile {

    /**
     * Returns an {@link InputStream} for the file.
     * 
     * @return An {@link InputStream} containing the file data.
     */
    public InputStream openStream() throws IOException;

    /**
     * Returns the path of the file.
     *
     * @return the file path.
     */
    public String getPath();
}
