/*
 * Checks BinaryMasterSyncFile against master files that TestFiles writes into a temporary folder.
 * The tests cover header names and bounds, rejected headers, record lookup by index and by
 * position, matching between ebook and audiobook positions, range queries and recovery from a
 * failing read. Most tests use the six records of RECORDS, whose gaps and placeholder records
 * cover misses and ties. The rest use a 4000-record file that spans more than one chunk, so
 * lookups must load a different chunk.
 */
package com.renvovia.hushpuppy.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renvovia.hushpuppy.sync.IMasterSyncFile.Record;
import com.renvovia.hushpuppy.sync.IMasterSyncFile.RecordType;

public class BinaryMasterSyncFileTest {

    /**
     * Record type codes written into the first column of each row; readsRecordByIndex expects
     * AUDIO_ONLY to read back as RecordType.AUDIO_ONLY.
     */
    private static final int MAPPED = 0;
    private static final int ETEXT_ONLY = 1;
    private static final int AUDIO_ONLY = 2;

    /**
     * The placeholder starts of records 1 and 3 tie with the last position before them. Ebook
     * positions 190-199 and audiobook positions 14500-14999 lie in gaps.
     */
    private static final int[][] RECORDS = {
        {MAPPED, 100, 189, 5000, 9999},
        {ETEXT_ONLY, 200, 249, 9999, 9999},
        {MAPPED, 250, 399, 10000, 14499},
        {AUDIO_ONLY, 399, 399, 15000, 17999},
        {MAPPED, 400, 499, 18000, 20999},
        {ETEXT_ONLY, 500, 549, 20999, 20999},
    };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Called before any file is opened, so warnings from the lookups can be checked later with
        // TestFiles.logged.
        TestFiles.recordLog();
    }

    /**
     * Each call writes a new temporary file, so two instances opened from the same records share
     * no cursor.
     */
    private BinaryMasterSyncFile open(int[]... records) throws IOException {
        return new BinaryMasterSyncFile(TestFiles.masterFile(folder.newFile(), "book.epub", records));
    }

    /**
     * 4000 mapped records, more than one chunk holds: record i maps ebook [10i, 10i + 9] to
     * audiobook [100i, 100i + 99].
     */
    private File largeFile() throws IOException {
        int[][] records = new int[4000][];
        for (int i = 0; i < records.length; i++) {
            // Every record is mapped, so an ebook position p in 0..39999 falls in record p / 10,
            // as 39005 falls in record 3900.
            records[i] = new int[] {MAPPED, 10 * i, 10 * i + 9, 100 * i, 100 * i + 99};
        }
        return TestFiles.masterFile(folder.newFile(), "book.epub", records);
    }

    @Test
    public void opensHeaderAndBounds() throws IOException {
        BinaryMasterSyncFile file = open(RECORDS);
        assertEquals(Arrays.asList("book.epub"), file.getEbookNames());
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), file.getAudiobookNames());
        assertTrue(file.isEbookFlag());
        assertEquals(false, file.isAudiobookFlag());
        assertEquals(6, file.getRecordCount());
        // The plain ebook bounds include the ETEXT_ONLY record 5 (last start 500, last end 549),
        // while the mapped bounds stop at record 4 (400, 499).
        assertEquals(100, file.getFirstEbookStart());
        assertEquals(100, file.getFirstMappedEbookStart());
        assertEquals(500, file.getLastEbookStart());
        assertEquals(400, file.getLastMappedEbookStart());
        assertEquals(549, file.getLastEbookEnd());
        assertEquals(499, file.getLastMappedEbookEnd());
        assertEquals(5000, file.getFirstAudiobookStart());
        assertEquals(5000, file.getFirstMappedAudiobookStart());
        // The last audiobook start is expected to be 18000, not the 20999 placeholder start of the
        // ETEXT_ONLY record 5, while the last audiobook end is 20999 either way.
        assertEquals(18000, file.getLastAudiobookStart());
        assertEquals(18000, file.getLastMappedAudiobookStart());
        assertEquals(20999, file.getLastAudiobookEnd());
        assertEquals(20999, file.getLastMappedAudiobookEnd());
        file.close();
    }

    @Test
    public void rejectsBadMagicAndTruncatedHeader() throws IOException {
        byte[][] headers = {
            {0x42, 0x4D, 0x53, 0x47, -1, -1, -1, -1, 2, 0, 0, 0, 0},
            {0x42, 0x4D, 0x53, 0x46, -1, -1, -1, -1, 2, 1, 5, 'a', 'b'},
        };
        // Each header goes into its own file, and the constructor alone must throw
        // FileFormatException.
        for (byte[] header : headers) {
            File file = folder.newFile();
            FileOutputStream out = new FileOutputStream(file);
            out.write(header);
            out.close();
            try {
                new BinaryMasterSyncFile(file);
                fail("header accepted: " + Arrays.toString(header));
            } catch (BinaryMasterSyncFile.FileFormatException expected) {
            }
        }
    }

    @Test
    public void readsLongName() throws IOException {
        // A 200-character ebook name; checking the audiobook names after it shows that reading
        // resumed right after the long name.
        char[] name = new char[200];
        Arrays.fill(name, 'x');
        BinaryMasterSyncFile file = new BinaryMasterSyncFile(
                TestFiles.masterFile(folder.newFile(), new String(name), RECORDS));
        assertEquals(new String(name), file.getEbookNames().get(0));
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), file.getAudiobookNames());
    }

    @Test
    public void readsRecordByIndex() throws IOException {
        Record record = open(RECORDS).getRecord2(3);
        assertEquals(RecordType.AUDIO_ONLY, record.recordType);
        assertEquals(399, record.ebookStart);
        assertEquals(399, record.ebookEnd);
        assertEquals(15000, record.audiobookStart);
        assertEquals(17999, record.audiobookEnd);
    }

    @Test
    public void findsRecordByPosition() throws IOException {
        BinaryMasterSyncFile file = open(RECORDS);
        // Position 150 lies in record 0 (100..189) and 220 in record 1 (200..249).
        assertEquals(0, file.findRecordByEbookPosition2(150));
        assertEquals(1, file.findRecordByEbookPosition2(220));
        // A tie with a record lacking real positions belongs to the record before it.
        assertEquals(2, file.findRecordByEbookPosition2(399));
        // 600 is past every ebook end (549) yet still gives record 5, the last record starting at
        // or below it; 50 lies before record 0.
        assertEquals(5, file.findRecordByEbookPosition2(600));
        assertEquals(-1, file.findRecordByEbookPosition2(50));
        // 9999 ends record 0 and is also the placeholder start of record 1; the earlier record
        // wins, as on the ebook side.
        assertEquals(0, file.findRecordByAudiobookPosition2(9999));
        assertEquals(3, file.findRecordByAudiobookPosition2(15000));
        assertEquals(-1, file.findRecordByAudiobookPosition2(4000));

        BinaryMasterSyncFile large = new BinaryMasterSyncFile(largeFile());
        // 39005 lies in the last chunk and 55 in the first, so the second lookup must load another
        // chunk; 390000 is the audiobook start of record 3900, not a position scaled inside it.
        assertEquals(3900, large.findRecordByEbookPosition2(39005));
        assertEquals(5, large.findRecordByEbookPosition2(55));
        assertEquals(3900, large.findRecordByAudiobookPosition2(390050));
        assertEquals(390000, large.findMatchingAudiobookPositionForEbookPosition2(39005));
    }

    @Test
    public void matchesMappedPositionsOnly() throws IOException {
        BinaryMasterSyncFile file = open(RECORDS);
        // Only MAPPED records give an answer, and the answer is the start of the other side: 150
        // in record 0 gives 5000. 195 falls in the 190-199 gap and 220 in the ETEXT_ONLY record 1,
        // so both give -1.
        assertEquals(5000, file.findMatchingAudiobookPositionForEbookPosition2(150));
        assertEquals(-1, file.findMatchingAudiobookPositionForEbookPosition2(195));
        assertEquals(-1, file.findMatchingAudiobookPositionForEbookPosition2(220));
        assertEquals(18000, file.findMatchingAudiobookPositionForEbookPosition2(450));
        assertEquals(100, file.findMatchingEbookPositionForAudiobookPosition2(7000));
        // 14700 falls in the 14500-14999 gap and 16000 in the AUDIO_ONLY record 3.
        assertEquals(-1, file.findMatchingEbookPositionForAudiobookPosition2(14700));
        assertEquals(-1, file.findMatchingEbookPositionForAudiobookPosition2(16000));
        assertEquals(400, file.findMatchingEbookPositionForAudiobookPosition2(18000));
    }

    @Test
    public void tieDoesNotDependOnPreviousLookup() throws IOException {
        BinaryMasterSyncFile fresh = open(RECORDS);
        BinaryMasterSyncFile moved = open(RECORDS);
        // Placing the cursor on record 0 first must not change the tie at 399, which a fresh
        // instance resolves to record 2.
        assertEquals(0, moved.findRecordByEbookPosition2(150));
        assertEquals(fresh.findRecordByEbookPosition2(399), moved.findRecordByEbookPosition2(399));
        moved.findRecordByEbookPosition2(150);
        assertEquals(10000, moved.findMatchingAudiobookPositionForEbookPosition2(399));

        // A new instance with no cursor, used as the reference for the audiobook side.
        fresh = open(RECORDS);
        assertEquals(0, moved.findRecordByAudiobookPosition2(6000));
        assertEquals(fresh.findRecordByAudiobookPosition2(9999), moved.findRecordByAudiobookPosition2(9999));
        moved.findRecordByAudiobookPosition2(6000);
        assertEquals(100, moved.findMatchingEbookPositionForAudiobookPosition2(9999));
    }

    @Test
    public void findsLowestAndHighestInRange() throws IOException {
        BinaryMasterSyncFile file = open(RECORDS);
        // Only records starting inside the range count here. For 150..450 those are records 1 to
        // 4, and the MAPPED ones among them (2 and 4) give 10000 and 18000. Record 0 holds 150 but
        // starts at 100, so it is left out.
        assertEquals(10000, file.findLowestMatchingAudiobookPositionForEbookPositionRange2(150, 450));
        // 150..240 contains only the start of the ETEXT_ONLY record 1.
        assertEquals(-1, file.findLowestMatchingAudiobookPositionForEbookPositionRange2(150, 240));
        assertEquals(250, file.findLowestMatchingEbookPositionForAudiobookPositionRange2(6000, 20000));
        assertEquals(18000, file.findHighestMatchingAudiobookPositionForEbookPositionRange2(150, 450));
        // No record starts within 420..450; record 4 holds both ends but starts at 400.
        assertEquals(-1, file.findHighestMatchingAudiobookPositionForEbookPositionRange2(420, 450));
        assertEquals(250, file.findHighestMatchingEbookPositionForAudiobookPositionRange2(6000, 16000));
    }

    @Test
    public void findsUnmappedRecordsInRange() throws IOException {
        BinaryMasterSyncFile file = open(RECORDS);
        // Records 1, 3 and 5 start in 150..520 and are not MAPPED; record 3 counts through its
        // placeholder ebook start 399.
        List<Record> ebook = file.findUnmappedRecordsForEbookPositionRange2(150, 520);
        assertEquals(3, ebook.size());
        assertEquals(200, ebook.get(0).ebookStart);
        assertEquals(RecordType.AUDIO_ONLY, ebook.get(1).recordType);
        assertEquals(500, ebook.get(2).ebookStart);
        // In 9000..16000 the unmapped starts are 9999 (record 1) and 15000 (record 3).
        List<Record> audiobook = file.findUnmappedRecordsForAudiobookPositionRange2(9000, 16000);
        assertEquals(2, audiobook.size());
        assertEquals(9999, audiobook.get(0).audiobookStart);
        assertEquals(15000, audiobook.get(1).audiobookStart);
    }

    @Test
    public void readFailureGivesMinusOneAndWarning() throws IOException {
        // A one-element array, so the anonymous subclass sees the flag change made after
        // construction.
        final boolean[] failing = {false};
        BinaryMasterSyncFile file = new BinaryMasterSyncFile(new BinaryMasterSyncFile.RandomlyReadableFile(largeFile()) {
            @Override
            public int read(byte[] b) throws IOException {
                if (failing[0]) throw new IOException("disk gone");
                return super.read(b);
            }
        });
        // Set only after the constructor, so opening succeeds and only the lookup's read fails.
        failing[0] = true;
        // The constructor leaves the last chunk loaded, so this must read the first.
        assertEquals(-1, file.findMatchingAudiobookPositionForEbookPosition2(55));
        // The failure reaches the log as a warning rather than as an exception to the caller.
        assertTrue(TestFiles.logged("WARN"));
    }
}
