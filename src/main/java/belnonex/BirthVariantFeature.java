package belnonex;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Stateless helper that chooses a random variant for birth-spawned animals.
 */
public final class BirthVariantFeature {

    private BirthVariantFeature() {
    }

    /** Random variant index from the definition's variation count, or 0 when unavailable. */
    public static long randomVariation(Object definition) {
        try {
            // A null definition, a non-positive count or any reflection failure all yield variant
            // 0.
            if (definition == null) return 0L;
            int v = ((Number)definition.getClass().getField("variations").get(definition)).intValue();
            if (v <= 0) return 0L;
            // The bound is inclusive, matching the chicken feature: for v = 2 the result is 0, 1
            // or 2.
            return ThreadLocalRandom.current().nextInt(v + 1);
        } catch (Throwable t) {
            System.out.println("[BelnoNex][BirthVariant] Could not resolve child variants; using default variant 0: " + t);
            return 0L;
        }
    }
}
