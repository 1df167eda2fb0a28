// Stand-in for Minecraft's ItemStack: an item with its data components; counts are not kept.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);
    @Nullable
    private final Item item;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(@Nullable ItemLike item) {
        this.item = item == null ? null : item.asItem();
    }

    public boolean isEmpty() {
        return item == null;
    }

    /**
     * Empty stacks give null here; Minecraft gives air.
     */
    public Item getItem() {
        return item;
    }

    public boolean is(Item other) {
        return item == other;
    }

    public boolean is(TagKey<Item> tag) {
        return item != null && BuiltInRegistries.ITEM.isInTag(item, tag);
    }

    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(DataComponentType<T> type, T defaultValue) {
        // Sees only components set here, not the item's defaults as in Minecraft.
        return (T) components.getOrDefault(type, defaultValue);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        components.put(type, value);
    }
}
