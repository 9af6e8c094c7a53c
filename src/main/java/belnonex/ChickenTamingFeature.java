package belnonex;

import net.risingworld.api.Plugin;

/**
 * Old chicken-specific taming is disabled; installing it only logs that
 * petting mode is active.
 */
public final class ChickenTamingFeature {
    private ChickenTamingFeature() { }

    /**
     * This only logs a message; no listener is registered.
     */
    public static void install(Plugin plugin) {
        System.out.println("[BelnoNex] chili chicken taming disabled; petting mode active.");
    }
}
