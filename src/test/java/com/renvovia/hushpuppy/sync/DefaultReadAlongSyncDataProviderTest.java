/*
 * Checks DefaultReadAlongSyncDataProvider on encrypted sync files with a header. The tests cover
 * lookups on the returned data, the same answers through MasterSyncFileAdapter, and a null result
 * with a warning when the header is bad.
 */
package com.renvovia.hushpuppy.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultReadAlongSyncDataProviderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        TestFiles.recordLog();
    }

    private File syncFile(byte[] header) throws Exception {
        return TestFiles.syncFile(folder.newFile(), header, TestFiles.entries(4), true);
    }

    @Test
    public void readsSyncDataAndAnswersThroughAdapter() throws Exception {
        // 128 is the content size, four entries of 32 bytes; 2200 lies in the second entry,
        // audiobook 2000..2499, whose ebook start is 200.
        ISyncData data = new DefaultReadAlongSyncDataProvider().getSyncData(syncFile(TestFiles.header(0, new byte[0], 128)));
        assertEquals(200, data.getTextPositionAt(2200));
        assertEquals(449, data.getTextEnd());

        IMasterSyncFile adapter = new MasterSyncFileAdapter(data);
        assertEquals(100, adapter.getFirstEbookStart());
        assertEquals(449, adapter.getLastMappedEbookEnd());
        assertEquals(4499, adapter.getLastAudiobookEnd());
        assertEquals(4, adapter.getRecordCount());
        assertEquals(200, adapter.findMatchingEbookPositionForAudiobookPosition2(2200));
        // 2700 falls between the second entry's audiobook end 2499 and the third entry's start.
        assertEquals(-1, adapter.findMatchingEbookPositionForAudiobookPosition2(2700));
        assertEquals(3000, adapter.findMatchingAudiobookPositionForEbookPosition2(320));
        try {
            adapter.getLastAudiobookStart();
            throw new AssertionError("sync data has no last audiobook start");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void badMagicGivesNullAndWarning() throws Exception {
        byte[] header = TestFiles.header(0, new byte[0], 128);
        // Spoiling the first byte makes header parsing throw HeaderException, which the provider
        // logs and turns into null.
        header[0] = 0;
        assertNull(new DefaultReadAlongSyncDataProvider().getSyncData(syncFile(header)));
        assertTrue(TestFiles.LOG.get(0), TestFiles.LOG.get(0).startsWith("WARN getSyncData(): recovering from HeaderException"));
    }
}
