// Stand-in for Fabric Loader's FabricLoader: the config folder (system property fabric.configDir,
// default ./config) and the entrypoints named in each fabric.mod.json on the class path.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        // The folder comes from a system property here, whereas Fabric Loader places it inside the
        // game directory.
        Path dir = Path.of(System.getProperty("fabric.configDir", "config"));
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Every fabric.mod.json on the class path. */
    public List<JsonObject> modMetadata() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(r).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return mods;
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (JsonObject mod : modMetadata()) {
            JsonObject all = mod.getAsJsonObject("entrypoints");
            if (all == null || !all.has(key)) continue;
            for (JsonElement e : all.getAsJsonArray(key)) {
                String className = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                try {
                    // Each call makes new instances, whereas Fabric Loader builds each entrypoint
                    // once and returns the same objects on later calls.
                    entrypoints.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("cannot create entrypoint " + className, ex);
                }
            }
        }
        return entrypoints;
    }
}
