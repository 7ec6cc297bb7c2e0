/*
 * Builds a message body in memory by wrapping a byte-array stream in a DataOutputStream. Each
 * write appends big-endian bytes in call order and returns the same object, so calls can be
 * chained. The caller sets msgType, appends fields, then reads the finished body with toBytes.
 * kind names the message family in toString, and protocol is fixed at 3 by the constructor. Every
 * public method synchronizes on the instance, and write failures are caught inside each method,
 * which still returns this.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 发送给服务器的数据
 */
public final class OutputMessage {

	/**
	 * Kept apart from the body; no method here writes it into the byte stream.
	 */
	private int msgType;	
	private DataOutputStream dataStream;
	private ByteArrayOutputStream byteStream;	
	/**
	 * toString names the values 1, 2 and 3 and prints any other value as unknown.
	 */
	byte kind;
	int protocol;
	
	OutputMessage(byte kind) {
		this.kind = kind;
		// Every kind gets protocol 3, whatever its value.
		switch (this.kind) {
		case 2:
		default:
			this.protocol = 3;
			break;
		}
		byteStream = new ByteArrayOutputStream();
		dataStream = new DataOutputStream(byteStream);
	}

	public final synchronized int getMsgType() {
		return msgType;
	}

	public final synchronized void setMsgType(int value) {
		this.msgType = value;
	}

	/**
	 * 负载部分的数据
	 */
	public final synchronized byte[] toBytes() {
		// Returns a copy of everything written so far, so later writes do not change an array
		// already returned.
		return this.byteStream.toByteArray();
	}

	public final synchronized OutputMessage writeByte(int value) {
		try {
			this.dataStream.writeByte(value);
		} catch (IOException e) {
			// The error is only printed, and chaining continues.
			e.printStackTrace();
		}
		return this;
	}

	public final synchronized OutputMessage writeShort(int value) {
		try {
			this.dataStream.writeShort(value);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return this;
	}

	public final synchronized OutputMessage writeInt(int value) {
		try {
			this.dataStream.writeInt(value);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return this;
	}

	public final synchronized OutputMessage writeLong(long value) {
		try {
			this.dataStream.writeLong(value);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return this;
	}

	public final synchronized OutputMessage writeBoolean(boolean value) {
		try {
			this.dataStream.writeBoolean(value);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Writes a 4-byte count of UTF-8 bytes, not characters, then the bytes: "é" gives 00 00 00 02
	 * and two bytes. A null string throws; if UTF-8 is unsupported, only a zero length is written.
	 */
	public final synchronized OutputMessage writeString(String str) {
		if (str == null) {
			throw new NullPointerException(
					"@@putUTFString(str),param 'str' can't be null.");
		}
		byte[] bytes = null;
		try {
			bytes = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		int i = bytes == null ? 0 : bytes.length;
		try {
			this.dataStream.writeInt(i);
			if (i > 0) {
				this.dataStream.write(bytes, 0, i);
			}
		} catch (IOException e) {
		}
		return this;
	}

	/**
	 * Writes a 4-byte length, then that many bytes from the start of byteArray. A null array or a
	 * length larger than the array throws before anything is written.
	 */
	public final synchronized OutputMessage writeBytes(byte[] byteArray,
			int offset, int length) {
		if (byteArray == null) {
			throw new NullPointerException(
					"@@putByteArray(),param 'byteArray' can't be null.");
		}
		int i = byteArray.length;
		if ((0 <= i) && (length + 0 <= i)) {
			try {
				this.dataStream.writeInt(length);
				this.dataStream.write(byteArray, 0, length);
			} catch (IOException e) {
			}
		} else {
			throw new ArrayIndexOutOfBoundsException(
					"putByteArray,array.length=" + i + ",but param 'offset'="
							+ 0 + " and param 'length'=" + length);
		}
		return this;
	}

	/**
	 * Summarises the kind name, msgType and body size, e.g.
	 * OutputMessage[EngineMsg,msgType=5,payloadLen=12].
	 */
	public final synchronized String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("OutputMessage[");
		buffer
				.append(this.kind == 1 ? "PlatformMsg" : this.kind == 2 ? "EngineMsg"
						: this.kind == 3 ? "LogicMsg" : "UnknownMsg");
		buffer.append(",msgType=").append(this.msgType);
		buffer
				.append(",payloadLen=")
				.append(this.byteStream != null ? this.byteStream.size() : 0);
		buffer.append("].");
		return buffer.toString();
	}

	public final synchronized void close() {
		try {
			this.byteStream.close();
			this.dataStream.close();
		} catch (IOException e) {
		}
	}
}
