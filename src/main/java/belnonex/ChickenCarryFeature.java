/*
 * Lets a player pick up a chicken NPC by interacting with it and carry it as a model attached to
 * the player's head, then set it down by interacting with the same chicken again or pressing F.
 * Starting a carry saves the NPC's locked, static, collider and invisibility flags into a
 * CarryState keyed by player UID. It then freezes and hides the real NPC and attaches a prefab
 * proxy. A self-rescheduling timer keeps the hidden NPC in front of the player's view. Dropping
 * clears the active flag, places the NPC ahead of the player, removes the proxy and restores the
 * saved flags.
 */
package belnonex;

import java.util.concurrent.ConcurrentHashMap;

import net.risingworld.api.Plugin;
import net.risingworld.api.assets.PrefabAsset;
import net.risingworld.api.events.EventMethod;
import net.risingworld.api.events.Listener;
import net.risingworld.api.events.player.PlayerKeyEvent;
import net.risingworld.api.events.player.PlayerNpcInteractionEvent;
import net.risingworld.api.objects.Npc;
import net.risingworld.api.objects.Player;
import net.risingworld.api.utils.Key;
import net.risingworld.api.utils.Vector3f;
import net.risingworld.api.worldelements.GameObject;
import net.risingworld.api.worldelements.Prefab;

public final class ChickenCarryFeature implements Listener {

    /**
     * The one registered instance, set once by install; while it is null, isCarrying returns
     * false.
     */
    private static ChickenCarryFeature INSTANCE;

    private final Plugin plugin;
    /**
     * Maps a player UID to that player's current carry; onNpcInteraction checks for an existing
     * entry before starting another, so each player holds at most one.
     */
    private final ConcurrentHashMap<String, CarryState> carried = new ConcurrentHashMap<>();

    // Player-local transform of the carried proxy model.
    private static final float PROXY_X = 0.0f;
    private static final float PROXY_Y = -0.18f;
    private static final float PROXY_Z = 1.35f;
    private static final float PROXY_SCALE = 0.90f;

    /**
     * Seconds between repositionings of the hidden NPC by shadowRealNpc.
     */
    private static final float SHADOW_TICK = 0.25f;
    /**
     * The hidden NPC goes 1.25 units along the view direction from the view position, then 0.55
     * lower; e.g. view at (0,1.7,0) looking along +X gives (1.25,1.15,0).
     */
    private static final float SHADOW_FORWARD = 1.25f;
    private static final float SHADOW_DOWN = 0.55f;

    private ChickenCarryFeature(Plugin plugin) {
        this.plugin = plugin;
    }

    public static void install(Plugin plugin) {
        // A second call, or a null plugin, does nothing, so the listener is registered at most
        // once.
        if (INSTANCE != null || plugin == null) return;
        INSTANCE = new ChickenCarryFeature(plugin);
        plugin.registerEventListener(INSTANCE);
        System.out.println("[BelnoNex] ChickenCarryFeature v0.7.11 installed - carry/taming bugfix.");
    }

    @EventMethod
    public void onNpcInteraction(PlayerNpcInteractionEvent event) {
        // Interacting with a chicken starts carrying it, or drops it if it is the one being carried.
        if (event == null) return;
        Player player = event.getPlayer();
        Npc npc = event.getNpc();
        if (player == null || npc == null || !player.isConnected() || npc.isDead()) return;
        if (!isChicken(npc)) return;
        // Cancelled for every live chicken, so the game's default interaction does not run
        // alongside carrying or dropping.
        event.setCancelled(true);

        CarryState active = carried.get(player.getUID());
        // While a carry is active, interacting with a different chicken is swallowed with no
        // effect; only the carried chicken's global ID triggers a drop.
        if (active != null) {
            if (active.npcId == npc.getGlobalID()) drop(player, active, "npc interaction");
            return;
        }
        beginCarry(player, npc);
    }

    @EventMethod
    public void onKey(PlayerKeyEvent event) {
        // Ignores key releases and every key other than F; beginCarry registers F for the player.
        // Pressing F with nothing carried does nothing.
        if (event == null || !event.isPressed() || event.getKey() != Key.F) return;
        Player player = event.getPlayer();
        if (player == null) return;
        CarryState state = carried.get(player.getUID());
        if (state != null) drop(player, state, "F key");
    }

