package com.renvovia.hushpuppy.sync;

import java.io.File;
import java.io.IOException;

/**
 * Reads a read-along sync file: its header, then its encrypted entries. This is the way for a
 * caller to get {@link ISyncData}, to use directly or through {@link MasterSyncFileAdapter}.
 * SyncIntegration's delegate must be set before an instance is made.
 */
public class DefaultReadAlongSyncDataProvider implements ReadAlongSyncDataProvider {

    private final SyncIntegration.ILogger log = SyncIntegration.getDelegate().getLogger(getClass());

    /**
     * Returns the initialised sync data, or null when the file or its header can't be read.
     */
    @Override
    public ISyncData getSyncData(File f) {
        try {
            ISyncData syncData = new SyncDataBuilder(new LocalFile(f)).withHeader(true).withDecryption(true).build();
            syncData.init();
            return syncData;
        } catch (IOException | HeaderException e) {
            log.warn("getSyncData(): recovering from " + e.getClass().getSimpleName() + " by returning null", e);
            return null;
        }
    }
}
