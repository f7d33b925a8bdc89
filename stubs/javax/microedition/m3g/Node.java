/* Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this plain
 * replacement keeps the scene graph the game builds and renders nothing. */
package javax.microedition.m3g;

public abstract class Node extends Transformable
{
    Node parent;
    private boolean renderingEnabled = true;

    public void setRenderingEnable(boolean enable)
    {
        renderingEnabled = enable;
    }

    public Node getParent()
    {
        return parent;
    }
}
