// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.ui.style;

import net.risingworld.api.assets.TextureAsset;

public final class Style {

    /** One style value. */
    public static class Property<T> {
        private T value;

        public void set(T value) { this.value = value; }
    }

    /** A two-axis scale. */
    public static final class Scale {
        private float x = 1f, y = 1f;

        public void set(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    public final Property<Overflow> overflow = new Property<>();
    public final Property<TextureAsset> backgroundImage = new Property<>();
    public final Property<ScaleMode> backgroundImageScaleMode = new Property<>();
    public final Property<Float> rotate = new Property<>();
    public final Scale scale = new Scale();
    public final Property<Float> textOutlineWidth = new Property<>();
    public final Property<Integer> textOutlineColor = new Property<>();
}
