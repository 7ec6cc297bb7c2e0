/*
 * Stand-in (not part of the game): the frame layout the stand-in servers share with the client
 * (SendLoop/ConnectionThread/InputMessage): byte kind, int protocol, int msgId, int payloadLen,
 * payload. Strings are an int length and UTF-8 bytes; byte arrays an int length and the bytes.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class Wire {
    private Wire() {
    }

    /** A message as it crosses the socket. */
    public static final class Msg {
        public final int kind;
        public final int id;
        public final In in;

        Msg(int kind, int id, byte[] payload) {
            this.kind = kind;
            this.id = id;
            this.in = new In(payload);
        }
    }

    /** Reads a payload field by field. */
    public static final class In {
        private final DataInputStream d;
        private final int length;

        In(byte[] payload) {
            d = new DataInputStream(new ByteArrayInputStream(payload));
            length = payload.length;
        }

        public int length() {
            return length;
        }

        int available() throws IOException {
            return d.available();
        }

        /** Back to the first field (for a job file that read a code and left the message to others). */
        public void rewind() throws IOException {
            d.reset();
        }

        public byte b() throws IOException {
            return d.readByte();
        }

        boolean z() throws IOException {
            return d.readBoolean();
        }

        public short s() throws IOException {
            return d.readShort();
        }

        int i() throws IOException {
            return d.readInt();
        }

        public long l() throws IOException {
            return d.readLong();
        }

        public String str() throws IOException {
            int n = d.readInt();
            if (n <= 0) {
                return "";
            }
            byte[] b = new byte[n];
            d.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }

        byte[] bytes() throws IOException {
            int n = d.readInt();
            byte[] b = new byte[Math.max(n, 0)];
            d.readFully(b);
            return b;
        }
    }

    /** Builds a payload field by field. */
    public static final class Out {
        private final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        private final DataOutputStream d = new DataOutputStream(bo);

        public Out b(int v) throws IOException {
            d.writeByte(v);
            return this;
        }

        public Out z(boolean v) throws IOException {
            d.writeBoolean(v);
            return this;
        }

        Out s(int v) throws IOException {
            d.writeShort(v);
            return this;
        }

        public Out i(int v) throws IOException {
            d.writeInt(v);
            return this;
        }

        public Out l(long v) throws IOException {
            d.writeLong(v);
            return this;
        }

        public Out str(String v) throws IOException {
            byte[] b = v.getBytes(StandardCharsets.UTF_8);
            d.writeInt(b.length);
            d.write(b);
            return this;
        }

        Out bytes(byte[] v) throws IOException {
            d.writeInt(v.length);
            d.write(v);
            return this;
        }

        public byte[] toBytes() {
            return bo.toByteArray();
        }
    }

    /**
     * Reads the next frame, or null at the end of the stream. The 26-byte raw block that starts
     * with "CMCCGAME_userId=" carries no frame and is skipped.
     */
    public static Msg read(DataInputStream in) throws IOException {
        while (true) {
            int kind = in.read();
            if (kind < 0) {
                return null;
            }
            if (kind == 'C') {
                in.readFully(new byte[25]);
                continue;
            }
            in.readInt();
            int id = in.readInt();
            int len = in.readInt();
            byte[] payload = new byte[len];
            in.readFully(payload);
            return new Msg(kind, id, payload);
        }
    }

    public static void write(DataOutputStream out, int kind, int id, byte[] payload) throws IOException {
        synchronized (out) {
            out.writeByte(kind);
            out.writeInt(3);
            out.writeInt(id);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }
    }
}
