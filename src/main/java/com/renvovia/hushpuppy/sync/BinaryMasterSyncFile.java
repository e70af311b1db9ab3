/*
 * Reads a binary file of 17-byte records, each tagging an ebook position range and an audiobook
 * position range with a RecordType, to answer lookups between the two. The constructor parses the
 * header and caches first and last positions plus the first record of every chunk. After that,
 * records are read one 65535-byte chunk at a time into a reused buffer. Each lookup moves a shared
 * cursor: a short scan near it, then a binary search over the cached chunk-first records, then one
 * inside the chunk, so records must be sorted by both start columns. Public methods ending in 2
 * log IOException and return null, -1 or an empty list.
 */
package com.renvovia.hushpuppy.sync;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Master sync file implementation based on the binary format where records are
 * written to the file sequentially. Read access is performed on-demand, one
 * chunk of records at a time.
 */
public class BinaryMasterSyncFile implements IMasterSyncFile {

    /**
     * readHeader compares the first four bytes of the file, read big-endian, with this value and
     * rejects the file on any difference.
     */
    private static final int MAGIC_NUMBER = 0x424D5346;
    /**
     * Marks positions and the cursor as not found or not set; readHeader also requires the
     * reserved header int to hold exactly this value.
     */
    private static final int UNSET_VALUE = -1;
    /**
     * One type byte plus four 4-byte ints, matching the offsets in RecordOffsets.
     */
    private static final int RECORD_SIZE = 17;
    /**
     * Number of bytes loadChunk asks for per read into chunkBuffer.
     */
    private static final int CHUNK_SIZE = 65535;
    /**
     * The nearby scans give up and fall back to binary search once they have stepped this many
     * records away from the cursor.
     */
    private static final int SEARCH_RADIUS = 3;

    /**
     * 65535 / 17 is exactly 3855, so a chunk holds whole records and the byte offset chunk *
     * CHUNK_SIZE lines up with record index chunk * 3855.
     */
    private static final int RECORDS_PER_CHUNK = CHUNK_SIZE / RECORD_SIZE;

    /**
     * Byte offsets inside one record; each position is a big-endian int of 4 bytes, so the ebook
     * end, for example, occupies bytes 5 to 8.
     */
    private static class RecordOffsets {
        public static final int RECORD_TYPE = 0;
        public static final int EBOOK_START = 1;
        public static final int EBOOK_END = 5;
        public static final int AUDIOBOOK_START = 9;
        public static final int AUDIOBOOK_END = 13;
    }

    /**
     * Thrown for a wrong magic number, reserved value or format byte and for short header reads;
     * because it extends IOException, the constructor's catch also closes the reader for it.
     */
    public static class FileFormatException extends IOException {
        public FileFormatException() {
            super();
        }

        public FileFormatException(String s) {
            super(s);
        }

        public FileFormatException(Throwable throwable) {
            super(throwable);
        }

        public FileFormatException(String s, Throwable throwable) {
            super(s, throwable);
        }
    }

    /**
     * Minimal abstraction over reading a local file.
     */
    public static interface RandomlyReadable {

        public long getFilePointer() throws IOException;

        public void seek(long offset) throws IOException;

        /**
         * Callers compare the returned count with the buffer length, or divide it by RECORD_SIZE
         * to count whole records.
         */
        public int read(byte[] b) throws IOException;

        public long length() throws IOException;

        public void close() throws IOException;
    }

    /**
     * Read-only adapter that passes each call straight to a RandomAccessFile.
     */
    public static class RandomlyReadableFile implements RandomlyReadable {

        RandomAccessFile file;

        /**
         * Mode "r" opens the file read-only and throws FileNotFoundException when it cannot be
         * opened.
         */
        public RandomlyReadableFile(File f) throws FileNotFoundException {
            file = new RandomAccessFile(f, "r");
        }

        public long getFilePointer() throws IOException {
            return file.getFilePointer();
        }

        public void seek(long offset) throws IOException {
            file.seek(offset);
        }

        public int read(byte[] b) throws IOException {
            return file.read(b);
        }

        public long length() throws IOException {
            return file.length();
        }

        public void close() throws IOException {
            file.close();
        }
    }

    /**
     * Used only by the public wrappers, to record an IOException before they return their fallback
     * value.
     */
    private final SyncIntegration.ILogger log = SyncIntegration.getDelegate().getLogger(getClass());

    /**
     * Owned by this object: close() closes it, and the constructor closes it when parsing fails.
     */
    private RandomlyReadable reader;

    private List<String> ebookNames;
    private List<String> audiobookNames;
    /**
     * Set from the first of the two trailing header bytes; any nonzero byte reads as true.
     */
    private boolean ebookFlag;
    private boolean audiobookFlag;
    /**
     * Byte offset of record 0, which is where the variable-length header ended.
     */
    private int headerSize;
    /**
     * Whole records after the header; a partial trailing record is not counted.
     */
    private int recordCount;
    /**
     * -1 means no chunk is loaded yet, so the first loadChunk always reads.
     */
    private int currentChunk = -1;
    /**
     * Reused for every chunk; bytes past chunkRecordCount records may still hold data from an
     * earlier chunk.
     */
    private byte[] chunkBuffer = new byte[CHUNK_SIZE];
    /**
     * Whole records actually read into chunkBuffer; only the last chunk can hold fewer than 3855.
     */
    private int chunkRecordCount;
    /**
     * Chunk-relative index of the last record located; nearby scans start here, and the match
     * methods read the found record through it.
     */
    private int currentRecord = UNSET_VALUE;

