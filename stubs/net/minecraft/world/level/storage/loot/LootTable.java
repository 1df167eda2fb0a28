// Stand-in for Minecraft's LootTable: holds the pools added to it and prints them; no loot is rolled.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();
    private final List<LootPool> pools = new ArrayList<>();

    @Nullable
    public LootPool getPool(String name) {
        for (LootPool pool : pools) {
            if (name.equals(pool.name())) {
                return pool;
            }
        }
        return null;
    }

    public void addPool(LootPool pool) {
        pools.add(pool);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        pools.forEach(pool -> text.append(pool).append('\n'));
        return text.toString();
    }
}
