/*
 * Builds a track from a packed resource. Node deltas are read and joined by cubic Hermite curves,
 * which are split until each piece is short and nearly straight. The result is padded with flat
 * points at both ends and flattened into static per-point arrays. loadTrack drives everything and
 * must run before the accessors, isGap or any public array is read. It also computes run breaks,
 * support positions, vertical bounds and marker indices, then calls flagSparse, which needs xs, ys
 * and breaks already filled. All state is static and shared, so loading a track replaces the
 * previous one, and release drops most of the arrays.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Coordinates are 12-bit fixed point, so one unit is 1<<12 and 4096 stands for 1.0.
 */
public final class TrackLoader {
    /**
     * Fixed-point value of 25/381, computed as 1 divided by 381/25.
     */
    public static final int SCALE=FixedMath.div(1<<12, (381<<12)/25);
    /**
     * Number of points in the last loaded track, lead-in and run-out included.
     */
    public static int pointCount;
    public static int[] xs;
    /**
     * Point heights with the sign flipped relative to the curve data, in the same units as xs.
     */
    public static int[] ys;
    private static byte[] flags;
    /**
     * xs and ys times 3/2; breaks, supports, minY and maxY are all measured in this scaled space.
     */
    private static int[] scaledX;
    private static int[] scaledY;
    /**
     * Direction in degrees from the previous point to each point, minus 90; entry 0 stays 0.
     */
    static int[] headings;
    /**
     * Exclusive end index of each run of points; the last entry always equals pointCount.
     */
    public static int[] breaks;
    /**
     * True at the points chosen to carry a support under the track.
     */
    public static boolean[] supports;
    /**
     * Lowest and highest scaledY over all points, each widened by a 90-unit margin.
     */
    public static int minY;
    public static int maxY;
    /**
     * Row 0 holds marker types (31, 32 or 33) and row 1 the point index of each, in file order.
     */
    static int[][] markers;
    /**
     * One resource per group of 11 tracks.
     */
    private static int[] resourceIds;
    private static final int segmentLength;
    /**
     * Fixed at 10000 entries; marks points spaced by roughly 40 whole units of travel.
     */
    public static boolean[] sparse;

