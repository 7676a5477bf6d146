package player.bridge;

/**
 * Hands the app's hidden strings through unchanged.
 */
public final class Decoder {
    public static String decode(String text) {
        return text;
    }
}
