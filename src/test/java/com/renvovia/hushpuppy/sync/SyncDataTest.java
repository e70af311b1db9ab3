/*
 * Exercises the sync data that SyncDataBuilder builds over SyncDataContent, with a 96-byte chunk
 * so that ten entries of 32 bytes span four blocks. The tests cover header values and decrypted
 * content, and lookups that hit, fall in gaps or lie outside the entries. They also cover
 * agreement between a reused instance and fresh ones, preloaded blocks that need no file, read
 * failures, and iteration over blocks and entries. Judging by the assertions, entry k (1..10) maps
 * ebook k·100..k·100+49 to audiobook k·1000..k·1000+499.
 */
package com.renvovia.hushpuppy.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SyncDataTest {

    /**
     * With a chunk size of 96 bytes, three entries a block: four blocks, the last holding one.
     */
    private static final long[][] ENTRIES = TestFiles.entries(10);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File plainFile;

    @Before
    public void setUp() throws Exception {
        TestFiles.recordLog();
        plainFile = TestFiles.syncFile(folder.newFile(), new byte[0], ENTRIES, false);
    }

    /**
     * Preload is set before init because blocks keep their entries only while init reads them; set
     * after init, it would have no effect until the next init.
     */
    private static ISyncData open(File file, boolean preload) throws Exception {
        SyncDataBuilder builder = new SyncDataBuilder(new LocalFile(file));
        builder.setChunkSize(96);
        ISyncData data = builder.build();
        data.setPreload(preload);
        data.init();
        return data;
    }

    @Test
    public void readsHeaderAndEncryptedContent() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1); out.writeUTF("title"); out.writeByte(2); out.writeUTF("Sample");
        out.writeByte(1); out.writeUTF("chapters"); out.writeByte(3); out.writeInt(12);
        out.writeByte(1); out.writeUTF("rate"); out.writeByte(4); out.writeFloat(1.5f);
        out.writeByte(1); out.writeUTF("tags"); out.writeByte(5); out.writeShort(2);
        out.writeByte(2); out.writeUTF("a"); out.writeByte(3); out.writeInt(7);
        out.writeByte(1); out.writeUTF("meta"); out.writeByte(1); out.writeUTF("inner"); out.writeByte(3); out.writeInt(9);
        // A reference to item 0.
        out.writeByte(1); out.writeUTF("ref"); out.writeByte(6); out.writeByte(1); out.writeShort(0);
        // 320 is the content size, ten entries of 32 bytes.
        File file = TestFiles.syncFile(folder.newFile(), TestFiles.header(6, bytes.toByteArray(), 320), ENTRIES, true);

        SyncDataBuilder builder = new SyncDataBuilder(new LocalFile(file));
        builder.setChunkSize(96);
        ISyncData data = builder.withHeader(true).withDecryption(true).build();
        data.init();
        ISyncData.Header header = data.getHeader();
        assertEquals(1, header.getMajorVersion());
        assertEquals(2, header.getMinorVersion());
        assertEquals(320, header.getDataSize());
        assertEquals("Sample", header.getString("title"));
        assertEquals(12, header.getInt("chapters"));
        assertEquals(1.5f, header.getFloat("rate"), 0f);
        assertArrayEquals(new Object[] {"a", 7}, header.getObjectArray("tags"));
        assertEquals(9, header.getInt("inner"));
        assertArrayEquals(new Object[] {"title", "Sample"}, header.getObjectArray("ref"));

        assertEquals(10, data.getEntryCount());
        assertEquals(4, data.getNumBlocks());
        // Each lookup loads another block through a new cipher stream.
        assertEquals(300, data.getTextPositionAt(3200));
        // With a cipher, block 3 starts 3 × 3 × 32 = 288 bytes into the content, and skip falls
        // back to reading decrypted bytes when the cipher stream skips no further.
        assertEquals(1000, data.getTextPositionAt(10200));
        assertEquals(100, data.getTextPositionAt(1200));
    }

    @Test
    public void looksUpInsideGapsAndBeforeFirst() throws Exception {
        ISyncData data = open(plainFile, false);
        assertEquals(100, data.getTextStart());
        assertEquals(1049, data.getTextEnd());
        assertEquals(10499, data.getAudioEnd());
        assertEquals(10, data.getRecordCount());

        assertEquals(300, data.getTextPositionAt(3200));
        // 1499 is the inclusive end of entry 1, so it still matches.
        assertEquals(100, data.getTextPositionAt(1499));
        // 3700 falls in the gap after entry 3 (3000..3499), 500 precedes entry 1 and 12000 follows
        // the last end 10499, so each lookup gives -1.
        assertEquals(-1, data.getTextPositionAt(3700));
        assertEquals(-1, data.getTextPositionAt(500));
        assertEquals(-1, data.getTextPositionAt(12000));
        assertEquals(3000, data.getAudioPositionAt(3200));
        assertEquals(-1, data.getAudioPositionAt(3700));
        assertEquals(-1, data.getAudioPositionAt(500));
        // The audiobook id is ignored, so 7 gives the same answer as any other id.
        assertEquals(800, data.getTextPosition(7, 8200));
        assertEquals(8000, data.getAudioPosition(7, 8200));
        assertEquals(300, data.findTextPosition(7, 320));
        // 370 falls in the ebook gap after entry 3 (300..349).
        assertEquals(-1, data.findTextPosition(7, 370));
        assertEquals(-1, data.findTextPosition(7, 50));
        assertEquals(3000, data.findAudioPosition(7, 320));
        assertEquals(-1, data.findAudioPosition(7, 370));
        assertEquals(-1, data.findAudioPosition(7, 50));
    }

    @Test
    public void nearStepsAndFarJumpsAgreeWithFreshInstance() throws Exception {
        ISyncData data = open(plainFile, false);
        // Near times like 2000 then 2200 are found by stepping from the cursor, while jumps like
        // 3200 to 9200 fall back to binary search. A fresh instance has an unset cursor and so
        // always uses binary search, which gives the reference answer.
        for (long time : new long[] {1200, 2000, 2200, 3300, 4100, 3200, 9200, 10200, 12000, 500, 6400, 6700}) {
            assertEquals("time " + time, open(plainFile, false).getTextPositionAt(time), data.getTextPositionAt(time));
        }
        // Covers backward moves, such as 440 to 20, and a move from 1040 in block 3 back to 960,
        // the gap after entry 9 in block 2.
        for (long position : new long[] {120, 230, 400, 440, 20, 1040, 960, 310, 290}) {
            assertEquals("position " + position, open(plainFile, false).findAudioPosition(0, position),
                    data.findAudioPosition(0, position));
        }
    }

    @Test
    public void preloadedLookupsReadNoFile() throws Exception {
        ISyncData data = open(plainFile, true);
        // With preload each block kept its entries during init, so loadBlock reads no file and
        // deleting it changes nothing.
        assertTrue(plainFile.delete());
        assertEquals(300, data.getTextPositionAt(3200));
        assertEquals(1000, data.getTextPositionAt(10200));
        // 910 lies in entry 9 (900..949), whose audiobook start is 9000.
        assertEquals(9000, data.findAudioPosition(0, 910));
        assertFalse(TestFiles.logged("ERROR"));
    }

    @Test
    public void failingReadGivesMinusOneAndError() throws Exception {
        ISyncData data = open(plainFile, false);
        // Loads block 0 while the file still exists.
        assertEquals(100, data.getTextPositionAt(1200));
        assertTrue(plainFile.delete());
        // 9200 lies in entry 9 in block 2, so the file must be opened again; the IOException goes
        // to the error handler and the lookup gives -1.
        assertEquals(-1, data.getTextPositionAt(9200));
        assertTrue(TestFiles.logged("ERROR"));
    }

    @Test
    public void iteratesBlocksAndEntries() throws Exception {
        ISyncData data = open(plainFile, false);
        final List<ISyncData.IBlock> blocks = new ArrayList<ISyncData.IBlock>();
        data.forEachBlock(new ISyncData.IBlock.ICallback() {
            public void visit(ISyncData.IBlock block) {
                blocks.add(block);
            }
        });
        assertEquals(4, blocks.size());
        ISyncData.IBlock first = blocks.get(0);
        // Block 0 holds entries 1 to 3; its bounds come from the first entry's starts and the last
        // entry's ends.
        assertArrayEquals(new long[] {100, 349, 1000, 3499, 3}, new long[] {first.getStartOffset(),
                first.getEndOffset(), first.getStartTime(), first.getEndTime(), first.getLength()});
        // The tenth entry is left alone in block 3.
        assertEquals(1, blocks.get(3).getLength());

        final List<ISyncData.IEntry> entries = new ArrayList<ISyncData.IEntry>();
        data.forEachEntry(new ISyncData.IEntry.IEntryCallback() {
            public void visit(ISyncData.IEntry entry) {
                entries.add(entry);
            }
        });
        List<SyncEntry> expected = new ArrayList<SyncEntry>();
        for (long[] entry : ENTRIES) {
            expected.add(new SyncEntry(entry[0], entry[1], entry[2], entry[3]));
        }
        // forEachEntry reads the whole content again, and the comparison relies on SyncEntry
        // equality with the written entries.
        assertEquals(expected, entries);
        assertEquals(50, entries.get(1).getEntryLength());
    }
}
