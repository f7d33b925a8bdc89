/*
 * Loads images, M3G objects and raw bytes by index from the paths in AssetRegistry, and caches 3D
 * objects in 100 slots keyed by resource id. getObject returns a cached object on a hit; on a miss
 * it loads the object and stores it in a free slot. Ids whose GameScreen flags carry a group in
 * their low three bits count against that group's limit, and a full group first releases one of
 * its own entries. releaseGroup and release empty slots by setting the id back to -1, which is
 * also how free slots are found.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;

public final class ResourceCache implements
        Resettable,
        ResourceLoader,
        ColorPalette,
        KeyMap,
        GeometryTables,
        InputCodes,
        AssetRegistry,
        IndexTable {
    private Object[] cache;
    /**
     * Per slot, the full flags byte stored at load: low three bits are the group (0 = none), bit
     * 0x10 protects the entry, and 0 means empty.
     */
    private byte[] entryFlags;
    /**
     * Resource id per slot, -1 when free; both lookup and free-slot search scan this array.
     */
    private short[] ids;
    /**
     * usage, limits and cursors are indexed by group minus 1 for groups 1 to 7; cursors holds the
     * slot last given to each group.
     */
    private byte[] usage;
    private byte[] limits;
    private byte[] cursors;

    public ResourceCache() {
        this.cache = new Object[100];
        this.entryFlags = new byte[100];
        this.ids = new short[100];
        this.usage = new byte[7];
        this.limits = new byte[7];
        this.cursors = new byte[7];

        GameScreen.fillShorts(this.ids, -1);
        GameScreen.fillBytes(this.usage, (byte)0);
        // A limit of 100 equals the slot count, so a group is effectively unbounded until setLimit
        // lowers it.
        GameScreen.fillBytes(this.limits, (byte)100);
        GameScreen.fillBytes(this.cursors, (byte)0);
    }

    /**
     * Any Throwable from createImage, including a bad path, yields null.
     */
    public static Image loadImage(int index) {
        try {
            return Image.createImage(AssetRegistry.resourcePaths[index]);
        } catch (Throwable e) {
            return null;
        }
    }

    public final InputStream openResource(int index) {
        return this.getClass().getResourceAsStream(AssetRegistry.resourcePaths[index]);
    }

    /**
     * Maps a sound number through ColorPalette.soundResources to a resource index, then reads that
     * resource whole.
     */
    public final byte[] load(int index) {
        return this.readResource(ColorPalette.soundResources[index]);
    }

    /**
     * The buffer size comes from sizeTable and readFully needs exactly that many bytes; a shorter
     * stream, a missing resource or any other exception gives null.
     */
    public final byte[] readResource(int index) {
        byte[] buf = new byte[AssetRegistry.sizeTable[index]];
        try {
            DataInputStream dis = new DataInputStream(this.openResource(index));
            dis.readFully(buf);
            dis.close();
        } catch (Exception e) {                    
            buf = null;
        }

        return buf;
    }

    private static Object3D[] loadObject3D(int index) {
        try {
            return Loader.load(AssetRegistry.resourcePaths[index]);
        } catch (Throwable e) {
            return null;
        }
    }

    public final Node loadNode(int index) {
        Object3D[] objs = loadObject3D(index);
        return objs != null ? (Node)objs[0] : null;
    }

    /**
     * slot is a group number 1 to 7; -1 restores the default limit of 100.
     */
    public final void setLimit(int slot, int limit) {
        this.limits[slot - 1] = (byte)(limit == -1 ? 100 : limit);
    }

    /**
     * type 0 returns the first loaded object as Image2D, 1 the first as Node, and any other value
     * the whole Object3D array. A hit returns the cached object itself, so callers that change it
     * must duplicate it first, as getNode and getMeshNode do.
     */
    public final Object getObject(int key, int type) {
        int flags = GameScreen.getInstance().getResourceFlags(key);
        int slot = GameScreen.indexOfShort(key, this.ids);
        Object result;

        if (slot == -1) {
            // The low three flag bits pick a group with its own slot limit; 0 means no group.
            slot = flags & 7;
            int groupIndex = slot - 1;
            int freeSlot;

            if (groupIndex != -1) {
                if (this.usage[groupIndex] >= this.limits[groupIndex]) {
                    // The group is full: look for another entry of this group from just past the
                    // group's cursor, search again from the start if none is found, and release it
                    // to make room.
                    int next = GameScreen.indexOfByteFrom(slot, this.entryFlags, this.cursors[groupIndex] + 1);
                    if (next == -1) {
                        next = GameScreen.indexOfByte(slot, this.entryFlags);
                    }
                    this.release(next);
                }
                // The free-slot search also starts at the group's cursor, falling back to a search
                // from slot 0.
                freeSlot = GameScreen.indexOfShortFrom(-1, this.ids, this.cursors[groupIndex]);
                if (freeSlot == -1) {
                    freeSlot = GameScreen.indexOfShort(-1, this.ids);
                }
                this.cursors[groupIndex] = (byte)freeSlot;
            } else {
                freeSlot = GameScreen.indexOfShort(-1, this.ids);
            }

            if (type == 0) {
                Object3D[] objs = loadObject3D(key);
                result = objs != null ? (Image2D)objs[0] : null;
            } else if (type == 1) {
                result = this.loadNode(key);
            } else {
                result = loadObject3D(key);
            }

            // Only a successful load takes the slot and counts toward the group; after a failed
            // load nothing is stored, so the next call tries to load again.
            if (result != null) {
                this.entryFlags[freeSlot] = (byte)flags;
                this.ids[freeSlot] = (short)key;
                this.cache[freeSlot] = result;
                if (slot != 0) {
                    this.usage[groupIndex]++;
                }
            }
        } else {
            result = this.cache[slot];
        }

        return result;
    }

    public final Image2D getImage2D(int key) {
        return (Image2D)this.getObject(key, 0);
    }

    public final Node getNode(int key) {
        return (Node)((Object3D)this.getObject(key, 1)).duplicate();
    }

    /**
     * key packs a bank number in bits 8 to 15, mapped through InputCodes.meshBankResources to a
     * resource, and an element index in the other bits; key 0x0203 takes element 3 of bank 2's
     * array. Key -1 returns null.
     */
    public final Node getMeshNode(int key) {
        Node result = null;
        if (key != -1) {
            Object3D[] arr = (Object3D[])this.getObject(InputCodes.meshBankResources[key >> 8 & 255], 2);
            result = (Node)arr[key & ~0xff00].duplicate();
        }
        return result;
    }

    /**
     * Walks down first children to a Mesh and gives it its own copies of appearance 0 and, if
     * present, its texture, so it no longer holds the same appearance objects it had before.
     */
    public static void cloneAppearance(Node node) {
        while (node instanceof Group) {
            node = ((Group)node).getChild(0);
        }
        Mesh mesh = (Mesh)node;
        Object3D texture;
        Appearance appearance = (Appearance)mesh.getAppearance(0).duplicate();
        if ((texture = appearance.getTexture(0)) != null) {
            appearance.setTexture(0, (Texture2D)texture.duplicate());
        }
        mesh.setAppearance(0, appearance);
    }

    /**
     * group 0 releases every unprotected entry; any other value releases only the entries whose
     * low three bits equal it.
     */
    public final void releaseGroup(int group) {
        byte[] flags = this.entryFlags;
        for (int i = 0; i < 100; i++) {
            int val = flags[i];
            // Entries with bit 0x10 set are never released here.
            if ((val & 0x10) == 0) {
                if (group == 0 || (val & 7) == group) {
                    this.release(i);
                }
            }
        }
        GameScreen.yieldFrame();
    }

    /**
     * Decrements the group's usage count and clears all three slot arrays, so the slot reads as
     * free and its object can be collected.
     */
    private void release(int slot) {
        int group = this.entryFlags[slot] & 7;
        if (group != 0) {
            this.usage[group - 1]--;
        }
        this.entryFlags[slot] = 0;
        this.ids[slot] = -1;
        this.cache[slot] = null;
    }
}
