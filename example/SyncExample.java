/*
 * Runs both sync readers from the command line. It installs a delegate whose loggers print to
 * standard output, then opens the master sync file named by the first argument and prints its
 * names, record count, bounds and the audiobook positions matched to three ebook positions. Next
 * it reads the read-along sync file named by the second argument and prints its header fields and
 * bounds. It also prints the ebook positions for three audiobook times, both straight from the
 * sync data and through a MasterSyncFileAdapter. The delegate is set first because the sync
 * classes ask it for a logger as they are constructed.
 */
package example;

import java.io.File;
import java.io.IOException;

import com.renvovia.hushpuppy.sync.BinaryMasterSyncFile;
import com.renvovia.hushpuppy.sync.DefaultReadAlongSyncDataProvider;
import com.renvovia.hushpuppy.sync.IMasterSyncFile;
import com.renvovia.hushpuppy.sync.ISyncData;
import com.renvovia.hushpuppy.sync.MasterSyncFileAdapter;
import com.renvovia.hushpuppy.sync.SyncIntegration;

/**
 * Does the caller's part: sets a logging delegate, opens a master sync file and a read-along sync
 * file, and prints lookups. Arguments: the master sync file, then the read-along sync file.
 */
public class SyncExample {

    /**
     * Prints each message with its level and category.
     */
    static class PrintingLogger implements SyncIntegration.ILogger {
        /**
         * Simple class name of the class that asked for the logger, printed on every line.
         */
        private final String category;

        PrintingLogger(String category) {
            this.category = category;
        }

        private void print(String level, String message, Throwable cause) {
            // Appends the cause's toString in parentheses only when a cause is given, so the
            // one-argument overloads print just level, category and message.
            System.out.println(level + " " + this.category + ": " + message + (cause == null ? "" : " (" + cause + ")"));
        }

        public void trace(String message) { print("TRACE", message, null); }
        public void debug(String message) { print("DEBUG", message, null); }
        public void info(String message) { print("INFO", message, null); }
        public void warn(String message) { print("WARN", message, null); }
        public void warn(String message, Throwable cause) { print("WARN", message, cause); }
        public void error(String message) { print("ERROR", message, null); }
        public void error(String message, Throwable cause) { print("ERROR", message, cause); }
    }

    public static void main(String[] args) throws IOException {
        // Must come before any sync object is made, because DefaultReadAlongSyncDataProvider and
        // SyncDataContent call SyncIntegration.getDelegate().getLogger in their field
        // initialisers.
        SyncIntegration.setDelegate(new SyncIntegration.IDelegate() {
            public SyncIntegration.ILogger getLogger(Class<?> category) {
                return new PrintingLogger(category.getSimpleName());
            }

            public void go() {
                // The library calls nothing through this.
            }
        });

        BinaryMasterSyncFile master = new BinaryMasterSyncFile(new File(args[0]));
        System.out.println("master sync file " + args[0]);
        System.out.println("  ebooks " + master.getEbookNames() + ", audiobooks " + master.getAudiobookNames());
        System.out.println("  records " + master.getRecordCount() + ", ebook " + master.getFirstEbookStart() + ".."
                + master.getLastEbookEnd() + ", audiobook " + master.getFirstAudiobookStart() + ".." + master.getLastAudiobookEnd());
        // A position with no mapped record, such as one in a gap or in an ebook-only stretch,
        // prints -1.
        for (int ebookPosition : new int[] {120, 270, 500}) {
            System.out.println("  ebook " + ebookPosition + " -> audiobook "
                    + master.findMatchingAudiobookPositionForEbookPosition2(ebookPosition));
        }
        master.close();

        ISyncData syncData = new DefaultReadAlongSyncDataProvider().getSyncData(new File(args[1]));
        ISyncData.Header header = syncData.getHeader();
        System.out.println("read-along sync file " + args[1]);
        System.out.println("  version " + header.getMajorVersion() + "." + header.getMinorVersion() + ", title "
                + header.getString("title") + ", entries " + syncData.getEntryCount() + ", ebook " + syncData.getTextStart()
                + ".." + syncData.getTextEnd() + ", audiobook end " + syncData.getAudioEnd());
        // The adapter answers master sync file queries from the read-along data, so each time
        // below is printed twice for comparison; calls it cannot answer, such as
        // getLastAudiobookStart, throw UnsupportedOperationException.
        IMasterSyncFile adapter = new MasterSyncFileAdapter(syncData);
        for (int time : new int[] {6000, 11000, 20000}) {
            System.out.println("  audiobook " + time + " -> ebook " + syncData.getTextPositionAt(time)
                    + ", through the adapter " + adapter.findMatchingEbookPositionForAudiobookPosition2(time));
        }
        adapter.close();
    }
}
