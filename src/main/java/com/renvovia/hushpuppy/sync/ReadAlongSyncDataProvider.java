package com.renvovia.hushpuppy.sync;

import java.io.File;

/**
 * Supplies the sync data for a given file.
 */
public interface ReadAlongSyncDataProvider {
    /**
     * Implementations decide how file f is turned into sync data.
     */
    public ISyncData getSyncData(File f);
}
