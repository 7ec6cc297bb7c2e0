package unnamed;

import java.io.IOException;

/**
 * Client of the front-end platform ("FE"), on the connection with connectType 1. It holds the
 * platform identity, sends the requests of the FE-driven pages and hands the FE replies to the
 * LoginController / GameListener callbacks. It starts the HTTP fetches (HttpFetcher) and the
 * SMS/MMS sends (MessageSender) the FE asks for.
 *
 * Front-end messages. All are type 1 frames (13-byte header as in SendLoop.sendPacket and
 * ConnectionThread); payloads are big-endian, written by OutputMessage and read by InputMessage:
 *   string  = int length + UTF-8 bytes (length 0 reads as "")
 *   bytes   = int length + raw bytes
 *   pairs   = int n, n x {string name, string value}                        (StringPair[])
 *   action  = string label, bool enabled, byte type, byte level, byte rarity, int price,
 *             int count, int maxCount                                       (an ItemData)
 *             Choosing it (GameCanvas.handleCommand, InputForm): type 0/1/3 sends 20001 with
 *             (level, rarity) + price / + price, count; type 2 submits the form's fields with
 *             (level, rarity, price, count, maxCount); 9 closes the box; 99 quits.
 *   actions = int n, n x action
 *
 * client -> FE
 *   20001 request  byte kind, byte type, int codeA, int codeB, int codeC, pairs params
 *                  (the shorter call forms send 0 for the codes they lack and no pairs)
 *   20003 fetched  byte kind, byte type, int codeA, int codeB, int codeC, int httpStatus,
 *                  bytes body, pairs callbackHeaders      (answer to a 20008 op 1 fetch; a
 *                  non-200 status comes with an empty body)
 *   20005 hello    int n, n x string tpuid                (after every FE handshake 28, and on
 *                  reload(); the tpuids kept by 20008 op 5)
 * FE -> client
 *   20002 box      string title, string text, actions, pairs   -> LoginController.handleCommand
 *   20004 options  string title, actions, pairs                -> LoginController.handleServerInfo
 *   20006 form     string title, int n, n x field, actions, pairs -> LoginController.onCardInfo
 *                  field = byte kind (6 choice, 7 date, 8 text, 9 label), string name,
 *                          int m, m x string option, string text, int maxSize, int constraints
 *   20008 command  byte op, then by op:
 *                  0 identity  string loginInfo, long tpUid, string tpKey, int channelId,
 *                              string userId, string linkUrl, string exitUrl, string exitPrompt
 *                  1 fetch     byte kind, byte type, int codeA, int codeB, int codeC, string url,
 *                              byte method (0 GET, else POST), string body, pairs headers,
 *                              pairs callbackHeaders                 -> HttpFetcher, then 20003
 *                  2 send      string address ("sms://..." or "mms://..."), string text
 *                                                                    -> MessageSender
 *                  3 index     byte status                           -> GameListener.onIndex
 *                  4 exit      string url, bool flag                 -> GameListener.onConfirm
 *                  5 keep      string tpuid          -> GameListener.onMessage (RMS "tpuids")
 * Other ops are ignored. loginInfo starts as the MIDlet-Version and is sent in every 57.
 */
public final class SyncClient {
    private final ServerSession owner;
    String loginInfo;
    String userId;
    long tpUid;
    String tpKey = "";
    int channelId;
    private String version;
    private String linkUrl;
    private String exitUrl;
    private String exitPrompt;

    SyncClient(ServerSession owner) {
        this.owner = owner;
        this.version = owner.listener.getMidlet().getAppProperty("MIDlet-Version");
        this.loginInfo = version == null ? "" : version;
    }

    static ServerSession getOwner(SyncClient client) {
        return client.owner;
    }

    public final String getVersion() {
        return version;
    }

    public final String getLinkUrl() {
        return linkUrl;
    }

    public final String getExitUrl() {
        return exitUrl;
    }

    public final String getExitPrompt() {
        return exitPrompt;
    }

    /** The FE handshake (28) is done: say hello, then go on to the server list. */
    final void onServerReady() {
        reload();
        owner.listener.onStart();
    }

    /** Sends 20005 with the kept tpuids, so the FE starts its pages again. */
    public final void reload() {
        String[] labels = owner.listener.getLabels();
        OutputMessage out = ConnectionThread.createMessageType1(20005);
        out.writeInt(labels == null ? 0 : labels.length);
        for (int i = 0; labels != null && i < labels.length; i++) {
            out.writeString(labels[i]);
        }
        owner.send(out);
    }

    /** One FE request (20001); the other call forms below are the same request. */
    public final void sendRequest(byte kind, byte type, int codeA, int codeB, int codeC, StringPair[] params) {
        OutputMessage out = ConnectionThread.createMessageType1(20001);
        out.writeByte(kind);
        out.writeByte(type);
        out.writeInt(codeA);
        out.writeInt(codeB);
        out.writeInt(codeC);
        writePairs(out, params);
        owner.send(out);
    }

