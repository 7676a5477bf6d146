package player.bridge;

/**
 * The remote config URLs MainActivity tries in order. The setting "player.config.urls" (comma
 * separated) points them at a config server; the default is the stand-in on this machine.
 */
public final class StringTable {
    public static String[] getEncodedStrings() {
        return System.getProperty("player.config.urls", "http://127.0.0.1:18080/config.json").split(",");
    }
}
