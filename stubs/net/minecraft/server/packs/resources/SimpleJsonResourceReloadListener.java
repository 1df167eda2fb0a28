// Stand-in for Minecraft's SimpleJsonResourceReloadListener: data/<ns>/<directory>/<path>.json read as <ns>:<path>.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ProfilerFiller PROFILER = new ProfilerFiller() {};
    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    @Override
    public final void reload(ResourceManager resourceManager) {
        // Prepare and apply run at once on the calling thread; Minecraft runs prepare on a
        // background executor and apply later on the main thread.
        apply(prepare(resourceManager, PROFILER), resourceManager, PROFILER);
    }

    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> output = new HashMap<>();
        scanDirectory(resourceManager, directory, gson, output);
        return output;
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> objects, ResourceManager resourceManager, ProfilerFiller profiler);

    public static void scanDirectory(ResourceManager resourceManager, String name, Gson gson, Map<ResourceLocation, JsonElement> output) {
        // Reads only the data folder of one pack; Minecraft gathers files from every pack in the
        // stack.
        Path data = resourceManager.packFolder().resolve("data");
        if (!Files.isDirectory(data)) {
            return;
        }
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path namespace : namespaces.toList()) {
                Path folder = namespace.resolve(name);
                if (!Files.isDirectory(folder)) {
                    continue;
                }
                List<Path> files;
                try (Stream<Path> walk = Files.walk(folder)) {
                    files = walk.filter(file -> file.toString().endsWith(".json")).sorted().toList();
                }
                for (Path file : files) {
                    String path = folder.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                    ResourceLocation id = ResourceLocation.tryParse(namespace.getFileName() + ":" + path.substring(0, path.length() - 5));
                    try (Reader reader = Files.newBufferedReader(file)) {
                        JsonElement json = gson.fromJson(reader, JsonElement.class);
                        if (id == null || json == null) {
                            throw new JsonParseException(id == null ? "invalid id" : "empty file");
                        }
                        output.put(id, json);
                    } catch (JsonParseException | IOException e) {
                        LOGGER.error("Couldn't parse data file {}: {}", file, e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