    public final void sendLogin(byte kind, byte type, int codeA, int codeB, int codeC, StringPair[] params) { sendRequest(kind, type, codeA, codeB, codeC, params); }
    public final void sendCommandList(byte kind, byte type, int codeA, int codeB, int codeC, StringPair[] params) { sendRequest(kind, type, codeA, codeB, codeC, params); }
    public final void sendCommand(byte kind, byte type) { sendRequest(kind, type, 0, 0, 0, null); }
    public final void sendCommandWithValue(byte kind, byte type, int codeA) { sendRequest(kind, type, codeA, 0, 0, null); }
    public final void sendCommandPair(byte kind, byte type, int codeA, int codeB) { sendRequest(kind, type, codeA, codeB, 0, null); }
    public final void show(byte kind, byte type, int codeA, int codeB) { sendRequest(kind, type, codeA, codeB, 0, null); }

    /** Result of an HttpFetcher run, sent back to the FE as 20003. */
    static void sendPayload(SyncClient client, byte kind, byte type, int codeA, int codeB, int codeC, int httpStatus, byte[] body, StringPair[] callbackHeaders) {
        OutputMessage out = ConnectionThread.createMessageType1(20003);
        out.writeByte(kind);
        out.writeByte(type);
        out.writeInt(codeA);
        out.writeInt(codeB);
        out.writeInt(codeC);
        out.writeInt(httpStatus);
        out.writeBytes(body, 0, body.length);
        writePairs(out, callbackHeaders);
        client.owner.send(out);
    }

    /** Reads the FE replies 20002/20004/20006/20008; ServerSession closes the message. */
    final void handleMessage(InputMessage message) throws IOException {
        switch (message.getMsgId()) {
            case 20002:
                MapData box = new MapData();
                box.name = message.readString();
                box.description = message.readString();
                box.frames = readActions(message);
                box.sounds = readPairs(message);
                owner.endpoint.handleCommand(box);
                break;
            case 20004:
                RoleData options = new RoleData();
                options.name = message.readString();
                options.variants = readActions(message);
                options.requirements = readPairs(message);
                owner.endpoint.handleServerInfo(options);
                break;
            case 20006:
                TaskData form = new TaskData();
                form.title = message.readString();
                form.steps = new EntryData[readCount(message)];
                for (int i = 0; i < form.steps.length; i++) {
                    EntryData field = new EntryData();
                    field.kind = message.readByte();
                    field.name = message.readString();
                    field.options = new String[readCount(message)];
                    for (int j = 0; j < field.options.length; j++) {
                        field.options[j] = message.readString();
                    }
                    field.description = message.readString();
                    field.value = message.readInt();
                    field.level = message.readInt();
                    form.steps[i] = field;
                }
                form.transitions = readActions(message);
                form.hints = readPairs(message);
                owner.endpoint.onCardInfo(form);
                break;
            case 20008:
                switch (message.readByte()) {
                    case 0:
                        loginInfo = message.readString();
                        tpUid = message.readLong();
                        tpKey = message.readString();
                        channelId = message.readInt();
                        userId = message.readString();
                        linkUrl = message.readString();
                        exitUrl = message.readString();
                        exitPrompt = message.readString();
                        // A known userId turns on the periodic "CMCCGAME_userId=" packet
                        // (ConnectionThread.sendUserIdPacket).
                        owner.closing = userId.length() > 0 && !"none".equals(userId);
                        break;
                    case 1:
                        byte kind = message.readByte();
                        byte type = message.readByte();
                        int codeA = message.readInt();
                        int codeB = message.readInt();
                        int codeC = message.readInt();
                        String url = message.readString();
                        byte method = message.readByte();
                        String body = message.readString();
                        StringPair[] headers = readPairs(message);
                        new Thread(new HttpFetcher(this, kind, type, codeA, codeB, codeC, url, method, body, headers, readPairs(message))).start();
                        break;
                    case 2:
                        String address = message.readString();
                        new Thread(new MessageSender(address, message.readString())).start();
                        break;
                    case 3:
                        owner.listener.onIndex(message.readByte());
                        break;
                    case 4:
                        String exit = message.readString();
                        owner.listener.onConfirm(exit, message.readBoolean());
                        break;
                    case 5:
                        owner.listener.onMessage(message.readString());
                        break;
                }
                break;
        }
    }

    private static int readCount(InputMessage message) throws IOException {
        int n = message.readInt();
        if (n < 0) {
            throw new IOException("Invalid count: " + n);
        }
        return n;
    }

    private static StringPair[] readPairs(InputMessage message) throws IOException {
        StringPair[] pairs = new StringPair[readCount(message)];
        for (int i = 0; i < pairs.length; i++) {
            String name = message.readString();
            pairs[i] = new StringPair(name, message.readString());
        }
        return pairs;
    }

    private static ItemData[] readActions(InputMessage message) throws IOException {
        ItemData[] actions = new ItemData[readCount(message)];
        for (int i = 0; i < actions.length; i++) {
            ItemData action = new ItemData();
            action.label = message.readString();
            action.enabled = message.readBoolean();
            action.type = message.readByte();
            action.level = message.readByte();
            action.rarity = message.readByte();
            action.price = message.readInt();
            action.count = message.readInt();
            action.maxCount = message.readInt();
            actions[i] = action;
        }
        return actions;
    }

    private static void writePairs(OutputMessage out, StringPair[] pairs) {
        out.writeInt(pairs == null ? 0 : pairs.length);
        for (int i = 0; pairs != null && i < pairs.length; i++) {
            out.writeString(pairs[i].name);
            out.writeString(pairs[i].value);
        }
    }
}
