/*
 * Holds a sprite-sheet image and draws one frame of it at posX, posY through
 * RobuzzleCanvas.graphics. Frames lie side by side along the image, so frame n starts at x = n *
 * frameWidth. A sheet is either an image resource the platform decodes by name or a packed palette
 * resource turned into an RGB image. The constructors that take another Sprite draw that sprite's
 * image through parent instead of loading one.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class Sprite
{
    private int spare;

    /**
     * Sprite whose image paint draws; the loading constructors set it to this.
     */
    private Sprite parent;

    private short[] pixels = null;

    public Image image;
    public int frames = 1;
    public int frame;
    public int cellCount;

    public int posX = 0;
    public int posY = 0;
    public int frameWidth;
    public int frameHeight;
    public int columnCount;
    public int position;
    public int visible = 1;
    public int offset = 0;

    /**
     * Static buffers the packed-resource constructor fills; readByte, readShort and
     * readUnsignedShort decode from them.
     */
    private static byte[] shortBuf = new byte[2];
    private static byte[] byteBuf = new byte[1];
    public static boolean drawBorders;

    /**
     * Draws the given sprite's image but uses its own frame size.
     */
    public Sprite(Sprite sprite, int width, int height)
    {
        frameWidth = width;
        frameHeight = height;

        parent = sprite;

        frames = parent.frames;
        setFrame(0);

        cellCount = parent.cellCount;
        columnCount = parent.columnCount;
    }

    /**
     * A failed image load is thrown on as a RuntimeException with the load's own message.
     */
    public Sprite(String name, int width, int visible, boolean state)
    {
        try {
            image = Image.createImage("/" + name);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }

        frameWidth = width;
        frameHeight = image.getHeight();

        this.visible = visible;

        parent = this;
        // Counts the whole frames that fit: a 60-pixel-wide image with frameWidth 6 gives 10.
        cellCount = image.getWidth() / frameWidth;

        setFrame(0);
    }

    public Sprite(Sprite sprite, int cells, int visible, boolean state)
    {
        parent = sprite;
        frameWidth = parent.frameWidth;
        frameHeight = parent.frameHeight;
        frames = parent.frames;

        this.visible = visible;
        cellCount = parent.cellCount;
        columnCount = parent.columnCount;

        setFrame(0);
    }

    public Sprite(Sprite sprite, int width, int height, int visible)
    {
        this(sprite, width, height);
        this.visible = visible;
    }

    /**
     * Reads a packed little-endian resource: 4 or 16 colours a pixel, a palette, frame size, row
     * width, cell count, then pixel data. The palette colours are 16-bit ARGB, 4 bits a channel.
     * Any failure leaves the fields partly set.
     */
    public Sprite(String name, int visible)
    {
        InputStream is = null;

        try {
            int dataLength = 0;
            is = getClass().getResourceAsStream(name);

            is.read(byteBuf);
            byte colours = readByte();

            is.read(byteBuf);
            byte length = readByte();

            short[] pal = new short[length];

            for (int i = 0; i < length; ++i) {
                is.read(shortBuf);
                pal[i] = (short) readShort();
            }

            is.read(byteBuf);
            frameWidth = toUnsigned(readByte());

            is.read(byteBuf);
            frameHeight = toUnsigned(readByte());

            is.read(shortBuf);
            // The row width in pixels, which becomes the width of the built image.
            columnCount = readUnsignedShort();

            is.read(byteBuf);
            cellCount = toUnsigned(readByte());

            is.read(shortBuf);
            dataLength = readUnsignedShort();

            byte[] data = new byte[dataLength];
            new DataInputStream(is).readFully(data);

            // Bytes per packed row: dataLength split evenly over frameHeight rows. A 32-pixel row
            // in 4 colours takes 8 bytes.
            int width = dataLength / frameHeight;
            pixels = new short[columnCount * frameHeight];

            // unpack 2-bit or 4-bit palette indices into colours
            for (int y = 0; y < frameHeight; ++y) {
                if (colours == 4) {
                    for (int x = 0; x < columnCount >> 2; ++x) {
                        int value = toUnsigned(data[(y * width) + x]);

                        for (int i = 0; i < 4; ++i) {
                            // The first pixel sits in the top bits: shifting by 6 - 2i turns byte
                            // 0xE4 into indices 3, 2, 1, 0.
                            pixels[(y * columnCount) + (x << 2) + i] = pal[value >> 6 - (2 * i) & 3];
                        }
                    }
                }
                else if (colours == 16) {
                    for (int x = 0; x < columnCount >> 1; ++x) {
                        int value = toUnsigned(data[(y * width) + x]);

                        for (int i = 0; i < 2; ++i) {
                            // High nibble first: 0x3A gives index 3, then 10.
                            pixels[(y * columnCount) + (x << 1) + i] = pal[value >> 4 - (4 * i) & 15];
                        }
                    }
                }
            }

            // Each 4-bit channel is widened to 8 bits, 0xf to 0xff.
            int[] rgb = new int[pixels.length];

            for (int i = 0; i < rgb.length; ++i) {
                int colour = pixels[i];
                // Alpha comes from bits 12-15, then red, green and blue. 0xF80F becomes
                // 0xFF8800FF.
                rgb[i] = ((colour >> 12 & 15) * 0x11000000) | ((colour >> 8 & 15) * 0x110000) | ((colour >> 4 & 15) * 0x1100) | ((colour & 15) * 0x11);
            }

            image = Image.createRGBImage(rgb, columnCount, frameHeight, true);

            data = null;
            pal = null;
        }
        catch (Exception e)
        { }

        try {
            // Closed outside the first try so a failed decode still closes it; a stream that never
            // opened throws here, and that is swallowed.
            is.close();
        }
        catch (Exception e)
        { }

        // These run even after a failed load.
        parent = this;
        position = 0;
        frames = 1;
        setFrame(0);

        this.visible = visible;

        System.gc();
    }

    public Sprite(Sprite sprite, int visible)
    {
        this(sprite, sprite.frameWidth, sprite.frameHeight);

        this.visible = visible;
    }

    public void setFrame(int frm)
    {
        frame = frm;
        // position is the frame's x offset in the strip: frame 3 with width 6 gives 18.
        position = frameWidth * frame;
    }

    public int advance(int step)
    {
        frame += step;
        position = frameWidth * frame;

        return frame;
    }

    public int nextFrame()
    {
        return advance(1);
    }

    public int prevFrame()
    {
        return advance(-1);
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public int getPosition()
    {
        return position;
    }

    public void setLocation(int x, int y)
    {
        posX = x;
        posY = y;
    }

    public void paint()
    {
        if (visible != 0) {
            // Drawing the image at 0,0 would put frame f at f * frameWidth, so that offset is
            // subtracted to land the frame's left edge on posX. The current translation is taken
            // off first because translate adds to it.
            RobuzzleCanvas.graphics.translate(posX - RobuzzleCanvas.graphics.getTranslateX() - (frame * frameWidth), posY - RobuzzleCanvas.graphics.getTranslateY());
            RobuzzleCanvas.graphics.setClip(frame * frameWidth, 0, frameWidth, frameHeight);
            // Anchor 20 is TOP | LEFT.
            RobuzzleCanvas.graphics.drawImage(parent.image, 0, 0, 20);
            // The clip is put back to full screen so later drawing isn't limited. The origin stays
            // shifted, so the screen's corner is at minus the translation.
            RobuzzleCanvas.graphics.setClip(-RobuzzleCanvas.graphics.getTranslateX(), -RobuzzleCanvas.graphics.getTranslateY(), RobuzzleCanvas.screenWidth, RobuzzleCanvas.screenHeight);
        }
    }

    private byte readByte()
    {
        return byteBuf[0];
    }

    private short readShort()
    {
        // Little-endian with a signed result: bytes 0x0F, 0xF8 give 0xF80F, which is negative as a
        // short.
        short value = (short) (shortBuf[0] >= 0 ? shortBuf[0] : (shortBuf[0] & 0x7f) + 0x80);

        value = (short) (value | (short) (shortBuf[1] << 8));

        return value;
    }

    private int readUnsignedShort()
    {
        int value = shortBuf[0] >= 0 ? shortBuf[0] : (shortBuf[0] & 0x7f) + 0x80;

        if (shortBuf[1] < 0) {
            value |= (shortBuf[1] & 0xff) << 8;
        }
        else {
            value |= (shortBuf[1] << 8);
        }

        return value;
    }

    /**
     * Maps a byte to 0-255: -1 gives 255.
     */
    private int toUnsigned(byte bt)
    {
        int value = bt;

        if (bt < 0) {
            value = (bt & 0x7f) + 0x80;
        }

        return value;
    }
}
