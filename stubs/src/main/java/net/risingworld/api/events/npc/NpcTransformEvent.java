// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.events.npc;

import net.risingworld.api.events.Event;

public final class NpcTransformEvent extends Event {

    public enum Trigger { Growth }

    private final short newTypeId;
    private final Trigger trigger;
    private int newVariant;

    public NpcTransformEvent(short newTypeId, Trigger trigger, int newVariant) {
        this.newTypeId = newTypeId;
        this.trigger = trigger;
        this.newVariant = newVariant;
    }

    public short getNewTypeID() { return newTypeId; }

    public Trigger getTrigger() { return trigger; }

    public int getNewVariant() { return newVariant; }

    public void setNewVariant(int newVariant) { this.newVariant = newVariant; }
}
