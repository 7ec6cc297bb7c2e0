/*
 * Stand-in for the phone's JSR 120/205 Wireless Messaging API (javax.wireless.messaging), which
 * no registry serves. It declares only the members MessageSender uses (Java 1.4 style); on a
 * handset the platform supplies the real classes, so these do not belong in the MIDlet jar.
 */
package javax.wireless.messaging;

public class MessagePart {
    private byte[] content;
    private String mimeType;
    private String contentId;
    private String contentLocation;
    private String encoding;

    public MessagePart(byte[] contents, int offset, int length, String mimeType, String contentId,
            String contentLocation, String enc) {
        this.content = new byte[length];
        System.arraycopy(contents, offset, this.content, 0, length);
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
        this.encoding = enc;
    }

    /** Read by the recording connection (org.microemu.cldc.sms.Connection). */
    public byte[] getContent() {
        return content;
    }
}
