/**
 * Sets up a PlayerUnit pickup by type: types 10 and 11 get a one-byte payload of 53 or 54, and
 * type 55 gets a type-4 PlayerData overlay at an offset of 10, 23. Every type starts at state 0. A
 * type-4 overlay updates along with the unit, and a companion PlayerData overlay is dropped on
 * release.
 */
public final class Collectible
 extends PlayerUnit {
 public PlayerUnit overlay;
 public byte[] payload;
 public byte payloadLength;
 public byte state;

 public Collectible(int x, int y, int type) {
  super(x, y, type);
  initState();
 }

 public final void initState() {
  switch (type) {
   case 10: {
    payloadLength = 1;
    payload = new byte[payloadLength];
    GameScreen.random.nextInt();
    payload[0] = 53;
    break;
   }
   case 11: {
    payloadLength = 1;
    payload = new byte[payloadLength];
    GameScreen.random.nextInt();
    payload[0] = 54;
    break;
   }
   case 55: {
    overlay = new PlayerData(x + 10, y + 23, 4);
   }
  }
  state = 0;
 }

 public final void releaseOverlay() {
  super.releaseOverlay();
  if (overlay != null && overlay instanceof PlayerData && ((PlayerData)overlay).companion) {
   overlay = null;
  }
 }

 public final void updateOverlay() {
  super.updateOverlay();
  if (overlay != null && overlay.type == 4) {
   overlay.updateOverlay();
  }
 }

}
