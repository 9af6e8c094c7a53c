// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.objects;

import java.io.Serializable;

import net.risingworld.api.utils.Quaternion;
import net.risingworld.api.utils.Vector3f;
import stubserver.Host;

/** An item placed in the world. */
public final class WorldItem implements Serializable {

    private final long id;
    private final String name;
    private final Vector3f position;
    private final Quaternion rotation = new Quaternion();
    private final boolean persistent;
    private final long created = System.currentTimeMillis();
    private boolean valid = true;

    public WorldItem(long id, String name, Vector3f position, boolean persistent) {
        this.id = id;
        this.name = name;
        this.position = position;
        this.persistent = persistent;
    }

    public long getGlobalID() { return id; }

    public String getName() { return name; }

    /** The item type, derived from its name. */
    public short getTypeID() { return (short) (name.toLowerCase().hashCode() & 0x7fff); }

    public int getVariant() { return 0; }

    public int getStack() { return 1; }

    public int getStatus() { return 0; }

    public long getValue() { return 0L; }

    public long getCreationDate() { return created; }

    public Vector3f getPosition() { return new Vector3f(position.x, position.y, position.z); }

    public Quaternion getRotation() { return rotation; }

    public boolean isPersistent() { return persistent; }

    public boolean isValid() { return valid; }

    /** Removes the item from the world (the flag tells whether it drops loot; eggs drop none). */
    public void destroy(boolean sync) {
        valid = false;
        Host.world.items.remove(id);
    }

    @Override
    public String toString() { return "item " + id + " " + name + " at " + position + (persistent ? " persistent" : ""); }
}
