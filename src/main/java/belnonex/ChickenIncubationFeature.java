/*
 * Tracks eggs that players place as persistent world items, advances each one's incubation by real
 * elapsed time while a campfire sits within a distance band, and spawns an owned, fully tamed
 * chick once progress reaches the configured duration. install creates the single instance, loads
 * the config and the saved TSV state, registers the event handlers, matches saved records to eggs
 * now in the world, and starts a self-rescheduling tick. Records and floating status labels share
 * one placement key built from type, variant and rounded position. A per-owner bird count gates
 * hatching, resuming, and the static taming and transfer hooks.
 */
package belnonex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.risingworld.api.Plugin;
import net.risingworld.api.World;
import net.risingworld.api.events.EventMethod;
import net.risingworld.api.events.Listener;
import net.risingworld.api.events.player.PlayerConnectEvent;
import net.risingworld.api.events.player.PlayerPickupItemEvent;
import net.risingworld.api.events.player.world.PlayerPlaceItemEvent;
import net.risingworld.api.objects.Npc;
import net.risingworld.api.objects.Player;
import net.risingworld.api.objects.WorldItem;
import net.risingworld.api.utils.Vector3f;

/**
 * BelnoNex chicken incubation feature.
 *
 * - placed eggs incubate while a burning campfire is near, and hatch into Chick object 27
 * - hatched chicks immediately get the laying player's ownerUid
 * - max flock size blocks taming and possession changes, but does not remove birds
 * - if a player is at the bird cap, their laid eggs pause incubation until they cull/sell/lose enough birds
 * - eggs persist progress via chicken_incubation.properties / chicken_incubation_state.tsv in the plugin folder
 */
public final class ChickenIncubationFeature implements Listener {

    /**
     * Written on each hatched chick; ownerUid is what countOwnedBirds and hasOwner read to decide
     * whose flock a bird belongs to.
     */
    private static final String ATTR_OWNER_UID = "ab2.ownerUid";
    private static final String ATTR_OWNER_NAME = "ab2.ownerName";

    /**
     * A campfire closer than HOT_DISTANCE makes the egg too hot, and one from 2 up to 6 inclusive
     * keeps it incubating, so a fire at 1.5 units blocks progress even if another sits at 4.
     */
    private static final float HOT_DISTANCE = 2.0f;
    private static final float MAX_HEAT_DISTANCE = 6.0f;
    /**
     * Only the delay between ticks; the progress added each tick comes from the wall clock in
     * tick.
     */
    private static final float TICK_SECONDS = 1.0f;

    private enum HeatState { TOO_COLD, INCUBATING, TOO_HOT }

    private final Plugin plugin;
    /**
     * Keyed by placementKey, so a record belongs to a placement spot rather than to an item's
     * global ID.
     */
    private final Map<String, EggRecord> eggs = new ConcurrentHashMap<>();
    /**
     * Owners whose eggs are frozen because they hit the bird cap; tick removes an owner once their
     * count drops below the cap, and clears the whole set when the limit is disabled.
     */
    private final Set<String> pausedOwners = ConcurrentHashMap.newKeySet();
    /**
     * UIDs already told about the taming cap, so the message is sent once until their count falls
     * below the cap again.
     */
    private final Set<String> tameCapNotified = ConcurrentHashMap.newKeySet();
    /**
     * Uses the same keys as eggs; tick removes a label whose egg is no longer in the world or no
     * longer tracked.
     */
    private final Map<String, EggStatusLabel> eggLabels = new ConcurrentHashMap<>();

    /**
     * scheduleTick stops rescheduling once this is false.
     */
    private volatile boolean active = true;
    /**
     * Set at construction, so the first tick measures time since install, still subject to the 5
     * second cap.
     */
    private volatile long lastTickMs = System.currentTimeMillis();
    /** Staggers chick spawns so eggs do not all hatch on the same tick. */
    private volatile long nextHatchAllowedMs = 0L;
    /**
     * Starts at zero so the first tick that changes anything saves immediately.
     */
    private volatile long lastPeriodicSaveMs = 0L;

    /**
     * Defaults used until loadConfig replaces them with clamped values from the properties file.
     */
    private boolean flockLimitEnabled = true;
    private int maxBirdsPerPlayer = 30;
    // real-time milliseconds needed for an egg to hatch
    private long incubationDurationMs = 1_800_000L;
    // real-time pause between consecutive hatches (staggers chick spawns)
    private long hatchStaggerMs = 5_000L;

    private File configFile;
    private File stateFile;

    /**
     * Read by the static hooks; while it is null they return their pass-through results.
     */
    private static ChickenIncubationFeature INSTANCE;

