/*
 * Runs the front-end menus as an integer state machine: enterState lays out and draws the screen
 * for state, update routes each frame's soft keys and key codes to a per-state handler, and paint
 * calls update and then fades or repaints. Handlers choose nextState and call startFade; stepFade
 * halves fadeStep each frame and, when it reaches zero, copies nextState into state and calls
 * enterState. Forward moves push the current state onto stateStack through pushState, and back
 * keys pop it by decrementing stackDepth. The list layout stored by setLayout (row count, text id,
 * origin, spacing) is shared by the draw, cursor and key-handling code. prepare has to run before
 * the menu screens that draw the panel, footer, cursor, slot, price and arrow images it loads.
 */
import javax.microedition.lcdui.Image;

/**
 * Drives the menu screens: title images, menus, save slots, shop and scrolling text.
 */
final class GameScreen2 {
    /**
     * Number of rows visible in the current list; cursor movement wraps at this count.
     */
    private byte itemCount;
    /**
     * Highlighted row within the visible window, 0 to itemCount - 1; in the shop the selected item
     * is topIndex + cursor.
     */
    private byte cursor;
    /**
     * Text resource id handed to the font for the current list or page; stored as a byte, so ids
     * above 127 wrap negative.
     */
    private byte stringIndex;
    /**
     * Left edge of the list in pixels, or its centre line when centered is true; as a byte it
     * holds only -128 to 127.
     */
    private byte listX;
    private short listY;
    private byte rowSpacing;
    /**
     * Y of the first visible line of the scrolling text in state 23; handleScroll lowers it one
     * pixel per frame.
     */
    private short scrollY;
    private boolean centered;
    /**
     * Set while a confirmation box is open over the slot or shop list; it blocks cursor movement
     * in handleMovement and makes the next fire press act on the box.
     */
    private boolean confirmPending;
    /**
     * When false, state 12's page keeps its left label and accepts an advance even on its last
     * page; when true it behaves like the other text pages.
     */
    public static boolean skipIntro;
    /**
     * Total item count of the list; setLayout makes it equal to itemCount, and drawGrid raises it
     * to 10 so the shop window scrolls through topIndex.
     */
    private byte maxItems;

    /**
     * Title and logo are loaded by the constructor, not by prepare, so after releaseResources
     * clears them prepare does not bring them back.
     */
    private Image titleImage;
    private Image logoImage;

    /**
     * Holds two arrow frames stacked vertically; draws clip to half its height and shift the image
     * up by that half on odd frames to show the second frame.
     */
    public Image cursorImage = null;
    /**
     * Its height bounds the star rows in randomizePixels and sets the page line counts of states 8
     * and 18, so it must be loaded before those run.
     */
    private Image footerImage;
    private Image leftPanelImage;
    private Image rightPanelImage;
    /**
     * Two arrows stacked vertically: the top half is shown above the shop list when items lie
     * above, the bottom half below it when more items follow.
     */
    private Image arrowImage;
    /**
     * Shop name box; its height plus 3 is the shop row pitch, and a width above 96 removes the
     * 3-pixel gap before the price box.
     */
    private Image slotImage;
    private Image priceImage;
    /**
     * Drawn by drawHeaderScreen only when not null; prepare and state 5 load it on demand.
     */
    public Image headerImage;

    /**
     * Shared offset whose meaning depends on the state: first visible shop item, start offset of
     * the text page being redrawn, first scrolling line in state 23, or the stats page number 0 or
     * 1.
     */
    public static int topIndex;
    /**
     * Receives the continuation offset returned by font.drawWrapped after each page or line; the
     * state logic treats 0 as the text being finished.
     */
    public static int selectedIndex;
    /**
     * Value selectedIndex had before the latest drawWrapped call; drawStateLabel compares the two
     * to tell whether the shop description spans pages.
     */
    public static int prevSelectedIndex;

    /**
     * Current screen id; in this class it changes through stepFade and the 0-to-1 step in update
     * and enterState.
     */
    public int state;
    public int nextState;
    /**
     * Fade counter: startFade sets 8 and stepFade halves it each frame, so paint draws the fade at
     * 4, 2 and 1 before it reaches 0 and the state switches.
     */
    public byte fadeStep;
    public boolean transitioning;
    /**
     * Base time for checkTimeout; the timed intro screens advance once frameStartTime is 3000 ms
     * past it.
     */
    public long timeoutAt;
    /**
     * One star x per screen row, in 0 to screenWidth - 1; prepare treats null here as resources
     * not yet loaded.
     */
    private short[] pixelX;
    /**
     * Row of each twinkling star, one entry per 8 screen rows, kept above the footer height.
     */
    private short[] pixelY;
    /**
     * Twinkle counter per star, 0 to 15; the cross is drawn while it is 4 or more.
     */
    private byte[] pixelPhase;
    /**
     * Number of states pushed onto stateStack; back keys decrement it and go to the state stored
     * at the new depth.
     */
    public static byte stackDepth;
    /**
     * Cursor row per stack depth, copied into cursor when list states are entered; pushState
     * zeroes the entry at the depth being pushed.
     */
    public static byte[] cursorHistory = {0, 0, 0, 0, 0};
    /**
     * State to return to at each depth; with five entries, a sixth nested pushState would index
     * past the end and throw ArrayIndexOutOfBoundsException.
     */
    private byte[] stateStack = {0, 0, 0, 0, 0};
    /**
     * Forces prepare to rerun its loading block even when pixelX already exists; prepare clears it
     * on the way out.
     */
    public static boolean busy;
    public static GameScreen engine;
    /**
     * While true, update waits only for the left soft key and paint shows the paused screen in
     * place of the current state.
     */
    public static boolean paused = false;
    /**
     * Key-repeat countdown for held keys, decremented once per handleMovement call; at -1 held
     * repeat stays off until a fresh press sets it to 5.
     */
    public static long idleTimer = -1L;


    /**
     * Constructs a new main screen with the given game engine.
     *
     * @param gameScreen the parent game engine
     */
    public GameScreen2(GameScreen gameScreen) {
        // The shared static offsets and stack depth are reset here as well, so a new instance also
        // clears the navigation left by a previous one.
        fadeStep = 8;
        topIndex = 0;
        selectedIndex = 0;
        stackDepth = 0;
        state = 0;
        confirmPending = false;
        titleImage = DataReader.loadImage(6);
        logoImage = DataReader.loadImage(53);
        engine = gameScreen;
    }

    /**
     * Loads resources and randomizes the background pixels if not already done.
     */
    public final void prepare() {
        // The loading block runs on first use, when pixelX is null, after releaseResources nulled
        // it, or when busy was left set; images already present are kept.
        if (pixelX == null || busy) {
            busy = true;
            GameScreen.loading = true;
            // Progress is reported between loads, from 10 up to 100, so the loading bar advances
            // while the images arrive.
            engine.setLoadProgress(10);
            if (cursorImage == null) {
                cursorImage = DataReader.loadImage(50);
            }
            engine.setLoadProgress(20);
            if (footerImage == null) {
                footerImage = DataReader.loadImage(17);
            }
            engine.setLoadProgress(30);
            if (leftPanelImage == null) {
                leftPanelImage = DataReader.loadImage(39);
            }
            engine.setLoadProgress(40);
            if (rightPanelImage == null) {
                rightPanelImage = DataReader.loadImage(38);
            }
            engine.setLoadProgress(45);
            if (slotImage == null) {
                slotImage = DataReader.loadImage(15);
            }
            engine.setLoadProgress(80);
            if (priceImage == null) {
                priceImage = DataReader.loadImage(11);
            }
            engine.setLoadProgress(90);
            if (arrowImage == null) {
                arrowImage = DataReader.loadImage(4);
            }
            // The arrays are allocated before randomizePixels fills them, and that method reads
            // footerImage's height, so the footer load above must come first.
            pixelX = new short[GameScreen.screenHeight];
            pixelY = new short[GameScreen.screenHeight >> 3];
            pixelPhase = new byte[GameScreen.screenHeight >> 3];
            randomizePixels();
            engine.setLoadProgress(100);
            GameScreen.loading = false;
        }
        // The header image is loaded only when the target state is 5 or lower.
        if (nextState <= 5 && headerImage == null) {
            headerImage = DataReader.loadImage(54);
        }
        // Navigation is reset: all five cursor and stack entries are zeroed, then the bottom stack
        // entry is seeded with 5; a later pushState at depth 0 overwrites it.
        for (int i = 0; i < cursorHistory.length; ++i) {
            cursorHistory[i] = stateStack[i] = 0;
        }
        stateStack[0] = 5;
        stackDepth = 0;
        topIndex = selectedIndex = 0;
        confirmPending = false;
        busy = false;
        System.gc();
    }

    /**
     * Releases all loaded images and frees memory.
     */
    public final void releaseResources() {
        // Afterwards prepare reloads the footer, panel, cursor, slot, price and arrow images, but
        // titleImage and logoImage stay null because the constructor alone loads them.
        headerImage = titleImage = logoImage = footerImage = leftPanelImage = rightPanelImage = cursorImage = arrowImage = slotImage = priceImage = null;
        pixelX = null;
        pixelY = null;
        pixelPhase = null;
        System.gc();
    }

