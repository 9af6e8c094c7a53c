package belnonex;

import java.lang.reflect.Method;

/**
 * Stateless presentation helper for feeding an adult breed-pair.
 *
 * <p>This class does not own, mutate, or cache breeding state. It only sends
 * the nom feedback message to the player. No timers, no per-NPC state.</p>
 */
public final class BreedingFeedPresentationFeature {

    private BreedingFeedPresentationFeature() {
    }

    /**
     * Prefers the plugin's private displayName. If that throws, falls back to the definition name
     * with its first letter upper-cased, then to "Animal".
     */
    public static void sendNom(Object plugin, Object player, Object animal) {
        if (player == null) return;
        String name = "Animal";
        try {
            if (plugin != null && animal != null) {
                // The lookup uses the animal's exact runtime class, so it fails, and falls back,
                // when displayName declares a supertype parameter.
                Method m = plugin.getClass().getDeclaredMethod("displayName", animal.getClass());
                m.setAccessible(true);
                Object v = m.invoke(plugin, animal);
                // A blank result from displayName keeps "Animal" and does not trigger the
                // fallback.
                if (v != null && !v.toString().isBlank()) name = v.toString();
            }
        } catch (Throwable ignored) {
            try {
                if (animal != null) {
                    Object definition = animal.getClass().getMethod("getDefinition").invoke(animal);
                    if (definition != null) {
                        java.lang.reflect.Field nameField = definition.getClass().getField("name");
                        Object defName = nameField.get(definition);
                        if (defName != null && !defName.toString().isBlank()) {
                            String raw = defName.toString();
                            name = Character.toUpperCase(raw.charAt(0)) + raw.substring(1);
                        }
                    }
                }
            } catch (Throwable ignored2) {
            }
        }
        ChatStyleFeature.send(player, name + ": Nom, nom, nom!");
    }
}
