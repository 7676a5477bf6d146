package player.bridge;

public interface PlaybackListener {
    public void onCompletion();
    public void onError(int what, int extra, String message);
    public void onProgress(long pos, long duration);
    public void onPause();
    public void onStart();
    public void onStop();
}
