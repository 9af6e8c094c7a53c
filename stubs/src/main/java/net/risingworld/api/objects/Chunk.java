// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.objects;

public final class Chunk {

    private final WorldObject[] objects;

    public Chunk(WorldObject[] objects) {
        this.objects = objects;
    }

    public WorldObject[] getAllObjects() { return objects; }
}
