import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite: frames (a box with a pivot, a colour and attachment points), animations of timed frames,
 * and the playing state. Copies share the frame data; a sprite made from several sets plays one set at a time.
 */
public final class Sprite {
    // per set: frames {width, height, pivotX, pivotY, color}, layouts per frame, animations {frame, ms, frame, ms, ...}
    private int[][][] frames;
    private Layout[][][] layouts;
    private int[][][] anims;
    private int set;
    private int anim;
    private int step;
    private int time;
    private int loops;
    private int count;
    private int posX, posY;

    /** Reads a sprite resource (the format of tools/sprites.py). */
    static Sprite read(DataInputStream in) throws IOException {
        Sprite s = new Sprite();
        // Counts are unsigned bytes: at most 255 frames, layouts per frame, animations and steps.
        int n = in.readUnsignedByte();
        int[][] fr = new int[n][];
        Layout[][] lay = new Layout[n][];
        for (int i = 0; i != n; ++i) {
            // Frame: {width, height, pivotX, pivotY} as signed shorts, then the colour as an int.
            fr[i] = new int[] { in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readInt() };
            lay[i] = new Layout[in.readUnsignedByte()];
            for (int j = 0; j != lay[i].length; ++j)
                lay[i][j] = new Layout(in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readUnsignedByte());
        }
        int[][] an = new int[in.readUnsignedByte()][];
        for (int i = 0; i != an.length; ++i) {
            // Each step is a {frame, ms} pair; ms is an unsigned short, up to 65535.
            an[i] = new int[in.readUnsignedByte() * 2];
            for (int j = 0; j != an[i].length; j += 2) {
                an[i][j] = in.readUnsignedByte();
                an[i][j + 1] = in.readUnsignedShort();
            }
        }
        // A read sprite is a single set 0, used as a template by the constructors.
        s.frames = new int[][][] { fr };
        s.layouts = new Layout[][][] { lay };
        s.anims = new int[][][] { an };
        return s;
    }

    private Sprite() {
    }

    public Sprite(int id) {
        // For id -1 the set is null, and the sprite then draws nothing and measures 0.
        this(ImageStore.load(id, false), true);
    }

    public Sprite(Sprite template, boolean loop) {
        this(new Sprite[] { template }, loop);
    }

    /** A sprite that plays one of several loaded sets; select(k, ...) picks set k. */
    public Sprite(Sprite[] sets, boolean loop) {
        int n = sets.length;
        frames = new int[n][][];
        layouts = new Layout[n][][];
        anims = new int[n][][];
        for (int i = 0; i != n; ++i) {
            if (sets[i] != null) {
                frames[i] = sets[i].frames[0];
                layouts[i] = sets[i].layouts[0];
                anims[i] = sets[i].anims[0];
            }
        }
        // -1 plays forever; 1 plays once. count keeps the value for setFrame().
        loops = count = loop ? -1 : 1;
    }

    /** An independent copy sharing the frame data. */
    public Sprite copy() {
        // The copy starts at step 0 with no elapsed time; the position is not copied.
        Sprite s = new Sprite();
        s.frames = frames;
        s.layouts = layouts;
        s.anims = anims;
        s.set = set;
        s.anim = anim;
        s.count = count;
        s.loops = loops;
        return s;
    }

    private int[] animation() {
        int[][] a = anims[set];
        return a == null || a.length == 0 ? null : a[anim];
    }

    private int[] frame() {
        int[] a = animation();
        return a == null || a.length == 0 ? null : frames[set][a[step * 2]];
    }

    /** Picks animation anim (or set anim, for a sprite of several sets) with a loop count (-1 forever). */
    public void select(int anim, int loops, boolean unused) {
        // With several sets, the argument picks the set. Otherwise it picks an animation, clamped
        // to those that exist; with no animations it is left unchanged.
        if (frames.length > 1)
            set = Math.max(0, Math.min(anim, frames.length - 1));
        else if (anims[0] != null)
            this.anim = Math.max(0, Math.min(anim, anims[0].length - 1));
        this.loops = count = loops;
        step = 0;
        time = 0;
    }

    public int getFrameCount() {
        int[] a = animation();
        return a == null ? 0 : a.length / 2;
    }

    /** Shows frame n of the animation and plays on from there (a finished one plays again). */
    public void setFrame(int n) {
        // With no frames this clamps to 0.
        step = Math.max(0, Math.min(n, getFrameCount() - 1));
        time = 0;
        // Restores the loop count, so a finished animation plays again.
        loops = count;
    }

    /** Advances the animation by ms milliseconds. */
    public void step(int ms) {
        int[] a = animation();
        // A single-step animation never advances, and a finished one (loops 0) stays on its last
        // frame.
        if (a == null || a.length <= 2 || loops == 0)
            return;
        time += ms;
        // Catches up across several steps when ms is large. A step of 0 ms stops advancing instead
        // of looping without end.
        while (loops != 0 && time >= a[step * 2 + 1] && a[step * 2 + 1] > 0) {
            time -= a[step * 2 + 1];
            if (step * 2 + 2 < a.length)
                ++step;
            else if (loops == 1) {
                loops = 0;
            } else {
                if (loops > 0)
                    --loops;
                step = 0;
            }
        }
    }

    /** A non-looping animation has played to its end. */
    public boolean isDone() {
        return loops == 0;
    }

    public int getWidth() {
        int[] f = frame();
        return f == null ? 0 : f[0];
    }

    public int getHeight() {
        int[] f = frame();
        return f == null ? 0 : f[1];
    }

    public Layout[] getLayouts() {
        int[] a = animation();
        return a == null ? new Layout[0] : layouts[set][a[step * 2]];
    }

    public Layout getLayout() {
        Layout[] l = getLayouts();
        return l.length == 0 ? null : l[0];
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /** Paints the current frame with its pivot at (x, y). */
    public void draw(Graphics g, int x, int y) {
        int[] f = frame();
        // A colour of -1 is a frame that is not painted.
        if (f != null && f[4] != -1) {
            g.setColor(f[4]);
            g.fillRect(x - f[2], y - f[3], f[0], f[1]);
        }
    }

    public void release() {
        // Drops the frame data; afterwards the sprite draws nothing and reports size 0.
        frames = new int[1][][];
        layouts = new Layout[1][][];
        anims = new int[1][][];
        set = 0;
    }
}
