/*
 * Static helpers around the MIDP RecordStore that catch exceptions and report failure as a null or
 * false result instead of propagating it. saveRecord replaces a whole store with a single record
 * by deleting, reopening, adding and closing in that order. readAllRecords opens a store, copies
 * its records through an enumeration and closes it again, and loadRecord builds on it.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil {

    /**
     * Creates the store if it does not exist and returns null when opening fails.
     */
    public static final RecordStore openStore(String name) {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(name, true);
        } catch (Exception err) {
        }

        return rs;
    }

    public static final boolean saveRecord(String name, byte[] dataBuf) {
        boolean isSuc = false;
        try {
            // Deleting first leaves the store holding only the new record; the delete result is
            // ignored, so a missing store is fine.
            deleteStore(name);
            RecordStore rs = openStore(name);
            isSuc = addRecord(rs, dataBuf);
            closeStore(rs);
        } catch (Exception e) {
        }

        return isSuc;
    }

    /**
     * A null store or null buffer throws inside the try and yields false.
     */
    public static final boolean addRecord(RecordStore rs, byte[] dataBuf) {
        boolean isSuc = false;

        try {
            rs.addRecord(dataBuf, 0, dataBuf.length);
            isSuc = true;
        } catch (Exception e) {
        }

        return (isSuc);
    }

    public static final boolean closeStore(RecordStore rs) {
        boolean isSuc = false;

        if (rs == null) {
            return isSuc;
        }

        try {
            rs.closeRecordStore();
            isSuc = true;
        } catch (Exception e) {
        }

        return isSuc;
    }

    /**
     * Returns false when the store does not exist or cannot be deleted, for example while it is
     * still open.
     */
    public static final boolean deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception err) {
            return (false);
        }
        return (true);
    }

    /**
     * Returns the first record in enumeration order, or null when the store is missing or empty.
     */
    public static final byte[] loadRecord(final String name, final int recordId) {
        byte[][] data = null;

        if ((data = readAllRecords(name)) == null) {
            return null;
        }

        return data[0];
    }

    public static final byte[][] readAllRecords(String name) {
        byte[][] data = null;
        RecordStore rs = null;
        RecordEnumeration renum = null;

        try {
            if ((rs = openStore(name)) == null) {
                return null;
            }

            // An empty store returns null rather than an empty array, and the store is closed
            // first.
            if (rs.getNumRecords() <= 0) {
                closeStore(rs);
                return null;
            }

            renum = rs.enumerateRecords(null, null, false);

            int numRec = renum.numRecords();

            if (numRec > 0) {
                data = new byte[numRec][];

                int index = 0;

                while (renum.hasNextElement()) {
                    data[index] = renum.nextRecord();
                    ++index;
                }
            }

            // The enumeration is destroyed and nulled before closing, so the catch block cannot
            // destroy it a second time if closing fails.
            renum.destroy();
            renum = null;
            rs.closeRecordStore();
        } catch (Exception e) {
            if (renum != null) {
                renum.destroy();
            }
            closeStore(rs);
        }

        return data;
    }
}
