/*
 * Holds one received message: its category byte, its message id, and a payload read through a
 * DataInputStream over a byte range. The receive loop sets type and msgId directly, then calls
 * wrap or clear before handing the message on. The read methods then consume the payload in order,
 * big-endian as DataInputStream defines.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class InputMessage
{
    byte type;
    int msgId;
    private int payloadLength;
    private DataInputStream stream;

    InputMessage() {
        super();
    }

    public final synchronized int getMsgId() {
        return this.msgId;
    }

    /**
     * The stream covers only array[n] up to n + n2 and reads straight from the caller's array.
     */
    public final synchronized void wrap(final byte[] array, final int n, final int n2) {
        if (array == null) {
            throw new NullPointerException("@@InputMessage.wrap(),not accept null byte[].");
        }
        this.stream = new DataInputStream(new ByteArrayInputStream(array, n, n2));
        this.payloadLength = n2;
    }

    /**
     * An empty stream makes later reads throw EOFException instead of failing on a null stream.
     */
    final synchronized void clear() {
        this.stream = new DataInputStream(new ByteArrayInputStream(new byte[0]));
        this.payloadLength = 0;
    }

    public final synchronized byte readByte() throws IOException {
        return this.stream.readByte();
    }

    public final synchronized short readShort() throws IOException {
        return this.stream.readShort();
    }

    public final synchronized int readInt() throws IOException {
        return this.stream.readInt();
    }

    public final synchronized long readLong() throws IOException {
        return this.stream.readLong();
    }

    public final synchronized boolean readBoolean() throws IOException {
        return this.stream.readBoolean();
    }

    /**
     * Reads an int length, then that many bytes as UTF-8. A length of zero or less gives "", and
     * an encoding failure leaves null.
     */
    public final String readString() throws IOException {
        final int int1;
        String s = null;
        if ((int1 = this.readInt()) > 0) {
            final byte[] array = new byte[int1];
            this.stream.readFully(array);
            try {
                s = new String(array, "UTF-8");
            }
            catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
        else {
            s = "";
        }
        return s;
    }

    /**
     * Same length-prefixed layout as readString; a length of zero or less gives an empty array.
     */
    public final synchronized byte[] readBytes() throws IOException {
        final int int1;
        byte[] array;
        if ((int1 = this.readInt()) > 0) {
            array = new byte[int1];
            this.stream.readFully(array);
        }
        else {
            array = new byte[0];
        }
        return array;
    }

    public final synchronized void close() throws IOException {
        if (this.stream != null) {
            this.stream.close();
        }
        this.stream = null;
    }

    /**
     * Type 1, 2 and 3 get names, and any other type is shown as unknown.
     */
    public final synchronized String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("InputMessage[");
        sb.append((this.type == 1) ? "PlatformMsg" : ((this.type == 2) ? "EngineMsg" : ((this.type == 3) ? "LogicMsg" : "UnknownMsg")));
        sb.append(",msgID=").append(this.msgId);
        sb.append(",payloadLen=").append(this.payloadLength);
        sb.append("].");
        return sb.toString();
    }
}