    private ChickenIncubationFeature(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Order matters: loadConfig sets stateFile before loadState reads it, and records must be
     * loaded before reconcilePlacedEggs can match them.
     */
    public static void install(Plugin plugin) {
        // A second install call is ignored, so only one tick loop and one listener exist.
        if (plugin == null || INSTANCE != null) return;
        ChickenIncubationFeature feature = new ChickenIncubationFeature(plugin);
        INSTANCE = feature;
        feature.loadConfig();
        feature.loadState();
        plugin.registerEventListener(feature);
        feature.reconcilePlacedEggs();
        feature.scheduleTick();
        System.out.println("[BelnoNex] ChickenIncubationFeature v0.7.21 installed: "
                + "duration=" + (feature.incubationDurationMs / 1000) + "s"
                + ", hatch stagger=" + (feature.hatchStaggerMs / 1000) + "s"
                + ", flockLimit=" + (feature.flockLimitEnabled ? feature.maxBirdsPerPlayer : "OFF"));
    }

    @EventMethod
    public void onConnect(PlayerConnectEvent event) {
        // Reconnecting players need the labels resent and, if paused, a reminder of why their eggs
        // are not progressing.
        if (event == null || event.getPlayer() == null) return;
        Player player = event.getPlayer();
        syncEggLabelsToPlayer(player);
        if (pausedOwners.contains(player.getUID())) {
            send(player, "<b><color=#4AA3FF>Max flock size reached. Incubation of all eggs is paused. Either get rid of some birds, or cull your flock to resume incubation.</color></b>");
        }
    }

    @EventMethod
    public void onPlaceItem(PlayerPlaceItemEvent event) {
        // Only persistent placements are tracked, matching scanPersistentEggs, which ignores
        // non-persistent eggs.
        if (event == null || !event.isPersistent()) return;
        // Defensive: never let incubation tracking break egg placement.
        try {
            WorldItem item = event.getWorldItem();
            if (!isEgg(item)) return;
            Player player = event.getPlayer();
            if (player == null) return;
            // Resolve the placed persistent egg after it exists in the world.
            plugin.executeDelayed(0.25f, () -> {
                try {
                    // Rechecked because the egg may have been picked up or removed during the 0.25
                    // second delay.
                    if (item == null || !item.isValid() || !item.isPersistent() || !isEgg(item)) return;
                    String key = placementKey(item);
                    // Progress starts at zero and put replaces any record already at the same key,
                    // so an egg re-placed at exactly the same spot starts over; the placing player
                    // becomes the owner.
                    EggRecord record = new EggRecord(key, player.getUID(), player.getName(), 0L, item.getGlobalID());
                    eggs.put(key, record);
                    ensureEggLabel(key, item);
                    // Saved at once so a new egg survives a restart even before the periodic save
                    // runs.
                    saveState();
                    System.out.println("[BelnoNex] Incubation tracking started for egg " + item.getGlobalID() + " owner=" + player.getName());
                } catch (Throwable t) {
                    System.out.println("[BelnoNex] incubation place warning: " + t);
                }
            });
        } catch (Throwable t) {
            System.out.println("[BelnoNex] incubation place handler warning: " + t);
        }
    }

    @EventMethod
    public void onPickupItem(PlayerPickupItemEvent event) {
        if (event == null) return;
        try {
            WorldItem item = event.getItem();
            if (!isEgg(item) || !item.isPersistent()) return;
            String key = placementKey(item);
            // Dropping the record discards progress, so an egg picked up and placed again restarts
            // from zero.
            EggRecord removed = eggs.remove(key);
            if (removed != null) {
                removeEggLabel(key);
                saveState();
                System.out.println("[BelnoNex] Incubation reset by egg pickup gid=" + item.getGlobalID());
            }
        } catch (Throwable t) {
            System.out.println("[BelnoNex] incubation pickup handler warning: " + t);
        }
    }

    /**
     * The catch covers only tick, so the next tick is scheduled even when one throws.
     */
    private void scheduleTick() {
        if (!active) return;
        plugin.executeDelayed(TICK_SECONDS, () -> {
            try { tick(); } catch (Throwable t) { System.out.println("[BelnoNex] incubation tick warning: " + t); }
            scheduleTick();
        });
    }

    /**
     * Synchronized with loadState and saveState so the record set and the file are not changed
     * mid-write.
     */
    private synchronized void tick() {
        // Advance incubation by the actual elapsed real time (capped at 5 seconds),
        // not the requested delay.
        long nowMs = System.currentTimeMillis();
        long rawElapsed = nowMs - lastTickMs;
        // A negative gap (clock moved back) adds nothing, and a 12 second stall adds only 5
        // seconds, so a stalled server cannot jump eggs forward.
        long elapsedMs = Math.max(0L, Math.min(5_000L, rawElapsed));
        lastTickMs = nowMs;
        Map<String, WorldItem> currentEggs = scanPersistentEggs();
        boolean changed = false;

        // Owners below the cap are unpaused here, before records are processed, so their eggs
        // progress in this same tick.
        if (flockLimitEnabled) {
            for (String ownerUid : new ArrayList<>(pausedOwners)) {
                if (countOwnedBirds(ownerUid) < maxBirdsPerPlayer) {
                    pausedOwners.remove(ownerUid);
                    tameCapNotified.remove(ownerUid);
                    sendToUid(ownerUid, "<b><color=#4AA3FF>Flock size reduced. Egg incubation has resumed.</color></b>");
                }
            }
        } else if (!pausedOwners.isEmpty()) {
            pausedOwners.clear();
        }

        for (String key : new ArrayList<>(eggLabels.keySet())) {
            if (!currentEggs.containsKey(key) || !eggs.containsKey(key)) {
                removeEggLabel(key);
            }
        }

        List<EggRecord> ready = new ArrayList<>();
        // Each tracked egg is refreshed, its label updated, and its progress advanced; eggs at
        // full progress are collected for hatching.
        for (EggRecord record : eggs.values()) {
            WorldItem egg = currentEggs.get(record.key);
            // Records whose egg is not found are kept with progress unchanged, so an egg in an
            // unloaded area resumes when it reappears.
            if (egg == null || !egg.isValid()) continue;
            record.lastGid = egg.getGlobalID();

            HeatState heat = evaluateHeat(egg);
            // Recreates a label that was removed or failed to create earlier, then updates its
            // text for the current heat.
            ensureEggLabel(record.key, egg);
            updateEggLabel(record.key, heat);
            // Paused owners still see label updates, but their progress is frozen and their eggs
            // never reach the ready list while paused.
            if (flockLimitEnabled && pausedOwners.contains(record.ownerUid)) continue;

            // Only INCUBATING adds time; TOO_HOT and TOO_COLD hold progress without resetting it.
            // With a 1,800,000 ms duration, 1,799,000 plus 1,000 elapsed caps at 1,800,000 and the
            // egg becomes ready.
            if (heat == HeatState.INCUBATING && record.progressMs < incubationDurationMs) {
                record.progressMs = Math.min(incubationDurationMs, record.progressMs + elapsedMs);
                changed = true;
            }
            // A finished egg is ready regardless of its current heat, so it can hatch after the
            // fire goes out.
            if (record.progressMs >= incubationDurationMs) {
                ready.add(record);
            }
        }

        if (!ready.isEmpty() && nowMs >= nextHatchAllowedMs) {
            // Sorting by key gives a stable hatch order across ticks.
            ready.sort(Comparator.comparing(a -> a.key));
            for (EggRecord record : ready) {
                WorldItem egg = currentEggs.get(record.key);
                if (egg == null || !egg.isValid()) continue;
                // The cap is rechecked at hatch time since the owner may have gained birds since
                // the pause check.
                if (flockLimitEnabled) {
                    int owned = countOwnedBirds(record.ownerUid);
                    if (owned >= maxBirdsPerPlayer) {
                        if (pausedOwners.add(record.ownerUid)) {
                            sendToUid(record.ownerUid, "<b><color=#4AA3FF>Max flock size reached. Incubation of all eggs is paused. Either get rid of some birds, or cull your flock to resume incubation.</color></b>");
                        }
                        // Ends the whole hatch pass, so remaining ready eggs, including other
                        // owners', wait for a later tick.
                        break;
                    }
                }
                // A failed hatch leaves the record in place and moves on to the next ready egg.
                if (hatch(record, egg)) {
                    eggs.remove(record.key);
                    removeEggLabel(record.key);
                    // With the default 5,000 ms stagger, a hatch at time T blocks further hatches
                    // until T + 5,000.
                    nextHatchAllowedMs = nowMs + hatchStaggerMs;
                    changed = true;
                    break; // hatch at most one per stagger window
                }
            }
        }

        // Progress is saved at most once every 10 seconds, so up to that much progress can be lost
        // on a crash.
        if (changed && nowMs - lastPeriodicSaveMs >= 10_000L) {
            saveState();
            lastPeriodicSaveMs = nowMs;
        }
    }

    private boolean hatch(EggRecord record, WorldItem egg) {
        try {
            // The chick spawns 0.15 above the egg with the egg's rotation; a missing position or
            // spawn result reports failure without touching the egg.
            Vector3f pos = egg.getPosition();
            if (pos == null) return false;
            Vector3f spawn = new Vector3f();
            spawn.x = pos.x;
            spawn.y = pos.y + 0.15f;
            spawn.z = pos.z;
            Npc chick = World.spawnNpc((short) 27, 0, spawn, egg.getRotation());
            if (chick == null) return false;
            // Setting the owner attribute makes the chick count toward the owner's flock
            // immediately.
            chick.setPersistentAttribute(ATTR_OWNER_UID, record.ownerUid);
            chick.setPersistentAttribute(ATTR_OWNER_NAME, record.ownerName == null ? "" : record.ownerName);
            chick.setTaming(100.0f);
            try { chick.setName(""); } catch (Throwable ignored) {}
            ensureNameplate(chick);
            // The egg is destroyed only after the chick exists and is configured.
            egg.destroy(true);
            System.out.println("[BelnoNex] Egg hatched -> chick npcID=" + chick.getGlobalID() + " owner=" + record.ownerName);
            sendToUid(record.ownerUid, "<b><color=#4AA3FF>One of your incubating eggs has hatched!</color></b>");
            return true;
        } catch (Throwable t) {
            System.out.println("[BelnoNex] hatch failed: " + t);
            return false;
        }
    }

    private void ensureNameplate(Npc npc) {
        try {
            // Nameplate helpers are private in BelnoNex, so they are reached by reflection.
            // This only works if plugin is an BelnoNex instance; otherwise it just logs a
            // warning.
            Method ensure = BelnoNex.class.getDeclaredMethod("ensureNameplate", Npc.class);
            ensure.setAccessible(true);
            // Invoked with plugin as the receiver, so both calls depend on plugin being a BelnoNex
            // at runtime.
            ensure.invoke(plugin, npc);

            Method sync = BelnoNex.class.getDeclaredMethod("syncNameplateToPlayers", Npc.class);
            sync.setAccessible(true);
            sync.invoke(plugin, npc);
        } catch (Throwable t) {
            System.out.println("[BelnoNex] chick nameplate warning: " + t);
        }
    }

    /**
     * Looks up the egg's chunk through reflection, scans every object in it and its eight
     * neighbours, and classifies the nearest-band campfire result; any TOO_HOT hit wins over warm
     * ones.
     */
    private HeatState evaluateHeat(WorldItem egg) {
        Vector3f eggPos = egg == null ? null : egg.getPosition();
        if (eggPos == null) return HeatState.TOO_COLD;
        boolean tooHot = false;
        boolean warm = false;
        try {
            Class<?> chunkUtils = Class.forName("net.risingworld.api.utils.Utils$ChunkUtils");
            Method getX = chunkUtils.getMethod("getChunkPositionX", float.class);
            Method getZ = chunkUtils.getMethod("getChunkPositionZ", float.class);
            int cx = ((Number) getX.invoke(null, eggPos.x)).intValue();
            int cz = ((Number) getZ.invoke(null, eggPos.z)).intValue();
            Method getChunk = World.class.getMethod("getChunk", int.class, int.class);
            // Check the egg's chunk and neighbors.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Chunks that are not available are skipped, so a campfire in one of them does
                    // not count.
                    Object chunk = getChunk.invoke(null, cx + dx, cz + dz);
                    if (chunk == null) continue;
                    Method getAllObjects = chunk.getClass().getMethod("getAllObjects");
                    Object objectsValue = getAllObjects.invoke(chunk);
                    if (!(objectsValue instanceof Object[])) continue;
                    for (Object obj : (Object[]) objectsValue) {
                        if (obj == null || !isCampfireObject(obj)) continue;
                        // Only campfires whose getStatus returns 1 are considered; any other
                        // status is ignored.
                        int status = ((Number) obj.getClass().getMethod("getStatus").invoke(obj)).intValue();
                        if (status != 1) continue;
                        Object pos = obj.getClass().getMethod("getWorldPosition").invoke(obj);
                        float dist = distance(eggPos, (Vector3f) pos);
                        if (dist < HOT_DISTANCE) tooHot = true;
                        else if (dist <= MAX_HEAT_DISTANCE) warm = true;
                    }
                }
            }
        } catch (Throwable t) {
            // On failure the flags gathered so far still decide, so an error before any campfire
            // is seen yields TOO_COLD.
            System.out.println("[BelnoNex] heat evaluation warning: " + t);
        }
        if (tooHot) return HeatState.TOO_HOT;
        if (warm) return HeatState.INCUBATING;
        return HeatState.TOO_COLD;
    }

    /**
     * Two eggs with the same placement key collapse to one entry, and the later one in the item
     * list wins.
     */
    private Map<String, WorldItem> scanPersistentEggs() {
        Map<String, WorldItem> out = new HashMap<>();
        try {
            Object value = World.class.getMethod("getAllItems").invoke(null);
            if (!(value instanceof Object[])) return out;
            for (Object obj : (Object[]) value) {
                if (!(obj instanceof WorldItem)) continue;
                WorldItem item = (WorldItem) obj;
                if (!isEgg(item) || !item.isPersistent()) continue;
                out.put(placementKey(item), item);
            }
        } catch (Throwable t) {
            System.out.println("[BelnoNex] persistent egg scan warning: " + t);
        }
        return out;
    }

    /**
     * Unmatched records are kept rather than dropped, so their eggs can be matched in a later
     * tick.
     */
    private void reconcilePlacedEggs() {
        Map<String, WorldItem> current = scanPersistentEggs();
        int matched = 0;
        for (EggRecord record : eggs.values()) {
            WorldItem egg = current.get(record.key);
            if (egg != null) {
                record.lastGid = egg.getGlobalID();
                ensureEggLabel(record.key, egg);
                matched++;
            }
        }
        System.out.println("[BelnoNex] Incubation state loaded: " + eggs.size() + " tracked eggs, " + matched + " currently matched.");
    }

    /**
     * Reads the properties file, clamps each value, and writes the effective values back so the
     * file always shows what is in use.
     */
    private void loadConfig() {
        try {
            File dir = new File(plugin.getPath());
            if (!dir.exists()) dir.mkdirs();
            configFile = new File(dir, "chicken_incubation.properties");
            Properties p = new Properties();
            if (configFile.isFile()) {
                try (InputStream in = new FileInputStream(configFile)) { p.load(in); }
            }
            flockLimitEnabled = parseBool(p.getProperty("flockLimitEnabled"), true);
            maxBirdsPerPlayer = clampInt(parseInt(p.getProperty("maxBirdsPerPlayer"), 30), 1, 500);
            // Clamped to 5..86400, so 2 becomes 5 and 100000 becomes 86400; the default 1800 gives
            // 1,800,000 ms.
            int secs = clampInt(parseInt(p.getProperty("incubationSeconds"), 1800), 5, 86400);
            incubationDurationMs = secs * 1000L;
            // Clamped to 1..300 seconds, default 5 giving 5,000 ms between hatches.
            int staggerSecs = clampInt(parseInt(p.getProperty("hatchStaggerSeconds"), 5), 1, 300);
            hatchStaggerMs = staggerSecs * 1000L;
            p.setProperty("flockLimitEnabled", Boolean.toString(flockLimitEnabled));
            p.setProperty("maxBirdsPerPlayer", Integer.toString(maxBirdsPerPlayer));
            // incubationSeconds supersedes the old minute-based key; drop the stale value.
            p.remove("incubationMinutes");
            p.setProperty("incubationSeconds", Integer.toString(secs));
            p.setProperty("hatchStaggerSeconds", Integer.toString(staggerSecs));
            try (OutputStream out = new FileOutputStream(configFile)) {
                p.store(out, "BelnoNex chicken incubation / server safety");
            }
            // Set only after the config has been written; if any config step throws, the catch
            // places the state file in the working directory instead.
            stateFile = new File(dir, "chicken_incubation_state.tsv");
        } catch (Throwable t) {
            System.out.println("[BelnoNex] incubation config warning: " + t);
            File dir = new File(".");
            stateFile = new File(dir, "chicken_incubation_state.tsv");
        }
    }

    /**
     * Each non-comment line is key, base64 owner UID, base64 owner name, progress and last global
     * ID, separated by tabs.
     */
    private synchronized void loadState() {
        if (stateFile == null || !stateFile.isFile()) return;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(stateFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) continue;
                // The limit of 5 keeps any extra tabs inside the last field rather than splitting
                // further.
                String[] parts = line.split("\\t", 5);
                if (parts.length < 5) continue;
                // Unparseable progress falls back to 0 and a bad global ID to -1; a repeated key
                // replaces the earlier record.
                EggRecord record = new EggRecord(parts[0],
                        decode(parts[1]),
                        decode(parts[2]),
                        parseLong(parts[3], 0L),
                        parseLong(parts[4], -1L));
                eggs.put(record.key, record);
            }
        } catch (Throwable t) {
            System.out.println("[BelnoNex] incubation state load warning: " + t);
        }
    }

    /**
     * Writes every record to a temporary file first, then swaps it in by rename, falling back to
     * copying its contents over the state file.
     */
    private synchronized void saveState() {
        if (stateFile == null) return;
        try {
            File tmp = new File(stateFile.getParentFile(), stateFile.getName() + ".tmp");
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8))) {
                // The header starts with # so loadState skips it.
                pw.println("# key\townerUid(base64)\townerName(base64)\tprogressMs\tlastGid");
                List<EggRecord> list = new ArrayList<>(eggs.values());
                list.sort(Comparator.comparing(a -> a.key));
                for (EggRecord r : list) {
                    // Owner fields are base64 so tabs or newlines in a name cannot break the
                    // column layout.
                    pw.println(r.key + "\t" + encode(r.ownerUid) + "\t" + encode(r.ownerName) + "\t" + r.progressMs + "\t" + r.lastGid);
                }
            }
            if (stateFile.exists() && !stateFile.delete()) {
                // Keep going; the rename or the fallback copy below may still succeed.
            }
            if (!tmp.renameTo(stateFile)) {
                // Fallback copy if rename fails.
                try (InputStream in = new FileInputStream(tmp); OutputStream out = new FileOutputStream(stateFile)) {
                    in.transferTo(out);
                }
                // The temporary file is removed after a copy; after a successful rename it no
                // longer exists.
                tmp.delete();
            }
        } catch (Throwable t) {
            System.out.println("[BelnoNex] incubation state save warning: " + t);
        }
    }

    /**
     * Caps the taming target for unowned chickens (not chicks) when the player is at the bird cap;
     * in every other case the requested target is returned unchanged.
     */
    public static float adjustChickenTamingTarget(Player player, Npc npc, float requestedTarget) {
        ChickenIncubationFeature f = INSTANCE;
        if (f == null || !f.flockLimitEnabled) return requestedTarget;
        if (player == null || npc == null || !isChicken(npc)) return requestedTarget;
        // Birds that already have an owner are never capped here.
        if (hasOwner(npc)) return requestedTarget;
        String uid = player.getUID();
        int owned = f.countOwnedBirds(uid);
        if (owned >= f.maxBirdsPerPlayer) {
            if (f.tameCapNotified.add(uid)) {
                f.send(player, "<color=orange>Max flock size reached. You already have " + f.maxBirdsPerPlayer + " birds. Reduce your flock before taming another.</color>");
            }
            // Cap just below full taming so the chicken does not become tamed.
            return Math.min(requestedTarget, 98.9f);
        }
        // Falling below the cap resets the notice so the player hears it again the next time they
        // hit the cap.
        f.tameCapNotified.remove(uid);
        return requestedTarget;
    }

    /**
     * Returns true to block giving a bird to a player who is already at the cap; a transfer to the
     * bird's current owner is never blocked.
     */
    public static boolean blockChickenTransfer(Player sender, Npc npc, Player targetPlayer) {
        ChickenIncubationFeature f = INSTANCE;
        if (f == null || !f.flockLimitEnabled || npc == null || targetPlayer == null || !isBird(npc)) return false;
        String currentOwner = ownerUid(npc);
        if (targetPlayer.getUID().equals(currentOwner)) return false;
        int owned = f.countOwnedBirds(targetPlayer.getUID());
        if (owned >= f.maxBirdsPerPlayer) {
            if (sender != null) {
                f.send(sender, "<b><color=#4AA3FF>This player already has the maximum number of birds allowed on this server.</color></b>");
            }
            return true;
        }
        return false;
    }

    /**
     * Walks every NPC in the world on each call, counting living chickens and chicks whose owner
     * attribute equals the UID.
     */
    private int countOwnedBirds(String ownerUid) {
        // A blank UID counts zero birds, so an owner with a blank UID is never over the cap.
        if (ownerUid == null || ownerUid.isBlank()) return 0;
        int count = 0;
        try {
            Npc[] npcs = World.getAllNpcs();
            if (npcs != null) {
                for (Npc npc : npcs) {
                    if (npc == null || npc.isDead() || !isBird(npc)) continue;
                    if (ownerUid.equals(ownerUid(npc))) count++;
                }
            }
        } catch (Throwable t) {
            System.out.println("[BelnoNex] flock count warning: " + t);
        }
        return count;
    }

    private static boolean isBird(Npc npc) {
        return isChicken(npc) || isChick(npc);
    }

    private static boolean isChicken(Npc npc) {
        return npcDefName(npc, "chicken");
    }

    private static boolean isChick(Npc npc) {
        return npcDefName(npc, "chick");
    }

    /**
     * Compares the NPC definition's public name field to wanted, trimmed and case-insensitively;
     * any reflection failure counts as no match.
     */
    private static boolean npcDefName(Npc npc, String wanted) {
        if (npc == null) return false;
        try {
            Object def = npc.getClass().getMethod("getDefinition").invoke(npc);
            if (def == null) return false;
            Object name = def.getClass().getField("name").get(def);
            return name != null && wanted.equalsIgnoreCase(String.valueOf(name).trim());
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean hasOwner(Npc npc) {
        return !ownerUid(npc).isBlank();
    }

    /**
     * Returns a trimmed string, or empty when the attribute is absent, null or unreadable, so
     * callers can compare without null checks.
     */
    private static String ownerUid(Npc npc) {
        try {
            if (npc == null || !npc.hasPersistentAttribute(ATTR_OWNER_UID)) return "";
            Serializable s = npc.getPersistentAttribute(ATTR_OWNER_UID);
            return s == null ? "" : String.valueOf(s).trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Creates one billboard Text3D per key, starting as "Too cold" and placed 0.35 above the egg;
     * an existing label for the key is left as is.
     */
    private void ensureEggLabel(String key, WorldItem egg) {
        if (key == null || egg == null || eggLabels.containsKey(key)) return;
        try {
            Class<?> textClass = Class.forName("net.risingworld.api.worldelements.Text3D");
            Object text = textClass.getConstructor(String.class).newInstance("<b>Too cold</b>");
            invokeIfPresent(text, "setBillboard", new Class<?>[]{boolean.class}, true);
            invokeIfPresent(text, "setAlwaysVisible", new Class<?>[]{boolean.class}, true);
            invokeIfPresent(text, "setFontSize", new Class<?>[]{float.class}, 1.125f);
            invokeIfPresent(text, "setFontColor", new Class<?>[]{int.class}, 0xBFFFFF);
            Vector3f pos = egg.getPosition();
            if (pos != null) {
                invokeIfPresent(text, "setLocalPosition", new Class<?>[]{float.class, float.class, float.class}, pos.x, pos.y + 0.35f, pos.z);
            }
            EggStatusLabel label = new EggStatusLabel(text);
            eggLabels.put(key, label);
            // Shown to all connected players right away; later joiners get it through onConnect.
            syncEggLabelToAllPlayers(label);
        } catch (Throwable t) {
            System.out.println("[BelnoNex] egg status label create warning: " + t);
        }
    }

    private void updateEggLabel(String key, HeatState heat) {
        EggStatusLabel label = eggLabels.get(key);
        if (label == null) return;
        String msg;
        if (heat == HeatState.TOO_HOT) {
            msg = "<b>Too hot</b>";
        } else if (heat == HeatState.INCUBATING) {
            EggRecord record = eggs.get(key);
            int pct;
            if (record == null) {
                pct = 0;
            } else {
                // Progress 900,000 of 1,800,000 gives 50; the Math.max guard avoids dividing by
                // zero and the min keeps the value at 100 or below.
                pct = (int) Math.min((record.progressMs * 100L) / Math.max(1L, incubationDurationMs), 100L);
            }
            msg = "<b>Incubating--" + pct + "%</b>";
        } else {
            msg = "<b>Too cold</b>";
        }
        // The colour is reapplied every tick, while the text is sent only when it differs from the
        // last one set.
        invokeIfPresent(label.text, "setFontColor", new Class<?>[]{int.class}, heat == HeatState.TOO_HOT ? 0xFF1744FF : (heat == HeatState.INCUBATING ? 0xFF00FF : 0xBFFFFF));
        if (msg.equals(label.lastText)) return;
        label.lastText = msg;
        invokeIfPresent(label.text, "setText", new Class<?>[]{String.class}, msg);
    }

    private void syncEggLabelsToPlayer(Player player) {
        if (player == null) return;
        for (EggStatusLabel label : eggLabels.values()) {
            // A joining player sees no labels yet, so one seen before a disconnect is added again.
            label.viewers.remove(player.getUID());
            addLabelToPlayer(label, player);
        }
    }

    /**
     * Player failures are handled per player inside addLabelToPlayer; a failure here only stops
     * this sync pass.
     */
    private void syncEggLabelToAllPlayers(EggStatusLabel label) {
        try {
            Class<?> serverClass = Class.forName("net.risingworld.api.Server");
            Object value = serverClass.getMethod("getAllPlayers").invoke(null);
            if (!(value instanceof Object[])) return;
            for (Object obj : (Object[]) value) {
                if (obj instanceof Player) addLabelToPlayer(label, (Player) obj);
            }
        } catch (Throwable t) {
            System.out.println("[BelnoNex] egg status label sync warning: " + t);
        }
    }

    /**
     * The viewers set stops the same label being added twice to one player; a failed add takes the
     * UID back out so a later sync can retry.
     */
    private void addLabelToPlayer(EggStatusLabel label, Player player) {
        try {
            if (!player.isConnected()) return;
            String uid = player.getUID();
            if (uid == null || !label.viewers.add(uid)) return;
            Class<?> gameObjectClass = Class.forName("net.risingworld.api.worldelements.GameObject");
            Method addGameObject = player.getClass().getMethod("addGameObject", gameObjectClass);
            addGameObject.invoke(player, label.text);
        } catch (Throwable t) {
            try { label.viewers.remove(player.getUID()); } catch (Throwable ignored) {}
            System.out.println("[BelnoNex] egg status label add warning: " + t);
        }
    }

    /**
     * Removes the label from the map first, then from every online player regardless of the
     * viewers set, ignoring any player that fails.
     */
    private void removeEggLabel(String key) {
        EggStatusLabel label = eggLabels.remove(key);
        if (label == null) return;
        try {
            Class<?> serverClass = Class.forName("net.risingworld.api.Server");
            Class<?> gameObjectClass = Class.forName("net.risingworld.api.worldelements.GameObject");
            Object value = serverClass.getMethod("getAllPlayers").invoke(null);
            if (value instanceof Object[]) {
                for (Object obj : (Object[]) value) {
                    if (!(obj instanceof Player)) continue;
                    try {
                        Method removeGameObject = obj.getClass().getMethod("removeGameObject", gameObjectClass);
                        removeGameObject.invoke(obj, label.text);
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * getMethod needs the exact parameter types given, so a primitive mismatch finds nothing; any
     * failure returns null silently.
     */
    private static Object invokeIfPresent(Object target, String methodName, Class<?>[] parameterTypes, Object... args) {
        if (target == null) return null;
        try {
            Method m = target.getClass().getMethod(methodName, parameterTypes);
            return m.invoke(target, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Offline or unknown UIDs resolve to no Player, so the message is dropped.
     */
    private void sendToUid(String uid, String message) {
        try {
            Class<?> serverClass = Class.forName("net.risingworld.api.Server");
            Object value = serverClass.getMethod("getPlayerByUID", String.class).invoke(null, uid);
            if (value instanceof Player) send((Player) value, message);
        } catch (Throwable ignored) {}
    }

    private void send(Player player, String message) {
        try { player.getClass().getMethod("sendTextMessage", String.class).invoke(player, message); } catch (Throwable ignored) {}
    }

    /**
     * An egg is any world item whose trimmed name is "egg", ignoring case.
     */
    private static boolean isEgg(WorldItem item) {
        try {
            return item != null && "egg".equalsIgnoreCase(String.valueOf(item.getName()).trim());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Position is rounded to thousandths, so an egg of type T, variant V at (12.5, 40.0, -7.25)
     * gets key "T:V:12500:40000:-7250"; eggs within half a thousandth share a key.
     */
    private static String placementKey(WorldItem item) {
        Vector3f p = item.getPosition();
        long qx = Math.round(p.x * 1000.0f);
        long qy = Math.round(p.y * 1000.0f);
        long qz = Math.round(p.z * 1000.0f);
        return item.getTypeID() + ":" + item.getVariant() + ":" + qx + ":" + qy + ":" + qz;
    }

    private static boolean isCampfireObject(Object obj) {
        try {
            Object def = obj.getClass().getMethod("getDefinition").invoke(obj);
            Object name = def == null ? null : def.getClass().getField("name").get(def);
            return name != null && "campfire".equalsIgnoreCase(String.valueOf(name).trim());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A null position gives Float.MAX_VALUE, which falls outside both distance bands and is
     * ignored.
     */
    private static float distance(Vector3f a, Vector3f b) {
        if (a == null || b == null) return Float.MAX_VALUE;
        float dx = a.x - b.x;
        float dy = a.y - b.y;
        float dz = a.z - b.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * URL-safe alphabet without padding; null is stored as an empty string.
     */
    private static String encode(String value) {
        if (value == null) value = "";
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Malformed input decodes to an empty string rather than failing the load.
     */
    private static String decode(String value) {
        try {
            return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Null or non-numeric input returns the default.
     */
    private static int parseInt(String raw, int def) {
        try { return Integer.parseInt(raw); } catch (Throwable ignored) { return def; }
    }

    private static long parseLong(String raw, long def) {
        try { return Long.parseLong(raw); } catch (Throwable ignored) { return def; }
    }

    /**
     * A missing value uses the default; any present value other than "true" in any case reads as
     * false.
     */
    private static boolean parseBool(String raw, boolean def) {
        return raw == null ? def : Boolean.parseBoolean(raw);
    }

    private static int clampInt(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Holds a Text3D together with the UIDs of players who were sent it and the last text applied.
     */
    private static final class EggStatusLabel {
        final Object text;
        final Set<String> viewers = ConcurrentHashMap.newKeySet();
        /**
         * Starts empty so the first update always sets the text.
         */
        volatile String lastText = "";
        EggStatusLabel(Object text) { this.text = text; }
    }

    /**
     * Persistent incubation state for one placement key; owner fields are fixed at placement,
     * while progress and last global ID change during ticks.
     */
    private static final class EggRecord {
        final String key;
        final String ownerUid;
        final String ownerName;
        volatile long progressMs;
        volatile long lastGid;

        EggRecord(String key, String ownerUid, String ownerName, long progressMs, long lastGid) {
            this.key = key;
            this.ownerUid = ownerUid == null ? "" : ownerUid;
            this.ownerName = ownerName == null ? "" : ownerName;
            // Negative progress from a corrupted state line is clamped to zero.
            this.progressMs = Math.max(0L, progressMs);
            this.lastGid = lastGid;
        }
    }
}