    /**
     * These cached positions stay at -1 when no record of the matching kind exists.
     */
    private int firstEbookStart = UNSET_VALUE;
    private int firstMappedEbookStart = UNSET_VALUE;
    private int lastEbookStart = UNSET_VALUE;
    private int lastMappedEbookStart = UNSET_VALUE;
    private int lastEbookEnd = UNSET_VALUE;
    private int lastMappedEbookEnd = UNSET_VALUE;
    private int firstAudiobookStart = UNSET_VALUE;
    private int firstMappedAudiobookStart = UNSET_VALUE;
    private int lastAudiobookStart = UNSET_VALUE;
    private int lastMappedAudiobookStart = UNSET_VALUE;
    private int lastAudiobookEnd = UNSET_VALUE;
    private int lastMappedAudiobookEnd = UNSET_VALUE;

    /**
     * Copy of the first record of each chunk, so the right chunk can be picked by binary search
     * without touching the file.
     */
    private Record[] chunkFirstRecords;

    /**
     * Opens the file read-only and hands it to the main constructor.
     */
    public BinaryMasterSyncFile(File file) throws FileNotFoundException, IOException, FileFormatException {
        this(new RandomlyReadableFile(file));
    }

    /**
     * readHeader must run first because it sets headerSize and recordCount, which every later step
     * uses. chunkFirstRecords must exist before any lookup. Each scan leaves the cursor somewhere,
     * which is harmless because lookups reposition it. The file is closed when a step fails.
     */
    public BinaryMasterSyncFile(RandomlyReadable file) throws IOException, FileFormatException {
        this.reader = file;
        try {
            readHeader();
            findFirstEbookStart();
            findFirstAudiobookStart();
            findFirstMappedRecord();
            buildChunkFirstRecords();
            findLastEbookRecord();
            findLastAudiobookRecord();
            findLastMappedRecord();
        } catch (IOException e) {
            file.close();
            throw e;
        }
    }

    /**
     * Closes the underlying reader; later lookups that need a chunk not already cached would fail
     * with IOException.
     */
    public void close() throws IOException {
        reader.close();
    }

    /**
     * Returns the list built by readHeader itself, not a copy.
     */
    public List<String> getEbookNames() {
        return ebookNames;
    }

    public List<String> getAudiobookNames() {
        return audiobookNames;
    }

    public boolean isEbookFlag() {
        return ebookFlag;
    }

    public boolean isAudiobookFlag() {
        return audiobookFlag;
    }

    /**
     * -1 when no record has real ebook positions.
     */
    public int getFirstEbookStart() {
        return firstEbookStart;
    }

    public int getFirstMappedEbookStart() {
        return firstMappedEbookStart;
    }

    public int getLastEbookStart() {
        return lastEbookStart;
    }

    public int getLastMappedEbookStart() {
        return lastMappedEbookStart;
    }

    public int getLastEbookEnd() {
        return lastEbookEnd;
    }

    public int getLastMappedEbookEnd() {
        return lastMappedEbookEnd;
    }

    public int getFirstAudiobookStart() {
        return firstAudiobookStart;
    }

    public int getFirstMappedAudiobookStart() {
        return firstMappedAudiobookStart;
    }

    public int getLastAudiobookStart() {
        return lastAudiobookStart;
    }

    public int getLastMappedAudiobookStart() {
        return lastMappedAudiobookStart;
    }

    public int getLastAudiobookEnd() {
        return lastAudiobookEnd;
    }

    public int getLastMappedAudiobookEnd() {
        return lastMappedAudiobookEnd;
    }

    public int getRecordCount() {
        return recordCount;
    }

    /**
     * Builds a new Record each call; returns null if reading the chunk fails.
     */
    public Record getRecord2(int recordIndex) {
        try {
            return readRecord(recordIndex);
        } catch (IOException e) {
            log.warn("getRecord(): recovering from IOException by returning null", e);
            return null;
        }
    }

    /**
     * Positions the cursor on the record, loading its chunk if needed, then copies the five fields
     * out of chunkBuffer, leaving the cursor on that record.
     */
    private Record readRecord(int recordIndex) throws IOException {
        seekRecord(recordIndex);
        Record record = new Record();
        record.recordType = getRecordType(currentRecord);
        record.ebookStart = getEbookStart(currentRecord);
        record.ebookEnd = getEbookEnd(currentRecord);
        record.audiobookStart = getAudiobookStart(currentRecord);
        record.audiobookEnd = getAudiobookEnd(currentRecord);
        return record;
    }

