// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.ui;

import java.util.ArrayList;
import java.util.List;

import net.risingworld.api.ui.style.Pivot;
import net.risingworld.api.ui.style.Style;

/**
 * A screen element. Layout, colours and the style only matter to the game's renderer, which the
 * stand-in does not have; it keeps the tree, visibility and clickability.
 */
public class UIElement {

    public final Style style = new Style();
    private final List<UIElement> children = new ArrayList<>();
    private boolean visible = true;
    private boolean clickable;

    public void addChild(UIElement child) { children.add(child); }

    public List<UIElement> getChildren() { return children; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isVisible() { return visible; }

    public void setClickable(boolean clickable) { this.clickable = clickable; }

    public boolean isClickable() { return clickable; }

    public void setPickable(boolean pickable) { }

    public void setPivot(Pivot pivot) { }

    public void setPosition(float x, float y, boolean percent) { }

    public void setSize(float width, float height, boolean percent) { }

    public void setOpacity(float opacity) { }

    public void setBackgroundColor(float r, float g, float b, float a) { }

    public void setBorder(float width) { }

    public void setBorderColor(float r, float g, float b, float a) { }

    public void setBorderEdgeRadius(float radius, boolean percent) { }

    public void updateStyle() { }
}
