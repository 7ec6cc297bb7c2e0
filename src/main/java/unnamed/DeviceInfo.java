package unnamed;

/**
 * Handset identity sent to the front end. imei stays null when the handset does not give it.
 */
public final class DeviceInfo {
    public static String imei;

    static {
        // Handsets publish the IMEI under maker-specific system properties; the first one found
        // is kept.
        String[] keys = {"com.nokia.mid.imei", "com.sonyericsson.imei", "phone.imei", "com.samsung.imei",
                "com.siemens.imei", "com.motorola.IMEI", "IMEI"};
        for (int i = 0; i < keys.length && (imei == null || imei.length() == 0); i++) {
            try {
                imei = System.getProperty(keys[i]);
            } catch (Exception e) {
            }
        }
    }
}
