/*
 * Runs a background loop that owns one socket connection to a game server. connectToServer only
 * records the target and sets a pending flag; run then performs the connect, starts a SendLoop
 * heartbeat, reads framed messages and dispatches them to the ServerSession. Outgoing messages go
 * into two static RingQueues shared by every instance and exposed through static getters.
 * disconnect closes the channel and, for connect type 2 with retries left, reconnects to the saved
 * address; otherwise it reports the error to the session's listener. start must come before
 * connectToServer or sendMessage, and stop blocks until run has exited.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.ConnectionNotFoundException;

public final class ConnectionThread implements Runnable
{
    private volatile Thread thread;
    private volatile boolean stopRequested;
    /**
     * Set by connectToServer and cleared by run, which performs the connect on its own thread.
     */
    private volatile boolean connectPending;
    /**
     * -1 means no error is recorded. run only calls disconnect while it is -1, so one failure is
     * reported once until a successful connect resets it.
     */
    private volatile byte errorCode;
    private SocketClient channel;
    /**
     * 0 keeps run looping, stop sets 1, and run sets 2 on exit, which stop waits for.
     */
    private volatile byte runState;
    private volatile boolean started;
    /**
     * Type 2 is the only type that reconnects after a failure. Types 1 and 2 also differ in what
     * dispatchMessage does on message id 28.
     */
    private byte connectType;
    private String serverAddress;
    boolean forceClose;
    private ServerSession client;
    private long timeoutMillis;
    private int retryCount;
    /**
     * Reconnect budget for type 2. handleConnectResult uses it up, and connectToServer refills it
     * from maxRetries when called with b true.
     */
    int remainingRetries;
    private int maxRetries;
    /**
     * 0 at first, 1 while disconnect has started a reconnect, 2 once that reconnect has completed,
     * and 3 after cancelResend.
     */
    volatile byte sessionState;
    /**
     * 0 until the server's message id 28 reply arrives. That reply sets 1 (blocking per-frame
     * reads with no window counting) or 2 (byte-by-byte reads into readBuffer).
     */
    private volatile byte ackMode;
    /**
     * Number of received bytes after which updateWindow queues ackMessage; the message id 28 reply
     * replaces it in mode 2.
     */
    private int windowSize;
    private volatile int ackCounter;
    /**
     * True while readBuffer holds a partial frame, so the parse loop waits until at least 13 bytes
     * are present.
     */
    private volatile boolean headerIncomplete;
    /**
     * Unparsed bytes lie from readPos up to writePos. After each frame the rest moves to the
     * front, so readPos returns to 0.
     */
    private byte[] readBuffer;
    private volatile int writePos;
    private volatile int readPos;
    /**
     * One shared instance, queued again for every window acknowledgement.
     */
    private static final OutputMessage ackMessage;
    private static final byte[] userIdPrefix;
    private byte[] userIdPacket;
    private String lastUserId;
    private long lastUserIdSentTime;
    private SendLoop heartbeat;
    /**
     * Static, so every ConnectionThread shares both queues. sendQueue is created on the first
     * successful connect with room for 100 messages, and resendQueue on the first reconnect with
     * room for 3.
     */
    private static RingQueue sendQueue;
    private static RingQueue resendQueue;
    
    static {
        ackMessage = createMessageType1(53);
        userIdPrefix = "CMCCGAME_userId=".getBytes();
    }
    
    /**
     * n goes straight to the SocketClient, and both retry counters start at maxRetries. The
     * timeout of 20000 ms and retry count of 1 stay as defaults until a message id 28 reply
     * carries other values.
     */
    ConnectionThread(final ServerSession client, final int n, final int maxRetries) {
        super();
        this.errorCode = -1;
        this.timeoutMillis = 20000L;
        this.retryCount = 1;
        this.sessionState = 0;
        this.ackMode = 0;
        this.windowSize = 1400;
        this.headerIncomplete = false;
        this.lastUserId = "none";
        this.client = client;
        this.maxRetries = maxRetries;
        this.remainingRetries = maxRetries;
        this.channel = new SocketClient(n);
    }
    
    /**
     * Builds a message with category byte 3 and the given type; createMessageType1 does the same
     * with category 1.
     */
    public static OutputMessage createMessageType3(final int n) {
        final OutputMessage messageType3;
        (messageType3 = new OutputMessage((byte)3)).setMsgType(n);
        return messageType3;
    }
    
    public static OutputMessage createMessageType1(final int n) {
        final OutputMessage messageType1;
        (messageType1 = new OutputMessage((byte)1)).setMsgType(n);
        return messageType1;
    }
    
    /**
     * Throws if the loop is already running. run clears started on exit, so a stopped instance can
     * be started again. The flags are reset before the thread starts, so it does not act on values
     * left from a previous run.
     */
    final synchronized void start() {
        if (this.started) {
            throw new IllegalStateException("@Exception: communication had started.");
        }
        this.runState = 0;
        this.stopRequested = false;
        this.connectPending = false;
        (this.thread = new Thread(this)).start();
        this.started = true;
    }
    
    /**
     * Error code 7 makes disconnect close the heartbeat and channel and then return without
     * reconnecting or notifying the listener. The loop polls every millisecond until run has left
     * its loop and set runState to 2; an interrupt is printed and polling goes on.
     */
    final void stop() {
        this.stopRequested = true;
        this.runState = 1;
        this.disconnect((byte)7, null);
        while (this.runState != 2) {
            try {
                Thread.sleep(1L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Records the code, stops the heartbeat, closes the channel and pauses 10 ms. For type 2, a
     * code other than 0 or -1 starts at most one reconnect, and sessionState 1 makes a second
     * failure during that reconnect return silently. Codes 0 and -1, forceClose, other connect
     * types or an empty retry budget go to listener.onError instead. forceClose turns the code
     * into 8 and is cleared afterwards.
     */
    final synchronized void disconnect(final byte errorCode, final Exception ex) {
        this.errorCode = errorCode;
        try {
            if (this.heartbeat != null) {
                this.heartbeat.requestStop();
            }
            if (this.channel != null) {
                this.channel.disconnect();
            }
            Thread.sleep(10L);
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
        }
        catch (InterruptedException ex3) {
            ex3.printStackTrace();
        }
        if (errorCode == 7) {
            return;
        }
        if (!this.forceClose && this.connectType == 2 && this.remainingRetries > 0 && errorCode != 0 && errorCode != -1) {
            if (this.sessionState == 1) {
                return;
            }
            this.sessionState = 1;
            if (ConnectionThread.resendQueue == null) {
                ConnectionThread.resendQueue = new RingQueue(3);
            }
            // Reuses the saved address and type and passes false, so remainingRetries is not
            // refilled; run performs the actual connect later.
            this.connectToServer(this.connectType, this.serverAddress, false);
        }
        else {
            byte b = errorCode;
            if (this.forceClose) {
                b = 8;
            }
            this.client.listener.onError(b, this.connectType, ex);
            if (this.forceClose) {
                this.forceClose = false;
            }
        }
    }
    
    /**
     * Drops the resend queue. State 3 also keeps sendMessage from routing to it, since that
     * routing happens only in state 2.
     */
    final void cancelResend() {
        this.sessionState = 3;
        if (ConnectionThread.resendQueue != null) {
            ConnectionThread.resendQueue = null;
        }
    }
    
    /**
     * Only schedules a connect, which run carries out. When the channel is already connected with
     * a heartbeat to the same address and type, the result is reported at once: 5 during a
     * reconnect, otherwise 0. A different target first tears down the current link, using code -1
     * or 0 so that disconnect reports to the listener instead of reconnecting. A null or empty
     * address then returns without scheduling anything.
     */
    final synchronized void connectToServer(final byte connectType, final String serverAddress, final boolean b) {
        if (!this.started) {
            throw new IllegalStateException("@Exception: must start communication before connectToServer.");
        }
        if (b && connectType == 2) {
            this.remainingRetries = this.maxRetries;
        }
        if (this.channel == null || !this.channel.isConnected() || this.heartbeat == null || this.serverAddress == null || this.serverAddress.length() <= 0) {
            if (serverAddress == null || serverAddress.length() <= 0) {
                return;
            }
        }
        else {
            if (this.serverAddress.equals(serverAddress) && this.connectType == connectType) {
                byte b3;
                if (this.sessionState == 1) {
                    b3 = 5;
                }
                else {
                    b3 = 0;
                }
                this.handleConnectResult(b3);
                return;
            }
            // stopRequested stays true only for the teardown, and the finally block resets it even
            // if disconnect throws.
            this.stopRequested = true;
            try {
                byte b2;
                if (this.sessionState == 1) {
                    b2 = -1;
                }
                else {
                    b2 = 0;
                }
                this.disconnect(b2, null);
            }
            finally {
                this.stopRequested = false;
            }
            if (serverAddress == null || serverAddress.length() <= 0) {
                return;
            }
        }
        this.serverAddress = serverAddress;
        this.connectType = connectType;
        this.connectPending = true;
    }
    
    /**
     * Null is rejected with false. During state 2, message types 31, 39, 33 and 41 go to
     * resendQueue and everything else goes to sendQueue. If offer returns false, the link is
     * dropped with code 6.
     */
    final synchronized boolean sendMessage(final OutputMessage outputMessage) {
        if (outputMessage == null) {
            return false;
        }
        if (!this.started) {
            throw new IllegalStateException("@Exception: must start communication before sendMessageToServer.");
        }
        boolean b;
        if (this.sessionState == 2 && (outputMessage.getMsgType() == 31 || outputMessage.getMsgType() == 39 || outputMessage.getMsgType() == 33 || outputMessage.getMsgType() == 41)) {
            b = ConnectionThread.resendQueue.offer(outputMessage);
        }
        else {
            b = ConnectionThread.sendQueue.offer(outputMessage);
        }
        if (!b) {
            this.disconnect((byte)6, null);
            return false;
        }
        return true;
    }
    
    /**
     * Gives callers such as sendUserIdPacket the channel's output, so they can write raw bytes
     * outside the queues; returns null when there is no channel.
     */
    final synchronized DataOutputStream getOutputStream() throws IOException {
        if (!this.started) {
            throw new IllegalStateException("@Exception: must start communication before sendMessageToServer.");
        }
        if (this.channel != null) {
            return this.channel.getOutput(false);
        }
        return null;
    }
    
    /**
     * Each pass first works under the lock: it performs any pending connect and decides whether
     * reading may proceed, which needs a connected channel, a heartbeat and client.busy at 0.
     * Reading runs outside the lock and is skipped during a reconnect (sessionState 1). Every pass
     * ends with a 10 ms sleep, so the loop polls while idle.
     */
    public final void run() {
        while (this.runState == 0) {
            boolean b2;
            synchronized (this) {
                if (this.stopRequested) {
                    this.stopRequested = false;
                }
                if (this.connectPending) {
                    this.connectPending = false;
                    this.client.listener.onStateChanged(this.sessionState == 1, this.connectType);
                    // 4 remains when connect returns false without throwing. The three exceptions
                    // below give 1, 2 and 3, and success gives 5 during a reconnect, otherwise 0.
                    byte connectResult = 4;
                    try {
                        if (this.channel.connect(this.serverAddress)) {
                            if (ConnectionThread.sendQueue == null) {
                                ConnectionThread.sendQueue = new RingQueue(100);
                            }
                            if (this.sessionState == 1) {
                                connectResult = 5;
                            }
                            else {
                                connectResult = 0;
                            }
                            // A new SendLoop starts for each connection, followed by a 100 ms
                            // pause before the first read.
                            this.heartbeat = new SendLoop(this);
                            this.heartbeat.startLoop();
                            try {
                                Thread.sleep(100L);
                            }
                            catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    catch (ConnectionNotFoundException ex3) {
                        connectResult = 1;
                    }
                    catch (SecurityException ex4) {
                        connectResult = 2;
                    }
                    catch (IOException ex5) {
                        connectResult = 3;
                    }
                    this.handleConnectResult(connectResult);
                }
                final boolean b = (this.channel.isConnected() && this.heartbeat != null);
                b2 = (b && this.client.busy == 0);
            }
            if (b2 && this.sessionState != 1) {
                try {
                    if (this.ackMode == 2) {
                        // Allocated once at 102400 bytes and kept until a later message id 28
                        // reply switches to mode 1.
                        if (this.ackMode == 2 && this.readBuffer == null) {
                            this.readBuffer = new byte[102400];
                        }
                        final DataInputStream input = this.channel.getInput();
                        int n;
                        // Bytes arrive one at a time, and each counts toward the ack window before
                        // any parsing.
                        while ((n = input.read()) != -1) {
                            this.readBuffer[this.writePos++] = (byte)n;
                            this.updateWindow(1);
                            // 13-byte header: type, an unused int, message id, payload length
                            while (!this.headerIncomplete || this.writePos >= 13) {
                                final byte b3 = this.readBuffer[this.readPos];
                                final int bigEndianInt = readBigEndianInt(this.readBuffer, this.readPos + 5);
                                final int bigEndianInt2 = readBigEndianInt(this.readBuffer, this.readPos + 9);
                                // Rejects a length that could never fit in the buffer after the
                                // header, instead of waiting for bytes that cannot arrive.
                                if (this.writePos >= 13 && bigEndianInt2 > this.readBuffer.length - 13) {
                                    throw new IOException("payload length " + bigEndianInt2 + " exceeds buffer");
                                }
                                // Example: a payload length of 20 needs 33 bytes in all, so at
                                // writePos 30 the frame is marked incomplete and the loop waits
                                // for more bytes.
                                if (this.writePos < 13 || this.writePos < 13 + bigEndianInt2) {
                                    this.headerIncomplete = true;
                                    break;
                                }
                                final InputMessage inputMessage;
                                (inputMessage = new InputMessage()).type = b3;
                                inputMessage.msgId = bigEndianInt;
                                this.readPos += 13;
                                if (bigEndianInt2 > 0) {
                                    inputMessage.wrap(this.readBuffer, this.readPos, bigEndianInt2);
                                    this.readPos += bigEndianInt2;
                                }
                                else {
                                    inputMessage.clear();
                                }
                                // Leftover bytes of the next frame move to the front. For example,
                                // writePos 40 after a 33-byte frame leaves 7 bytes at indexes 0 to
                                // 6.
                                final int n2;
                                if ((n2 = this.writePos - this.readPos) > 0) {
                                    System.arraycopy(this.readBuffer, this.readPos, this.readBuffer, 0, n2);
                                }
                                this.writePos = n2;
                                this.readPos = 0;
                                this.headerIncomplete = false;
                                // Dispatch comes after compaction, and the loop goes on in case
                                // another whole frame is already buffered.
                                this.dispatchMessage(inputMessage);
                            }
                        }
                    }
                    else {
                        // Modes 0 and 1 read one frame per pass with blocking calls: the type
                        // byte, an ignored int, the id and the length, then the payload. End of
                        // stream sleeps one second and retries on the next pass instead of
                        // disconnecting.
                        final DataInputStream input = this.channel.getInput();
                        try {
                            int read;
                            try {
                                read = input.read();
                            }
                            catch (EOFException ex6) {
                                read = -1;
                                Thread.sleep(1000L);
                            }
                            if (read != -1) {
                                input.readInt();
                                final int msgId = input.readInt();
                                final int payloadLength = input.readInt();
                                // The header bytes count toward the window in mode 0; updateWindow
                                // ignores them in mode 1.
                                this.updateWindow(13);
                                final InputMessage inputMessage2;
                                (inputMessage2 = new InputMessage()).type = (byte)read;
                                inputMessage2.msgId = msgId;
                                if (payloadLength > 0) {
                                    final byte[] array = readPayload(input, payloadLength);
                                    this.updateWindow(payloadLength);
                                    inputMessage2.wrap(array, 0, payloadLength);
                                }
                                else {
                                    inputMessage2.clear();
                                }
                                this.dispatchMessage(inputMessage2);
                            }
                        }
                        catch (EOFException ex12) {
                            Thread.sleep(1000L);
                        }
                    }
                }
                catch (InterruptedIOException ex7) {
                    if (this.errorCode == -1) {
                        this.disconnect(this.errorCode = 2, ex7);
                    }
                }
                catch (IOException ex8) {
                    if (this.errorCode == -1) {
                        this.disconnect(this.errorCode = 1, ex8);
                    }
                }
                catch (InterruptedException ex9) {
                    if (this.errorCode == -1) {
                        this.disconnect(this.errorCode = 3, ex9);
                    }
                }
                catch (Exception ex10) {
                    if (this.errorCode == -1) {
                        this.disconnect(this.errorCode = 4, ex10);
                    }
                }
            }
            try {
                Thread.sleep(10L);
            }
            catch (InterruptedException ex11) {
                ex11.printStackTrace();
            }
        }
        // Marks the loop as finished for stop and allows start again.
        this.runState = 2;
        this.started = false;
    }
    
    /**
     * Completes a connect attempt. A pending reconnect (state 1) becomes state 2 and uses up one
     * retry, and the listener receives the result code. On 0, login message 57 is queued, built as
     * loginInfo, "~", then cpcPath or an empty string. On 5 for type 2, the session resends its
     * last request. Success also resets errorCode to -1, so the next read failure is reported.
     */
    private void handleConnectResult(final byte b) {
        if (this.connectType == 2) {
            this.client.busy = 0;
        }
        if (this.sessionState == 1) {
            this.sessionState = 2;
            --this.remainingRetries;
        }
        this.client.listener.onCommand(b, this.connectType);
        if (b == 0 || b == 5) {
            System.currentTimeMillis();
            this.errorCode = -1;
            if (b == 0) {
                final OutputMessage messageType1;
                (messageType1 = createMessageType1(57)).writeString(new StringBuffer().append(new StringBuffer().append(this.client.getSession().loginInfo).append("~").toString()).append((this.client.cpcPath == null) ? "" : this.client.cpcPath).toString());
                this.sendMessage(messageType1);
            }
            else if (b == 5 && this.connectType == 2) {
                this.client.resendLast();
            }
        }
    }
    
    /**
     * Type 1 id 55 resets the heartbeat's ping, and type 1 id 28 configures the session. Any other
     * type 1 id falls through to client.handleMessage together with types 2 and 3; other types are
     * dropped. Id 55 with no heartbeat, and id 28 for a connect type other than 1 or 2, stop here
     * without being handed on.
     */
    private void dispatchMessage(final InputMessage inputMessage) throws IOException {
        switch (inputMessage.type) {
            case 1: {
                if (inputMessage.getMsgId() == 55) {
                    inputMessage.readInt();
                    if (this.heartbeat != null) {
                        this.heartbeat.resetPing();
                        return;
                    }
                    break;
                }
                if (inputMessage.getMsgId() == 28) {
                    final int int1 = inputMessage.readInt();
                    String s = null;
                    // Only a first int of 16 brings the extra fields. Otherwise s stays null and
                    // ackMode becomes 1.
                    if (int1 == 16) {
                        s = inputMessage.readString();
                    }
                    this.ackMode = "true".equals(s) ? (byte)2 : (byte)1;
                    if (int1 == 16 && this.ackMode == 2) {
                        this.windowSize = inputMessage.readInt();
                    }
                    else if (this.ackMode == 1 && this.readBuffer != null) {
                        this.readBuffer = null;
                    }
                    if (int1 == 16) {
                        long n = 20000L;
                        int int2 = 1;
                        // defaults stay when the fields are missing
                        try {
                            n = inputMessage.readLong();
                            int2 = inputMessage.readInt();
                        }
                        catch (IOException ex) {}
                        this.timeoutMillis = n;
                        this.retryCount = int2;
                    }
                    if (this.connectType == 1) {
                        this.client.getSession().onServerReady();
                        return;
                    }
                    if (this.connectType == 2) {
                        this.client.listener.onClose();
                        return;
                    }
                    break;
                }
                // other platform messages are handed on like engine and logic messages
            }
            case 2:
            case 3: {
                this.client.handleMessage(inputMessage);
            }
        }
    }
    
    /**
     * Counts received bytes and queues one ack per windowSize bytes, carrying the excess over.
     * Example: with windowSize 1400 and the counter at 1390, a 13-byte header makes 1403, so an
     * ack is queued and the counter becomes 3. Mode 1 counts nothing.
     */
    private void updateWindow(final int n) {
        if (this.ackMode == 1) {
            return;
        }
        this.ackCounter += n;
        final int ackCounter;
        if ((ackCounter = this.ackCounter - this.windowSize) >= 0) {
            this.sendMessage(ConnectionThread.ackMessage);
            this.ackCounter = ackCounter;
        }
    }
    
    /**
     * Reads exactly length bytes in chunks of at most 4096; a length of 10000 takes 4096, 4096 and
     * 1808. readFully throws EOFException if the stream ends first.
     */
    private static byte[] readPayload(final DataInputStream input, final int length) throws IOException {
        final byte[] chunk = new byte[Math.min(length, 4096)];
        final ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            final int n = Math.min(remaining, chunk.length);
            input.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
    
    /**
     * Big-endian: the bytes 00 00 01 02 give 258.
     */
    private static int readBigEndianInt(final byte[] array, int n) {
        return ((array[n++] & 0xFF) << 24) + ((array[n++] & 0xFF) << 16) + ((array[n++] & 0xFF) << 8) + ((array[n] & 0xFF) << 0);
    }
    
    /**
     * These static accessors give other classes in the package the server-supplied timeout and
     * retry count, the current error code and the two queues.
     */
    static long getTimeoutMillis(final ConnectionThread connectionThread) {
        return connectionThread.timeoutMillis;
    }
    
    static byte getErrorCode(final ConnectionThread connectionThread) {
        return connectionThread.errorCode;
    }
    
    static int getRetryCount(final ConnectionThread connectionThread) {
        return connectionThread.retryCount;
    }
    
    /**
     * Does nothing unless client.closing is set. The packet is rebuilt only when it is absent or
     * the session's userId has changed, and it stays null while the id is null or "none". It is
     * written straight to the channel's output at most once per 60000 ms of the supplied time. The
     * timestamp advances even when there is no packet or stream, and write failures are only
     * printed.
     */
    static void sendUserIdPacket(final ConnectionThread connectionThread, final long lastUserIdSentTime) {
        final long n = lastUserIdSentTime;
        if (connectionThread.client.closing) {
            if (connectionThread.userIdPacket == null || !connectionThread.lastUserId.equals(connectionThread.client.getSession().userId)) {
                connectionThread.userIdPacket = null;
                if (connectionThread.client.getSession().userId != null && !"none".equals(connectionThread.client.getSession().userId)) {
                    // prefix followed by the user id, cut or padded with spaces to 10 bytes
                    connectionThread.userIdPacket = new byte[10 + ConnectionThread.userIdPrefix.length];
                    System.arraycopy(ConnectionThread.userIdPrefix, 0, connectionThread.userIdPacket, 0, ConnectionThread.userIdPrefix.length);
                    connectionThread.lastUserId = connectionThread.client.getSession().userId;
                    final byte[] bytes;
                    final int length = (bytes = connectionThread.client.getSession().userId.getBytes()).length;
                    // Example: the id abc copies 3 bytes, and the loop below fills the other 7
                    // with 32; an id of 12 bytes keeps only its first 10.
                    System.arraycopy(bytes, 0, connectionThread.userIdPacket, ConnectionThread.userIdPrefix.length, Math.min(length, 10));
                    if (length < 10) {
                        for (int i = ConnectionThread.userIdPrefix.length + length; i < ConnectionThread.userIdPrefix.length + 10; ++i) {
                            connectionThread.userIdPacket[i] = 32;
                        }
                    }
                }
            }
            // lastUserIdSentTime starts at 0, so the first call with a value of at least 60000
            // sends at once.
            if (n - connectionThread.lastUserIdSentTime >= 60000L) {
                connectionThread.lastUserIdSentTime = n;
                DataOutputStream outputStream = null;
                try {
                    outputStream = connectionThread.getOutputStream();
                }
                catch (IOException ex) {}
                if (connectionThread.userIdPacket != null && outputStream != null) {
                    try {
                        outputStream.write(connectionThread.userIdPacket);
                        outputStream.flush();
                    }
                    catch (IOException ex2) {
                        ex2.printStackTrace();
                    }
                }
            }
        }
    }
    
    static RingQueue getResendQueue() {
        return ConnectionThread.resendQueue;
    }
    
    static RingQueue getSendQueue() {
        return ConnectionThread.sendQueue;
    }
}
