/*
 * Guards owned animals against players who may not manage them by cancelling both the hit event
 * and the following damage event with damage set to zero, then warning the offender in chat. The
 * two handlers cooperate through RECENT_HITS: handleHit records who last struck an NPC, so
 * handleDamage can attribute damage arriving within two seconds to that player. Both paths feed
 * processUnauthorized, which counts strikes per player and NPC in STRIKES, decides when to warn,
 * and tells the online owner on the first strike. Ownership and permission come from the plugin's
 * protection methods, and messages are built by format and sent through ChatStyleFeature.
 */
package belnonex;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.risingworld.api.Server;
import net.risingworld.api.events.npc.NpcDamageEvent;
import net.risingworld.api.events.player.PlayerHitNpcEvent;
import net.risingworld.api.objects.Npc;
import net.risingworld.api.objects.Player;

/**
 * Stateless helper for protected-animal harassment responses.
 *
 * <p>No timers, tasks, or recurring workers are created here. A warning is
 * checked only immediately after an unauthorised hit or cancelled damage event.
 * Strike/correlation state expires lazily when it is next examined and holds
 * one entry per player/NPC combination. The feature is suppressive only: it
 * cancels unauthorised events and never changes ownership, breeding,
 * aggression, or movement.</p>
 */
public final class AnimalProtectionFeature {

    /**
     * A strike count restarts once a minute has passed since that player's last counted or
     * deduplicated event on the same NPC.
     */
    private static final long RESET_MS = 60000L;
    /**
     * Damage is attributed to the last recorded hitter only if that hit happened at most two
     * seconds earlier.
     */
    private static final long CORRELATE_MS = 2000L;
    /**
     * Events for one player and NPC closer together than this count as a single strike.
     */
    private static final long DEDUPE_MS = 250L;
    private static final String BLUE = "#4AA3FF";
    private static final String ORANGE = "#D97706";

    private static final Map<String,StrikeState> STRIKES = new HashMap<String,StrikeState>();
    private static final Map<Long,RecentHit> RECENT_HITS = new HashMap<Long,RecentHit>();
    /**
     * Templates use {A} for the attacker, {O} for the owner name and {X} for the animal name;
     * format replaces exactly these three tokens.
     */
    private static final String[] WARNINGS = {
        "Easy there, friend. That animal belongs to {O}.",
        "Careful now. That's {O}'s animal.",
        "Whoa there! That animal's already been claimed by {O}.",
        "Best leave that one be. It belongs to {O}.",
        "Easy! That's somebody else's livestock.",
        "Mind where you're swinging. That animal belongs to {O}.",
        "Steady there, {A}. That animal isn't yours.",
        "Might want to leave that one alone, {A}. It belongs to {O}.",
        "Seriously, {A}? Stop hitting {O}'s animal!",
        "Come on, {A}! Leave {O}'s livestock alone!",
        "Knock it off, {A}! That animal isn't yours!",
        "Enough already! Leave the poor thing alone!",
        "What part of 'not yours' are you struggling with, {A}?",
        "{A}, you know darn well that animal belongs to {O}!",
        "Quit beating on somebody else's livestock!",
        "For crying out loud, {A}! Leave {O}'s animal alone!",
        "The animal has an owner, {A}. You're not it.",
        "There are wild animals everywhere, {A}. Why are you hitting this one?",
        "{A}, do you not see that nameplate? {X} belongs to {O}!",
        "The nameplate isn't decorative, {A}. {X} belongs to {O}!",
        "See the name above its head, {A}? That's a hint.",
        "{A}, I'm beginning to think you're ignoring the nameplate on purpose.",
        "Yes, {A}, we saw that. No, you still can't hit {O}'s animal.",
        "Of all the animals wandering around out here, you picked {O}'s?",
        "Wrong animal, {A}. This one already has a home.",
        "{A}, that nameplate is trying very hard to tell you something.",
        "Need a bigger nameplate, {A}? {X} belongs to {O}!",
        "Nice try, {A}. {O} claimed this one first.",
        "Oi! Knock it off, {A}!",
        "Back off, {A}! Leave {O}'s animal alone!",
        "That's enough, {A}! Keep your hands off {O}'s livestock!",
        "Leave it alone, {A}! You have no claim to that animal!",
        "Hands off, {A}! That animal belongs to {O}!",
        "Enough! Go find your own livestock, {A}!",
        "Oi, {A}! Pick on something that actually belongs to you!",
        "You looking for trouble, {A}? Leave {O}'s animal be!",
        "That's enough, {A}! Leave that animal alone!",
        "Not yours, {A}! Move along!"
    };

    private AnimalProtectionFeature() {}

