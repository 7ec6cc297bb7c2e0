/*
 * Plain holder: a code, Bounds entries, a short table and a four-short buffer.
 */
package unnamed;

public final class RecordData {

	short code;

	Bounds[] entries;

	public short[][] table;
	
	public final short[] buffer;
	
	RecordData() {
		this.buffer = new short[4];
	}
}
