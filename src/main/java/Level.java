/*
 * Runs one game stage: it loads the stage, advances it once per tick and draws it, keeping nearly
 * all stage state in static fields that other classes read directly. update either resumes a
 * loaded stage or loads one from the current save slot. Loading reads a map resource and a tile
 * resource into a row-major grid of Tile objects and creates the controlled unit: a walking
 * PlayerData when levelType is 0, otherwise a Vehicle. It also sets the camera limits and works
 * out the objective totals. Each tick turns key input into movement, runs alert-driven summons,
 * updates the visible tiles, moves every listed sprite into the tile under its feet and checks the
 * objective. drawWorld paints the wrapped background, the visible tiles, the feet-ordered items
 * and the HUD.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Only tileSet, columnFeet, mapNumber, the summon timers and caps, and the two HUD key flags
 * belong to the instance; everything else is static and is shared with the rest of the game.
 */
public final class Level {

    /**
     * Tile-data resource ids, indexed directly by stageIndex in loadLevel. The 13 entries match
     * the stage range 0 to 12, and advanceStage stops incrementing at 12.
     */
    private static int[] stageTileIds = {
        0x4e, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a,
        0x4f, 0x50, 0x51, 0x52
    };

    /**
     * Four bytes per stage at offset 4 * stageIndex: objective kind, goal count, levelType and a
     * 1-based map number. For example, stage 0 reads kind 4, goal 10, levelType 0 and map 4, and
     * stage 2 reads kind 12, goal 10, levelType 6 and map 9.
     */
    public static final byte[] stageConfig = {
        4, 10, 0, 4, 11, 10, 0, 2,
        12, 10, 6, 9, 12, 0, 0, 5,
        2, 8, 6, 6, 10, 10, 6, 3,
        10, 8, 0, 7, 8, 3, 0, 4,
        8, 6, 6, 9, 4, 10, 0, 8,
        10, 8, 0, 2, 10, 15, 6, 6,
        3, 1, 0, 8
    };

    /**
     * Map resource ids, indexed by mapNumber - 1, so the map numbers in stageConfig must lie
     * between 1 and 9.
     */
    private static int[] stageMapIds = {
        0x45, 0x46, 0x47, 0x48, 0x49, 0x4a, 0x4b, 0x4c, 0x4d
    };

    /**
     * Persisted as a short at bytes 1 and 2 of the save slot by saveProgress and loadSaved.
     */
    public static short gold = 0;

    /**
     * Top-left corner of the camera in world pixels; drawing subtracts it and the visible tile
     * range is derived from it.
     */
    public static short scrollX;
    public static short scrollY;
    /**
     * loadLevel first sets this to 256 by 512 and readHeader overwrites it, so the defaults stay
     * in force only when the map signature is rejected.
     */
    public static short worldHeight;
    public static short worldWidth;
    public static short tileHeight;
    public static short tileWidth;
    public static short mapColumns;
    public static short mapRows;
    public static short spawnX;
    public static short spawnY;
    /**
     * tick and drawHud handle only 0, which has a walking player and followers, and 6, which has a
     * vehicle and scrolls automatically; stageConfig holds only these two values.
     */
    public static byte levelType;
    public static Image backgroundImage;
    public static short backgroundWidth;
    public static short backgroundHeight;

    public static PlayerData player;
    public static Vehicle vehicle;

    /**
     * Row-major grid with index row * mapColumns + col. It is null until readHeader builds it and
     * again after clearLevel.
     */
    public static Tile tiles[] = null;

    /**
     * tick zeroes spriteCount before updating tiles, then places every listed unit into the tile
     * under its feet.
     */
    public static PlayerUnit sprites[] = new PlayerUnit[50];
    public static byte spriteCount = 0;

    /**
     * Holds units whose feet fall outside the grid until the next tick retries them; at most 10
     * are kept and any more are dropped from the list.
     */
    public static PlayerUnit pendingSprites[] = new PlayerUnit[10];
    public static byte pendingCount = 0;

    /**
     * Recomputed by checkObjective on every unpaused tick; drawHud and the end-of-stage checks
     * read it.
     */
    public static boolean objectiveMet = false;

    public int mapNumber;
    public static PlayerData controlled;
    public static PlayerData companion;

    /**
     * Ranges from 0 to 3 and is drawn as four dots. A nonzero alertDelta tells updateSpawns to
     * notify every PlayerData on the map on the next tick and to rearm the summon timers.
     */
    public static byte alertLevel;
    public static int alertTimer;
    public static byte alertDelta;

    /**
     * Count timed summons since the stage was loaded; updateSpawns compares them against maxGuards
     * and maxCreatures.
     */
    public static int guardsSummoned;
    public static int creaturesSummoned;
    private int guardTimer;
    private int creatureTimer;
    private int maxGuards = 15;
    private int maxCreatures = 10;

    /**
     * Set as a side result of Tile.nearestHit; findNearestInArea reads it right after each call to
     * compare hits.
     */
    public static int lastDistance = 0;

    /**
     * Computed in loadLevel from the controlled unit's frame size; the move methods let the camera
     * follow only while the unit's position lies between the min and max values.
     */
    private static short maxCameraX;
    private static short maxCameraY;
    private static short minCameraX;
    private static short minCameraY;

    /**
     * Inclusive tile bounds of the area being updated and drawn, kept within the grid by
     * updateColumnRange and updateRowRange.
     */
    public static int firstColumn;
    public static int firstRow;
    public static int lastColumn;
    public static int lastRow;

    /**
     * Per-category counts of rescued and taken units, zeroed when a stage loads; checkObjective
     * and isObjectiveFailed combine particular indices according to the objective kind.
     */
    public static byte[] rescued = new byte[7];
    public static byte sacksDelivered;
    public static byte[] taken = new byte[7];
    public static byte bossesRescued;
    public static byte bossesTaken;
    public static byte loadsDelivered;

    private TileSet tileSet;

    public static byte followerCount = 0;

    /**
     * On vehicle stages the camera rises by scrollStep + extraScroll pixels per tick, and tick
     * keeps extraScroll between 0 and 2.
     */
    public static byte scrollStep = 1;
    public static int extraScroll = 0;
    public static byte defaultSpeed = 4;

    public static Pickup target;

    public static Image hudImage;

    public boolean useHeld;
    public boolean altHeld;

    public static byte hudHeight;

    public static byte cellWidth;
    public static byte cellHeight;

    /**
     * Ranges from 0 to 12. It is stored as the first byte of the save slot and selects the row of
     * stageConfig and stageTileIds.
     */
    public static byte stageIndex = 0;

    /**
     * Three follower slots, with four queued directions per follower in followerMoves; both arrays
     * exist only on walking stages.
     */
    public static PlayerData followers[];
    public static byte followerMoves[];

    /**
     * Scratch array for drawWorld's per-row merge, indexed by absolute column.
     */
    private int columnFeet[];

    /**
     * When true, the player cannot trigger the finish until they have stepped off the target once.
     */
    public static boolean returnedToCheckpoint = false;
    public static int checkpointX = 0;
    public static int checkpointY = 0;

    public static boolean followersActive = false;

    public static boolean menuOpen = false;

    public static GameScreen screen;

    /**
     * Always 4 * stageIndex, cached so that the objective code indexes stageConfig directly.
     */
    public static int stageOffset = 0;
    /**
     * progress is the number of objective-relevant units that exist: the units counted at load
     * plus matching summons. goal is the number the objective needs.
     */
    public static int progress = 0;
    public static int goal = 0;

    /**
     * The current objective count that drawHud shows next to goal; checkObjective sets it.
     */
    public static int objectiveValue = 0;

    public static byte peopleRescued = 0;
    public static byte takenSum = 0;
    public static byte guardsRescued = 0;
    public static byte guardsTaken = 0;
    public static byte loadsSum = 0;

    /**
     * Snapshot of the controlled unit's start position and camera, taken at load and restored by
     * update when the stage is re-entered without a pause.
     */
    public static int savedX;
    public static int savedY;
    public static short savedScrollX;
    public static short savedScrollY;
    /**
     * Set when tick opened the pause menu on this frame; update reads it to keep the current
     * position instead of restoring the start.
     */
    public static boolean pausedThisFrame;

    /**
     * Counts down once per unpaused tick from the 50 set at load; the HUD message shows only while
     * it is positive.
     */
    public static int messageTimer = 0;

    public static int messageId = -1;

    /**
     * Up to three entries; drawWorld releases and clears all of them after drawing each frame.
     */
    public static EnemyData effects[] = new EnemyData[3];
    public static int effectCount = 0;

    public static boolean loading = false;
    public static boolean paused = false;

    /**
     * The sprite sheet holds 10 equal cells stacked vertically, so a 160-pixel-tall sheet gives
     * cells 16 pixels high. The byte casts wrap any size above 127.
     */
    public Level(GameScreen gameScreen) {
        scrollX = 0;
        scrollY = 0;
        screen = gameScreen;
        cellWidth = (byte) EnemyData.spriteSheet.getWidth();
        cellHeight = (byte) (EnemyData.spriteSheet.getHeight() / 10);
        useHeld = false;
        altHeld = false;
    }

