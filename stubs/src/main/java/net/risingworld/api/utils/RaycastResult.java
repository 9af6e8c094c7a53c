// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.utils;

public final class RaycastResult {

    private final boolean collision;
    private final float distance;
    private final long objectGlobalId;

    public RaycastResult(boolean collision, float distance, long objectGlobalId) {
        this.collision = collision;
        this.distance = distance;
        this.objectGlobalId = objectGlobalId;
    }

    public boolean hasCollision() { return collision; }

    public float getDistance() { return distance; }

    public long getObjectGlobalID() { return objectGlobalId; }
}
