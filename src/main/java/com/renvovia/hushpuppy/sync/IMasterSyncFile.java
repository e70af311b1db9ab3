/*
 * Declares read access to a master sync file: the RecordType and Record value types plus queries
 * that convert ebook positions to audiobook positions and back, find record indexes, and list
 * unmapped records in a range.
 */
package com.renvovia.hushpuppy.sync;

import java.io.IOException;
import java.util.List;

/**
 * Read access to a master sync file mapping ebook positions to audiobook positions.
 *
 */
public interface IMasterSyncFile {

    /**
     * The two flags say whether a record's ebook or audiobook positions are real; the binary
     * reader stores each type as its ordinal and treats a start tied with a record lacking real
     * positions as lying after the position.
     */
    public static enum RecordType {
        /**
         * The only type with both flags set, and the only type the matching queries in
         * BinaryMasterSyncFile take positions from.
         */
        MAPPED(true, true),
        ETEXT_ONLY(true, false),
        AUDIO_ONLY(false, true),
        /**
         * Carries the same flags as ETEXT_ONLY, so flag checks treat the two alike; only
         * comparisons against MAPPED separate record kinds.
         */
        MISMATCHED_ETEXT(true, false),
        MISMATCHED_AUDIO(false, true);
        public final boolean hasRealEbookPositions;
        public final boolean hasRealAudiobookPositions;
        RecordType(boolean hasRealEbookPositions, boolean hasRealAudiobookPositions) {
            this.hasRealEbookPositions = hasRealEbookPositions;
            this.hasRealAudiobookPositions = hasRealAudiobookPositions;
        }
    }

    /**
     * Mutable holder filled field by field by the reader; start and end bound each range.
     */
    public static class Record {
        public RecordType recordType;
        public int ebookStart;
        public int ebookEnd;
        public int audiobookStart;
        public int audiobookEnd;
    }

    public void close() throws IOException;

    public List<String> getEbookNames();

    public List<String> getAudiobookNames();

    public boolean isEbookFlag();

    public boolean isAudiobookFlag();

    public int getFirstEbookStart();

    public int getFirstMappedEbookStart();

    public int getLastEbookStart();

    public int getLastMappedEbookStart();

    public int getLastEbookEnd();

    public int getLastMappedEbookEnd();

    public int getFirstAudiobookStart();

    public int getFirstMappedAudiobookStart();

    public int getLastAudiobookStart();

    public int getLastMappedAudiobookStart();

    public int getLastAudiobookEnd();

    public int getLastMappedAudiobookEnd();

    public int getRecordCount();

    /**
     * BinaryMasterSyncFile returns null here when reading fails instead of throwing.
     */
    public Record getRecord2(int recordIndex);

    /**
     * In BinaryMasterSyncFile, returns a global record index, or -1 when no record starts at or
     * before the position.
     */
    public int findRecordByEbookPosition2(int ebookPosition);

    public int findRecordByAudiobookPosition2(int audiobookPosition);

    public int findMatchingAudiobookPositionForEbookPosition2(int ebookPosition);

    public int findMatchingEbookPositionForAudiobookPosition2(
            int audiobookPosition);

    public int findLowestMatchingAudiobookPositionForEbookPositionRange2(
            int startPosition, int endPosition);

    public int findLowestMatchingEbookPositionForAudiobookPositionRange2(
            int startPosition, int endPosition);

    public int findHighestMatchingAudiobookPositionForEbookPositionRange2(
            int startPosition, int endPosition);

    public int findHighestMatchingEbookPositionForAudiobookPositionRange2(
            int startPosition, int endPosition);

    /**
     * BinaryMasterSyncFile returns an empty list on failure, so an empty result may mean either no
     * records or an I/O error.
     */
    public List<Record> findUnmappedRecordsForEbookPositionRange2(
            int startPosition, int endPosition);

    public List<Record> findUnmappedRecordsForAudiobookPositionRange2(
            int startPosition, int endPosition);
}
