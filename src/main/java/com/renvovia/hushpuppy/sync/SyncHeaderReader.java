/*
 * Parses a sync file header eagerly: the constructor reads the magic number, version, header
 * length, content length and a count of tagged items, then closes the stream. readValue decodes
 * items recursively, and every keyed entry at any depth goes into a map that the typed getters
 * read. A reference item points back to an earlier top-level item by index. readVersion reads only
 * the magic number and the version.
 */
package com.renvovia.hushpuppy.sync;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SyncHeaderReader implements ISyncData.Header {

    /**
     * Simple immutable object to hold version info.
     */
    private static final class VersionInfo implements ISyncData.Version {

        private final int majorVersion;

        private final int minorVersion;

        VersionInfo(int majorVersion, int minorVersion) {
            this.majorVersion = majorVersion;
            this.minorVersion = minorVersion;
        }

        @Override
        public int getMajorVersion() {
            return this.majorVersion;
        }

        @Override
        public int getMinorVersion() {
            return this.minorVersion;
        }
    }

    /**
     * Opens its own stream and stops after the version, so it never reads the items; the stream is
     * closed even when the magic check throws.
     */
    static ISyncData.Version readVersion(IFile syncFile) throws IOException, HeaderException {
        DataInputStream dataStream = null;
        try {
            dataStream = new DataInputStream(syncFile.openStream());
            checkMagic(dataStream);
            int majorVersion = readUnsignedShort(dataStream);
            int minorVersion = readUnsignedShort(dataStream);
            return new VersionInfo(majorVersion, minorVersion);
        } finally {
            if (dataStream != null) dataStream.close();
        }
    }


    private DataInputStream stream;

    private int majorVersion;

    private int minorVersion;

    /**
     * The length of the header as read from the file.
     */
    private int headerLength;

    /**
     * The content length as read from the header.
     */
    private long contentLength;

    /**
     * Filled by readEntry for keyed entries at any nesting depth; a repeated key keeps the last
     * value read.
     */
    private final Map values = new HashMap();

    /**
     * Top-level items in read order, used only to resolve references while readHeader runs.
     */
    private List headerItems;

    /**
     * The whole header is read here, so a bad magic number or tag makes construction fail.
     */
    SyncHeaderReader(IFile syncFile) throws IOException, HeaderException {
        this.stream = new DataInputStream(syncFile.openStream());
        try {
            readHeader();
        } finally {
            this.stream.close();
        }
    }

    @Override
    public int getMajorVersion() {
        return this.majorVersion;
    }

    @Override
    public int getMinorVersion() {
        return this.minorVersion;
    }

    @Override
    public int getFlags() {
        // Returns the header length, which SyncDataBuilder uses as the content offset.
        return this.headerLength;
    }

    @Override
    public long getDataSize() {
        return this.contentLength;
    }

    @Override
    public Object getObject(String key) {
        return this.values.get(key);
    }

    @Override
    public String getString(String key) {
        return (String) getObject(key);
    }

    @Override
    public int getInt(String key) {
        // A missing key makes the cast value null and throws NullPointerException; ints come from
        // tag 3 and floats from tag 4.
        return ((Number) getObject(key)).intValue();
    }

    @Override
    public float getFloat(String key) {
        return ((Number) getObject(key)).floatValue();
    }

    @Override
    public Object[] getObjectArray(String key) {
        return (Object[]) getObject(key);
    }

    /**
     * A value found in the header list-of-lists. Serves as an info_item (AKA an info
     * entry), but can really hold any syncData object.
     */
    static final class HeaderValue {
        final String key;
        final Object value;

        HeaderValue(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public int hashCode() {
            return (this.key.hashCode() << 16) * this.value.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof HeaderValue)) return false;
            HeaderValue them = (HeaderValue) o;
            return this.key.equals(them.key) && this.value.equals(them.value);
        }
    }

    /**
     * Turns an entry into a two-element array of key and resolved value, recursing through nested
     * entries, and returns anything else as it is. For example, an entry k whose value is the
     * entry j→5 becomes {k, {j, 5}}.
     */
    static Object resolveReferences(Object value) {
        if (value instanceof HeaderValue) {
            HeaderValue headerValue = (HeaderValue) value;
            return new Object[]{headerValue.key, resolveReferences(headerValue.value)};
        } else {
            return value;
        }
    }

    private static int checkMagic(DataInputStream stream) throws IOException, HeaderException {
        int value = readInt(stream);
        if (value != MAGIC_NUMBER) throw new HeaderException("Invalid magic number:"
                + Integer.toHexString(value) + " != " + Integer.toHexString(MAGIC_NUMBER));
        return value;
    }

    private int readMagic() throws IOException, HeaderException {
        return checkMagic(this.stream);
    }

    private void readHeader() throws IOException, HeaderException {
        readMagic();
        this.majorVersion = readUnsignedShort();
        this.minorVersion = readUnsignedShort();
        this.headerLength = readInt();
        // Read as a signed int and then widened, so a value with the top bit set becomes negative.
        this.contentLength = readInt();
        int infoItemCount = readInt();
        this.headerItems = new ArrayList();
        for (int i = 0; i < infoItemCount; i++) {
            this.headerItems.add(readValue());
        }
        // References cannot be resolved after this point; only the values map is kept.
        this.headerItems.clear();
        this.headerItems = null;
    }

    private Object getHeaderItem(int index) {
        return this.headerItems.get(index);
    }

    /**
     * Stores the pair in the values map as a side effect, so nested entries can be reached by key
     * too.
     */
    private HeaderValue readEntry() throws IOException {
        String key = readString();
        Object value = readValue();
        this.values.put(key, value);
        return new HeaderValue(key, value);
    }

    private String readString() throws IOException {
        byte[] bytes = readBytes(readUnsignedShort());
        // Uses the platform default charset, and the two-byte length prefix caps a string at 65535
        // bytes.
        return new String(bytes);
    }

    private Object[] readArray() throws IOException {
        Object[] arr = new Object[readUnsignedShort()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = readValue();
        }
        return arr;
    }

    private Object readReference() throws IOException {
        // The next tag byte is read and discarded. The index is not range-checked, so pointing
        // past the top-level items read so far throws IndexOutOfBoundsException.
        readTag();
        return resolveReferences(getHeaderItem(readUnsignedShort()));
    }

    private Object readValue() throws IOException {
        int tag = readTag();
        // Tags 1 to 6 select entry, string, int, float, array or reference, and any other tag
        // throws the unchecked IllegalArgumentException.
        switch (tag) {
            case 1:
                return readEntry();
            case 2:
                return readString();
            case 3:
                return readInt();
            case 4:
                return readFloat();
            case 5:
                return readArray();
            case 6:
                return readReference();
            default:
                throw new IllegalArgumentException("Invalid header info_item tag:" + tag);
        }
    }

    private byte[] readBytes(int length) throws IOException {
        byte[] buffer = new byte[length];
        this.stream.readFully(buffer);
        return buffer;
    }

    private int readTag() throws IOException {
        return this.stream.readUnsignedByte();
    }

    private int readUnsignedShort() throws IOException {
        return readUnsignedShort(this.stream);
    }

    private static int readUnsignedShort(DataInputStream stream) throws IOException {
        return stream.readUnsignedShort();
    }

    private int readInt() throws IOException {
        return readInt(this.stream);
    }

    private static int readInt(DataInputStream stream) throws IOException {
        return stream.readInt();
    }

    private float readFloat() throws IOException {
        return this.stream.readFloat();
    }
}
