// Stand-in for Minecraft's SetCustomDataFunction.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.nbt.CompoundTag;

public record SetCustomDataFunction(CompoundTag tag) implements LootItemFunction {
    /**
     * No conditions, unlike Minecraft's builder.
     */
    public static LootItemFunction.Builder setCustomData(CompoundTag tag) {
        return () -> new SetCustomDataFunction(tag);
    }
}
