/*
 * Checks the bytes OutputMessage writes and that InputMessage reads them back in the same order,
 * including from an offset window of a larger buffer. Each test writes fields, then checks them
 * one by one in write order.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The payload encodings both ends of the game connection rely on. */
public class WireFormatTest {

    @Test
    public void outputMessageWritesBigEndianFieldsAndLengthPrefixedUtf8() throws Exception {
        OutputMessage m = new OutputMessage((byte) 3);
        // The expected bytes show the layout: "张" as a four-byte length 3 plus its three UTF-8
        // bytes, the long as eight big-endian bytes, then 7, 258 as 1, 2, and true as 1; the
        // protocol byte is kept in its field, not in these bytes.
        m.writeString("张").writeLong(0x0102030405060708L).writeByte(7).writeShort(258).writeBoolean(true);
        assertArrayEquals(new byte[] {0, 0, 0, 3, (byte) 0xe5, (byte) 0xbc, (byte) 0xa0,
                1, 2, 3, 4, 5, 6, 7, 8, 7, 1, 2, 1}, m.toBytes());
        assertEquals(3, m.protocol);
    }

    @Test
    public void inputMessageReadsWhatOutputMessageWrote() throws Exception {
        OutputMessage m = new OutputMessage((byte) 3);
        // Only 9 and 8 are written, and readBytes returns exactly those without being told a
        // count, so the array carries its own length.
        m.writeString("abc").writeString("").writeBytes(new byte[] {9, 8, 7}, 0, 2).writeInt(-5);
        InputMessage in = new InputMessage();
        byte[] b = m.toBytes();
        in.wrap(b, 0, b.length);
        assertEquals("abc", in.readString());
        assertEquals("", in.readString());
        assertArrayEquals(new byte[] {9, 8}, in.readBytes());
        assertEquals(-5, in.readInt());
    }

    @Test
    public void inputMessageReadsAWindowOfABufferAndTreatsNegativeLengthsAsEmpty() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        d.writeInt(99); // header bytes the reader skips
        d.writeInt(-1); // string length below zero
        d.writeInt(0);  // empty byte array
        d.writeShort(-2);
        byte[] b = bo.toByteArray();
        InputMessage in = new InputMessage();
        // Starting at offset 4 with the length cut by 4 makes the reader begin at the -1 and never
        // see the 99.
        in.wrap(b, 4, b.length - 4);
        // A length of -1 gives "" and uses only its four bytes, since the 0 and -2 after it still
        // read correctly.
        assertEquals("", in.readString());
        assertEquals(0, in.readBytes().length);
        assertEquals(-2, in.readShort());
    }
}
