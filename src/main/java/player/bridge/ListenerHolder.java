/*
 * One static slot; the listener assigned last gets the player's progress reports.
 */
package player.bridge;

public class ListenerHolder {
    public static ProgressListener listener;
}
