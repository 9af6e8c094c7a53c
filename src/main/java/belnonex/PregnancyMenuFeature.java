/*
 * Attaches a pregnancy readout to an animal menu by reaching into its private root element, and
 * chooses what to show from the NPC's lowercase definition name. Male species get a fixed message,
 * the five listed female species get a status, and any other species gets nothing. A pregnant
 * female also gets a bar and percent label, driven by a Session that reschedules itself every
 * second through the plugin. Progress is measured from a persisted start time against a 45-minute
 * term. Sessions are kept per player UID, and the active flag is what stops a pending refresh.
 */
package belnonex;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.risingworld.api.Plugin;
import net.risingworld.api.objects.Npc;
import net.risingworld.api.objects.Player;
import net.risingworld.api.ui.UIElement;
import net.risingworld.api.ui.UILabel;
import net.risingworld.api.ui.style.TextAnchor;

/**
 * Adds pregnancy status and a live progress bar to the animal menu, with at most one
 * refreshing session per player.
 */
public final class PregnancyMenuFeature {
    private static final String PREGNANT_ATTR = "ab2.pregnant";
    private static final String PREGNANT_SINCE_ATTR = "ab2.pregnantSinceMs";
    /**
     * 45 minutes, which is 2,700,000 ms; at 100% progress the bar is full.
     */
    private static final long PREGNANCY_DURATION_MS = 45L * 60L * 1000L;
    /**
     * Keyed by player UID. An entry leaves only through cancel, so a session that update stops on
     * its own stays in the map until the next cancel or decorate for that player.
     */
    private static final Map<String, Session> sessions = new HashMap<>();

    private PregnancyMenuFeature() {
    }

    public static void decorate(Plugin plugin, Player player, Npc npc, Object animalMenu) {
        if (plugin == null || player == null || npc == null || animalMenu == null) {
            return;
        }

        // This runs before the root lookup, so reopening a menu stops the previous refresh even
        // when the new UI cannot be attached.
        cancel(player);
        UIElement root = rootOf(animalMenu);
        if (root == null) {
            return;
        }

        String species = species(npc);
        System.out.println("[BelnoNex] pregnancy UI species=" + species);
        String maleMessage = maleMessage(species);
        // Males are checked before the female list, so they get only the message, with no bar and
        // no session.
        if (maleMessage != null) {
            UILabel message = makeStatus(root);
            message.setText(maleMessage);
            return;
        }
        if (!isFemaleSpecies(species)) {
            System.out.println("[BelnoNex] pregnancy UI skipped unknown species=" + species);
            return;
        }
        UILabel status = makeStatus(root);

        if (!isPregnant(npc)) {
            status.setText("Not Pregnant");
            return;
        }

        status.setText("Pregnant");

        UIElement barBg = new UIElement();
        // The background is 320 wide, and the fill inside it is inset by 2 px.
        barBg.setPosition(220, 360, false);
        barBg.setSize(320, 22, false);
        barBg.setBackgroundColor(0.08f, 0.07f, 0.06f, 0.90f);
        root.addChild(barBg);

        UIElement barFill = new UIElement();
        barFill.setPosition(2, 2, false);
        barFill.setSize(0, 18, false);
        barFill.setBackgroundColor(1.0f, 0.36f, 0.03f, 0.95f);
        barBg.addChild(barFill);

        UILabel percent = new UILabel("0%");
        percent.setPosition(0, -3, false);
        percent.setSize(320, 28, false);
        percent.setFontSize(15);
        percent.setFontColor(1.0f, 0.92f, 0.80f, 1.0f);
        percent.setTextAlign(TextAnchor.MiddleCenter);
        barBg.addChild(percent);

        Session session = new Session(plugin, npc, barFill, percent);
        // The session is stored before the first update, so a cancel can reach it from that point;
        // update draws at once and schedules the next tick.
        sessions.put(player.getUID(), session);
        update(session);
    }

    private static UILabel makeStatus(UIElement root) {
        UILabel label = new UILabel("");
        label.setPosition(90, 323, false);
        label.setSize(580, 30, false);
        label.setFontSize(18);
        label.setFontColor(1.0f, 0.62f, 0.18f, 1.0f);
        label.setTextAlign(TextAnchor.MiddleCenter);
        root.addChild(label);
        return label;
    }

    /**
     * A callback that is already scheduled still fires, but it returns at the active check and
     * does not reschedule.
     */
    public static void cancel(Player player) {
        if (player == null) {
            return;
        }
        Session session = sessions.remove(player.getUID());
        if (session != null) {
            session.active = false;
        }
    }

