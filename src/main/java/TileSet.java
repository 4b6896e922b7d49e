import java.io.DataInputStream;
import java.io.IOException;

/**
 * The map's spawn points: where the reinforcements that a full alert calls appear.
 */
public final class TileSet {
    /**
     * Both arrays are static, so each new TileSet replaces the spawn points of the one before.
     */
    private static short[] pointsX;
    private static short[] pointsY;

    public TileSet(int count, DataInputStream input) throws IOException {
        pointsX = new short[count];
        pointsY = new short[count];
        for (int i = 0; i < count; i++) {
            // Each point is read as x then y, one pair per point.
            pointsX[i] = DataReader.readShort(input);
            pointsY[i] = DataReader.readShort(input);
        }
    }

    public static final void clear() {
        pointsX = null;
        pointsY = null;
    }

    /**
     * The spawn point nearest (x, y); with hidden, the nearest one out of view when there is one.
     */
    public static final int[] pickNear(int x, int y, boolean hidden) {
        int found = -1;
        int best = 0;
        // With hidden, pass 0 looks only at points out of view, and pass 1 runs only if none was
        // found. Without hidden, only pass 1 runs, and every point counts.
        for (int pass = hidden ? 0 : 1; found < 0 && pass < 2; pass++) {
            for (int i = 0; i < pointsX.length; i++) {
                boolean inView = pointsX[i] >= Level.scrollX && pointsX[i] < Level.scrollX + GameScreen.screenWidth
                        && pointsY[i] >= Level.scrollY && pointsY[i] < Level.scrollY + GameScreen.screenHeight;
                int distance = DataReader.distance(x, pointsX[i], y, pointsY[i]);
                if ((pass == 1 || !inView) && (found < 0 || distance < best)) {
                    found = i;
                    best = distance;
                }
            }
        }
        // Needs at least one point. With none, found stays -1 and this index throws.
        return new int[] {pointsX[found], pointsY[found]};
    }

    /**
     * Where a reinforcement for a vehicle stage appears: out of view ahead of the unit.
     */
    public static final int[] pickFor(PlayerData unit) {
        // Aims half a screen above the view's top edge: scrollY 400 with a 128-high screen gives
        // 336.
        return pickNear(unit.x, Level.scrollY - (GameScreen.screenHeight >> 1), true);
    }
}
