/* Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this plain
 * replacement keeps the scene graph the game builds and renders nothing. */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D
{
    final float[] scale = {1, 1, 1};
    final float[] translation = new float[3];
    final float[] orientation = new float[4];
    final Transform transform = new Transform();

    public void setScale(float x, float y, float z)
    {
        scale[0] = x; scale[1] = y; scale[2] = z;
    }

    public void setTranslation(float x, float y, float z)
    {
        translation[0] = x; translation[1] = y; translation[2] = z;
    }

    public void setOrientation(float angle, float x, float y, float z)
    {
        orientation[0] = angle; orientation[1] = x; orientation[2] = y; orientation[3] = z;
    }

    public void setTransform(Transform t)
    {
        if (t == null) transform.setIdentity();
        else transform.set(t);
    }

    void copyTo(Transformable o)
    {
        o.setScale(scale[0], scale[1], scale[2]);
        o.setTranslation(translation[0], translation[1], translation[2]);
        o.setOrientation(orientation[0], orientation[1], orientation[2], orientation[3]);
        o.setTransform(transform);
    }
}
