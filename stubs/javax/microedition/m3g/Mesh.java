/* Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this plain
 * replacement keeps the scene graph the game builds and renders nothing. */
package javax.microedition.m3g;

public class Mesh extends Node
{
    private final Appearance[] appearances;

    /**
     * M3G also requires vertex and index buffers.
     */
    public Mesh(Appearance appearance)
    {
        appearances = new Appearance[] {appearance};
    }

    public Appearance getAppearance(int index)
    {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance)
    {
        appearances[index] = appearance;
    }

    protected Object3D copy()
    {
        Mesh m = new Mesh(appearances[0]);
        copyTo(m);
        return m;
    }
}
