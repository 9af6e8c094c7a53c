// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.worldelements;

import net.risingworld.api.objects.Npc;
import net.risingworld.api.objects.Player;

/** An object shown to players in the world; transforms only matter to the game's renderer. */
public abstract class GameObject {

    public enum AttachTarget { Head }

    private boolean active = true;
    private String attachedTo = "";

    /** Attaches the object to an NPC or a player. */
    public void attachTo(Object target, AttachTarget at) {
        if (target instanceof Npc) attachedTo = " on npc " + ((Npc) target).getGlobalID();
        else if (target instanceof Player) attachedTo = " on " + ((Player) target).getName() + "'s " + at;
    }

    public String getAttachment() { return attachedTo; }

    public void setActive(boolean active) { this.active = active; }

    public boolean isActive() { return active; }

    public void setLayer(int layer) { }

    public void setCollider(Object collider) { }

    public void setLocalPosition(float x, float y, float z) { }

    public void setLocalRotation(float x, float y, float z) { }

    public void setLocalScale(float x, float y, float z) { }
}
