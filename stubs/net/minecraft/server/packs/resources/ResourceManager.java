// Stand-in for Minecraft's ResourceManager: the resources of one data-pack folder on disk.
package net.minecraft.server.packs.resources;

import java.nio.file.Path;

public interface ResourceManager {
    Path packFolder();
}
