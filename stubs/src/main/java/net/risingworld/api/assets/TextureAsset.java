// Stand-in for the game server's plug-in API (stubs/): written from BelnoNex's calls only.
package net.risingworld.api.assets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import net.risingworld.api.Plugin;

public final class TextureAsset {

    private TextureAsset() {
    }

    /** Reads the texture file at the given path inside the plug-in's folder. */
    public static TextureAsset loadFromPlugin(Plugin plugin, String path) {
        File file = new File(plugin.getPath(), path);
        try {
            if (!file.isFile()) throw new FileNotFoundException(file.getPath());
            Files.readAllBytes(file.toPath());
            TextureAsset texture = new TextureAsset();
            System.out.println("[server] texture loaded: " + path);
            return texture;
        } catch (IOException e) {
            throw new IllegalArgumentException("texture not found: " + e.getMessage());
        }
    }

    /** Frees the texture in the game's renderer, which the stand-in does not have. */
    public void dispose() {
    }
}
