// Stand-in for Minecraft's SetNameFunction.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.network.chat.Component;

public record SetNameFunction(Component name, Target target) implements LootItemFunction {
    /**
     * No conditions, unlike Minecraft's builder.
     */
    public static LootItemFunction.Builder setName(Component name, Target target) {
        return () -> new SetNameFunction(name, target);
    }

    public enum Target {
        CUSTOM_NAME, ITEM_NAME
    }
}
