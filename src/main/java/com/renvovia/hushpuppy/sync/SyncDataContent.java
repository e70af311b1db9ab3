package com.renvovia.hushpuppy.sync;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * The entries of a sync data file. From the content offset to the end of the file, each entry is
 * four big-endian longs: ebook start, ebook end, audiobook start and audiobook end, sorted by ebook
 * start and by audiobook start. With a cipher, everything after the offset is one stream read
 * through it. Entries are read in blocks of chunkSize / ENTRY_SIZE entries, one block at a time
 * unless preloaded.
 */
final class SyncDataContent {

    /**
     * Receives the IOExceptions that init and the lookups recover from.
     */
    interface IErrorHandler {
        void handle(Throwable tr);
    }

    /**
     * The field indexes inside an entry. Each end directly follows its start.
     */
    private static final int EBOOK_START = 0;
    private static final int EBOOK_END = 1;
    private static final int AUDIOBOOK_START = 2;
    private static final int AUDIOBOOK_END = 3;
    private static final int FIELDS = 4;
    private static final int ENTRY_SIZE = FIELDS * 8;
    /**
     * Sentinel for a position that was not found, a missing bound and an unset cursor.
     */
    private static final int UNSET_VALUE = -1;

    /**
     * The bounds of one block, and its entries when preloaded.
     */
    private static final class Block implements ISyncData.IBlock {
        private final long startOffset;
        private final long endOffset;
        private final long startTime;
        private final long endTime;
        private final long length;
        private final long[] entries;

        Block(long[] entries, boolean keep) {
            int last = entries.length - FIELDS;
            this.startOffset = entries[EBOOK_START];
            this.endOffset = entries[last + EBOOK_END];
            this.startTime = entries[AUDIOBOOK_START];
            this.endTime = entries[last + AUDIOBOOK_END];
            this.length = entries.length / FIELDS;
            this.entries = keep ? entries : null;
        }

        /**
         * Returns the start of the first entry in the given start field.
         */
        long getStart(int field) {
            return field == EBOOK_START ? this.startOffset : this.startTime;
        }

        @Override
        public long getStartOffset() {
            return this.startOffset;
        }

        @Override
        public long getEndOffset() {
            return this.endOffset;
        }

        @Override
        public long getStartTime() {
            return this.startTime;
        }

        @Override
        public long getEndTime() {
            return this.endTime;
        }

        @Override
        public long getLength() {
            return this.length;
        }
    }

    private final SyncIntegration.ILogger log = SyncIntegration.getDelegate().getLogger(getClass());

    private final IFile file;
    private final int offset;
    private final int entriesPerBlock;
    private final int numSearchesBeforeBinarySearch;
    private final Cipher cipher;
    private IErrorHandler errorHandler;
    private boolean trace;
    private boolean preload;

    private Block[] blocks = new Block[0];
    private long entryCount;
    /**
     * The read cursor shared by every lookup: the loaded block, its entries and the block-relative
     * index of the last entry found.
     */
    private int currentBlock = UNSET_VALUE;
    private long[] entries;
    private int currentEntry = UNSET_VALUE;

    SyncDataContent(IFile file, int offset, int chunkSize, int numSearchesBeforeBinarySearch) {
        this(file, offset, chunkSize, numSearchesBeforeBinarySearch, null);
    }

    SyncDataContent(IFile file, int offset, int chunkSize, int numSearchesBeforeBinarySearch, Cipher cipher) {
        this.file = file;
        this.offset = offset;
        this.entriesPerBlock = chunkSize / ENTRY_SIZE;
        this.numSearchesBeforeBinarySearch = numSearchesBeforeBinarySearch;
        this.cipher = cipher;
    }

