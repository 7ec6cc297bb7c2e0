package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * Raw TCP socket wrapper with connect retries.
 */
final class SocketClient {
	// Socket connection state constants
	static final byte STATE_NONE = 0;
	static final byte STATE_CONNECTING = 1;
	static final byte STATE_CONNECTED = 2;
	static final byte STATE_DISCONNECTING = 3;
	/**
	 * Only used by setState, which locks it and does nothing else.
	 */
	private final Object lock = new byte[0];
	private SocketConnection connection;
	private String address;
	private DataInputStream input;
	private DataOutputStream output;
	/**
	 * Total attempts are maxRetries + 1, so 0 means a single try.
	 */
	private int maxRetries;

	public SocketClient(int retryCount) {
		this.maxRetries = retryCount;
	}

	/**
	 * Opens a direct TCP socket connection to the server.
	 * @param serverAddress server address in host:port form
	 * @return true on success
	 */
	public final boolean connect(String serverAddress) throws IOException {
		this.address = serverAddress;
		return this.openConnection();
	}

	private boolean openConnection() throws IOException {
		if (address == null || address.length() <= 0 || address.indexOf(":") == -1) {
			System.err.println("#非法服务器地址格式！" + this.address);
			return false;
		}
		String protocol = "socket://";
		// Build the connection URL
		StringBuffer url = new StringBuffer();
		// Append protocol prefix
		if (!this.address.startsWith(protocol)) {
			url.append(protocol);
		}
		// Append server address
		url.append(this.address);
		// A stream that fails to open lands in a catch whose disconnect nulls the connection, so a
		// half-open socket is retried, never returned.
		int attempt = 0;
		setState(STATE_CONNECTING);
		do {
			// Attempt to connect
			try {
				// The false flag means no timeout exceptions are requested from the open call.
				connection = (SocketConnection) Connector.open(url.toString().trim(), Connector.READ_WRITE, false);
				if (connection != null) {
					// A non-zero DELAY keeps small-write batching on, LINGER holds close up to 5 s
					// for unsent data, and KEEPALIVE 0 turns keepalive off.
					connection.setSocketOption(SocketConnection.DELAY, 10);
					connection.setSocketOption(SocketConnection.LINGER, 5);
					connection.setSocketOption(SocketConnection.KEEPALIVE, 0);
					input = connection.openDataInputStream();
					output = connection.openDataOutputStream();
				}
			} catch (ConnectionNotFoundException e) {
				e.printStackTrace();
				try {
					disconnect();
				} catch (IOException e1) {
				} catch (Exception e1) {
				}
				// On the last attempt the failure is rethrown instead of returning false.
				if (attempt >= maxRetries) {
					throw e;
				}
			} catch (SecurityException e) {
				// 未获取权限?
				e.printStackTrace();
				try {
					disconnect();
				} catch (IOException e1) {
				} catch (Exception e1) {
				}
				if (attempt >= maxRetries) {
					throw e;
				}

			} catch (IOException e) {
				// Connection failed - clean up and retry
				e.printStackTrace();
				try {
					disconnect();
				} catch (IOException e1) {
				} catch (Exception e1) {
				}
				if (attempt >= maxRetries) {
					throw e;
				}
			}

			// Stop once connected or out of attempts
			if ((connection != null && input != null && output != null) || attempt >= maxRetries) {
				break;
			}
			// Wait and retry
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			attempt++;
		}
		while (connection == null);

		// Return success or failure
		if (connection == null) {
			return false;
		} else {
			setState(STATE_CONNECTED);
			return true;
		}
	}

	public final void disconnect() throws IOException {
		setState(STATE_DISCONNECTING);
		try {
			if (input != null) {
				input.close();
			}
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} finally {
				try {
					if (connection != null) {
						connection.close();
					}
				} finally {
					setState(STATE_NONE);
					try {
						Thread.sleep(10L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Fields are nulled once every close has been attempted, and isConnected relies on them
					// being null.
					connection = null;
					input = null;
					output = null;
				}
			}
		}
	}

	public final boolean isConnected() {
		return connection != null && input != null && output != null;
	}

	public final DataInputStream getInput() {
		return this.input;
	}

	public final DataOutputStream getOutput(boolean resend) {
		return this.output;
	}

	/** Connection state hook; the state is not stored */
	private final void setState(byte nextState) {
		synchronized (lock) {
		}
	}

}
