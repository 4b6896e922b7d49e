import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One cell of the map: its floor and the units whose feet stand in it.
 */
public final class Tile {
    public Vector items = new Vector();
    private int x;
    private int y;
    /**
     * -1 until a record gives a floor; no floor is drawn then.
     */
    private byte floor = -1;
    /** Where drawing in order of the units' feet has got to. */
    private int next;

    public Tile(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * One record: the floor frame (-1 keeps the floor read before), the number of units, and for
     * each unit its type and where it stands in the cell. Units go into the cell under their
     * feet, which may be another one.
     */
    public final void read(DataInputStream input) throws IOException {
        byte ground = input.readByte();
        if (ground >= 0) {
            floor = ground;
        }
        // Up to 255 units per record, each at an offset of 0 to 255 pixels from the cell's corner.
        for (int count = input.readUnsignedByte(); count > 0; count--) {
            int type = input.readUnsignedByte();
            PlayerUnit unit = PlayerUnit.create(x + input.readUnsignedByte(), y + input.readUnsignedByte(), type);
            Level.tileAtSprite(unit).place(unit);
        }
    }

    public final void place(PlayerUnit unit) {
        items.addElement(unit);
        // A unit must not already be in a cell: place does not take it out of the old one.
        unit.tile = this;
    }

    /**
     * A unit calls the others in this cell: the watchers among them that have seen nothing yet
     * take the state it calls for.
     */
    public final void register(PlayerUnit unit, int kind) {
        for (int i = 0; i < items.size(); i++) {
            Object other = items.elementAt(i);
            if (other != unit && other instanceof PlayerData && ((PlayerData) other).state == 0 && ((PlayerData) other).hostile()) {
                ((PlayerData) other).setState(kind);
            }
        }
    }

    /**
     * Updates every unit in the cell; those whose feet left it go to Level.sprites to be placed
     * again.
     */
    public final void update() {
        // Going backwards, a unit that removes itself does not make the loop skip the next one;
        // the size check covers updates that remove more.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (i >= items.size()) {
                continue;
            }
            PlayerUnit unit = (PlayerUnit) items.elementAt(i);
            unit.updateOverlay();
            // A unit removed or moved during its own update is left alone; one whose feet left
            // this cell waits in Level.sprites to be placed again.
            if (unit.tile == this && Level.tileAtSprite(unit) != this) {
                unit.remove();
                Level.sprites[Level.spriteCount++] = unit;
            }
        }
    }

    public final void draw() {
        if (floor >= 0) {
            PlayerUnit.drawFrame(floor, x - Level.scrollX, y - Level.scrollY);
        }
    }

    private static int feet(Object unit) {
        return ((PlayerUnit) unit).y + ((PlayerUnit) unit).hitBottom;
    }

    /**
     * Orders the units by their feet and gives the first one's, or -1 for an empty cell.
     */
    public final int firstFeet() {
        // Insertion sort, stable: units with equal feet keep their order.
        for (int i = 1; i < items.size(); i++) {
            Object unit = items.elementAt(i);
            int j = i;
            while (j > 0 && feet(items.elementAt(j - 1)) > feet(unit)) {
                j--;
            }
            items.removeElementAt(i);
            items.insertElementAt(unit, j);
        }
        next = 0;
        // Feet above the world are clamped to 0, so -1 only ever means an empty cell.
        return items.isEmpty() ? -1 : Math.max(feet(items.elementAt(0)), 0);
    }

    /**
     * Draws the next unit in order and gives the feet of the one after it, or -1 when all are
     * drawn.
     */
    public final int drawNext() {
        ((PlayerUnit) items.elementAt(next++)).draw();
        // firstFeet must come first; next walks the order it set up.
        return next < items.size() ? Math.max(feet(items.elementAt(next)), 0) : -1;
    }

    /**
     * The nearest unit that the player can act on: a closed box, or a person or creature that is
     * neither caught, following, nor leaving.
     */
    public final PlayerUnit nearestTo(PlayerData data) {
        PlayerUnit found = null;
        int best = 0;
        for (int i = 0; i < items.size(); i++) {
            PlayerUnit unit = (PlayerUnit) items.elementAt(i);
            boolean open = unit instanceof Collectible && ((Collectible) unit).state == 0
                    || unit instanceof PlayerData && !((PlayerData) unit).companion && ((PlayerData) unit).state != 9;
            // Distances run between top-left corners; on a tie the earlier unit is kept.
            int distance = DataReader.distance(data.x, unit.x, data.y, unit.y);
            if (unit != data && open && (found == null || distance < best)) {
                found = unit;
                best = distance;
            }
        }
        return found;
    }

    /**
     * Whether a unit stands in the way of another: the target, followers, units that are
     * leaving and those caught do not.
     */
    private static boolean solid(PlayerUnit unit, PlayerUnit mover) {
        if (unit == mover || unit instanceof Pickup) {
            return false;
        }
        // Apart from the target, units that are not people or creatures always stand in the way.
        return !(unit instanceof PlayerData) || !((PlayerData) unit).companion && ((PlayerData) unit).state != 9
                && ((PlayerData) unit).state != 18;
    }

    public final PlayerUnit nearestSprite(int left, int top, int right, int bottom, PlayerUnit mover) {
        return overlap(left, top, right, bottom, mover, true);
    }

    public final PlayerUnit findOverlapIn(int left, int top, int right, int bottom, PlayerUnit mover) {
        return overlap(left, top, right, bottom, mover, false);
    }

    /**
     * A unit in the way whose feet overlap the box: the nearest one, or the first found.
     */
    private PlayerUnit overlap(int left, int top, int right, int bottom, PlayerUnit mover, boolean nearest) {
        PlayerUnit found = null;
        int best = 0;
        for (int i = 0; i < items.size(); i++) {
            PlayerUnit unit = (PlayerUnit) items.elementAt(i);
            // The band is narrowed by 4 pixels on the left and 3 on the right and spans hitTop to
            // hitBottom.
            if (solid(unit, mover) && overlaps(left, top, right, bottom, unit.x + 4, unit.y + unit.hitTop,
                    unit.x + FrameTable.widths[unit.frame] - 3, unit.y + unit.hitBottom)) {
                int distance = DataReader.distance(mover.x, unit.x, mover.y, unit.y);
                if (found == null || distance < best) {
                    found = unit;
                    best = distance;
                }
                if (!nearest) {
                    break;
                }
            }
        }
        return found;
    }

    /**
     * The nearest unit in the way that the line from (x, y) along (dx, dy) passes through; its
     * distance from (x, y) goes to Level.lastDistance.
     */
    public final PlayerUnit nearestHit(int x, int y, int dx, int dy, PlayerUnit viewer) {
        PlayerUnit found = null;
        int length = dx * dx + dy * dy;
        for (int i = 0; i < items.size(); i++) {
            PlayerUnit unit = (PlayerUnit) items.elementAt(i);
            int halfWidth = FrameTable.widths[unit.frame] >> 1;
            int halfHeight = FrameTable.heights[unit.frame] >> 1;
            int centerX = unit.x + halfWidth;
            int centerY = unit.y + halfHeight;
            // The point of the line nearest the unit's centre, as a fraction of 256.
            int along = length == 0 ? 0 : Math.max(0, Math.min(256, ((centerX - x) * dx + (centerY - y) * dy) * 256 / length));
            // along is clamped to 0..256 so the point stays on the segment: dx 100, dy 0 and a
            // centre 50 ahead give 5000 * 256 / 10000 = 128, halfway.
            int pointX = x + dx * along / 256 - centerX;
            int pointY = y + dy * along / 256 - centerY;
            int distance = DataReader.distance(x, centerX, y, centerY);
            // Within one call the first hit sets Level.lastDistance and later hits must be nearer.
            if (solid(unit, viewer) && pointX <= halfWidth && pointX >= -halfWidth && pointY <= halfHeight
                    && pointY >= -halfHeight && (found == null || distance < Level.lastDistance)) {
                found = unit;
                Level.lastDistance = distance;
            }
        }
        return found;
    }

    public final void clear() {
        for (int i = 0; i < items.size(); i++) {
            ((PlayerUnit) items.elementAt(i)).releaseOverlay();
            ((PlayerUnit) items.elementAt(i)).tile = null;
        }
        items.removeAllElements();
    }

    public static final boolean overlaps(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        // Edges are inclusive: boxes that only touch still overlap.
        return left1 <= right2 && left2 <= right1 && top1 <= bottom2 && top2 <= bottom1;
    }

    /**
     * Whether the target stands in a cell of the view.
     */
    public static final boolean targetInTile(Pickup target) {
        int column = target.x / Level.tileWidth;
        int row = (target.y + target.hitBottom) / Level.tileHeight;
        return column >= Level.firstColumn && column <= Level.lastColumn && row >= Level.firstRow && row <= Level.lastRow;
    }
}