    /**
     * Gives the global index of the record whose ebook range starts at or before the position, or
     * -1 when the position lies before the first chunk's first record or reading fails.
     */
    public int findRecordByEbookPosition2(int ebookPosition) {
        try {
            return findRecordIndexByEbookPosition(ebookPosition);
        } catch (IOException e) {
            log.warn("findRecordByEbookPosition(): recovering from IOException by returning -1", e);
            return -1;
        }
    }

    /**
     * Tries the cheap scan around the cursor first, then picks a chunk by binary search over the
     * cached first records, then binary-searches inside it. For example, with the cursor on chunk
     * 1 and a scan result of 11, the global index is 11 + 3855 = 3866.
     */
    private int findRecordIndexByEbookPosition(int ebookPosition) throws IOException {
        int recordIndex = scanNearbyEbookRecord(ebookPosition);

        if (recordIndex >= 0) {
            // The scan works within the loaded chunk, so its result is chunk-relative and needs
            // the chunk's base index added.
            return recordIndex + currentChunk * RECORDS_PER_CHUNK;
        }

        // -1 here means the position precedes chunk 0's first record, so no record can contain it.
        int chunk = binarySearchChunkForEbook(ebookPosition);

        if (chunk < 0) {
            return -1;
        }

        loadChunk(chunk);

        // The chosen chunk's first record starts at or before the position, so this search lands
        // on record 0 or later; it also moves the cursor to the result.
        recordIndex = binarySearchRecordForEbook(ebookPosition);
        recordIndex += currentChunk * RECORDS_PER_CHUNK;

        return recordIndex;
    }

    public int findRecordByAudiobookPosition2(int audiobookPosition) {
        try {
            return findRecordIndexByAudiobookPosition(audiobookPosition);
        } catch (IOException e) {
            log.warn("findRecordByAudiobookPosition(): recovering from IOException by returning -1", e);
            return -1;
        }
    }

    private int findRecordIndexByAudiobookPosition(int audiobookPosition) throws IOException {
        int recordIndex = scanNearbyAudiobookRecord(audiobookPosition);

        if (recordIndex >= 0) {
            return recordIndex + currentChunk * RECORDS_PER_CHUNK;
        }

        int chunk = binarySearchChunkForAudiobook(audiobookPosition);

        if (chunk < 0) {
            return -1;
        }

        loadChunk(chunk);

        recordIndex = binarySearchRecordForAudiobook(audiobookPosition);
        recordIndex += currentChunk * RECORDS_PER_CHUNK;
        return recordIndex;
    }

    public int findMatchingAudiobookPositionForEbookPosition2(int ebookPosition) {
        try {
            return matchAudiobookForEbookPosition(ebookPosition);
        } catch (IOException e) {
            log.warn("findMatchingAudiobookPositionForEbookPosition(): " + "recovering from IOException by returning -1", e);
            return -1;
        }
    }

    /**
     * Only a MAPPED record whose ebook range covers the position yields a result, and the result
     * is that record's audiobook start, not a value scaled within the range. For example, a record
     * with ebook 100 to 199 and audio 5000 to 5999 maps position 150 to 5000 and position 250 to
     * -1.
     */
    private int matchAudiobookForEbookPosition(int ebookPosition) throws IOException {

        if (findRecordIndexByEbookPosition(ebookPosition) < 0) {
            return -1;
        }

        // Reading currentRecord here is valid because the find just left the cursor on the found
        // record with its chunk loaded.
        if (getRecordType(currentRecord) != RecordType.MAPPED) {
            // Only return mapped positions
            return -1;
        } else if (ebookPosition > getEbookEnd(currentRecord)) {
            return -1;
        }

        return getAudiobookStart(currentRecord);
    }

    public int findMatchingEbookPositionForAudiobookPosition2(int audiobookPosition) {
        try {
            return matchEbookForAudiobookPosition(audiobookPosition);
        } catch (IOException e) {
            log.warn("findMatchingEbookPositionForAudiobookPosition(): " + "recovering from IOException by returning -1", e);
            return -1;
        }
    }

    /**
     * Mirror of matchAudiobookForEbookPosition: the audiobook range of a MAPPED record must cover
     * the position, and its ebook start is returned.
     */
    private int matchEbookForAudiobookPosition(int audiobookPosition) throws IOException {
        if (findRecordIndexByAudiobookPosition(audiobookPosition) < 0) {
            return -1;
        }

        if (getRecordType(currentRecord) != RecordType.MAPPED) {
            // Only return mapped positions
            return -1;
        } else if (audiobookPosition > getAudiobookEnd(currentRecord)) {
            return -1;
        }

        return getEbookStart(currentRecord);
    }

    public int findLowestMatchingAudiobookPositionForEbookPositionRange2(int startPosition, int endPosition) {
        try {
            return lowestAudiobookForEbookRange(startPosition, endPosition);
        } catch (IOException e) {
            log.warn("findLowestMatchingAudiobookPositionForEbookPositionRange(): " + "recovering from IOException by returning -1", e);
            return -1;
        }
    }

