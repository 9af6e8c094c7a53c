// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.ui;

import net.risingworld.api.ui.style.TextAnchor;

public class UILabel extends UIElement {

    private String text;

    public UILabel(String text) {
        this.text = text;
    }

    public void setText(String text) { this.text = text; }

    public String getText() { return text; }

    public void setFontSize(float size) { }

    public void setFontColor(float r, float g, float b, float a) { }

    public void setTextAlign(TextAnchor anchor) { }
}
