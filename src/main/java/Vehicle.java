/**
 * The vehicle of the vehicle stages (level type 6). It rides up the world as fast as the view
 * scrolls, the arrows steer it within the view, and it carries one load at a time in its hand.
 * The stage ends when it reaches the top of the world or its fuel runs out.
 */
public final class Vehicle extends PlayerData {
    public static int fuel;
    public int heading;
    private int speedX;
    private int speedY;

    public Vehicle(int x, int y) {
        super(x, y, 6);
        hitTop = 0;
        fuel = 99;
        // The vehicle makes itself Level's companion as soon as it is built.
        Level.companion = this;
    }

    /**
     * Heading 0 lowers speedX, 1 raises it, 2 lowers speedY, and any other value raises speedY.
     * Each call adds 2, capped at a magnitude of 4.
     */
    public final void steer() {
        if (heading == 0) {
            speedX = Math.max(speedX - 2, -4);
        } else if (heading == 1) {
            speedX = Math.min(speedX + 2, 4);
        } else if (heading == 2) {
            speedY = Math.max(speedY - 2, -4);
        } else {
            speedY = Math.min(speedY + 2, 4);
        }
    }

    public final void brake() {
        speedX = 0;
        speedY = 0;
    }

    public final void applyPhysics() {
        x = Math.max(0, Math.min(x + speedX, Level.worldWidth - FrameTable.widths[frame]));
        // Subtracting the scroll moves the vehicle up with the view. The clamp keeps its frame
        // inside the view's rows.
        y = Math.max(Level.scrollY, Math.min(y + speedY - Level.scrollStep - Level.extraScroll,
                Level.scrollY + GameScreen.screenHeight - FrameTable.heights[frame]));
        // Friction takes 1 per pass toward zero, so one steer from rest moves 2 and then 1 pixel
        // before the vehicle stops.
        speedX -= speedX > 0 ? 1 : speedX < 0 ? -1 : 0;
        speedY -= speedY > 0 ? 1 : speedY < 0 ? -1 : 0;
        if (hand.held != null) {
            // This centres the load on the vehicle, since the shift applies to the difference:
            // widths 24 and 8 give an offset of 8.
            hand.held.x = x + (FrameTable.widths[frame] - FrameTable.widths[hand.held.frame] >> 1);
            hand.held.y = y + (FrameTable.heights[frame] - FrameTable.heights[hand.held.frame] >> 1);
        }
        displayValue = Hud.delivered;
        // One unit every 8th frame, so a full 99 lasts about 792 frames.
        if ((GameScreen.frameCounter & 7) == 0 && fuel > 0) {
            fuel--;
        }
        // A y of 0 or less is the top of the world.
        if (y <= 0 || fuel == 0) {
            Level.menuOpen = true;
        }
    }

    public final void draw() {
        super.draw();
        if (hand.held != null) {
            hand.held.draw();
        }
    }

    /**
     * The unit just above the vehicle, and the one just below it.
     */
    public final PlayerUnit pickupFront() {
        return reach(-12);
    }

    public final PlayerUnit pickupBack() {
        return reach(12);
    }

    /**
     * Negative offsets probe above the vehicle, which is ahead as it rides up. y is put back
     * before returning.
     */
    private PlayerUnit reach(int offset) {
        y += offset;
        PlayerUnit unit = Level.findNearbyOverlap(this);
        y -= offset;
        return unit;
    }
}
