package belnonex;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

import net.risingworld.api.callbacks.Callback;
import net.risingworld.api.events.player.ui.PlayerUIElementClickEvent;
import net.risingworld.api.objects.Npc;
import net.risingworld.api.objects.Player;
import net.risingworld.api.ui.UIElement;
import net.risingworld.api.ui.UILabel;
import net.risingworld.api.ui.style.TextAnchor;

/** Adds an owner-only NAME ANIMAL button to an animal's menu. */
public final class NameAnimalFeature {

    /**
     * Holds the last NAME ANIMAL button per player UID, so a player has at most one live button,
     * and a newer menu replaces the older entry.
     */
    private static final ConcurrentHashMap<String, Context> BUTTONS = new ConcurrentHashMap<>();

    private NameAnimalFeature() {}

    public static void decorate(BelnoNex plugin, Player player, Npc npc, Object animalMenu) {
        try {
            if (plugin == null || player == null || npc == null || animalMenu == null) return;
            String uid = player.getUID();
            // Showing a menu to a non-owner drops any earlier button entry, so clicks on a stale
            // button are not handled.
            if (!plugin.nameAnimalIsOwner(player, npc)) {
                if (uid != null) BUTTONS.remove(uid);
                return;
            }
            // The menu's root element is read through its private field "root"; if the field is
            // missing, the catch below logs the failure.
            Field rootField = animalMenu.getClass().getDeclaredField("root");
            rootField.setAccessible(true);
            UIElement root = (UIElement) rootField.get(animalMenu);
            if (root == null) return;

            UILabel button = makeButton();
            root.addChild(button);
            if (uid != null) BUTTONS.put(uid, new Context(button, npc));
        } catch (Throwable e) {
            System.out.println("[BelnoNex][NameAnimal] decorate failed: " + e);
        }
    }

    public static boolean handleClick(BelnoNex plugin, PlayerUIElementClickEvent event) {
        try {
            if (plugin == null || event == null || event.getMouseButton() != 0) return false;
            Player player = event.getPlayer();
            if (player == null || !player.isConnected()) return false;
            String uid = player.getUID();
            Context ctx = uid == null ? null : BUTTONS.get(uid);
            // The click is claimed only when it hits this player's own button instance; every
            // other click returns false so other handlers can take it.
            if (ctx == null || event.getUIElement() != ctx.button) return false;

            Npc npc = ctx.npc;
            // Ownership is checked again on click because it may have changed since the menu was
            // shown.
            if (!plugin.nameAnimalIsOwner(player, npc)) {
                ChatStyleFeature.send(player, "<b><color=#4AA3FF>Only the animal's owner can rename it.</color></b>");
                return true;
            }

            Serializable stored = npc.getPersistentAttribute("ab2.customName");
            String current = stored instanceof String ? ((String) stored).trim() : "";
            player.showInputMessageBox("Name Animal", "Enter a name for this animal:", current, new Callback<String>() {
                @Override public void onCall(String input) {
                    if (input == null) return;
                    String name = input.trim();
                    // The name is trimmed, cut to 32 characters and trimmed again, so a
                    // 40-character entry keeps its first 32 characters minus any trailing space.
                    if (name.length() > 32) name = name.substring(0, 32).trim();
                    if (name.isEmpty()) {
                        ChatStyleFeature.send(player, "<b><color=#4AA3FF>Please enter a name.</color></b>");
                        return;
                    }
                    // Ownership is checked a third time, because the input box can stay open while
                    // ownership changes.
                    if (!plugin.nameAnimalIsOwner(player, npc)) return;
                    plugin.nameAnimalApply(npc, name);
                    ChatStyleFeature.send(player, "<b><color=#4AA3FF>Animal named <color=#D97706>" + escape(name) + "</color>!</color></b>");
                }
            });
            return true;
        } catch (Throwable e) {
            System.out.println("[BelnoNex][NameAnimal] click failed: " + e);
            // After an exception the click is still reported as handled, so no other handler
            // receives it.
            return true;
        }
    }

    private static UILabel makeButton() {
        UILabel b = new UILabel("NAME ANIMAL");
        b.setPosition(490f, 225f, false);
        b.setSize(200f, 52f, false);
        b.setBackgroundColor(0.055f, 0.045f, 0.040f, 0.94f);
        b.setBorder(2f);
        b.setBorderColor(0.72f, 0.34f, 0.08f, 1f);
        b.setBorderEdgeRadius(12f, false);
        b.setFontSize(16f);
        b.setFontColor(1.0f, 0.57f, 0.16f, 1.0f);
        b.setTextAlign(TextAnchor.MiddleCenter);
        b.setClickable(true);
        return b;
    }

    /**
     * The ampersand is replaced first so the entities added for angle brackets are not escaped
     * twice.
     */
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static final class Context {
        final UIElement button;
        final Npc npc;
        Context(UIElement button, Npc npc) { this.button = button; this.npc = npc; }
    }
}
