/* Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this plain
 * replacement keeps the scene graph the game builds and renders nothing. */
package javax.microedition.m3g;

public class Camera extends Node
{
    private final float[] perspective = new float[4];

    public void setPerspective(float fovy, float aspectRatio, float near, float far)
    {
        if (fovy <= 0 || fovy >= 180 || aspectRatio <= 0 || near <= 0 || far <= 0) throw new IllegalArgumentException();
        perspective[0] = fovy; perspective[1] = aspectRatio; perspective[2] = near; perspective[3] = far;
    }

    protected Object3D copy()
    {
        Camera c = new Camera();
        copyTo(c);
        System.arraycopy(perspective, 0, c.perspective, 0, 4);
        return c;
    }
}
