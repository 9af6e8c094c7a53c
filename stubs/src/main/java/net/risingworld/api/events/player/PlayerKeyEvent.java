// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.events.player;

import net.risingworld.api.objects.Player;
import net.risingworld.api.utils.Key;

public final class PlayerKeyEvent extends PlayerEvent {

    private final Key key;
    private final boolean pressed;

    public PlayerKeyEvent(Player player, Key key, boolean pressed) {
        super(player);
        this.key = key;
        this.pressed = pressed;
    }

    public Key getKey() { return key; }

    public boolean isPressed() { return pressed; }
}
