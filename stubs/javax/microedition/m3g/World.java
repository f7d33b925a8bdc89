/* Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this plain
 * replacement keeps the scene graph the game builds and renders nothing. */
package javax.microedition.m3g;

public class World extends Group
{
    private Camera activeCamera;
    private Background background;

    public void setActiveCamera(Camera camera)
    {
        // Accepts null, where M3G throws NullPointerException.
        activeCamera = camera;
    }

    public Camera getActiveCamera()
    {
        return activeCamera;
    }

    public void setBackground(Background b)
    {
        background = b;
    }

    protected Object3D copy()
    {
        World w = new World();
        copyChildren(w);
        w.activeCamera = activeCamera;
        w.background = background;
        return w;
    }
}
