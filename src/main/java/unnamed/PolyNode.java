/*
 * A node in a 2D drawing tree holding polylines of x, y pairs, an optional square marker and child
 * nodes, placed by its own translate and scale matrix. update composes the parent's matrix with
 * the node's own, writes transformed copies into transformedPolygons and markerPoint, then
 * recurses into the children. draw only reads those copies, so update must run after any change
 * and before draw. Hidden or empty nodes stop both passes for their whole subtree.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PolyNode {
    private Vector children;
    private PolyNode parent;
    private boolean visible = true;
    private int x, y;
    private int scaleX = 1 << 16, scaleY = 1 << 16;
    private Matrix3 transform = new Matrix3();
    private Matrix3 childTransform = null;
    private boolean transformValid = false;
    /**
     * One composed-transform matrix shared by every node, which is why update copies it into
     * childTransform before recursing.
     */
    private static Matrix3 scratchTransform = new Matrix3();
    private int color = 0xff0000;
    private short[][] polygons;
    private int[] polygonColors;
    private short markerSize;
    private short[][] transformedPolygons;
    private short[] markerPoint;

    private static short[] newBuffer() {
        // Each call takes a 600-short buffer from pool 1 and is paired with a release after use. A
        // polygon longer than 600 shorts makes the arraycopy in update throw.
        return SampleBufferPool.getInstance(1).acquireBuffer(200 * 3);
    }

    public final void setVisible(boolean value) {
        visible = value;
    }

    public final void setPosition(int px, int py) {
        if (x != px || y != py) {
            x = px;
            y = py;
            transformValid = false;
        }
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void setColor(int value) {
        color = value;
    }

    public final void setPolygons(short[][] coords, int[] colors) {
        polygons = coords;
        polygonColors = colors;
        if (coords != null) {
            // The output rows mirror the input sizes so update can copy transformed points into
            // them. Null coordinates keep the old rows, which update and draw then skip.
            transformedPolygons = new short[coords.length][];
            for (int i = 0; i < coords.length; i++) {
                transformedPolygons[i] = new short[coords[i].length];
            }
        }
    }

    public final void setMarkerSize(int size) {
        markerSize = (short) size;
        markerPoint = new short[2];
    }

    public final void update(Matrix3 parentTr) {
        if (!visible) return;
        if (polygons == null && children == null && markerSize <= 0) return;
        Matrix3 currentTr = scratchTransform;
        if (parentTr != null) {
            currentTr.set(parentTr);
            updateTransform();
            currentTr.multiply(transform);
        } else {
            updateTransform();
            currentTr.set(transform);
        }
        if (polygons != null) {
            short[] buf = newBuffer();
            short[][] result = transformedPolygons;
            int count = polygons.length;
            for (int i = 0; i < count; i++) {
                short[] src = polygons[i];
                int pointCount = src.length >> 1;
                System.arraycopy(src, 0, buf, 0, src.length);
                // pointCount is half the array length because points are interleaved pairs.
                // Working on buf leaves the source coordinates untouched.
                currentTr.transformSamples(buf, pointCount);
                for (int j = 0; j < src.length; j++) {
                    result[i][j] = buf[j];
                }
            }
            SampleBufferPool.getInstance(1).release();
        }
        if (markerSize > 0) {
            short[] buf = newBuffer();
            // The marker is the node's own origin (0, 0) carried through the composed transform.
            buf[0] = 0;
            buf[1] = 0;
            currentTr.transformSamples(buf, 1);
            markerPoint[0] = buf[0];
            markerPoint[1] = buf[1];
            SampleBufferPool.getInstance(1).release();
        }
        if (children != null) {
            // Children run update with the shared scratchTransform too, so the composed matrix
            // must be copied first; otherwise the first child would overwrite it.
            childTransform.set(currentTr);
            int count = children.size();
            for (int i = 0; i < count; i++) {
                ((PolyNode) children.elementAt(i)).update(childTransform);
            }
        }
    }

    public final void draw(Graphics g, Matrix3 m) {
        if (!visible) return;
        if (polygons == null && children == null && markerSize <= 0) return;
        if (polygons != null) {
            g.setColor(color);
            short[][] set = transformedPolygons;
            int pCount = set.length;
            for (int p = 0; p < pCount; p++) {
                short[] poly;
                if (polygonColors != null) {
                    g.setColor(polygonColors[p]);
                }
                poly = set[p];
                int nv = poly.length >> 1;
                int idx = 0;
                // Points are joined in order with nv - 1 segments and no closing edge, so a
                // single-point polygon draws nothing.
                for (int v = 0; v < nv - 1; v++) {
                    g.drawLine(poly[idx], poly[idx + 1], poly[idx + 2], poly[idx + 3]);
                    idx += 2;
                }
            }
        }
        if (markerSize > 0) {
            g.setColor(color);
            short[] pt = markerPoint;
            g.fillRect(pt[0] - (markerSize >> 1), pt[1] - (markerSize >> 1), markerSize, markerSize);
        }
        if (children != null) {
            int size = children.size();
            for (int i = 0; i < size; i++) {
                ((PolyNode) children.elementAt(i)).draw(g, null);
            }
        }
    }

    private void updateTransform() {
        if (transformValid) return;
        Matrix3 tm = transform;
        tm.setIdentity();
        // Steps left at their defaults are skipped, which keeps the identity matrix for an
        // unmoved, unscaled node.
        if (x != 0 || y != 0) {
            tm.translate(x, y);
        }
        if (scaleX != 1 << 16 || scaleY != 1 << 16) {
            tm.scale(scaleX, scaleY);
        }
        transformValid = true;
    }

    public final void addChild(PolyNode child) {
        // A child is first removed from any earlier parent's list, so it sits in one tree at a
        // time. Re-adding it to the same parent moves it to the end.
        PolyNode prev = child.parent;
        if (prev != null) {
            if (prev.children != null) {
                prev.children.removeElement(child);
            }
        }
        if (children == null) {
            children = new Vector();
            // childTransform is created together with the list because update writes into it only
            // when children exist.
            childTransform = new Matrix3();
        }
        children.addElement(child);
        child.parent = this;
    }
}
