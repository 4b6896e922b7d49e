/*
 * Loads a fixed table of 111 frame records from resource 4 into parallel static arrays, then
 * serves each frame's image lazily through its slot. loadTables must run before getImage, which
 * maps a frame to one of 41 slots, loads that slot's image on first use and caches it. clearImages
 * drops the cache, so later calls load the images again.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class FrameTable {

	public static final int[] resourceIds = { -1, 10, 48, 7, 52, 55, 45, 9, 13, 40, 44, 41, 43, 42, 31, 18, 22, 28, 21, 25, 27, 23, 26, 24, 20, 19, 29, 32, 68, 62, 58, 66, 63, 64, 65, 59, 57, 67, 56, 61, 60 };
	public static Image[] images = new Image[41];
	/**
	 * Parallel arrays indexed by frame number 0 to 110; each holds one field of that frame's
	 * record.
	 */
	public static byte[] imageSlots = new byte[111];
	public static short[] offsetsX = new short[111];
	public static short[] offsetsY = new short[111];
	public static byte[] widths = new byte[111];
	public static byte[] heights = new byte[111];
	public static byte[] scaleX = new byte[111];
	public static byte[] scaleY = new byte[111];

	public static final void loadTables(Class clazz) {
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(DataReader.loadResource(4));
			DataInputStream input = new DataInputStream(stream);
			// Each record: slot, x, y, width, height, x factor, y factor
			for (int i = 0; i < 111; i++) {
				FrameTable.imageSlots[i] = input.readByte();
				FrameTable.offsetsX[i] = DataReader.readShort(input);
				FrameTable.offsetsY[i] = DataReader.readShort(input);
				FrameTable.widths[i] = input.readByte();
				byte height = input.readByte();
				FrameTable.heights[i] = height;
				byte factorX = input.readByte();
				byte factorY = input.readByte();
				// Scale is height times factor divided by 16, truncated to a byte; height 32 with
				// factor 8 gives 16. Products above 127 wrap negative.
				FrameTable.scaleX[i] = (byte) (height * factorX >> 4);
				FrameTable.scaleY[i] = (byte) (height * factorY >> 4);
			}

		} catch (IOException ex) {
		}
		System.gc();
	}

	public static final Image getImage(byte frame) {
		byte slot = FrameTable.imageSlots[frame];
		// Slots whose resource id is -1, such as slot 0, are never loaded, so their frames return
		// null.
		if (FrameTable.images[slot] == null && FrameTable.resourceIds[slot] != -1) {
			FrameTable.images[slot] = DataReader.loadImage(FrameTable.resourceIds[slot]);
		}
		return FrameTable.images[slot];
	}

	public static final void clearImages() {
		for (int i = 0; i < 41; i++) {
			FrameTable.images[i] = null;
		}

		// Requests a collection so that the dropped images can be reclaimed.
		System.gc();
	}

}