    /**
     * Entry point whenever the stage screen becomes active: it either resumes the loaded stage or
     * loads the stage recorded in the save slot, and it closes the menu flag in both cases.
     */
    public final void update() {
        GameScreen2.drawSoftKeys(-1, -1);
        // A null tileSet means no stage is loaded, because clearLevel nulls it, so the load branch
        // runs.
        if (tileSet != null && !loading) {
            if (levelType == 0) {
                // In any state outside the listed ones the player is forced back to state 0 when
                // resuming.
                if (player.state != 11 && player.state != 17
                    && player.state != 15 && player.state != 20
                    && player.state != 18 && player.state != 19
                    && player.state != 8 && player.state != 9
                    && player.state != 10) {
                    player.setState(0);
                }
                // If tick opened the menu, position and camera are kept; on any other return, such
                // as after a failure menu, the start snapshot taken at load is restored.
                if (!pausedThisFrame && !returnedToCheckpoint) {
                    controlled.x = savedX;
                    controlled.y = savedY;
                    scrollX = savedScrollX;
                    scrollY = savedScrollY;
                }
            }
        } else {
            // The loading flags stay raised for the whole load so that a reentrant call takes
            // neither branch's gameplay path.
            returnedToCheckpoint = false;
            checkpointX = 0;
            checkpointY = 0;
            loading = true;
            GameScreen.loading = true;
            progress = 0;
            // Must run before loadLevel, which reads stageIndex to choose the map, tiles and caps.
            loadSaved();
            objectiveMet = false;
            // Frame tables must exist before loadLevel, which reads FrameTable widths and heights
            // for the camera limits and target placement.
            FrameTable.loadTables(getClass());
            loadLevel();
            // These counters are cleared after loadLevel; loadLevel's progress count reads only
            // tile contents, so the order does not affect it.
            for (int i = 0; i < 7; i++) {
                rescued[i] = 0;
            }
            sacksDelivered = 0;
            for (int i = 0; i < 7; i++) {
                taken[i] = 0;
            }
            bossesRescued = 0;
            bossesTaken = 0;
            loadsDelivered = 0;
            followerCount = 0;
            followersActive = false;
            effectCount = 0;
            PlayerData.alarmOn = false;
            PlayerData.alarmCount = 0;
            GameScreen.loading = false;
            loading = false;
        }
        menuOpen = false;
    }

    /**
     * Releases frame images, static player data, the grid and the tile set.
     */
    public final void exitLevel() {
        FrameTable.clearImages();
        PlayerData.clear();
        clearLevel();
        target = null;
        objectiveMet = false;
        TileSet.clear();
    }

    /**
     * Slot layout, 16 bytes per slot: byte 0 is the stage, bytes 1 and 2 are gold, bytes 3 to 12
     * are the ten ammo counts. Slot 2 therefore uses bytes 32, 33 to 34 and 35 to 44. A true flag
     * stores the next stage, which advanceStage uses before it increments stageIndex.
     */
    public static final void saveProgress(boolean flag) {
        GameScreen.saveData[GameScreen.saveSlot * 16] = (byte) (stageIndex + (flag ? 1 : 0));
        GameScreen.writeShort(GameScreen.saveSlot * 16 + 1, gold);
        for (int i = 0; i < 10; i++) {
            GameScreen.saveData[GameScreen.saveSlot * 16 + 3 + i] = PlayerData.ammo[i];
        }
        GameScreen.save();
    }

    /**
     * Zeroes the slot's stage, gold and ammo, and the in-memory ammo along with them, then writes
     * the save.
     */
    public static final void clearSaved() {
        GameScreen.saveData[GameScreen.saveSlot * 16] = 0;
        GameScreen.writeShort(GameScreen.saveSlot * 16 + 1, 0);
        for (int i = 0; i < 10; i++) {
            GameScreen.saveData[GameScreen.saveSlot * 16 + 3 + i] = PlayerData.ammo[i] = 0;
        }
        GameScreen.save();
    }

    /**
     * Reads the same layout that saveProgress writes into stageIndex, gold and the ammo array; it
     * does not touch the persistent store itself.
     */
    public static final void loadSaved() {
        stageIndex = GameScreen.saveData[GameScreen.saveSlot * 16];
        gold = GameScreen.readShort(GameScreen.saveSlot * 16 + 1);
        for (int i = 0; i < 10; i++) {
            PlayerData.ammo[i] = GameScreen.saveData[GameScreen.saveSlot * 16 + 3 + i];
        }
    }

