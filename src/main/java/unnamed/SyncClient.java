package unnamed;

/**
 * Client of the front-end platform, on the connection with connectType 1.
 */
public final class SyncClient {
}
