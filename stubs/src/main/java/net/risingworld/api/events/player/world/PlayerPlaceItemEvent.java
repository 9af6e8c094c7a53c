// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.events.player.world;

import net.risingworld.api.events.player.PlayerEvent;
import net.risingworld.api.objects.Player;
import net.risingworld.api.objects.WorldItem;

public final class PlayerPlaceItemEvent extends PlayerEvent {

    private final WorldItem item;

    public PlayerPlaceItemEvent(Player player, WorldItem item) {
        super(player);
        this.item = item;
    }

    public WorldItem getWorldItem() { return item; }

    public boolean isPersistent() { return item.isPersistent(); }
}
