/*
 * Lets a player with nothing equipped right-click a living, unowned chicken within 3.5 units to
 * start a petting session, which is kept in the plugin's private sessions map. install registers
 * one listener. onMouse filters the click, raycasts, and on a valid hit hands the player and
 * chicken to beginPetting, which builds a PetSession object, stores it under the player's UID and
 * calls the plugin's HUD and tick methods. cancelCurrentPetting uses the stored instance to reach
 * the same map and finish that player's session. Every plugin internal is reached by name through
 * reflection, and failures are caught rather than thrown.
 */
package belnonex;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import net.risingworld.api.Plugin;
import net.risingworld.api.World;
import net.risingworld.api.events.EventMethod;
import net.risingworld.api.events.Listener;
import net.risingworld.api.events.player.PlayerMouseButtonEvent;
import net.risingworld.api.objects.Npc;
import net.risingworld.api.objects.Player;
import net.risingworld.api.utils.Layer;
import net.risingworld.api.utils.MouseButton;
import net.risingworld.api.utils.RaycastResult;

/**
 * Direct right-click taming of unowned chickens with an empty hand only.
 * Starts a petting session on the plugin through reflection.
 */
public final class ChickenPettingFeature implements Listener {
    /**
     * Reach of the raycast, and also the largest hit distance the callback accepts.
     */
    private static final float RANGE = 3.50f;
    /**
     * Set once by install; the static cancelCurrentPetting does nothing while it is still null.
     */
    private static ChickenPettingFeature INSTANCE;

    private final Plugin plugin;

    private ChickenPettingFeature(Plugin plugin) { this.plugin = plugin; }

    public static void install(Plugin plugin) {
        // A repeat call or a null plugin returns here, so this method registers the listener and
        // installs ChickenCarryFeature at most once.
        if (INSTANCE != null || plugin == null) return;
        INSTANCE = new ChickenPettingFeature(plugin);
        plugin.registerEventListener(INSTANCE);
        ChickenCarryFeature.install(plugin);
        System.out.println("[BelnoNex] ChickenPettingFeature installed - direct empty-hand right-click chicken taming.");
    }

    @EventMethod
    public void onMouse(PlayerMouseButtonEvent event) {
        // Only the press of the right button counts; the release of the same click returns here.
        if (event == null || event.getButton() != MouseButton.Right || !event.isPressed()) return;
        Player player = event.getPlayer();
        if (player == null || !player.isConnected()) return;
        // A player who ChickenCarryFeature reports as carrying does not start petting.
        if (ChickenCarryFeature.isCarrying(player)) return;

        // Any equipped item blocks petting; if reading the equipped item throws, the check is
        // skipped and the click goes on.
        try { if (player.getEquippedItem() != null) return; } catch (Throwable ignored) { }

        try {
            // The hit arrives in the callback, whose errors are caught and logged apart from
            // errors in issuing the raycast itself.
            player.raycast(RANGE, Layer.getBitmask(21), true, (RaycastResult result) -> {
                try {
                    // The distance is checked against RANGE again, so a hit at 3.6 is ignored.
                    if (result == null || !result.hasCollision() || result.getDistance() > RANGE) return;
                    Npc npc = World.getNpc(result.getObjectGlobalID());
                    // isChicken and hasOwner both return false when reflection fails. So an
                    // unreadable definition blocks petting, while an unreadable owner attribute
                    // lets it go ahead.
                    if (npc == null || npc.isDead() || !isChicken(npc) || hasOwner(npc)) return;
                    beginPetting(player, npc);
                } catch (Throwable e) {
                    System.out.println("[BelnoNex] chicken direct-pet raycast result failed: " + e);
                }
            });
        } catch (Throwable e) {
            System.out.println("[BelnoNex] chicken direct-pet raycast failed: " + e);
        }
    }

