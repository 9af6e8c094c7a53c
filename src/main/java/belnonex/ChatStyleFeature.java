/*
 * Recolours chat text before it is sent to a player, wrapping it in bold blue and switching every
 * known name to orange. send calls style, which calls identifiers to gather current player names
 * and NPC custom names through reflection on the World API. A fixed list of animal words is added,
 * and all of them are replaced with a single regular expression. Any failure while styling or
 * sending falls back to sending the raw message.
 */
package belnonex;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stateless presentation-only helper for BelnoNex chat.
 *
 * <p>No state, timers, workers, or cacheable resources are retained here.
 * Messages are wrapped in BelnoNex blue, and known player, animal and
 * custom names are highlighted in orange. Messages that already carry these
 * colours are sent unchanged. The identifier list is rebuilt for each
 * message.</p>
 */
public final class ChatStyleFeature {

    private static final String BLUE = "#4AA3FF";
    private static final String ORANGE = "#D97706";

    private ChatStyleFeature() {
    }

    public static void send(Object player, String message) {
        if (player == null || message == null) return;
        try {
            String styled = style(message);
            player.getClass().getMethod("sendTextMessage", String.class).invoke(player, styled);
        } catch (Throwable t) {
            // If styling or the styled send throws, the unstyled message is tried once, and any
            // further failure is dropped.
            try {
                player.getClass().getMethod("sendTextMessage", String.class).invoke(player, message);
            } catch (Throwable ignored) {
            }
        }
    }

    private static String style(String message) {
        // A leading "[BelnoNex] " tag is removed before styling; a message that is only the tag
        // becomes empty.
        if (message.startsWith("[BelnoNex] ")) {
            message = message.substring("[BelnoNex] ".length());
        } else if (message.equals("[BelnoNex]")) {
            message = "";
        }
        // Text that already carries the blue or orange colour, such as the output of
        // AnimalProtectionFeature.format, is returned as is so it is not wrapped twice.
        if (message.contains("<color=" + BLUE + ">") || message.contains("<color=" + ORANGE + ">")) return message;
        // Existing bold tags are stripped because the whole message is wrapped in bold again at
        // the end.
        String text = message.replace("<b>", "").replace("</b>", "");
        List<String> ids = identifiers();
        // Longest first, so the alternation tries "Billy Goat" before "Goat" and colours the whole
        // phrase.
        ids.sort((a, b) -> Integer.compare(b.length(), a.length()));

        String safe = escapeExistingColors(text);
        StringBuilder names = new StringBuilder();
        for (String id : ids) {
            if (id == null || id.isBlank()) continue;
            String escapedId = escape(id);
            names.append(names.length() == 0 ? "" : "|").append(Pattern.quote(escapedId));
        }
        // The lookarounds require a whole-word match, so "Kid" is coloured in "a Kid" but not
        // inside "Kidney". The alternation is never empty, since the fixed animal words are always
        // added.
        String pattern = "(?<![A-Za-z0-9_])(?:" + names + ")(?![A-Za-z0-9_])";
        // $0 is the matched name: the blue span is closed, the name is wrapped in orange, and blue
        // is reopened for the text that follows.
        String replacement = "</color><color=" + ORANGE + ">$0</color><color=" + BLUE + ">";
        // All names are replaced in one pass, so a name never matches inside a longer name or
        // inside an already inserted replacement.
        safe = safe.replaceAll(pattern, replacement);

        return "<b><color=" + BLUE + ">" + safe + "</color></b>";
    }

    private static String escapeExistingColors(String text) {
        // Preserve source-authored tags exactly; deliberately not a sanitiser.
        return text;
    }

    private static String escape(String value) {
        return value;
    }

    private static List<String> identifiers() {
        LinkedHashSet<String> ids = new LinkedHashSet<String>();
        try {
            Class<?> world = Class.forName("net.risingworld.api.World");
            Object players = null;
            // getPlayers is tried only if getAllPlayers fails; if both fail, no player names are
            // collected.
            for (String method : new String[] {"getAllPlayers", "getPlayers"}) {
                try { players = world.getMethod(method).invoke(null); break; } catch (Throwable ignored) {}
            }
            collectPlayerNames(players, ids);

            try {
                Object npcs = world.getMethod("getAllNpcs").invoke(null);
                if (npcs instanceof Iterable) {
                    for (Object npc : (Iterable<?>)npcs) collectNpc(npc, ids);
                } else if (npcs != null && npcs.getClass().isArray()) {
                    for (int i = 0; i < Array.getLength(npcs); i++) collectNpc(Array.get(npcs, i), ids);
                }
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}

        // The animal words are added after the live names, and the set drops any word already
        // collected.
        Collections.addAll(ids, new String[] {
            "Billy Goat", "Stallion", "Cow", "Bull", "Goat", "Sheep", "Ram",
            "Horse", "Pig", "Boar", "Chicken", "Rooster", "Fox", "Wolf", "Calf",
            "Kid", "Foal", "Piglet", "Chick", "Lamb", "Animal"
        });
        return new ArrayList<String>(ids);
    }

    private static void collectPlayerNames(Object players, Set<String> ids) {
        if (players instanceof Iterable) {
            for (Object p : (Iterable<?>)players) addName(p, ids);
        } else if (players != null && players.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(players); i++) addName(Array.get(players, i), ids);
        }
    }

    private static void addName(Object player, Set<String> ids) {
        try {
            Object name = player.getClass().getMethod("getName").invoke(player);
            if (name != null && !name.toString().isBlank()) ids.add(name.toString());
        } catch (Throwable ignored) {}
    }

    private static void collectNpc(Object npc, Set<String> ids) {
        if (npc == null) return;
        try {
            // Only NPCs with a non-blank "ab2.customName" attribute contribute a name.
            Object custom = npc.getClass().getMethod("getPersistentAttribute", String.class)
                .invoke(npc, "ab2.customName");
            if (custom != null && !custom.toString().isBlank()) ids.add(custom.toString());
        } catch (Throwable ignored) {}
    }
}
