import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps an image with an optional region; a zero region width or height falls back to the full
 * image size.
 */
public final class PixelBuffer {
    /** The image. */
    Image image;
    /** The graphics context. */
    Graphics graphics;
    /** The pixels. */
    int[] pixels;
    /** The pixel rows. */
    int[][] pixelRows;
    /** The x-position. */
    int scrollX;
    /** The y-position. */
    int scrollY;
    /** The width of the clipping region. */
    int clipWidth;
    /** The height of the clipping region. */
    int clipHeight;
    
    /**
     * Instantiates a new pixel buffer.
     * @param image The image.
     */
    public PixelBuffer(Image image) {
        this.image = image;
        // Only mutable images have a Graphics, so graphics stays null for buffers built from
        // immutable images.
        if (image.isMutable()) {
            graphics = this.image.getGraphics();
        }
    }

    /**
     * Instantiates a new pixel buffer.
     * @param w The width of the image.
     * @param h The height of the image.
     */
    public PixelBuffer(int w, int h) {
        // Images created blank are mutable, so this constructor always has a graphics context.
        image = Image.createImage(w, h);
        graphics = image.getGraphics();
    }

    /**
     * Instantiates a new pixel buffer.
     * @param id The id of an image in the resource file.
     */
    public PixelBuffer(int id) {
        this(GameScreen.loadImage(id));
    }

    /**
     * Sets the clipping region.
     * @param x The x-position.
     * @param w The width of the clipping region.
     * @param h The height of the clipping region.
     */
    public final void setRegion(int x, int w, int h) {
        scrollX = x;
        // The region always starts at the top row, and only the x-offset is kept.
        scrollY = 0;
        clipWidth = w;
        clipHeight = h;
        
        // Only mutable images have a graphics context to clip
        if (image.isMutable()) {
            // A zero in either size clears clipping to the whole image, not just that one
            // dimension.
            if (hasClip()) {
                graphics.setClip(x, 0, w, h);
            } else {
                graphics.setClip(0, 0, image.getWidth(), image.getHeight());
            }
        }
    }

    /**
     * Whether the pixel buffer has any clipping applied.
     * 
     * @return {@code true} if clipping was applied, otherwise {@code false}.
     */
    public final boolean hasClip() {
        return clipWidth != 0 && clipHeight != 0;
    }

    /**
     * Gets the height of the region.
     * @return The height of the region.
     */
    public final int getHeight() {
        // Each dimension falls back on its own, unlike hasClip: setRegion(10, 50, 0) gives no
        // clip, yet getWidth returns 50.
        if (clipHeight != 0) {
            return clipHeight;
        } else {
            return image.getHeight();
        }
    }

    /**
     * Gets the pixels (or a region of them) in the image.
     * @param data The pixel data array, in the default RGB format.
     * @param offset The offset into the pixel data array.
     * @param scanLength The scan length to read pixel data.
     * @param x The x-position in the image.
     * @param y The y-position in the image.
     * @param width The width of the area to read pixels from the image.
     * @param height The height of the area to read pixels from the image.
     */
    public final void getPixels(int[] data, int offset, int scanLength, int x, int y, int width, int height) {
        image.getRGB(data, offset, scanLength, x, y, width, height);
    }

    /**
     * Gets the region width.
     * @return The region width.
     */
    public final int getWidth() {
        if (clipWidth != 0) {
            return clipWidth;
        } else {
            return image.getWidth();
        }
    }
}
