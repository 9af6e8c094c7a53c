/*
 * Adds a chicken interaction shortcut and egg diagnostics to the BelnoNex plugin. A single
 * instance registers as an event listener and starts a loop that runs every 0.1 seconds. For each
 * prepared player, the loop picks the nearest owned chicken that the player may manage within 2.5
 * units. It stores that chicken's global ID and shows a hidden "Interact (N)" label. Pressing N
 * checks that target again and opens the plugin's private animal menu through reflection. All
 * per-player state lives in three concurrent maps keyed by player UID, filled on connect and
 * cleared on disconnect.
 */
package belnonex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.risingworld.api.Plugin;
import net.risingworld.api.World;
import net.risingworld.api.events.EventMethod;
import net.risingworld.api.events.Listener;
import net.risingworld.api.events.player.PlayerConnectEvent;
import net.risingworld.api.events.player.PlayerDisconnectEvent;
import net.risingworld.api.events.player.PlayerKeyEvent;
import net.risingworld.api.events.player.PlayerPickupItemEvent;
import net.risingworld.api.events.player.world.PlayerPlaceItemEvent;
import net.risingworld.api.objects.Npc;
import net.risingworld.api.objects.Player;
import net.risingworld.api.objects.WorldItem;
import net.risingworld.api.ui.UIElement;
import net.risingworld.api.ui.UILabel;
import net.risingworld.api.ui.style.Pivot;
import net.risingworld.api.ui.style.TextAnchor;
import net.risingworld.api.utils.Key;
import net.risingworld.api.utils.Vector3f;

public final class ChickenMenuFeature implements Listener {

    /**
     * Set once by install; a non-null value makes later install calls return without doing
     * anything.
     */
    private static ChickenMenuFeature INSTANCE;

    private static final float RANGE = 2.5f;
    /**
     * Squared radius (2.5 × 2.5 = 6.25), so distance checks can compare squared lengths without a
     * square root.
     */
    private static final float RANGE2 = RANGE * RANGE;
    /**
     * Delay in seconds between proximity scans; each scan schedules the next one.
     */
    private static final float LOOP_SECONDS = 0.10f;

    private final Plugin plugin;
    /**
     * The player's prompt label; its keys are also the set of players the loop scans.
     */
    private final ConcurrentHashMap<String, UILabel> prompts = new ConcurrentHashMap<>();
    /**
     * Global ID of the chicken each player would open with N, rewritten on every scan.
     */
    private final ConcurrentHashMap<String, Long> targets = new ConcurrentHashMap<>();
    /**
     * Marks players whose N key is already registered, so registration happens once per
     * connection.
     */
    private final ConcurrentHashMap<String, Boolean> prepared = new ConcurrentHashMap<>();
    /**
     * Checked before each reschedule; once false, the proximity loop ends after its current run.
     */
    private volatile boolean active = true;

    private ChickenMenuFeature(Plugin plugin) {
        this.plugin = plugin;
    }

    public static void install(Plugin plugin) {
        // A null plugin or an existing instance makes this a no-op, so the listener and loop are
        // never registered twice.
        if (plugin == null || INSTANCE != null) return;
        INSTANCE = new ChickenMenuFeature(plugin);
        plugin.registerEventListener(INSTANCE);
        // The loop is started after the listener is registered, and the incubation feature is
        // installed last.
        INSTANCE.scheduleLoop();
        ChickenIncubationFeature.install(plugin);
        System.out.println("[BelnoNex] ChickenMenuFeature v0.7.21 installed - production chicken husbandry.");
    }

    @EventMethod
    public void onConnect(PlayerConnectEvent event) {
        Player player = event == null ? null : event.getPlayer();
        if (player != null) preparePlayer(player);
    }

    @EventMethod
    public void onDisconnect(PlayerDisconnectEvent event) {
        Player player = event == null ? null : event.getPlayer();
        if (player == null) return;
        prompts.remove(player.getUID());
        targets.remove(player.getUID());
        prepared.remove(player.getUID());
    }

