import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A sprite animation made of frames cut from a shared sprite sheet.
 * Keeps track of its own current frame and frame delay.
 */
public final class Animation {
    // Id numbers for the various sprite image sheets we load from resources
    public static int[] sheetIds = {2, 49, 47};
    
    // Holds the images for the above sprite sheets in memory
    public static Image[] sheetImages = new Image[3];
    
    // Selects the alternate frame range used when advancing type 1 animations
    public static boolean mirrored;

    // Does the animation repeat forever or just play once
    public boolean looping;
    
    // The index of the very last frame in this animation
    public short lastFrame;
    
    // Total number of frames in the animation
    public short frameCount;
    
    // The current frame we are showing on screen
    public byte frameIndex;
    
    // The X coordinate on screen where we are drawing it
    public int posX;
    
    // The Y coordinate on screen where we are drawing it
    public int posY;
    
    // Reset to 0 when an animation is created
    public int elapsed;

    // Reset to 0 when an animation is created
    public int frameTick;

    // Tracks how many ticks we wait before actually advancing to the next frame
    public byte frameDelay = 0;

    // The current tick count for the frame delay
    public byte delayCounter = 0;

    public long stamp;

    // Extra value read from the low bits of the template flags
    public long extra;

    // The type of this animation (its template index)
    public byte type;

    // Index of the sprite sheet this animation pulls its graphics from
    public byte sheetIndex;

    // List of frames in this animation
    public Vector frames;

    // Keep a list of templates of all possible animations we can spawn so we don't have to load them every time
    public static Vector templates = new Vector(24);
    
    // Whether the template data has been loaded
    public static boolean templatesLoaded;

    /**
     * Constructor that creates an animation instance from a template.
     * 
     * @param index The ID of the animation template to clone.
     */
    public Animation(int index) {
        // If the template list wasn't loaded yet, load it right now
        if (!templatesLoaded) {
            // Templates load lazily, on the first construction of any animation.
            loadTemplates(getClass());
        }
        
        // Copy all the setting over from the template
        this.sheetIndex = ((Animation) templates.elementAt(index)).sheetIndex;
        // Settings are copied per instance, but the frame list assigned below is the template's
        // own Vector, shared by every instance of this type.
        this.looping = ((Animation) templates.elementAt(index)).looping;
        this.frameCount = ((Animation) templates.elementAt(index)).frameCount;
        // The cast through byte keeps the index in frameIndex's range; 5 frames give 4, and 0
        // frames give -1.
        this.lastFrame = (short) (byte) (frameCount - 1);
        this.frameDelay = ((Animation) templates.elementAt(index)).frameDelay;
        this.extra = ((Animation) templates.elementAt(index)).extra;
        this.type = ((Animation) templates.elementAt(index)).type;
        
        // Reset state
        this.frameIndex = 0;
        this.frameTick = 0;
        this.elapsed = 0;
        
        // Make sure this frame's sprite sheet is in memory
        if (sheetImages[this.sheetIndex] == null) {
            // sheetIndex must be 0 to 2; each sheet is loaded once and shared across animations.
            sheetImages[this.sheetIndex] = DataReader.loadImage(sheetIds[this.sheetIndex]);
        }
        
        // Point to the list of frames
        this.frames = ((Animation) templates.elementAt(index)).frames;
    }

    /**
     * Constructor used specifically when reading animations in from file data
     */
    public Animation(int type, byte sheetIndex, boolean looping, int frameCount, int frameDelay, int extra) {
        this.type = (byte) type;
        this.sheetIndex = sheetIndex;
        this.looping = looping;
        this.frameCount = (short) frameCount;
        this.frameDelay = (byte) frameDelay;
        // The loader passes 0 to 15, which the byte cast keeps unchanged.
        this.extra = (byte) extra;
        this.frames = new Vector();
    }

    /**
     * Reads the template data out of the game resource files to build all
     * the possible animations. Uses DataInputStream to parse the raw bytes.
     */
    public static final void loadTemplates(Class currentClass) {
        // Stays false while reading, so the flag only reports a finished pass.
        templatesLoaded = false;
        
        byte sheetIdx;
        boolean loop;
        int delay;
        int extra;
        byte frameCount;
        byte flags;
        
        // Stream over the raw resource data
        ByteArrayInputStream byteStream = new ByteArrayInputStream(DataReader.loadResource(0));
        DataInputStream dataStream = new DataInputStream(byteStream);
        
        // An early end of data or a read error stops the loop; types already read are kept, and
        // later indices are absent from templates.
        try {
            // 24 known animation types
            for (int animType = 0; animType < 24; animType++) {
                // Data format: 
                // byte (sheet index)
                // byte (flags:  top bit = looping, bits 4-6 = delay, bits 0-3 = extra)
                // byte (num frames)
                // list of frames: short x, short y, byte width, byte height
                
                sheetIdx = dataStream.readByte();
                
                // The byte is signed, so >>> works on its sign-extended int. Example: 0xA5 gives
                // loop true, delay 2, extra 5.
                flags = dataStream.readByte();
                // Top bit is looping flag
                loop = flags >>> 7 > 0;
                // Bits 4, 5, and 6 are frame delay
                delay = flags >>> 4 & 7;
                // Bits 0-3 are extra data
                extra = flags & 0xF;
                
                // Read as a signed byte, so only counts 0 to 127 produce frames; the loop below
                // reads that many frame records.
                frameCount = dataStream.readByte();
                
                // Create this finalized template
                Animation templateAnim = new Animation(animType, sheetIdx, loop, frameCount, delay, extra);

                // Let's read in all the frame info (source coordinates in our sprite sheet)
                for (int frameNum = 0; frameNum < templateAnim.frameCount; frameNum++) {
                    // Each frame record is two shorts and then two bytes, read in this order.
                    short sx = DataReader.readShort(dataStream);
                    short sy = DataReader.readShort(dataStream);
                    // Width and height are signed bytes, so sizes above 127 come out negative.
                    byte w = dataStream.readByte();
                    byte h = dataStream.readByte();
                    
                    // Add this frame block
                    FramePart part = new FramePart(sx, sy, w, h);
                    templateAnim.frames.addElement(part);
                }

                // Added in read order, so a template's Vector index equals its type, which the
                // constructor relies on.
                templates.addElement(templateAnim);
            }
        } catch (EOFException e) {
            // End of data reached
        } catch (IOException e) {
            // Something broke reading the data
        }
        
        // Set even after a read error, so a failed load is not retried.
        templatesLoaded = true;
    }

