/*
 * Collects settings through chained setters and turns a sync file into an ISyncData. build
 * optionally parses the header first and takes its reported length as the byte offset of the
 * content. It then creates a SyncDataContent, with or without a cipher, and pairs it with the
 * header, which may be null.
 */
package com.renvovia.hushpuppy.sync;

import java.io.IOException;

import javax.crypto.Cipher;

final class SyncDataBuilder implements ISyncDataBuilder {

    public static final int DEFAULT_CHUNK_SIZE = 64000;

    public static final int DEFAULT_SEARCHES_BEFORE_BINARY_SEARCH = 3;

    private int chunkSize = DEFAULT_CHUNK_SIZE;

    private int numSearchesBeforeBinarySearch = DEFAULT_SEARCHES_BEFORE_BINARY_SEARCH;

    private Cipher cipher;

    private IFile syncFile;

    private boolean hasHeader;

    private boolean trace;

    /**
     * Each builder creates its own cipher pair when it is constructed, and that needs
     * SyncIntegration's delegate to be set already.
     */
    private AesCiphers ciphers = new AesCiphers();

    public SyncDataBuilder(IFile syncFile) {
        this.syncFile = syncFile;
    }

    public ISyncDataBuilder setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
        return this;
    }

    public ISyncDataBuilder setTrace(boolean on) {
        this.trace = on;
        return this;
    }

    public ISyncDataBuilder setNumSearchesBeforeBinarySearch(int value) {
        // Zero or negative counts are rejected before any state changes.
        if (value <= 0) throw new IllegalArgumentException("'numSearchesBeforeBinarySearch' must be > 0");
        this.numSearchesBeforeBinarySearch = value;
        return this;
    }

    public ISyncDataBuilder setCipher(Cipher cipher) {
        this.cipher = cipher;
        return this;
    }

    public ISyncDataBuilder setSyncFile(IFile syncFile) {
        this.syncFile = syncFile;
        return this;
    }

    @Override
    public ISyncDataBuilder withHeader(boolean yes) {
        this.hasHeader = yes;
        return this;
    }

    @Override
    public ISyncDataBuilder withDecryption(boolean yes) {
        // Passing false clears any cipher set earlier. If the AES setup failed, the decrypt cipher
        // is null and build then reads without decryption.
        Cipher cipher = null;
        if (yes) {
            cipher = this.ciphers.getDecryptCipher();
        }
        return setCipher(cipher);
    }

    @Override
    public ISyncData build() throws IOException, HeaderException {
        if (this.syncFile == null) {
            // Checked first, so a missing file fails before any header is read.
            throw new NullPointerException("You must set the 'syncFile' attribute by calling syncFile(File)");
        }
        final ISyncData.Header header;
        int contentOffset;
        if (this.hasHeader) {
            header = new SyncHeaderReader(this.syncFile);
            // getFlags returns the header length read from the file, so content starts right after
            // the header bytes.
            contentOffset = header.getFlags();
        } else {
            header = null;
            contentOffset = 0;
        }
        SyncDataContent content;
        // A null cipher, whether never set or cleared by withDecryption(false), selects the plain
        // constructor.
        if (this.cipher != null) {
            content = new SyncDataContent(this.syncFile, contentOffset, this.chunkSize,
                    this.numSearchesBeforeBinarySearch, this.cipher);
        } else {
            content = new SyncDataContent(this.syncFile, contentOffset, this.chunkSize,
                    this.numSearchesBeforeBinarySearch);
        }
        content.setTrace(this.trace);
        SyncData.HasHeader hasHeader = new SyncData.HasHeader() {
            @Override
            public ISyncData.Header getHeader() {
                return header;
            }
        };
        return new SyncData(hasHeader, content);
    }
}
