// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.objects;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.risingworld.api.callbacks.Callback;
import net.risingworld.api.ui.UIElement;
import net.risingworld.api.utils.Key;
import net.risingworld.api.utils.RaycastResult;
import net.risingworld.api.utils.Vector3f;
import net.risingworld.api.worldelements.GameObject;
import stubserver.Host;

/**
 * Keeps a player's state as plain fields: position, unit view direction, equipped item, registered
 * keys, and UI and game-object lists. Chat and input boxes are printed to standard output instead
 * of being shown. `answer` stands in for the player's reply to an open input box.
 */
public final class Player {

    /** How far from the view ray an NPC may stand and still be hit. */
    private static final float RAY_RADIUS = 0.75f;

    private final String uid;
    private final String name;
    private boolean connected = true;
    private final Vector3f position = new Vector3f();
    private final Vector3f direction = new Vector3f(1f, 0f, 0f);
    private Item equipped;
    private boolean listensForMouse, listensForKeys;
    private final Set<Key> keys = EnumSet.noneOf(Key.class);
    private final List<UIElement> ui = new ArrayList<>();
    private final List<GameObject> gameObjects = new ArrayList<>();
    private Callback<String> inputBox;

    public Player(String uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    public String getUID() { return uid; }

    public String getName() { return name; }

    public boolean isConnected() { return connected; }

    public void disconnect() { connected = false; }

    public Vector3f getPosition() { return new Vector3f(position.x, position.y, position.z); }

    /** The stand-in's players see from their position. */
    public Vector3f getViewPosition() { return getPosition(); }

    public Vector3f getViewDirection() { return new Vector3f(direction.x, direction.y, direction.z); }

    public void moveTo(Vector3f to, Vector3f look) {
        position.x = to.x;
        position.y = to.y;
        position.z = to.z;
        if (look == null) return;
        float length = (float) Math.sqrt(look.x * look.x + look.y * look.y + look.z * look.z);
        if (length == 0f) return;
        direction.x = look.x / length;
        direction.y = look.y / length;
        direction.z = look.z / length;
    }

    public Item getEquippedItem() { return equipped; }

    public void equip(Item item) { equipped = item; }

    public void setListenForMouseInput(boolean listen) { listensForMouse = listen; }

    public boolean listensForMouse() { return listensForMouse; }

    public void setListenForKeyInput(boolean listen) { listensForKeys = listen; }

    public void registerKeys(Key... keys) { this.keys.addAll(List.of(keys)); }

    public boolean listensForKey(Key key) { return listensForKeys && keys.contains(key); }

    public void addUIElement(UIElement element) { if (!ui.contains(element)) ui.add(element); }

    public void removeUIElement(UIElement element) { ui.remove(element); }

    public List<UIElement> getUIElements() { return ui; }

    public void setMouseCursorVisible(boolean visible) { }

    public void addGameObject(GameObject object) { if (!gameObjects.contains(object)) gameObjects.add(object); }

    public void removeGameObject(GameObject object) { gameObjects.remove(object); }

    public List<GameObject> getGameObjects() { return gameObjects; }

    public void sendTextMessage(String text) { System.out.println("[chat " + name + "] " + text); }

    public void showChat(boolean focus) { System.out.println("[chat " + name + " shown]"); }

    public void hideChat(float fadeSeconds) { System.out.println("[chat " + name + " hidden]"); }

    public void showInputMessageBox(String title, String text, String defaultValue, Callback<String> callback) {
        inputBox = callback;
        System.out.println("[input " + name + "] " + title + ": " + text + " [" + defaultValue + "]");
    }

    /** Hands the answer to the open input box; false when none is open. */
    public boolean answer(String text) {
        Callback<String> callback = inputBox;
        inputBox = null;
        if (callback == null) return false;
        callback.onCall(text);
        return true;
    }

    /** The nearest NPC with a collider near the view ray, within the distance. */
    public void raycast(float distance, int layerMask, boolean collideWithTriggers, Callback<RaycastResult> callback) {
        // `layerMask` and `collideWithTriggers` are ignored. Only living NPCs with an enabled
        // collider are tested, against a 0.75-unit radius round the view ray cast from the body
        // position, rather than a physics ray over all colliders.
        Npc best = null;
        float bestDistance = Float.MAX_VALUE;
        for (Npc npc : Host.world.npcs.values()) {
            if (npc.isDead() || !npc.isColliderEnabled()) continue;
            Vector3f to = npc.getPosition();
            float vx = to.x - position.x, vy = to.y - position.y, vz = to.z - position.z;
            float along = vx * direction.x + vy * direction.y + vz * direction.z;
            float px = vx - along * direction.x, py = vy - along * direction.y, pz = vz - along * direction.z;
            float d = position.distance(to);
            if (along < 0f || d > distance || Math.sqrt(px * px + py * py + pz * pz) > RAY_RADIUS || d >= bestDistance) continue;
            best = npc;
            bestDistance = d;
        }
        callback.onCall(best == null ? new RaycastResult(false, 0f, 0L) : new RaycastResult(true, bestDistance, best.getGlobalID()));
    }
}
