// Stand-in for Minecraft's LootPoolSingletonContainer: one pool entry (an item or a nested table) with weight, quality and functions.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

/**
 * Entries here carry no conditions; Minecraft's entries can also take conditions through when.
 */
public record LootPoolSingletonContainer(Object contents, int weight, int quality, List<LootItemFunction> functions) {
    public static class Builder<T> {
        private final Object contents;
        private int weight = 1;
        private int quality;
        private final List<LootItemFunction> functions = new ArrayList<>();

        Builder(Object contents) {
            this.contents = contents;
        }

        public Builder<T> setWeight(int weight) {
            this.weight = weight;
            return this;
        }

        public Builder<T> setQuality(int quality) {
            this.quality = quality;
            return this;
        }

        public Builder<T> apply(LootItemFunction.Builder function) {
            functions.add(function.build());
            return this;
        }

        public LootPoolSingletonContainer build() {
            return new LootPoolSingletonContainer(contents, weight, quality, List.copyOf(functions));
        }
    }
}