    /**
     * Starts at the record holding startPosition and walks forward, skipping unmapped records and
     * any that start before startPosition. It returns the audiobook start of the first MAPPED
     * record whose ebook start falls in the range. For example, with mapped records starting at
     * 100, 200 and 300, the range 150 to 250 skips 100 and returns the audiobook start of the
     * record at 200.
     */
    private int lowestAudiobookForEbookRange(int startPosition, int endPosition) throws IOException {
        int recordIndex = findRecordIndexByEbookPosition(startPosition);

        if (recordIndex < 0) {
            // The range starts at a position less than our first record.
            recordIndex = 0;
        }

        int r = recordIndex;

        while (r < recordCount) {
            // Each step may cross into the next chunk, which seekRecord loads on demand.
            seekRecord(r);

            if (getRecordType(currentRecord) == RecordType.MAPPED) {
                int currentEbookStart = getEbookStart(currentRecord);

                if (currentEbookStart >= startPosition) {
                    if (currentEbookStart <= endPosition) {
                        return getAudiobookStart(currentRecord);
                    } else {
                        // Records are sorted by ebook start, so once a mapped record starts past
                        // endPosition no later one can be in range.
                        break;
                    }
                }
            }

            r++;
        }

        return -1;
    }

    public int findLowestMatchingEbookPositionForAudiobookPositionRange2(int startPosition, int endPosition) {
        try {
            return lowestEbookForAudiobookRange(startPosition, endPosition);
        } catch (IOException e) {
            log.warn("findLowestMatchingEbookPositionForAudiobookPositionRange(): " + "recovering from IOException by returning -1", e);
            return -1;
        }
    }

    /**
     * Same walk as lowestAudiobookForEbookRange with the roles swapped: it tests audiobook starts
     * and returns the ebook start.
     */
    private int lowestEbookForAudiobookRange(int startPosition, int endPosition) throws IOException {
        int recordIndex = findRecordIndexByAudiobookPosition(startPosition);

        if (recordIndex < 0) {
            // The range starts at a position less than our first record.
            recordIndex = 0;
        }

        int r = recordIndex;

        while (r < recordCount) {
            seekRecord(r);

            if (getRecordType(currentRecord) == RecordType.MAPPED) {
                int currentAudiobookStart = getAudiobookStart(currentRecord);

                if (currentAudiobookStart >= startPosition) {
                    if (currentAudiobookStart <= endPosition) {
                        return getEbookStart(currentRecord);
                    } else {
                        break;
                    }
                }
            }

            r++;
        }

        return -1;
    }

    public int findHighestMatchingAudiobookPositionForEbookPositionRange2(int startPosition, int endPosition) {
        try {
            return highestAudiobookForEbookRange(startPosition, endPosition);
        } catch (IOException e) {
            log.warn("findHighestMatchingAudiobookPositionForEbookPositionRange(): " + "recovering from IOException by returning -1", e);
            return -1;
        }
    }

    /**
     * Starts at the record holding endPosition and walks backward only as far as the nearest
     * MAPPED record, which decides the result alone. For example, with mapped records at 100 and
     * 200 and an unmapped one at 250, the range 150 to 260 returns the audiobook start of the
     * record at 200, while 210 to 260 returns -1.
     */
    private int highestAudiobookForEbookRange(int startPosition, int endPosition) throws IOException {
        int recordIndex = findRecordIndexByEbookPosition(endPosition);

        // -1 means endPosition precedes every record, so nothing in the range can exist.
        if (recordIndex < 0) {
            return -1;
        }

        int r = recordIndex;

        while (r >= 0) {
            seekRecord(r);

            if (getRecordType(currentRecord) == RecordType.MAPPED) {
                if (getEbookStart(currentRecord) >= startPosition) {
                    return getAudiobookStart(currentRecord);
                } else {
                    return -1;
                }
            }

            --r;
        }

        return -1;
    }

    public int findHighestMatchingEbookPositionForAudiobookPositionRange2(int startPosition, int endPosition) {
        try {
            return highestEbookForAudiobookRange(startPosition, endPosition);
        } catch (IOException e) {
            log.warn("findHighestMatchingEbookPositionForAudiobookPositionRange(): " + "recovering from IOException by returning -1", e);
            return -1;
        }
    }

    /**
     * Backward walk as in highestAudiobookForEbookRange, testing audiobook starts and returning
     * the ebook start.
     */
    private int highestEbookForAudiobookRange(int startPosition, int endPosition) throws IOException {
        int recordIndex = findRecordIndexByAudiobookPosition(endPosition);

        if (recordIndex < 0) {
            return -1;
        }

        int r = recordIndex;

        while (r >= 0) {
            seekRecord(r);
            if (getRecordType(currentRecord) == RecordType.MAPPED) {
                if (getAudiobookStart(currentRecord) >= startPosition) {
                    return getEbookStart(currentRecord);
                } else {
                    return -1;
                }
            }
            --r;
        }

        return -1;
    }

    public List<Record> findUnmappedRecordsForEbookPositionRange2(int startPosition, int endPosition) {
        try {
            return unmappedRecordsForEbookRange(startPosition, endPosition);
        } catch (IOException e) {
            log.warn("findUnmappedRecordsForEbookPositionRange(): " + "recovering from IOException by returning empty list", e);
            return new ArrayList<>();
        }
    }

