/*
 * Randomises the appearance variant of chickens when one spawns and when one grows into an adult,
 * reaching the game API only through reflection. Each handler looks up the chicken NPC definition,
 * stops if it is missing or reports no variations, and checks that the event concerns that
 * definition's type ID. It then writes a freshly rolled variant back to the event. The definition
 * is looked up again on every call, so no state is shared between calls.
 */
package belnonex;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Stateless helper for adult chicken variant randomisation.
 *
 * <p>This class intentionally keeps no static maps, sets, timers, caches, or
 * backend handles. It only resolves the chicken NPC definition and chooses a
 * fresh random variant from the API-reported chicken variation count.</p>
 */
public final class AdultChickenVariantFeature {

    private AdultChickenVariantFeature() {
    }

    public static void handleSpawn(Object npcSpawnEvent) {
        try {
            ChickenInfo chicken = chickenInfo();
            // A count of zero or below leaves nothing to choose from, so the event keeps its own
            // variation.
            if (chicken == null || chicken.variations <= 0) return;

            short typeID = ((Number)npcSpawnEvent.getClass().getMethod("getTypeID").invoke(npcSpawnEvent)).shortValue();
            if (typeID != chicken.id) return;

            int rolled = randomVariation(chicken.variations);
            npcSpawnEvent.getClass().getMethod("setVariation", int.class).invoke(npcSpawnEvent, rolled);
        } catch (Throwable t) {
            System.out.println("[BelnoNex][ChickenVariant] Could not randomize adult chicken spawn: " + t);
        }
    }

    public static void handleTransform(Object npcTransformEvent) {
        try {
            ChickenInfo chicken = chickenInfo();
            if (chicken == null || chicken.variations <= 0) return;

            short newTypeID = ((Number)npcTransformEvent.getClass().getMethod("getNewTypeID").invoke(npcTransformEvent)).shortValue();
            if (newTypeID != chicken.id) return;

            Object trigger = npcTransformEvent.getClass().getMethod("getTrigger").invoke(npcTransformEvent);
            // Only a transform whose trigger prints as exactly "Growth" is changed; any other
            // trigger that produces a chicken keeps the variant the event already carries.
            if (trigger == null || !"Growth".equals(String.valueOf(trigger))) return;

            int rolled = randomVariation(chicken.variations);
            npcTransformEvent.getClass().getMethod("setNewVariant", int.class).invoke(npcTransformEvent, rolled);
        } catch (Throwable t) {
            System.out.println("[BelnoNex][ChickenVariant] Could not randomize grown chicken variant: " + t);
        }
    }

    private static int randomVariation(int maxVariation) {
        // The bound is inclusive: a count of 3 gives nextInt(4), so any of 0, 1, 2 or 3.
        return ThreadLocalRandom.current().nextInt(maxVariation + 1);
    }

    /**
     * Returns null only when no "chicken" definition exists; a missing Definitions class or absent
     * public id and variations fields throw to the handler's catch block, which logs them.
     */
    private static ChickenInfo chickenInfo() throws Exception {
        Class<?> definitions = Class.forName("net.risingworld.api.definitions.Definitions");
        Object definition = definitions.getMethod("getNpcDefinition", String.class).invoke(null, "chicken");
        if (definition == null) return null;

        Field idField = definition.getClass().getField("id");
        Field variationsField = definition.getClass().getField("variations");
        short id = ((Number)idField.get(definition)).shortValue();
        int variations = ((Number)variationsField.get(definition)).intValue();
        return new ChickenInfo(id, variations);
    }

    private static final class ChickenInfo {
        final short id;
        final int variations;

        ChickenInfo(short id, int variations) {
            this.id = id;
            this.variations = variations;
        }
    }
}
