/* Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this plain
 * replacement keeps the scene graph the game builds and renders nothing. */
package javax.microedition.m3g;

public class Graphics3D
{
    private static Graphics3D instance;

    private Object target;
    private int viewportX, viewportY, viewportWidth, viewportHeight;
    private Camera camera;
    private final Transform cameraTransform = new Transform();

    public static Graphics3D getInstance()
    {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target)
    {
        if (target == null) throw new NullPointerException();
        if (this.target != null) throw new IllegalStateException();
        this.target = target;
    }

    public void releaseTarget()
    {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height)
    {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException();
        viewportX = x; viewportY = y; viewportWidth = width; viewportHeight = height;
    }

    public void setCamera(Camera camera, Transform transform)
    {
        this.camera = camera;
        if (transform == null) cameraTransform.setIdentity();
        else cameraTransform.set(transform);
    }

    /**
     * Unlike M3G, render draws nothing here, and it accepts a world with no active camera once
     * setCamera has set one, where M3G throws.
     */
    public void render(World world)
    {
        if (target == null) throw new IllegalStateException();
        if (world.getActiveCamera() == null && camera == null) throw new IllegalStateException();
    }
}
