/*
 * Draws text with a bitmap font whose glyphs all sit in one image, and holds a table of encoded
 * strings to draw. The constructor reads glyph metrics and a character-to-code map. loadStrings
 * fills a byte buffer of strings addressed by index through an offset table, and clearStrings
 * drops it. Text is a run of codes: 4 and up selects glyph code minus 4, 2 is a space, and 1 is a
 * line break for drawWrapped and findLineEnd. The measure and single-line draw methods stop at any
 * other value, while drawWrapped stops only at 0.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Holds every glyph; a glyph is drawn by clipping to its cell and offsetting the whole image.
     */
    Image fontImage;
    byte[] glyphAdvances;  // advance width per glyph code
    byte spaceWidth;
    /**
     * Glyph code of digit zero; formatNumber adds each digit to it.
     */
    byte digitBase;
    /**
     * Horizontal position of each glyph inside fontImage, indexed by glyph code minus 4.
     */
    short[] glyphX;
    /**
     * One vertical offset shared by all glyphs in fontImage.
     */
    byte glyphY;
    /**
     * Visible width of each glyph, used as the clip width; it is also the advance table when the
     * header gives no separate advances.
     */
    byte[] glyphClipWidths;
    byte glyphHeight;
    /**
     * Encoded strings stored back to back; stringOffsets[i] is where string i starts.
     */
    byte[] stringData;
    short[] stringOffsets;
    public char[] charToCode = new char[255];
    private char[] codeToChar = new char[255];
    /**
     * Reused by every formatNumber call, so the next call overwrites the previous result.
     */
    byte[] numberBuffer = new byte[4];

    public BitmapFont(String imageFile, String glyphInfoBlock, String charMapBlock) {
        InputStream glyphStream;
        DataInputStream glyphData;
        InputStream charMapStream;
        DataInputStream charMapData;
        try {
            // Block 0 header, in order: glyph count, glyphY, clip-width count, glyph height,
            // advance count, space width, digit base and one skipped byte. It is followed by the x
            // positions as shorts, the clip widths and, only if the advance count is not 0, the
            // advances. On IOException the constructor returns with whatever fields were already
            // set.
            this.fontImage = DataReader.loadImage(30);
            glyphStream = new ByteArrayInputStream(DataReader.readBlock(0));
            glyphData = new DataInputStream(glyphStream);
            this.glyphX = new short[glyphData.readByte()];
            this.glyphY = glyphData.readByte();
            this.glyphClipWidths = new byte[glyphData.readByte()];
            this.glyphHeight = glyphData.readByte();
            byte advanceWidth = glyphData.readByte();
            // An advance count of 0 makes the advances share the clip-width array, so each glyph
            // advances by exactly its visible width.
            if (advanceWidth == 0) {
                this.glyphAdvances = this.glyphClipWidths;
            } else {
                this.glyphAdvances = new byte[advanceWidth];
            }
            this.spaceWidth = glyphData.readByte();
            this.digitBase = glyphData.readByte();
            glyphData.skipBytes(1);
            for (int i = 0; i < this.glyphX.length; ++i) {
                this.glyphX[i] = glyphData.readShort();
            }
            glyphData.readFully(this.glyphClipWidths);
            if (advanceWidth != 0) {
                glyphData.readFully(this.glyphAdvances);
            }
            glyphData.close();

            charMapStream = new ByteArrayInputStream(DataReader.readBlock(1));
            charMapData = new DataInputStream(charMapStream);
            // Codes 0 to 3 are reserved, so the nth byte of block 1 gets code 4 + n. Space is
            // fixed to code 2, and code 1 maps back to newline (10).
            int code = 4;
            this.charToCode[32] = 2;
            this.codeToChar[2] = 32;
            this.codeToChar[1] = 10;
            int ch;
            // Example: block 1 bytes 'A','B' give charToCode['A'] = 4 and charToCode['B'] = 5,
            // which draw glyphs 0 and 1.
            while ((ch = charMapData.read()) != -1) {
                this.charToCode[ch] = (char)code;
                this.codeToChar[code] = (char)ch;
                ++code;
            }
            charMapData.close();
        }
        catch (IOException ex) {
            return;
        }
    }

    public final void clearStrings() {
        this.stringData = null;
        this.stringOffsets = null;
    }

    /**
     * Record layout: 4 skipped bytes, then text length and string count as shorts, the text bytes,
     * then one start offset per string. On IOException the two fields may be left partly replaced,
     * since stringData is assigned before it is read.
     */
    public final void loadStrings(int record) {
        InputStream input;
        DataInputStream stringFile;
        try {
            input = new ByteArrayInputStream(DataReader.readBlock(record));
            stringFile = new DataInputStream(input);
            stringFile.skipBytes(4);
            short textLength = stringFile.readShort();
            short numStrings = stringFile.readShort();
            this.stringData = new byte[textLength];
            stringFile.readFully(this.stringData);
            this.stringOffsets = new short[numStrings];
            for (int i = 0; i < this.stringOffsets.length; ++i) {
                this.stringOffsets[i] = stringFile.readShort();
            }
            stringFile.close();
        }
        catch (IOException ex) {
            return;
        }
    }

    /**
     * Returns the offset just past the lineIndex-th line-break code, or 0 if the 0 terminator
     * comes first; lineIndex 0 returns 0 at once. Example: for codes A B 1 C 0, lineIndex 1
     * returns 3.
     */
    public final int findLineEnd(int lineIndex, int stringIdx) {
        int line = 0;
        int pos = 0;
        byte ch = -1;
        while (line != lineIndex && ch != 0) {
            if ((ch = this.stringData[this.stringOffsets[stringIdx] + pos]) == 1) {
                ++line;
            }
            ++pos;
        }
        if (line == lineIndex) {
            return pos;
        }
        return 0;
    }

    /**
     * Writes n's decimal digits as glyph codes, each being digit plus digitBase, because adding 48
     * and then subtracting 48 - digitBase cancels out. A 0 terminator follows. Hundreds and tens
     * are written only when n is at least 100 or 10. Example with digitBase 20: n = 47 gives 24,
     * 27, 0.
     */
    public final byte[] formatNumber(int n) {
        int count = 0;
        int remainder = n;
        if (n >= 100) {
            this.numberBuffer[count] = (byte)(remainder / 100);
            remainder -= this.numberBuffer[count] * 100;
            this.numberBuffer[count] = (byte)(this.numberBuffer[count] + 48);
            this.numberBuffer[count] = (byte)(this.numberBuffer[count] - (48 - this.digitBase));
            ++count;
        }
        if (n >= 10) {
            this.numberBuffer[count] = (byte)(remainder / 10);
            remainder -= this.numberBuffer[count] * 10;
            this.numberBuffer[count] = (byte)(this.numberBuffer[count] + 48);
            this.numberBuffer[count] = (byte)(this.numberBuffer[count] - (48 - this.digitBase));
            ++count;
        }
        this.numberBuffer[count] = (byte)remainder;
        this.numberBuffer[count] = (byte)(this.numberBuffer[count] + 48);
        this.numberBuffer[count] = (byte)(this.numberBuffer[count] - (48 - this.digitBase));
        this.numberBuffer[++count] = 0;
        return this.numberBuffer;
    }

    /**
     * Sums advances up to the array end or the first byte that is neither a glyph code nor 2, such
     * as formatNumber's 0 terminator. Bytes are signed, so values of 128 and up read as negative
     * and also stop the sum.
     */
    public final int measureWidth(byte[] text) {
        int width = 0;
        for (int offset = 0; offset < text.length; ++offset) {
            int ch;
            if ((ch = text[offset]) >= 4) {
                width += this.glyphAdvances[ch - 4];
                continue;
            }
            if (ch == 2) {
                width += this.spaceWidth;
                continue;
            }
            return width;
        }
        return width;
    }

    /**
     * Each glyph is clipped to its cell at drawX, and the whole image is placed so the glyph's
     * corner lands at (drawX, y). Drawing stops when drawX reaches 128, at the array end, or at a
     * non-glyph code. The caller's clip is saved first and restored at the end, because every
     * glyph changes it.
     */
    public final void drawBytes(Graphics g, int x, int y, byte[] text) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int drawX = x;
        for (int i = 0; drawX < 128 && i < text.length; ++i) {
            int ch;
            if ((ch = text[i]) >= 4) {
                g.setClip(drawX, y, this.glyphClipWidths[ch - 4], this.glyphHeight);
                g.drawImage(this.fontImage, drawX - this.glyphX[ch - 4], y - this.glyphY, Graphics.TOP | Graphics.LEFT);
                drawX += this.glyphAdvances[ch - 4];
                continue;
            }
            if (ch == 2) {
                drawX += this.spaceWidth;
                continue;
            }
            break;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Centers on x using the width up to the first non-glyph code; e.g. a width of 30 starts
     * drawing at x - 15.
     */
    public final void drawCentered(Graphics g, int x, int y, int stringIdx) {
        int width = this.measureString(stringIdx, 0);
        this.drawString(g, x - (width >> 1), y, stringIdx);
    }

    /**
     * Draws the same way as drawBytes but reads from the string table with no length check, so the
     * string must end in a code below 4 other than 2.
     */
    public final void drawString(Graphics g, int x, int y, int stringIdx) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int drawX = x;
        int pos = 0;
        while (drawX < 128) {
            int ch;
            if ((ch = this.stringData[this.stringOffsets[stringIdx] + pos]) >= 4) {
                g.setClip(drawX, y, this.glyphClipWidths[ch - 4], this.glyphHeight);
                g.drawImage(this.fontImage, drawX - this.glyphX[ch - 4], y - this.glyphY, Graphics.TOP | Graphics.LEFT);
                drawX += this.glyphAdvances[ch - 4];
            } else if (ch == 2) {
                drawX += this.spaceWidth;
            } else break;
            ++pos;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws from startOffset and moves down by lineHeight at each line-break code, until maxLines
     * breaks are drawn or a 0 is read. Returns the offset for the next call to resume at, or 0
     * when the string is finished. Example: codes A B 1 C D 1 E F 0 with maxLines 2 stop after the
     * break at offset 5 and return 6.
     */
    public final int drawWrapped(Graphics g, int x, int y, int maxLines, int stringIdx, int startOffset, boolean centered, int lineHeight) {
        int ch = -1;
        int offset = startOffset;
        int drawX = centered ? x - (this.measureString(stringIdx, startOffset) >> 1) : x;
        int drawY = y;
        int lineCount = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        while (lineCount < maxLines && ch != 0) {
            if ((ch = this.stringData[this.stringOffsets[stringIdx] + offset]) >= 4) {
                int glyphIdx = ch - 4;
                g.setClip(drawX, drawY, this.glyphClipWidths[glyphIdx], this.glyphHeight);
                g.drawImage(this.fontImage, drawX - this.glyphX[glyphIdx], drawY - this.glyphY, Graphics.TOP | Graphics.LEFT);
                drawX += this.glyphAdvances[glyphIdx];
            } else if (ch == 2) {
                drawX += this.spaceWidth;
            } else if (ch == 1) {
                ++lineCount;
                drawY += lineHeight;
                // Centering for the new line measures only that line, since measureString stops at
                // code 1.
                drawX = centered ? x - (this.measureString(stringIdx, offset + 1) >> 1) : x;
                // A byte of 10 right after a break ends the call early and returns the offset of
                // that byte, so the caller resumes there.
                if (this.stringData[this.stringOffsets[stringIdx] + offset + 1] == 10) {
                    g.setClip(clipX, clipY, clipW, clipH);
                    return offset + 1;
                }
            }
            ++offset;
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // If the loop stopped on the terminator, offset is already past it; otherwise a non-zero
        // byte at offset means text remains.
        if (ch != 0 && this.stringData[this.stringOffsets[stringIdx] + offset] != 0) {
            return offset;
        }
        return 0;
    }

    /**
     * Sums advances from startOffset to the first code that is neither a glyph nor 2; with no
     * bound check, the string must be terminated.
     */
    public final int measureString(int stringIdx, int startOffset) {
        int width = 0;
        int offset = startOffset;
        while (true) {
            int ch;
            if ((ch = this.stringData[this.stringOffsets[stringIdx] + offset]) >= 4) {
                width += this.glyphAdvances[ch - 4];
            } else {
                if (ch != 2) break;
                width += this.spaceWidth;
            }
            ++offset;
        }
        return width;
    }

    /**
     * Works like measureWidth from startOffset; a start at or past the array end returns 0.
     */
    public final int measureWidthFrom(byte[] text, int startOffset) {
        int width = 0;
        for (int offset = startOffset; offset < text.length; ++offset) {
            int ch;
            if ((ch = text[offset]) >= 4) {
                width += this.glyphAdvances[ch - 4];
                continue;
            }
            if (ch == 2) {
                width += this.spaceWidth;
                continue;
            }
            return width;
        }
        return width;
    }
}
