package com.renvovia.hushpuppy.sync;

import java.io.IOException;
import java.util.List;

/**
 * Adapts ISyncData to IMasterSyncFile. Bounds, counts and timestamp lookups are forwarded. Source
 * lists, version, record and sample lookups, next positions and getAudioStart throw
 * UnsupportedOperationException.
 */
public class MasterSyncFileAdapter implements IMasterSyncFile {
    private ISyncData syncData;

    public MasterSyncFileAdapter(final ISyncData syncData) {
        this.syncData = syncData;
    }

    @Override
    public void close() throws IOException {
        // Closing the adapter also closes the wrapped sync data.
        syncData.close();
    }

    @Override
    public List<String> getTextSources() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<String> getAudioSources() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasTextSources() {
        // Always false, so callers that check this first never reach the throwing getTextSources.
        return false;
    }

    @Override
    public boolean hasAudioSources() {
        return false;
    }

    @Override
    public int getTextStart() {
        // The narrowing cast keeps only the low 32 bits, so 2147483648L comes back as -2147483648.
        // The same holds for every forwarded long below.
        return (int) syncData.getTextStart();
    }

    @Override
    public int getFirstTextPosition() {
        return getTextStart();
    }

    @Override
    public int getTextEnd() {
        return (int) syncData.getTextEnd();
    }

    @Override
    public int getLastTextPosition() {
        return getTextEnd();
    }

    @Override
    public int getAudioStart() {
        // Unlike getAudioEnd, this is not forwarded, so getFirstAudioPosition throws as well.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getFirstAudioPosition() {
        return getAudioStart();
    }

    @Override
    public int getAudioEnd() {
        return (int) syncData.getAudioEnd();
    }

    @Override
    public int getLastAudioPosition() {
        return getAudioEnd();
    }

    @Override
    public int getRecordCount() {
        return (int) syncData.getRecordCount();
    }

    @Override
    public int getNumRecords() {
        return getRecordCount();
    }

    @Override
    public int getEntryCount() {
        return (int) syncData.getEntryCount();
    }

    @Override
    public int getNumEntries() {
        return getEntryCount();
    }

    @Override
    public int getVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Record getRecord(final int autobookId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getTextPositionForSample(final int sampleOffset) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getAudioPositionForSample(final int sampleOffset) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getTextPositionAt(final int timestamp) {
        return (int) syncData.getTextPositionAt(timestamp);
    }

    @Override
    public int getAudioPositionAt(final int timestamp) {
        return (int) syncData.getAudioPositionAt(timestamp);
    }

    @Override
    public int getTextPosition(final int audiobookId, final int timestamp) {
        return (int) syncData.getTextPosition(audiobookId, timestamp);
    }

    @Override
    public int getNextTextPosition(final int audiobookId, final int timestamp) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getAudioPosition(final int audiobookId, final int timestamp) {
        return (int) syncData.getAudioPosition(audiobookId, timestamp);
    }

    @Override
    public int getNextAudioPosition(final int audiobookId, final int timestamp) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Record> getTextRecords(final int startTimestamp, final int endTimestamp) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Record> getAudioRecords(final int startTimestamp, final int endTimestamp) {
        throw new UnsupportedOperationException();
    }
}
