// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.worldelements;

public final class Text3D extends GameObject {

    private String text;

    public Text3D(String text) {
        this.text = text;
    }

    public void setText(String text) { this.text = text; }

    public void setFontColor(int rgba) { }

    public void setFontSize(float size) { }

    public void setBillboard(boolean billboard) { }

    public void setAlwaysVisible(boolean alwaysVisible) { }

    @Override
    public String toString() { return "text3d \"" + text + "\"" + getAttachment(); }
}
