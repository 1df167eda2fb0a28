// Stand-in for FML's ModList: the ids of the mods the host loaded.
package net.neoforged.fml;

import java.util.List;

public final class ModList {
    private static ModList current = new ModList(List.of());
    private final List<String> modIds;

    public ModList(List<String> modIds) {
        this.modIds = List.copyOf(modIds);
    }

    public static ModList get() {
        return current;
    }

    /** Called by the host once it has loaded the mods. */
    public static void set(ModList modList) {
        current = modList;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }

    public List<String> getModIds() {
        return modIds;
    }
}
