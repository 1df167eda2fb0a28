package com.briletra.neopoteffectset.util;

import com.briletra.neopoteffectset.compat.CuriosIntegration;
import com.briletra.neopoteffectset.data.PotionEffectDataManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Utility class for getting and counting equipped items.
 */
public final class EquipmentUtils {
    
    private EquipmentUtils() {
        // Utility class - no instantiation
    }
    
    /**
     * Collects all equipped stacks on a player (main hand, offhand, helmet, chest, legs, boots)
     * plus Curios slots if Curios is loaded.
     */
    public static List<EquippedStack> getEquippedStacks(Player player) {
        List<EquippedStack> stacks = new ArrayList<>();

        // Hands are added first, then armor, then curios. Each entry keeps the slot it came from.
        addIfPresent(stacks, player.getMainHandItem(), "mainhand");
        addIfPresent(stacks, player.getOffhandItem(), "offhand");

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Only humanoid armor slots are taken here. The hand slots are excluded so the held
            // items added above are not counted twice.
            if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
                addIfPresent(stacks, player.getItemBySlot(slot), slot.getName());
            }
        }

        if (CuriosIntegration.isLoaded()) {
            CuriosIntegration.forEachCurioStack(player, (stack, slotIdentifier) -> addIfPresent(stacks, stack, slotIdentifier));
        }

        return stacks;
    }

    /**
     * Counts how many equipped stacks match the given criteria.
     */
    public static int countMatching(List<EquippedStack> stacks, PotionEffectDataManager.MatchCriteria criteria) {
        int count = 0;
        for (EquippedStack entry : stacks) {
            if (criteria.matches(entry.stack())) {
                count++;
            }
        }
        return count;
    }

    private static void addIfPresent(List<EquippedStack> stacks, ItemStack stack, String slotIdentifier) {
        // Empty stacks are never stored, so the list size and the match counts reflect only real
        // items.
        if (!stack.isEmpty()) {
            stacks.add(new EquippedStack(stack, slotIdentifier));
        }
    }

    public record EquippedStack(ItemStack stack, String slotId) {
    }
}