    /**
     * Collects a fresh Record for every non-MAPPED record whose ebook start lies in the range.
     * Mapped records are skipped without ending the loop, so it stops only at an unmapped record
     * past endPosition or at the end of the records.
     */
    private List<Record> unmappedRecordsForEbookRange(int startPosition, int endPosition) throws IOException {
        List<Record> records = new ArrayList<>();
        int recordIndex = findRecordIndexByEbookPosition(startPosition);

        if (recordIndex < 0) {
            // The range starts at a position less than our first record.
            recordIndex = 0;
        }

        int r = recordIndex;

        while (r < recordCount) {
            seekRecord(r);

            if (getRecordType(currentRecord) != RecordType.MAPPED) {
                int currentEbookStart = getEbookStart(currentRecord);

                if (currentEbookStart >= startPosition) {
                    if (currentEbookStart <= endPosition) {
                        // readRecord re-seeks the record already under the cursor; the chunk is
                        // cached, so no file read occurs.
                        records.add(readRecord(r));
                    } else {
                        break;
                    }
                }
            }

            ++r;
        }

        return records;
    }

    public List<Record> findUnmappedRecordsForAudiobookPositionRange2(int startPosition, int endPosition) {
        try {
            return unmappedRecordsForAudiobookRange(startPosition, endPosition);
        } catch (IOException e) {
            log.warn("findUnmappedRecordsForAudiobookPositionRange(): " + "recovering from IOException by returning empty list", e);
            return new ArrayList<>();
        }
    }

    /**
     * Same collection as unmappedRecordsForEbookRange, keyed on audiobook starts.
     */
    private List<Record> unmappedRecordsForAudiobookRange(int startPosition, int endPosition) throws IOException {
        List<Record> records = new ArrayList<>();
        int recordIndex = findRecordIndexByAudiobookPosition(startPosition);

        if (recordIndex < 0) {
            // The range starts at a position less than our first record.
            recordIndex = 0;
        }

        int r = recordIndex;

        while (r < recordCount) {
            seekRecord(r);

            if (getRecordType(currentRecord) != RecordType.MAPPED) {
                int currentAudiobookStart = getAudiobookStart(currentRecord);

                if (currentAudiobookStart >= startPosition) {
                    if (currentAudiobookStart <= endPosition) {
                        records.add(readRecord(r));
                    } else {
                        break;
                    }
                }
            }

            ++r;
        }

        return records;
    }

    /**
     * Header layout: magic int, reserved int, format byte, an ebook name count followed by
     * length-prefixed names, the same for audiobook names, then two flag bytes. For example, one
     * 3-byte ebook name and no audiobook names make 4+4+1+1+4+1+2 = 17 bytes; a 56-byte file then
     * has (56 - 17) / 17 = 2 records, and its 5 leftover bytes are ignored.
     */
    private void readHeader() throws FileFormatException, IOException {
        reader.seek(0);
        int magicNumber = readInt32();
        int reserved = readInt32();

        if (magicNumber != MAGIC_NUMBER || reserved != UNSET_VALUE) {
            throw new FileFormatException();
        } else if (readUnsignedByte() != 2) {
            throw new FileFormatException();
        } else {
            ebookNames = new ArrayList<>();
            int ebookCount = readUnsignedByte();
            for (int i = 0; i < ebookCount; ++i) {
                ebookNames.add(readString());
            }

            audiobookNames = new ArrayList<>();
            int audiobookCount = readUnsignedByte();
            for (int i = 0; i < audiobookCount; ++i) {
                audiobookNames.add(readString());
            }

            ebookFlag = readBoolean();
            audiobookFlag = readBoolean();

            // The names have variable length, so the header size is wherever parsing stopped.
            headerSize = (int) reader.getFilePointer();
            recordCount = ((int) reader.length() - headerSize) / RECORD_SIZE;
        }
    }

    /**
     * Splits a global index into chunk and slot; index 4000 gives chunk 1 and slot 4000 - 3855 =
     * 145.
     */
    private void seekRecord(int recordIndex) throws IOException {
        int chunk = recordIndex / RECORDS_PER_CHUNK;
        loadChunk(chunk);
        currentRecord = recordIndex % RECORDS_PER_CHUNK;
    }

    private void loadChunk(int chunk) throws IOException {
        // Keeps the buffer and the cursor when the chunk is already loaded; the nearby scans
        // depend on the cursor surviving this.
        if (chunk == currentChunk) {
            return;
        }

        currentChunk = chunk;
        // Chunks are packed end to end after the header, because each one is exactly 3855 whole
        // records.
        int chunkOffset = headerSize + currentChunk * CHUNK_SIZE;
        reader.seek(chunkOffset);
        // A short final chunk yields fewer records; a 340-byte read gives 20.
        chunkRecordCount = reader.read(chunkBuffer) / RECORD_SIZE;
        // A cursor left from the previous chunk would point at an unrelated record, so it is
        // cleared, and the next nearby scan falls straight through to binary search.
        currentRecord = UNSET_VALUE;
    }

