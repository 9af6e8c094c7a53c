// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.events.player;

import net.risingworld.api.objects.Npc;
import net.risingworld.api.objects.Player;

public final class PlayerHitNpcEvent extends PlayerEvent {

    private final Npc npc;
    private short damage;

    public PlayerHitNpcEvent(Player player, Npc npc, short damage) {
        super(player);
        this.npc = npc;
        this.damage = damage;
    }

    public Npc getNpc() { return npc; }

    public short getDamage() { return damage; }

    public void setDamage(short damage) { this.damage = damage; }
}