    /**
     * track selects resource track/11 and entry track%11 inside it, so track 25 reads entry 3 of
     * the third resource. Any IOException is swallowed, leaving in place whatever arrays were
     * assigned before the failure.
     */
    public static final void loadTrack(final int track) {
        try {
            final DataInputStream stream = GameScreen.openStream(TrackLoader.resourceIds[track / 11]);
            final int slot = track % 11;
            // Discards one leading byte, then steps over the 4-byte entries of earlier slots to
            // reach this slot's offset.
            stream.read();
            stream.skip(slot << 2);
            // The offset counts from the position just after it, and skipping it lands on the node
            // count.
            stream.skip(stream.readInt());
            final short nodeCount = stream.readShort();
            // Node 0 is an implicit origin, so the stored deltas give nodeCount further nodes.
            final int pointTotal = nodeCount + 1;
            final int[][] nodes = new int[pointTotal][2];
            final int[][] nodeOffsets = new int[pointTotal][2];
            final int[] nodeFlags = new int[pointTotal];
            nodes[0][0] = 0;
            nodes[0][1] = 0;
            nodeOffsets[0][0] = 0;
            nodeOffsets[0][1] = 0;
            // Node positions are stored as byte deltas from the previous node
            for (int i = 1; i < pointTotal; ++i) {
                nodeFlags[i] = (byte)stream.read();
                // Each delta byte is signed and counts three units, so a byte of 10 moves the node
                // 30 units (122880 in fixed point).
                nodes[i][0] = nodes[i - 1][0] + (stream.readByte() * 3 << 12);
                nodes[i][1] = nodes[i - 1][1] + (stream.readByte() * 3 << 12);
            }
            final Vector<int[]> points = new Vector<int[]>();
            final Vector<Integer> pointFlags = new Vector<Integer>();
            final int[] subdivisions = new int[nodeCount];
            int startX = 0;
            // Flat lead-in before the first node
            for (int j = 0; j < 9; ++j) {
                points.addElement(new int[] { startX, 0 });
                pointFlags.addElement(new Integer(0));
                startX += TrackLoader.segmentLength;
            }
            // After the lead-in startX is 270 units, one step past the last lead-in point, so
            // shifting every node by it keeps the 30-unit spacing into node 0.
            for (int k = 0; k < pointTotal; ++k) {
                nodes[k][0] += startX;
            }
            // tangent carries node l-1's tangent into the next iteration; node 0 starts with a
            // zero tangent.
            int[] tangent = { 0, 0 };
            for (int l = 1; l < pointTotal; ++l) {
                final int[] from = nodes[l - 1];
                final int[] to = nodes[l];
                final int[] previousTangent = tangent;
                tangent = new int[] { 0, 0 };
                // An interior node takes the chord from the previous to the next node, scaled by
                // the shorter neighbouring edge over that chord's length, so the tangent is as
                // long as the shorter edge.
                if (l < pointTotal - 1) {
                    final int span = Geometry.length(nodes[l + 1][0] - nodes[l - 1][0], nodes[l + 1][1] - nodes[l - 1][1]);
                    final int factor = FixedMath.div(Math.min(Geometry.length(nodes[l][0] - nodes[l - 1][0], nodes[l][1] - nodes[l - 1][1]), Geometry.length(nodes[l + 1][0] - nodes[l][0], nodes[l + 1][1] - nodes[l][1])), span);
                    tangent[0] = FixedMath.mul(nodes[l + 1][0] - nodes[l - 1][0], factor);
                    tangent[1] = FixedMath.mul(nodes[l + 1][1] - nodes[l - 1][1], factor);
                }
                else {
                    // The last node gets a zero tangent, so the final curve ends flat in both
                    // axes.
                    tangent[0] = 0;
                    tangent[1] = 0;
                }
                final int[][] segment = subdivide(from, to, previousTangent, tangent);
                // A segment's last point is dropped because it is the next segment's first point;
                // the very last node is therefore never added, and the run-out starts from the
                // point before it.
                for (int s = 0; s < segment.length - 1; ++s) {
                    points.addElement(segment[s]);
                    // Every point of a segment takes the flag of the node that ends it.
                    pointFlags.addElement(new Integer(nodeFlags[l]));
                }
                // Kept per segment so that marker node indices can later be turned into point
                // indices.
                subdivisions[l - 1] = segment.length - 1;
            }
            final int[] last = points.lastElement();
            final int lastY = last[1];
            // Flat run-out after the last node
            for (int endX = last[0] + TrackLoader.segmentLength, e = 0; e < 8; ++e) {
                points.addElement(new int[] { endX, lastY });
                pointFlags.addElement(new Integer(0));
                endX += TrackLoader.segmentLength;
            }
            final Enumeration<int[]> elements = points.elements();
            TrackLoader.pointCount = points.size();
            final Enumeration<Integer> flagElements = pointFlags.elements();
            TrackLoader.xs = new int[TrackLoader.pointCount];
            TrackLoader.ys = new int[TrackLoader.pointCount];
            TrackLoader.scaledX = new int[TrackLoader.pointCount];
            TrackLoader.scaledY = new int[TrackLoader.pointCount];
            TrackLoader.headings = new int[TrackLoader.pointCount];
            TrackLoader.flags = new byte[TrackLoader.pointCount];
            TrackLoader.supports = new boolean[TrackLoader.pointCount];
            final Vector<Integer> breakList = new Vector<Integer>(50);
            TrackLoader.minY = Integer.MAX_VALUE;
            TrackLoader.maxY = Integer.MIN_VALUE;
            int backwards = 0;
            int lastBreakX = 0;
            int index = 0;
            while (elements.hasMoreElements()) {
                final int[] point = elements.nextElement();
                final int x = point[0];
                // The height is negated here, so ys, scaledY, minY and maxY all use the flipped
                // sign.
                final int y = -point[1];
                TrackLoader.xs[index] = x;
                TrackLoader.ys[index] = y;
                TrackLoader.scaledX[index] = x * 3 / 2;
                TrackLoader.scaledY[index] = y * 3 / 2;
                final int maxGap = 240 << 12;
                // A break is placed where the horizontal direction flips or after a long run
                if ((backwards == 0 && index != 0 && TrackLoader.scaledX[index - 1] > TrackLoader.scaledX[index]) || (backwards != 0 && TrackLoader.scaledX[index - 1] < TrackLoader.scaledX[index])) {
                    // backwards holds the current x direction; strict comparisons mean equal x
                    // values never flip it.
                    backwards = (backwards == 0) ? 1 : 0;
                    breakList.addElement(new Integer(index));
                    lastBreakX = TrackLoader.scaledX[index];
                }
                else if ((backwards == 0 && TrackLoader.scaledX[index] - lastBreakX > maxGap) || (backwards != 0 && TrackLoader.scaledX[index] - lastBreakX < -maxGap)) {
                    breakList.addElement(new Integer(index));
                    lastBreakX = TrackLoader.scaledX[index];
                }
                TrackLoader.minY = Math.min(TrackLoader.minY, TrackLoader.scaledY[index]);
                TrackLoader.maxY = Math.max(TrackLoader.maxY, TrackLoader.scaledY[index]);
                TrackLoader.flags[index] = flagElements.nextElement().byteValue();
                if (index > 0) {
                    // 360 * angle >> 12 maps a 12-bit fraction of a turn to degrees before the
                    // 90-degree offset.
                    TrackLoader.headings[index] = ((360 * Geometry.angle(x - TrackLoader.xs[index - 1], y - TrackLoader.ys[index - 1], true)) >> 12) - 90;
                }
                ++index;
            }
            // Closes the final run at pointCount.
            breakList.addElement(new Integer(index));
            final int margin = (60 << 12) * 3 / 2;
            TrackLoader.minY -= margin;
            TrackLoader.maxY += margin;
            TrackLoader.breaks = new int[breakList.size()];
            for (int b = 0; b != TrackLoader.breaks.length; ++b) {
                TrackLoader.breaks[b] = breakList.elementAt(b);
            }
            int reversed = 0;
            // Supports are considered only from index 8 to 14 points before the end, skipping most
            // of the lead-in and run-out.
            int lastSupportX = TrackLoader.scaledX[8];
            for (int p = 8; p != TrackLoader.xs.length - 8 - 6; ++p) {
                if ((reversed == 0 && p != 0 && TrackLoader.scaledX[p - 1] > TrackLoader.scaledX[p]) || (reversed != 0 && TrackLoader.scaledX[p - 1] < TrackLoader.scaledX[p])) {
                    reversed = (reversed == 0) ? 1 : 0;
                }
                // Forward-moving points at least 140 scaled units (573440) past the last support
                // are candidates.
                if (reversed == 0 && TrackLoader.scaledX[p] - lastSupportX >= 573440) {
                    boolean covered = false;
                    // Skip points lying underneath another part of the track
                    for (int q = 0; q != TrackLoader.xs.length - 1; ++q) {
                        // p is covered when some edge q to q+1 spans p's x and both its ends have
                        // a larger scaledY than p.
                        if (TrackLoader.scaledX[p] >= TrackLoader.scaledX[q] && TrackLoader.scaledX[p] <= TrackLoader.scaledX[q + 1] && TrackLoader.scaledY[q] > TrackLoader.scaledY[p] && TrackLoader.scaledY[q + 1] > TrackLoader.scaledY[p]) {
                            covered = true;
                            break;
                        }
                    }
                    if (!covered) {
                        // lastSupportX advances even for a gap point, so spacing is measured from
                        // the last uncovered candidate.
                        lastSupportX = TrackLoader.scaledX[p];
                        TrackLoader.supports[p] = !TrackLoader.isGap(p);
                    }
                    else {
                        TrackLoader.supports[p] = false;
                    }
                }
                else {
                    TrackLoader.supports[p] = false;
                }
            }
            final short markerCount = stream.readShort();
            final Vector<Integer> markerTypes = new Vector<Integer>(30);
            final Vector<Integer> markerPoints = new Vector<Integer>(30);
            for (int m = 0; m < markerCount; ++m) {
                // A marker starts at index 8, adds the points of every earlier segment, then steps
                // through its node's own segment.
                int pointIndex = 8;
                final short node = stream.readShort();
                final int offset = stream.read();
                final int type = stream.read();
                for (int k = 0; k < node; ++k) {
                    pointIndex += subdivisions[k];
                }
                // offset/256 is the fraction along the segment and step is one point's share of
                // it; with 4 subdivisions and offset 128, step is 1024 and position 2048, giving
                // two increments.
                for (int step = FixedMath.div(1<<12, subdivisions[node] << 12), position = FixedMath.div(offset << 12, 256 << 12), k = 0; k < position; k += step) {
                    ++pointIndex;
                }
                switch (type) {
                    case 1:
                    // Types 1 and 34 carry no extra bytes and are not kept.
                    case 34: {
                        break;
                    }
                    case 31: {
                        markerTypes.addElement(new Integer(31));
                        markerPoints.addElement(new Integer(pointIndex));
                        break;
                    }
                    case 32: {
                        markerTypes.addElement(new Integer(32));
                        markerPoints.addElement(new Integer(pointIndex));
                        break;
                    }
                    case 33: {
                        markerTypes.addElement(new Integer(33));
                        markerPoints.addElement(new Integer(pointIndex));
                        break;
                    }
                    // Other types carry five more bytes, read and dropped so that the next marker
                    // starts at the right place.
                    default: {
                        stream.readShort();
                        stream.readShort();
                        stream.readByte();
                        break;
                    }
                }
            }
            final int size = markerTypes.size();
            TrackLoader.markers = new int[2][size];
            for (int k = 0; k < size; ++k) {
                TrackLoader.markers[0][k] = markerTypes.elementAt(k);
                TrackLoader.markers[1][k] = markerPoints.elementAt(k);
            }
            // Must come after breaks, xs and ys are filled, since flagSparse reads all three.
            flagSparse();
            stream.close();
        }
        catch (IOException ex) {}
    }
    