    /**
     * The type byte is an index into RecordType in declaration order: 0 is MAPPED and 4 is
     * MISMATCHED_AUDIO.
     */
    private RecordType getRecordType(int record) {
        return RecordType.values()[readByteAt(chunkBuffer, record * RECORD_SIZE + RecordOffsets.RECORD_TYPE)];
    }

    /**
     * Like the other field readers, this takes a chunk-relative index and reads only the cached
     * buffer, so the caller must already have loaded the record's chunk.
     */
    private int getEbookStart(int record) {
        return readIntAt(chunkBuffer, record * RECORD_SIZE + RecordOffsets.EBOOK_START);
    }

    private int getEbookEnd(int record) {
        return readIntAt(chunkBuffer, record * RECORD_SIZE + RecordOffsets.EBOOK_END);
    }

    private int getAudiobookStart(int record) {
        return readIntAt(chunkBuffer, record * RECORD_SIZE + RecordOffsets.AUDIOBOOK_START);
    }

    private int getAudiobookEnd(int record) {
        return readIntAt(chunkBuffer, record * RECORD_SIZE + RecordOffsets.AUDIOBOOK_END);
    }

    /**
     * Forward scan for the first record whose type has real ebook positions; with zero records the
     * loop never runs and the value stays -1.
     */
    private void findFirstEbookStart() throws IOException {
        for (int r = 0; r < recordCount; ++r) {
            seekRecord(r);

            if (getRecordType(currentRecord).hasRealEbookPositions) {
                firstEbookStart = getEbookStart(currentRecord);
                break;
            }
        }
    }

    private void findFirstAudiobookStart() throws IOException {
        for (int r = 0; r < recordCount; ++r) {
            seekRecord(r);

            if (getRecordType(currentRecord).hasRealAudiobookPositions) {
                firstAudiobookStart = getAudiobookStart(currentRecord);
                break;
            }
        }
    }

    /**
     * The first MAPPED record supplies both mapped starts, so they always come from the same
     * record.
     */
    private void findFirstMappedRecord() throws IOException {
        for (int r = 0; r < recordCount; ++r) {
            seekRecord(r);

            if (getRecordType(currentRecord) == RecordType.MAPPED) {
                firstMappedEbookStart = getEbookStart(currentRecord);
                firstMappedAudiobookStart = getAudiobookStart(currentRecord);
                break;
            }
        }
    }

    /**
     * Backward scan from the last record, so the start and end taken come from the last record
     * with real ebook positions.
     */
    private void findLastEbookRecord() throws IOException {
        for (int r = recordCount - 1; r >= 0; --r) {
            seekRecord(r);

            if (getRecordType(currentRecord).hasRealEbookPositions) {
                lastEbookStart = getEbookStart(currentRecord);
                lastEbookEnd = getEbookEnd(currentRecord);
                break;
            }
        }
    }

    private void findLastAudiobookRecord() throws IOException {
        for (int r = recordCount - 1; r >= 0; --r) {
            seekRecord(r);

            if (getRecordType(currentRecord).hasRealAudiobookPositions) {
                lastAudiobookStart = getAudiobookStart(currentRecord);
                lastAudiobookEnd = getAudiobookEnd(currentRecord);
                break;
            }
        }
    }

    /**
     * All four mapped values come from the one last MAPPED record.
     */
    private void findLastMappedRecord() throws IOException {
        for (int r = recordCount - 1; r >= 0; --r) {
            seekRecord(r);

            if (getRecordType(currentRecord) == RecordType.MAPPED) {
                lastMappedEbookStart = getEbookStart(currentRecord);
                lastMappedEbookEnd = getEbookEnd(currentRecord);
                lastMappedAudiobookStart = getAudiobookStart(currentRecord);
                lastMappedAudiobookEnd = getAudiobookEnd(currentRecord);
                break;
            }
        }
    }

    /**
     * Takes global indexes 0, 3855, 7710 and so on. For example, 4000 records give
     * ceilDivide(4000, 3855) = 2 entries, records 0 and 3855; zero records give an empty array, so
     * chunk searches return -1.
     */
    private void buildChunkFirstRecords() throws IOException {
        int chunks = ceilDivide(recordCount, RECORDS_PER_CHUNK);
        chunkFirstRecords = new Record[chunks];
        int chunk = 0;

        for (int record = 0; record < recordCount; record += RECORDS_PER_CHUNK) {
            chunkFirstRecords[chunk] = readRecord(record);
            ++chunk;
        }
    }

    /**
     * Returns the last chunk whose first record starts before the position, or exactly at it with
     * real ebook positions. For example, with chunk starts 0, 5000 and 9000, position 7000 moves
     * left to 2, then right to 1, and the search returns 1. A position below 0 ends with right at
     * -1.
     */
    private int binarySearchChunkForEbook(int ebookPosition) {
        int mid = 0;
        int left = 0;
        int right = chunkFirstRecords.length - 1;

        while (left <= right) {
            mid = (left + right) / 2;

            if (ebookPosition > chunkFirstRecords[mid].ebookStart) {
                left = mid + 1;
            } else if (ebookPosition < chunkFirstRecords[mid].ebookStart || ebookPosition == chunkFirstRecords[mid].ebookStart && !chunkFirstRecords[mid].recordType.hasRealEbookPositions) {
                right = mid - 1;
            } else {
                return mid;
            }
        }

        return right;
    }

