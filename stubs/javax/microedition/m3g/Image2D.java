/* Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this plain
 * replacement keeps the scene graph the game builds and renders nothing. */
package javax.microedition.m3g;

public class Image2D extends Object3D
{
    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;

    public Image2D(int format, int width, int height)
    {
        this.format = format;
        this.width = width;
        this.height = height;
    }

    protected Object3D copy()
    {
        return new Image2D(format, width, height);
    }
}
