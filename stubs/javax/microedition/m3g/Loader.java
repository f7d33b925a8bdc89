/* Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this plain
 * replacement keeps the scene graph the game builds and renders nothing. */
package javax.microedition.m3g;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/* A PNG gives one Image2D of its size; any other resource gives blank placeholder roots,
 * each a Group holding a Mesh with one Appearance; a missing one throws IOException. */
public class Loader
{
    private static final int PLACEHOLDER_ROOTS = 32;

    public static Object3D[] load(String name) throws IOException
    {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) throw new IOException(name);
        try
        {
            DataInputStream data = new DataInputStream(in);
            byte[] head = new byte[24];
            int n = 0;
            for (int r; n < head.length && (r = data.read(head, n, head.length - n)) > 0; ) n += r;
            if (n == 24 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G')
            {
                return new Object3D[] {new Image2D(Image2D.RGBA, readInt(head, 16), readInt(head, 20))};
            }
            Object3D[] roots = new Object3D[PLACEHOLDER_ROOTS];
            for (int i = 0; i < roots.length; i++)
            {
                Group group = new Group();
                group.addChild(new Mesh(new Appearance()));
                roots[i] = group;
            }
            return roots;
        }
        finally
        {
            in.close();
        }
    }

    private static int readInt(byte[] b, int at)
    {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }
}
