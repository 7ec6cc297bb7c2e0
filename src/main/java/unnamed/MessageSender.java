package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

/**
 * Sends SMS or MMS messages on a background thread. Supports both
 * text (sms://) and multipart (mms://) delivery paths.
 */
final class MessageSender implements Runnable {
	/** Destination address given at construction */
	private final String initialAddress;
	/** Text payload to send */
	private final String initialPayload;
	/**
	 * The address is both the Connector URL and, for MMS, the recipient set on the message.
	 */
	private String address;
	private String payload;

	MessageSender(String addr, String text) {
		this.initialAddress = addr;
		this.initialPayload = text;
		this.address = initialAddress;
		this.payload = initialPayload;
	}

	/** Executes the message sending in a separate thread */
	public final void run() {
		// Check protocol type from address string
		if (address.startsWith("sms://")) {
			// SMS protocol detected - send text message
			MessageConnection smsConnection = null;
			// Only IOException is caught. A runtime exception such as SecurityException from
			// Connector.open ends the thread after finally closes what was opened.
			try {
				// Open SMS connection for sending
				smsConnection = (MessageConnection) Connector.open(this.address);
				// Create text message builder
				TextMessage msg = (TextMessage) smsConnection.newMessage(MessageConnection.TEXT_MESSAGE);
				// Set the message content
				msg.setPayloadText(this.payload);
				// Send the message
				smsConnection.send(msg);

				// Close connection after sending
				smsConnection.close();

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Ensure connection is closed even if exception occurs
				try {
					if (smsConnection != null) {
						smsConnection.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (address.startsWith("mms://")) {
			// MMS protocol detected - send multipart message
			MessageConnection mmsConnection = null;
			// Builds a single text/plain part with content id "id0" and an empty subject.
			try {
				// Open MMS connection for sending
				mmsConnection = (MessageConnection) Connector.open(this.address);
				// Create multipart message builder
				MultipartMessage msg = (MultipartMessage) mmsConnection
						.newMessage(MessageConnection.MULTIPART_MESSAGE);

				// Convert the payload text to bytes using UTF-8 encoding.
				final byte[] payloadBytes = payload.getBytes("UTF-8");
				// Create a message part with the payload text
				MessagePart textPart = new MessagePart(payloadBytes, 0,
						payloadBytes.length, "text/plain", "id0", "message text", "UTF-8");

				// Set the recipient
				msg.setAddress(this.address);

				// Set empty subject
				msg.setSubject("");

				// Add the text part to the message
				msg.addMessagePart(textPart);

				// Send the message
				mmsConnection.send(msg);

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Ensure connection is closed even if exception occurs
				try {
					if (mmsConnection != null) {
						mmsConnection.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
