// Stand-in for Minecraft's LootPool: what the pool builder was given.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

/**
 * Holds only what the builder got; Minecraft's pool also has pool-wide functions.
 */
public record LootPool(String name, NumberProvider rolls, NumberProvider bonusRolls,
                       List<LootPoolSingletonContainer> entries, List<LootItemCondition> conditions) {
    public static Builder lootPool() {
        return new Builder();
    }

    public static class Builder {
        private String name;
        private NumberProvider rolls = ConstantValue.exactly(1);
        private NumberProvider bonusRolls = ConstantValue.exactly(0);
        private final List<LootPoolSingletonContainer> entries = new ArrayList<>();
        private final List<LootItemCondition> conditions = new ArrayList<>();

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder setRolls(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        public Builder setBonusRolls(NumberProvider bonusRolls) {
            this.bonusRolls = bonusRolls;
            return this;
        }

        /**
         * Only single entries here; Minecraft also takes composite entries.
         */
        public Builder add(LootPoolSingletonContainer.Builder<?> entry) {
            entries.add(entry.build());
            return this;
        }

        public Builder when(LootItemCondition.Builder condition) {
            conditions.add(condition.build());
            return this;
        }

        public LootPool build() {
            return new LootPool(name, rolls, bonusRolls, List.copyOf(entries), List.copyOf(conditions));
        }
    }
}
