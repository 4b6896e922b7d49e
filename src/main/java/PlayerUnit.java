/**
 * Anything placed on the map: its position, its type (which is also its FrameTable frame: the
 * frame's width and height are the unit's size) and the band at its feet that collides with
 * others. create() turns the unit types of the stage maps into objects.
 */
public class PlayerUnit {
    /**
     * For each objective kind, the units that Level.loadLevel counts into Level.progress: bit g
     * for a person or creature of group g, bit 0 for a frame-52 item.
     */
    private static final int[] COUNTED = {0x02, 0x04, 0x01, 0x80, 0x86, 0x02, 0x04, 0x08, 0x20, 0x80, 0xae, 0xae, 0};

    public int x;
    public int y;
    public int type;
    public byte frame;
    public int hitTop;
    public int hitBottom;
    /** The cell that holds the unit; null while it is off the map. */
    public Tile tile;
    /** The item shown over the unit while markTimer runs. */
    public int mark;
    public int markTimer;

    public PlayerUnit(int x, int y, int type) {
        this.x = x;
        this.y = y;
        this.type = type;
        frame = (byte) type;
        hitBottom = FrameTable.heights[frame];
        // The band is the lowest 8 pixels of the frame, or all of it when shorter: a frame 20 high
        // collides from 12 to 20.
        hitTop = Math.max(hitBottom - 8, 0);
    }

    public static final PlayerUnit create(int x, int y, int type) {
        switch (type) {
            case 6:
                return new Vehicle(x, y);
            case 10:
            case 11:
            case 55:
                return new Collectible(x, y, type);
            case 12:
                return new Hud(x, y, type);
        }
        // Types 0 to 7 other than 6 become the player, people or creatures.
        if (type < 8) {
            return new PlayerData(x, y, type);
        }
        return new PlayerUnit(x, y, type);
    }

    public void draw() {
        drawFrame(frame, x - Level.scrollX, y - Level.scrollY);
        if (markTimer > 0) {
            EnemyData.show(mark, x, y);
        }
    }

    static final void drawFrame(int frame, int screenX, int screenY) {
        GameScreen.graphics.setClip(screenX, screenY, FrameTable.widths[frame], FrameTable.heights[frame]);
        // The sheet is shifted by the frame's offsets so that the clip cuts out just this frame.
        GameScreen.drawImage(FrameTable.getImage((byte) frame), screenX - FrameTable.offsetsX[frame], screenY - FrameTable.offsetsY[frame]);
    }

    /**
     * The unit's update for one frame, run by its cell. On a vehicle stage a unit that the view
     * has left behind is lost.
     */
    public void updateOverlay() {
        if (markTimer > 0) {
            markTimer--;
        }
        if (Level.levelType == 6 && y > Level.scrollY + GameScreen.screenHeight) {
            lose();
        }
    }

    /**
     * Lets go of what is attached to the unit: here, the item shown over it.
     */
    public void releaseOverlay() {
        markTimer = 0;
    }

    final void remove() {
        if (tile != null) {
            tile.items.removeElement(this);
            tile = null;
        }
    }

    /**
     * Takes the unit off the map for good. When the stage's objective counted it, there is one
     * fewer to reach the goal with.
     */
    final void lose() {
        remove();
        // Only a frame-52 item (bit 0) or a unit with a group can count; anything else leaves
        // progress alone.
        int bit = frame == 52 ? 0 : -1;
        if (this instanceof PlayerData && ((PlayerData) this).group != 0) {
            bit = ((PlayerData) this).group;
        }
        // The stage's entry in stageConfig picks the objective kind: under 0xae, groups 1, 2, 3, 5
        // and 7 count.
        if (bit >= 0 && (COUNTED[Level.stageConfig[Level.stageOffset]] >> bit & 1) != 0) {
            Level.progress--;
        }
    }
}
