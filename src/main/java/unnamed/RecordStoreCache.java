/*
 * Keeps byte arrays in one RMS record store under string keys, and keeps an in-memory map from
 * each key to a one-element array holding its record id. save() writes a self-describing record
 * and registers its id. load() looks up that id, reads the record, checks that the stored key
 * matches, and decodes the data. The map exists only in memory, so a key saved before the map was
 * created is not found. clearStore() empties the store but leaves the map, and load() then drops
 * stale entries when reads fail.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStoreCache {

	private static ObjectMap entries;

	public static final void clearStore() {
		RecordStoreUtil.deleteStore("xwmRes");
		RecordStoreUtil.closeStore(RecordStoreUtil.openStore("xwmRes"));
	}

	public static final synchronized void save(final String key, final byte[] data) {
		if (key == null) {
			return;
		}
		RecordStore openStore;
		if ((openStore = RecordStoreUtil.openStore("xwmRes")) == null) {
			return;
		}
		// record layout: 2-byte key length, key bytes, 4-byte data length, data
		final byte[] bytes;
		// Both lengths are big-endian. For key "ab" and 300 data bytes, the record is 308 bytes
		// and starts 0,2,'a','b',0,0,1,44. getBytes() uses the platform's default charset, the
		// same one load() decodes with.
		final int length = (bytes = key.getBytes()).length;
		final byte[] record;
		(record = new byte[length + 6 + data.length])[0] = (byte) (length >>> 8);
		record[1] = (byte) length;
		record[length + 2] = (byte) (data.length >>> 24);
		record[length + 3] = (byte) (data.length >>> 16);
		record[length + 4] = (byte) (data.length >>> 8);
		record[length + 5] = (byte) data.length;
		System.arraycopy(bytes, 0, record, 2, bytes.length);
		System.arraycopy(data, 0, record, length + 6, data.length);
		final short[] recordIds = new short[1];
		try {
			// The record id is stored as a short; load() treats any id of 0 or below as missing.
			// If addRecord fails, the store is closed and the map is left unchanged.
			recordIds[0] = (short) openStore.addRecord(record, 0, record.length);
		}
		catch (Exception ex) {
			RecordStoreUtil.closeStore(openStore);
			return;
		}
		RecordStoreUtil.closeStore(openStore);
		if (RecordStoreCache.entries == null) {
			RecordStoreCache.entries = new ObjectMap();
		}
		RecordStoreCache.entries.put(key, recordIds);
	}

	/**
	 * Checks only the in-memory map, not the record store itself.
	 */
	public static final synchronized boolean contains(final String key) {
		if (RecordStoreCache.entries == null) {
			return false;
		}
		if (RecordStoreCache.entries.size() <= 0) {
			return false;
		}
		return RecordStoreCache.entries.containsKey(key);
	}

	public static final synchronized byte[] load(final String key) {
		// The first call creates the map and finds nothing.
		if (RecordStoreCache.entries == null) {
			RecordStoreCache.entries = new ObjectMap();
			return null;
		}
		if (RecordStoreCache.entries.size() <= 0) {
			return null;
		}
		final Object value;
		if ((value = RecordStoreCache.entries.get(key)) == null) {
			return null;
		}
		final short recordId;
		if ((recordId = ((short[]) value)[0]) <= 0) {
			RecordStoreCache.entries.remove(key);
			return null;
		}
		final RecordStore recordStore = RecordStoreUtil.openStore("xwmRes");
		try {
			// An empty store or a failed read clears the whole map, since all cached ids may be
			// stale; a bad id or a key mismatch removes only that key.
			if (recordStore.getNumRecords() <= 0) {
				RecordStoreCache.entries.clear();
				RecordStoreUtil.closeStore(recordStore);
				return null;
			}
		}
		catch (Exception ex) {
			RecordStoreCache.entries.clear();
			RecordStoreUtil.closeStore(recordStore);
			return null;
		}
		byte[] record;
		try {
			record = recordStore.getRecord(recordId);
		}
		catch (Exception ex2) {
			RecordStoreCache.entries.clear();
			RecordStoreUtil.closeStore(recordStore);
			return null;
		}
		RecordStoreUtil.closeStore(recordStore);
		final int keyLength = ((record[0] & 0xFF) << 8) + (record[1] & 0xFF);
		// Guards against an id that now points at another key's record.
		if (!new String(record, 2, keyLength).equals(key)) {
			RecordStoreCache.entries.remove(key);
			return null;
		}
		final byte[] data = new byte[((record[keyLength + 2] & 0xFF) << 24) + ((record[keyLength + 3] & 0xFF) << 16) + ((record[keyLength + 4] & 0xFF) << 8) + (record[keyLength + 5] & 0xFF)];
		System.arraycopy(record, keyLength + 6, data, 0, data.length);
		return data;
	}
}
