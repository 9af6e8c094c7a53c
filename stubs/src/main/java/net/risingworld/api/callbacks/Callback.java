// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.callbacks;

public interface Callback<T> {
    void onCall(T value);
}