    /**
     * Audiobook counterpart of binarySearchChunkForEbook, with the same tie rule.
     */
    private int binarySearchChunkForAudiobook(int audiobookPosition) {
        int mid = 0;
        int left = 0;
        int right = chunkFirstRecords.length - 1;

        while (left <= right) {
            mid = (left + right) / 2;

            if (audiobookPosition > chunkFirstRecords[mid].audiobookStart) {
                left = mid + 1;
            } else if (audiobookPosition < chunkFirstRecords[mid].audiobookStart || audiobookPosition == chunkFirstRecords[mid].audiobookStart && !chunkFirstRecords[mid].recordType.hasRealAudiobookPositions) {
                right = mid - 1;
            } else {
                return mid;
            }
        }

        return right;
    }

    /**
     * Same rule as the chunk search, applied to the loaded chunk; the result is also stored as the
     * cursor, and -1 there makes the next nearby scan fall through to binary search.
     */
    private int binarySearchRecordForEbook(int ebookPosition) {
        int mid;
        int left = 0;
        int right = chunkRecordCount - 1;

        while (left <= right) {
            mid = (left + right) / 2;
            RecordType recordType = getRecordType(mid);
            int currentEbookStart = getEbookStart(mid);

            if (ebookPosition > currentEbookStart) {
                left = mid + 1;
            } else if (ebookPosition < currentEbookStart || ebookPosition == currentEbookStart && !recordType.hasRealEbookPositions) {
                right = mid - 1;
            } else {
                currentRecord = mid;
                return currentRecord;
            }
        }

        currentRecord = right;
        return currentRecord;
    }

    /**
     * Audiobook counterpart of binarySearchRecordForEbook, also setting the cursor.
     */
    private int binarySearchRecordForAudiobook(int audiobookPosition) {
        int mid;
        int left = 0;
        int right = chunkRecordCount - 1;

        while (left <= right) {
            mid = (left + right) / 2;
            RecordType recordType = getRecordType(mid);
            int currentAudiobookStart = getAudiobookStart(mid);

            if (audiobookPosition > currentAudiobookStart) {
                left = mid + 1;
            } else if (audiobookPosition < currentAudiobookStart || audiobookPosition == currentAudiobookStart && !recordType.hasRealAudiobookPositions) {
                right = mid - 1;
            } else {
                currentRecord = mid;
                return currentRecord;
            }
        }

        currentRecord = right;
        return currentRecord;
    }

    private int scanNearbyEbookRecord(int ebookPosition) {
        // Some common cases of moving the ebook position simply advance or
        // rewind the ebook position by a small amount. So try briefly searching
        // before and after the current record before falling back on a binary
        // search in the current chunk.

        if (currentRecord < 0) {
            // No cursor in this chunk, so there is nothing to scan from.
            return -1;
        }

        RecordType currentRecordType = getRecordType(currentRecord);
        int currentEbookStart = getEbookStart(currentRecord);

        // Forward case: it checks at most SEARCH_RADIUS records after the cursor. For example,
        // with the cursor on record 10 and records 11 to 13 starting at 110, 120 and 130, position
        // 125 settles on 12, while position 135 gives -1 after record 13.
        if (ebookPosition > currentEbookStart) {
            // Searching left to right.
            for (int r = currentRecord + 1;; ++r) {
                // Running off the loaded chunk leaves the answer to the chunk binary search, which
                // may pick a later chunk.
                if (r >= chunkRecordCount) {
                    // Fall back on a regular binary search.
                    return -1;
                }

                int nextEbookStart = getEbookStart(r);

                if (ebookPosition == nextEbookStart && getRecordType(r).hasRealEbookPositions) {
                    // Exact match on a record with real ebook positions.
                    currentRecord = r;
                    return currentRecord;
                } else if (ebookPosition <= nextEbookStart) {
                    // We overshot the record, or tied with one lacking real ebook positions, and
                    // want to go back one.
                    currentRecord = r - 1;
                    return currentRecord;
                }

                // The check comes after the record is tested, so records cursor+1 through
                // cursor+SEARCH_RADIUS are all examined.
                if (r - currentRecord >= SEARCH_RADIUS) {
                    // Fall back on a regular binary search.
                    return -1;
                }
            }
        } else if (ebookPosition >= currentEbookStart && (ebookPosition != currentEbookStart || currentRecordType.hasRealEbookPositions)) {
            // Perfect match for current record.
            return currentRecord;
        } else {
            // Searching right to left.
            for (int r = currentRecord - 1;; --r) {
                // Before record 0 of this chunk the answer may lie in an earlier chunk, which only
                // the binary search can reach.
                if (r < 0) {
                    // Fall back on a regular binary search.
                    return -1;
                }

                RecordType prevRecordType = getRecordType(r);
                int prevEbookStart = getEbookStart(r);

                // Uses the same tie rule as the binary searches, so both paths agree on which
                // record holds a position.
                if (ebookPosition > prevEbookStart || ebookPosition == prevEbookStart && prevRecordType.hasRealEbookPositions) {
                    currentRecord = r;
                    return currentRecord;
                }

                if (currentRecord - r >= SEARCH_RADIUS) {
                    return -1;
                }
            }
        }
    }