    /**
     * Randomizes the starting positions of the background star particles.
     */
    private void randomizePixels() {
        int index;
        for (index = 0; index < GameScreen.screenHeight; ++index) {
            // value % screenWidth lies between -(width - 1) and width - 1, and negatives are
            // flipped to give 0 to width - 1. Example: width 176 and value -353 give -1, stored as
            // 1.
            int value = GameScreen.random.nextInt();
            pixelX[index] = (short) (value % GameScreen.screenWidth < 0 ? value % GameScreen.screenWidth * -1 : value % GameScreen.screenWidth);
        }

        // range has to be positive; a footer as tall as the screen would make the modulo below
        // divide by zero.
        int range = GameScreen.screenHeight - footerImage.getHeight();

        int row;
        for (row = 0; row < GameScreen.screenHeight >> 3; ++row) {
            int value = GameScreen.random.nextInt();
            // Twinkle rows fall in 0 to range - 1, above the footer band, and are later used as
            // indexes into pixelX.
            pixelY[row] = (short) (value % range < 0 ? value % range * -1 : value % range);
            value = GameScreen.random.nextInt();
            pixelPhase[row] = (byte) (value % 16 < 0 ? value % 16 * -1 : value % 16);
            System.gc();
        }
    }

    /**
     * Draws the background star particles.
     */
    private void drawPixels() {
        GameScreen.graphics.setColor(13684944);

        for (int i = 0; i < GameScreen.screenHeight; ++i) {
            // A line from a point to itself draws one dot per screen row at that row's random x.
            GameScreen.graphics.drawLine(pixelX[i], i, pixelX[i], i);
        }

        // Phases advance on every call; a phase reaching 16 is re-rolled to 0..15 so the stars
        // drift out of step. Example: 3 becomes 4 and the cross appears; 15 becomes 16 and is
        // replaced by a random value.
        for (int i = (GameScreen.screenHeight >> 3) - 1; i >= 1; --i) {
            ++pixelPhase[i];
            if (pixelPhase[i] >= 16) {
                int value = GameScreen.random.nextInt();
                pixelPhase[i] = (byte) (value % 16 < 0 ? value % 16 * -1 : value % 16);
            }

            // twinkling stars are drawn as small crosses
            if (pixelPhase[i] >= 4) {
                short y = pixelY[i];
                // The cross is centred on the dot already drawn in row y and reaches one pixel
                // each way.
                GameScreen.graphics.drawLine(pixelX[y] - 1, y, pixelX[y] + 1, y);
                GameScreen.graphics.drawLine(pixelX[y], y - 1, pixelX[y], y + 1);
            }
        }
    }

    /**
     * Draws the default main screen background with borders.
     */
    private void drawMainScreen() {
        fillBackground(0);
        drawPixels();
        // Both panels are right-aligned, the second placed directly under the first.
        GameScreen.drawImage(leftPanelImage, GameScreen.screenWidth - leftPanelImage.getWidth(), 0);
        GameScreen.drawImage(rightPanelImage, GameScreen.screenWidth - rightPanelImage.getWidth(), leftPanelImage.getHeight());
        // Subtraction binds before the shift, so the footer sits at a quarter of the free width:
        // screen 176 and footer 120 give x = 56 >> 2 = 14.
        GameScreen.drawImage(footerImage, GameScreen.screenWidth - footerImage.getWidth() >> 2, GameScreen.screenHeight - footerImage.getHeight());
    }

