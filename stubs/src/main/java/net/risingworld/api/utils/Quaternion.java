// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.utils;

import java.io.Serializable;

/** A rotation; the stand-in only hands it on. */
public final class Quaternion implements Serializable {
}
