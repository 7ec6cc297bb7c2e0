/*
 * Keeps one client link to the game server. The constructor reads key:value settings from
 * /cfg/cfg.txt and creates the ConnectionThread and SyncClient. The send methods build typed
 * messages with ConnectionThread.createMessageType1 and pass them to the connection, while
 * handleMessage decodes replies by type and id and hands the results to the GameListener or
 * SyncClient. Requests record their kind, token, name and url so resendLast can repeat the latest
 * one. Whether the MIDlet lacks a "nofe" property picks between two sets of message ids, and in
 * that mode requests also carry SyncClient session fields.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class ServerSession {
    public ServerSession(GameListener listener, LoginController endpoint, int connectType, int timeoutMillis) {
        this(listener, endpoint, connectType, timeoutMillis, false);
    }

    private ServerSession(GameListener listener, LoginController endpoint, int connectType, int timeoutMillis, boolean flag) {
        this.listener = listener;
        this.config = loadConfig("/cfg/cfg.txt");
        this.endpoint = endpoint;
        connection = new ConnectionThread(this, connectType, timeoutMillis);
        session = new SyncClient(this);
        // Front-end mode is on only when the MIDlet has no "nofe" application property; it
        // switches message ids and adds session fields to requests.
        feEnabled = this.listener.getMidlet().getAppProperty("nofe") == null;
        closing = false;
        if (config != null) {
            for (int i = 0; i < config.length; i++) {
                // Only entries named "cpc" set cpcPath, and since the loop runs to the end, the
                // last one wins.
                if (!"redirect".equals(config[i].name)) {
                    if ("cpc".equals(config[i].name)) {
                        cpcPath = config[i].value;
                    }
                }
            }
        }
    }

    public final void start() {
        connection.start();
    }

    public final void stop() {
        connection.stop();
    }

    public final SyncClient getSession() {
        return session;
    }

    /**
     * Returns whatever the connection's sendMessage reports.
     */
    public final boolean send(OutputMessage msg) {
        return connection.sendMessage(msg);
    }

    public final void sendFrontEnd() {
        // Connection kind 1 is opened to the "FE" setting, which is null when the file lacks it.
        connection.connectToServer((byte) 1, configValue("FE"), true);
    }

    // The value of the cfg entry named key ("FE", "proxy"), or null.
    final String configValue(String key) {
        String value = null;
        int j = config.length;
        // The scan runs backwards, so the last entry named key wins. With no such entry, value
        // stays null and is passed on as null.
        while (--j >= 0) {
            if (key.equals(config[j].name)) {
                value = config[j].value;
                break;
            }
        }
        return value;
    }

    public final void sendKeepAlive() {
        send(ConnectionThread.createMessageType1(6004));
    }

    public final void sendRecord(NamedValue bn1) {
        // The address handed over is "name:id", e.g. name "s1" with id 3 gives "s1:3".
        connection.connectToServer((byte) 2, new StringBuffer().append(bn1.name).append(":").append(bn1.id).toString(), true);
    }

    private void sendTokenRequest(long token, String url, boolean flag) {
        OutputMessage out;
        (out = ConnectionThread.createMessageType1(feEnabled ? 69 : 65)).writeLong(token);
        out.writeString(url);
        if (feEnabled) {
            out.writeLong(session.tpUid);
            out.writeString(session.tpKey);
        }
        send(out);
        lastKind = 0;
        currentUrl = url;
    }

    public final void sendRequest(String key, String url) {
        sendRequestFlagged(key, url, false);
    }

    private void sendRequestFlagged(String key, String url, boolean flag) {
        OutputMessage out;
        (out = ConnectionThread.createMessageType1(feEnabled ? (flag ? 71 : 41) : (flag ? 67 : 33))).writeString(key);
        out.writeString(url);
        if (feEnabled) {
            out.writeLong(session.tpUid);
            out.writeString(session.tpKey);
        }
        send(out);
        lastKind = 1;
        currentUrl = url;
    }

    // Repeats the last request kind with the saved token or name, if enough data is known.
    final boolean resendLast() {
        // lastKind -1, the start value and the one set by a refused 20 or 32 reply, makes this
        // return false; kind 2 prefers the saved token and falls back to the saved name.
        switch (lastKind) {
            case 0:
                if (lastToken != -1L && currentUrl != null) {
                    sendTokenRequest(lastToken, currentUrl, true);
                    return true;
                }
                break;
            case 1:
                if (savedName != null && currentUrl != null) {
                    sendRequestFlagged(savedName, currentUrl, true);
                    return true;
                }
                break;
            case 2:
                if (lastToken != -1L && currentUrl != null) {
                    sendTokenRequest(lastToken, currentUrl, true);
                    return true;
                }
                if (savedName != null && currentUrl != null) {
                    sendRequestFlagged(savedName, currentUrl, true);
                    return true;
                }
                break;
            default:
                return false;
        }
        return false;
    }

    public final void sendIdle() {
        // busy is volatile, so other threads see the flag set here.
        busy = 1;
        send(ConnectionThread.createMessageType1(35));
    }

    // After a refused login: the wait goes, and the link stays for register, recover and the rest.
    public final void hideLoading() {
        GameCanvas.getInstance().setWaiting(false);
    }

    // 1040: the quiet logout (35) goes out first (the send loop closes the link once it is
    // written), then the front end is reached again and the same role re-entered (-91).
    public final void restartGame() throws InterruptedException {
        sendIdle();
        // Blocks the calling thread in 10 ms sleeps until the connection reports an error code
        // other than -1.
        while (ConnectionThread.getErrorCode(connection) == -1) {
            Thread.sleep(10L);
        }
        sendFrontEnd();
        ItemData2 reconnect = new ItemData2();
        reconnect.kind = -91;
        GameCanvas.handleCommand(reconnect, null);
    }

    public final void sendExtended(String name, int code, String url, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8) {
        // 13 in front-end mode, 9 otherwise; after the eight strings, front-end mode adds
        // channelId and tpUid but no tpKey.
        int msgType = feEnabled ? 13 : 9;
        int pad = 0;
        OutputMessage out;
        (out = ConnectionThread.createMessageType1(msgType)).writeString(name);
        out.writeInt(code);
        out.writeString(url);
        out.writeString(arg1);
        out.writeString(arg2);
        out.writeString(arg3);
        out.writeString(arg4);
        out.writeString(arg5);
        out.writeString(arg6);
        out.writeString(arg7);
        out.writeString(arg8);
        if (feEnabled) {
            out.writeInt(session.channelId);
            out.writeLong(session.tpUid);
        }
        send(out);
        // Kind 2 lets resendLast try the saved token first, then the saved name, both with this
        // url.
        lastKind = 2;
        currentUrl = url;
    }

    public final void sendSync() {
        OutputMessage out;
        (out = ConnectionThread.createMessageType1(49)).writeInt(session.channelId);
        out.writeLong(session.tpUid);
        send(out);
        // currentUrl is left as it was, so a later resend uses the url of the previous request.
        lastKind = 2;
    }

    public final void sendNamed(String name, String target, String value) {
        OutputMessage out;
        (out = ConnectionThread.createMessageType1(5003)).writeString(name);
        out.writeString(target);
        out.writeString(value);
        send(out);
        // Saved so that a 5004 reply with code 2 makes it the current url.
        lastTarget = target;
    }

    public final void sendWithTarget(String name, String value, String target, String extra) {
        OutputMessage out;
        (out = ConnectionThread.createMessageType1(73)).writeString(name);
        out.writeString(value);
        out.writeString(target);
        out.writeString(extra);
        send(out);
        // Saved so that a 36 reply with code 20 makes it the current url.
        lastFrame = target;
    }

    final void handleMessage(InputMessage message) throws IOException {
        if (message == null) {
            return;
        }
        // Type 1 is dispatched by message id, type 2 handles only id 10, and type 3 passes the
        // whole message on; unlisted ids are skipped. The message is closed right after dispatch,
        // so listeners must read what they need before returning.
        switch (message.type) {
            case 1:
                switch (message.getMsgId()) {
                    case 8:
                    case 24:
                        int code;
                        String name = null;
                        String url = null;
                        // Codes 6 and 14 carry a token, name and url, stored for resendLast; any
                        // other code reaches the listener with null name and url. The boolean
                        // separates id 24 from 8.
                        if ((code = message.readInt()) == 6 || code == 14) {
                            long token = message.readLong();
                            name = message.readString();
                            url = message.readString();
                            lastToken = token;
                            savedName = name;
                            currentUrl = url;
                        }
                        listener.onMessageSent(message.getMsgId() == 24, code, name, url);
                        break;
                    case 12:
                        int code3;
                        if ((code3 = message.readInt()) != 8) {
                            listener.onRecordAdded(code3, null, null);
                            break;
                        }
                        String name3 = message.readString();
                        int subCode = message.readInt();
                        String url2 = null;
                        // Fields are read in wire order even when unused, such as the long after
                        // sub-code 1, so the stream stays aligned.
                        if (subCode == 1) {
                            message.readLong();
                        } else if (subCode == 2) {
                            url2 = message.readString();
                        }
                        listener.onRecordAdded(code3, name3, url2);
                        break;
                    case 20:
                    case 32:
                        int code2;
                        // Codes 12 and 19 carry a token and name, then an int, three strings and
                        // two ints read only to consume them; any other code clears lastKind, so
                        // resendLast returns false.
                        if ((code2 = message.readInt()) == 12 || code2 == 19) {
                            long token2 = message.readLong();
                            String name2 = message.readString();
                            message.readInt();
                            lastToken = token2;
                            savedName = name2;
                            message.readString();
                            message.readString();
                            message.readString();
                            message.readInt();
                            message.readInt();
                        } else {
                            lastKind = -1;
                        }
                        boolean resend = false;
                        // Only a 32 reply while the connection's sessionState is 2 counts as a
                        // resend, and it also cancels the connection's pending resend.
                        if (message.getMsgId() == 32 && connection.sessionState == 2) {
                            resend = true;
                            connection.cancelResend();
                        }
                        listener.onToggle(resend, code2);
                        break;
                    case 22:
                        String name4 = message.readString();
                        listener.onSelected(name4);
                        break;
                    case 26:
                        StringPair[] brs;
                        int cnt;
                        int code5;
                        if ((code5 = message.readInt()) == 15) {
                            // A negative count throws an IOException before any entries are read;
                            // codes other than 15 yield an empty array, so onListLoaded never gets
                            // null.
                            if ((cnt = message.readInt()) < 0) {
                                throw new IOException("Invalid count: " + cnt);
                            }
                            Vector groups = new Vector();
                            for (int i = 0; i < cnt; i++) {
                                StringPair group = new StringPair();
                                message.readLong();
                                group.name = message.readString();
                                group.value = message.readString();
                                groups.addElement(group);
                            }
                            brs = new StringPair[groups.size()];
                            groups.copyInto(brs);
                        } else {
                            brs = null;
                        }
                        if (brs == null) {
                            brs = new StringPair[0];
                        }
                        listener.onListLoaded(code5, brs);
                        break;
                    case 34:
                        // Forced close with no retries left, reported to the connection as reason
                        // 8.
                        connection.forceClose = true;
                        connection.remainingRetries = 0;
                        connection.disconnect((byte) 8, null);
                        break;
                    case 36:
                        int code6;
                        if ((code6 = message.readInt()) == 20) {
                            currentUrl = lastFrame;
                        }
                        listener.onKey(code6);
                        break;
                    case 37:
                        connection.remainingRetries = 0;
                        listener.onBack();
                        break;
                    case 5004:
                        int code7;
                        if ((code7 = message.readInt()) == 2) {
                            currentUrl = lastTarget;
                        }
                        listener.onKey(code7);
                        break;
                    case 5016:
                        int code8;
                        if ((code8 = message.readInt()) == 11) {
                            // Clearing the name makes name-based resends in resendLast fail.
                            savedName = null;
                        }
                        break;
                    case 5018:
                        connection.remainingRetries = 0;
                        listener.onText(message.readString());
                        break;
                    case 6005:
                        int count;
                        // A negative count throws; each entry is name, id, max, current and title,
                        // in that order.
                        if ((count = message.readInt()) < 0) {
                            throw new IOException("Invalid count: " + count);
                        }
                        Vector values = new Vector();
                        for (int i = 0; i < count; i++) {
                            NamedValue value = new NamedValue();
                            value.name = message.readString();
                            value.id = message.readInt();
                            value.max = message.readInt();
                            value.current = message.readInt();
                            value.title = message.readString();
                            values.addElement(value);
                        }
                        NamedValue[] bns = new NamedValue[values.size()];
                        values.copyInto(bns);
                        listener.onItemsLoaded(bns);
                        break;
                    case 20002:
                    case 20004:
                    case 20006:
                    case 20008:
                        session.handleMessage(message);
                        break;
                }
                break;
            case 2:
                if (message.getMsgId() == 10) {
                    OtherRoleWalkData[] aus;
                    // The count is one signed byte, so at most 127 entries.
                    byte walkCount = message.readByte();
                    if (walkCount < 0) {
                        throw new IOException("Invalid count: " + walkCount);
                    }
                    aus = new OtherRoleWalkData[walkCount];
                    for (int i = 0; i < aus.length; i++) {
                        byte kind = message.readByte();
                        long roleId = message.readLong();
                        byte size = message.readByte();
                        int x = 0, y = 0;
                        byte d = (byte) 0;
                        // A size of 2 carries no position, leaving x, y and direction at 0.
                        if (size != 2) {
                            x = message.readInt();
                            y = message.readInt();
                            d = message.readByte();
                        }
                        aus[i] = new OtherRoleWalkData(kind, roleId, size, x, y, d);
                    }
                    listener.onOptionsChanged(aus);
                }
                break;
            case 3:
                listener.onRequest(message);
                break;
        }
        message.close();
    }

    // Reads "key:value" lines from a resource, ignoring spaces.
    private final StringPair[] loadConfig(String path) {
        // Never returns null: a missing resource, or a failure before result is set, gives an
        // empty array.
        StringPair[] result = null;
        InputStream stream = null;
        try {
            if ((stream = getClass().getResourceAsStream(path)) != null) {
                StringBuffer buffer = new StringBuffer();
                int ch;
                while ((ch = stream.read()) != -1) {
                    // Every space byte is dropped, so keys and values cannot contain spaces; e.g.
                    // "FE : host:80" becomes key "FE" and value "host:80".
                    if (ch != 32) buffer.append((char) ch);
                }
                int start = 0;
                Vector vector = new Vector();
                int end;
                // Splits on newline bytes. Empty lines are skipped, trim removes other whitespace
                // such as a carriage return, and text after the last newline is kept as a final
                // line.
                while ((end = buffer.toString().indexOf(10, start)) != -1) {
                    String line = buffer.toString().substring(start, end);
                    start = end + 1;
                    if (line != null && line.length() > 0) vector.addElement(line.trim());
                }
                String line;
                if (start < buffer.toString().length() && (line = buffer.toString().substring(start, buffer.toString().length())) != null && line.length() > 0) {
                    vector.addElement(line.trim());
                }
                result = new StringPair[vector.size()];
                int idx = 0;
                Enumeration elements = vector.elements();
                while (elements.hasMoreElements()) {
                    String line2;
                    int colon = (line2 = (String) elements.nextElement()).indexOf(":");
                    // Lines without a colon are skipped and the array is shrunk to the pairs
                    // found; only the first colon splits, so values may contain more.
                    if (colon < 0) continue;
                    result[idx++] = new StringPair(line2.substring(0, colon), line2.substring(colon + 1, line2.length()));
                }
                if (idx < result.length) {
                    StringPair[] trimmed = new StringPair[idx];
                    System.arraycopy(result, 0, trimmed, 0, idx);
                    result = trimmed;
                }
                vector.removeAllElements();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        if (result == null) {
            return new StringPair[0];
        } else {
            return result;
        }
    }

    GameListener listener;
    LoginController endpoint;
    private ConnectionThread connection;
    private SyncClient session;
    private boolean feEnabled = true;
    /**
     * -1 none, 0 token request, 1 named request, 2 extended request or sync; chooses what
     * resendLast repeats.
     */
    private byte lastKind = -1;
    /**
     * -1 means no token has been received.
     */
    private long lastToken = -1;
    private String savedName = null;
    private String currentUrl = null;
    private String lastTarget = null;
    private String lastFrame = null;
    private String pendingText = null;
    boolean closing;
    StringPair[] config;
    String cpcPath;
    volatile byte busy = 0;
}
