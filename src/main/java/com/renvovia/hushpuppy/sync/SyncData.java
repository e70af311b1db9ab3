/*
 * Puts a SyncDataContent and a header source behind ISyncData, passing each call straight through.
 * Position lookups, bounds, counts and close are synchronized on this object, so they never run at
 * the same time as one another. init, setPreload, getSource, getNumBlocks, getHeader and both
 * forEach iterations take no lock and can overlap them. The constructor installs an error handler
 * on the content that logs what it receives.
 */
package com.renvovia.hushpuppy.sync;

import java.io.IOException;

final class SyncData implements ISyncData {
    /**
     * getHeader asks this source on every call rather than storing a Header, so callers see
     * whatever it returns at that moment.
     */
    interface HasHeader {
        Header getHeader();
    }

    /**
     * Initialised before the constructor body runs, so SyncIntegration must already hold its
     * delegate when any SyncData is built.
     */
    private final SyncIntegration.ILogger logger = SyncIntegration.getDelegate().getLogger(getClass());
    private final HasHeader header;
    private final SyncDataContent content;

    SyncData(final HasHeader header, final SyncDataContent content) {
    	this.header = header;
        this.content = content;
        // Installed in the constructor, before init can be called, so errors the content reports
        // from its first use go to this handler. The handler uses the logger field, which is
        // already set because field initialisers run before this body.
        this.content.setErrorHandler(new SyncDataContent.IErrorHandler() {
            @Override
            public void handle(Throwable tr) {
                // The throwable is logged with this object's description, not rethrown.
                logger.error(SyncData.this.toString(), tr);
            }
        });
    }
    
    @Override
    public int getNumBlocks() {
        return content.getNumBlocks();
    }

    @Override
    public void setPreload(final boolean preload) {
        content.setPreload(preload);
    }


    @Override
    public String getSource() {
        return content.getSource();
    }

    @Override
    public Header getHeader() {
        return header.getHeader();
    }

    @Override
    public void init() {
        // Not synchronized, so it can run while another thread is inside one of the locked
        // lookups.
        content.init();
    }

    @Override
    public synchronized long getTextPositionAt(long timestamp) {
        return content.getTextPositionAt(timestamp);
    }

    @Override
    public synchronized long getTextPosition(long audiobookId, long timestamp) {
        return content.getTextPosition(audiobookId, timestamp);
    }

    @Override
    public synchronized long getAudioPosition(long audiobookId, long timestamp) {
        return content.getAudioPosition(audiobookId, timestamp);
    }

    @Override
    public synchronized long getAudioPositionAt(long timestamp) {
        return content.getAudioPositionAt(timestamp);
    }

    @Override
    public synchronized long findTextPosition(long audiobookId, long position) {
        return content.findTextPosition(audiobookId, position);
    }

    @Override
    public synchronized long findAudioPosition(long audiobookId, long position) {
        return content.findAudioPosition(audiobookId, position);
    }

    /**
     * Holding the monitor makes close wait for any running synchronized lookup before the content
     * is closed.
     */
    @Override
    public synchronized void close() throws IOException {
        content.close();
    }

    @Override
    public synchronized long getTextStart() {
        return content.getTextStart();
    }

    @Override
    public synchronized long getTextEnd() {
        return content.getTextEnd();
    }

    @Override
    public synchronized long getAudioEnd() {
        return content.getAudioEnd();
    }

    @Override
    public synchronized long getRecordCount() {
        return content.getRecordCount();
    }

    @Override
    public synchronized long getEntryCount() {
        return content.getEntryCount();
    }

    /**
     * Not synchronized, so the monitor is not held for the length of the iteration and locked
     * lookups can proceed meanwhile.
     */
    @Override
    public void forEachBlock(ISyncData.IBlock.ICallback cb) {
        content.forEachBlock(cb);
    }

    @Override
    public void forEachEntry(ISyncData.IEntry.IEntryCallback cb) throws IOException {
        content.forEachEntry(cb);
    }
}
