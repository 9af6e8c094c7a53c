// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.events.player;

import net.risingworld.api.objects.Player;
import net.risingworld.api.objects.WorldItem;

public final class PlayerPickupItemEvent extends PlayerEvent {

    private final WorldItem item;

    public PlayerPickupItemEvent(Player player, WorldItem item) {
        super(player);
        this.item = item;
    }

    public WorldItem getItem() { return item; }
}
