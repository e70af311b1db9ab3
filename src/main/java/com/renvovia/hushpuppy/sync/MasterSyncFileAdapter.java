/*
 * Lets code written against IMasterSyncFile read positions from an ISyncData. Each forwarded query
 * narrows the long result with an int cast. Every "Mapped" bound calls its plain counterpart, so a
 * mapped bound returns the same value, or throws exactly when the plain one does. The wrapped
 * source is the only state, and closing the adapter closes it.
 */
package com.renvovia.hushpuppy.sync;

import java.io.IOException;
import java.util.List;

/**
 * Adapts ISyncData to IMasterSyncFile. Ebook bounds, the last audiobook end, the record count and
 * matching position lookups are forwarded. Name lists, the first audiobook start, the last ebook and
 * audiobook starts, records, record searches, range searches and unmapped records throw
 * UnsupportedOperationException.
 */
public class MasterSyncFileAdapter implements IMasterSyncFile {
    /**
     * Assigned only in the constructor and never checked for null, so a null source surfaces as a
     * NullPointerException on the first forwarded call, not at construction.
     */
    private ISyncData syncData;

    public MasterSyncFileAdapter(final ISyncData syncData) {
        this.syncData = syncData;
    }

    @Override
    public void close() throws IOException {
        // Closing the adapter closes the wrapped source as well, so the adapter owns it and the
        // source should not be closed separately.
        syncData.close();
    }

    @Override
    public List<String> getEbookNames() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<String> getAudiobookNames() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEbookFlag() {
        // Always false, so callers that check this first never reach the throwing getEbookNames.
        return false;
    }

    @Override
    public boolean isAudiobookFlag() {
        // False like isEbookFlag, so callers that check this flag first never reach the throwing
        // getAudiobookNames.
        return false;
    }

    @Override
    public int getFirstEbookStart() {
        // The cast keeps only the low 32 bits of the long; for example 4294967301 (2^32 + 5) comes
        // back as 5.
        return (int) syncData.getTextStart();
    }

    @Override
    public int getFirstMappedEbookStart() {
        // Mapped and overall first ebook start are the same value here.
        return getFirstEbookStart();
    }

    @Override
    public int getLastEbookEnd() {
        return (int) syncData.getTextEnd();
    }

    @Override
    public int getLastMappedEbookEnd() {
        return getLastEbookEnd();
    }

    @Override
    public int getFirstAudiobookStart() {
        // Unlike getLastAudiobookEnd, this is not forwarded, so getFirstMappedAudiobookStart throws
        // as well.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getFirstMappedAudiobookStart() {
        return getFirstAudiobookStart();
    }

    @Override
    public int getLastAudiobookEnd() {
        return (int) syncData.getAudioEnd();
    }

    @Override
    public int getLastMappedAudiobookEnd() {
        return getLastAudiobookEnd();
    }

    @Override
    public int getRecordCount() {
        // Narrowed like the position bounds, so a count above Integer.MAX_VALUE does not survive
        // the cast.
        return (int) syncData.getRecordCount();
    }

    @Override
    public int getLastMappedEbookStart() {
        // Delegates to the throwing getLastEbookStart, so this throws
        // UnsupportedOperationException too.
        return getLastEbookStart();
    }

    @Override
    public int getLastAudiobookStart() {
        // Sync data has no last audiobook start.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getLastMappedAudiobookStart() {
        return getLastAudiobookStart();
    }

    @Override
    public int getLastEbookStart() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Record getRecord2(final int recordIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int findRecordByEbookPosition2(final int ebookPosition) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int findRecordByAudiobookPosition2(final int audiobookPosition) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int findMatchingEbookPositionForAudiobookPosition2(final int audiobookPosition) {
        // The audiobook position is passed unchanged as the timestamp argument of
        // getTextPositionAt, which takes no audiobook id.
        return (int) syncData.getTextPositionAt(audiobookPosition);
    }

    @Override
    public int findMatchingAudiobookPositionForEbookPosition2(final int ebookPosition) {
        // Passes a fixed audiobook id of 0, with the ebook position as the position argument, and
        // narrows the long result.
        return (int) syncData.findAudioPosition(0, ebookPosition);
    }

    @Override
    public int findLowestMatchingEbookPositionForAudiobookPositionRange2(final int startPosition, final int endPosition) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int findHighestMatchingEbookPositionForAudiobookPositionRange2(final int startPosition, final int endPosition) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int findLowestMatchingAudiobookPositionForEbookPositionRange2(final int startPosition, final int endPosition) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int findHighestMatchingAudiobookPositionForEbookPositionRange2(final int startPosition, final int endPosition) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Record> findUnmappedRecordsForEbookPositionRange2(final int startPosition, final int endPosition) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Record> findUnmappedRecordsForAudiobookPositionRange2(final int startPosition, final int endPosition) {
        throw new UnsupportedOperationException();
    }
}