    private void beginCarry(Player player, Npc npc) {
        ChickenPettingFeature.cancelCurrentPetting(player);

        CarryState state = new CarryState();
        state.npc = npc;
        state.npcId = npc.getGlobalID();
        // Flags are saved before any change so restoreNpc can put them back, including on the
        // failure paths below.
        state.wasLocked = npc.isLocked();
        state.wasStatic = npc.isStatic();
        state.wasColliderEnabled = npc.isColliderEnabled();
        state.wasInvisible = npc.isInvisible();
        state.active = true;

        // A key registration failure is only logged; the carry still proceeds and can be ended by
        // interacting with the chicken again.
        try {
            player.registerKeys(new Key[]{Key.F});
            player.setListenForKeyInput(true);
        } catch (Throwable t) {
            System.out.println("[BelnoNex] chicken carry F registration warning: " + t);
        }

        // Locking, making static and disabling the collider keep the NPC from moving or blocking
        // while it follows the player; failures here do not abort the carry.
        try { npc.setLocked(true); } catch (Throwable ignored) { }
        try { npc.setStatic(true); } catch (Throwable ignored) { }
        try { npc.setColliderEnabled(false); } catch (Throwable t) {
            System.out.println("[BelnoNex] chicken collider disable failed npcID=" + state.npcId + ": " + t);
        }

        try {
            state.proxy = createProxy(player, npc);
            if (state.proxy == null) throw new IllegalStateException("proxy creation returned null");
        } catch (Throwable t) {
            System.out.println("[BelnoNex] CHICKEN PROXY CREATE FAILED npcID=" + state.npcId + ": " + t);
            // The NPC has not been hidden yet, so invisibility is not restored; the state was
            // never put in the map, so nothing else refers to it.
            restoreNpc(player, state, false);
            return;
        }

        // Hide the real source only after the proxy exists.
        try { npc.setInvisible(true); } catch (Throwable t) {
            System.out.println("[BelnoNex] chicken invisibility failed npcID=" + state.npcId + ": " + t);
            // Undo runs in order: remove the proxy, then restore the other flags. Invisibility is
            // left alone because setting it failed.
            removeProxy(player, state);
            restoreNpc(player, state, false);
            return;
        }

        setNameplateActive(npc, false);

        // The state is stored before the first shadow tick so that isCarrying and drop can find
        // it; shadowRealNpc then reschedules itself until active turns false.
        carried.put(player.getUID(), state);
        shadowRealNpc(player, state);
        System.out.println("[BelnoNex] CHICKEN PROXY CARRY START player=" + player.getName()
                + ", npcID=" + state.npcId
                + ", variant=" + npc.getVariant()
                + ", asset=" + assetPath(npc));
    }

    private Prefab createProxy(Player player, Npc npc) {
        PrefabAsset asset = PrefabAsset.loadFromGame(assetPath(npc));
        if (asset == null) return null;
        Prefab prefab = new Prefab(asset);
        prefab.setLayer(2);
        prefab.setCollider(null);
        prefab.setLocalScale(PROXY_SCALE, PROXY_SCALE, PROXY_SCALE);
        prefab.setLocalPosition(PROXY_X, PROXY_Y, PROXY_Z);
        prefab.setLocalRotation(0.0f, PROXY_ROT_Y, 0.0f);
        // The proxy is attached to the head, so the PROXY offsets and PROXY_ROT_Y are relative to
        // it; it is added through this player.
        prefab.attachTo(player, GameObject.AttachTarget.Head);
        player.addGameObject(prefab);
        return prefab;
    }

    /**
     * Local Y rotation applied to the proxy in createProxy.
     */
    private static final float PROXY_ROT_Y = 45.0f;

    /**
     * Picks the prefab by NPC variant: 1 is brown, 2 is black. Any other value, including the 0
     * left when getVariant throws, gives the default chicken.
     */
    private static String assetPath(Npc npc) {
        int variant = 0;
        try { variant = npc.getVariant(); } catch (Throwable ignored) { }
        if (variant == 1) return "Models/Npcs/Chicken/chicken_brown.prefab";
        if (variant == 2) return "Models/Npcs/Chicken/chicken_black.prefab";
        return "Models/Npcs/Chicken/chicken.prefab";
    }

    private void shadowRealNpc(Player player, CarryState state) {
        // The active check ends the timer chain: once drop clears it, the next scheduled call
        // returns without rescheduling.
        if (state == null || !state.active) return;
        // A disconnected player, or a missing or dead NPC, ends the carry through drop, which
        // restores what it can.
        if (player == null || !player.isConnected() || state.npc == null || state.npc.isDead()) {
            drop(player, state, "carry lost");
            return;
        }
        try {
            Vector3f vp = player.getViewPosition();
            Vector3f vd = player.getViewDirection();
            if (vp != null && vd != null) {
                state.npc.setPosition(vp.x + vd.x * SHADOW_FORWARD,
                        vp.y + vd.y * SHADOW_FORWARD - SHADOW_DOWN,
                        vp.z + vd.z * SHADOW_FORWARD);
            }
        } catch (Throwable t) {
            // A failed position update is only logged; the loop keeps running.
            System.out.println("[BelnoNex] hidden chicken shadow update warning npcID="
                    + state.npcId + ": " + t);
        }
        plugin.executeDelayed(SHADOW_TICK, () -> shadowRealNpc(player, state));
    }