    /**
     * Draws the background with the header image and the footer.
     */
    private void drawHeaderScreen() {
        fillBackground(0);
        drawPixels();
        if (headerImage != null) {
            // Centred horizontally, since (w - hw) is computed before the shift, and placed 10
            // pixels from the top.
            GameScreen.drawImage(headerImage, GameScreen.screenWidth - headerImage.getWidth() >> 1, 10);
        }

        if (footerImage != null) {
            // The footer is raised by a quarter of its height and the black strip below covers
            // that bottom band. Example: footer 40 high on a 208 screen sits at y = 158 and the
            // strip starts at 198.
            GameScreen.drawImage(footerImage, GameScreen.screenWidth - footerImage.getWidth() >> 1,
                    GameScreen.screenHeight - footerImage.getHeight() - (footerImage.getHeight() >> 2));
        }

        GameScreen.graphics.setColor(0);
        // The strip is given the full screen height; the clip that fillBackground set bounds it to
        // the screen.
        GameScreen.graphics.fillRect(0, GameScreen.screenHeight - (footerImage.getHeight() >> 2), GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Draws the dialog message box centered on screen.
     */
    private void drawDialogBox() {
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.graphics.setColor(4, 135, 0);
        GameScreen.graphics.fillRoundRect(5, 10, GameScreen.screenWidth - 10, GameScreen.screenHeight - 25, 10, 10);
        int textY = GameScreen.font.glyphHeight - 10;
        // Text is centred on the middle column and wrapped over 2 lines, rowSpacing apart.
        int textX = GameScreen.screenWidth >> 1;
        // The string index depends on the first byte of the active save slot, which is saveSlot *
        // 16.
        GameScreen.font.drawWrapped(GameScreen.graphics, textX, textY, 2, 28 + GameScreen.saveData[GameScreen.saveSlot * 16],
                0, true, rowSpacing);
    }

    /**
     * Draws a green rounded frame over the screen.
     */
    private void drawFrame() {
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.graphics.setColor(4, 135, 0);
        // Green fill with a 5-pixel margin on every side; drawStats paints over it in state 16.
        GameScreen.graphics.fillRoundRect(5, 5, GameScreen.screenWidth - 10, GameScreen.screenHeight - 10, 10, 10);
    }

    /**
     * Fills screen with the specified RGB color.
     */
    private void fillBackground(int color) {
        // The clip is reset first because earlier draws leave narrow clips behind, and fillRect
        // honours the clip.
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.graphics.setColor(color);
        GameScreen.graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Draws the backdrop appropriate for the current state.
     */
    private void drawBackdrop() {
        // States 12 and 13 share the dialog box; any state not listed, including the menus, falls
        // back to the panels-and-stars screen.
        switch (state) {
            case 5:
                drawHeaderScreen();
                return;
            case 12:
            case 13:
                drawDialogBox();
                return;
            case 15:
                drawGrid();
                return;
            case 16:
                drawFrame();
                return;
            default:
                drawMainScreen();
        }
    }

    /**
     * Draws a text label on the left soft key area.
     */
    public static final void drawLeftLabel(int stringIndex) {
        // -1 is the sentinel for no label, which callers pass to blank one key while drawing the
        // other.
        if (stringIndex != -1) {
            GameScreen.font.drawString(GameScreen.graphics, 4, GameScreen.softKeyY, stringIndex);
        }

    }

    /**
     * Draws a text label on the right soft key area.
     */
    public static final void drawRightLabel(int stringIndex) {
        if (stringIndex != -1) {
            // Right-aligned: x is the screen width minus the label's measured width and a 4-pixel
            // margin.
            GameScreen.font.drawString(GameScreen.graphics, GameScreen.screenWidth - GameScreen.font.measureString(stringIndex, 0) - 4,
                    GameScreen.softKeyY, stringIndex);
        }

    }

    /**
     * Draws both soft key labels.
     */
    public static final void drawSoftKeys(int rightIndex, int leftIndex) {
        // Arguments are the right label first, then the left.
        drawRightLabel(rightIndex);
        drawLeftLabel(leftIndex);
    }

    /**
     * Draws a full-screen centered image with background color.
     */
    private void drawCenteredImage(Image image, int bgColor) {
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        fillBackground(bgColor);
        // Centred on both axes; the subtraction runs before each shift.
        GameScreen.drawImage(image, GameScreen.screenWidth - image.getWidth() >> 1, GameScreen.screenHeight - image.getHeight() >> 1);
        // Only states below 5 other than 1 and 2 receive right label 82.
        if (state < 5 && state != 2 && state != 1) {
            drawSoftKeys(82, -1);
        }
    }

    /**
     * Draws a page of wrapped text on a plain background.
     */
    private void drawFullPage(int page, int bgColor) {
        // Returns early while graphics or font are not set yet, leaving selectedIndex unchanged.
        if (GameScreen.graphics == null || GameScreen.font == null) {
            return;
        }
        fillBackground(bgColor);
        prevSelectedIndex = selectedIndex;
        // A page holds screenHeight / glyphHeight - 2 lines from y = 10, e.g. 208 / 13 - 2 = 14
        // lines; the returned offset becomes selectedIndex, where the following page resumes.
        selectedIndex = GameScreen.font.drawWrapped(GameScreen.graphics, GameScreen.screenWidth >> 1, 10, GameScreen.screenHeight /
                GameScreen.font.glyphHeight - 2, page, selectedIndex, true, GameScreen.font.glyphHeight);
        if (state < 5 && state != 2 && state != 1) {
            drawSoftKeys(82, -1);
        }
    }

    /**
     * Draws the scrolling list screen.
     */
    private void drawList() {
        drawBackdrop();
        prevSelectedIndex = selectedIndex;
        // The first line is drawn alone at scrollY from topIndex and returns where the second
        // starts; the rest follow one glyph lower, so handleScroll can drop the first line by
        // copying that offset into topIndex.
        selectedIndex = GameScreen.font.drawWrapped(GameScreen.graphics, GameScreen.screenWidth >> 1, scrollY, 1, stringIndex,
                topIndex, true, GameScreen.font.glyphHeight);
        // A 0 from the first line means the text ends there, so nothing is drawn below it.
        if (selectedIndex != 0) {
            GameScreen.font.drawWrapped(GameScreen.graphics, GameScreen.screenWidth >> 1, scrollY + GameScreen.font.glyphHeight,
                    itemCount, stringIndex, selectedIndex, true, GameScreen.font.glyphHeight);
        }

        GameScreen.graphics.setColor(0, 0, 0);
        // Black bands mask the row above listY and the soft key row so the text slides underneath
        // them.
        GameScreen.graphics.fillRect(0, listY - GameScreen.font.glyphHeight, GameScreen.screenWidth, GameScreen.font.glyphHeight);
        GameScreen.graphics.fillRect(0, GameScreen.screenHeight - GameScreen.font.glyphHeight - 2, GameScreen.screenWidth, GameScreen.font.glyphHeight + 2);
        if (state != 23) {
            drawSoftKeys(14, 12);
        } else {
            // In state 23 the right label is 11 offset by the language and the left label is
            // blank.
            drawSoftKeys(11 + GameScreen.language, -1);
        }
    }

    /**
     * Draws the shop grid of item slots and price boxes.
     */
    private void drawGrid() {
        drawMainScreen();
        GameScreen.font.drawCentered(GameScreen.graphics, GameScreen.screenWidth >> 1, GameScreen.font.glyphHeight, 54);

        // Four text lines are reserved for headings; the rest is divided into rows of slot height
        // plus 3, capped at 10. Example: 208 high, glyph 13, slot 20 gives (208 - 52) / 23 = 6
        // rows.
        int availableHeight = GameScreen.screenHeight - (GameScreen.font.glyphHeight << 2);
        int rows = availableHeight / (slotImage.getHeight() + 3);

        if (rows > 10) {
            rows = 10;
        }

        byte headerLines = 3;
        int y = headerLines * GameScreen.font.glyphHeight;

        // The slot and price boxes, with a 3-pixel gap unless the slot is wider than 96, are
        // centred as one block; priceX follows the slot by the same gap.
        int slotX = (GameScreen.screenWidth - slotImage.getWidth() - priceImage.getWidth() - (slotImage.getWidth() > 96 ? 0 : 3) >> 1);
        int priceX = slotX + slotImage.getWidth() + (slotImage.getWidth() > 96 ? 0 : 3);

        // Text starts 3 pixels inside the slot and is vertically centred in it; this call replaces
        // the itemCount that enterState worked out for state 15.
        setLayout(rows, 55, slotX + 3, y + (slotImage.getHeight()
                - GameScreen.font.glyphHeight >> 1), slotImage.getHeight() + 3, false);
        // maxItems is raised to 10 after setLayout set it to rows, so when fewer rows are visible
        // the cursor logic scrolls topIndex through the ten items.
        maxItems = 10;
        // Column heading 79 goes one line above the first row, centred over the price box.
        GameScreen.font.drawString(GameScreen.graphics, listX - 7 + slotImage.getWidth() + (priceImage.getWidth() >> 1),
                y - GameScreen.font.glyphHeight - 2, 79);

        // Only the empty boxes are drawn here; drawBody fills in names, prices and icons.
        for (int i = 0; i < rows; i++) {
            GameScreen.drawImage(slotImage, slotX, y);
            GameScreen.drawImage(priceImage, priceX, y);
            y += slotImage.getHeight() + 3;
        }
    }

    /**
     * Draws the sound on/off label after the given row.
     */
    private void drawSoundLabel(int row) {
        // Width runs from the start of stringIndex to the end of line row, found by findLineEnd,
        // so the label lands right after that row's text.
        int textWidth = GameScreen.font.measureString(stringIndex, GameScreen.font.findLineEnd(row, stringIndex));
        int rowX;
        if (centered) {
            // In centred lists listX is the middle, so the row starts half its width to the left.
            rowX = listX - (textWidth >> 1);
        } else {
            rowX = listX;
        }

        int rowY = listY + rowSpacing * row;
        int labelX = rowX + textWidth + 5;

        // saveData[80] holds the stored sound flag; 1 selects string 17 and any other value 18.
        GameScreen.font.drawString(GameScreen.graphics, labelX, rowY, GameScreen.saveData[80] == 1 ? 17 : 18);
    }

    /**
     * Blacks out the list and soft key areas for the fade transition,
     * drawing every step-th line when step is greater than one.
     */
    private void drawFade(int step) {
        GameScreen.graphics.setColor(0);
        byte x = 0;
        short y = 0;
        int width = GameScreen.screenWidth;
        int height = GameScreen.screenHeight;
        // State 16 always fades the full screen, even when it returns to itself, because drawStats
        // pages swap the whole layout rather than just the list rows.
        if (state == nextState && state != 16) {
            // When the state does not change, only the list area is blacked: left-aligned lists
            // keep a listX margin on both sides, and the height covers itemCount glyph lines from
            // listY.
            if (!centered) {
                x = listX;
                width = GameScreen.screenWidth - (x << 1);
            }

            y = listY;
            height = itemCount * GameScreen.font.glyphHeight;
        }

        int lineY;
        // With paint's sequence of steps 4, 2 and then 1, the area gets lines every 4 pixels, then
        // every 2, then a solid fill, darkening over three frames; the soft key row is cleared
        // with it.
        if (step <= 1) {
            GameScreen.graphics.fillRect(x, y, width, height);
            GameScreen.graphics.fillRect(0, GameScreen.screenHeight - GameScreen.font.glyphHeight - 2, GameScreen.screenWidth, GameScreen.font.glyphHeight + 2);
        } else {
            for (lineY = y; lineY < y + height; lineY += step) {
                GameScreen.graphics.drawLine(x, lineY, x + width, lineY);
            }

            for (lineY = GameScreen.screenHeight - GameScreen.font.glyphHeight - 2; lineY < GameScreen.screenHeight; lineY += step) {
                GameScreen.graphics.drawLine(0, lineY, GameScreen.screenWidth, lineY);
            }

        }
    }

    /**
     * Draws blinking arrow cursors at the specified row.
     */
    private void drawCursorArrows() {
        int x = listX;
        if (centered) {
            // For centred lists the row's left edge is listX minus half the width of the cursor
            // row's text, measured up to findLineEnd(cursor).
            x = listX - (GameScreen.font.measureString(stringIndex, GameScreen.font.findLineEnd(cursor, stringIndex)) >> 1);
        }
        // The clip is one frame tall; shifting the image up by that height when frameCounter is
        // odd shows the second frame, so the arrow alternates every frame.
        GameScreen.graphics.setClip(x - 5 - cursorImage.getWidth(), listY + 2 + rowSpacing * cursor, cursorImage.getWidth(), cursorImage.getHeight() >> 1);
        GameScreen.drawImage(cursorImage, x - 5 - cursorImage.getWidth(), listY + 2 + rowSpacing * cursor - (GameScreen.frameCounter & 1) * (cursorImage.getHeight() >> 1));
        // On the sound screen the right arrow moves past the on/off label and its 5-pixel gap,
        // where drawSoundLabel placed it.
        if (state == 11) {
            x += 5 + GameScreen.font.measureString(GameScreen.saveData[80] == 1 ? 17 : 18, 0);
        }

        // The right arrow sits 5 pixels past the end of the row's text.
        GameScreen.graphics.setClip(x + 5 + GameScreen.font.measureString(stringIndex, GameScreen.font.findLineEnd(cursor, stringIndex)), listY + 2
                + rowSpacing * cursor, cursorImage.getWidth(), cursorImage.getHeight() >> 1);
        GameScreen.drawImage(cursorImage, x + 5 + GameScreen.font.measureString(stringIndex, GameScreen.font.findLineEnd(cursor, stringIndex)),
                listY + 2 + rowSpacing * cursor - (GameScreen.frameCounter & 1) * (cursorImage.getHeight() >> 1));
    }

    /**
     * Draws small left/right arrow cursors for stats/upgrade screens.
     */
    private void drawSmallArrows() {
        int x = listX;
        if (centered) {
            // Measures all of stringIndex from offset 0 rather than one line, so on the slot
            // screens both arrows frame that string's full width at the cursor row.
            x = listX - (GameScreen.font.measureString(stringIndex, 0) >> 1);
        }

        GameScreen.graphics.setClip(x - 5 - cursorImage.getWidth(), listY + 2 + rowSpacing * cursor, cursorImage.getWidth(), cursorImage.getHeight() >> 1);
        GameScreen.drawImage(cursorImage, x - 5 - cursorImage.getWidth(), listY + 2 + rowSpacing * cursor - (GameScreen.frameCounter & 1)
                * (cursorImage.getHeight() >> 1));
        GameScreen.graphics.setClip(x + 5 + GameScreen.font.measureString(stringIndex, 0), listY + 2 + rowSpacing * cursor,
                cursorImage.getWidth(), cursorImage.getHeight() >> 1);
        GameScreen.drawImage(cursorImage, x + 5 + GameScreen.font.measureString(stringIndex, 0),
                listY + 2 + rowSpacing * cursor - (GameScreen.frameCounter & 1) * (cursorImage.getHeight() >> 1));
    }

    /**
     * Draws rectangular outlines around the name and price slot boxes.
     */
    private void drawOutlines() {
        GameScreen.graphics.setColor(4, 240, 0);
        // Outline around the slot box at the cursor row: the y term undoes the half-height
        // centring drawGrid added to listY, and listX - 3 undoes its 3-pixel text inset.
        GameScreen.graphics.drawRoundRect(listX - 3, listY + rowSpacing * cursor - (slotImage.getHeight()
                - GameScreen.font.glyphHeight >> 1), slotImage.getWidth(), slotImage.getHeight(), 8, 8);
        // Second outline around the price box; the width test repeats drawGrid's gap rule, so x
        // lands exactly on priceX in both cases.
        GameScreen.graphics.drawRoundRect(listX - (slotImage.getWidth() > 96 ? 3 : 0) + slotImage.getWidth(), listY + rowSpacing * cursor
                - (slotImage.getHeight() - GameScreen.font.glyphHeight >> 1), priceImage.getWidth(), slotImage.getHeight(), 8, 8);
    }

    /**
     * Draws the cursor in the style matching the current state.
     */
    private void drawCursor() {
        // The slot screens get whole-string arrows, the shop gets box outlines, and other lists
        // get per-row arrows.
        switch (state) {
            case 6:
            case 7:
                drawSmallArrows();
                return;
            case 15:
                drawOutlines();
                return;
            default:
                drawCursorArrows();
        }
    }

    /**
     * Draws the menu item list.
     */
    private void drawItemList() {
        // One drawWrapped call lays out itemCount lines from offset 0 of stringIndex, one per row,
        // rowSpacing apart.
        GameScreen.font.drawWrapped(GameScreen.graphics, listX, listY, itemCount, stringIndex, 0, centered, rowSpacing);
    }

    /**
     * Draws the item names for the visible rows, starting at the given string index.
     */
    private void drawItems(int firstString) {
        for (int row = 0; row < itemCount; ++row) {
            // Each row is a separate string id, firstString + topIndex + row, so the item names
            // must be stored consecutively; scrolling shifts the ids by topIndex.
            GameScreen.font.drawString(GameScreen.graphics, listX, listY + rowSpacing * row, firstString + topIndex + row);
        }
    }

    /**
     * Draws the save slot list with each slot's progress.
     */
    private void drawSlots() {
        GameScreen.font.drawCentered(GameScreen.graphics, GameScreen.screenWidth >> 1, 10, 76);

        // Five rows for five 16-byte save records at the start of saveData; the first byte of each
        // record is read as progress, with 0 meaning empty.
        for (int row = 0; row < 5; row++) {
            int x = listX;
            byte[] digits = GameScreen.font.formatNumber(row + 1);
            // Left side: label string 2 followed by the slot number, row + 1.
            GameScreen.font.drawString(GameScreen.graphics, listX, listY + rowSpacing * row, 2);
            x += GameScreen.font.measureString(2, 0);
            GameScreen.font.drawBytes(GameScreen.graphics, x, listY + rowSpacing * row, digits);
            x = GameScreen.screenWidth - listX;
            if (GameScreen.saveData[row * 16] == 0) {
                // Empty slot: string 8 right-aligned to screenWidth - listX.
                x -= GameScreen.font.measureString(8, 0);
                GameScreen.font.drawString(GameScreen.graphics, x, listY + rowSpacing * row, 8);
            } else {
                x -= GameScreen.font.measureString(3, 0);
                GameScreen.font.drawString(GameScreen.graphics, x, listY + rowSpacing * row, 3);
                // Used slot: string 3 right-aligned, then progress plus one drawn right-aligned to
                // the same edge over its end; a progress byte of 4 shows 5.
                digits = GameScreen.font.formatNumber(GameScreen.saveData[row * 16] + 1);
                x += GameScreen.font.measureString(3, 0) - GameScreen.font.measureWidthFrom(digits, 0);
                GameScreen.font.drawBytes(GameScreen.graphics, x, listY + rowSpacing * row, digits);
            }
        }

    }

    /**
     * Draws the scrolling body area based on the current state.
     */
    private void drawBody() {
        switch (state) {
            case 6:
            case 7:
                drawSlots();
                break;
            case 15: {
                // Shop names are consecutive strings from 55, shifted by topIndex.
                drawItems(55);

                for (int row = 0; row < itemCount; ++row) {
                    GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    // A cost of 0 draws no price.
                    if (EnemyData.costs[topIndex + row] != 0) {
                        GameScreen.font.drawBytes(GameScreen.graphics, listX - 7 + slotImage.getWidth()
                                        + (priceImage.getWidth() >> 1),
                                listY + rowSpacing * row,
                                GameScreen.font.formatNumber(EnemyData.costs[topIndex + row]));
                    }

                    // EnemyData.spriteSheet is a vertical strip of cells; clipping to one cell and
                    // shifting the image up by cellHeight times the item index shows that item's
                    // icon at the right end of its slot.
                    GameScreen.graphics.setClip(1 + listX + slotImage.getWidth() - 6 - Level.cellWidth,
                            listY + rowSpacing * row + 1, Level.cellWidth, Level.cellHeight);
                    GameScreen.drawImage(EnemyData.spriteSheet, 1 + listX + slotImage.getWidth() - 6
                            - Level.cellWidth, listY + rowSpacing * row - Level.cellHeight * (topIndex + row) + 1);
                }

                // When more items lie below the window, the lower half of arrowImage is shown
                // under the last row.
                if (topIndex + itemCount < 10) {
                    int arrowX = GameScreen.screenWidth - arrowImage.getWidth() >> 1;
                    int arrowY = listY + rowSpacing * itemCount - (arrowImage.getHeight() >> 1);
                    GameScreen.graphics.setClip(arrowX, arrowY, arrowImage.getWidth(), arrowImage.getHeight() >> 1);
                    GameScreen.drawImage(arrowImage, arrowX, arrowY - (arrowImage.getHeight() >> 1));
                }

                // When items lie above, the upper half is shown above the first row.
                if (topIndex != 0) {
                    int arrowX = GameScreen.screenWidth - arrowImage.getWidth() >> 1;
                    int arrowY = listY - arrowImage.getHeight();
                    GameScreen.graphics.setClip(arrowX, arrowY, arrowImage.getWidth(), arrowImage.getHeight() >> 1);
                    GameScreen.drawImage(arrowImage, arrowX, arrowY);
                }

                GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                break;
            }
            default:
                drawItemList();
        }

        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Outside the language screen the left label is 16, and right label 14 appears only when a
        // pushed state exists to go back to.
        if (state != 2) {
            if (stackDepth != 0) {
                drawSoftKeys(14, 16);
            } else {
                drawSoftKeys(-1, 16);
            }
        } else {
            // The language screen's heading and both labels are found by adding
            // GameScreen.language to base ids.
            GameScreen.font.drawCentered(GameScreen.graphics, GameScreen.screenWidth >> 1, 10, 16 + GameScreen.language);
            drawSoftKeys(6 + GameScreen.language, 1 + GameScreen.language);
        }
    }

    /**
     * Draws the complete screen: backdrop, body, and cursor.
     */
    private void drawAll() {
        // The clip is restored before each stage because the backdrop, body and cursor draws leave
        // narrow clips behind.
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        drawBackdrop();
        drawBody();
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        drawCursor();
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // The sound screen's single row receives its on/off label after the cursor is drawn.
        if (state == 11) {
            drawSoundLabels(1);
        }
    }

    /**
     * Draws a confirmation prompt with Yes/No labels.
     */
    private void drawPrompt(int noLabel, int topRow, int bottomY) {
        // String 9 heads the prompt; the message sits four lines above the bottom of the area,
        // topRow + bottomY.
        GameScreen.font.drawWrapped(GameScreen.graphics, GameScreen.screenWidth >> 1, topRow, 1, 9, 0, true,
                GameScreen.font.glyphHeight);
        // From stageIndex 12 on, prompts other than 77 and 10 show one line with labels 14 and 13;
        // otherwise three lines with labels 20 and 19.
        if (Level.stageIndex >= 12 && noLabel != 77 && noLabel != 10) {
            GameScreen.font.drawWrapped(GameScreen.graphics, GameScreen.screenWidth >> 1, topRow + bottomY
                    - (GameScreen.font.glyphHeight << 2), 1, noLabel, 0, true, GameScreen.font.glyphHeight);
            drawSoftKeys(14, 13);
        } else {
            GameScreen.font.drawWrapped(GameScreen.graphics, GameScreen.screenWidth >> 1, topRow + bottomY
                    - (GameScreen.font.glyphHeight << 2), 3, noLabel, 0, true, GameScreen.font.glyphHeight);
            drawSoftKeys(20, 19);
        }
    }

    /**
     * Draws contextual labels and prompts based on the current state.
     */
    private void drawStateLabel(int x, int y, int width, int height) {
        switch (state) {
            case 6:
                drawPrompt(5, y, height);
                break;
            case 22:
            case 25:
                drawPrompt(77, y, height);
                break;
            case 13:
                drawPrompt(27, y, height);
                break;
            case 14:
                drawPrompt(10, y, height);
                break;
            case 15: {
                // Item icon: one cell of the sprite strip, selected by topIndex + cursor, in the
                // box's top-left corner.
                GameScreen.graphics.setClip(x, y, Level.cellWidth, Level.cellHeight);
                GameScreen.drawImage(EnemyData.spriteSheet, x, y - Level.cellHeight * (topIndex + cursor));
                // Items 0 to 4 show a 7x8 region of hudImage at the box's right edge, later items
                // a 9x5 region, each centred vertically in the cell.
                if (topIndex + cursor < 5) {
                    GameScreen.graphics.setClip(x + width - 7 - 2, y + (Level.cellHeight - 8 >> 1), 7, 8);
                    GameScreen.drawImage(Level.hudImage, x + width - 7 - 2, y + (Level.cellHeight - 8 >> 1) - 8);
                } else {
                    GameScreen.graphics.setClip(x + width - 9 - 2, y + (Level.cellHeight - 5 >> 1), 9, 5);
                    GameScreen.drawImage(Level.hudImage, x + width - 9 - 2, y + (Level.cellHeight - 5 >> 1) - 1);
                }

                // The name, string 55 + index, is centred on the first line; the description, 65 +
                // index, pages through selectedIndex, itemCount + 1 lines at a time from two lines
                // lower.
                GameScreen.font.drawWrapped(GameScreen.graphics, GameScreen.screenWidth >> 1, y, 1,
                        55 + topIndex + cursor, 0, true, GameScreen.font.glyphHeight);
                prevSelectedIndex = selectedIndex;
                selectedIndex = GameScreen.font.drawWrapped(GameScreen.graphics, x, y + (GameScreen.font.glyphHeight << 1),
                        itemCount + 1, 65 + topIndex + cursor, selectedIndex, false, GameScreen.font.glyphHeight);
                // Same test as the purchase in handleFire: more description to page, a zero cost,
                // too little gold, or ammo at its maximum means no buy prompt, and only the gold
                // line goes at the bottom.
                if (selectedIndex != 0 || EnemyData.costs[topIndex + cursor] == 0
                        || Level.gold < EnemyData.costs[topIndex + cursor]
                        || PlayerData.ammo[topIndex + cursor] >= EnemyData.maxLevels[topIndex + cursor]) {
                    GameScreen.font.drawString(GameScreen.graphics, x, y + height - GameScreen.font.glyphHeight, 78);
                    GameScreen.font.drawBytes(GameScreen.graphics, x + GameScreen.font.measureString(78, 0),
                            y + height - GameScreen.font.glyphHeight, GameScreen.font.formatNumber(Level.gold));
                    // Left label 12 appears when the description spans pages, so the player can
                    // page on; a one-page description leaves it blank.
                    if (selectedIndex == 0 && prevSelectedIndex == 0) {
                        drawSoftKeys(14, -1);
                        break;
                    }

                    drawSoftKeys(14, 12);
                    break;
                }

                // When buyable, the gold line moves up one line to make room for the three-line
                // prompt 75 and labels 20 and 19.
                GameScreen.font.drawString(GameScreen.graphics, x, y + height - (GameScreen.font.glyphHeight << 1), 78);
                GameScreen.font.drawBytes(GameScreen.graphics, x + GameScreen.font.measureString(78, 0), y + height - (GameScreen.font.glyphHeight << 1), GameScreen.font.formatNumber(Level.gold));
                GameScreen.font.drawWrapped(GameScreen.graphics, GameScreen.screenWidth >> 1, y + height - GameScreen.font.glyphHeight, 3, 75, 0, true,
                        GameScreen.font.glyphHeight);
                drawSoftKeys(20, 19);
            }
        }

    }

    /**
     * Draws the outer frame box and state label.
     */
    private void drawFrameBox() {
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.graphics.setColor(0);
        GameScreen.graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.graphics.setColor(4, 135, 0);
        // The box ends 2 pixels above the soft key row, which keeps the soft key bar clear.
        int boxHeight = GameScreen.softKeyY - 2;
        int boxWidth = GameScreen.screenWidth;
        // Outer outline, then a black fill inset by one pixel, then a header box one text line
        // plus 6 pixels tall.
        GameScreen.graphics.drawRoundRect(0, 0, boxWidth - 1, boxHeight - 1, 8, 8);
        GameScreen.graphics.setColor(0);
        GameScreen.graphics.fillRoundRect(1, 1, boxWidth - 3, boxHeight - 3, 8, 8);
        GameScreen.graphics.setColor(4, 135, 0);
        GameScreen.graphics.drawRoundRect(3, 3, boxWidth - 6, GameScreen.font.glyphHeight + 6, 8, 8);
        // The content area starts at (6, 6) and is 12 pixels narrower and shorter than the box.
        drawStateLabel(6, 6, boxWidth - 12, boxHeight - 12);
    }

    /**
     * Configures the list layout parameters.
     *
     * @param count   number of items to display
     * @param text    string index of the list's text
     * @param startX  left X position of the list
     * @param startY  top Y position of the list
     * @param spacing pixel height of each row
     * @param center  whether rows are horizontally centered
     */
    private void setLayout(int count, int text, int startX, int startY, int spacing, boolean center) {
        // Values are narrowed to byte or short, so a count, text id, startX or spacing outside
        // -128..127 wraps. maxItems is reset to count, so a longer scrolling list needs maxItems
        // raised afterwards, as drawGrid does.
        itemCount = (byte) count;
        maxItems = (byte) count;
        listX = (byte) startX;
        listY = (short) startY;
        stringIndex = (byte) text;
        this.centered = center;
        rowSpacing = (byte) spacing;
    }

    /**
     * Draws the on/off labels for the first rows of the list.
     */
    private void drawSoundLabels(int row) {
        // Calls drawSoundLabel for rows 0 to row - 1; drawAll passes 1 for the sound screen's
        // single row.
        for (int i = 0; i < row; ++i) {
            drawSoundLabel(i);
        }

    }

    /**
     * Draws the current text page and its soft keys.
     */
    private void drawTextPage(boolean redraw) {
        drawBackdrop();
        if (!redraw) {
            // When redraw is false the page restarts from selectedIndex. When it is true, the
            // page being shown, topIndex, is redrawn.
            topIndex = selectedIndex;
        }

        prevSelectedIndex = selectedIndex;
        // Draws itemCount lines from topIndex on a redraw or from selectedIndex on a new page,
        // then stores where the next page begins.
        selectedIndex = GameScreen.font.drawWrapped(GameScreen.graphics, listX, listY, itemCount, stringIndex,
                redraw ? topIndex : selectedIndex, centered, rowSpacing);
        // State 18 shows left label 12 alone. State 12 shows it on every page until skipIntro is
        // set; other page states show it only while text remains, selectedIndex not 0.
        if (state == 18) {
            drawSoftKeys(-1, 12);
        } else if (state != 12 || skipIntro) {
            if (selectedIndex == 0) {
                drawLeftLabel(-1);
            } else {
                drawLeftLabel(12);
            }
        } else {
            drawLeftLabel(12);
        }

        // Right label 15 shows for state 12, or for the other page states except 18 when a pushed
        // state exists.
        if (state != 18 && (state == 12 || stackDepth != 0)) {
            drawRightLabel(15);
        }

    }

    /**
     * Draws the statistics screen.
     */
    public final void drawStats() {
        drawBackdrop();
        GameScreen.font.drawCentered(GameScreen.graphics, GameScreen.screenWidth >> 1, GameScreen.font.glyphHeight >> 1, 22);
        GameScreen.font.drawString(GameScreen.graphics, 10, GameScreen.font.glyphHeight << 1, 23);
        GameScreen.font.drawString(GameScreen.graphics, GameScreen.screenWidth - 10 - GameScreen.font.measureString(24, 0),
                GameScreen.font.glyphHeight << 1, 24);
        // Stat rows start four lines down; labelX and valueX sit 8 pixels left of the centres of
        // headings 23 and 24, and the icon column is centred for an 11-pixel-wide icon.
        int y = GameScreen.font.glyphHeight << 2;
        int labelX = 10 + (GameScreen.font.measureString(23, 0) >> 1) - 8;
        int valueX = GameScreen.screenWidth - 10 - (GameScreen.font.measureString(24, 0) >> 1) - 8;
        int iconX = GameScreen.screenWidth - 11 >> 1;
        // Centres a text line in a 16-pixel icon row: (16 - glyphHeight) / 2.
        int textY = 16 - GameScreen.font.glyphHeight >> 1;
        int row;
        // Page 0 shows three icon rows, statIcons 1 to 3, 21 pixels apart: Level.rescued counts on
        // the left for rows 1 and 2, Level.taken on the right for all three.
        if (topIndex == 0) {
            for (row = 1; row < 4; ++row) {
                GameScreen.graphics.setClip(iconX, y, 11, 16);
                GameScreen.drawImage(PlayerData.statIcons[row], iconX, y);
                if (row != 3 && row != 5) {
                    GameScreen.font.drawBytes(GameScreen.graphics, labelX, y + textY, GameScreen.font.formatNumber(Level.rescued[row - 1]));
                }

                GameScreen.font.drawBytes(GameScreen.graphics, valueX, y + textY, GameScreen.font.formatNumber(Level.taken[row - 1]));
                y += 21;
            }

            // A second page exists when level type 6 has frame 52 loaded or a portrait is set;
            // only then is left label 12 offered, the same test handleStatsKeys applies.
            if ((Level.levelType != 6 || FrameTable.getImage((byte) 52) == null)
                    && PlayerData.portrait == null) {
                if (stackDepth != 0) {
                    drawSoftKeys(15, -1);
                } else {
                    drawSoftKeys(-1, -1);
                }
            } else if (stackDepth != 0) {
                drawSoftKeys(15, 12);
            } else {
                drawSoftKeys(-1, 12);
            }
        } else {
            // Page 1: the frame-52 sprite with Level.sacksDelivered, then the portrait centred
            // over the icon column with statIcons[3] and Level.taken[4] beneath it.
            if (Level.levelType == 6 && FrameTable.getImage((byte) 52) != null) {
                GameScreen.graphics.setClip(iconX, y, FrameTable.widths[52], FrameTable.heights[52]);
                GameScreen.drawImage(FrameTable.getImage((byte) 52), iconX - FrameTable.offsetsX[52],
                        y - FrameTable.offsetsY[52]);
                GameScreen.font.drawBytes(GameScreen.graphics, labelX, y + textY, GameScreen.font.formatNumber(Level.sacksDelivered));
                y += FrameTable.heights[52] + 5;
            }

            if (PlayerData.portrait != null) {
                int portraitX = iconX + (11 - PlayerData.portrait.getWidth() >> 1);
                GameScreen.graphics.setClip(portraitX, y, PlayerData.portrait.getWidth(), PlayerData.portrait.getHeight());
                GameScreen.drawImage(PlayerData.portrait, portraitX, y);
                int iconY = y + PlayerData.portrait.getHeight();
                GameScreen.graphics.setClip(iconX, iconY, 11, 16);
                GameScreen.drawImage(PlayerData.statIcons[3], iconX, iconY);
                GameScreen.font.drawBytes(GameScreen.graphics, valueX, iconY + textY, GameScreen.font.formatNumber(Level.taken[4]));
            }

            drawSoftKeys(14, -1);
        }

    }

    /**
     * Enters the current state and sets up layouts/display.
     */
    public final void enterState() {
        // prevSelectedIndex is seeded from topIndex on every entry.
        prevSelectedIndex = topIndex;
        switch (state) {
            case 0:
                // State 0 steps straight to 1 with selectedIndex cleared, so the first page starts
                // at the beginning of the text.
                state = 1;
                selectedIndex = 0;
                enterState();
                break;
            case 1:
                drawFullPage(21, 0);
                // timeoutAt is 2000 ms ahead and checkTimeout waits until frameStartTime is 3000
                // ms past it, so this page lasts about 5 seconds; states 3 and 4 set it to now,
                // giving 3 seconds.
                GameScreen.frameStartTime = System.currentTimeMillis();
                timeoutAt = GameScreen.frameStartTime + 2000L;
                // While text remains nextState stays 1, so the next fade re-enters this state and
                // draws the following page from selectedIndex.
                nextState = selectedIndex == 0 ? 2 : 1;
                break;
            case 2:
                stackDepth = 0;
                // Five language rows centred vertically: y = h / 2 - 5 * glyph / 2, e.g. 104 - 32
                // = 72 on a 208-pixel screen with a 13-pixel font.
                setLayout(5, 0, GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1)
                        - (GameScreen.font.glyphHeight * 5 >> 1), GameScreen.font.glyphHeight, true);
                drawAll();
                break;
            case 3:
                // Sound channel 0 is stopped when the logo screen opens.
                GameScreen.soundManager.stopSound(0);
                timeoutAt = GameScreen.frameStartTime;
                drawCenteredImage(logoImage, 12058881);
                nextState = 4;
                break;
            case 4:
                timeoutAt = GameScreen.frameStartTime;
                drawCenteredImage(titleImage, 0);
                nextState = 5;
                break;
            case 5:
                // The header is reloaded if releaseResources dropped it.
                if (headerImage == null) {
                    headerImage = DataReader.loadImage(54);
                }

                stackDepth = 0;
                cursor = cursorHistory[stackDepth];
                // Three centred rows whose top sits four lines above the screen bottom.
                setLayout(3, 1, GameScreen.screenWidth >> 1, GameScreen.screenHeight
                        - GameScreen.font.glyphHeight * 4, GameScreen.font.glyphHeight, true);
                drawAll();
                break;
            case 6:
            case 7:
                // The slot screens reset the stage index and any confirmation, start on slot 0,
                // and centre the list by the width of string 4.
                Level.stageIndex = 0;
                confirmPending = false;
                cursor = 0;
                setLayout(5, 4, GameScreen.screenWidth
                        - GameScreen.font.measureString(4, 0) >> 1, GameScreen.screenHeight
                        - 6 * GameScreen.font.glyphHeight >> 1, GameScreen.font.glyphHeight, false);
                drawAll();
                break;
            case 8: {
                // Lines that fit once the footer height is removed; the block of lines + 1 rows is
                // centred. Example: 208 high, footer 40, glyph 13 gives 12 lines starting at (208
                // - 169) / 2 = 19.
                int lines = (GameScreen.screenHeight - footerImage.getHeight()) / GameScreen.font.glyphHeight;
                setLayout(lines, 0, 10, GameScreen.screenHeight
                        - (lines + 1) * GameScreen.font.glyphHeight >> 1, GameScreen.font.glyphHeight, false);
                drawTextPage(false);
                // Paging ends when drawWrapped returns 0; the next fade then goes to 9, otherwise
                // it re-enters 8 for the following page.
                nextState = selectedIndex == 0 ? 9 : state;
                break;
            }
            case 9:
                confirmPending = false;
                stackDepth = 0;
                // Menu 9 becomes the stack root here; a pushState from it stores 9 at depth 0.
                stateStack[0] = 0;
                cursor = cursorHistory[stackDepth];
                setLayout(6, 6, GameScreen.screenWidth >> 1, GameScreen.screenHeight - 7
                        * GameScreen.font.glyphHeight >> 1, GameScreen.font.glyphHeight, true);
                drawAll();
                break;
            case 10:
                cursor = cursorHistory[stackDepth];
                setLayout(7, 7, GameScreen.screenWidth >> 1, GameScreen.screenHeight - 8
                        * GameScreen.font.glyphHeight >> 1, GameScreen.font.glyphHeight, true);
                drawAll();
                break;
            case 11:
                cursor = cursorHistory[stackDepth];
                setLayout(1, 11, GameScreen.screenWidth >> 1, GameScreen.screenHeight - 2
                        * GameScreen.font.glyphHeight >> 1, GameScreen.font.glyphHeight, true);
                drawAll();
                break;
            case 12:
                // The page text is 41 plus the current slot's progress byte, so each progress
                // value has its own page; the lines fit between y = 20 + glyph and the soft key
                // row.
                setLayout((GameScreen.screenHeight - 20 - 5 - (GameScreen.font.glyphHeight << 1))
                        / GameScreen.font.glyphHeight, 41 + GameScreen.saveData[GameScreen.saveSlot * 16],
                        10, 20 + GameScreen.font.glyphHeight, GameScreen.font.glyphHeight, false);
                drawTextPage(false);
                // Finishing the text moves on to state 21.
                nextState = selectedIndex == 0 ? 21 : state;
                break;
            case 13:
                stackDepth = 0;
                // Prompts 13 and 14 share this layout and draw over a black screen; state 13 also
                // clears the stack depth.
                setLayout((GameScreen.screenHeight - 20 + 6 - GameScreen.font.glyphHeight)
                        / GameScreen.font.glyphHeight, 41 + GameScreen.saveData[GameScreen.saveSlot * 16],
                        10, 20, GameScreen.font.glyphHeight, false);
                fillBackground(0);
                drawFrameBox();
                break;
            case 14:
                setLayout((GameScreen.screenHeight - 20 + 6 - GameScreen.font.glyphHeight)
                        / GameScreen.font.glyphHeight, 41 + GameScreen.saveData[GameScreen.saveSlot * 16],
                        10, 20, GameScreen.font.glyphHeight, false);
                fillBackground(0);
                drawFrameBox();
                break;
            case 15: {
                selectedIndex = 0;
                confirmPending = false;
                topIndex = 0;
                cursor = cursorHistory[stackDepth];
                // Visible shop rows from three quarters of the height minus 12 and five lines,
                // capped at 10. Example: 208 high, glyph 13 gives (104 + 52 - 12 - 65) / 13 = 6;
                // drawAll then replaces this through drawGrid's setLayout.
                itemCount = (byte) (((GameScreen.screenHeight >> 1)
                        + (GameScreen.screenHeight >> 2) - 12 - GameScreen.font.glyphHeight * 5)
                        / GameScreen.font.glyphHeight);
                if (itemCount > 10) {
                    itemCount = 10;
                }

                drawAll();
                break;
            }
            case 16:
                cursor = cursorHistory[stackDepth];
                drawStats();
                break;
            case 18: {
                int lines = (GameScreen.screenHeight - footerImage.getHeight()) / GameScreen.font.glyphHeight;
                setLayout(lines, 87, 10, GameScreen.screenHeight - (lines + 1) * GameScreen.font.glyphHeight >> 1,
                        GameScreen.font.glyphHeight, false);
                drawTextPage(false);
                nextState = selectedIndex == 0 ? 5 : state;
                break;
            }
            case 21:
                // State 21 only raises gameStartPending for the engine to act on.
                GameScreen.gameStartPending = true;
                break;
            case 22:
                drawFrameBox();
                break;
            case 23: {
                topIndex = selectedIndex = 0;
                // As many lines as the screen holds, centred, from listY 0; scrollY starts half a
                // line below the bottom so the text enters from below.
                setLayout(GameScreen.screenHeight / GameScreen.font.glyphHeight, 22, GameScreen.screenWidth >> 1, 0,
                        GameScreen.font.glyphHeight, true);
                scrollY = (short) (GameScreen.screenHeight + (GameScreen.font.glyphHeight >> 1));
                drawList();
                nextState = 9;
                break;
            }
            case 25:
                drawFrameBox();
        }

    }

    /**
     * Starts the fade transition to the next state.
     */
    public final void startFade() {
        // nextState is left alone, so callers set it first; starting at 8 gives four frames before
        // the switch.
        transitioning = true;
        fadeStep = 8;
    }

    /**
     * Pushes the current state onto the stack for back navigation.
     */
    public final void pushState() {
        // Records the current state at the current depth, clears that depth's cursor entry, then
        // deepens; the back handlers undo it with --stackDepth and read that entry.
        stateStack[stackDepth] = (byte) state;
        cursorHistory[stackDepth] = 0;
        stackDepth++;
    }

    /**
     * Toggles the sound setting and updates the display.
     */
    public final void toggleSound() {
        // The flag is mirrored into the sound manager and saveData[80], which drawSoundLabel
        // reads, and then written out with GameScreen.save.
        GameScreen.soundEnabled = !GameScreen.soundEnabled;
        GameScreen.soundManager.enabled = GameScreen.soundEnabled;
        if (GameScreen.soundEnabled) {
            GameScreen.saveData[80] = 1;
        } else {
            GameScreen.saveData[80] = 0;
        }

        drawSoundLabel(0);
        GameScreen.save();
    }

    /**
     * Acts on the selected entry of the current menu.
     */
    public final void handleFire() {
        switch (state) {
            case 2:
                // The language is taken from the cursor row; enterState runs while state is still
                // 2 and redraws the language menu, the string table is swapped after it, and the
                // fade below later enters state 3.
                GameScreen.language = cursor;
                switch (cursor) {
                    case 0:
                        nextState = 3;
                        enterState();
                        GameScreen.font.clearStrings();
                        // String file per language row: 0 to 7, 1 to 9, 2 to 10, 3 to 6, 4 to 8;
                        // handleScroll repeats this mapping, and the two must agree.
                        GameScreen.font.loadStrings(7);
                        break;
                    case 1:
                        nextState = 3;
                        enterState();
                        GameScreen.font.clearStrings();
                        GameScreen.font.loadStrings(9);
                        break;
                    case 2:
                        nextState = 3;
                        enterState();
                        GameScreen.font.clearStrings();
                        GameScreen.font.loadStrings(10);
                        break;
                    case 3:
                        nextState = 3;
                        enterState();
                        GameScreen.font.clearStrings();
                        GameScreen.font.loadStrings(6);
                        break;
                    case 4:
                        nextState = 3;
                        enterState();
                        GameScreen.font.clearStrings();
                        GameScreen.font.loadStrings(8);
                        break;
                    default:
                        break;
                }

                startFade();
                return;
            case 5:
                // Rows 0, 1 and 2 lead to slot screens 6 and 7 and prompt 22, each pushed so back
                // returns to 5.
                switch (cursor) {
                    case 0:
                        nextState = 6;
                        pushState();
                        break;
                    case 1:
                        nextState = 7;
                        pushState();
                        break;
                    case 2:
                        nextState = 22;
                        pushState();
                        break;
                    default:
                        break;
                }

                startFade();
                return;
            case 6:
                // an occupied slot asks for confirmation before being overwritten
                if (confirmPending || GameScreen.saveData[cursor * 16] == 0) {
                    // Starting in a slot clears its saved level data and gold before moving to
                    // menu 9.
                    GameScreen.saveSlot = cursor;
                    Level.clearSaved();
                    Level.gold = 0;
                    nextState = 9;
                    pushState();
                    startFade();
                    return;
                }

                // First press on a used slot opens the confirmation box; the next fire press takes
                // the branch above.
                drawFrameBox();
                confirmPending = true;
                return;
            case 7:
                // Only a slot whose progress byte is positive loads; an empty slot ignores the
                // press.
                if (GameScreen.saveData[cursor * 16] > 0) {
                    GameScreen.saveSlot = cursor;
                    Level.loadSaved();
                    nextState = 9;
                    pushState();
                    startFade();
                    return;
                }

                return;
            case 9:
                switch (cursor) {
                    case 0:
                        // Row 4 also switches the string table to file 5 for the scrolling text,
                        // which handleScroll swaps back on leaving.
                        nextState = 12;
                        pushState();
                        selectedIndex = 0;
                        break;
                    case 1:
                        nextState = 15;
                        pushState();
                        break;
                    case 2:
                        nextState = 11;
                        pushState();
                        break;
                    case 3:
                        nextState = 8;
                        selectedIndex = 0;
                        pushState();
                        break;
                    case 4:
                        selectedIndex = 0;
                        nextState = 23;
                        pushState();
                        GameScreen.font.clearStrings();
                        GameScreen.font.loadStrings(5);
                        break;
                    case 5:
                        nextState = 22;
                        // Row 5 saves progress before opening prompt 22.
                        Level.saveProgress(false);
                        pushState();
                        break;
                    default:
                        break;
                }

                startFade();
                return;
            case 10:
                switch (cursor) {
                    case 0:
                        // Row 0 moves to 21 without pushing.
                        nextState = 21;
                        break;
                    case 1:
                        nextState = 12;
                        pushState();
                        selectedIndex = 0;
                        break;
                    case 2:
                        nextState = 16;
                        // topIndex 0 makes the stats screen open on its first page.
                        topIndex = 0;
                        pushState();
                        break;
                    case 3:
                        nextState = 15;
                        pushState();
                        break;
                    case 4:
                        nextState = 11;
                        pushState();
                        break;
                    case 5:
                        nextState = 8;
                        selectedIndex = 0;
                        pushState();
                        break;
                    case 6:
                        Level.saveProgress(false);
                        pushState();
                        nextState = 25;
                        break;
                    default:
                        break;
                }

                startFade();
                return;
            case 11:
                toggleSound();
                drawAll();
                return;
            case 15:
                // buy the item once the confirmation is shown and the player can afford it
                if (confirmPending && selectedIndex == 0 && EnemyData.costs[topIndex + cursor] != 0
                        && Level.gold >= EnemyData.costs[topIndex + cursor]
                        && PlayerData.ammo[topIndex + cursor] < EnemyData.maxLevels[topIndex + cursor]) {
                    // Buying fills ammo to the item's maximum rather than adding one, and deducts
                    // the cost once. Example: gold 500, cost 200, ammo 1 of 3 leaves ammo 3 and
                    // gold 300; progress is then saved.
                    PlayerData.ammo[topIndex + cursor] = EnemyData.maxLevels[topIndex + cursor];
                    Level.gold -= EnemyData.costs[topIndex + cursor];
                    confirmPending = false;
                    Level.saveProgress(false);
                    return;
                }

                // Otherwise the first press opens the item box with its description from the
                // start; later presses redraw it, and each redraw pages the description on from
                // selectedIndex.
                if (!confirmPending) {
                    selectedIndex = 0;
                    confirmPending = true;
                }

                drawFrameBox();
        }

    }

    /**
     * Executes one frame of the fade transition.
     */
    public final void stepFade() {
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // fadeStep goes 8, 4, 2, 1, 0: paint draws the fade at 4, 2 and 1, and on the fourth call
        // the new state is entered and drawn.
        fadeStep >>= 1;
        if (fadeStep == 0) {
            transitioning = false;
            state = nextState;
            enterState();
        }

    }

    /**
     * Checks if the input timeout has elapsed for auto-advancing.
     */
    public final void checkTimeout() {
        // The right soft key interrupts the timed screens other than state 1 by pushing the
        // current state and opening prompt 22.
        if (GameScreen.softKeyRightDown && state != 1) {
            GameScreen.softKeyRightDown = false;
            pushState();
            nextState = 22;
            startFade();
        } else if (GameScreen.frameStartTime - timeoutAt >= 3000L) {
            startFade();
        }

    }

    /**
     * Handles paging and back navigation on the statistics screen.
     */
    public final void handleStatsKeys() {
        // The left soft key or key 16 opens page 1 when it exists, by the same test drawStats uses
        // for its label; the fade re-enters 16 to redraw.
        if (GameScreen.softKeyLeftDown || GameScreen.isKeyPressed(16) != 0) {
            GameScreen.softKeyLeftDown = false;
            if (topIndex == 0 && (Level.levelType == 6
                    && FrameTable.getImage((byte) 52) != null
                    || PlayerData.portrait != null)) {
                ++topIndex;
                nextState = 16;
                startFade();
            }
        }

        // Right goes back to page 0 first, and only from page 0 pops the stack.
        if (GameScreen.softKeyRightDown) {
            GameScreen.softKeyRightDown = false;
            if (topIndex != 0) {
                --topIndex;
                nextState = 16;
                startFade();
            } else if (stackDepth != 0) {
                --stackDepth;
                nextState = stateStack[stackDepth];
                startFade();
            }
        }

    }

    /**
     * Handles keys on text pages and redraws them periodically.
     */
    public final void handlePageKeys() {
        if (GameScreen.softKeyLeftDown || GameScreen.isKeyPressed(16) != 0) {
            GameScreen.softKeyLeftDown = false;
            // The advance fades to the nextState chosen in enterState: the same state when text
            // remains, the follow-on state when finished. State 12 before skipIntro, and state 18,
            // accept the press on any page.
            if (state == 12 && !skipIntro
                    || selectedIndex != 0
                    || state == 18) {
                startFade();
            }
        } else if (GameScreen.softKeyRightDown) {
            GameScreen.softKeyRightDown = false;
            // State 12 at the stack root leaves to menu 9; elsewhere right pops the stack if
            // anything was pushed.
            if (stackDepth == 0 && state == 12) {
                nextState = 9;
                startFade();
            } else if (stackDepth != 0) {
                --stackDepth;
                nextState = stateStack[stackDepth];
                startFade();
            }
        }

        // Every fourth frame the current page is redrawn in place from topIndex.
        if ((GameScreen.frameCounter & 3) == 3) {
            drawTextPage(true);
        }

    }

    /**
     * Handles the keys of the confirmation screens.
     */
    public final void handlePromptKeys() {
        if (GameScreen.softKeyLeftDown || GameScreen.isKeyPressed(16) != 0) {
            GameScreen.softKeyLeftDown = false;
            // Left confirms: 13 advances the stage, 22 goes to the exit state 24, 25 resets the
            // stack root and asks the engine for menu 9, and 14 goes to page 12.
            if (state == 13) {
                Level.advanceStage();
            } else if (state == 22) {
                nextState = 24;
            } else if (state == 25) {
                stateStack[0] = 0;
                GameScreen.enterMenu(9);
            } else {
                nextState = 12;
            }

            startFade();
        }

        if (GameScreen.softKeyRightDown) {
            GameScreen.softKeyRightDown = false;
            // Right declines: 14 returns to menu 9, 22 and 25 pop the stack, and 13 puts the
            // player back at the checkpoint, clears the menu and follower flags and resumes
            // through 21.
            if (state == 14) {
                nextState = 9;
            } else if (state != 22 && state != 25) {
                // return the player to the checkpoint
                if (Level.player != null) {
                    Level.player.x = Level.checkpointX;
                    Level.player.y = Level.checkpointY;
                    Level.returnedToCheckpoint = true;
                    Level.player.setState(0);
                }

                Level.menuOpen = false;
                Level.followersActive = false;
                nextState = 21;
            } else {
                // With an empty stack nextState keeps its previous value, and the fade below still
                // runs.
                if (stackDepth != 0) {
                    --stackDepth;
                    nextState = stateStack[stackDepth];
                }
            }

            startFade();
        }

    }

    /**
     * Scrolls the text upwards and handles leaving the scrolling screen.
     */
    public final void handleScroll() {
        if (GameScreen.softKeyLeftDown || GameScreen.isKeyPressed(16) != 0) {
            // In state 23 the left key is ignored and the scroll below continues.
            if (state != 23) {
                GameScreen.softKeyLeftDown = false;
                selectedIndex = 0;
                startFade();
                return;
            }
        }

        if (GameScreen.softKeyRightDown) {
            GameScreen.softKeyRightDown = false;
            if (stackDepth != 0) {
                --stackDepth;
                nextState = stateStack[stackDepth];
                startFade();
                // Leaving the scrolling text restores the language's string table in place of file
                // 5 loaded on entry, with the same mapping as handleFire.
                if (state == 23) {
                    GameScreen.font.clearStrings();
                    switch (GameScreen.language) {
                        case 0:
                            GameScreen.font.loadStrings(7);
                            return;
                        case 1:
                            GameScreen.font.loadStrings(9);
                            return;
                        case 2:
                            GameScreen.font.loadStrings(10);
                            return;
                        case 3:
                            GameScreen.font.loadStrings(6);
                            return;
                        case 4:
                            GameScreen.font.loadStrings(8);
                            return;
                        default:
                            return;
                    }
                }
            }
        } else {
            // One pixel up per frame. Once the first line is a full line above listY it is
            // dropped: the second line sat at scrollY + glyph = listY, so resetting scrollY to
            // listY and topIndex to its offset shows no jump. With glyph 13 and listY 0 this
            // happens at scrollY -13.
            --scrollY;
            if (scrollY <= listY - GameScreen.font.glyphHeight) {
                // When the dropped line was the last, the text restarts from its beginning below
                // the screen.
                if (selectedIndex == 0) {
                    topIndex = selectedIndex = 0;
                    scrollY = (short) (GameScreen.screenHeight + (GameScreen.font.glyphHeight >> 1));
                } else {
                    scrollY = listY;
                    topIndex = selectedIndex;
                }
            }

            drawList();
        }

    }

    /**
     * Handles cursor movement, selection and back navigation in list menus.
     */
    public final void handleMovement() {
        // Counts the held-key repeat delay down once per frame.
        if (idleTimer > 0L) {
            --idleTimer;
        }

        if (GameScreen.softKeyLeftDown || GameScreen.isKeyPressed(16) != 0) {
            GameScreen.softKeyLeftDown = false;
            handleFire();
        } else if (GameScreen.softKeyRightDown && state == 2) {
            nextState = 24;
            startFade();
        } else if (stackDepth != 0 && GameScreen.softKeyRightDown) {
            GameScreen.softKeyRightDown = false;
            // Back first closes an open confirmation box; a second press pops the stack.
            if (confirmPending) {
                confirmPending = false;
                drawAll();
            } else {
                --stackDepth;
                nextState = stateStack[stackDepth];
                startFade();
            }
        } else if (!confirmPending && (GameScreen.isKeyPressed(1) != 0 || GameScreen.isKeyHeld(1) != 0 && idleTimer == 0L)) {
            idleTimer = 5L;
            // In a scrolling list, moving off the middle row, itemCount / 2, shifts the window
            // instead: topIndex drops and the cursor is pre-incremented so the decrement below
            // leaves it in place.
            if (itemCount != maxItems && cursor == itemCount >> 1 && topIndex != 0) {
                --topIndex;
                ++cursor;
            }

            --cursor;
            // Wrapping above the first row jumps to the last row with the window at its end,
            // topIndex = maxItems - itemCount, e.g. 10 - 6 = 4.
            if (cursor < 0) {
                cursor = (byte) (itemCount - 1);
                topIndex = (byte) (maxItems - itemCount);
            }

            drawAll();
        } else if (!confirmPending && (GameScreen.isKeyPressed(2) != 0 || GameScreen.isKeyHeld(2) != 0 && idleTimer == 0L)) {
            idleTimer = 5L;
            // Key 2 mirrors this: at the middle row the window advances until topIndex reaches
            // maxItems - itemCount. With 6 rows of 10 the cursor stays on 3 while topIndex goes 0
            // to 4, then moves to 4 and 5 and wraps to row 0 with topIndex 0.
            if (itemCount != maxItems && cursor == itemCount >> 1 && topIndex != maxItems - itemCount) {
                ++topIndex;
                --cursor;
            }

            ++cursor;
            if (cursor == itemCount) {
                topIndex = cursor = 0;
            }

            drawAll();
        }

        // While idle the whole screen is redrawn every fourth frame and the cursor alone in
        // between to animate it; the shop skips the cursor-only draw.
        if (!confirmPending && !transitioning) {
            if ((GameScreen.frameCounter & 3) == 3) {
                drawAll();
                return;
            }

            if (state != 15) {
                drawCursor();
            }
        }

    }

    /**
     * Updates the screen state logic for one frame.
     */
    public final void update() {
        // While paused only the left soft key resumes, and it restarts the timeout 2000 ms ahead.
        if (paused) {
            if (GameScreen.softKeyLeftDown) {
                GameScreen.softKeyLeftDown = false;
                paused = false;
                GameScreen.frameStartTime = System.currentTimeMillis();
                timeoutAt = GameScreen.frameStartTime + 2000L;
            }

        } else if (transitioning) {
            // During a fade no input is handled; stepFade advances it.
            stepFade();
        } else {
            switch (state) {
                case 0:
                    state = 1;
                    enterState();
                    break;
                case 1:
                case 3:
                case 4:
                    checkTimeout();
                    break;
                case 2:
                case 5:
                case 6:
                case 7:
                case 9:
                case 10:
                case 11:
                case 15:
                    handleMovement();
                    // While the language screen stays active, GameScreen.language follows the
                    // cursor row and resumed is raised, so paint repaints the whole screen this
                    // frame.
                    if (state == 2 && nextState == 2) {
                        GameScreen.language = cursor;
                        GameScreen.resumed = true;
                    }
                    break;
                case 8:
                case 12:
                case 18:
                    handlePageKeys();
                    break;
                case 13:
                case 14:
                case 22:
                case 25:
                    handlePromptKeys();
                    break;
                case 16:
                    handleStatsKeys();
                    break;
                case 23:
                    handleScroll();
                    break;
                case 24:
                    // State 24 hands the exit to the engine through GameScreen.exiting.
                    GameScreen.exiting = true;
            }

        }
    }

    /**
     * Draws the current screen frame by dispatching to the active state's draw method.
     */
    public final void paint() {
        // update runs first, so a state that stepFade has just entered is already drawn before the
        // fade check below.
        update();
        if (paused) {
            GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            drawHeaderScreen();
            GameScreen.font.drawCentered(GameScreen.graphics, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 85);
            drawSoftKeys(-1, 86);
        } else {
            if (transitioning) {
                // The fade draws over whatever is already on screen; nothing else repaints during
                // a fade, so the lines build up to solid black.
                drawFade(fadeStep);
            }

            // resumed asks for a full repaint of the current state on a black screen, and is
            // cleared afterwards.
            if (GameScreen.resumed) {
                fillBackground(0);
                switch (state) {
                    case 1:
                        drawFullPage(21, 0);
                        break;
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                    case 15:
                        drawAll();
                        // An open confirmation box is redrawn over the list.
                        if (confirmPending) {
                            drawFrameBox();
                        }
                        break;
                    case 3:
                        drawCenteredImage(logoImage, 12058881);
                        break;
                    case 4:
                        drawCenteredImage(titleImage, 0);
                        break;
                    case 8:
                    case 12:
                        drawTextPage(true);
                        break;
                    case 13:
                    case 14:
                        drawFrameBox();
                        break;
                    case 16:
                        drawStats();
                        break;
                    case 17:
                    case 23:
                        drawList();
                        break;
                    case 18:
                        drawTextPage(true);
                        break;
                    case 22:
                        drawFrameBox();
                        break;
                    case 25:
                        drawFrameBox();
                }

                GameScreen.resumed = false;
            }

        }
    }
}
