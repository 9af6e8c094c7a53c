// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.events.player;

import net.risingworld.api.objects.Player;

public final class PlayerConnectEvent extends PlayerEvent {

    public PlayerConnectEvent(Player player) {
        super(player);
    }
}
