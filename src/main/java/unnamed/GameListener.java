/*
 * Declares the callbacks a listener implements: input such as keys, back, selection and text,
 * results of loads, sends and confirmations, and state and command notices. It also covers errors
 * carrying the command and code involved, and start and close. getLabels and getMidlet let the
 * caller pull a label array and the hosting MIDlet from the implementer.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public interface GameListener {
    public void onKey(int key);

    public void onBack();

    public void onSelected(String value);

    public void onIndex(byte index);

    public void onMessage(String message);

    public void onRequest(InputMessage request);

    public void onItemsLoaded(NamedValue[] items);

    public void onConfirm(String text, boolean confirmed);

    public void onStateChanged(boolean state, byte code);

    public void onCommand(byte command, byte code);

    public void onListLoaded(int id, StringPair[] groups);

    public void onRecordAdded(int id, String first, String second);

    public void onMessageSent(boolean success, int code, String first, String second);

    public void onOptionsChanged(OtherRoleWalkData[] options);

    public void onStart();

    public void onClose();

    public void onError(byte command, byte code, Exception error);

    public String[] getLabels();

    public void onToggle(boolean enabled, int value);

    public MIDlet getMidlet();

    public void onText(String text);
}