    /**
     * The first test holds for every break but the last, so earlier breaks only set pending; at
     * the last break the walk runs from lastStart, still 0, to pointCount. With a single break
     * pending stays 0 and nothing is marked.
     */
    private static void flagSparse() {
        int distance = 0;
        TrackLoader.sparse = new boolean[10000];
        int pending = 0;
        int segmentStart = 0;
        int lastStart = 0;
        for (int length = TrackLoader.breaks.length, i = 0; i != length; ++i) {
            final int end = TrackLoader.breaks[i];
            final int startX = TrackLoader.xs[segmentStart] >> 12;
            final int endX = TrackLoader.xs[end - 1] >> 12;
            if (i != length - 1 && (startX <= endX || startX > endX)) {
                pending = 1;
                segmentStart = end;
            }
            else if (pending != 0) {
                pending = 0;
                int p = lastStart;
                int x = TrackLoader.xs[p];
                int y = TrackLoader.ys[p];
                ++p;
                // Mark a point each time the travelled distance exceeds the threshold
                for (; p < end; ++p) {
                    final int prevX = x;
                    final int prevY = y;
                    x = TrackLoader.xs[p];
                    y = TrackLoader.ys[p];
                    // Distance adds whole-unit |dx| and |dy| per step, each truncated by the
                    // shift; steps of 15 then 30 units total 45, so the second point is marked and
                    // the count restarts.
                    if ((distance += Math.abs(x - prevX >> 12) + Math.abs(y - prevY >> 12)) > 40) {
                        TrackLoader.sparse[p] = true;
                        distance = 0;
                    }
                }
                lastStart = end;
            }
            else {
                lastStart = end;
                segmentStart = end;
            }
        }
    }
    
