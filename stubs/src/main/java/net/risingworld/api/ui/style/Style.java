// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.ui.style;

import net.risingworld.api.assets.TextureAsset;

/** Style values only matter to the game's renderer, which the stand-in does not have. */
public final class Style {

    /** One style value. */
    public static class Property<T> {
        /**
         * The stub drops the value, whereas the game applies it.
         */
        public void set(T value) { }
    }

    /** A two-axis scale. */
    public static final class Scale {
        public void set(float x, float y) { }
    }

    public final Property<Overflow> overflow = new Property<>();
    public final Property<TextureAsset> backgroundImage = new Property<>();
    public final Property<ScaleMode> backgroundImageScaleMode = new Property<>();
    public final Property<Float> rotate = new Property<>();
    public final Scale scale = new Scale();
    public final Property<Float> textOutlineWidth = new Property<>();
    public final Property<Integer> textOutlineColor = new Property<>();
}