    /**
     * Parses the map resource: signature, world size, spawn point, tile set, tile size and grid
     * size, then one record per tile. Load progress moves from 31 to 39 inside the 30 to 40 window
     * that loadLevel reserves. An IOException ends parsing silently and leaves whatever was built.
     */
    private void readHeader(DataInputStream stream) {
        try {
            byte magic0 = stream.readByte();
            byte magic1 = stream.readByte();
            byte magic2 = stream.readByte();
            byte magic3 = stream.readByte();
            screen.setLoadProgress(31);
            // file signature 'D', 'A', 'H' followed by version 4
            if (magic0 != 0x44 || magic1 != 0x41 || magic2 != 0x48
                || magic3 != 0x4) {
                // A rejected signature leaves tiles null and the world size at loadLevel's
                // defaults.
                return;
            }
            screen.setLoadProgress(32);
            worldWidth = DataReader.readShort(stream);
            worldHeight = DataReader.readShort(stream);
            screen.setLoadProgress(33);
            spawnX = DataReader.readShort(stream);
            spawnY = DataReader.readShort(stream);
            screen.setLoadProgress(34);
            byte mapType = stream.readByte();
            screen.setLoadProgress(35);
            // TileSet is given the stream itself, so the tile-size bytes are read wherever its
            // reading stops.
            tileSet = new TileSet(mapType + 1, stream);
            tileWidth = stream.readByte();
            tileHeight = stream.readByte();
            screen.setLoadProgress(36);
            // Without a positive tile size no grid is built, and tiles stays null.
            if (!(tileWidth <= 0 || tileHeight <= 0)) {
                screen.setLoadProgress(37);
                // Grid dimensions are signed bytes, so each is at most 127.
                mapColumns = stream.readByte();
                mapRows = stream.readByte();
                // columnFeet is indexed by absolute column in drawWorld, so it must have one slot
                // per map column, not per visible column.
                columnFeet = new int[mapColumns];
                tiles = new Tile[mapColumns * mapRows];
                screen.setLoadProgress(38);
                // Every Tile is created at its pixel origin before any record is read. With 16 by
                // 16 tiles, column 3 of row 2 starts at (48, 32). The second pass then reads
                // records in the same row-major order as the file.
                for (int row = 0; row < mapRows; row++) {
                    for (int col = 0; col < mapColumns; col++) {
                        int index = row * mapColumns + col;
                        tiles[index] = new Tile(col * tileWidth, row * tileHeight);
                    }
                }
                screen.setLoadProgress(39);
                for (int row = 0; row < mapRows; row++) {
                    for (int col = 0; col < mapColumns; col++) {
                        int index = row * mapColumns + col;
                        tiles[index].read(stream);
                    }
                }
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Parses the per-stage tile resource, which uses the same signature as the map. Its world size
     * is skipped, and it uses the grid dimensions readHeader already set, so it must follow a
     * readHeader that built the grid. Each tile reads a second record. The spawn point is
     * overwritten, and the tile set is replaced only when the stored type is positive.
     */
    private void readTiles(DataInputStream stream) {
        try {
            byte magic0 = stream.readByte();
            byte magic1 = stream.readByte();
            byte magic2 = stream.readByte();
            byte magic3 = stream.readByte();
            if (!(magic0 != 0x44 || magic1 != 0x41 || magic2 != 0x48
                || magic3 != 0x4)) {
                DataReader.readShort(stream);
                DataReader.readShort(stream);
                spawnX = DataReader.readShort(stream);
                spawnY = DataReader.readShort(stream);
                byte mapType;
                if ((mapType = stream.readByte()) > 0) {
                    tileSet = new TileSet(mapType + 1, stream);
                }
                // Tile size and grid size are skipped because the grid from readHeader already
                // fixes them.
                stream.readByte();
                stream.readByte();
                stream.readByte();
                stream.readByte();
                for (int row = 0; row < mapRows; row++) {
                    for (int col = 0; col < mapColumns; col++) {
                        int index = row * mapColumns + col;
                        tiles[index].read(stream);
                    }
                }
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Order matters: caps and counters are reset, the stage row is read, both resources are
     * parsed, the images load, and the controlled unit is created. Then the camera is placed, the
     * start snapshot is taken, and the target is placed. The objective totals are counted last,
     * once every unit sits in its tile.
     */
    public final void loadLevel() {
        Hud.reset();
        // These are the caps on timed summons per stage; updateSpawns stops creating units of each
        // kind once guardsSummoned and creaturesSummoned reach them.
        switch (stageIndex) {
            case 0:
                maxGuards = 5;
                maxCreatures = 0;
                break;
            case 1:
                maxGuards = 8;
                maxCreatures = 0;
                break;
            case 3:
                maxGuards = 10;
                maxCreatures = 5;
                break;
            case 9:
            case 10:
                maxGuards = 8;
                maxCreatures = 3;
                break;
            default:
                maxGuards = 12;
                maxCreatures = 8;
                break;
        }
        progress = 0;
        // The objective message is shown for the first 50 ticks of the stage.
        messageTimer = 50;
        try {
            screen.setLoadProgress(10);
            // For stageIndex 2 the row starts at offset 8, which gives levelType 6 and mapNumber
            // 9, and so resource stageMapIds[8].
            levelType = stageConfig[4 * stageIndex + 2];
            mapNumber = stageConfig[4 * stageIndex + 3];
            worldHeight = 256;
            worldWidth = 512;
            scrollX = 0;
            scrollY = 0;
            spawnX = 0;
            spawnY = 0;
            followerCount = 0;
            alertLevel = 0;
            alertTimer = 0;
            guardsSummoned = 0;
            creaturesSummoned = 0;
            tiles = null;
            screen.setLoadProgress(20);
            // mapNumber is 1-based, hence the - 1.
            ByteArrayInputStream mapBytes = new ByteArrayInputStream(DataReader.loadResource(stageMapIds[mapNumber - 1]));
            DataInputStream input = new DataInputStream(mapBytes);
            screen.setLoadProgress(30);
            readHeader(input);
            screen.setLoadProgress(40);
            ByteArrayInputStream tileBytes = new ByteArrayInputStream(DataReader.loadResource(stageTileIds[stageIndex]));
            input = new DataInputStream(tileBytes);
            screen.setLoadProgress(50);
            readTiles(input);
            screen.setLoadProgress(60);
            // Loaded only when absent; clearLevel nulls it, so each fresh load after an exit
            // reloads it.
            if (backgroundImage == null) {
                backgroundImage = DataReader.loadImage(31);
                backgroundHeight = (short) backgroundImage.getHeight();
                backgroundWidth = (short) backgroundImage.getWidth();
            }
            screen.setLoadProgress(65);
            hudImage = DataReader.loadImage(34);
            hudHeight = (byte) hudImage.getHeight();
            if (levelType == 0) {
                // The creation kind decides the returned type: 0 is cast to PlayerData and 6 to
                // Vehicle, and the one created becomes the controlled unit.
                player = (PlayerData) PlayerUnit.create(spawnX, spawnY, 0);
                controlled = player;

            } else {
                vehicle = (Vehicle) PlayerUnit.create(spawnX, spawnY, 6);
                controlled = vehicle;
            }
            screen.setLoadProgress(70);
            if (levelType == 0 || levelType == 6) {
                if (levelType == 0) {
                    // The player must be placed into the tile under its feet, or tile updates and
                    // drawing would not see it.
                    tileAtSprite(player).place(player);
                    followers = new PlayerData[3];
                    followerMoves = new byte[12];
                    // Every queued follower direction starts at -1 before any step has been taken.
                    for (int i = followerMoves.length - 1; i >= 0; i--) {
                        followerMoves[i] = -1;
                    }
                }
                screen.setLoadProgress(80);
                // The camera limits are derived from the controlled unit's frame width and
                // height. The move* methods compare the unit position with these limits,
                // so the camera only follows while the unit sits in the middle band of the world.
                maxCameraX = (short) (worldWidth - (GameScreen.screenWidth >> 1) - (FrameTable.widths[controlled.frame] >> 1));
                maxCameraY = (short) (worldHeight - (GameScreen.screenHeight >> 1) - (FrameTable.heights[controlled.frame] >> 1));
                minCameraX = (short) ((GameScreen.screenWidth >> 1) - (FrameTable.widths[controlled.frame] >> 1));
                minCameraY = (short) ((GameScreen.screenHeight >> 1) - (FrameTable.heights[controlled.frame] >> 1));
                // Centres the camera on the unit. With screenWidth 176, frame width 16 and x 100,
                // scrollX = 100 + 8 - 88 = 20. The result is then clamped to the range from 0 to
                // worldWidth - screenWidth, which for a 512-pixel world is 0 to 336.
                scrollX = (short) (controlled.x + (FrameTable.widths[controlled.frame] >> 1) - (GameScreen.screenWidth >> 1));
                scrollY = (short) (controlled.y + (FrameTable.heights[controlled.frame] >> 1) - (GameScreen.screenHeight >> 1));
                if (scrollX < 0) {
                    scrollX = 0;
                } else if (scrollX > worldWidth - GameScreen.screenWidth) {
                    scrollX = (short) (worldWidth - GameScreen.screenWidth);
                }
                if (scrollY < 0) {
                    scrollY = 0;
                } else if (scrollY > worldHeight - GameScreen.screenHeight) {
                    scrollY = (short) (worldHeight - GameScreen.screenHeight);
                }
            } else {
                // Any other level type starts the camera at the bottom of the world.
                scrollX = 0;
                scrollY = (short) (worldHeight - GameScreen.screenHeight);
            }
            // Taken after the camera is clamped, so update can restore a consistent position and
            // camera pair.
            savedX = controlled.x;
            savedY = controlled.y;
            savedScrollX = scrollX;
            savedScrollY = scrollY;
            screen.setLoadProgress(90);
            // Both ranges must be valid before the first tick or draw, which iterate over them
            // without further checks.
            updateColumnRange();
            updateRowRange();
            if (levelType == 0) {
                // Stage index 3 places the target at a fixed point; every other walking stage puts
                // it at the player's feet.
                if (stageIndex + 1 == 4) {
                    target = new Pickup(200, 335, 36);
                } else {
                    target = new Pickup(player.x, player.y + FrameTable.heights[player.frame], 36);
                    // The `>>` applies to the whole difference, so the target is centred on the
                    // unit: a 32-wide target over a 16-wide player moves left by 8.
                    target.x -= FrameTable.widths[target.frame] - FrameTable.widths[controlled.frame] >> 1;
                }
                tileAtSprite(target).place(target);
            }
            screen.setLoadProgress(95);
        } catch (OutOfMemoryError error) {
            System.gc();
        }
        // Each objective kind counts specific unit types. Kind 0 counts type 1, 1 counts 2, 2
        // counts 52, 3 and 9 count 7, and 4 counts 1, 2 and 7. Kind 5 counts 1, 6 counts 2, 7
        // counts 3 and 8 counts 5; 10 and 11 count 1, 2, 7, 3 and 5. Kind 12 sets progress to 100.
        // Stage 0 (kind 4), for example, gets countItems(1) + countItems(2) + countItems(7).
        stageOffset = 4 * stageIndex;
        goal = stageConfig[stageOffset + 1];
        if (stageConfig[stageOffset] == 0 || stageConfig[stageOffset] == 4
            || stageConfig[stageOffset] == 5 || stageConfig[stageOffset] == 10
            || stageConfig[stageOffset] == 11) {
            progress += countItems(1);
        }
        if (stageConfig[stageOffset] == 1 || stageConfig[stageOffset] == 4
            || stageConfig[stageOffset] == 6 || stageConfig[stageOffset] == 10
            || stageConfig[stageOffset] == 11) {
            progress += countItems(2);
        }
        if (stageConfig[stageOffset] == 2) {
            progress += countItems(52);
        }
        if (stageConfig[stageOffset] == 3 || stageConfig[stageOffset] == 9
            || stageConfig[stageOffset] == 4 || stageConfig[stageOffset] == 10
            || stageConfig[stageOffset] == 11) {
            progress += countItems(7);
        }
        if (stageConfig[stageOffset] == 7
            || stageConfig[stageOffset] == 10
            || stageConfig[stageOffset] == 11) {
            progress += countItems(3);
        }
        if (stageConfig[stageOffset] == 8
            || stageConfig[stageOffset] == 10
            || stageConfig[stageOffset] == 11) {
            progress += countItems(5);
        }
        if (stageConfig[stageOffset] == 12) {
            progress = 100;
        }
        // For stage indices 6 and 11 the goal from stageConfig (8 and 15) is replaced by the
        // number of units actually present, so every one of them is needed.
        if (stageIndex == 6 || stageIndex == 11) {
            goal = progress;
        }
        // Chooses the string id of the objective title that drawHud shows; kinds that share a case
        // share a title.
        switch (stageConfig[stageOffset]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                messageId = 23;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                messageId = 26;
                break;
            case 11:
                messageId = 25;
                break;
            case 12:
                messageId = 24;
                break;
        }
        screen.setLoadProgress(100);
        System.gc();
    }

    /**
     * Scans every tile, including tiles off screen. A PlayerData with a nonzero group matches on
     * its group; any other item, including a PlayerData with group 0, matches on its frame. Each
     * item is counted at most once. Every tile item is cast to PlayerUnit, so tiles must hold only
     * units.
     */
    public final int countItems(int type) {
        int count = 0;
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapColumns; col++) {
                int index = row * mapColumns + col;
                Tile tile = tiles[index];
                for (int i = 0; i < tile.items.size(); i++) {
                    if (tile.items.elementAt(i) instanceof PlayerData && ((PlayerData) tile.items.elementAt(i)).group != 0) {
                        if (((PlayerData) tile.items.elementAt(i)).group == type) {
                            count++;
                        }
                    } else if (((PlayerUnit) tile.items.elementAt(i)).frame == type) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Requires tiles to be non-null while mapRows and mapColumns are positive. Zeroing them at the
     * end makes a repeated call skip the loop, which would otherwise index the nulled array.
     */
    public final void clearLevel() {
        Hud.clear();
        backgroundImage = null;
        hudImage = null;
        player = null;
        vehicle = null;
        controlled = null;
        TileSet.clear();
        tileSet = null;
        columnFeet = null;
        followers = null;
        followerMoves = null;
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapColumns; col++) {
                int index = row * mapColumns + col;
                tiles[index].clear();
                tiles[index] = null;
            }
        }
        tiles = null;
        Pools.clear();
        mapRows = 0;
        mapColumns = 0;
        System.gc();
    }

    /**
     * Integer division truncates toward zero, so with 16-pixel tiles x values from -15 to 15 all
     * give column 0. The range test checks only the flattened index: with 10 columns, column 10 of
     * row 0 gives index 10, which is the first tile of row 1.
     */
    private static Tile tileAt(int x, int y) {
        int col = x / tileWidth;
        int row = y / tileHeight;
        if (row * mapColumns + col < tiles.length && row * mapColumns + col
            >= 0) {
            return tiles[row * mapColumns + col];
        }
        return null;
    }

    /**
     * Uses the unit's feet, y + hitBottom, rather than its top, so units are filed by where they
     * stand.
     */
    public static final Tile tileAtSprite(PlayerUnit unit) {
        int col = unit.x / tileWidth;
        int row = (unit.y + unit.hitBottom) / tileHeight;
        if (row * mapColumns + col < tiles.length && row * mapColumns + col
            >= 0) {
            return tiles[row * mapColumns + col];
        }
        return null;
    }

    /**
     * Adds one column of margin on the left and two on the right. With scrollX 40, 16-pixel tiles
     * and a 176-pixel screen, the range is columns 1 to 14, trimmed to mapColumns - 1.
     */
    public static final void updateColumnRange() {
        firstColumn = scrollX / tileWidth - 1;
        firstColumn = firstColumn < 0 ? 0 : firstColumn;
        lastColumn =
            firstColumn + GameScreen.screenWidth / tileWidth + 2;
        lastColumn =
            lastColumn > mapColumns - 1 ? mapColumns - 1 : lastColumn;
    }

    /**
     * Vehicle stages start one tile higher because of the extra tileHeight subtracted. At scrollY
     * 64 with 16-pixel tiles the first row is 2 instead of 3. Both kinds add three rows below the
     * screen height in tiles.
     */
    public static final void updateRowRange() {
        if (levelType == 0) {
            firstRow = scrollY / tileHeight - 1;
        } else {
            firstRow = (scrollY - tileHeight) / tileHeight - 1;
        }
        firstRow = firstRow < 0 ? 0 : firstRow;
        lastRow = firstRow + GameScreen.screenHeight / tileHeight + 3;
        lastRow = lastRow > mapRows - 1 ? mapRows - 1 : lastRow;
    }

    /**
     * Returns whichever of a and b is closer to entity, ignoring nulls; on a tie it keeps a, and
     * it returns null only when both are null.
     */
    public static final PlayerUnit nearerOf(PlayerData entity, PlayerUnit a, PlayerUnit b) {
        PlayerUnit best = a;
        if (a == null) {
            best = b;
        } else if (b != null && DataReader.distance(entity.x, best.x, entity.y, best.y) > DataReader.distance(entity.x, b.x, entity.y, b.y)) {
            best = b;
        }
        return best;
    }

    /**
     * Registers the unit in its own tile and the eight around it; neighbours past the map's edges
     * are skipped.
     */
    public static final void registerAround(PlayerUnit unit, int kind) {
        // Uses the unit's top-left, not its feet. The edge tests here only skip calls early,
        // because registerInTile repeats the bounds check.
        int col = unit.x / tileWidth;
        int row = unit.y / tileHeight;
        if (col - 1 != -1) {
            registerInTile(unit, kind, col - 1, row);
            if (row - 1 != -1) {
                registerInTile(unit, kind, col - 1, row - 1);
            }
            if (row + 1 != mapRows) {
                registerInTile(unit, kind, col - 1, row + 1);
            }
        }
        registerInTile(unit, kind, col, row);
        if (row - 1 != -1) {
            registerInTile(unit, kind, col, row - 1);
        }
        if (row + 1 != mapRows) {
            registerInTile(unit, kind, col, row + 1);
        }
        if (col + 1 != mapColumns) {
            registerInTile(unit, kind, col + 1, row);
            if (row - 1 != -1) {
                registerInTile(unit, kind, col + 1, row - 1);
            }
            if (row + 1 != mapRows) {
                registerInTile(unit, kind, col + 1, row + 1);
            }
        }
    }

    /**
     * Coordinates outside the grid are ignored, so a neighbour off the edge is never registered.
     */
    private static void registerInTile(PlayerUnit unit, int kind, int col, int row) {
        if (col >= 0 && col < mapColumns) {
            if (row >= 0 && row < mapRows) {
                tiles[row * mapColumns + col].register(unit, kind);
            }
        }
    }

    /**
     * Looks in a 3 by 2 block of tiles ahead of the unit. Directions 0 and 1 search the unit's
     * column and the column to the left (0) or right (1), three rows tall. Other directions search
     * the unit's row and the row above (2) or below, three columns wide. The nearer of the two
     * candidates wins.
     */
    public static final PlayerUnit findTarget(PlayerData data) {
        int col = data.x / tileWidth;
        int row = data.y / tileHeight;
        tiles[row * mapColumns + col].nearestTo(data);
        PlayerUnit first;
        PlayerUnit second;
        if (data.direction != 0 && data.direction != 1) {
            first = findTargetInRow(data, col, row);
            second =
                findTargetInRow(data, col, data.direction == 2 ? row
                    - 1 : row + 1);
        } else {
            first = findTargetInColumn(data, col, row);
            second =
                findTargetInColumn(data, data.direction == 0 ? col - 1
                    : col + 1, row);
        }
        return nearerOf(data, first, second);
    }

    /**
     * Checks the tile at (col, row) and the tiles directly above and below it. Out-of-range rows
     * are skipped, and a centre outside the grid gives null.
     */
    public static final PlayerUnit findTargetInColumn(PlayerData data, int col, int row) {
        if (row >= 0 && row < mapRows) {
            if (col >= 0 && col < mapColumns) {
                PlayerUnit unit = tiles[row * mapColumns + col].nearestTo(data);
                if (row - 1 >= 0) {
                    unit = nearerOf(data, unit, tiles[(row - 1) * mapColumns
                        + col].nearestTo(data));
                }
                if (row + 1 < mapRows) {
                    unit = nearerOf(data, unit, tiles[(row + 1) * mapColumns
                        + col].nearestTo(data));
                }
                return unit;
            }
            return null;
        }
        return null;
    }

    /**
     * Same as findTargetInColumn but across a row: the tile and its left and right neighbours that
     * exist.
     */
    public static final PlayerUnit findTargetInRow(PlayerData data, int col, int row) {
        if (col >= 0 && col < mapColumns) {
            if (row >= 0 && row < mapRows) {
                PlayerUnit unit = tiles[row * mapColumns + col].nearestTo(data);
                if (col - 1 >= 0) {
                    unit = nearerOf(data, unit, tiles[row * mapColumns
                        + (col - 1)].nearestTo(data));
                }
                if (col + 1 < mapColumns) {
                    unit = nearerOf(data, unit, tiles[row * mapColumns
                        + (col + 1)].nearestTo(data));
                }
                return unit;
            }
            return null;
        }
        return null;
    }

    /**
     * Draws a 28 by 15 box from two 14-pixel clips. Both halves place the image 19 pixels left of
     * the clip, so each shows image columns 19 to 32, side by side.
     */
    public final void drawCounter(int x, int y) {
        GameScreen.graphics.setClip(x, y, 14, 15);
        GameScreen.drawImage(hudImage, x - 19, y);
        GameScreen.graphics.setClip(x + 14, y, 14, 15);
        GameScreen.drawImage(hudImage, x + 14 - 19, y);
    }

    /**
     * Each HUD element is cut from the hudImage atlas by setting a clip and drawing the whole
     * image offset so the wanted region lands in it. For example, clip (4, 4, 7, 8) with the image
     * at (4, -4) shows image pixels x 0 to 6, y 8 to 15.
     */
    public final void drawHud() {
        drawCounter(1, 1);

        GameScreen.graphics.setClip(4, 4, 7, 8);
        GameScreen.drawImage(hudImage, 4, -4);

        // The number is right-aligned to end 2 pixels inside the 28-pixel counter box and is drawn
        // only when positive.
        if (controlled.displayValue > 0) {
            int x = 28 - GameScreen.font.measureWidth(GameScreen.font.formatNumber(controlled.displayValue)) - 2;
            // The `>>` takes the whole difference, so text is centred in the 15-pixel box: a glyph
            // height of 7 gives y = 1 + 4 = 5.
            int y = 1 + (15 - GameScreen.font.glyphHeight >> 1);
            GameScreen.graphics.setClip(x, y, 28, 15);
            GameScreen.font.drawBytes(GameScreen.graphics, x, y, GameScreen.font.formatNumber(controlled.displayValue));
        }

        // An ammo entry of -1 hides the counter entirely; 0 draws the box and icon with no number.
        if (PlayerData.ammo[controlled.hand.slot] != -1) {
            drawCounter(GameScreen.screenWidth - 1 - 28, 1);

            int x = GameScreen.screenWidth - 1 - 28 + 4;
            GameScreen.graphics.setClip(x, 2, 6, 12);
            GameScreen.drawImage(hudImage, x - 44, 0);
            int ammoX = GameScreen.screenWidth - 1 - 16;
            int ammoY = 1 + (15 - GameScreen.font.glyphHeight >> 1);
            GameScreen.graphics.setClip(ammoX, ammoY, 14, 15);
            if (PlayerData.ammo[controlled.hand.slot] > 0) {
                GameScreen.font.drawBytes(GameScreen.graphics, ammoX, ammoY, GameScreen.font.formatNumber(PlayerData.ammo[controlled.hand.slot]));
            }
        }

        // Centres the 28-pixel weapon box: a 176-pixel screen gives x = 74.
        int x = GameScreen.screenWidth - 28 >> 1;
        GameScreen.graphics.setClip(x, 1, 28, 16);
        GameScreen.drawImage(hudImage, x - 12, 1);

        int cellX = GameScreen.screenWidth - cellWidth >> 1;
        int cellY = hudHeight - cellHeight >> 1;
        GameScreen.graphics.setClip(cellX, cellY, cellWidth, cellHeight);
        // Shifting the sheet up by cellHeight * slot makes the clip show the cell for the held
        // slot; slot 2 with 16-pixel cells draws the sheet 32 pixels higher.
        GameScreen.drawImage(EnemyData.spriteSheet, cellX, cellY - cellHeight * controlled.hand.slot);

        // Four alert dots with a 6-pixel pitch: alertLevel + 1 are drawn from the lit region and
        // the rest from the dim one, so level 1 shows two lit and two dim.
        int dotX = (GameScreen.screenWidth - 24 >> 1) + 1;

        for (int i = 0; i <= alertLevel; i++) {
            GameScreen.graphics.setClip(dotX, 18, 5, 5);
            GameScreen.drawImage(hudImage, dotX - 7, 12);
            dotX += 6;
        }

        for (int i = alertLevel + 1; i < 4; i++) {
            GameScreen.graphics.setClip(dotX, 18, 5, 5);
            GameScreen.drawImage(hudImage, dotX - 7, 7);
            dotX += 6;
        }

        // Fuel is shown only on vehicle stages and only while positive, right-aligned to end at x
        // 44.
        if (levelType == 6 && Vehicle.fuel > 0) {
            GameScreen.graphics.setClip(30, 1, 14, 15);
            GameScreen.drawImage(hudImage, 11, 1);
            int fuelX = 44 - GameScreen.font.measureWidth(GameScreen.font.formatNumber(Vehicle.fuel));
            int fuelY = 1 + (15 - GameScreen.font.glyphHeight >> 1);
            GameScreen.graphics.setClip(fuelX, fuelY, 28, 15);
            GameScreen.font.drawBytes(GameScreen.graphics, fuelX, fuelY, GameScreen.font.formatNumber(Vehicle.fuel));
        }

        // Marks which action key was used this frame; the front-use marker takes priority because
        // the two are checked in this order.
        if (useHeld) {
            int x2 = GameScreen.screenWidth - 28 >> 1;
            GameScreen.graphics.setClip(x2, 6, 4, 5);
            GameScreen.drawImage(hudImage, x2 - 40, -4);
        } else if (altHeld) {
            int x2 = (GameScreen.screenWidth - 28 >> 1) + 24;
            GameScreen.graphics.setClip(x2, 7, 4, 5);
            GameScreen.drawImage(hudImage, x2 - 40, 6);
        }

        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth,
            GameScreen.screenHeight);
        // The right soft-key label switches between two string ids depending on the pause state.
        if (!paused) {
            GameScreen2.drawSoftKeys(-1, 21);
        } else {
            GameScreen2.drawSoftKeys(-1, 86);
        }

        // Once the objective is met, completion text shows while messageTimer runs, except on
        // stage index 3, whose goal of 0 is met from the start. Otherwise the objective title and
        // the value and goal pair show. On vehicle stages this happens only with the menu closed,
        // the camera more than 16 pixels from the top and the value not past the goal.
        if (messageTimer > 0 && objectiveMet && stageIndex != 3) {
            GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth,
                GameScreen.screenHeight);
            GameScreen.font.drawCentered(GameScreen.graphics, GameScreen.screenWidth >> 1, 25, 80);
            if (levelType == 0) {
                GameScreen.font.drawCentered(GameScreen.graphics,
                    GameScreen.screenWidth >> 1,
                    25 + GameScreen.font.glyphHeight,
                    84);
            }
        } else if (messageTimer > 0
            && ((levelType == 0 && !objectiveMet)
            || (levelType == 6 && !menuOpen && scrollY > 16
            && objectiveValue <= goal))) {
            int centerX = GameScreen.screenWidth >> 1;
            byte[] valueBytes = GameScreen.font.formatNumber(objectiveValue);
            // Layout: the title is centred at y 25 and label 83 is centred at y 34, with the value
            // and goal set symmetrically around it. With centre 88 and a 20-pixel label, the label
            // spans 78 to 98, the value ends at 66 and the goal starts at 110.
            GameScreen.font.drawString(GameScreen.graphics, centerX - (GameScreen.font.measureString(messageId, 0) >> 1),
                25, messageId);
            GameScreen.font.drawString(GameScreen.graphics,
                centerX - (GameScreen.font.measureString(83, 0) >> 1),
                34, 83);
            GameScreen.font.drawBytes(GameScreen.graphics,
                centerX
                - GameScreen.font.measureString(83, 0)
                - (GameScreen.font.measureWidth(valueBytes)
                + 2), 34, valueBytes);
            byte[] goalBytes = GameScreen.font.formatNumber(goal);
            GameScreen.font.drawBytes(GameScreen.graphics,
                centerX
                + GameScreen.font.measureString(83, 0)
                + 2, 34, goalBytes);
        }
    }

    /**
     * Draw order is background, tile contents, target, feet-merged items, vehicle, HUD and pause
     * text, so later layers cover earlier ones. Pending effects are released in the middle of this
     * pass.
     */
    public final void drawWorld() {
        int camX = scrollX;
        int camY = scrollY;

        // Reduces the camera into one background tile so that tiling can start at -camX. With a
        // 64-pixel background and scrollX 150 this gives 22, and copies are drawn at x -22, 42,
        // 106 and 170.
        while (camX >= backgroundWidth) {
            camX -= backgroundWidth;
        }

        while (camY >= backgroundHeight) {
            camY -= backgroundHeight;
        }

        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth,
            GameScreen.screenHeight);

        for (int x = 0 - camX; x
            < GameScreen.screenWidth; x += backgroundWidth) {
            for (int y = 0 - camY; y
                < GameScreen.screenHeight; y += backgroundHeight) {
                GameScreen.drawImage(backgroundImage, x, y);
            }
        }

        // Tile.draw runs for the visible tiles before the feet merge below.
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstColumn; col <= lastColumn; col++) {
                Tile tile;
                if ((tile =
                    tiles[row * mapColumns + col]) != null) {
                    tile.draw();
                }
            }
        }

        // The target is drawn before the merged items so that units standing on it cover it.
        if (levelType == 0 && Tile.targetInTile(target)) {
            target.draw();
        }

        // per row, repeatedly take the column whose next value is smallest until all columns report -1
        int row = firstRow;
        // Within a row, the items of all visible tiles are merged in ascending order of their feet,
        // with -1 marking a tile as exhausted, so draw order crosses tile borders. The returned
        // values only drive the order; the drawing happens inside drawNext.
        while (row <= lastRow) {
            // Only the visible columns of columnFeet are filled and read; entries outside the
            // range keep old values but are never examined.
            for (int col = firstColumn; col <= lastColumn; col++) {
                Tile tile = tiles[row * mapColumns + col];
                columnFeet[col] = tile.firstFeet();
            }
            while (true) {
                boolean allDone = true;
                int bestCol = 0;
                // The strict comparison keeps the leftmost column when feet are equal. For
                // example, tile A with feet 10 and 30 and tile B with feet 20 draw in the order
                // A10, B20, A30.
                int lowestFeet = Integer.MAX_VALUE;
                for (int col = firstColumn; col <= lastColumn; col++) {
                    if (columnFeet[col] != -1) {
                        allDone = false;
                        if (columnFeet[col] < lowestFeet) {
                            bestCol = col;
                            lowestFeet = columnFeet[col];
                        }
                    }
                }
                if (allDone) {
                    break;
                }
                Tile tile = tiles[row * mapColumns + bestCol];
                // drawNext draws the tile's next item and returns the feet of the one after it, or
                // -1 when none remain.
                columnFeet[bestCol] = tile.drawNext();
            }
            row++;
        }

        // Effects are released from last to first, and effectCount ends at 0 each frame.
        while (effectCount != 0) {
            if (effects[effectCount - 1] != null) {
                effects[effectCount - 1].release();
            }
            effects[effectCount - 1] = null;
            effectCount--;
        }

        // On vehicle stages the vehicle is drawn above everything else; on walking stages the
        // target is advanced here, from the draw pass, while it is in a tile.
        if (levelType == 6) {
            vehicle.draw();
        } else if (Tile.targetInTile(target)) {
            target.update();
        }

        drawHud();

        if (paused) {
            GameScreen.font.drawCentered(GameScreen.graphics, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 85);
        }

    }

    /**
     * All three branches store level - alertLevel, so the sign gives the direction of the change
     * and 0 means no change. Raising the level from 1 to 3 gives a delta of 2, and the next
     * updateSpawns notifies every unit and arms summons. duration is the number of ticks before
     * the level starts to fall.
     */
    public static final void setAlert(int level, int duration) {
        if (level < alertLevel) {
            alertDelta = (byte) (level - alertLevel);
        } else if (level > alertLevel) {
            alertDelta = (byte) (level - alertLevel);
        } else {
            alertDelta = 0;
        }
        alertLevel = (byte) level;
        alertTimer = duration;
    }

    /**
     * The target box is its frame width wide and 9 pixels tall. The unit is reduced to a vertical
     * line at its horizontal centre, from hitTop to hitBottom, so the unit's centre must be over
     * the target.
     */
    private boolean overlapsTarget(PlayerUnit unit) {
        return Tile.overlaps(target.x, target.y,
            target.x + FrameTable.widths[target.frame],
            target.y + 9,
            unit.x + (FrameTable.widths[unit.frame] >> 1),
            unit.y + unit.hitTop,
            unit.x + (FrameTable.widths[unit.frame] >> 1),
            unit.y + unit.hitBottom);
    }

    /**
     * Once the player stands on the target while followers are active or the target is in a tile,
     * every follower is sent to state 18 and released. followersActive goes false when the last one
     * is removed.
     */
    private void updateFollowers() {
        if ((followersActive || Tile.targetInTile(target))
            && overlapsTarget(player)) {
            for (int i = 0; i < 3; i++) {
                if (followers[i] != null) {
                    followers[i].setState(18);
                    followers[i] = null;
                    followerCount--;
                    followersActive = followerCount != 0;
                }
            }
        }
    }

    /**
     * Runs once per unpaused tick and does three things in order: it lowers the alert level over
     * time, broadcasts any level change, and creates timed summons while the alert is at its
     * highest.
     */
    private void updateSpawns() {

        if (alertTimer > 0) {
            alertTimer--;
        }

        // When the timer reaches 1 the level drops one step and the timer restarts by the new
        // level. At 0 it stops. At 1 it runs 50 ticks only while the alarm is on. At 2 it runs 150
        // ticks except on stage index 3. Setting level 3 with a duration of 200 drops it to 2
        // after 199 ticks.
        if (alertTimer == 1) {
            alertLevel = (byte) Math.max(alertLevel - 1, 0);
            switch (alertLevel) {
                case 0:
                    alertTimer = 0;
                    break;
                case 1:
                    if (!PlayerData.alarmOn) {
                        alertTimer = 0;
                        break;
                    }
                    alertTimer = 50;
                    break;
                case 2:
                    if (stageIndex == 3) {
                        alertTimer = 0;
                        break;
                    }
                    alertTimer = 150;
                    break;
            }
            // Forcing a nonzero delta makes the step below notify every unit of the drop.
            alertDelta = -1;
        }

        // Notifies every PlayerData in every tile, not just the visible ones. Summon timers then
        // restart, and only alert level 3 arms them: the first guard after 70 ticks and the first
        // creature after 120.
        if (alertDelta != 0) {
            for (int i = 0; i < tiles.length; i++) {
                for (int j = 0; j < tiles[i].items.size(); j++) {
                    if (tiles[i].items.elementAt(j) instanceof PlayerData) {
                        ((PlayerData) tiles[i].items.elementAt(j)).onAlertChange();
                    }
                }
            }

            alertDelta = 0;
            guardTimer = 0;
            creatureTimer = 0;
            if (alertLevel == 3) {
                creatureTimer = 120;
                guardTimer = 70;
            }
        }
        // When the timer reaches 0 below the cap, a type-2 unit is created. It appears near the
        // player on walking stages or from the companion on vehicle stages, is placed in its tile
        // and rearms the timer for 70 ticks. Once the cap is reached, the timer runs out and stays
        // at 0.
        if (guardTimer > 0) {
            guardTimer--;
            if (guardsSummoned < maxGuards) {
                if (guardTimer == 0) {
                    PlayerData data;
                    if (levelType == 0) {
                        data = new PlayerData(TileSet.pickNear(player.x,
                            player.y,
                            true), 2);
                    } else {
                        data = new PlayerData(TileSet.pickFor(companion), 2);
                    }
                    data.summoned = true;
                    tileAtSprite(data).place(data);
                    guardTimer = 70;
                    guardsSummoned++;
                    // Summons raise progress for the same objective kinds that count type 2 at
                    // load, so the failure check still sees enough units.
                    if (stageConfig[stageOffset] == 1 || stageConfig[stageOffset] == 4 || stageConfig[stageOffset] == 6 || stageConfig[stageOffset] == 10 || stageConfig[stageOffset] == 11) {
                        progress++;
                    }
                }
            }
        }
        // Same scheme as the guard summons, with type-3 units every 120 ticks up to maxCreatures.
        if (creatureTimer > 0) {
            creatureTimer--;
            if (creaturesSummoned < maxCreatures) {
                if (creatureTimer == 0) {
                    PlayerData data;
                    if (levelType == 0) {
                        data = new PlayerData(TileSet.pickNear(player.x,
                            player.y,
                            true), 3);
                    } else {
                        data = new PlayerData(TileSet.pickFor(companion), 3);
                    }
                    data.summoned = true;
                    tileAtSprite(data).place(data);
                    creatureTimer = 120;
                    creaturesSummoned++;
                    // These are the objective kinds that count type 3 at load.
                    if (stageConfig[stageOffset] == 7 || stageConfig[stageOffset] == 10 || stageConfig[stageOffset] == 11) {
                        progress++;
                    }
                }
            }
        }
    }

    /**
     * Guarded by levelType because followers only exist on level type 0.
     */
    public static final void resetFollowers() {
        if (levelType == 0) {
            for (int i = 0; i < 3; i++) {
                if (followers[i] != null) {
                    followers[i].setAnimation(0, followers[i].frame);
                }
            }
        }
    }

    /**
     * One game step. While paused, only the left soft key does anything, and it unpauses.
     * Otherwise the left soft key opens the menu and ends the tick. Then input, summons, tile
     * updates, sprite placement, the objective and the end checks run, in that order.
     */
    public final void tick() {

        if (paused) {
            if (GameScreen.softKeyLeftDown) {
                GameScreen.softKeyLeftDown = false;
                paused = false;
            }
            return;
        }

        // messageTimer counts only unpaused ticks, so the message stays up during a pause.
        if (messageTimer > 0) {
            messageTimer--;
        }
        if (GameScreen.softKeyLeftDown) {
            GameScreen.softKeyLeftDown = false;
            GameScreen.enterMenu(10);
            pausedThisFrame = true;

            return;
        }
        pausedThisFrame = false;
        // The HUD key markers are cleared every tick and are set again only by this tick's input.
        useHeld = false;
        altHeld = false;
        switch (levelType) {
            case 0:
                // The player takes no input in states 18 and 15.
                if (player.state != 18 && player.state != 15) {
                    if (GameScreen.isKeyHeld(15772160) != 0) {
                        // A vertical key moves the player only when neither key 4 nor key 8
                        // (walkLeft and walkRight) is held, so a diagonal press moves
                        // horizontally.
                        if (GameScreen.isKeyHeld(1) != 0 && GameScreen.isKeyHeld(4) == 0 && GameScreen.isKeyHeld(8) == 0) {
                            walkUp();
                        } else if (GameScreen.isKeyHeld(2) != 0 && GameScreen.isKeyHeld(4) == 0 && GameScreen.isKeyHeld(8) == 0) {
                            walkDown();
                        } else if (GameScreen.isKeyHeld(4) != 0) {
                            walkLeft();
                        } else if (GameScreen.isKeyHeld(8) != 0) {
                            walkRight();
                        }
                    } else {
                        // Without movement, key 16 tries to take the unit ahead and drops it
                        // straight away when the take succeeds. The other actions need key 16
                        // released and the hand empty or holding a PlayerData that is in neither
                        // state 17 nor 13.
                        player.updateHand();
                        if (GameScreen.isKeyPressed(16) != 0) {
                            PlayerUnit unit = findTarget(player);
                            if (player.hand.take(unit)) {
                                player.hand.drop();
                            }
                        } else if (GameScreen.isKeyHeld(16) == 0 && (player.hand.held == null || player.hand.held instanceof PlayerData && (((PlayerData) player.hand.held).state != 17 && ((PlayerData) player.hand.held).state != 13))) {
                            // Neither action runs in states 10 or 8; each takes the unit in front
                            // or behind and lights the matching HUD marker for this frame.
                            if (GameScreen.isKeyPressed(16384) != 0 && player.state != 10 && player.state != 8) {
                                useHeld = true;
                                player.hand.take(player.pickupFront());
                            } else if (GameScreen.isKeyPressed(65536) != 0 && player.state != 10 && player.state != 8) {
                                altHeld = true;
                                player.hand.take(player.pickupBack());
                            }
                        }
                    }
                    // Runs after any movement, so delivering followers to the target happens on
                    // the same tick the player reaches it.
                    updateFollowers();
                }
                break;
            case 6:
                // The camera rises by scrollStep + extraScroll pixels per tick and stops at 0, the
                // top of the world.
                if (GameScreen.frameCounter % 1 == 0) {
                    scrollY -= scrollStep + extraScroll;
                    if (scrollY < 0) {
                        scrollY = 0;
                    }
                }
                // The heading follows the first held key in the order up (2), down (3), left (0),
                // right (1), and steer applies it.
                if (GameScreen.isKeyHeld(15772160) != 0) {
                    if (GameScreen.isKeyHeld(1) != 0) {
                        vehicle.heading = 2;
                    } else if (GameScreen.isKeyHeld(2) != 0) {
                        vehicle.heading = 3;
                    } else if (GameScreen.isKeyHeld(4) != 0) {
                        vehicle.heading = 0;
                    } else if (GameScreen.isKeyHeld(8) != 0) {
                        vehicle.heading = 1;
                    }
                    vehicle.steer();
                } else if (GameScreen.isKeyPressed(16) != 0) {
                    vehicle.brake();
                    vehicle.hand.drop();
                } else {
                    // Keys 128 and 32 only light the HUD markers. Holding 64 raises extraScroll by
                    // one per tick up to 2; once it is released, extraScroll falls by one per tick
                    // back to 0.
                    if (GameScreen.isKeyHeld(128) != 0) {
                        altHeld = true;
                    } else if (GameScreen.isKeyHeld(32) != 0) {
                        useHeld = true;
                    } else if (GameScreen.isKeyPressed(16384) != 0) {
                        if (vehicle.hand.held == null || vehicle.hand.held instanceof Hud || vehicle.hand.held instanceof PlayerData && ((PlayerData) vehicle.hand.held).state != 17) {
                            vehicle.hand.take(vehicle.pickupFront());
                        }
                    } else if (GameScreen.isKeyPressed(65536) != 0) {
                        if (vehicle.hand.held == null || vehicle.hand.held instanceof Hud || vehicle.hand.held instanceof PlayerData && ((PlayerData) vehicle.hand.held).state != 17) {
                            vehicle.hand.take(vehicle.pickupBack());
                        }
                    } else if (GameScreen.isKeyHeld(64) != 0 && GameScreen.isKeyReleased(64) == 0 && extraScroll <= 1) {
                        extraScroll++;
                    }
                    if (GameScreen.isKeyHeld(64) == 0 && extraScroll > 0) {
                        extraScroll--;
                    }
                }
                // Physics runs after input, and the row range is recomputed because the camera
                // moved this tick.
                vehicle.applyPhysics();
                updateRowRange();
                break;
        }

        updateSpawns();

        // Each listed unit, plus last tick's pending ones, is placed into the tile under its feet,
        // so a unit that crossed a tile border is moved to its new tile. Units with no tile are
        // kept pending.
        spriteCount = 0;

        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstColumn; col <= lastColumn; col++) {
                Tile tile;
                if ((tile = tiles[row * mapColumns + col]) != null) {
                    tile.update();
                }
            }
        }

