/*
 * Holds the player-state enum used by SuperPlayerView.
 */
package com.tencent.liteav.demo.superplayer;

public class SuperPlayerDef {
    public enum PlayerState {
        PLAYING, PAUSE, LOADING, END
    }
}