    /** Cancels an unauthorised hit on an owned animal, then provides the warning. */
    public static void handleHit(BelnoNex plugin, PlayerHitNpcEvent event) {
        if (plugin == null || event == null) return;
        Player player = event.getPlayer();
        Npc npc = event.getNpc();
        if (player == null || npc == null) return;

        try {
            System.out.println("[BelnoNex][Protection] HIT player=" + safe(player.getName())
                + " npc=" + npc.getGlobalID());

            // Animals without an owner are left to normal combat, and nothing is recorded for
            // them.
            if (!plugin.protectionHasOwner(npc)) return;
            if (plugin.protectionCanManage(player, npc)) {
                System.out.println("[BelnoNex][Protection] authorized hit player="
                    + safe(player.getName()) + " npc=" + npc.getGlobalID());
                // An authorised hit is still recorded so the damage event that follows is
                // attributed to this player and allowed through, rather than cancelled as
                // unresolved.
                rememberHit(player, npc);
                return;
            }

            event.setDamage((short)0);
            event.setCancelled(true);
            // Recording before counting lets the matching damage event find this attacker; its
            // second call to processUnauthorized then falls inside the 250 ms window and adds no
            // strike.
            rememberHit(player, npc);
            processUnauthorized(plugin, player, npc);
            System.out.println("[BelnoNex][Protection] BLOCKED hit player="
                + safe(player.getName()) + " npc=" + npc.getGlobalID());
        } catch (Throwable t) {
            System.out.println("[BelnoNex][Protection] hit handler error: " + t);
        }
    }

    public static void handleDamage(BelnoNex plugin, NpcDamageEvent event) {
        if (plugin == null || event == null) return;
        Npc npc = event.getNpc();
        if (npc == null) return;

        try {
            NpcDamageEvent.Cause cause = event.getCause();
            // Damage from any other cause passes untouched, even on owned animals.
            if (cause != NpcDamageEvent.Cause.HitByPlayer
                && cause != NpcDamageEvent.Cause.ShotByPlayer) return;
            if (!plugin.protectionHasOwner(npc)) return;

            // The recorded hit is preferred; the NPC's hostile player is only a fallback, and a
            // failure to read it is ignored.
            Player player = recentAttacker(npc);
            if (player == null) {
                try { player = npc.getHostilePlayer(); } catch (Throwable ignored) {}
            }
            if (player != null && plugin.protectionCanManage(player, npc)) {
                System.out.println("[BelnoNex][Protection] authorized DAMAGE cause=" + cause
                    + " player=" + safe(player.getName()) + " npc=" + npc.getGlobalID());
                return;
            }

            // With an owner present, player-caused damage is cancelled whenever the attacker is
            // unresolved or not allowed to manage the animal, so an unresolved attacker never
            // deals damage.
            event.setDamage((short)0);
            event.setCancelled(true);
            if (player != null) {
                rememberHit(player, npc);
                processUnauthorized(plugin, player, npc);
                System.out.println("[BelnoNex][Protection] BLOCKED DAMAGE cause=" + cause
                    + " player=" + safe(player.getName()) + " npc=" + npc.getGlobalID());
            } else {
                System.out.println("[BelnoNex][Protection] BLOCKED DAMAGE cause=" + cause
                    + " player=<unresolved> npc=" + npc.getGlobalID());
            }
        } catch (Throwable t) {
            System.out.println("[BelnoNex][Protection] damage handler error: " + t);
        }
    }

    private static void rememberHit(Player player, Npc npc) {
        long now = System.currentTimeMillis();
        // All reads and writes of RECENT_HITS and STRIKES happen inside a block synchronised on
        // that map.
        synchronized (RECENT_HITS) {
            // A newer hit on the same NPC replaces the older one, so only the latest attacker is
            // remembered per NPC.
            RECENT_HITS.put(npc.getGlobalID(), new RecentHit(player, now));
        }
    }

    private static Player recentAttacker(Npc npc) {
        long now = System.currentTimeMillis();
        synchronized (RECENT_HITS) {
            RecentHit hit = RECENT_HITS.get(npc.getGlobalID());
            if (hit == null) return null;
            // Stale entries are removed only here, when looked up after more than 2000 ms; an NPC
            // that is never damaged again keeps its entry.
            if (now - hit.time > CORRELATE_MS) {
                RECENT_HITS.remove(npc.getGlobalID());
                return null;
            }
            return hit.player;
        }
    }

