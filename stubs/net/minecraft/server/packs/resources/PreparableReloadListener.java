// Stand-in for Minecraft's PreparableReloadListener: a listener run on every data-pack reload.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Runs the reload over the given resources: prepare, then apply. */
    void reload(ResourceManager resourceManager);
}