        // Pending units are appended after the tile updates so they are retried with this tick's
        // movers.
        for (int i = 0; i < pendingCount; i++) {
            sprites[spriteCount++] = pendingSprites[i];
        }

        pendingCount = 0;

        for (int i = 0; i < spriteCount; i++) {
            PlayerUnit unit;
            Tile tile;
            if ((tile = tileAtSprite(unit = sprites[i])) != null) {
                tile.place(unit);
            } else {
                if (pendingCount < 10) {
                    pendingSprites[pendingCount++] = unit;
                }
            }
        }

        // returnedToCheckpoint blocks the finish trigger until the player has stepped off the
        // target once.
        if (returnedToCheckpoint && !overlapsTarget(player)) {
            returnedToCheckpoint = false;
        }

        // Must run before the finish and end checks below, which read objectiveMet.
        objectiveMet = checkObjective();

        // The finish triggers only on a walking stage with the objective met, every follower
        // delivered and the player on the target. The player's position is recorded as the
        // checkpoint before state 18 is set, and the state-18 test keeps this from repeating.
        if (levelType == 0 && objectiveMet && followerCount == 0 && player.state != 18 && overlapsTarget(player) && !returnedToCheckpoint) {
            checkpointX = player.x;
            checkpointY = player.y;
            player.setState(18);
        }

