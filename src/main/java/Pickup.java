/**
 * The target of a stage on foot: the exit by which the player and the followers leave. Once the
 * objective is met, a marker blinks above it.
 */
public final class Pickup extends PlayerUnit {
    private int blink;

    public Pickup(int x, int y, int type) {
        super(x, y, type);
        hitTop = 0;
    }

    public final void update() {
        // Shown four updates of every eight: blink values 4 to 7, 12 to 15, and so on.
        if (Level.objectiveMet && (++blink & 4) != 0) {
            drawFrame(37, x - Level.scrollX + (FrameTable.widths[frame] - FrameTable.widths[37] >> 1), y - Level.scrollY - FrameTable.heights[37] - 4);
        }
    }
}
