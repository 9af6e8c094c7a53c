// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.utils;

public final class Utils {

    private Utils() {}

    /** The world is cut into chunks of 32 x 32 metres. */
    public static final class ChunkUtils {

        private ChunkUtils() {}

        public static int getChunkPositionX(float x) {
            return (int) Math.floor(x / 32f);
        }

        public static int getChunkPositionZ(float z) {
            return (int) Math.floor(z / 32f);
        }
    }
}