    @EventMethod
    public void onKey(PlayerKeyEvent event) {
        // Only key presses count; releases arrive with isPressed false and are ignored.
        if (event == null || !event.isPressed()) return;
        Player player = event.getPlayer();
        if (player == null || !player.isConnected()) return;
        if (event.getKey() != Key.N) return;
        // The target can be up to one loop period old, so the checks below test again whether it
        // is alive, is a chicken, is in range and may be managed before the menu opens.
        Long targetId = targets.get(player.getUID());
        if (targetId == null) return;
        Npc npc = findNpc(targetId);
        if (npc == null || npc.isDead() || !isChicken(npc)) return;
        if (distanceSquared(player, npc) > RANGE2) return;
        if (!canManage(player, npc)) return;

        try {
            // The menu method is private on BelnoNex, so it is reached by reflection and the
            // call depends on its exact name and parameter types.
            Method m = BelnoNex.class.getDeclaredMethod("showAnimalMenu", Player.class, Npc.class);
            m.setAccessible(true);
            // Method.invoke throws if plugin is not a BelnoNex instance; the catch below logs it
            // and no menu opens.
            m.invoke(plugin, player, npc);
            System.out.println("[BelnoNex] CHICKEN MENU OPEN player=" + player.getName() + ", npcID=" + npc.getGlobalID());
        } catch (Throwable t) {
            System.out.println("[BelnoNex] chicken menu open failed: " + t);
        }
    }

    /**
     * Shows the egg and hatching info on the BREED menu screen for a chicken.
     * Returns false when the arguments don't describe a chicken, true otherwise.
     */
    public static boolean showChickenBreedInfo(Plugin plugin, Player player, Npc chicken) {
        // Returning false tells the caller this is not a chicken, so the caller's own handling can
        // run instead.
        if (plugin == null || player == null || chicken == null || !isChicken(chicken)) return false;
        try {
            Method canManage = BelnoNex.class.getDeclaredMethod("canManage", Player.class, Npc.class);
            canManage.setAccessible(true);
            // A player who may not manage the chicken sees nothing, but true is still returned so
            // the caller treats the chicken as handled.
            if (!Boolean.TRUE.equals(canManage.invoke(plugin, player, chicken))) return true;

            Method closeMenu = BelnoNex.class.getDeclaredMethod("closeAnimalMenu", Player.class);
            closeMenu.setAccessible(true);
            // Any open animal menu is closed before the new shell is built, so only one menu is
            // shown at a time.
            closeMenu.invoke(plugin, player);

            Class<?> menuScreenClass = Class.forName("belnonex.BelnoNex$MenuScreen");
            // Resolves the nested enum constant by its name; an unknown name throws and is logged
            // by the catch.
            Object breedScreen = Enum.valueOf(menuScreenClass.asSubclass(Enum.class), "BREED");
            Method createShell = BelnoNex.class.getDeclaredMethod("createMenuShell", Player.class, Npc.class, menuScreenClass);
            createShell.setAccessible(true);
            Object shell = createShell.invoke(plugin, player, chicken, breedScreen);

            // The shell must have fields named root, title, subtitle and backButton; a missing one
            // throws and aborts the screen before anything is added to the player.
            Class<?> shellClass = shell.getClass();
            Field rootField = shellClass.getDeclaredField("root");
            Field titleField = shellClass.getDeclaredField("title");
            Field subtitleField = shellClass.getDeclaredField("subtitle");
            Field backButtonField = shellClass.getDeclaredField("backButton");
            rootField.setAccessible(true);
            titleField.setAccessible(true);
            subtitleField.setAccessible(true);
            backButtonField.setAccessible(true);

            UIElement root = (UIElement) rootField.get(shell);
            UILabel title = (UILabel) titleField.get(shell);
            UILabel subtitle = (UILabel) subtitleField.get(shell);
            title.setText("EGGS & HATCHING");
            subtitle.setText("Chicken Husbandry");

            // All three text blocks and the BACK button are centered on x = 380, for example 120 +
            // 520 / 2 = 380 and 315 + 130 / 2 = 380.
            addBoldOrangeLabel(root,
                    "A healthy hen will naturally produce eggs\nover time.",
                    120f, 145f, 520f, 48f, 18f);
            addBoldOrangeLabel(root,
                    "Fresh eggs are useful food, but they can also\nbecome the beginning of a new flock.",
                    105f, 202f, 550f, 58f, 17f);
            addBoldOrangeLabel(root,
                    "Place an egg near a suitable heat source.\nGiven enough time, it may incubate and hatch\ninto a baby chick.",
                    100f, 270f, 560f, 78f, 17f);

            Method addButton = BelnoNex.class.getDeclaredMethod("addMenuButton", UIElement.class, String.class, float.class, float.class, float.class, float.class);
            addButton.setAccessible(true);
            // The button returned by addMenuButton is written into the shell's backButton field.
            backButtonField.set(shell, addButton.invoke(plugin, root, "BACK", 315f, 378f, 130f, 40f));

            Field animalMenusField = BelnoNex.class.getDeclaredField("animalMenus");
            animalMenusField.setAccessible(true);
            ((Map<String, Object>) animalMenusField.get(plugin)).put(player.getUID(), shell);
            player.addUIElement(root);
            // The cursor is shown so the BACK button can be clicked.
            player.setMouseCursorVisible(true);
            System.out.println("[BelnoNex] CHICKEN EGG INFO OPEN player=" + player.getName() + ", npcID=" + chicken.getGlobalID());
        } catch (Throwable t) {
            System.out.println("[BelnoNex] chicken egg info screen failed: " + t);
        }
        return true;
    }

