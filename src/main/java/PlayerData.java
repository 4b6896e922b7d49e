import javax.microedition.lcdui.Image;

/**
 * The player and every person or creature on the map. For people and creatures the type is also
 * the group that the objectives count: 1 and 2 people who can be led out (2 are guards), 3 and 5
 * creatures, 4 a prisoner kept in a cage, 7 the boss. Guards, creatures of group 3 and the boss
 * watch for the player. The player and the vehicle have group 0 and a hand.
 *
 * States: 0 normal, 9 caught with an item, 10 chasing the player, 11 following the player,
 * 13 held in a cage, 15 the player caught, 17 carried by the vehicle, 18 leaving by the target,
 * 20 running away.
 */
public class PlayerData extends PlayerUnit {
    /** The animation template of each type at rest; walking is the template four places on. */
    private static final byte[] ANIMATIONS = {8, 0, 2, 16, 10, 17, 11, 19};

    public static boolean alarmOn;
    public static int alarmCount;
    public static byte[] ammo = new byte[10];
    public static Image portrait;
    public static Image[] statIcons = {null, DataReader.loadImage(35), DataReader.loadImage(36), DataReader.loadImage(37)};

    public int state;
    public byte direction = 3;
    public int speed = 2;
    public int stepCount;
    public EnemyData hand;
    public int displayValue;
    public boolean locked;
    public int group;
    public boolean summoned;
    public boolean companion;
    private Animation animation;
    private int timer;

    public PlayerData(int x, int y, int type) {
        super(x, y, type);
        // Types 0 and 6, the player and the vehicle, get a hand and the level's speed.
        if (type == 0 || type == 6) {
            speed = Level.defaultSpeed;
            hand = new EnemyData(this);
            // An item that no one can hold more of has no counter.
            for (int i = 0; i < 10; i++) {
                if (EnemyData.maxLevels[i] == 0) {
                    // ammo is shared by all instances; -1 lets the item still be chosen in hand
                    // and never be spent.
                    ammo[i] = -1;
                }
            }
        } else {
            // Everyone else's group is its type; the player and the vehicle keep group 0.
            group = type;
        }
        if (type == 4) {
            state = 13;
        }
        if (type == 5 && portrait == null) {
            portrait = DataReader.loadImage(46);
        }
        setAnimation(0, frame);
    }

    public PlayerData(int[] at, int type) {
        this(at[0], at[1], type);
    }

    public static final void clear() {
        alarmOn = false;
        alarmCount = 0;
        portrait = null;
    }

    public final void setState(int state) {
        this.state = state;
        timer = 0;
        if (state == 15) {
            locked = true;
        }
    }

    public final void setAnimation(int action, int frame) {
        this.frame = (byte) frame;
        // Type 3 walking, for example, uses template 16 + 4 = 20.
        int template = ANIMATIONS[type] + action;
        // A new Animation is made only when the template changes, so a running one keeps its
        // place.
        if (animation == null || animation.type != template) {
            animation = new Animation(template);
        }
    }

    /**
     * Starts one step of a follower in its direction; its update walks it.
     */
    public final void reset() {
        stepCount = 1;
    }

    public final void moveLeft() {
        move(0);
    }

    public final void moveRight() {
        move(1);
    }

    public final void moveUp() {
        move(2);
    }

    public final void moveDown() {
        move(3);
    }

    private void move(int direction) {
        if (walk(direction)) {
            // stepCount 1 keeps the walking animation for one update; the next returns to rest and
            // resets the followers.
            stepCount = 1;
            setAnimation(4, frame);
        }
    }

    /**
     * Takes one step; a step into another unit or off the world is taken back.
     */
    final boolean walk(int direction) {
        // The direction is kept even when the step is refused, so a blocked unit still turns.
        this.direction = (byte) direction;
        int oldX = x;
        int oldY = y;
        if (direction == 0) {
            x -= speed;
        } else if (direction == 1) {
            x += speed;
        } else if (direction == 2) {
            y -= speed;
        } else {
            y += speed;
        }
        // The band at the feet, not the whole frame, must stay inside the world vertically.
        if (x < 0 || y + hitTop < 0 || x + FrameTable.widths[frame] > Level.worldWidth
                || y + hitBottom > Level.worldHeight || Level.findOverlap(this) != null) {
            x = oldX;
            y = oldY;
            return false;
        }
        return true;
    }

    /**
     * On foot, the items before and after the one in hand (among those the player has) are
     * what 7 and 9 take.
     */
    public PlayerUnit pickupFront() {
        return nextItem(9);
    }

    public PlayerUnit pickupBack() {
        return nextItem(1);
    }

    private PlayerUnit nextItem(int step) {
        int slot = hand.slot;
        do {
            // Adding 9 modulo 10 steps back one slot. Slots with ammo 0 are skipped, -1 counts as
            // held, and the search always ends by slot 0, the empty hand.
            slot = (slot + step) % 10;
        } while (ammo[slot] == 0 && slot != 0);
        EnemyData item = Pools.take();
        item.slot = slot;
        item.x = x;
        item.y = y;
        return item;
    }

    /**
     * The number the HUD shows beside the hand: the gold earned.
     */
    public final void updateHand() {
        displayValue = Level.gold;
    }

    final boolean hostile() {
        return group == 2 || group == 3 || group == 7;
    }

    /**
     * Joins the followers behind the player.
     */
    final void follow() {
        companion = true;
        setState(11);
        speed = Level.player.speed;
        // Callers keep followerCount below 3; this does not check.
        Level.followers[Level.followerCount++] = this;
        Level.followersActive = true;
    }

