// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.objects;

import java.io.Serializable;

import net.risingworld.api.utils.Vector3f;

/** A built object in the world, such as a campfire; status 1 means burning. */
public final class WorldObject implements Serializable {

    public static final class Definition implements Serializable {
        public final String name;

        public Definition(String name) {
            this.name = name;
        }
    }

    private final long id;
    private final Definition definition;
    private final Vector3f position;
    private int status;

    public WorldObject(long id, String name, Vector3f position, int status) {
        this.id = id;
        this.definition = new Definition(name);
        this.position = position;
        this.status = status;
    }

    public long getGlobalID() { return id; }

    public Definition getDefinition() { return definition; }

    public Vector3f getWorldPosition() { return new Vector3f(position.x, position.y, position.z); }

    public int getStatus() { return status; }

    public void setStatus(int status) { this.status = status; }

    @Override
    public String toString() { return "object " + id + " " + definition.name + " at " + position + " status=" + status; }
}
