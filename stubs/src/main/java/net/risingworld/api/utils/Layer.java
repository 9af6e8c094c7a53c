// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.utils;

public final class Layer {

    private Layer() {}

    public static int getBitmask(int layer) {
        return 1 << layer;
    }
}
