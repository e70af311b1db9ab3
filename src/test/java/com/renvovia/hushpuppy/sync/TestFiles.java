package com.renvovia.hushpuppy.sync;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the files the tests read, and records what the library logs.
 */
final class TestFiles {

    /**
     * Each logged message as "LEVEL message".
     */
    static final List<String> LOG = new ArrayList<String>();

    static final class RecordingLogger implements SyncIntegration.ILogger, SyncIntegration.IDelegate {
        public SyncIntegration.ILogger getLogger(Class<?> category) { return this; }
        public void go() { }
        public void trace(String message) { LOG.add("TRACE " + message); }
        public void debug(String message) { LOG.add("DEBUG " + message); }
        public void info(String message) { LOG.add("INFO " + message); }
        public void warn(String message) { LOG.add("WARN " + message); }
        public void warn(String message, Throwable cause) { LOG.add("WARN " + message); }
        public void error(String message) { LOG.add("ERROR " + message); }
        public void error(String message, Throwable cause) { LOG.add("ERROR " + message); }
    }

    static void recordLog() {
        LOG.clear();
        SyncIntegration.setDelegate(new RecordingLogger());
    }

    static boolean logged(String level) {
        for (String line : LOG) {
            if (line.startsWith(level + " ")) return true;
        }
        return false;
    }

    /**
     * Writes a master sync file with one ebook name, two audiobook names and the given records,
     * each {type ordinal, ebook start, ebook end, audiobook start, audiobook end}.
     */
    static File masterFile(File file, String ebookName, int[]... records) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeInt(0x424D5346);
        out.writeInt(-1);
        out.writeByte(2);
        out.writeByte(1);
        writeName(out, ebookName);
        out.writeByte(2);
        writeName(out, "a.mp3");
        writeName(out, "b.mp3");
        out.writeBoolean(true);
        out.writeBoolean(false);
        for (int[] record : records) {
            out.writeByte(record[0]);
            for (int i = 1; i < 5; i++) out.writeInt(record[i]);
        }
        out.close();
        return file;
    }

    private static void writeName(DataOutputStream out, String name) throws IOException {
        byte[] bytes = name.getBytes("UTF-8");
        out.writeByte(bytes.length);
        out.write(bytes);
    }

    /**
     * Entry i maps ebook [100i + 100, 100i + 149] to audiobook [1000i + 1000, 1000i + 1499], so
     * gaps lie between entries on both sides.
     */
    static long[][] entries(int count) {
        long[][] entries = new long[count][];
        for (int i = 0; i < count; i++) {
            entries[i] = new long[] {100 * i + 100, 100 * i + 149, 1000 * i + 1000, 1000 * i + 1499};
        }
        return entries;
    }

    /**
     * A sync file header, version 1.2, holding the given items.
     */
    static byte[] header(int itemCount, byte[] items, int contentLength) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0xa0d1b133);
        out.writeShort(1);
        out.writeShort(2);
        out.writeInt(20 + items.length);
        out.writeInt(contentLength);
        out.writeInt(itemCount);
        out.write(items);
        return bytes.toByteArray();
    }

    /**
     * Writes the header, then the entries, encrypted with AesCiphers' encrypt cipher if asked.
     */
    static File syncFile(File file, byte[] header, long[][] entries, boolean encrypt) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (long[] entry : entries) {
            for (long value : entry) out.writeLong(value);
        }
        byte[] content = encrypt ? new AesCiphers().getEncryptCipher().doFinal(bytes.toByteArray()) : bytes.toByteArray();
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(header);
        stream.write(content);
        stream.close();
        return file;
    }
}
