// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api;

import net.risingworld.api.events.Listener;
import stubserver.Host;

public abstract class Plugin {

    public abstract void onEnable();

    public abstract void onDisable();

    public void registerEventListener(Listener listener) {
        Host.register(listener);
    }

    public void executeDelayed(float seconds, Runnable task) {
        Host.schedule(seconds, task);
    }

    /** The plug-in's folder. */
    public String getPath() {
        return Host.pluginPath;
    }
}
