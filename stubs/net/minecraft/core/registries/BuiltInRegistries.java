// Stand-in for Minecraft's BuiltInRegistries: a few vanilla items and effects.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>("item");
    public static final Registry<MobEffect> MOB_EFFECT = new Registry<>("mob_effect");

    static {
        // Holds only these nine items and nine effects, while the game registers every vanilla
        // one.
        for (String id : List.of("diamond_helmet", "diamond_chestplate", "diamond_leggings", "diamond_boots",
                "diamond_sword", "iron_sword", "shield", "emerald", "bread")) {
            Registry.register(ITEM, id, new Item());
        }
        for (String id : List.of("speed", "slowness", "strength", "regeneration", "resistance", "night_vision",
                "weakness", "poison", "absorption")) {
            Registry.register(MOB_EFFECT, id, new MobEffect());
        }
    }
}
