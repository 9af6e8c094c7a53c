// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.assets;

public final class PrefabAsset {

    public final String path;

    private PrefabAsset(String path) {
        this.path = path;
    }

    /** A model of the game; the stand-in keeps only its path. */
    public static PrefabAsset loadFromGame(String path) {
        return new PrefabAsset(path);
    }
}
