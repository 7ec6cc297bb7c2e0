/*
 * Stand-in for the phone's JSR 120/205 messaging connection, for runs in MicroEmulator 2.0.4.
 * MicroEmulator's ConnectorImpl resolves Connector.open("<protocol>://...") by loading the class
 * org.microemu.cldc.<protocol>.Connection (no-argument constructor); when it implements
 * org.microemu.microedition.io.ConnectionImplementation it calls openConnection(url, mode,
 * timeouts) with the whole URL. Nothing is sent: each message is printed to System.out
 * ("SMS to <address>: <text>" / "MMS to <address> subject <subject>: <text>"), so that a run
 * shows what was sent. Java 1.4 style.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    private String url;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection c = new Connection();
        c.url = name;
        return c;
    }

    public Message newMessage(String type) {
        Recorded m = new Recorded();
        m.multipart = MULTIPART_MESSAGE.equals(type);
        m.address = url;
        return m;
    }

    public void send(Message msg) throws IOException {
        Recorded m = (Recorded) msg;
        if (m.multipart) {
            System.out.println("MMS to " + m.address + " subject " + m.subject + ": " + m.text);
        } else {
            System.out.println("SMS to " + m.address + ": " + m.text);
        }
    }

    public void close() throws IOException {
    }

    /** A text or multipart message; the parts' bytes are kept as text. */
    static final class Recorded implements TextMessage, MultipartMessage {
        boolean multipart;
        String address;
        String subject = "";
        String text = "";

        public void setAddress(String addr) {
            address = addr;
        }

        public void setPayloadText(String data) {
            text = data;
        }

        public void setSubject(String s) {
            subject = s;
        }

        public void addMessagePart(MessagePart part) {
            text = text + new String(part.getContent());
        }
    }
}