    void setErrorHandler(IErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    void setTrace(boolean trace) {
        this.trace = trace;
    }

    /**
     * Takes effect at the next init.
     */
    void setPreload(boolean preload) {
        this.preload = preload;
    }

    /**
     * Reads the content once to find the blocks and count the entries. A read failure goes to the
     * error handler and leaves the previous state.
     */
    void init() {
        try {
            List<Block> blocks = new ArrayList<Block>();
            long entryCount = 0;
            InputStream stream = openContent();
            try {
                long[] entries;
                while ((entries = readBlock(stream, blocks.size())).length > 0) {
                    blocks.add(new Block(entries, this.preload));
                    entryCount += entries.length / FIELDS;
                }
            } finally {
                stream.close();
            }
            this.blocks = blocks.toArray(new Block[0]);
            this.entryCount = entryCount;
            this.currentBlock = UNSET_VALUE;
            this.currentEntry = UNSET_VALUE;
        } catch (IOException e) {
            this.errorHandler.handle(e);
        }
    }

    String getSource() {
        return this.file.getPath();
    }

    int getNumBlocks() {
        return this.blocks.length;
    }

    void forEachBlock(ISyncData.IBlock.ICallback cb) {
        for (Block block : this.blocks) {
            cb.visit(block);
        }
    }

    void forEachEntry(ISyncData.IEntry.IEntryCallback cb) throws IOException {
        InputStream stream = openContent();
        try {
            long[] entries;
            for (int block = 0; (entries = readBlock(stream, block)).length > 0; ++block) {
                for (int i = 0; i < entries.length; i += FIELDS) {
                    cb.visit(new SyncEntry(entries[i + EBOOK_START], entries[i + EBOOK_END],
                            entries[i + AUDIOBOOK_START], entries[i + AUDIOBOOK_END]));
                }
            }
        } finally {
            stream.close();
        }
    }

    /**
     * Drops the blocks and the loaded entries.
     */
    void close() throws IOException {
        this.blocks = new Block[0];
        this.entryCount = 0;
        this.entries = null;
        this.currentBlock = UNSET_VALUE;
        this.currentEntry = UNSET_VALUE;
    }

    long getTextStart() {
        return this.blocks.length == 0 ? UNSET_VALUE : this.blocks[0].getStartOffset();
    }

    long getTextEnd() {
        return this.blocks.length == 0 ? UNSET_VALUE : this.blocks[this.blocks.length - 1].getEndOffset();
    }

    long getAudioEnd() {
        return this.blocks.length == 0 ? UNSET_VALUE : this.blocks[this.blocks.length - 1].getEndTime();
    }

    long getRecordCount() {
        return this.entryCount;
    }

    long getEntryCount() {
        return this.entryCount;
    }

    long getTextPositionAt(long timestamp) {
        return lookup(AUDIOBOOK_START, timestamp, EBOOK_START);
    }

    /**
     * A sync file holds one audiobook, so audiobookId does not change the result.
     */
    long getTextPosition(long audiobookId, long timestamp) {
        return getTextPositionAt(timestamp);
    }

    long getAudioPositionAt(long timestamp) {
        return lookup(AUDIOBOOK_START, timestamp, AUDIOBOOK_START);
    }

    long getAudioPosition(long audiobookId, long timestamp) {
        return getAudioPositionAt(timestamp);
    }

    long findTextPosition(long audiobookId, long position) {
        return lookup(EBOOK_START, position, EBOOK_START);
    }

    long findAudioPosition(long audiobookId, long position) {
        return lookup(EBOOK_START, position, AUDIOBOOK_START);
    }

    /**
     * Returns the result field of the entry holding the position between its start and its
     * inclusive end, or -1 when no entry holds it or a read fails.
     */
    private long lookup(int startField, long position, int resultField) {
        try {
            if (!seekEntry(startField, position) || position > getValue(this.currentEntry, startField + 1)) {
                return UNSET_VALUE;
            }
            return getValue(this.currentEntry, resultField);
        } catch (IOException e) {
            this.errorHandler.handle(e);
            return UNSET_VALUE;
        }
    }

    /**
     * Moves the cursor to the last entry whose start is at or below the position. Returns false
     * when the position lies before the first entry.
     */
    private boolean seekEntry(int startField, long position) throws IOException {
        if (scanNearbyEntry(startField, position)) {
            return true;
        }

        // Reached when the cursor is unset, or the entry is more than
        // numSearchesBeforeBinarySearch entries away or outside the loaded block.
        int block = binarySearchBlock(startField, position);

        if (block < 0) {
            return false;
        }

        loadBlock(block);
        this.currentEntry = binarySearchEntry(startField, position);
        return this.currentEntry >= 0;
    }

    /**
     * Steps at most numSearchesBeforeBinarySearch entries from the cursor inside the loaded block.
     * Returns false to request a binary search.
     */
    private boolean scanNearbyEntry(int startField, long position) {
        if (this.currentEntry < 0) {
            return false;
        }

        int count = this.entries.length / FIELDS;
        int r = this.currentEntry;

        for (int step = 0; step <= this.numSearchesBeforeBinarySearch; ++step) {
            if (position < getValue(r, startField)) {
                // Searching right to left.
                if (--r < 0) {
                    return false;
                }
            } else if (r + 1 < count && position >= getValue(r + 1, startField)) {
                // Searching left to right.
                ++r;
            } else if (r + 1 < count || this.currentBlock + 1 == this.blocks.length) {
                // The next entry, if any, starts above the position.
                this.currentEntry = r;
                return true;
            } else {
                // The position may lie in a later block.
                return false;
            }
        }

        return false;
    }

    /**
     * Returns the last block whose first entry starts at or below the position, or -1.
     */
    private int binarySearchBlock(int startField, long position) {
        int left = 0;
        int right = this.blocks.length - 1;

        while (left <= right) {
            int mid = (left + right) / 2;

            if (position >= this.blocks[mid].getStart(startField)) {
                left = mid + 1;
            } else {
                right = mid - 1;
            }
        }

        return right;
    }

    /**
     * Returns the last entry of the loaded block that starts at or below the position, or -1.
     */
    private int binarySearchEntry(int startField, long position) {
        int left = 0;
        int right = this.entries.length / FIELDS - 1;

        while (left <= right) {
            int mid = (left + right) / 2;

            if (position >= getValue(mid, startField)) {
                left = mid + 1;
            } else {
                right = mid - 1;
            }
        }

        return right;
    }

    /**
     * Skips I/O when the block is already loaded or was preloaded.
     */
    private void loadBlock(int block) throws IOException {
        if (block == this.currentBlock) {
            return;
        }

        long[] entries = this.blocks[block].entries;

        if (entries == null) {
            InputStream stream = openContent();
            try {
                skip(stream, (long) block * this.entriesPerBlock * ENTRY_SIZE);
                entries = readBlock(stream, block);
            } finally {
                stream.close();
            }
        }

        this.entries = entries;
        this.currentBlock = block;
        this.currentEntry = UNSET_VALUE;
    }

    private long getValue(int entry, int field) {
        return this.entries[entry * FIELDS + field];
    }

    /**
     * Opens a new stream positioned at the first entry. The caller closes it.
     */
    private InputStream openContent() throws IOException {
        InputStream stream = this.file.openStream();
        try {
            skip(stream, this.offset);
        } catch (IOException e) {
            stream.close();
            throw e;
        }
        return this.cipher == null ? stream : new CipherInputStream(stream, this.cipher);
    }

    /**
     * Reads the next block's entries. The last block may be short, a trailing partial entry is
     * dropped, and at the end of the content the result is empty.
     */
    private long[] readBlock(InputStream stream, int block) throws IOException {
        byte[] buffer = new byte[this.entriesPerBlock * ENTRY_SIZE];
        int length = 0;
        int read;

        while (length < buffer.length && (read = stream.read(buffer, length, buffer.length - length)) > 0) {
            length += read;
        }

        long[] entries = new long[length / ENTRY_SIZE * FIELDS];
        ByteBuffer.wrap(buffer).asLongBuffer().get(entries);

        if (this.trace) {
            this.log.trace(getSource() + ": read block " + block + " with " + entries.length / FIELDS + " entries");
        }

        return entries;
    }

    /**
     * Skips count bytes, reading where the stream cannot skip, as a cipher stream cannot past what
     * it has decrypted.
     */
    private static void skip(InputStream stream, long count) throws IOException {
        while (count > 0) {
            long skipped = stream.skip(count);

            if (skipped > 0) {
                count -= skipped;
            } else if (stream.read() >= 0) {
                --count;
            } else {
                throw new EOFException();
            }
        }
    }
}
