import javax.microedition.lcdui.Image;

/**
 * An item. The statics describe the ten items: their icons (one sheet, one cell wide and ten
 * cells high), their prices (0: not for sale) and the most of each that a player can hold. An
 * instance is either the hand of the player or the vehicle, holding item slot and, on the
 * vehicle, the unit it carries; or an item shown over the world for one frame, kept in Pools
 * between uses.
 */
public final class EnemyData extends PlayerUnit {
    public static Image spriteSheet = DataReader.loadImage(5);
    public static final short[] costs = {0, 10, 15, 25, 5, 20, 10, 15, 0, 0};
    /**
     * A maximum of 0 means the item has no counter: PlayerData sets its ammo to -1, which is never
     * spent.
     */
    public static final byte[] maxLevels = {0, 5, 5, 5, 9, 3, 5, 5, 3, 3};
    /** The groups each item catches, bit g for group g. */
    private static final int[] CATCHES = {0, 0x86, 0x28, 0xac, 0x28, 0xae, 0x20, 0x2a, 0x84, 0xae};

    public int slot;
    public PlayerUnit held;
    private PlayerData owner;

    public EnemyData(PlayerData owner) {
        super(0, 0, 54);
        this.owner = owner;
    }

    static final void show(int slot, int x, int y) {
        EnemyData effect = Pools.take();
        effect.slot = slot;
        effect.x = x;
        effect.y = y;
        effect.queue();
    }

    private void queue() {
        // With the effect list full the icon is not shown and the effect goes straight back to the
        // pool.
        if (Level.effectCount < Level.effects.length) {
            Level.effects[Level.effectCount++] = this;
        } else {
            Pools.put(this);
        }
    }

    /**
     * Shows the item's icon above where it was queued, once the world is drawn, and goes back to
     * the pool.
     */
    public final void release() {
        int screenX = x - Level.scrollX;
        int screenY = y - Level.scrollY - Level.cellHeight;
        GameScreen.graphics.setClip(screenX, screenY, Level.cellWidth, Level.cellHeight);
        // The sheet is shifted up by slot cells so that only that slot's icon falls in the
        // one-cell clip, one cell above the queued point.
        GameScreen.drawImage(spriteSheet, screenX, screenY - Level.cellHeight * slot);
        Pools.put(this);
    }

    /**
     * Acts with the hand on a unit. An item from pickupFront or pickupBack goes into the hand.
     * The vehicle carries a crate, a frame-52 item or a person or creature; a crate it carries
     * goes back onto the map for the new load. On foot the unit must be within reach: a box is
     * opened, a person or creature that the item in hand catches is caught, spending one of the
     * item, and with no item in hand a person who has not seen the player follows. Returns
     * whether the hand is done with the unit.
     */
    public final boolean take(PlayerUnit unit) {
        if (unit instanceof EnemyData) {
            // An offered item only changes the slot in hand; the offered effect is queued to show
            // its icon and then returns to the pool.
            slot = ((EnemyData) unit).slot;
            ((EnemyData) unit).queue();
            return false;
        }
        if (unit == null) {
            return false;
        }
        if (owner instanceof Vehicle) {
            if (unit instanceof Hud || unit.frame == 52 || unit instanceof PlayerData) {
                if (held != null) {
                    // The earlier load goes back into the cell under it before the new one is
                    // taken.
                    Level.tileAtSprite(held).place(held);
                }
                held = unit;
                unit.remove();
                if (unit instanceof PlayerData) {
                    ((PlayerData) unit).setState(17);
                }
            }
            return false;
        }
        int dx = unit.x - owner.x;
        int dy = unit.y + unit.hitBottom - owner.y - owner.hitBottom;
        if (dx > 32 || dx < -32 || dy > 32 || dy < -32) {
            return false;
        }
        if (unit instanceof Collectible) {
            return open((Collectible) unit);
        }
        if (!(unit instanceof PlayerData)) {
            return false;
        }
        PlayerData data = (PlayerData) unit;
        // Bit group of CATCHES[slot] must be set: 0x86 holds bits 1, 2 and 7, so item 1 catches
        // groups 1, 2 and 7.
        if ((CATCHES[slot] >> data.group & 1) != 0 && PlayerData.ammo[slot] != 0) {
            if (PlayerData.ammo[slot] > 0) {
                PlayerData.ammo[slot]--;
            }
            data.setState(9);
            data.mark = slot;
            data.markTimer = 20;
            data.score(true);
            return true;
        }
        // Only the empty hand (slot 0) leads, only an idle unit, and never beyond three followers.
        if (slot == 0 && data.state == 0 && (data.group == 1 || data.group == 2 || data.group == 7) && Level.followerCount < 3) {
            data.follow();
            return true;
        }
        return false;
    }

    /**
     * A cage lets its prisoner out to follow the player; a box gives gold (53) or one of item 9
     * (54) and is gone.
     */
    private boolean open(Collectible box) {
        if (box.overlay != null) {
            // With three followers the cage stays shut and the hand is not done.
            if (Level.followerCount == 3) {
                return false;
            }
            PlayerData prisoner = (PlayerData) box.overlay;
            Level.tileAtSprite(prisoner).place(prisoner);
            prisoner.follow();
            box.state = 1;
            box.releaseOverlay();
            return true;
        }
        if (box.payload[0] == 53) {
            Level.gold += 10;
        } else if (PlayerData.ammo[9] < maxLevels[9]) {
            // One of item 9 is given only below its maximum; the box goes either way.
            PlayerData.ammo[9]++;
            show(9, box.x, box.y);
        }
        box.remove();
        return true;
    }

    /**
     * Drops off what the vehicle carries: each load counts, and so does what it is.
     */
    public final void drop() {
        if (held == null) {
            return;
        }
        Level.loadsDelivered++;
        if (held instanceof PlayerData) {
            ((PlayerData) held).score(true);
        } else {
            Level.gold += 5;
            if (held.frame == 52) {
                Level.sacksDelivered++;
            } else if (held instanceof Hud) {
                Hud.delivered++;
            }
        }
        held = null;
    }
}
