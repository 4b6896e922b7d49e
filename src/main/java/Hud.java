/**
 * A crate on the vehicle stages' maps: a load that the vehicle's hand carries and drops off. The
 * count of crates dropped off in the stage is the number the HUD shows on those stages.
 */
public final class Hud extends PlayerUnit {
    public static int delivered;

    public Hud(int x, int y, int type) {
        super(x, y, type);
    }

    /**
     * reset and clear both set the count back to zero.
     */
    public static final void reset() {
        delivered = 0;
    }

    public static final void clear() {
        delivered = 0;
    }
}