    private void drop(Player player, CarryState state, String reason) {
        // A second drop on the same state returns at once, so the restore runs only once.
        if (state == null || !state.active) return;
        state.active = false;
        // The two-argument remove deletes the entry only if it still maps to this state.
        if (player != null) carried.remove(player.getUID(), state);

        if (player != null && player.isConnected() && state.npc != null && !state.npc.isDead()) {
            try {
                Vector3f pos = player.getPosition();
                Vector3f dir = player.getViewDirection();
                if (pos != null && dir != null) {
                    // Uses only the horizontal part of the view direction, normalised; e.g. dir
                    // (0.6,-0.8,0) gives dl 0.6 and nx 1, placing the chicken 1.35 units ahead and
                    // 0.15 above the player's position. Looking straight up or down falls back to
                    // +Z.
                    float dl = (float) Math.sqrt(dir.x * dir.x + dir.z * dir.z);
                    float nx = dl > 0.0001f ? dir.x / dl : 0.0f;
                    float nz = dl > 0.0001f ? dir.z / dl : 1.0f;
                    state.npc.setPosition(pos.x + nx * 1.35f, pos.y + 0.15f, pos.z + nz * 1.35f);
                }
            } catch (Throwable ignored) { }
        }

        removeProxy(player, state);
        // Invisibility is restored here because beginCarry only stores a state after the NPC was
        // hidden.
        restoreNpc(player, state, true);
        System.out.println("[BelnoNex] CHICKEN PROXY CARRY STOP player="
                + (player != null ? player.getName() : "?")
                + ", npcID=" + state.npcId
                + ", reason=" + reason);
    }

    private void removeProxy(Player player, CarryState state) {
        try {
            if (state.proxy != null && player != null) player.removeGameObject(state.proxy);
        } catch (Throwable t) {
            System.out.println("[BelnoNex] chicken proxy remove warning npcID="
                    + state.npcId + ": " + t);
        }
        // Cleared even if the removal threw, so a later call does not try again.
        state.proxy = null;
    }

    private void restoreNpc(Player player, CarryState state, boolean restoreInvisibility) {
        try {
            if (state.npc != null && !state.npc.isDead()) {
                if (restoreInvisibility) state.npc.setInvisible(state.wasInvisible);
                state.npc.setColliderEnabled(state.wasColliderEnabled);
                state.npc.setStatic(state.wasStatic);
                state.npc.setLocked(state.wasLocked);
                // Behaviour is reset only when the NPC was neither locked nor static before the
                // carry, so an NPC that was already frozen stays frozen.
                if (!state.wasLocked && !state.wasStatic) {
                    state.npc.resetBehaviour();
                }
                setNameplateActive(state.npc, true);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Reads the plugin's nameplates map by reflection and looks up the NPC's global ID. It then
     * calls setActive on that entry's text object; if the field, entry or method is absent,
     * nothing changes.
     */
    private void setNameplateActive(Npc npc, boolean active) {
        try {
            java.lang.reflect.Field nameplatesField = plugin.getClass().getDeclaredField("nameplates");
            nameplatesField.setAccessible(true);
            Object raw = nameplatesField.get(plugin);
            if (!(raw instanceof java.util.Map)) return;
            Object nameplate = ((java.util.Map<?, ?>) raw).get(npc.getGlobalID());
            if (nameplate == null) return;
            java.lang.reflect.Field textField = nameplate.getClass().getDeclaredField("text");
            textField.setAccessible(true);
            Object text = textField.get(nameplate);
            if (text != null) text.getClass().getMethod("setActive", boolean.class).invoke(text, active);
        } catch (Throwable ignored) { }
    }

    /**
     * True only while a carry is stored and has not yet been dropped.
     */
    public static boolean isCarrying(Player player) {
        if (INSTANCE == null || player == null) return false;
        CarryState state = INSTANCE.carried.get(player.getUID());
        return state != null && state.active;
    }

    /**
     * Compares the NPC definition's name field, trimmed and ignoring case, with chicken; any
     * reflection failure counts as not a chicken.
     */
    private static boolean isChicken(Npc npc) {
        try {
            Object def = npc.getClass().getMethod("getDefinition").invoke(npc);
            Object name = def.getClass().getField("name").get(def);
            return name != null && "chicken".equalsIgnoreCase(String.valueOf(name).trim());
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isOwner(Player player, Npc npc) {
        try {
            Object owner = npc.getClass().getMethod("getPersistentAttribute", String.class)
                    .invoke(npc, "ab2.ownerUid");
            return owner != null && String.valueOf(owner).equals(player.getUID());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Per-carry snapshot of the NPC's original flags plus its proxy; active is the only volatile
     * field, and clearing it stops the shadow loop.
     */
    private static final class CarryState {
        Npc npc;
        long npcId;
        boolean wasLocked;
        boolean wasStatic;
        boolean wasColliderEnabled;
        boolean wasInvisible;
        Prefab proxy;
        volatile boolean active;
    }
}
