// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.objects;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.risingworld.api.definitions.Npcs;
import net.risingworld.api.utils.Quaternion;
import net.risingworld.api.utils.Vector3f;

public final class Npc implements Serializable {

    private final long id;
    private Npcs.NpcDefinition definition;
    private int variant;
    private final Vector3f position;
    private final Quaternion rotation;
    private String name = "";
    private float taming;
    private int health = 100;
    private int hunger = 50;
    private boolean fixed, alerted, invisible, colliderEnabled = true;
    /** The world save keeps no locks: after a restart every NPC is free again. */
    private transient boolean locked;
    private final Map<String, Serializable> attributes = new LinkedHashMap<>();
    private transient Player hostilePlayer;

    public Npc(long id, Npcs.NpcDefinition definition, int variant, Vector3f position, Quaternion rotation) {
        this.id = id;
        this.definition = definition;
        this.variant = variant;
        this.position = new Vector3f(position.x, position.y, position.z);
        this.rotation = rotation == null ? new Quaternion() : rotation;
    }

    public long getGlobalID() { return id; }

    public Npcs.NpcDefinition getDefinition() { return definition; }

    public int getVariant() { return variant; }

    public Vector3f getPosition() { return new Vector3f(position.x, position.y, position.z); }

    public void setPosition(float x, float y, float z) {
        position.x = x;
        position.y = y;
        position.z = z;
    }

    public Quaternion getRotation() { return rotation; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name == null ? "" : name; }

    public float getTaming() { return taming; }

    public void setTaming(float taming) { this.taming = taming; }

    public int getHunger() { return hunger; }

    public void setHunger(int hunger) { this.hunger = hunger; }

    public boolean isDead() { return health <= 0; }

    /** The game's own breeding, which the stand-in does not run. */
    public boolean isPregnant() { return false; }

    public Player getHostilePlayer() { return hostilePlayer; }

    public boolean isLocked() { return locked; }

    public void setLocked(boolean locked) { this.locked = locked; }

    public boolean isStatic() { return fixed; }

    public void setStatic(boolean fixed) { this.fixed = fixed; }

    public void setAlerted(boolean alerted) { this.alerted = alerted; }

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    public boolean isColliderEnabled() { return colliderEnabled; }

    public void setColliderEnabled(boolean enabled) { this.colliderEnabled = enabled; }

    /** Hands the animal back to its normal behaviour, out of any alert. */
    public void resetBehaviour() { alerted = false; }

    public boolean hasPersistentAttribute(String key) { return attributes.containsKey(key); }

    public Serializable getPersistentAttribute(String key) { return attributes.get(key); }

    public void setPersistentAttribute(String key, Serializable value) { attributes.put(key, value); }

    public void deletePersistentAttribute(String key) { attributes.remove(key); }

    /** A player's attack: the attacker becomes hostile and health drops by the damage. */
    public void attackedBy(Player attacker) { hostilePlayer = attacker; }

    public void damage(int amount) { health = Math.max(0, health - amount); }

    /** Growth into another type with the given variant. */
    public void transform(Npcs.NpcDefinition into, int newVariant) {
        definition = into;
        variant = newVariant;
    }

    @Override
    public String toString() {
        StringBuilder flags = new StringBuilder();
        if (health <= 0) flags.append(" dead");
        if (locked) flags.append(" locked");
        if (fixed) flags.append(" static");
        if (alerted) flags.append(" alerted");
        if (invisible) flags.append(" invisible");
        if (!colliderEnabled) flags.append(" no-collider");
        return "npc " + id + " " + definition.name + " variant=" + variant + " at " + position
            + (name.isEmpty() ? "" : " name=\"" + name + "\"") + " taming=" + taming + " health=" + health
            + " hunger=" + hunger + " flags=[" + flags.toString().trim() + "] " + new TreeMap<>(attributes);
    }
}