    private static void update(Session session) {
        if (session == null || !session.active) {
            return;
        }
        try {
            // Once the attribute clears, the bar drops to zero and the session ends without
            // scheduling again.
            if (!isPregnant(session.npc)) {
                session.percent.setText("0%");
                session.fill.setSize(0, 18, false);
                session.fill.updateStyle();
                session.active = false;
                return;
            }

            long startedAt = pregnantSince(session.npc);
            // The max guards against a start time later than the current clock.
            long elapsed = Math.max(0L, System.currentTimeMillis() - startedAt);
            // For a pregnancy started 27 minutes ago, elapsed is 1,620,000 ms, so progress is
            // 60.0, the fill is 189.6 px wide and the label reads "60%". Past 45 minutes, progress
            // stays capped at 100.
            float progress = Math.min(100f, (elapsed * 100f) / PREGNANCY_DURATION_MS);
            int percent = Math.max(0, Math.min(100, (int) Math.floor(progress)));
            // Scale 0..100 percent to the inner width of the bar
            session.fill.setSize(progress * 3.16f, 18, false);
            session.fill.updateStyle();
            session.percent.setText(percent + "%");
            // Refresh once per second while the session stays active
            session.plugin.executeDelayed(1.0f, () -> update(session));
        } catch (Throwable t) {
            session.active = false;
            System.out.println("[BelnoNex] pregnancy menu update failed: " + t);
        }
    }

    /**
     * Holds the handles one refresh loop needs. active is its only mutable state, and both cancel
     * and update can clear it.
     */
    private static final class Session {
        final Plugin plugin;
        final Npc npc;
        final UIElement fill;
        final UILabel percent;
        boolean active = true;

        Session(Plugin plugin, Npc npc, UIElement fill, UILabel percent) {
            this.plugin = plugin;
            this.npc = npc;
            this.fill = fill;
            this.percent = percent;
        }
    }

    private static String maleMessage(String species) {
        if ("bull".equals(species)) {
            return "Pregnant: Umm...no.";
        }
        if ("ram".equals(species)) {
            return "Pregnant: Rams make lambs. They don't carry them.";
        }
        if ("stallion".equals(species)) {
            return "Pregnant: Stallions can't get pregnant. Nice try, cowboy!";
        }
        if ("pigmale".equals(species)) {
            return "Pregnant: Sorry to inform you, but no.";
        }
        if ("billygoat".equals(species)) {
            return "Pregnant: No. He's actually on his way to get milk...";
        }
        return null;
    }

    private static boolean isFemaleSpecies(String species) {
        return "cow".equals(species)
                || "sheep".equals(species)
                || "horse".equals(species)
                || "pig".equals(species)
                || "goat".equals(species);
    }

    /**
     * Calls getDefinition reflectively, then reads its public "name" field. A null or failed
     * lookup yields "", which matches neither species list, so the menu is left unchanged.
     */
    private static String species(Npc npc) {
        try {
            Object definition = npc.getClass().getMethod("getDefinition").invoke(npc);
            if (definition == null) {
                return "";
            }
            Object name = definition.getClass().getField("name").get(definition);
            return name == null ? "" : String.valueOf(name).trim().toLowerCase(Locale.ROOT);
        } catch (Throwable t) {
            System.out.println("[BelnoNex] pregnancy species lookup failed: " + t);
            return "";
        }
    }

    private static boolean isPregnant(Npc npc) {
        try {
            // Only a stored Boolean.TRUE counts; any other value, such as a string "true", reads
            // as not pregnant.
            return npc.hasPersistentAttribute(PREGNANT_ATTR) && Boolean.TRUE.equals(npc.getPersistentAttribute(PREGNANT_ATTR));
        } catch (Throwable t) {
            System.out.println("[BelnoNex] pregnancy state lookup failed: " + t);
            return false;
        }
    }

    /**
     * If the timestamp is missing or not a Number, the fallback is the current time. Each tick
     * then computes about zero elapsed time, so the bar stays at 0%.
     */
    private static long pregnantSince(Npc npc) {
        try {
            Serializable value = npc.getPersistentAttribute(PREGNANT_SINCE_ATTR);
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
        } catch (Throwable ignored) {
        }
        return System.currentTimeMillis();
    }

    // Reads the private "root" element of the animal menu so the pregnancy UI can be attached to it
    private static UIElement rootOf(Object animalMenu) {
        try {
            // getDeclaredField searches only the menu's own class, not its superclasses.
            Field root = animalMenu.getClass().getDeclaredField("root");
            root.setAccessible(true);
            return (UIElement) root.get(animalMenu);
        } catch (Throwable t) {
            System.out.println("[BelnoNex] could not attach pregnancy UI: " + t);
            return null;
        }
    }
}