    /**
     * Draws the text twice in the same color, the first copy one unit to the right, which thickens
     * the strokes. Both labels are unpickable so clicks pass through them.
     */
    private static void addBoldOrangeLabel(UIElement parent, String text, float x, float y, float w, float h, float size) {
        UILabel shadow = new UILabel(text);
        shadow.setPosition(x + 1f, y, false);
        shadow.setSize(w, h, false);
        shadow.setFontSize(size);
        shadow.setFontColor(0.95f, 0.55f, 0.16f, 1.0f);
        shadow.setTextAlign(TextAnchor.MiddleCenter);
        shadow.setPickable(false);
        parent.addChild(shadow);

        UILabel label = new UILabel(text);
        label.setPosition(x, y, false);
        label.setSize(w, h, false);
        label.setFontSize(size);
        label.setFontColor(0.95f, 0.55f, 0.16f, 1.0f);
        label.setTextAlign(TextAnchor.MiddleCenter);
        label.setPickable(false);
        parent.addChild(label);
    }

    // Diagnostic logging for eggs being placed and picked up.
    @EventMethod
    public void onPlaceItem(PlayerPlaceItemEvent event) {
        // Only items whose name is "egg" are logged; any failure is caught so item placement is
        // never interrupted.
        if (event == null) return;
        try {
            WorldItem item = event.getWorldItem();
            if (!isEgg(item)) return;
            logWorldEgg("PLACE", event.getPlayer(), item, "eventPersistent=" + event.isPersistent());
            // A second log entry 0.25 seconds later records the egg's state after placement has
            // settled, tagged PLACE+250ms.
            plugin.executeDelayed(0.25f, () -> {
                try { logWorldEgg("PLACE+250ms", event.getPlayer(), item, "eventPersistent=" + event.isPersistent()); } catch (Throwable ignored) {}
            });
        } catch (Throwable t) {
            System.out.println("[BelnoNex] egg place diagnostic failed: " + t);
        }
    }

    @EventMethod
    public void onPickupItem(PlayerPickupItemEvent event) {
        if (event == null) return;
        try {
            WorldItem item = event.getItem();
            if (!isEgg(item)) return;
            logWorldEgg("PICKUP", event.getPlayer(), item, "");
        } catch (Throwable t) {
            System.out.println("[BelnoNex] egg pickup diagnostic failed: " + t);
        }
    }

    private void runIncubationDiagnostic(Player player) {
        try {
            // getAllItems is looked up by reflection; a result that is not an array gives a count
            // of 0.
            Object list = World.class.getMethod("getAllItems").invoke(null);
            int count = 0;
            if (list instanceof Object[]) {
                for (Object o : (Object[]) list) {
                    if (!(o instanceof WorldItem)) continue;
                    WorldItem item = (WorldItem) o;
                    // Only persistent eggs are counted and checked for nearby campfires.
                    if (!isEgg(item) || !item.isPersistent()) continue;
                    count++;
                    logWorldEgg("SCAN", player, item, "");
                    scanCampfiresForEgg(player, item);
                }
            }
            String msg = "[AB INCUBATION] persistent eggs found=" + count;
            System.out.println("[BelnoNex] " + msg);
            // The chat message is sent by reflection, and a failure there does not prevent the
            // console summary.
            try { player.getClass().getMethod("sendTextMessage", String.class).invoke(player, "<color=orange>" + msg + " - egg/campfire details written to log</color>"); } catch (Throwable ignored) {}
        } catch (Throwable t) {
            System.out.println("[BelnoNex] incubation diagnostic scan failed: " + t);
        }
    }

