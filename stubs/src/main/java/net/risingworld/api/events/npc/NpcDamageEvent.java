// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.events.npc;

import net.risingworld.api.events.Event;
import net.risingworld.api.objects.Npc;

public final class NpcDamageEvent extends Event {

    public enum Cause { HitByPlayer, ShotByPlayer }

    private final Npc npc;
    private final Cause cause;
    private short damage;

    public NpcDamageEvent(Npc npc, Cause cause, short damage) {
        this.npc = npc;
        this.cause = cause;
        this.damage = damage;
    }

    public Npc getNpc() { return npc; }

    public Cause getCause() { return cause; }

    public short getDamage() { return damage; }

    public void setDamage(short damage) { this.damage = damage; }
}
