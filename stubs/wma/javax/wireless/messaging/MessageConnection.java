/*
 * Stand-in for the phone's JSR 120/205 Wireless Messaging API (javax.wireless.messaging), which
 * no registry serves. It declares only the members MessageSender uses (Java 1.4 style); on a
 * handset the platform supplies the real classes, so these do not belong in the MIDlet jar.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    public static final String TEXT_MESSAGE = "text";
    public static final String MULTIPART_MESSAGE = "multipart";

    public Message newMessage(String type);

    public void send(Message msg) throws IOException;
}
