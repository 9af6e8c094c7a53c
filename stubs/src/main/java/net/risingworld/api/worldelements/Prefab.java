// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.worldelements;

import net.risingworld.api.assets.PrefabAsset;

public final class Prefab extends GameObject {

    private final PrefabAsset asset;

    public Prefab(PrefabAsset asset) {
        this.asset = asset;
    }

    @Override
    public String toString() { return "prefab " + asset.path + getAttachment(); }
}
