/* Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this plain
 * replacement keeps the scene graph the game builds and renders nothing. */
package javax.microedition.m3g;

public class Texture2D extends Transformable
{
    private Image2D image;

    public Texture2D(Image2D image)
    {
        setImage(image);
    }

    public void setImage(Image2D image)
    {
        if (image == null) throw new NullPointerException();
        this.image = image;
    }

    protected Object3D copy()
    {
        Texture2D t = new Texture2D(image);
        copyTo(t);
        return t;
    }
}
