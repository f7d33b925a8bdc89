/* Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this plain
 * replacement keeps the scene graph the game builds and renders nothing. */
package javax.microedition.m3g;

public class Appearance extends Object3D
{
    private final Texture2D[] textures = new Texture2D[2];
    private int layer;

    public Texture2D getTexture(int index)
    {
        return textures[index];
    }

    public void setTexture(int index, Texture2D texture)
    {
        textures[index] = texture;
    }

    public void setLayer(int layer)
    {
        this.layer = layer;
    }

    protected Object3D copy()
    {
        Appearance a = new Appearance();
        a.textures[0] = textures[0];
        a.textures[1] = textures[1];
        a.layer = layer;
        return a;
    }
}