    private static void processUnauthorized(BelnoNex plugin, Player player, Npc npc) {
        long now = System.currentTimeMillis();
        // The key pairs the trimmed player UID with the NPC's global ID, so strikes are counted
        // separately for each animal.
        String key = safe(player.getUID()) + ":" + npc.getGlobalID();
        int hitNumber;
        synchronized (STRIKES) {
            StrikeState state = STRIKES.get(key);
            // A fresh state has lastHit 0, so the dedupe check below never discards the first
            // strike after a reset.
            if (state == null || now - state.lastHit >= RESET_MS) {
                state = new StrikeState();
                STRIKES.put(key, state);
            }
            // Each deduplicated event also moves lastHit forward: events at 0, 200 and 400 ms
            // count as one strike, because each arrives within 250 ms of the one before.
            if (now - state.lastHit < DEDUPE_MS) {
                // Hit and damage callbacks often arrive together; keep the first hit only.
                state.lastHit = now;
                return;
            }
            state.count++;
            state.lastHit = now;
            // Copied inside the lock so the messaging below, done outside it, works from a
            // consistent value.
            hitNumber = state.count;
        }

        String attacker = safe(player.getName());
        String ownerUID = safe(plugin.protectionOwnerUid(npc));
        String ownerName = safe(plugin.protectionOwnerName(npc));
        String npcName = safe(plugin.protectionDisplayName(npc));
        // Fallback names keep the sentences readable when the plugin returns an empty name.
        if (npcName.isEmpty()) npcName = "Animal";
        if (ownerName.isEmpty()) ownerName = "its owner";

        // Warnings go out on strikes 1, 5, 10, 15 and so on, each with a randomly chosen template;
        // strikes 2 to 4, 6 to 9 and so on are blocked silently.
        if (hitNumber == 1 || hitNumber % 5 == 0) {
            String message = WARNINGS[ThreadLocalRandom.current().nextInt(WARNINGS.length)];
            ChatStyleFeature.send(player, format(message, attacker, ownerName, npcName));
        }

        // The owner is told once per strike series, on its first strike, and only when an owner
        // UID is known and that player is connected.
        if (hitNumber == 1 && !ownerUID.isEmpty()) {
            Player owner = findOnlinePlayer(ownerUID);
            if (owner != null) {
                String custom = customName(npc);
                // With a custom name the notice reads "harassing {X}"; without one it reads
                // "harassing your {X}".
                String notice = custom.isEmpty()
                    ? "{A} is harassing your {X}! Sounds like someone needs a swift kick to the rear..."
                    : "{A} is harassing {X}! Sounds like someone needs a swift kick to the rear...";
                ChatStyleFeature.send(owner, format(notice, attacker, ownerName, npcName));
            }
        }
    }

    private static Player findOnlinePlayer(String uid) {
        // Linear scan of the server's player list; a null list, or no connected player whose
        // trimmed UID matches, yields null.
        Player[] players = Server.getAllPlayers();
        if (players == null) return null;
        for (Player player : players) {
            if (player != null && player.isConnected() && uid.equals(safe(player.getUID()))) return player;
        }
        return null;
    }

    private static String customName(Npc npc) {
        try {
            // An absent attribute, a null value or any failure yields an empty string.
            if (!npc.hasPersistentAttribute("ab2.customName")) return "";
            Serializable v = npc.getPersistentAttribute("ab2.customName");
            return v == null ? "" : String.valueOf(v).trim();
        } catch (Throwable ignored) { return ""; }
    }

    private static String format(String template, String player, String owner, String npc) {
        // The whole text is bold and blue, and each recognised token is inserted escaped in orange
        // before blue is opened again. For example, "Hi {A}." with player "Bob" gives
        // "<b><color=#4AA3FF>Hi <color=#D97706>Bob</color><color=#4AA3FF>.</color></b>". Because
        // the result already holds the blue colour tag, ChatStyleFeature.send passes it on
        // unchanged.
        StringBuilder out = new StringBuilder("<b><color=").append(BLUE).append(">");
        int i = 0;
        while (i < template.length()) {
            int brace = template.indexOf('{', i);
            // A brace within the last two characters cannot begin a three-character token, so the
            // rest is copied as plain text.
            if (brace < 0 || brace + 2 >= template.length()) {
                out.append(escape(template.substring(i)));
                break;
            }
            out.append(escape(template.substring(i, brace)));
            String token = template.substring(brace, Math.min(brace + 3, template.length()));
            String replacement = "{A}".equals(token) ? player : "{O}".equals(token) ? owner : "{X}".equals(token) ? npc : null;
            if (replacement != null) {
                out.append("<color=").append(ORANGE).append(">").append(escape(replacement)).append("</color>")
                    .append("<color=").append(BLUE).append(">");
                i = brace + 3;
            } else {
                // An unrecognised brace, as in "{Z}", is copied literally and scanning resumes
                // right after it, so the text keeps "{Z}".
                out.append(escape(template.substring(brace, brace + 1)));
                i = brace + 1;
            }
        }
        out.append("</color></b>");
        return out.toString();
    }

    private static String escape(String s) {
        if (s == null) return "";
        // The ampersand is replaced first so the entities produced for < and > are not escaped a
        // second time; inserted names therefore cannot add markup of their own.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Used on every name and UID so null becomes "" and surrounding whitespace is ignored in
     * comparisons and keys.
     */
    private static String safe(String s) { return s == null ? "" : s.trim(); }

    private static final class StrikeState {
        int count;
        long lastHit;
    }

    private static final class RecentHit {
        final Player player;
        final long time;
        RecentHit(Player player, long time) {
            this.player = player;
            this.time = time;
        }
    }
}
