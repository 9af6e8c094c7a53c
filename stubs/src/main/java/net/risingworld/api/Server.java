// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api;

import net.risingworld.api.objects.Player;
import stubserver.Host;

public final class Server {

    private Server() {}

    public static Player[] getAllPlayers() {
        return Host.players.values().toArray(new Player[0]);
    }

    public static Player getPlayerByUID(String uid) {
        return Host.players.get(uid);
    }

    public static String getLastKnownPlayerName(String uid) {
        return Host.knownNames.get(uid);
    }
}
