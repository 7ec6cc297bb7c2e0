/*
 * Stand-in for the phone's JSR 120/205 Wireless Messaging API (javax.wireless.messaging), which
 * no registry serves. It declares only the members MessageSender uses (Java 1.4 style); on a
 * handset the platform supplies the real classes, so these do not belong in the MIDlet jar.
 */
package javax.wireless.messaging;

public interface Message {
    public void setAddress(String addr);
}
