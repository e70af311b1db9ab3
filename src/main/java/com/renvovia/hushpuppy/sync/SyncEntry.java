/*
 * Immutable value that maps an ebook position range to an audiobook time range, with equality and
 * hashing over all four bounds.
 */
package com.renvovia.hushpuppy.sync;

final class SyncEntry implements ISyncData.IEntry {

    /**
     * Ebook start and end positions, where the end is inclusive.
     */
    private final long eBookStart;
    private final long eBookEnd;
    /**
     * Audiobook start and end, returned as the entry's times.
     */
    private final long aBookStart;
    private final long aBookEnd;

    SyncEntry(long eBookStart, long eBookEnd, long aBookStart, long aBookEnd) {
        this.eBookStart = eBookStart;
        this.eBookEnd = eBookEnd;
        this.aBookStart = aBookStart;
        this.aBookEnd = aBookEnd;
    }

    @Override
    public long getEntryOffset() {
        return eBookStart;
    }

    /**
     * The ebook end is inclusive, so an entry from 200 to 249 is 50 long.
     */
    @Override
    public long getEntryLength() {
        return eBookEnd - eBookStart + 1;
    }

    @Override
    public long getEntryStartTime() {
        return aBookStart;
    }

    @Override
    public long getEntryEndTime() {
        return aBookEnd;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SyncEntry)) return false;
        SyncEntry that = (SyncEntry) o;
        // All four bounds must match; the order of the checks does not change the result.
        if (aBookEnd != that.aBookEnd) return false;
        if (aBookStart != that.aBookStart) return false;
        if (eBookEnd != that.eBookEnd) return false;
        if (eBookStart != that.eBookStart) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by XORing its high and low halves, then combined with the
        // usual multiply-by-31 step, so entries that are equal always hash equally.
        int result = (int) (eBookStart ^ (eBookStart >>> 32));
        result = 31 * result + (int) (eBookEnd ^ (eBookEnd >>> 32));
        result = 31 * result + (int) (aBookStart ^ (aBookStart >>> 32));
        result = 31 * result + (int) (aBookEnd ^ (aBookEnd >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "CSyncDataEntry{" +
                "eBookStart=" + eBookStart +
                ", eBookEnd=" + eBookEnd +
                ", aBookStart=" + aBookStart +
                ", aBookEnd=" + aBookEnd +
                '}';
    }
}