    @SuppressWarnings("unchecked")
    private void beginPetting(Player player, Npc npc) {
        try {
            // Mouse input listening is switched on for the player before the session is built.
            player.setListenForMouseInput(true);
            Class<?> pluginClass = plugin.getClass();
            // PetSession is a nested class of the plugin named by string, so it is loaded through
            // the plugin's own class loader.
            Class<?> sessionClass = Class.forName("belnonex.BelnoNex$PetSession", true, pluginClass.getClassLoader());
            Field sessionsField = pluginClass.getDeclaredField("sessions");
            sessionsField.setAccessible(true);
            // Keyed by player UID, so each player holds at most one session and the put below
            // replaces any earlier one.
            Map<String, Object> sessions = (Map<String, Object>) sessionsField.get(plugin);

            String uid = player.getUID();
            long npcId = npc.getGlobalID();
            Object existing = sessions.get(uid);
            // Only an earlier session on this same chicken gets its active flag cleared; a session
            // on another chicken is just replaced in the map.
            if (existing != null && longField(sessionClass, existing, "npcId") == npcId) {
                // Deactivate the previous session for the same chicken before replacing it.
                set(sessionClass, existing, "active", Boolean.FALSE);
            }

            // PetSession needs a no-argument constructor; its fields are then filled one by one by
            // name.
            Constructor<?> ctor = sessionClass.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object session = ctor.newInstance();
            long now = System.currentTimeMillis();
            // The starting taming is clamped to 0–100, e.g. 112.5 becomes 100 and -3 becomes 0.
            // The same value seeds both baseTaming and lastApplied.
            float base = clamp(npc.getTaming());
            set(sessionClass, session, "npcId", npcId);
            set(sessionClass, session, "npc", npc);
            set(sessionClass, session, "baseTaming", base);
            set(sessionClass, session, "startedMs", now);
            set(sessionClass, session, "lastApplied", base);
            set(sessionClass, session, "active", Boolean.TRUE);
            // These two fields are optional because setIfPresent swallows a missing field, while a
            // missing field in the set calls above throws and aborts the start.
            setIfPresent(sessionClass, session, "completionStarted", Boolean.FALSE);
            setIfPresent(sessionClass, session, "claimApplied", Boolean.FALSE);
            // The session is in the map before the three plugin calls below, and it stays there
            // even if one of them throws.
            sessions.put(uid, session);

            // Runs in order: the completion HUD is reset, the progress HUD is shown at the base
            // value, then the first tick runs on the new session.
            invoke(pluginClass, plugin, "resetCompletionHud", new Class[]{Player.class}, player);
            invoke(pluginClass, plugin, "showHud", new Class[]{Player.class, float.class}, player, base);
            invoke(pluginClass, plugin, "tickPetting", new Class[]{Player.class, sessionClass}, player, session);
            System.out.println("[BelnoNex] CHICKEN PET START player=" + player.getName() + ", npcID=" + npcId + ", base=" + base);
        } catch (Throwable e) {
            System.out.println("[BelnoNex] chicken direct pet start failed: " + e);
        }
    }

    /**
     * Marks the player's current session inactive, then asks the plugin's finishPetting to end it
     * with the reason "chicken picked up".
     */
    public static void cancelCurrentPetting(Player player) {
        if (INSTANCE == null || player == null) return;
        try {
            Plugin p = INSTANCE.plugin;
            Class<?> pluginClass = p.getClass();
            Class<?> sessionClass = Class.forName("belnonex.BelnoNex$PetSession", true, pluginClass.getClassLoader());
            Field sessionsField = pluginClass.getDeclaredField("sessions");
            sessionsField.setAccessible(true);
            Map<?, ?> sessions = (Map<?, ?>) sessionsField.get(p);
            Object session = sessions.get(player.getUID());
            // A player without a session is left untouched.
            if (session == null) return;
            set(sessionClass, session, "active", Boolean.FALSE);
            // If finishPetting is missing or throws, the error is ignored, and the session stays
            // in the map with active false.
            try {
                Method finish = pluginClass.getDeclaredMethod("finishPetting", Player.class, sessionClass, String.class);
                finish.setAccessible(true);
                finish.invoke(p, player, session, "chicken picked up");
            } catch (Throwable ignored) {
            }
        } catch (Throwable e) {
            System.out.println("[BelnoNex] chicken pet cancel warning: " + e);
        }
    }

    private static boolean isChicken(Npc npc) {
        try {
            // The name field of the NPC definition is trimmed and compared case-insensitively, so
            // " Chicken " matches; any reflection failure means not a chicken.
            Object def = npc.getClass().getMethod("getDefinition").invoke(npc);
            Object name = def.getClass().getField("name").get(def);
            return name != null && "chicken".equalsIgnoreCase(String.valueOf(name).trim());
        } catch (Throwable ignored) { return false; }
    }

    private static boolean hasOwner(Npc npc) {
        try {
            Object result = npc.getClass().getMethod("hasPersistentAttribute", String.class).invoke(npc, "ab2.ownerUid");
            // If hasPersistentAttribute answers false, the NPC is unowned at once. If the call
            // fails or returns a non-Boolean, the value itself is read below.
            if (result instanceof Boolean && !(Boolean) result) return false;
        } catch (Throwable ignored) { }
        try {
            Object result = npc.getClass().getMethod("getPersistentAttribute", String.class).invoke(npc, "ab2.ownerUid");
            // An owner counts only when the stored ab2.ownerUid is non-null and not blank.
            return result != null && !String.valueOf(result).isBlank();
        } catch (Throwable ignored) { return false; }
    }

    private static float clamp(float value) { return Math.max(0f, Math.min(100f, value)); }

    /**
     * The field must hold a Number; it is widened to long for comparison with the NPC's global ID.
     */
    private static long longField(Class<?> cls, Object target, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(target)).longValue();
    }

    private static void set(Class<?> cls, Object target, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static void setIfPresent(Class<?> cls, Object target, String name, Object value) {
        try { set(cls, target, name, value); } catch (Throwable ignored) { }
    }

    /**
     * getDeclaredMethod matches exact parameter types on the plugin's own class only, so an
     * inherited method is not found.
     */
    private static Object invoke(Class<?> cls, Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = cls.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }
}
