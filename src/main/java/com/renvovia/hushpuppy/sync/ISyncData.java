/*
 * Declares access to sync data: a header of tagged values keyed by string id, spans of offsets and
 * times exposed as blocks and entries through visitor callbacks, and lookups between text or audio
 * positions and timestamps.
 */
package com.renvovia.hushpuppy.sync;

import java.io.IOException;

public interface ISyncData {

    /**
     * A span with start and end offsets, start and end times, and a length, handed to callers one
     * at a time through ICallback.
     */
    interface IBlock {
        long getStartOffset();

        long getEndOffset();

        long getStartTime();

        long getEndTime();

        long getLength();

        public interface ICallback {
            void visit(IBlock block);
        }
    }

    /**
     * Visited through IEntryCallback; unlike forEachBlock, forEachEntry declares IOException.
     */
    interface IEntry {
        long getEntryOffset();

        long getEntryLength();

        long getEntryStartTime();

        long getEntryEndTime();

        interface IEntryCallback {
            void visit(IEntry entry);
        }
    }

    interface Version {
        int getMajorVersion();

        int getMinorVersion();
    }

    interface Header {
        /**
         * Integer codes, one for each value type a header item can hold.
         */
        interface Tag {
            static final int TAG_BYTE = 1;
            static final int TAG_SHORT = 2;
            static final int TAG_INT = 3;
            static final int TAG_LONG = 4;
            static final int TAG_STRING = 5;
            static final int TAG_FLOAT = 6;
        }

        /**
         * Header constant, separate from the one BinaryMasterSyncFile checks.
         */
        static final int MAGIC_NUMBER = 0xa0d1b133;

        int getMajorVersion();

        int getMinorVersion();

        int getFlags();

        long getDataSize();

        /**
         * Looks up a header value by its string id; the typed getters below take the same id.
         */
        Object getObject(final String id);

        String getString(final String id);

        int getInt(final String id);

        float getFloat(final String id);

        Object[] getObjectArray(final String id);

    }

    public Header getHeader();

    public long getTextPositionAt(final long timestamp);

    public long getTextPosition(final long audiobookId, final long timestamp);

    public long getAudioPosition(final long audiobookId, final long timestamp);

    public long getAudioPositionAt(final long timestamp);

    public long findTextPosition(final long audiobookId, final long position);

    public long findAudioPosition(final long audiobookId, final long position);

    public void close() throws IOException;

    public long getTextStart();

    public long getTextEnd();

    public long getAudioEnd();

    public long getRecordCount();

    public long getEntryCount();

    public void setPreload(final boolean preload);

    public void init();

    public String getSource();

    public int getNumBlocks();

    /**
     * Calls the callback once per block.
     */
    public void forEachBlock(final IBlock.ICallback cb);

    public void forEachEntry(final IEntry.IEntryCallback cb) throws IOException;

}