    /**
     * Counts what became of this person or creature: caught with an item (or picked up by the
     * vehicle), or led out by the target.
     */
    final void score(boolean caught) {
        if (group == 7) {
            if (caught) {
                Level.bossesTaken++;
            } else {
                Level.bossesRescued++;
            }
        } else if (caught) {
            // Groups 1 to 6 count at index group - 1: group 4 counts in taken[3].
            Level.taken[group - 1]++;
        } else {
            Level.rescued[group - 1]++;
        }
        Level.gold += 5;
    }

    public final void onAlertChange() {
        if (Level.alertLevel == 0) {
            alarmOn = false;
            if (state == 10) {
                setState(0);
            }
        } else if (state == 0 && Level.alertLevel == 3 && hostile()) {
            setState(10);
        }
    }

    private boolean inView() {
        return x + FrameTable.widths[frame] >= Level.scrollX && x <= Level.scrollX + GameScreen.screenWidth
                && y + FrameTable.heights[frame] >= Level.scrollY && y <= Level.scrollY + GameScreen.screenHeight;
    }

    /**
     * Sees the unit when it stands in front within 64 pixels and nothing stands between them.
     */
    private boolean sees(PlayerUnit unit) {
        int dx = unit.x - x;
        int dy = unit.y - y;
        // ahead is the distance along the facing, aside across it: facing up (2), a unit 30 pixels
        // above gives ahead 30.
        int ahead = direction == 0 ? -dx : direction == 1 ? dx : direction == 2 ? -dy : dy;
        int aside = direction < 2 ? dy : dx;
        if (ahead < 0 || ahead > 64 || aside > 24 || aside < -24) {
            return false;
        }
        PlayerUnit seen = Level.findNearestInArea(x + (FrameTable.widths[frame] >> 1), y + (FrameTable.heights[frame] >> 1),
                unit.x + (FrameTable.widths[unit.frame] >> 1), unit.y + (FrameTable.heights[unit.frame] >> 1), this);
        // The nearest unit in the way between the two centres must be the watched unit itself, or
        // none.
        return seen == null || seen == unit;
    }

    private void notice() {
        setState(10);
        alarmOn = true;
        alarmCount++;
        Level.setAlert(Math.min(Level.alertLevel + 1, 3), 100);
        Level.registerAround(this, 10);
    }

    public void updateOverlay() {
        super.updateOverlay();
        if (this == Level.player) {
            updateHand();
            if (state == 15 || state == 18) {
                // The player stays caught, or leaves by the target, for one second; then the stage ends.
                if (++timer == 10) {
                    Level.menuOpen = true;
                }
            } else if (stepCount > 0) {
                stepCount--;
            } else {
                setAnimation(0, frame);
                Level.resetFollowers();
            }
            return;
        }
        switch (state) {
            case 0:
                if (Level.alertLevel == 3 && (group == 1 || group == 5) && inView()) {
                    // At full alert, people and creatures in sight run away.
                    setState(20);
                } else if (hostile() && (summoned && Level.alertLevel > 0
                        || (GameScreen.frameCounter & 3) == 0 && sees(Level.controlled))) {
                    // Sight is checked only every fourth frame; a summoned watcher notices at any
                    // alert above 0 without seeing.
                    notice();
                } else if (stepCount > 0) {
                    if (!walk(direction) || --stepCount == 0) {
                        stepCount = 0;
                        setAnimation(0, frame);
                    }
                } else if ((GameScreen.random.nextInt() & 31) == 0) {
                    // About one update in 32, an idle unit walks 8 steps in a random direction; &
                    // 3 keeps it in 0 to 3 even for negative values.
                    direction = (byte) (GameScreen.random.nextInt() & 3);
                    stepCount = 8;
                    setAnimation(4, frame);
                }
                break;
            case 10:
                // A chaser moves only on stages of type 0.
                if (Level.levelType == 0) {
                    chase(Level.player);
                }
                break;
            case 11:
                // A follower shows the empty hand that leads it, and waits until the first step of
                // the path it follows reaches it.
                mark = 0;
                markTimer = 2;
                if (stepCount > 0) {
                    stepCount--;
                    if (direction >= 0) {
                        walk(direction);
                    }
                }
                break;
            case 18: {
                // A follower walks onto the target and is led out.
                int dx = Level.target.x + (FrameTable.widths[Level.target.frame] >> 1) - x - (FrameTable.widths[frame] >> 1);
                // Led out once within one step of the target's centre, or after 20 updates, since
                // setState zeroed timer.
                if ((dx < speed && dx > -speed) || ++timer > 20) {
                    score(false);
                    remove();
                } else {
                    x += dx < 0 ? -speed : speed;
                }
                break;
            }
            case 20:
                // Running away from the player: once out of view, it is gone.
                x += x + (FrameTable.widths[frame] >> 1) < Level.controlled.x ? -3 : 3;
                if (!inView()) {
                    lose();
                }
                break;
        }
    }

    private void chase(PlayerData player) {
        int dx = player.x - x;
        int dy = player.y + player.hitBottom - y - hitBottom;
        if (player.state == 15 || player.state == 18) {
            return;
        }
        // A step into the player is refused once the feet touch, up to a step short of them.
        if (dx < 14 && dx > -14 && dy <= 10 && dy >= -10) {
            player.setState(15);
            return;
        }
        int across = dx < 0 ? 0 : 1;
        int along = dy < 0 ? 2 : 3;
        // The longer axis goes first; if that step is refused the other is tried. Equal distances
        // go vertical first.
        boolean wide = dx * dx > dy * dy;
        if (!walk(wide ? across : along)) {
            walk(wide ? along : across);
        }
    }

    public void draw() {
        super.draw();
        animation.advance();
        animation.setPosition(x - Level.scrollX + (FrameTable.widths[frame] >> 1), y - Level.scrollY + (FrameTable.heights[frame] >> 1));
    }
}
