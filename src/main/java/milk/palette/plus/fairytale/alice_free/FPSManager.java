package milk.palette.plus.fairytale.alice_free;

/**
 * Keeps frames to a fixed rate: state() tells how long to sleep after each frame.
 */
public class FPSManager {
    private final long frameNanos;
    private long last = System.nanoTime();

    public FPSManager(int fps) {
        frameNanos = 1000000000L / fps;
    }

    /**
     * Nanoseconds left of this frame's share since the previous call, 0 when the frame already
     * took longer.
     */
    public long state() {
        long now = System.nanoTime();
        long sleep = Math.max(0, frameNanos - (now - last));
        last = now + sleep;
        return sleep;
    }
}