    /**
     * Ensures all required sprite sheets are loaded in memory.
     */
    public static final void loadSheets() {
        // Only missing sheets are loaded; sheets already in memory are kept.
        for (int i = 0; i < 3; i++) {
            if (sheetImages[i] == null) {
                sheetImages[i] = DataReader.loadImage(sheetIds[i]);
            }
        }
    }

    /**
     * Moves the animation to the next frame.
     */
    public final void advance() {
        // A frame lasts frameDelay + 1 calls. With delay 2 the counter goes 0, 1, 2, and the third
        // call advances; delay 7 gives 8 calls.
        if (delayCounter == frameDelay) {
            // Time is up, move to next frame
            
            if (looping) {
                // Some animations hop back to a specific frame 
                if (type == 1) {
                    // When mirrored, type 1 cycles frames 4 to lastFrame. Otherwise it cycles 0 to
                    // 3, and an index above 3 left from mirrored mode drops to 0.
                    if (mirrored) {
                        if (frameIndex >= lastFrame) {
                            // Needs at least five frames for index 4 to exist.
                            frameIndex = 4;
                        } else {
                            frameIndex++;
                        }
                    } else if (frameIndex >= 3) {
                        frameIndex = 0;
                    } else {
                        frameIndex++;
                    }
                } else if (type == 18) {
                    // Loop from frame 4
                    if (frameIndex >= lastFrame) {
                        // Frames 0 to 3 play once, then 4 to lastFrame repeat.
                        frameIndex = 4;
                    } else {
                        frameIndex++;
                    }
                } else {
                    // Standard looping to frame 0
                    if (frameIndex >= lastFrame) {
                        frameIndex = 0;
                    } else {
                        frameIndex++;
                    }
                }
            } else if (frameIndex != lastFrame) {
                // If not looping, just keep going until the end
                frameIndex++;
            }
            
            // The counter restarts on every due tick, even when the frame did not change.
            delayCounter = 0;
            return;
        }
        
        // Wait a bit longer before advancing
        delayCounter++;
    }

    /**
     * Positions the animation so it is centered at the given coordinates.
     */
    public final void setPosition(int centerX, int centerY) {
        // Centers the current frame. >> 1 halves and rounds down, so width 21 at centerX 100 gives
        // posX 90.
        this.posX = centerX - (((FramePart) frames.elementAt(frameIndex)).width >> 1);
        this.posY = centerY - (((FramePart) frames.elementAt(frameIndex)).height >> 1);
        // Positioning also draws, so a caller need not call draw() afterwards.
        draw();
    }

    /**
     * Draws the animation on the canvas at its current position.
     */
    public final void draw() {
        // Nothing is drawn until the sheet is loaded. After this returns, the clip stays set to
        // the last frame drawn.
        if (sheetImages[sheetIndex] != null) {
            // Clip to the current frame's area
            GameScreen.graphics.setClip(posX, posY, 
                    ((FramePart) frames.elementAt(frameIndex)).width, 
                    ((FramePart) frames.elementAt(frameIndex)).height);
                    
            // Render the correct frame out of the sheet
            GameScreen.drawImage(
                    sheetImages[sheetIndex], 
                    posX - ((FramePart) frames.elementAt(frameIndex)).offsetX, 
                    posY - ((FramePart) frames.elementAt(frameIndex)).offsetY);
                    
            // Type 7 is drawn twice more, 10 pixels down-right and down-left
            if (type == 7) {
                // Each copy sets its own clip, offset by the same 10 pixels as the image, so it
                // shows the same frame.
                GameScreen.graphics.setClip(posX + 10, posY + 10, 
                        ((FramePart) frames.elementAt(frameIndex)).width, 
                        ((FramePart) frames.elementAt(frameIndex)).height);
                GameScreen.drawImage(
                        sheetImages[sheetIndex], 
                        posX - ((FramePart) frames.elementAt(frameIndex)).offsetX + 10, 
                        posY - ((FramePart) frames.elementAt(frameIndex)).offsetY + 10);
                        
                GameScreen.graphics.setClip(posX - 10, posY + 10, 
                        ((FramePart) frames.elementAt(frameIndex)).width, 
                        ((FramePart) frames.elementAt(frameIndex)).height);
                GameScreen.drawImage(
                        sheetImages[sheetIndex], 
                        posX - ((FramePart) frames.elementAt(frameIndex)).offsetX - 10, 
                        posY - ((FramePart) frames.elementAt(frameIndex)).offsetY + 10);
            }
        }
    }
}
