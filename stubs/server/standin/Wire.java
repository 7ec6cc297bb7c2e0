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

final class Wire {
    private Wire() {
    }

    /** A message as it crosses the socket. */
    static final class Msg {
        final int kind;
        final int id;
        final In in;

        Msg(int kind, int id, byte[] payload) {
            this.kind = kind;
            this.id = id;
            this.in = new In(payload);
        }
    }

    /** Reads a payload field by field. */
    static final class In {
        private final DataInputStream d;
        private final int length;

        In(byte[] payload) {
            d = new DataInputStream(new ByteArrayInputStream(payload));
            length = payload.length;
        }

        int length() {
            return length;
        }

        int available() throws IOException {
            return d.available();
        }

        /** Back to the first field (for a job file that read a code and left the message to others). */
        void rewind() throws IOException {
            d.reset();
        }

        byte b() throws IOException {
            return d.readByte();
        }

        boolean z() throws IOException {
            return d.readBoolean();
        }

        short s() throws IOException {
            return d.readShort();
        }

        int i() throws IOException {
            return d.readInt();
        }

        long l() throws IOException {
            return d.readLong();
        }

        String str() throws IOException {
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
    static final class Out {
        private final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        private final DataOutputStream d = new DataOutputStream(bo);

        Out b(int v) throws IOException {
            d.writeByte(v);
            return this;
        }

        Out z(boolean v) throws IOException {
            d.writeBoolean(v);
            return this;
        }

        Out s(int v) throws IOException {
            d.writeShort(v);
            return this;
        }

        Out i(int v) throws IOException {
            d.writeInt(v);
            return this;
        }

        Out l(long v) throws IOException {
            d.writeLong(v);
            return this;
        }

        Out str(String v) throws IOException {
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

        byte[] toBytes() {
            return bo.toByteArray();
        }
    }

    /**
     * Reads the next frame, or null at the end of the stream. The 26-byte raw block that starts
     * with "CMCCGAME_userId=" carries no frame and is skipped.
     */
    static Msg read(DataInputStream in) throws IOException {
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

    static void write(DataOutputStream out, int kind, int id, byte[] payload) throws IOException {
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