    /**
     * Mirror of scanNearbyEbookRecord using audiobook starts and hasRealAudiobookPositions.
     */
    private int scanNearbyAudiobookRecord(int audiobookPosition) {
        // Some common cases of moving the audiobook position simply advance or
        // rewind the audiobook position by a small amount. So try briefly
        // searching before and after the current record before falling back on
        // a binary search in the current chunk.

        if (currentRecord < 0) {
            return -1;
        }

        RecordType currentRecordType = getRecordType(currentRecord);
        int currentAudiobookStart = getAudiobookStart(currentRecord);

        if (audiobookPosition > currentAudiobookStart) {
            // Searching left to right.
            for (int r = currentRecord + 1;; ++r) {
                if (r >= chunkRecordCount) {
                    // Fall back on a regular binary search.
                    return -1;
                }

                int nextAudiobookStart = getAudiobookStart(r);

                if (audiobookPosition == nextAudiobookStart && getRecordType(r).hasRealAudiobookPositions) {
                    // Exact match on a record with real audiobook positions.
                    currentRecord = r;
                    return currentRecord;
                } else if (audiobookPosition <= nextAudiobookStart) {
                    // We overshot the record, or tied with one lacking real audiobook positions, and
                    // want to go back one.
                    currentRecord = r - 1;
                    return currentRecord;
                }

                if (r - currentRecord >= SEARCH_RADIUS) {
                    // Fall back on a regular binary search.
                    return -1;
                }
            }
        } else if (audiobookPosition >= currentAudiobookStart && (audiobookPosition != currentAudiobookStart || currentRecordType.hasRealAudiobookPositions)) {
            // Perfect match for current record.
            return currentRecord;
        } else {
            // Searching right to left.
            for (int r = currentRecord - 1;; --r) {
                if (r < 0) {
                    // Fall back on a regular binary search.
                    return -1;
                }

                RecordType prevRecordType = getRecordType(r);
                int prevAudiobookStart = getAudiobookStart(r);

                if (audiobookPosition > prevAudiobookStart || audiobookPosition == prevAudiobookStart && prevRecordType.hasRealAudiobookPositions) {
                    currentRecord = r;
                    return currentRecord;
                }

                if (currentRecord - r >= SEARCH_RADIUS) {
                    return -1;
                }
            }
        }
    }

    /**
     * Reads from the reader's current position and expects a single read call to return all 4
     * bytes; otherwise it reports a format error.
     */
    private int readInt32() throws FileFormatException, IOException {
        byte[] b = new byte[4];

        if (reader.read(b) < b.length) {
            throw new FileFormatException();
        } else {
            return readIntAt(b, 0);
        }
    }

    /**
     * The mask gives 0 to 255, so byte 0xC8 reads as 200 rather than -56.
     */
    private int readUnsignedByte() throws FileFormatException, IOException {
        byte[] b = new byte[1];

        if (reader.read(b) < b.length) {
            throw new FileFormatException();
        } else {
            return readByteAt(b, 0) & 0xFF;
        }
    }

    private boolean readBoolean() throws FileFormatException, IOException {
        byte[] b = new byte[1];

        if (reader.read(b) < b.length) {
            throw new FileFormatException();
        } else {
            return readBooleanAt(b, 0);
        }
    }

    /**
     * A length byte, from 0 to 255, followed by that many bytes decoded as UTF-8.
     */
    private String readString() throws FileFormatException, IOException {
        byte[] b = new byte[readUnsignedByte()];

        if (reader.read(b) < b.length) {
            throw new FileFormatException();
        } else {
            return new String(b, "UTF-8");
        }
    }

    /**
     * Big-endian; masking each byte stops sign extension, so bytes 00 00 01 02 give 258.
     */
    private int readIntAt(byte[] b, int offset) {
        return (b[offset] & 0xFF) << 24 | (b[offset + 1] & 0xFF) << 16 | (b[offset + 2] & 0xFF) << 8 | b[offset + 3] & 0xFF;
    }

    /**
     * Signed, from -128 to 127.
     */
    private int readByteAt(byte[] b, int offset) {
        return b[offset];
    }

    private boolean readBooleanAt(byte[] b, int offset) {
        return b[offset] != 0;
    }

    /**
     * Rounds up for positive inputs: 4000 and 3855 give 1 with remainder 145, so the result is 2;
     * a numerator of 0 gives 0.
     */
    private int ceilDivide(int numerator, int divisor) {
        int quotient = numerator / divisor;

        if (numerator % divisor > 0) {
            ++quotient;
        }

        return quotient;
    }
}