    /**
     * Scans the egg's chunk and its eight neighbours for campfires and logs each campfire plus a
     * summary verdict for the egg.
     */
    private void scanCampfiresForEgg(Player player, WorldItem egg) {
        Vector3f eggPos = egg == null ? null : egg.getPosition();
        if (eggPos == null) return;
        try {
            Class<?> utils = Class.forName("net.risingworld.api.utils.Utils$ChunkUtils");
            Method getX = utils.getMethod("getChunkPositionX", float.class);
            Method getZ = utils.getMethod("getChunkPositionZ", float.class);
            // Converts the egg's world x and z to chunk coordinates, the center of the 3 × 3 chunk
            // search.
            int centerX = ((Number) getX.invoke(null, eggPos.x)).intValue();
            int centerZ = ((Number) getZ.invoke(null, eggPos.z)).intValue();
            Method getChunk = World.class.getMethod("getChunk", int.class, int.class);
            int found = 0, lit = 0;
            float nearest = Float.MAX_VALUE;
            boolean tooHot = false, incubating = false;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Object chunk = getChunk.invoke(null, centerX + dx, centerZ + dz);
                    if (chunk == null) continue;
                    Object objRaw = chunk.getClass().getMethod("getAllObjects").invoke(chunk);
                    if (!(objRaw instanceof Object[])) continue;
                    for (Object obj : (Object[]) objRaw) {
                        if (obj == null || !isCampfireObject(obj)) continue;
                        found++;
                        // An unreadable status becomes -999, which never equals 1, so that
                        // campfire is never counted as burning.
                        int status = readInt(obj, "getStatus", -999);
                        long gid = readLong(obj, "getGlobalID", -1L);
                        Vector3f pos = readVector3f(obj, "getWorldPosition");
                        // A campfire whose position cannot be read gets distance Float.MAX_VALUE.
                        // It counts as found but can never mark the egg too hot or incubating.
                        float d = distance(eggPos, pos);
                        // The nearest distance includes unlit campfires, while the verdict uses
                        // only lit ones.
                        if (d < nearest) nearest = d;
                        boolean burning = status == 1;
                        if (burning) {
                            lit++;
                            // Lit fires closer than 2 units mark the egg too hot, and lit fires
                            // from 2 to 6 units mark it incubating.
                            if (d < 2.0f) tooHot = true;
                            else if (d <= 6.0f) incubating = true;
                        }
                        System.out.println("[BelnoNex] [AB FIRE] eggGid=" + egg.getGlobalID() + " fireGid=" + gid +
                                " status=" + status + " burning=" + burning + " distance=" + String.format(Locale.ROOT, "%.3f", d) +
                                " pos=" + pos + " chunk=(" + (centerX + dx) + "," + (centerZ + dz) + ")");
                    }
                }
            }
            // TOO_HOT takes priority. Lit fires at 1.5 and 4 units give TOO_HOT, a single one at 4
            // gives INCUBATING, and none within 6 gives TOO_COLD.
            String result = tooHot ? "TOO_HOT" : (incubating ? "INCUBATING" : "TOO_COLD");
            System.out.println("[BelnoNex] [AB FIRE] SUMMARY eggGid=" + egg.getGlobalID() +
                    " eggChunk=(" + centerX + "," + centerZ + ") campfiresFound=" + found +
                    " lit=" + lit + " nearest=" + (nearest == Float.MAX_VALUE ? "none" : String.format(Locale.ROOT, "%.3f", nearest)) +
                    " result=" + result);
        } catch (Throwable t) {
            System.out.println("[BelnoNex] campfire scan failed for egg gid=" + egg.getGlobalID() + ": " + t);
        }
    }

    /**
     * Matches objects whose definition has a public name field equal to "campfire", ignoring case
     * and surrounding spaces; any reflection failure means it is not a campfire.
     */
    private static boolean isCampfireObject(Object obj) {
        try {
            Object def = obj.getClass().getMethod("getDefinition").invoke(obj);
            if (def == null) return false;
            Object name = def.getClass().getField("name").get(def);
            return name != null && "campfire".equalsIgnoreCase(String.valueOf(name).trim());
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Calls a no-argument getter by name and converts its Number result, returning the fallback on
     * any failure, including a null or non-numeric result.
     */
    private static int readInt(Object o, String method, int fallback) {
        try { return ((Number) o.getClass().getMethod(method).invoke(o)).intValue(); } catch (Throwable ignored) { return fallback; }
    }

    private static long readLong(Object o, String method, long fallback) {
        try { return ((Number) o.getClass().getMethod(method).invoke(o)).longValue(); } catch (Throwable ignored) { return fallback; }
    }

    private static Vector3f readVector3f(Object o, String method) {
        try { return (Vector3f) o.getClass().getMethod(method).invoke(o); } catch (Throwable ignored) { return null; }
    }

    private static float distance(Vector3f a, Vector3f b) {
        // A missing position yields the largest float, so it sorts as farthest.
        if (a == null || b == null) return Float.MAX_VALUE;
        float dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static boolean isEgg(WorldItem item) {
        if (item == null) return false;
        try {
            String name = item.getName();
            // Eggs are recognised only by item name, compared without regard to case or outer
            // whitespace.
            return name != null && "egg".equalsIgnoreCase(name.trim());
        } catch (Throwable ignored) { return false; }
    }

    private static void logWorldEgg(String event, Player player, WorldItem item, String extra) {
        if (item == null) return;
        try {
            // Builds one console line of the egg's properties; extra is appended with a separating
            // space only when non-empty.
            String line = "[AB EGG] " + event
                    + " player=" + (player == null ? "?" : player.getName())
                    + " gid=" + item.getGlobalID()
                    + " valid=" + item.isValid()
                    + " persistent=" + item.isPersistent()
                    + " name=" + item.getName()
                    + " typeID=" + item.getTypeID()
                    + " variant=" + item.getVariant()
                    + " created=" + item.getCreationDate()
                    + " stack=" + item.getStack()
                    + " status=" + item.getStatus()
                    + " value=" + item.getValue()
                    + " pos=" + item.getPosition()
                    + " worldType=" + readWorldItemType(item)
                    + (extra == null || extra.isEmpty() ? "" : " " + extra);
            System.out.println("[BelnoNex] " + line);
        } catch (Throwable t) {
            System.out.println("[BelnoNex] egg detail logging failed: " + t);
        }
    }

    private static String readWorldItemType(WorldItem item) {
        // Read by reflection so the line is still written when this getter is unavailable, showing
        // "?".
        try { return String.valueOf(item.getClass().getMethod("getWorldItemType").invoke(item)); }
        catch (Throwable ignored) { return "?"; }
    }

    private void scheduleLoop() {
        if (!active) return;
        // The catch sits inside the task, so a failing scan is logged and the loop still
        // reschedules itself.
        plugin.executeDelayed(LOOP_SECONDS, () -> {
            try { updateAllPlayers(); }
            catch (Throwable t) { System.out.println("[BelnoNex] chicken menu proximity loop warning: " + t); }
            scheduleLoop();
        });
    }

    private void updateAllPlayers() {
        // Only players with a prompt label are scanned. ConcurrentHashMap's key view tolerates
        // disconnect removals during this loop.
        for (String uid : prompts.keySet()) {
            Player player = findOnlinePlayer(uid);
            if (player != null) updatePlayer(player);
        }
    }

    private Player findOnlinePlayer(String uid) {
        try {
            // Looked up by reflection; any failure yields null, and that player is skipped for
            // this tick.
            return (Player) Class.forName("net.risingworld.api.Server").getMethod("getPlayerByUID", String.class).invoke(null, uid);
        } catch (Throwable ignored) { return null; }
    }

    private void preparePlayer(Player player) {
        // putIfAbsent lets only the first call register the N key. On failure the mark is removed,
        // so the next scan, which calls this again, retries the setup.
        if (prepared.putIfAbsent(player.getUID(), Boolean.TRUE) == null) {
            try {
                player.registerKeys(Key.N);
                player.setListenForKeyInput(true);
            } catch (Throwable t) {
                prepared.remove(player.getUID());
                System.out.println("[BelnoNex] chicken menu N-key setup warning: " + t);
            }
        }
        // The label is created and attached to the player once, hidden, with its center at
        // relative position (50, 56).
        prompts.computeIfAbsent(player.getUID(), uid -> {
            UILabel label = new UILabel("Interact (N)");
            label.setPivot(Pivot.MiddleCenter);
            label.setPosition(50f, 56f, true);
            label.setSize(220f, 34f, false);
            label.setFontSize(18f);
            label.setFontColor(1f, 1f, 1f, 1f);
            label.setTextAlign(TextAnchor.MiddleCenter);
            label.setPickable(false);
            label.setVisible(false);
            player.addUIElement(label);
            return label;
        });
    }

    private void updatePlayer(Player player) {
        if (player == null || !player.isConnected()) return;
        // Called on every scan so a player whose key setup failed earlier is retried.
        preparePlayer(player);
        Npc best = null;
        // Starts just above the squared range so the first chicken in range always wins.
        float bestDistance = RANGE2 + 0.0001f;
        Npc[] all = World.getAllNpcs();
        if (all != null) {
            for (Npc npc : all) {
                if (npc == null || npc.isDead() || !isChicken(npc) || !hasOwner(npc)) continue;
                if (!canManage(player, npc)) continue;
                float d = distanceSquared(player, npc);
                // With a strict less-than, a tie keeps the chicken found first. For example,
                // chickens at squared distances 4 and 6.25 are both in range, and the one at 4 is
                // chosen.
                if (d > RANGE2 || d >= bestDistance) continue;
                best = npc;
                bestDistance = d;
            }
        }
        UILabel label = prompts.get(player.getUID());
        // With a chicken in range, the target is stored and the label shown; otherwise the target
        // is cleared so N does nothing.
        if (best != null) {
            targets.put(player.getUID(), best.getGlobalID());
            if (label != null) {
                label.setVisible(true);
                label.updateStyle();
            }
        } else {
            targets.remove(player.getUID());
            if (label != null) {
                label.setVisible(false);
                label.updateStyle();
            }
        }
    }

    private static float distanceSquared(Player player, Npc npc) {
        try {
            Vector3f p = player.getPosition();
            Vector3f n = npc.getPosition();
            // A missing position or a thrown error gives the largest float, which always falls
            // outside RANGE2.
            if (p == null || n == null) return Float.MAX_VALUE;
            float dx = p.x - n.x, dy = p.y - n.y, dz = p.z - n.z;
            return dx * dx + dy * dy + dz * dz;
        } catch (Throwable ignored) { return Float.MAX_VALUE; }
    }

    private static boolean isChicken(Npc npc) {
        if (npc == null) return false;
        try {
            // The definition's public name field must equal "chicken", ignoring case and outer
            // whitespace; any reflection failure means not a chicken.
            Object def = npc.getClass().getMethod("getDefinition").invoke(npc);
            if (def == null) return false;
            Object name = def.getClass().getField("name").get(def);
            return name != null && "chicken".equalsIgnoreCase(String.valueOf(name).trim());
        } catch (Throwable ignored) { return false; }
    }

    private static boolean hasOwner(Npc npc) {
        try {
            // A chicken counts as owned only when the attribute exists and its value is non-null.
            return npc.hasPersistentAttribute("ab2.ownerUid") && npc.getPersistentAttribute("ab2.ownerUid") != null;
        } catch (Throwable ignored) { return false; }
    }

    private boolean canManage(Player player, Npc npc) {
        try {
            // Resolved on every call; a missing method or a thrown error is logged and denies
            // access.
            Method m = BelnoNex.class.getDeclaredMethod("canManage", Player.class, Npc.class);
            m.setAccessible(true);
            Object result = m.invoke(plugin, player, npc);
            return Boolean.TRUE.equals(result);
        } catch (Throwable t) {
            System.out.println("[BelnoNex] chicken canManage check warning: " + t);
            return false;
        }
    }

    private static Npc findNpc(long globalId) {
        try {
            // If this lookup returns normally its result is used, even null. Only a thrown error
            // leads to the linear scan below.
            return (Npc) Class.forName("net.risingworld.api.World").getMethod("getNpc", long.class).invoke(null, globalId);
        } catch (Throwable ignored) { }
        try {
            Npc[] all = World.getAllNpcs();
            if (all == null) return null;
            for (Npc npc : all) if (npc != null && npc.getGlobalID() == globalId) return npc;
        } catch (Throwable ignored) { }
        return null;
    }
}
