package belnonex;

import java.lang.reflect.Method;

/**
 * Stateless helper that shows the chat and hides it again after three seconds.
 * The only retention is the short Runnable closure while the scheduler entry
 * is pending.
 */
public final class ChatHoldFeature {

    private ChatHoldFeature() {
    }

    public static void hold(Object plugin, Object player) {
        if (player == null) return;
        try {
            // showChat runs even when the plugin is null. Only the delayed hide below needs the
            // plugin.
            player.getClass().getMethod("showChat", boolean.class).invoke(player, false);
        } catch (Throwable t) {
            System.out.println("[BelnoNex][ChatHold] showChat failed: " + t);
        }
        try {
            Method executeDelayed = null;
            // A null plugin throws here; the error is caught and logged, and the chat then stays
            // shown.
            Class<?> c = plugin.getClass();
            // Walks superclasses because executeDelayed may be declared on a parent class rather
            // than on the plugin's own class.
            while (c != null && executeDelayed == null) {
                try {
                    executeDelayed = c.getDeclaredMethod("executeDelayed", float.class, Runnable.class);
                } catch (NoSuchMethodException ignored) {
                    c = c.getSuperclass();
                }
            }
            if (executeDelayed != null) {
                executeDelayed.setAccessible(true);
                executeDelayed.invoke(plugin, 3.0f, (Runnable)() -> {
                    // After three seconds the chat is hidden with a half-second fade. Failures are
                    // ignored because the player may no longer be valid.
                    try { player.getClass().getMethod("hideChat", float.class).invoke(player, 0.5f); }
                    catch (Throwable ignored) {}
                });
            }
        } catch (Throwable t) {
            System.out.println("[BelnoNex][ChatHold] delayed hide failed: " + t);
        }
    }
}
