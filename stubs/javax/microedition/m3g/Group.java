/* Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this plain
 * replacement keeps the scene graph the game builds and renders nothing. */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node
{
    private final Vector children = new Vector();

    public void addChild(Node child)
    {
        if (child == null || child == this || child.parent != null) throw new IllegalArgumentException();
        child.parent = this;
        children.addElement(child);
    }

    public void removeChild(Node child)
    {
        if (child != null && children.removeElement(child)) child.parent = null;
    }

    public Node getChild(int index)
    {
        return (Node) children.elementAt(index);
    }

    public int getChildCount()
    {
        return children.size();
    }

    protected Object3D copy()
    {
        Group g = new Group();
        copyChildren(g);
        return g;
    }

    final void copyChildren(Group g)
    {
        copyTo(g);
        for (int i = 0; i < children.size(); i++) g.addChild((Node) getChild(i).duplicate());
    }
}