        // menuOpen ends the stage. Success needs the objective met and the controlled unit
        // unlocked: walking stages open menu 13 and vehicle stages advance directly. Anything else
        // opens failure menu 14, each with its own sound.
        if (menuOpen) {
            if (objectiveMet && !controlled.locked) {
                if (levelType == 0) {
                    GameScreen.enterMenu(13);
                } else {
                    advanceStage();
                }
                GameScreen.soundManager.stop();
                GameScreen.soundManager.play(6);
            } else {
                GameScreen.enterMenu(14);
                GameScreen.soundManager.stop();
                GameScreen.soundManager.play(5);
            }
        }

        // Failure is checked independently of menuOpen, and only while the objective is still
        // unmet.
        if (!objectiveMet && isObjectiveFailed()) {
            GameScreen.enterMenu(14);
            GameScreen.soundManager.stop();
            GameScreen.soundManager.play(5);
        }
    }

    /**
     * At stage 12 only the final menu opens. Otherwise the next stage index is saved before
     * stageIndex is incremented, so memory and the save slot agree.
     */
    public static final void advanceStage() {
        if (stageIndex != 12) {
            saveProgress(true);
            stageIndex++;
            GameScreen.enterMenu(12);
        } else {
            GameScreen.enterMenu(18);
        }
    }

    /**
     * A stage fails once the units still available can no longer cover what is still needed.
     * Available means progress minus the units already used up; needed means goal minus the ones
     * that counted. For kind 0 with progress 8, goal 5 and rescued[0] 2: taken[0] 2 gives 4
     * against 3 and continues, while taken[0] 4 gives 2 against 3 and fails. Kind 12 has no case,
     * so it never fails.
     */
    public static final boolean isObjectiveFailed() {
        int allRescued = 0;
        int allTaken = 0;
        for (int i = 0; i < 7; i++) {
            allRescued += rescued[i];
            allTaken += taken[i];
        }
        // This sum uses only taken[0], taken[1] and bossesTaken, leaving out taken[2] and
        // taken[4].
        int peopleTaken = taken[0] + taken[1] + bossesTaken;
        switch (stageConfig[stageOffset]) {
            case 0:
                if (progress - (rescued[0] + taken[0]) < goal - rescued[0]) {
                    return true;
                }
                break;
            case 1:
                if (progress - (rescued[1] + taken[1]) < goal - rescued[1]) {
                    return true;
                }
                break;
            case 2:
                if (progress - sacksDelivered < goal - sacksDelivered) {
                    return true;
                }
                break;
            case 3:
                if (progress - (bossesRescued + bossesTaken) < goal - bossesRescued) {
                    return true;
                }
                break;
            case 4:
                if (progress - (allRescued + peopleTaken) < goal - allRescued) {
                    return true;
                }
                break;
            case 5:
                if (progress - (taken[0] + rescued[0]) < goal - taken[0]) {
                    return true;
                }
                break;
            case 6:
                if (progress - (taken[1] + rescued[1]) < goal - taken[1]) {
                    return true;
                }
                break;
            case 7:
                if (progress - taken[2] < goal - taken[2]) {
                    return true;
                }
                break;
            case 8:
                if (progress - taken[4] < goal - taken[4]) {
                    return true;
                }
                break;
            case 9:
                if (progress - (bossesTaken + bossesRescued) < goal - bossesTaken) {
                    return true;
                }
                break;
            case 10:
                if (progress - (allTaken + allRescued) < goal - allTaken) {
                    return true;
                }
                break;
            case 11:
                if (progress - (allTaken + allRescued) < goal - (allTaken + allRescued)) {
                    return true;
                }
                break;
        }
        return false;
    }

    public static final boolean checkObjective() {
        // The byte totals are rebuilt from zero on every call and are never accumulated across
        // ticks.
        peopleRescued = 0;
        takenSum = 0;
        guardsRescued = 0;
        guardsTaken = 0;
        loadsSum = 0;

        peopleRescued += rescued[0];
        peopleRescued += rescued[1];
        guardsRescued += rescued[1];
        takenSum += taken[0];
        takenSum += taken[1];
        guardsTaken += taken[1];
        takenSum += taken[2];
        takenSum += taken[4];

        loadsSum += loadsDelivered;
        // Each case sets objectiveValue for the HUD and then tests it against goal, so the HUD is
        // updated whether or not the goal is reached. Stage index 3 uses kind 12 with goal 0, so
        // it counts as met from the first tick.
        switch (stageConfig[stageOffset]) {
            case 0:
                objectiveValue = rescued[0];
                if (rescued[0] < goal) {
                    return false;
                }
                break;
            case 1:
                objectiveValue = guardsRescued;
                if (guardsRescued < goal) {
                    return false;
                }
                break;
            case 2:
                objectiveValue = sacksDelivered;
                if (sacksDelivered < goal) {
                    return false;
                }
                break;
            case 3:
                objectiveValue = bossesRescued;
                if (bossesRescued < goal) {
                    return false;
                }
                break;
            case 4:
                objectiveValue = peopleRescued;
                if (peopleRescued < goal) {
                    return false;
                }
                break;
            case 5:
                objectiveValue = taken[0];
                if (taken[0] < goal) {
                    return false;
                }
                break;
            case 6:
                objectiveValue = guardsTaken;
                if (guardsTaken < goal) {
                    return false;
                }
                break;
            case 7:
                objectiveValue = taken[2];
                if (taken[2] < goal) {
                    return false;
                }
                break;
            case 8:
                objectiveValue = taken[4];
                if (taken[4] < goal) {
                    return false;
                }
                break;
            case 9:
                objectiveValue = bossesTaken;
                if (bossesTaken < goal) {
                    return false;
                }
                break;
            case 10:
                objectiveValue = takenSum;
                if (takenSum < goal) {
                    return false;
                }
                break;
            case 11:
                objectiveValue = peopleRescued + takenSum;
                if (peopleRescued + takenSum < goal) {
                    return false;
                }
                break;
            case 12:
                objectiveValue = loadsSum;
                if (loadsSum < goal) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Moves the camera by the unit's speed and undoes the move if it would pass the world edge or
     * the unit is not within the follow band. Near the right edge, past maxCameraX, the camera
     * holds while the unit walks back toward the centre.
     */
    public static final void moveLeft() {
        scrollX -= controlled.speed;
        if (scrollX >= 0 && controlled.x <= maxCameraX) {
            updateColumnRange();
        } else {
            scrollX += controlled.speed;
        }
    }

    /**
     * Mirror of moveLeft: the camera's right edge must stay within worldWidth, and the unit must
     * be at or past minCameraX.
     */
    public static final void moveRight() {
        scrollX += controlled.speed;
        if (scrollX + GameScreen.screenWidth <= worldWidth && controlled.x >= minCameraX) {
            updateColumnRange();
        } else {
            scrollX -= controlled.speed;
        }
    }

    /**
     * Vertical counterpart of moveLeft, using scrollY and maxCameraY and recomputing the row
     * range.
     */
    public static final void moveUp() {
        scrollY -= controlled.speed;
        if (scrollY >= 0 && controlled.y <= maxCameraY) {
            updateRowRange();
        } else {
            scrollY += controlled.speed;
        }
    }

    /**
     * Vertical counterpart of moveRight, limited by worldHeight and minCameraY.
     */
    public static final void moveDown() {
        scrollY += controlled.speed;
        if (scrollY + GameScreen.screenHeight <= worldHeight && controlled.y >= minCameraY) {
            updateRowRange();
        } else {
            scrollY -= controlled.speed;
        }
    }

    /**
     * followerMoves holds a four-entry direction queue per follower. On each step every queue
     * shifts by one, and the tail takes the leader's oldest direction (or the player's direction
     * for follower 0), so followers repeat the path with a delay. It is iterated from the last
     * follower so each reads its leader's queue before it shifts.
     */
    private static void shiftFollowers() {
        for (int i = 2; i >= 0; i--) {
            if (followers[i] != null) {
                // The walk animation restarts only when the follower is standing still or changes
                // direction; otherwise the current cycle continues.
                if (followers[i].stepCount == 0 || followers[i].direction != followerMoves[i * 4]) {
                    followers[i].direction = followerMoves[i * 4];
                    followers[i].setAnimation(4, followers[i].frame);
                }
                followers[i].reset();
            }
            // The queue shifts even when the slot is empty, so a follower that joins later starts
            // with a full history.
            for (int j = 4 * i; j < 4 * (i + 1) - 1; j++) {
                followerMoves[j] = followerMoves[j + 1];
            }
            // A follower whose leader slot is empty takes the player's direction. Follower 0's
            // slot 0 therefore repeats the player's direction from four steps earlier.
            followerMoves[4 * (i + 1) - 1] = i != 0 && followers[i - 1] != null ? followerMoves[4 * (i - 1)] : player.direction;
        }
    }

    /**
     * The camera and followers move only if the unit actually moved, so a blocked step leaves both
     * unchanged; walkRight, walkUp and walkDown follow the same pattern.
     */
    private void walkLeft() {
        int oldX = controlled.x;
        controlled.moveLeft();
        if (controlled.x != oldX) {
            shiftFollowers();
            moveLeft();
        }
    }

    private void walkRight() {
        int oldX = controlled.x;
        controlled.moveRight();
        if (controlled.x != oldX) {
            shiftFollowers();
            moveRight();
        }
    }

    private void walkUp() {
        int oldY = controlled.y;
        controlled.moveUp();
        if (controlled.y != oldY) {
            shiftFollowers();
            moveUp();
        }
    }

    private void walkDown() {
        int oldY = controlled.y;
        controlled.moveDown();
        if (controlled.y != oldY) {
            shiftFollowers();
            moveDown();
        }
    }

    /**
     * Scans the 3 by 3 tiles around the feet tile in row-major order with a hit box inset 4 pixels
     * on the left and 3 on the right. It returns the first tile's hit, not the closest across all
     * tiles.
     */
    public static final PlayerUnit findNearbyOverlap(PlayerUnit unit) {

        int col = unit.x / tileWidth;
        int row = (unit.y + unit.hitBottom) / tileHeight;

        int minCol = col == 0 ? 0 : col - 1;
        int minRow = row == 0 ? 0 : row - 1;
        int maxCol = col == mapColumns - 1 ? mapColumns - 1 : col + 1;
        int maxRow = row == mapRows - 1 ? mapRows - 1 : row + 1;

        int left = unit.x + 4;
        int top = unit.y + unit.hitTop;
        int right = unit.x + FrameTable.widths[unit.frame] - 3;
        int bottom = unit.y + unit.hitBottom;

        for (int r = minRow; r <= maxRow; r++) {
            // The index test ends the column scan early once the flattened index leaves the array.
            for (int c = minCol; c <= maxCol && r * mapColumns + c < tiles.length && r * mapColumns + c >= 0; c++) {
                PlayerUnit found;
                if ((found =
                    tiles[r * mapColumns + c].nearestSprite(left, top, right, bottom, unit)) != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Checks the tiles under the hit box's four corners, the top-left one first, and skips a
     * corner tile already checked. A box inside one tile checks only that tile, and a box spanning
     * two columns checks just the two tiles.
     */
    public static final PlayerUnit findOverlap(PlayerUnit unit) {
        int left = unit.x + 4;
        int top = unit.y + unit.hitTop;
        int right = unit.x + FrameTable.widths[unit.frame] - 3;
        int bottom = unit.y + unit.hitBottom;
        PlayerUnit found = null;
        Tile tile;
        if ((tile =
            tileAt(left, top)) != null && (found =
                tile.findOverlapIn(left, top, right, bottom, unit)) != null) {
            return found;
        }

        Tile tile1;
        if ((tile1 =
            tileAt(left, bottom)) != null && tile1 != tile
            && (found =
            tile1.nearestSprite(left, top, right, bottom, unit)) != null) {
            return found;
        }

        Tile tile2;
        if ((tile2 =
            tileAt(right, top)) != null && tile2 != tile
            && (found =
            tile2.nearestSprite(left, top, right, bottom, unit)) != null) {
            return found;
        }

        Tile tile3;
        if ((tile3 =
            tileAt(right, bottom)) != null && tile3 != tile1
            && tile3 != tile2) {
            found =
                tile3.nearestSprite(left, top, right, bottom, unit);
        }
        return found;
    }

    /**
     * Picks the rectangle of tiles covering a segment from (x1, y1) by (dx, dy), widened by one
     * tile in the direction of travel, and keeps the hit with the smallest lastDistance. With dx
     * 40, 16-pixel tiles and start column 3, columns 2 to 6 are searched.
     */
    public static final PlayerUnit findNearestInArea(int x1, int y1, int x2, int y2, PlayerUnit unit) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int col = x1 / tileWidth;
        int row = y1 / tileHeight;
        int stepX = dx / tileWidth;
        int stepY = dy / tileWidth;
        int minCol;
        int maxCol;
        if (dx < 0) {
            if ((minCol = col + stepX - 1) < 0) {
                minCol = 0;
            }
            maxCol = col;
        } else if (dx > 0) {
            minCol = col == 0 ? 0 : col - 1;
            if ((maxCol = col + stepX + 1) > mapColumns - 1) {
                maxCol = mapColumns - 1;
            }
        } else {
            minCol = col == 0 ? 0 : col - 1;
            maxCol = col;
        }
        int minRow;
        int maxRow;
        if (dy < 0) {
            if ((minRow = row + stepY - 1) < 0) {
                minRow = 0;
            }
            maxRow = row;
        } else if (dy > 0) {
            minRow = row;
            if ((maxRow = row + stepY + 1) > mapRows - 1) {
                maxRow = mapRows - 1;
            }
        } else {
            minRow = row;
            maxRow = row;
        }

        PlayerUnit found = null;
        // The starting best comes from DataReader, so a hit counts only when its distance is below
        // that value.
        int best = DataReader.initialBest(1);
        for (int r = minRow; r <= maxRow; r++) {
            for (int c = minCol; c <= maxCol; c++) {
                PlayerUnit hit;
                if ((hit =
                    tiles[r * mapColumns + c].nearestHit(x1, y1, dx, dy, unit)) != null && lastDistance < best) {
                    found = hit;
                    best = lastDistance;
                }
            }
        }
        return found;
    }
}
