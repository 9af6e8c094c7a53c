// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.assets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import net.risingworld.api.Plugin;

public final class TextureAsset {

    private byte[] data;

    private TextureAsset(byte[] data) {
        this.data = data;
    }

    /** Reads the texture file at the given path inside the plug-in's folder. */
    public static TextureAsset loadFromPlugin(Plugin plugin, String path) {
        File file = new File(plugin.getPath(), path);
        try {
            if (!file.isFile()) throw new FileNotFoundException(file.getPath());
            TextureAsset texture = new TextureAsset(Files.readAllBytes(file.toPath()));
            System.out.println("[server] texture loaded: " + path);
            return texture;
        } catch (IOException e) {
            throw new IllegalArgumentException("texture not found: " + e.getMessage());
        }
    }

    public void dispose() {
        data = null;
    }
}
