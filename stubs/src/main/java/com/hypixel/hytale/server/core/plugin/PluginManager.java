package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the Hytale server's plugin loader: reads manifest.json from the classpath, builds
 * its Main class and runs its lifecycle. The asset pack is the folder that holds the manifest.
 */
public final class PluginManager {
    private static Path assetRoot;
    private static String title;

    private PluginManager() {
    }

    /** The plugin's asset pack, or null when its manifest says it has none. */
    public static Path getAssetRoot() {
        return assetRoot;
    }

    public static JavaPlugin load() throws Exception {
        URL url = PluginManager.class.getClassLoader().getResource("manifest.json");
        if (url == null || !"file".equals(url.getProtocol())) throw new IllegalStateException("No manifest.json folder on the classpath");
        Path manifestPath = Paths.get(url.toURI());
        JsonObject manifest = JsonParser.parseString(Files.readString(manifestPath)).getAsJsonObject();
        if (manifest.has("IncludesAssetPack") && manifest.get("IncludesAssetPack").getAsBoolean()) {
            assetRoot = manifestPath.getParent();
        }
        String name = manifest.get("Name").getAsString();
        title = manifest.get("Group").getAsString() + ":" + name + " " + manifest.get("Version").getAsString();
        return (JavaPlugin) Class.forName(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(name));
    }

    public static void setup(JavaPlugin plugin) {
        plugin.setup();
        System.out.println("[host] " + title + " set up");
    }

    public static void start(JavaPlugin plugin) {
        plugin.start();
        System.out.println("[host] " + title + " started");
    }

    public static void shutdown(JavaPlugin plugin) {
        plugin.shutdown();
        System.out.println("[host] " + title + " shut down");
    }
}
