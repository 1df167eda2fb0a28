// Stand-in for Minecraft's NestedLootTable: a pool entry pointing at another loot table.
package net.minecraft.world.level.storage.loot.entries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class NestedLootTable {
    public static LootPoolSingletonContainer.Builder<?> lootTableReference(ResourceKey<LootTable> lootTable) {
        return new LootPoolSingletonContainer.Builder<>(lootTable);
    }
}
