// Stand-in for Minecraft's LootItem: a pool entry giving one item.
package net.minecraft.world.level.storage.loot.entries;

import net.minecraft.world.level.ItemLike;

public final class LootItem {
    public static LootPoolSingletonContainer.Builder<?> lootTableItem(ItemLike item) {
        return new LootPoolSingletonContainer.Builder<>(item.asItem());
    }
}