    // Cubic Hermite interpolation at parameter t
    private static void interpolate(final int t, final int[] start, final int[] end, final int[] startTangent, final int[] endTangent, final int[] result) {
        final int t2 = FixedMath.mul(t, t);
        final int t3 = FixedMath.mul(t2, t);
        for (int i = 0; i < start.length; ++i) {
            final int cubic = 2 * start[i] - 2 * end[i] + startTangent[i] + endTangent[i];
            final int quadratic = -3 * start[i] + 3 * end[i] - 2 * startTangent[i] - endTangent[i];
            final int linear = startTangent[i];
            final int constant = start[i];
            result[i] = FixedMath.mul(cubic, t3) + FixedMath.mul(quadratic, t2) + FixedMath.mul(linear, t) + constant;
        }
    }
    
    // Splits the curve until pieces are short enough and bend little enough
    private static final int[][] subdivide(final int[] start, final int[] end, final int[] startTangent, final int[] endTangent) {
        // Pieces over 40 units are split, as are pieces over 5 units (20480) whose heading differs
        // from the previous piece's by more than 5 degrees.
        final int maxLength = 40 << 12;
        int[][] curve = { start, null, end };
        int[] params = {0, -1, 4096};
        final int startHeading;
        final int tangentLength = Geometry.length(startTangent[0], startTangent[1]);
        // A zero start tangent gives a start heading of 0 rather than dividing by zero.
        if (tangentLength > 0) {
            startHeading = ((360 * Geometry.angle(FixedMath.div(startTangent[0], tangentLength), FixedMath.div(startTangent[1], tangentLength), false)) >> 12) - 90;
        }
        else {
            startHeading = 0;
        }
        boolean done;
        do {
            done = true;
            final Vector<Integer> splits = new Vector<Integer>(curve.length >> 1);
            int previousHeading = startHeading;
            for (int i = 1; i < curve.length; ++i) {
                if (curve[i] == null) {
                    // A new point takes the midpoint of its neighbours' parameters; a null never
                    // sits at either end, so both neighbours exist.
                    final int t = params[i - 1] + params[i + 1] >> 1;
                    final int[] point = new int[3];
                    interpolate(t, start, end, startTangent, endTangent, point);
                    curve[i] = point;
                    params[i] = t;
                }
                final int dx = curve[i][0] - curve[i - 1][0];
                final int dy = curve[i][1] - curve[i - 1][1];
                final int len = Geometry.length(dx, dy);
                final int heading = ((360 * Geometry.angle(FixedMath.div(dx, len), FixedMath.div(dy, len), false)) >> 12) - 90;
                if (len > maxLength || (Math.abs(heading - previousHeading) > 5 && len > 20480)) {
                    splits.addElement(new Integer(i));
                }
                // The first piece is compared with the start tangent's heading, and each later
                // piece with the piece before it.
                previousHeading = heading;
            }
            if (splits.size() > 0) {
                final int[][] expanded = new int[curve.length + splits.size()][];
                final int[] expandedParams = new int[expanded.length];
                final Enumeration<Integer> elements = splits.elements();
                int shift = 0;
                int nextSplit = elements.nextElement();
                for (int j = 0; j < curve.length; ++j) {
                    // shift grows before copying a split index, leaving an empty slot between that
                    // point and its predecessor for the next pass to fill.
                    if (j == nextSplit) {
                        nextSplit = (elements.hasMoreElements() ? elements.nextElement() : -1);
                        ++shift;
                    }
                    expanded[j + shift] = curve[j];
                    expandedParams[j + shift] = params[j];
                }
                curve = expanded;
                params = expandedParams;
                // Passes repeat until one finds nothing to split; halves of about 50 units are
                // each split, and pieces of about 25 units end the loop if their headings agree.
                done = false;
            }
        } while (!done);
        return curve;
    }
    
    public static boolean isGap(final int n) {
        // Bit 0 of the point's flag; curve points take their segment's end-node flag, while
        // lead-in and run-out points are 0.
        return (TrackLoader.flags[n] & 0x1) != 0x0;
    }
    
    public static int getScaledX(final int n) {
        return TrackLoader.scaledX[n];
    }
    
    public static int getScaledY(final int n) {
        return TrackLoader.scaledY[n];
    }
    
    /**
     * scaledX, scaledY and sparse stay allocated, so getScaledX and getScaledY keep returning the
     * old track's values.
     */
    public static void release() {
        TrackLoader.xs = null;
        TrackLoader.ys = null;
        TrackLoader.flags = null;
        TrackLoader.markers = null;
        TrackLoader.headings = null;
        TrackLoader.breaks = null;
        TrackLoader.supports = null;
    }
    
    static {
        // Nine resources of 11 entries each cover tracks 0 to 98.
        TrackLoader.resourceIds = new int[] { 65537, 65538, 65539, 65540, 65541, 65542, 65543, 65544, 65545 };
        // Spacing between lead-in and run-out points, 30 units.
        segmentLength = 30 << 12;
    }
}
