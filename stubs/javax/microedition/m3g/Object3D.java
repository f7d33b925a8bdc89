/* Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this plain
 * replacement keeps the scene graph the game builds and renders nothing. */
package javax.microedition.m3g;

public abstract class Object3D
{
    protected Object3D copy()
    {
        throw new IllegalStateException();
    }

    public final Object3D duplicate()
    {
        return copy();
    }

    public final int animate(int time)
    {
        return 0;
    }
}
