/**
 * One frame of an animation template: where it sits in its sprite sheet and its size.
 */
public final class FramePart {
    public short offsetX;
    public short offsetY;
    public byte width;
    public byte height;

    /**
     * As signed bytes, width and height reach at most 127.
     */
    public FramePart(short x, short y, byte w, byte h) {
        offsetX = x;
        offsetY = y;
        width = w;
        height = h;
    }
}
