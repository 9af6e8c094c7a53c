// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.events.player;

import net.risingworld.api.definitions.Npcs;
import net.risingworld.api.objects.Npc;
import net.risingworld.api.objects.Player;

public final class PlayerNpcInteractionEvent extends PlayerEvent {

    private final Npc npc;
    private final Npcs.InteractionType type;

    public PlayerNpcInteractionEvent(Player player, Npc npc, Npcs.InteractionType type) {
        super(player);
        this.npc = npc;
        this.type = type;
    }

    public Npc getNpc() { return npc; }

    public Npcs.InteractionType getInteractionType() { return type; }
}
