package unnamed;

/**
 * A front-end option box: title, the options offered (each an FE page action) and key/value
 * settings such as "szx" and "result". Filled by SyncClient, shown by
 * LoginController.handleServerInfo.
 */
public final class RoleData {
    public String name;
    public ItemData[] variants;
    public StringPair[] requirements;
}
