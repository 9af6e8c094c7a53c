// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.events.player.ui;

import net.risingworld.api.events.player.PlayerEvent;
import net.risingworld.api.objects.Player;
import net.risingworld.api.ui.UIElement;

public final class PlayerUIElementClickEvent extends PlayerEvent {

    private final UIElement element;
    private final int mouseButton;

    public PlayerUIElementClickEvent(Player player, UIElement element, int mouseButton) {
        super(player);
        this.element = element;
        this.mouseButton = mouseButton;
    }

    public UIElement getUIElement() { return element; }

    public int getMouseButton() { return mouseButton; }
}
