// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.objects;

/** An item in a player's hand. */
public final class Item {

    private final String name;
    private int stack;
    private final Player holder;

    public Item(String name, int stack, Player holder) {
        this.name = name;
        this.stack = stack;
        this.holder = holder;
    }

    public String getName() { return name; }

    public int getStack() { return stack; }

    public void setStack(int stack) { this.stack = stack; }

    /** The item is used up and leaves the player's hand. */
    public void destroy() {
        if (holder.getEquippedItem() == this) holder.equip(null);
    }

    @Override
    public String toString() { return name + " x" + stack; }
}
