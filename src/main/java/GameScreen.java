/*
 * Runs the game as a full-screen canvas on its own thread and keeps the shared state that scenes
 * read through statics. The constructor loads save data and sounds and builds both scenes. resume
 * starts the thread, whose run method loads the font while painting a progress bar and then loops
 * through update, repaint, serviceRepaints and a busy wait to the frame time. Key callbacks set
 * bits in keyState, which updateKeys samples once per frame. Progress lives in the 82-byte
 * saveData array, written to record store DAH on pause and destroy.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends FullCanvas
 implements Runnable {
 public static int screenWidth;
 public static int screenHeight;
 /**
  * Set by paint so that drawImage and the scenes draw through the current Graphics.
  */
 public static Graphics graphics = null;
 private boolean started = false;
 public static boolean paused = false;
 public static boolean exiting = false;
 public static boolean loading = false;
 public static int frameCounter;
 public static Level gameScene;
 public static GameScreen2 menuScene;
 public static short softKeyY;
 public static boolean soundEnabled;
 public static boolean softKeyRightDown;
 public static boolean softKeyLeftDown;
 /**
  * Device-specific game-action key codes; the default branches of the key callbacks compare
  * against these.
  */
 public final int keyUp = getKeyCode(Canvas.UP);
 public final int keyDown = getKeyCode(Canvas.DOWN);
 public final int keyLeft = getKeyCode(Canvas.LEFT);
 public final int keyRight = getKeyCode(Canvas.RIGHT);
 public final int keyFire = getKeyCode(Canvas.FIRE);
 public final int keyGameA = getKeyCode(Canvas.GAME_A);
 public final int keyGameB = getKeyCode(Canvas.GAME_B);
 public final int keyGameC = getKeyCode(Canvas.GAME_C);
 public final int keyGameD = getKeyCode(Canvas.GAME_D);
 /**
  * keyState is written by the key callbacks; prevKeyState and keysPressed are the per-frame
  * snapshot and its newly set bits.
  */
 private static int keyState = 0;
 private static int prevKeyState = 0;
 private static int keysPressed = 0;
 /**
  * 0 shows the menu scene and 1 the level, as set by enterMenu and startGameScene.
  */
 public static byte currentScene;
 public static long frameStartTime;
 public static Random random = new Random(System.currentTimeMillis());
 public Thread gameThread;
 public static GameMidlet midlet;
 public static BitmapFont font;
 public static byte language = 0;
 public static byte saveSlot = 0;
 public static int imageDrawCount;
 public static int loadProgress = 0;
 public static boolean gameStartPending = false;
 public static SoundManager soundManager;
 /**
  * Minimum milliseconds per frame, chosen by update for the current scene.
  */
 public static int frameDelay = 100;
 public static boolean resumed = false;
 private boolean hidden = false;
 private static RecordStore recordStore = null;
 private static boolean loaded;
 /**
  * Bytes 0 to 79 are cleared when no save exists, and byte 80 holds the sound flag.
  */
 public static byte[] saveData = new byte[82];

 public GameScreen(GameMidlet gameMidlet) {
  midlet = gameMidlet;
  screenWidth = getWidth();
  screenHeight = getHeight();
  // Must run before loadResources, which copies soundEnabled from the loaded data into the sound
  // manager.
  loadSaveData();
  soundManager = new SoundManager();
  soundManager.setCapacity(7);
  soundManager.load(0, "Sound/theme");
  soundManager.load(5, "Sound/failure");
  soundManager.load(6, "Sound/success");
  soundManager.play(0);
  menuScene = new GameScreen2(this);
  gameScene = new Level(this);
  // Created but not started here; the first resume call starts it.
  gameThread = new Thread(this);
  clearKeys();
 }

 private void loadResources() {
  loading = true;
  setLoadProgress(5);
  setLoadProgress(25);
  frameCounter = 0;
  font = new BitmapFont("fnt1", "fnt1.font", "fnt1.def");
  font.loadStrings(5);
  setLoadProgress(50);
  // Places the soft-key labels one glyph height plus 2 pixels above the bottom edge.
  softKeyY = (short) (screenHeight - font.glyphHeight - 2);
  setLoadProgress(75);
  soundManager.enabled = soundEnabled;
  enterMenu(0);
  setLoadProgress(100);
  loading = false;
 }

 public final void run() {
  loadResources();
  while (!exiting) {
   // Spins without waiting while loading or hidden, so no frame is timed during those periods.
   if (loading || !isShown()) continue;
   frameStartTime = System.currentTimeMillis();
   update();
   imageDrawCount = 0;
   repaint();
   serviceRepaints();
   // Waits relative to frameStartTime, so the time spent in update and painting counts toward the
   // frame.
   waitFrame(frameDelay);
  }
  midlet.destroyApp(false);
  midlet.notifyDestroyed();
 }

 public final void paint(Graphics graphics) {
  if (!isShown()) {
   return;
  }
  GameScreen.graphics = graphics;
  if (loading) {
   drawLoadingBar();
   return;
  }
  renderScene(graphics);
 }

 /**
  * drawLoadingBar only clears the screen until the font exists, since the percentage text needs
  * it.
  */
 public final void drawLoadingBar() {
  graphics.setClip(0, 0, screenWidth, screenHeight);
  graphics.setColor(0);
  graphics.fillRect(0, 0, screenWidth, screenHeight);
  if (font == null) {
   return;
  }
  int x = 0;
  int y = screenHeight >> 1;
  // Bar width scales with progress; e.g. screenWidth 128 and progress 50 give 50 * 108 / 100 = 54.
  int barWidth = loadProgress * ((screenWidth - 20) - x) / 100;
  int barHeight = font.glyphHeight + 4;
  graphics.setColor(3631615);
  graphics.fillRect(x + 10, y, barWidth, barHeight);
  graphics.setColor(16777215);
  graphics.drawRect(x + 10, y, (screenWidth - 20) - x, barHeight);
  byte[] numStr = font.formatNumber(loadProgress);
  // The second byte stays 0 and acts as the terminator that stops measureWidth and drawBytes after
  // the percent glyph.
  byte[] percentStr = new byte[2];
  percentStr[0] = (byte)font.charToCode['%'];
  font.drawBytes(graphics, x + 12, y + (barHeight >> 2), percentStr);
  font.drawBytes(graphics, screenWidth - 12 - x - font.measureWidth(percentStr), y + (barHeight >> 2), percentStr);
  font.drawBytes(graphics, (screenWidth >> 1) - (font.measureWidth(numStr) >> 1), y + (barHeight >> 2), numStr);
 }

 public final void setLoadProgress(int percent) {
  loadProgress = percent;
  repaint();
  serviceRepaints();
 }

 /**
  * Counts draws for the current frame; run resets the count before each repaint.
  */
 public static final void drawImage(Image image, int x, int y) {
  if (image == null) {
   return;
  }
  imageDrawCount++;
  graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
 }

 /**
  * The hidden flag keeps repeated notifications from pausing twice.
  */
 protected final void hideNotify() {
  if (hidden) {
   return;
  }
  hidden = true;
  pause();
 }

 /**
  * Clears pause state, restores the menu selection when the menu has a state above 0, and resets
  * frameStartTime and timeoutAt to the current time.
  */
 protected final void showNotify() {
  if (!hidden) {
   return;
  }
  started = true;
  paused = false;
  gameStartPending = false;
  if (menuScene != null && menuScene.state > 0) {
   resumed = true;
   GameScreen2.selectedIndex = GameScreen2.prevSelectedIndex;
  }
  frameStartTime = System.currentTimeMillis();
  if (menuScene != null) {
   menuScene.timeoutAt = System.currentTimeMillis();
  }
  if (gameScene != null && menuScene != null) {
   menuScene.timeoutAt = System.currentTimeMillis();
  }
  hidden = false;
 }

 /**
  * keysPressed keeps only the bits that are set now but were clear last frame; e.g. previous 1 and
  * current 3 give (3 ^ 1) & 3 = 2. After this call, prevKeyState is the current snapshot, so
  * isKeyHeld reads this frame.
  */
 public static final void updateKeys() {
  int currentPressedKeys = keyState;
  keysPressed = (currentPressedKeys ^ prevKeyState) & currentPressedKeys;
  prevKeyState = currentPressedKeys;
 }

 public static final int isKeyHeld(int keyCode) {
  return prevKeyState & keyCode;
 }

 /**
  * Returns 1 when none of the given bits are held; this reports not-held, not a release edge.
  */
 public static final int isKeyReleased(int keyCode) {
  if ((prevKeyState & keyCode) == 0) {
   return 1;
  }
  return 0;
 }

 public static final int isKeyPressed(int keyCode) {
  return keysPressed & keyCode;
 }

 /**
  * Several keys set a shared low bit along with their own bit. KEY_NUM2 sets 512 | 1 and code -1
  * sets 1048576 | 1, so bit 1 is up from either source. Bits 2, 4, 8 and 16 pair down, left, right
  * and fire the same way. Presses are ignored while paused.
  */
 protected final void keyPressed(int keyCode) {
  if (paused) {
   return;
  }
  switch (keyCode) {
   case KEY_STAR: {
    keyState |= 32;
    break;
   }
   case KEY_POUND: {
    keyState |= 128;
    break;
   }
   case KEY_NUM0: {
    keyState |= 64;
    break;
   }
   case KEY_NUM1: {
    keyState |= 256;
    break;
   }
   case KEY_NUM2: {
    keyState |= 513;
    break;
   }
   case KEY_NUM3: {
    keyState |= 1024;
    break;
   }
   case KEY_NUM4: {
    keyState |= 2052;
    break;
   }
   case KEY_NUM5: {
    keyState |= 4112;
    break;
   }
   case KEY_NUM6: {
    keyState |= 8200;
    break;
   }
   case KEY_NUM7: {
    keyState |= 16384;
    break;
   }
   case KEY_NUM8: {
    keyState |= 32770;
    break;
   }
   case KEY_NUM9: {
    keyState |= 65536;
    break;
   }
   case -1: {
    keyState |= 1048577;
    break;
   }
   case -2: {
    keyState |= 2097154;
    break;
   }
   case -3: {
    keyState |= 4194308;
    break;
   }
   case -4: {
    keyState |= 8388616;
    break;
   }
   case -5: {
    keyState |= 524304;
    break;
   }
   case -11: {
    keyState |= 1073741824;
    break;
   }
   case -10: {
    keyState |= 536870912;
    break;
   }
   case -6: {
    keyState |= 131072;
    softKeyLeftDown = true;
    break;
   }
   case -7: {
    keyState |= 262144;
    softKeyRightDown = true;
    break;
   }
   default: {
    if (keyCode == keyUp) {
     keyState |= 1048577;
     break;
    }
    if (keyCode == keyDown) {
     keyState |= 2097154;
     break;
    }
    if (keyCode == keyLeft) {
     keyState |= 4194308;
     break;
    }
    if (keyCode == keyRight) {
     keyState |= 8388616;
     break;
    }
    if (keyCode == keyFire) {
     keyState |= 16;
     keyState |= 268435456;
     break;
    }
    if (keyCode == keyGameA) {
     keyState |= 16777216;
     break;
    }
    if (keyCode == keyGameB) {
     keyState |= 33554432;
     break;
    }
    if (keyCode == keyGameC) {
     keyState |= 67108864;
     break;
    }
    if (keyCode != keyGameD) break;
    keyState |= 134217728;
   }
  }
 }

 /**
  * Each mask is the complement of its press mask (-(m + 1) equals ~m); e.g. -514 is ~513 and
  * clears both bits set by KEY_NUM2.
  */
 protected final void keyReleased(int keyCode) {
  if (paused) {
   return;
  }
  switch (keyCode) {
   case KEY_STAR: {
    keyState &= -33;
    break;
   }
   case KEY_POUND: {
    keyState &= -129;
    break;
   }
   case KEY_NUM0: {
    keyState &= -65;
    break;
   }
   case KEY_NUM1: {
    keyState &= -257;
    break;
   }
   case KEY_NUM2: {
    keyState &= -514;
    break;
   }
   case KEY_NUM3: {
    keyState &= -1025;
    break;
   }
   case KEY_NUM4: {
    keyState &= -2053;
    break;
   }
   case KEY_NUM5: {
    keyState &= -4113;
    break;
   }
   case KEY_NUM6: {
    keyState &= -8201;
    break;
   }
   case KEY_NUM7: {
    keyState &= -16385;
    break;
   }
   case KEY_NUM8: {
    keyState &= -32771;
    break;
   }
   case KEY_NUM9: {
    keyState &= -65537;
    break;
   }
   case -1: {
    keyState &= -1048578;
    break;
   }
   case -2: {
    keyState &= -2097155;
    break;
   }
   case -3: {
    keyState &= -4194309;
    break;
   }
   case -4: {
    keyState &= -8388617;
    break;
   }
   case -5: {
    keyState &= -524305;
    break;
   }
   case -6: {
    keyState &= -131073;
    softKeyLeftDown = false;
    break;
   }
   case -11: {
    keyState &= -1073741825;
    break;
   }
   case -10: {
    keyState &= -536870913;
    break;
   }
   case -7: {
    keyState &= -262145;
    softKeyRightDown = false;
    break;
   }
   default: {
    if (keyCode == keyUp) {
     keyState &= -1048578;
     break;
    }
    if (keyCode == keyDown) {
     keyState &= -2097155;
     break;
    }
    if (keyCode == keyLeft) {
     keyState &= -4194309;
     break;
    }
    if (keyCode == keyRight) {
     keyState &= -8388617;
     break;
    }
    if (keyCode == keyFire) {
     keyState &= -268435473;
     break;
    }
    if (keyCode == keyGameA) {
     keyState &= -16777217;
     break;
    }
    if (keyCode == keyGameB) {
     keyState &= -33554433;
     break;
    }
    if (keyCode == keyGameC) {
     keyState &= -67108865;
     break;
    }
    if (keyCode != keyGameD) break;
    keyState &= -134217729;
   }
  }
 }

 /**
  * Clears only keyState; prevKeyState keeps its value until the next updateKeys.
  */
 public static final void clearKeys() {
  keyState = 0;
 }

 /**
  * The first call starts the game thread; later calls restore the menu selection when the menu has
  * a state above 0.
  */
 public final void resume() {
  if (!paused && !started) {
   gameThread.start();
   started = true;
  } else if (menuScene.state > 0) {
   resumed = true;
   GameScreen2.selectedIndex = GameScreen2.prevSelectedIndex;
  }
  paused = false;
  frameStartTime = System.currentTimeMillis();
  if (menuScene != null) {
   menuScene.timeoutAt = System.currentTimeMillis();
  }
  if (gameScene != null) {
   menuScene.timeoutAt = System.currentTimeMillis();
  }
 }

 /**
  * Saves before anything else, then pauses the level only in scene 1, or the menu only when its
  * state is above 2 and not 23, and stops sound.
  */
 public static final void pause() {
  save();
  clearKeys();
  paused = true;
  if (currentScene == 1 && gameScene != null) {
   Level.paused = true;
  }
  if (currentScene == 0 && menuScene != null && menuScene.state > 2 && menuScene.state != 23) {
   GameScreen2.paused = true;
  }
  soundManager.stop();
 }

 protected final void destroy() {
  save();
  gameThread = null;
 }

 private void update() {
  if (!isShown()) {
   return;
  }
  // A game start requested by a scene runs at the top of the next frame, before keys are sampled.
  if (gameStartPending) {
   startGameScene();
   gameStartPending = false;
  }
  ++frameCounter;
  // Keys are not sampled while paused after start, so pressed edges cannot build up during a
  // pause.
  if (!paused || !started) {
   updateKeys();
  }
  // Frame time is 100 ms in the level, 50 ms in menu states 17 and 23, and 25 ms in other menu
  // states.
  switch (currentScene) {
   case 1: {
    frameDelay = 100;
    gameScene.tick();
    break;
   }
   case 0: {
    if (menuScene.state == 17 || menuScene.state == 23) {
     frameDelay = 50;
     break;
    }
    frameDelay = 25;
   }
  }
 }

 /**
  * Busy-waits, keeping the thread running until frameTime ms have passed since frameStartTime.
  */
 public static final void waitFrame(int frameTime) {
  while (System.currentTimeMillis() - frameStartTime < frameTime) {
  }
 }

 private void renderScene(Graphics graphics) {
  switch (currentScene) {
   case 0: {
    menuScene.paint();
    break;
   }
   case 1: {
    gameScene.drawWorld();
   }
  }
 }

 public static final void startGameScene() {
  currentScene = 1;
  // Frees menu resources before the level is updated.
  menuScene.releaseResources();
  gameScene.update();
 }

 /**
  * State 0 sets the menu state directly and prepares it without a fade. Other states go through
  * nextState and a fade. States 10 and 13 keep the level and set skipIntro; all other non-zero
  * states exit the level first.
  */
 public static final void enterMenu(int state) {
  currentScene = 0;
  GameScreen2.skipIntro = false;
  if (state == 0) {
   menuScene.state = state;
   menuScene.nextState = state;
   menuScene.prepare();
  } else {
   if (state != 10 && state != 13) {
    gameScene.exitLevel();
   } else {
    GameScreen2.skipIntro = true;
   }
   menuScene.nextState = state;
   menuScene.prepare();
   menuScene.startFade();
  }
 }

 /**
  * Stores value little-endian in two bytes; e.g. 300 writes 44 then 1.
  */
 public static final void writeShort(int offset, int value) {
  saveData[offset] = (byte)(value & 255);
  saveData[offset + 1] = (byte)((value & 65280) >> 8);
 }

 /**
  * Masks each byte with 255 so signed bytes do not sign-extend; e.g. bytes -1, 0 read back as 255.
  */
 public static final short readShort(int offset) {
  return (short)((saveData[offset] & 255) | (saveData[offset + 1] & 255) << 8);
 }

 /**
  * Deleting the store first leaves at most one record; a failed delete, such as when no store
  * exists yet, is ignored.
  */
 private static void saveRecord(String name, byte[] data, int skipBytes) {
  try {
   RecordStore.deleteRecordStore(name);
  }
  catch (RecordStoreException ex) {
  }
  try {
   recordStore = RecordStore.openRecordStore(name, true);
  }
  catch (RecordStoreException ex) {
   return;
  }
  try {
   // Writes data from skipBytes to the end.
   recordStore.addRecord(data, skipBytes, data.length - skipBytes);
  }
  catch (RecordStoreException ex) {
  }
  finally {
   closeRecordStore();
  }
 }

 /**
  * Opening with create set to true turns a missing store into an empty one, whose enumeration has
  * no element, so the result is false. Only the first enumerated record is read, and it is copied
  * into data up to data.length bytes.
  */
 private static boolean loadRecord(String name, byte[] data) {
  boolean success = false;
  try {
   recordStore = RecordStore.openRecordStore(name, true);
  }
  catch (RecordStoreException ex) {
   return success;
  }
  try {
   RecordEnumeration save = recordStore.enumerateRecords(null, null, true);
   if (save.hasNextElement()) {
    int index = save.nextRecordId();
    byte[] saveData = recordStore.getRecord(index);
    ByteArrayInputStream inputStream = new ByteArrayInputStream(saveData);
    // A record shorter than data leaves the rest of data unchanged but still counts as success.
    inputStream.read(data, 0, data.length);
    success = true;
   }
  }
  catch (RecordStoreException ex) {
  }
  catch (Exception ex) {
  }
  finally {
   closeRecordStore();
  }
  return success;
 }

 /**
  * Closes the handle from the most recent openRecordStore call.
  */
 private static void closeRecordStore() {
  try {
   recordStore.closeRecordStore();
  }
  catch (RecordStoreException ex) {
  }
 }

 public static final void save() {
  saveRecord("DAH", saveData, 0);
 }

 /**
  * Runs only once. Without a saved record it zeroes 5 blocks of 16 bytes (0 to 79) and sets byte
  * 80 to 1, so sound starts enabled.
  */
 private static void loadSaveData() {
  if (loaded) return;
  if (!loadRecord("DAH", saveData)) {
   for (int i = 0; i < 5; ++i) {
    for (int j = 0; j < 16; ++j) {
     saveData[i * 16 + j] = 0;
    }
   }
   saveData[80] = 1;
  }
  soundEnabled = saveData[80] == 1;
  loaded = true;
 }

}
