// Stand-in for Minecraft's Registry: values by id, and the tags bound from a data-pack folder.
package net.minecraft.core;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;

public class Registry<T> {
    private final String name;
    private final Map<ResourceLocation, T> byId = new HashMap<>();
    private final Map<T, ResourceLocation> byValue = new HashMap<>();
    private Map<ResourceLocation, Set<T>> tags = Map.of();

    public Registry(String name) {
        this.name = name;
    }

    public static <T> T register(Registry<? super T> registry, String path, T value) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        return value;
    }

    @Nullable
    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    public Optional<T> getOptional(@Nullable ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Holder<T> wrapAsHolder(T value) {
        return () -> value;
    }

    public boolean isInTag(T value, TagKey<T> tag) {
        return tags.getOrDefault(tag.location(), Set.of()).contains(value);
    }

    /** Binds the tags of a data-pack folder: data/<ns>/tags/<registry>/<path>.json, "values" holding ids. */
    public void bindTags(ResourceManager resourceManager) {
        Map<ResourceLocation, JsonElement> files = new HashMap<>();
        // The tag reader here keeps each listed id that is in the registry and silently drops
        // unknown ids and #tag references; the game resolves nested tags and fails on missing
        // required entries.
        SimpleJsonResourceReloadListener.scanDirectory(resourceManager, "tags/" + name, new Gson(), files);
        Map<ResourceLocation, Set<T>> bound = new HashMap<>();
        files.forEach((tagId, json) -> {
            Set<T> values = new HashSet<>();
            for (JsonElement value : json.getAsJsonObject().getAsJsonArray("values")) {
                getOptional(ResourceLocation.tryParse(value.getAsString())).ifPresent(values::add);
            }
            bound.put(tagId, values);
        });
        tags = bound;
    }
}
