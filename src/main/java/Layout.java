/**
 * An attachment point or box of a sprite frame, relative to the frame's pivot.
 */
public final class Layout {
    public int x, y, width, height;
    public int posX, posY, slot;

    public Layout(int x, int y, int width, int height, int slot) {
        // posX and posY start equal to x and y.
        this.x = posX = x;
        this.y = posY = y;
        this.width = width;
        this.height = height;
        this.slot = slot;
    }
}
