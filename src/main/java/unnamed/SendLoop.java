package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Dedicated send thread. Polls the resend queue and the send queue,
 * and writes packets to the output stream. Also emits ping packets
 * on a configurable timeout interval.
 */
final class SendLoop extends Thread {
	private final ConnectionThread conn;
	// Milliseconds timestamp of last ping send
	private long lastPingTime;
	// Volatile flag to terminate the send loop
	private volatile boolean running;
	// Rolling counter for ping packet serial numbers
	private volatile int pingCount;

	SendLoop(ConnectionThread conn) {
		this.conn = conn;
	}

	/** Starts the send loop thread */
	final void startLoop() {
		// The loop runs while running is false, so false starts it and requestStop sets true to
		// end it.
		running = false;
		start();
		lastPingTime = System.currentTimeMillis();
	}

	/** Signals the send loop to stop on next cycle */
	final void requestStop() {
		running = true;
	}

	final void resetPing() {
		// Each call lets one more ping go out before the retry limit is reached.
		synchronized (this) {
			pingCount--;
		}
	}

	public final void run() {
		while (!running) {
			// While sessionState is 1 the loop only sleeps, with no pings and no sends.
			if (!(conn.sessionState == 1)) {
				long now = System.currentTimeMillis();
				// Send a ping once the timeout interval has passed
				if (now - lastPingTime >= ConnectionThread.getTimeoutMillis(conn)) {
					lastPingTime = now;

					try {
						OutputMessage sms = null;

						// Once the unanswered count reaches getRetryCount, the connection is
						// dropped with code 6 instead of pinging again.
						if (pingCount >= ConnectionThread.getRetryCount(conn)) {
							// Server unresponsive
							new StringBuffer().append("Timeout@pingcount").append(pingCount).toString();
							conn.disconnect((byte) 6, null);
						} else {
							sms = ConnectionThread.createMessageType1(55);
							sms.writeInt(pingCount);// Write ping count for server ACK matching

							synchronized (this) {
								pingCount++;
							}
							if (!sendPacket(sms)) {
								conn.disconnect((byte) 4, null);
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// At most one message goes out per 50 ms cycle, resend queue first, and the send
				// queue waits while any resend is pending.
				ConnectionThread.sendUserIdPacket(conn, now);

				// First, try to resend messages that failed in previous attempt
				if (ConnectionThread.getResendQueue() != null && !ConnectionThread.getResendQueue().isEmpty()) {
					OutputMessage sms = (OutputMessage) ConnectionThread.getResendQueue().poll();
					if (sms != null)
					{
						if (!sendPacket(sms)) {
							new StringBuffer().append("ex@send(").append(sms.getMsgType()).append(")").toString();
							conn.disconnect((byte) 4, null);

						}
					}
				} else {
					// Normal operation: process messages from main send queue
					if (ConnectionThread.getSendQueue() != null && !ConnectionThread.getSendQueue().isEmpty()) {
						OutputMessage sms = (OutputMessage) ConnectionThread.getSendQueue().poll();// Get next message to send

						if (sms != null)
						// Attempt to send the message
						{
							if (!sendPacket(sms)) {
								new StringBuffer().append("ex@send(").append(sms.getMsgType()).append(")").toString();
								conn.disconnect((byte) 4, null);

							}
						}
					}
				}
			}
			try {
				Thread.sleep(50L);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Normal termination: clear any remaining items from sendQueue
		if (conn.sessionState != 1) {
			// Messages not yet sent are dropped on stop unless sessionState is 1.
			ConnectionThread.getSendQueue().clear();
		}

	}

	/** Sends a packet over the connection. Returns true if successful */
	private boolean sendPacket(OutputMessage outbound) {
		boolean success = true;// Assume success until failure

		if (outbound == null) {
			return false;
		}
		boolean isPing = outbound.kind == (byte) 1 && outbound.getMsgType() == 35;

		// Get output stream for sending
		DataOutputStream out = null;
		try {
			out = conn.getOutputStream();

		} catch (IOException e) {
			return false;
		}
		if (out == null) {
			return false;
		}

		// Frame: kind byte, protocol int, type int, length int, then the payload. A 4-byte payload
		// gives 1+4+4+4+4 = 17 bytes.
		try {
			// Write message kind byte
			out.writeByte(outbound.kind);
			// Write protocol ID
			out.writeInt(outbound.protocol);
			// Write message type
			out.writeInt(outbound.getMsgType());
			// Extract payload bytes
			byte[] payload = outbound.toBytes();
			int payloadLength = 0;
			// Calculate payload length (0 if no payload)
			if (payload != null)
				payloadLength = payload.length;
			// Write payload length/size
			out.writeInt(payloadLength);
			// Write actual payload data if present
			if (payloadLength > 0) {
				out.write(payload);
			}
			// Flush buffer to ensure data is sent
			out.flush();
			// A sent kind-1 message 35 is reported to the connection with code 0
			if (isPing) {

				conn.disconnect((byte) 0, null);
			}

		} catch (IOException e) {
			// Send failed - catch exceptions
			success = false;
			// Stack traces are printed only while the loop is not stopping.
			if (!running) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			success = false;
			if (!running) {
				e.printStackTrace();
			}
		}
		// Runs whether the write succeeded or failed.
		outbound.close();
		return success;// Return success/failure status
	}

}
