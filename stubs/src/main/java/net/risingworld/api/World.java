// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api;

import java.util.ArrayList;
import java.util.List;

import net.risingworld.api.definitions.Definitions;
import net.risingworld.api.objects.Chunk;
import net.risingworld.api.objects.Npc;
import net.risingworld.api.objects.Player;
import net.risingworld.api.objects.WorldItem;
import net.risingworld.api.objects.WorldObject;
import net.risingworld.api.utils.Quaternion;
import net.risingworld.api.utils.Utils;
import net.risingworld.api.utils.Vector3f;
import stubserver.Host;

public final class World {

    private World() {}

    public static Npc[] getAllNpcs() {
        return Host.world.npcs.values().toArray(new Npc[0]);
    }

    public static Npc getNpc(long globalId) {
        return Host.world.npcs.get(globalId);
    }

    public static Npc spawnNpc(short typeId, int variant, Vector3f position, Quaternion rotation) {
        Npc npc = new Npc(Host.nextId(), Definitions.getNpcDefinition(typeId), variant, position, rotation);
        Host.world.npcs.put(npc.getGlobalID(), npc);
        return npc;
    }

    public static WorldItem[] getAllItems() {
        return Host.world.items.values().toArray(new WorldItem[0]);
    }

    public static Player[] getAllPlayers() {
        return Server.getAllPlayers();
    }

    /** The world objects whose position lies in the given chunk. */
    public static Chunk getChunk(int chunkX, int chunkZ) {
        List<WorldObject> inside = new ArrayList<>();
        for (WorldObject object : Host.world.objects.values()) {
            Vector3f p = object.getWorldPosition();
            if (Utils.ChunkUtils.getChunkPositionX(p.x) == chunkX && Utils.ChunkUtils.getChunkPositionZ(p.z) == chunkZ) inside.add(object);
        }
        return new Chunk(inside.toArray(new WorldObject[0]));
    }
}
