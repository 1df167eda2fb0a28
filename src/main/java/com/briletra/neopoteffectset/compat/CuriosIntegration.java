package com.briletra.neopoteffectset.compat;

import java.util.function.BiConsumer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * The only place that touches the Curios API. Callers check isLoaded() first, so the mod runs
 * without Curios installed.
 */
public final class CuriosIntegration {

    private static final String CURIOS_MOD_ID = "curios";

    private CuriosIntegration() {
        // Utility class - no instantiation
    }

    public static boolean isLoaded() {
        return ModList.get().isLoaded(CURIOS_MOD_ID);
    }

    /**
     * Hands on every stack in the player's Curios slots, with the identifier of its slot type, such
     * as "ring".
     */
    public static void forEachCurioStack(Player player, BiConsumer<ItemStack, String> consumer) {
        CuriosApi.getCuriosInventory(player).ifPresent(inventory ->
                inventory.getCurios().forEach((slotIdentifier, stacksHandler) -> {
                    IDynamicStackHandler stacks = stacksHandler.getStacks();
                    for (int slot = 0; slot < stacks.getSlots(); slot++) {
                        consumer.accept(stacks.getStackInSlot(slot), slotIdentifier);
                    }
                }));
    }
}
