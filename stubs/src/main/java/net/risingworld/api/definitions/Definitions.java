// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.definitions;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Definitions {

    private static final Map<String, Npcs.NpcDefinition> NPCS = new LinkedHashMap<>();

    static {
        String[][] families = {
            {"cow", "bull", "calf"}, {"goat", "billygoat", "goatling"}, {"sheep", "ram", "lamb"},
            {"horse", "stallion", "foal"}, {"pig", "pigmale", "piglet"}
        };
        short id = 1;
        for (String[] family : families) {
            add(id++, family[0], false, family[2], 0);
            add(id++, family[1], false, null, 0);
            add(id++, family[2], true, null, 0);
        }
        add(id, "chicken", false, null, 2);
        add((short) 27, "chick", true, null, 0);
    }

    private Definitions() {}

    private static void add(short id, String name, boolean child, String childName, int variations) {
        NPCS.put(name, new Npcs.NpcDefinition(id, name, child, childName, variations));
    }

    public static Npcs.NpcDefinition getNpcDefinition(String name) {
        return name == null ? null : NPCS.get(name.toLowerCase());
    }

    public static Npcs.NpcDefinition getNpcDefinition(short id) {
        for (Npcs.NpcDefinition definition : NPCS.values()) if (definition.id == id) return definition;
        return null;
    }
}
