// Stand-in for Minecraft's CustomData: a stack's free-form NBT, matched partially against a pattern.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag);
    }

    /** Every key of the pattern must be present and equal here; nested compounds compare the same way. */
    public boolean matchedBy(CompoundTag pattern) {
        return matches(pattern, tag);
    }

    private static boolean matches(Tag pattern, Tag actual) {
        if (pattern instanceof CompoundTag patternCompound && actual instanceof CompoundTag actualCompound) {
            for (String key : patternCompound.getAllKeys()) {
                Tag value = actualCompound.get(key);
                if (value == null || !matches(patternCompound.get(key), value)) {
                    return false;
                }
            }
            return true;
        }
        return pattern.equals(actual);
    }
}
