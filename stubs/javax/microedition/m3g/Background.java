/* Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this plain
 * replacement keeps the scene graph the game builds and renders nothing. */
package javax.microedition.m3g;

public class Background extends Object3D
{
    private boolean colorClear = true;
    private boolean depthClear = true;

    public void setColorClearEnable(boolean enable)
    {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable)
    {
        depthClear = enable;
    }

    protected Object3D copy()
    {
        Background b = new Background();
        b.colorClear = colorClear;
        b.depthClear = depthClear;
        return b;
    }
}
