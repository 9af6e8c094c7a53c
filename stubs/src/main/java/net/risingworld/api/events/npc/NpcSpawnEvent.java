// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.events.npc;

import net.risingworld.api.events.Event;

public final class NpcSpawnEvent extends Event {

    private final short typeId;
    private int variation;

    public NpcSpawnEvent(short typeId, int variation) {
        this.typeId = typeId;
        this.variation = variation;
    }

    public short getTypeID() { return typeId; }

    public int getVariation() { return variation; }

    public void setVariation(int variation) { this.variation = variation; }
}
