// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.definitions;

import java.io.Serializable;

public final class Npcs {

    private Npcs() {}

    public enum InteractionType { Default, Petting }

    public static final class NpcDefinition implements Serializable {
        public final short id;
        public final String name;
        public final boolean ischild;
        /** The name of the child definition a female of this type bears, or null. */
        public final String child;
        /** The highest variant index. */
        public final int variations;

        public NpcDefinition(short id, String name, boolean ischild, String child, int variations) {
            this.id = id;
            this.name = name;
            this.ischild = ischild;
            this.child = child;
            this.variations = variations;
        }
    }
}
